/*
 * Seeds three groups that the peer owns and the user belongs to. The peer sends one message into
 * each of the first two groups, so each gains one history row and a session. The peer then pushes
 * a remove IQ for the first group and a drop configuration IQ for the second. Each push must show
 * a notice naming the group, either a custom dialog or an AlertDialog, which is why
 * dialogOrAlertSaying is used. It must also clear the group from the map, its chat history and its
 * session. The third group is removed while its chat is open, where the chat screen must close
 * instead.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.stub.server.Store;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** Removed from one group and another dismissed: the history, session and group go and a notice says so. */
public class GroupRemovedTest extends JobTestBase {

	@Test
	public void removalAndDismissalDropHistorySessionAndGroupWithANotice() throws Exception {
		Store st = server.store();
		GroupSteps.seed(st, "3001", "Old Project", "", "bob@corp.example", "alice@corp.example");
		GroupSteps.seed(st, "3002", "Book Club", "", "bob@corp.example", "alice@corp.example");
		GroupSteps.seed(st, "3003", "Night Shift", "", "bob@corp.example", "alice@corp.example");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapGroup.containsKey("3001") && EmMainActivity.mapGroup.containsKey("3002"));
		bob.sendPacket(GroupSteps.groupMessage("3001", "Bob Wang", "bob#corp.example", "old news"));
		bob.sendPacket(GroupSteps.groupMessage("3002", "Bob Wang", "bob#corp.example", "next book"));
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		// Exactly one row per group shows that each message was stored once, so the empty checks
		// after each removal prove the removal cleared it.
		assertTrue("both groups' messages kept", host.runUntil(10000, () -> db.getChatHistoryByGid("3001", "asc").size() == 1
				&& db.getChatHistoryByGid("3002", "asc").size() == 1 && hasSession("3001") && hasSession("3002")));

		// For a remove, the IQ goes to the group address with an empty card and the removed user's
		// jid as the resource, unlike the invite, which targets the bare group address.
		bob.sendPacket(GroupSteps.groupIq("set", "3001@group.chat.example/::alice#corp.example@chat.example",
				"3001@group.chat.example/Bob Wang::bob#corp.example",
				"action='remove'><item jid='alice#corp.example@chat.example' subscription='unsubscribe' nick='Alice Liu'/>"
						+ "<group name='Old Project'><field var='remark'/></group>"));
		Dialog removed = GroupSteps.dialogOrAlertSaying(host, "Old Project");
		// The notice must contain the removal wording, not only the group name found by
		// dialogOrAlertSaying.
		assertTrue(GroupSteps.textOf(removed), GroupSteps.textOf(removed).contains("移出"));
		assertTrue(host.runUntil(10000, () -> !EmMainActivity.mapGroup.containsKey("3001")));
		assertTrue(db.getChatHistoryByGid("3001", "asc").isEmpty());
		assertFalse(hasSession("3001"));
		removed.dismiss();

		bob.sendPacket(GroupSteps.groupIq("set", "3002@group.chat.example", "3002@group.chat.example/Bob Wang::bob#corp.example",
				"action='configuration' operate='drop'>"));
		Dialog ended = GroupSteps.dialogOrAlertSaying(host, "Book Club");
		assertTrue(GroupSteps.textOf(ended), GroupSteps.textOf(ended).contains("解散"));
		assertTrue(host.runUntil(10000, () -> !EmMainActivity.mapGroup.containsKey("3002")));
		assertTrue(db.getChatHistoryByGid("3002", "asc").isEmpty());
		assertFalse(hasSession("3002"));
		assertFalse(st.groups.containsKey("3002"));
		ended.dismiss();

		// Removed while the group's chat is open: the chat closes instead of a notice.
		GroupSteps.openGroupChat(host, main, "3003");
		bob.sendPacket(GroupSteps.groupIq("set", "3003@group.chat.example/::alice#corp.example@chat.example",
				"3003@group.chat.example/Bob Wang::bob#corp.example",
				"action='remove'><item jid='alice#corp.example@chat.example' subscription='unsubscribe' nick='Alice Liu'/>"
						+ "<group name='Night Shift'><field var='remark'/></group>"));
		// A null top means no chat screen is left above the others.
		assertTrue("the open chat closes", host.runUntil(10000, () -> host.top(EmContactChatActivity.class) == null));
		assertFalse(EmMainActivity.mapGroup.containsKey("3003"));
	}

	private boolean hasSession(String gid) {
		synchronized (EmMainActivity.itemssessionList) {
			// Session ids carry the gid before the first '@', and sessions with a null id are
			// skipped. The shared static list is read inside a block synchronized on the list
			// itself.
			return EmMainActivity.itemssessionList.stream().anyMatch(s -> s.getmSessionId() != null && s.getmSessionId().split("@")[0].equals(gid));
		}
	}
}
