/*
 * Covers an SMS conversation from end to end. A phone contact is installed, the conversation is
 * opened from that contact's card, and a text goes through the server relay to the number's owner
 * while a reply appears in the open list. An SMS from a colleague's number is filed as that
 * colleague's chat instead of joining the conversation. The session list is rebuilt from the store
 * and the conversation reopened from its row, with both texts kept on the correct sides. A further
 * text is sent and both appear in the history screen. Back must close the conversation while an
 * incoming text is still queued for it.
 */
package com.em.mobile.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmChatHistoryActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmSmsChatActivity;
import com.em.mobile.EmSmsSetActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.contact.PhoneContacts;
import com.em.mobile.main.EmSessionActivity;
import com.em.stub.server.Store;

import java.util.List;
import java.util.stream.IntStream;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** From a phone contact's card an SMS conversation; the text goes out through the server relay, the reply shows; reopened from its session row it keeps both. */
public class SmsChatTest extends JobTestBase {

	@Test
	public void smsGoesThroughRelayAndReplyShows() throws Exception {
		// One phone contact with id "5", a name and a number; the card below is opened by that id.
		PhoneContacts.install(new String[] { "5", "Gina Home", "13900000007" });
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection gina = peer("gina@outside.example", "gina123");
		List<Message> ginaGot = Sms.inbox(gina);
		// gina's number is a phone contact: her card's "send SMS" opens the conversation
		host.runUntil(10000, () -> EmMainActivity.itemsunion.size() > 1);
		main.startActivity(new Intent(main, EmMobileVCardActivity.class).putExtra("id", "5"));
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) != null);
		host.top().findViewById(R.id.startsendsms).performClick();
		host.runUntil(10000, () -> host.top(EmSmsChatActivity.class) != null);
		EmSmsChatActivity sms = host.top(EmSmsChatActivity.class);
		assertNotNull("the conversation opens", sms);
		// chatno shows the number the conversation sends to, taken from the contact.
		assertEquals("13900000007", ((TextView) sms.findViewById(R.id.chatno)).getText().toString());

		EditText edit = (EditText) sms.findViewById(R.id.smschatedit);
		edit.setText("see you at 5");
		sms.findViewById(R.id.sendbtn).performClick();
		host.runUntil(10000, () -> ginaGot.stream().anyMatch(m -> "IM/SMS".equals(m.getSubject())));
		Message got = ginaGot.stream().filter(m -> "IM/SMS".equals(m.getSubject())).findFirst().orElse(null);
		assertNotNull("the relay hands the SMS to the number's owner", got);
		// The relayed body carries the typed text followed by "-" and more, so only the prefix is
		// checked; src_mobile is alice's own number.
		assertTrue(got.getBody(), got.getBody().startsWith("see you at 5-"));
		assertEquals("13800000001", got.src_mobile);
		// The relay's stored copy is the entry of kind "sms" with no to; dst_mobilelist keeps the
		// number typed to.
		Store.Msg stored = server.store().bySeq.values().stream().filter(m -> "sms".equals(m.kind) && m.to == null).findFirst().orElse(null);
		assertNotNull("the relay stored the SMS", stored);
		assertEquals("13900000007", stored.stanza.attr("dst_mobilelist"));
		// After a send the edit field is cleared.
		assertEquals("", edit.getText().toString());
		ListView list = (ListView) sms.findViewById(R.id.chatlist);
		assertTrue(Sms.rows(list).toString(), Sms.rows(list).toString().contains("see you at 5-"));

		// gina answers by SMS to alice's number; it shows in the open conversation
		Sms.sms(gina, "13800000001", "ok, at 5");
		host.runUntil(10000, () -> Sms.rows(list).toString().contains("ok, at 5"));
		List<String> rows = Sms.rows(list);
		// The reply is the last row, after the sent text.
		assertTrue(rows.toString(), rows.get(rows.size() - 1).contains("ok, at 5"));

		// an SMS from a colleague's number turns into a chat from that colleague, not a row of this conversation
		Sms.sms(peer("bob@corp.example", "bob123"), "13800000001", "bob by sms");
		host.runUntil(10000, () -> Sms.content("bob#corp.example@chat.example", "bob by sms"));
		assertTrue("kept as bob's chat", Sms.content("bob#corp.example@chat.example", "bob by sms"));
		assertEquals(rows, Sms.rows(list));
		sms.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> sms.isFinishing());
		assertTrue("back closes the conversation", sms.isFinishing());

		// both texts are kept: the session list read again from the store, and the reopened conversation's history
		EmMainActivity.itemssessionList.clear();
		EmSessionActivity.instance.uiHandler.sendEmptyMessage(EmSessionActivity.REFRESH_LIST);
		ListView sessions = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		host.runUntil(10000, () -> Sms.rows(sessions).toString().contains("see you at 5-"));
		List<String> kept = Sms.rows(sessions);
		// The index of the first row containing the sent text; orElse("") makes indexOf return -1
		// when no row matches.
		int at = kept.indexOf(kept.stream().filter(r -> r.contains("see you at 5-")).findFirst().orElse(""));
		assertTrue(kept.toString(), at >= 0);
		// A click on that row's view opens the conversation. The wait requires a top
		// EmSmsChatActivity other than the closed one.
		sessions.performItemClick(sessions.getAdapter().getView(at, null, sessions), at, at);
		host.runUntil(10000, () -> host.top(EmSmsChatActivity.class) != null && host.top() != sms);
		EmSmsChatActivity again = host.top(EmSmsChatActivity.class);
		assertEquals("Gina Home", ((TextView) again.findViewById(R.id.chatname)).getText().toString());
		assertEquals("13900000007", ((TextView) again.findViewById(R.id.chatno)).getText().toString());
		// the earlier texts are listed, the sent one on the right, the received one on the left
		ListView earlier = (ListView) again.findViewById(R.id.chatlist);
		List<String> shown = Sms.rows(earlier);
		int mine = IntStream.range(0, shown.size()).filter(i -> shown.get(i).contains("see you at 5-")).findFirst().orElse(-1);
		int hers = IntStream.range(0, shown.size()).filter(i -> shown.get(i).contains("ok, at 5")).findFirst().orElse(-1);
		// The sent text must be listed before the received one.
		assertTrue(shown.toString(), mine >= 0 && hers > mine);
		// The sent row has the right-side layout, and the received row has the sessionImage view.
		assertNotNull(earlier.getAdapter().getView(mine, null, earlier).findViewById(R.id.chat_item_right_normal_layout));
		assertNotNull(earlier.getAdapter().getView(hers, null, earlier).findViewById(R.id.sessionImage));
		// a new text from it goes to gina's number
		((EditText) again.findViewById(R.id.smschatedit)).setText("bring the keys");
		again.findViewById(R.id.sendbtn).performClick();
		host.runUntil(10000, () -> ginaGot.stream().anyMatch(m -> m.getBody() != null && m.getBody().startsWith("bring the keys-")));
		assertTrue("the relay hands it to gina", ginaGot.stream().anyMatch(m -> m.getBody() != null && m.getBody().startsWith("bring the keys-")));
		// The history is reached through the conversation's settings screen, and it must list both
		// the sent and the received text.
		again.findViewById(R.id.contacthistorybtn).performClick();
		host.runUntil(10000, () -> host.top(EmSmsSetActivity.class) != null);
		host.top().findViewById(R.id.layout_chat_history).performClick();
		host.runUntil(10000, () -> host.top(EmChatHistoryActivity.class) != null);
		ListView history = (ListView) host.top().findViewById(R.id.chatlist);
		host.runUntil(10000, () -> Sms.rows(history).toString().contains("ok, at 5"));
		assertTrue(Sms.rows(history).toString(), Sms.rows(history).toString().contains("see you at 5-"));
		assertTrue(Sms.rows(history).toString(), Sms.rows(history).toString().contains("ok, at 5"));

		// a text from gina arrives just as the user leaves the conversation
		Sms.sms(gina, "13800000001", "one more");
		// The wait runs in real time with sleeps, not by running the host, until uiHandler has a
		// pending what = 1 message; back is then clicked while that message is still queued.
		long until = System.currentTimeMillis() + 10000;
		while (!EmSmsChatActivity.uiHandler.hasMessages(1) && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertTrue("the text is on its way to the open conversation", EmSmsChatActivity.uiHandler.hasMessages(1));
		again.findViewById(R.id.btnback).performClick();
		// The conversation must still close with the incoming text pending.
		assertTrue("the conversation closes", host.runUntil(10000, () -> again.isFinishing()));
	}
}
