/*
 * Seeds discussion d39 with three members, connects Bob and Carol as peers with inboxes, logs
 * Alice in with the discussion and opens its chat. A line Alice sends must reach both peers as a
 * discussion message carrying the guid, and Bob's answer must show in Alice's list. Typing "@"
 * opens the member picker. After backing out, the test reads EmGroupResultManager's private static
 * interfaceList by reflection and checks the destroyed picker is no longer in it.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmAtSelectMemberActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;

import java.lang.reflect.Field;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/** Chat in a discussion; every member gets what one writes, and answers show in the chat. */
public class DiscussChatTest extends DiscussTestBase {

	@Test
	public void messagesGoToEveryMemberAndAnswersShowInTheChat() throws Exception {
		// Member ids use '#' between user and domain, the same form the server store's member keys
		// use.
		seed("d39", "Launch plan", "alice#corp.example", "bob#corp.example", "carol#corp.example");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		Inbox atBob = new Inbox(bob);
		Inbox atCarol = new Inbox(peer("carol@corp.example", "carol123"));

		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d39");
		EmContactChatActivity chat = openDiscussChat(main, "Launch plan");
		assertEquals("Launch plan", ((TextView) chat.findViewById(R.id.chattitle)).getText().toString());

		((EditText) chat.findViewById(R.id.chatedit)).setText("hello all");
		chat.findViewById(R.id.sendbtn).performClick();
		// await drives the host until a message with this exact body arrives at Bob, and returns
		// null if none comes.
		Message got = atBob.await(host, "hello all");
		assertNotNull("bob gets alice's discussion message", got);
		assertEquals(Message.Type.discussion, got.getType());
		assertEquals("d39", got.getGuid());
		assertNotNull("carol gets it too", atCarol.await(host, "hello all"));

		// The answer is addressed to the chat service; only the guid names the discussion.
		Message answer = new Message("chat.example", Message.Type.discussion);
		answer.setGuid("d39");
		answer.setBody("hi alice");
		bob.sendPacket(answer);
		ListView list = (ListView) chat.findViewById(R.id.chatlist);
		assertTrue("bob's answer shows in alice's chat", host.runUntil(10000, () -> shows(list, "hi alice")));
		assertTrue("alice's own line stays", shows(list, "hello all"));

		// "@" opens the member picker; once left, it gets no more group callbacks
		((EditText) chat.findViewById(R.id.chatedit)).append("@");
		assertTrue(host.runUntil(10000, () -> host.top(EmAtSelectMemberActivity.class) != null));
		EmAtSelectMemberActivity pick = host.top(EmAtSelectMemberActivity.class);
		pick.findViewById(R.id.btnback).performClick();
		// The listener list is checked only after the picker reports destroyed.
		assertTrue(host.runUntil(10000, () -> pick.isDestroyed()));
		// The field is found by its exact name, so renaming it makes getDeclaredField throw;
		// get(null) works because the field is static.
		Field listeners = EmGroupResultManager.class.getDeclaredField("interfaceList");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(null)).contains(pick));
	}

	/**
	 * Scans the adapter's items, not views, and needs an exact body match; items that are not
	 * EmMessage are skipped.
	 */
	private static boolean shows(ListView list, String body) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof EmMessage && body.equals(((EmMessage) row).body)) {
				return true;
			}
		}
		return false;
	}
}
