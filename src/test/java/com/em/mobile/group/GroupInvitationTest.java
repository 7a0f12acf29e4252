/*
 * Drives two invitations from a peer's connection into the logged-in app. Each one makes the app
 * show a dialog naming the group, and the test clicks that dialog's left or right button. It then
 * waits on both the stub server's store and the app's static group map. The user is seeded into
 * neither group, so her membership can only come from the invite. Accepting must keep her on the
 * server and load the whole group into the map. Refusing must end with her removed on the server
 * and the group absent from the map.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.stub.server.Store;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** A group invitation asks the user; accepting keeps the membership and loads the group, rejecting leaves it. */
public class GroupInvitationTest extends JobTestBase {

	@Test
	public void acceptedInvitationJoinsAndRejectedOneLeaves() throws Exception {
		Store st = server.store();
		GroupSteps.seed(st, "2001", "Design Review", "", "bob@corp.example", "carol@corp.example");
		GroupSteps.seed(st, "2002", "Lunch Club", "", "bob@corp.example");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		loginAs("alice@corp.example", "alice123");

		// The IQ is sent on the peer's own connection, so the app receives it as a live push. The
		// dialog is then found by the group name in its message.
		bob.sendPacket(invite("2001", "Design Review"));
		Dialog ask = GroupSteps.dialogSaying(host, "Design Review");
		assertTrue(GroupSteps.messageOf(ask), GroupSteps.messageOf(ask).contains("Bob Wang"));
		ask.findViewById(R.id.btn_left).performClick();
		// A size of 3 counts the owner, the existing member and the user who accepted. A smaller
		// list means the group entry exists but its members have not loaded yet.
		assertTrue("the accepted group is loaded", host.runUntil(10000, () -> EmMainActivity.mapGroup.containsKey("2001")
				&& EmMainActivity.mapGroup.get("2001").getMemberList().size() == 3));
		assertTrue(st.groups.get("2001").members.containsKey("alice#corp.example"));

		bob.sendPacket(invite("2002", "Lunch Club"));
		Dialog ask2 = GroupSteps.dialogSaying(host, "Lunch Club");
		ask2.findViewById(R.id.btn_right).performClick();
		assertTrue("the server drops the refused member",
				host.runUntil(10000, () -> !st.groups.get("2002").members.containsKey("alice#corp.example")));
		assertFalse(EmMainActivity.mapGroup.containsKey("2002"));
	}

	private org.jivesoftware.smack.packet.IQ invite(String gid, String name) {
		// The target is the group's bare address, and the sender carries the inviter's card and
		// key after '::', the same shape groupMessage builds. The query's item names the invited
		// user, and its group element carries the group name the dialog is matched on.
		return GroupSteps.groupIq("set", gid + "@group.chat.example", gid + "@group.chat.example/Bob Wang::bob#corp.example",
				"action='invite'><item jid='alice#corp.example@chat.example' subscription='subscribe' nick='Alice Liu'/>"
						+ "<group name='" + name + "'><field var='remark'/></group>");
	}
}
