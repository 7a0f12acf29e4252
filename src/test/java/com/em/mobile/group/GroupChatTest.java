/*
 * Seeds group 1001 with alice, bob and carol, connects bob as a peer whose received messages
 * GroupSteps.inbox collects, and logs alice into the app. Alice's typed text must reach bob as a
 * groupchat message from the group address with her local part after "::", while carol, never
 * connected, has it kept in the server's message store. Bob's reply must then show in alice's
 * chat. Last, typing "@" opens the member picker; picking bob and sending must start the body with
 * his name and the message's at info with his jid.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.em.mobile.EmAtSelectMemberActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.stub.server.Store;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Chat in a fixed group; every member gets what one types (with @ naming a member), and the screen shows what others say. */
public class GroupChatTest extends JobTestBase {

	@Test
	public void textTypedInTheGroupReachesEveryMemberAndRepliesShow() throws Exception {
		Store st = server.store();
		GroupSteps.seed(st, "1001", "Sales Team", "Monday review", "alice@corp.example", "bob@corp.example", "carol@corp.example");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Message> bobIn = GroupSteps.inbox(bob);
		EmMainActivity main = loginAs("alice@corp.example", "alice123");

		EmContactChatActivity chat = GroupSteps.openGroupChat(host, main, "1001");
		((EditText) chat.findViewById(R.id.chatedit)).setText("numbers are in");
		chat.findViewById(R.id.sendbtn).performClick();

		// The wait's result is not asserted; if the message never came, get() on the next line
		// throws NoSuchElementException.
		host.runUntil(10000, () -> bobIn.stream().anyMatch(m -> "numbers are in".equals(m.getBody())));
		Message got = bobIn.stream().filter(m -> "numbers are in".equals(m.getBody())).findFirst().get();
		assertEquals(Message.Type.groupchat, got.getType());
		// Only the group prefix and alice's local part after "::" are fixed; the part between them
		// is left open.
		assertTrue(got.getFrom(), got.getFrom().startsWith("1001@group.") && got.getFrom().endsWith("::alice#corp.example"));
		// carol never logs in, so the message is expected in the store with her local part in its
		// audience.
		assertTrue("carol, offline, has it waiting", st.msgs.stream().anyMatch(m -> m.kind.equals("groupchat")
				&& "1001".equals(m.to) && m.audience.contains("carol#corp.example")));

		bob.sendPacket(GroupSteps.groupMessage("1001", "Bob Wang", "bob#corp.example", "thanks alice"));
		assertTrue(GroupSteps.shown(chat).toString(),
				host.runUntil(10000, () -> GroupSteps.shown(chat).contains("thanks alice")));
		// Alice's own message is checked only after bob's reply has shown.
		assertTrue(GroupSteps.shown(chat).contains("numbers are in"));

		// "@" picks a member; the message tells the server whom it names.
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		// Clears the field and puts the cursor at 0 so the appended "@" is the whole text.
		edit.setText("");
		edit.setSelection(0);
		// Appending to the Editable inserts at the cursor as a keystroke would, which is what
		// opens the picker.
		edit.getText().append("@");
		host.runUntil(10000, () -> host.top(EmAtSelectMemberActivity.class) != null);
		EmAtSelectMemberActivity at = host.top(EmAtSelectMemberActivity.class);
		assertNotNull("member picker", at);
		ListView members = (ListView) at.findViewById(R.id.list_member);
		// The picker's adapter fills in later; waiting for bob's row avoids clicking a list that
		// is still empty.
		host.runUntil(10000, () -> members.getAdapter() != null && rowOf(members, "bob#") >= 0);
		int bobRow = rowOf(members, "bob#");
		members.performItemClick(null, bobRow, bobRow);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		edit.getText().append("please check");
		chat.findViewById(R.id.sendbtn).performClick();
		assertTrue(host.runUntil(10000, () -> bobIn.stream().anyMatch(m -> m.getBody() != null && m.getBody().endsWith("please check"))));
		Message named = bobIn.stream().filter(m -> m.getBody() != null && m.getBody().endsWith("please check")).findFirst().get();
		// The picker puts bob's display name, Bob Wang, ahead of the text typed after it.
		assertTrue(named.getBody(), named.getBody().startsWith("@Bob Wang"));
		assertTrue(String.valueOf(named.getAtInfoString()), named.getAtInfoString() != null && named.getAtInfoString().startsWith("bob#corp.example"));
	}

	/**
	 * Finds a picker row by the prefix of its jid field, read by reflection, so "bob#" matches
	 * bob#corp.example with any domain; -1 when none matches.
	 */
	private static int rowOf(ListView list, String jid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof EmAtSelectMemberActivity.SelectMember) {
				String member = ReflectionHelpers.getField(item, "jid");
				if (member != null && member.startsWith(jid)) {
					return i;
				}
			}
		}
		return -1;
	}
}
