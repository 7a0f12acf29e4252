/*
 * Seeds discussion d40 for Alice and Bob. Bob writes a note, and the test checks it in Alice's
 * chat and on the history screen opened from the discussion settings. It then clears history and
 * confirms the dialog. After that, the chat must lose the note, the server's session record for
 * Alice and d40 must be marked deleted, and a reopened history must not show it.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.em.mobile.EmChatHistoryActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.stub.server.Store;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** History and clear: the discussion settings open the discussion's history; clearing empties it here and on the server. */
public class DiscussHistoryTest extends DiscussTestBase {

	@Test
	public void historyShowsTheTalkAndClearEmptiesIt() throws Exception {
		seed("d40", "Budget", "alice#corp.example", "bob#corp.example");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d40");
		EmContactChatActivity chat = openDiscussChat(main, "Budget");
		Message m = new Message("chat.example", Message.Type.discussion);
		m.setGuid("d40");
		m.setBody("first note");
		bob.sendPacket(m);
		ListView talk = (ListView) chat.findViewById(R.id.chatlist);
		// The note must reach the live chat before the history is checked.
		assertTrue(host.runUntil(10000, () -> shows(talk, "first note")));

		EmDiscussSetActivity set = openSettings(chat);
		set.findViewById(R.id.idhistory).performClick();
		host.runUntil(10000, () -> host.top(EmChatHistoryActivity.class) != null);
		EmChatHistoryActivity history = host.top(EmChatHistoryActivity.class);
		assertNotNull("history screen", history);
		ListView past = (ListView) history.findViewById(R.id.chatlist);
		assertTrue("history shows the note", host.runUntil(10000, () -> shows(past, "first note")));
		history.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top() == set);

		// Alice's server sessions are keyed by discussion guid; the deleted flag starts false,
		// which shows the later clear is what sets it.
		Store.Sess sess = server.store().sessions.get("alice#corp.example").get("d40");
		assertFalse(sess.deleted);
		set.findViewById(R.id.idclearhistory).performClick();
		// The latest dialog is the clear confirmation; btn_left confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		assertTrue("the chat empties", host.runUntil(10000, () -> !shows(talk, "first note")));
		assertTrue("the server's session goes", host.runUntil(10000, () -> sess.deleted));
		set.findViewById(R.id.idhistory).performClick();
		host.runUntil(10000, () -> host.top(EmChatHistoryActivity.class) != null);
		ListView none = (ListView) host.top(EmChatHistoryActivity.class).findViewById(R.id.chatlist);
		// A fixed one-second run stands in for runUntil because the expected state, the note's
		// absence, is already true before loading finishes.
		host.run(1000);
		assertFalse("and the history", shows(none, "first note"));
	}

	private static boolean shows(ListView list, String body) {
		// The history list may have no adapter before it loads; that counts as showing nothing.
		if (list.getAdapter() == null) {
			return false;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof EmMessage && body.equals(((EmMessage) row).body)) {
				return true;
			}
		}
		return false;
	}
}
