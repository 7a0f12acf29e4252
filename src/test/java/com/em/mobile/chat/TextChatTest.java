package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.stub.server.Store;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** From bob's card a new chat; text with an emoticon reaches bob through the stand-in and is confirmed. */
public class TextChatTest extends JobTestBase {

	@Test
	public void textWithEmoticonReachesPeerAndIsConfirmed() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Message> bobGot = ChatJobs.inbox(bob);
		// the contact list opens bob's card so
		main.startActivity(new Intent(main, EmVCardActivity.class).putExtra("jid", ChatJobs.BOB));
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		host.top().findViewById(R.id.ll_setup_chat).performClick();
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull(chat);
		// bob writes first: his line opens the empty chat under a time label
		ChatJobs.chat(bob, ChatJobs.ALICE, "hello alice", "s17-0");
		ListView rows = (ListView) chat.findViewById(R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(rows).toString().contains("hello alice"));
		assertNotNull("time label over bob's first line", ChatJobs.firstInRows(rows, R.id.promptlayout));

		chat.findViewById(R.id.faceview).performClick();
		chat.findViewById(R.id.face1btn).performClick();
		EditText edit = (EditText) chat.findViewById(R.id.chatedit);
		edit.append(" hi bob");
		assertEquals(":D hi bob", edit.getText().toString());
		chat.findViewById(R.id.sendbtn).performClick();
		host.runUntil(10000, () -> bobGot.stream().anyMatch(m -> ":D hi bob".equals(m.getBody())));
		Message got = bobGot.stream().filter(m -> ":D hi bob".equals(m.getBody())).findFirst().orElse(null);
		assertNotNull("bob receives the text", got);
		assertEquals("", edit.getText().toString());
		Store.Msg stored = server.store().bySeq.get(got.getSeqId());
		assertEquals("alice#corp.example", stored.from);
		assertEquals("bob#corp.example", stored.to);
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("hi bob"));
		// the stored copy holds the text; the server's receipt ends the wait for it (no resend, no failure)
		host.runUntil(10000, () -> ":D hi bob".equals(ChatJobs.stored("chathistory", got.getSeqId(), "content")));
		assertEquals("0", ChatJobs.stored("chathistory", got.getSeqId(), "role"));
		java.util.Map<?, ?> waiting = org.robolectric.util.ReflectionHelpers.getStaticField(com.em.mobile.service.EmNetManager.class, "sendConfirm");
		host.runUntil(10000, () -> !waiting.containsKey(got.getSeqId()));
		assertTrue("receipt taken", !waiting.containsKey(got.getSeqId()));

		// without a receipt the service marks the message failed after its wait; the user taps the mark to resend it
		String seq = got.getSeqId();
		com.em.mobile.service.EmNetManager.getNetManagerInstance().markMessageSendFailed(0, seq, ChatJobs.BOB);
		host.runUntil(10000, () -> ChatJobs.inRows(bubbles, R.id.sendfailed, seq).getVisibility() == android.view.View.VISIBLE);
		assertEquals("1", ChatJobs.stored("chathistory", seq, "isfailed"));
		ChatJobs.inRows(bubbles, R.id.sendfailed, seq).performClick();
		host.runUntil(10000, () -> "0".equals(ChatJobs.stored("chathistory", seq, "isfailed")));
		assertEquals("0", ChatJobs.stored("chathistory", seq, "isfailed"));
		assertEquals(android.view.View.GONE, ChatJobs.inRows(bubbles, R.id.sendfailed, seq).getVisibility());
		assertEquals("delivered once", 1, bobGot.stream().filter(m -> seq.equals(m.getSeqId()) && m.getBody() != null).count());
	}
}
