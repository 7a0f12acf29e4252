/*
 * Opens bob's card by jid, and its SMS button opens his chat in SMS mode. Sending a text there
 * must reach bob's connection as an IM/SMS message through the server relay, with no chat-type
 * message sent as well. The server's stored copy must carry bob's mobile number in dst_mobilelist,
 * and the edit field must be cleared after the send.
 */
package com.em.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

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

/** Bob's card opens his chat in SMS mode; the text goes to bob's mobile through the server relay. */
public class SmsFromChatTest extends JobTestBase {

	@Test
	public void smsEditorSendsToTheContactsMobile() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Message> bobGot = Sms.inbox(bob);
		main.startActivity(new Intent(main, EmVCardActivity.class).putExtra("jid", "bob#corp.example@chat.example"));
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		// This button must open the chat with the SMS edit field visible, which the check below
		// confirms.
		host.top().findViewById(R.id.newsmsbtn1).performClick();
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull(chat);
		EditText sms = (EditText) chat.findViewById(R.id.smschatedit);
		assertEquals("the chat opens in SMS mode", View.VISIBLE, sms.getVisibility());
		sms.setText("call me back");
		chat.findViewById(R.id.sendbtn).performClick();

		host.runUntil(10000, () -> bobGot.stream().anyMatch(m -> "IM/SMS".equals(m.getSubject())));
		Message got = bobGot.stream().filter(m -> "IM/SMS".equals(m.getSubject())).findFirst().orElse(null);
		assertNotNull("the relay hands the SMS to the owner of the number", got);
		// Here the body must equal the typed text exactly.
		assertEquals("call me back", got.getBody());
		// The relay's copy is the entry of kind "sms" with no to; its dst_mobilelist must be bob's
		// mobile number.
		Store.Msg stored = server.store().bySeq.values().stream().filter(m -> "sms".equals(m.kind) && m.to == null).findFirst().orElse(null);
		assertEquals("13800000002", stored.stanza.attr("dst_mobilelist"));
		// Bob must get no chat-type message for the same text.
		assertTrue("no chat message instead", bobGot.stream().noneMatch(m -> m.getType() == Message.Type.chat));
		// The SMS edit field is cleared after the send.
		assertEquals("", sms.getText().toString());
	}
}
