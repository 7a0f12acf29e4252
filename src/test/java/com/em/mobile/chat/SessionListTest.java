/*
 * Checks one conversation's row in the session list. After two messages from bob, the row shows
 * his name, the last text and an unread count of 2, and the main screen's badge shows 1. Opening
 * the chat and leaving it with typed text keeps that text as a draft and clears both the count and
 * the badge. Later messages from carol and then bob each move their sender's row to the top with a
 * time shown.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** The session list shows a conversation with its unread count, last message and draft; a tap opens the chat. */
public class SessionListTest extends JobTestBase {

	@Test
	public void rowShowsUnreadLastMessageAndDraftAndOpensTheChat() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		ChatJobs.chat(bob, ChatJobs.ALICE, "first line", "s15-1");
		ChatJobs.chat(bob, ChatJobs.ALICE, "second line", "s15-2");
		ListView list = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		// Waiting for the second message ensures both have been counted before the row is read.
		host.runUntil(10000, () -> ChatJobs.rows(list).toString().contains("second line"));
		View row = ChatJobs.row(list, 0);
		assertEquals("Bob Wang", ((TextView) row.findViewById(R.id.sessionroleText)).getText().toString());
		assertEquals("second line", ((TextView) row.findViewById(R.id.chatcontent)).getText().toString());
		// The row counts unread messages (2), while the badge below shows 1, a different number
		// from the same two messages.
		assertEquals("2", ((TextView) row.findViewById(R.id.sessionnumtext)).getText().toString());
		host.runUntil(10000, () -> main.findViewById(R.id.main_session_badge).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) main.findViewById(R.id.main_session_badge)).getText().toString());

		// Tapping the row opens the chat, and the test waits until the chat screen is on top.
		ChatJobs.tap(list, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("second line"));
		assertTrue(ChatJobs.rows(bubbles).toString(), ChatJobs.rows(bubbles).toString().contains("first line"));
		// an unsent text stays as the session's draft when the chat is left
		((EditText) chat.findViewById(R.id.chatedit)).setText("not sent yet");
		// The back button leaves with text still in the input box, which is what makes it a draft.
		chat.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top(EmMainActivity.class) != null);
		host.runUntil(10000, () -> ChatJobs.rows(list).toString().contains("not sent yet"));
		row = ChatJobs.row(list, 0);
		// The check uses endsWith, so the draft text may come after a prefix in the row.
		assertTrue(((TextView) row.findViewById(R.id.chatcontent)).getText().toString().endsWith("not sent yet"));
		// Having opened the chat, alice has read both messages, so the row's count and the main
		// badge are both hidden.
		assertTrue(((TextView) row.findViewById(R.id.sessionnumtext)).getVisibility() != View.VISIBLE);
		assertTrue(main.findViewById(R.id.main_session_badge).getVisibility() != View.VISIBLE);

		// with the chat closed, each new message still reaches the list, which keeps the newest on top with its time
		host.run(1100);
		// After a pause of more than a second, carol's message must create a new row and place it
		// first, with its time filled in.
		ChatJobs.chat(peer("carol@corp.example", "carol123"), ChatJobs.ALICE, "carol asks", "s15-3");
		host.runUntil(10000, () -> ChatJobs.rows(list).toString().contains("carol asks"));
		row = ChatJobs.row(list, 0);
		assertEquals(ChatJobs.rows(list).toString(), "carol asks", ((TextView) row.findViewById(R.id.chatcontent)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.sessiontime)).getText().length() > 0);
		// A second pause separates the times again before bob writes, so his row can move back to
		// the top.
		host.run(1100);
		ChatJobs.chat(bob, ChatJobs.ALICE, "bob again", "s15-4");
		// Row texts are joined with "|", so "1|Bob Wang" means the row's first visible texts are
		// an unread count of 1 and then bob's name.
		host.runUntil(10000, () -> ChatJobs.rows(list).get(0).startsWith("1|Bob Wang"));
		assertEquals(ChatJobs.rows(list).toString(), "Bob Wang", ((TextView) ChatJobs.row(list, 0).findViewById(R.id.sessionroleText)).getText().toString());
	}
}
