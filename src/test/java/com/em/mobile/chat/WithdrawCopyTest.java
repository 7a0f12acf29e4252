/*
 * Exercises the long-press menu of chat bubbles. Bob's message opens a session that the test
 * enters from the session list, and the copy entry must put that text on the clipboard. Alice then
 * sends and withdraws her own message, which must reach bob as a withdrawal, be flagged on the
 * server and be replaced by the notice text. Finally a withdrawal packet from bob must replace his
 * earlier bubble and the stored history content.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** Copy a message's text from its menu; withdraw an own message (both sides), and see bob's withdrawal. */
public class WithdrawCopyTest extends JobTestBase {

	@Test
	public void copyAndWithdrawFromTheBubbleMenu() throws Exception {
		loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Message> bobGot = ChatJobs.inbox(bob);
		// Sent before any chat is open, so it shows up only as a session row.
		ChatJobs.chat(bob, ChatJobs.ALICE, "copy me", "s21-bob");
		ListView sessions = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		host.runUntil(10000, () -> ChatJobs.rows(sessions).toString().contains("copy me"));
		// The first row is taken to be bob's session; this is the only session the test creates.
		ChatJobs.tap(sessions, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("copy me"));
		// Reading the notice from resources keeps the assertions independent of its wording.
		String withdrawn = chat.getString(R.string.with_draw_msg);

		// Copy
		ChatJobs.longPress(bubbles, "copy me");
		ChatJobs.tapInDialog(chat.getString(R.string.copy));
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// Withdraw an own message
		((EditText) chat.findViewById(R.id.chatedit)).setText("oops");
		chat.findViewById(R.id.sendbtn).performClick();
		host.runUntil(10000, () -> bobGot.stream().anyMatch(m -> "oops".equals(m.getBody())));
		// The seq id from bob's copy identifies the message in the withdrawal he receives and in
		// the server store.
		String seq = bobGot.stream().filter(m -> "oops".equals(m.getBody())).findFirst().get().getSeqId();
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("oops"));
		ChatJobs.longPress(bubbles, "oops");
		ChatJobs.tapInDialog(chat.getString(R.string.withdraw));
		host.runUntil(10000, () -> bobGot.stream().anyMatch(m -> m.isWithdraw() && seq.equals(m.getSeqId())));
		assertTrue("bob is told", bobGot.stream().anyMatch(m -> m.isWithdraw() && seq.equals(m.getSeqId())));
		assertTrue(server.store().bySeq.get(seq).withdrawn);
		host.runUntil(10000, () -> !ChatJobs.rows(bubbles).toString().contains("oops"));
		assertFalse(ChatJobs.rows(bubbles).toString().contains("oops"));
		assertTrue(ChatJobs.rows(bubbles).toString().contains(withdrawn));

		// bob withdraws his message: alice's bubble turns into the notice
		Message w = new Message(ChatJobs.ALICE, Message.Type.chat);
		// The packet carries only the original seq id and the withdraw flag, no body; the seq id
		// alone picks the bubble to replace.
		w.setSeqId("s21-bob");
		w.setWithdraw(true);
		bob.sendPacket(w);
		host.runUntil(10000, () -> !ChatJobs.rows(bubbles).toString().contains("copy me"));
		assertFalse(ChatJobs.rows(bubbles).toString(), ChatJobs.rows(bubbles).toString().contains("copy me"));
		assertEquals(withdrawn, ChatJobs.stored("chathistory", "s21-bob", "content"));
	}
}
