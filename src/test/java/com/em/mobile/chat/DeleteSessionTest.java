package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** An opened session is cleaned on the server; a long press on a session row deletes the conversation from the list, the local store and the server's session list. */
public class DeleteSessionTest extends JobTestBase {

	@Test
	public void longPressDeletesTheSessionEverywhere() throws Exception {
		loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		ChatJobs.chat(bob, ChatJobs.ALICE, "delete me", "s16-1");
		EmSessionActivity sessions = EmSessionActivity.instance;
		ListView list = (ListView) sessions.findViewById(R.id.session_list);
		host.runUntil(10000, () -> ChatJobs.rows(list).toString().contains("delete me"));
		assertTrue(server.store().sessions.get("alice#corp.example").containsKey("bob#corp.example"));

		// opening the unread conversation, one message, cleans it on the server too
		assertEquals(1, server.store().sessions.get("alice#corp.example").get("bob#corp.example").unread);
		ChatJobs.tap(list, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		host.top().findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> server.store().sessions.get("alice#corp.example").get("bob#corp.example").unread == 0);
		assertEquals(0, server.store().sessions.get("alice#corp.example").get("bob#corp.example").unread);

		ChatJobs.longPress(list, "delete me");
		ChatJobs.tapInDialog(sessions.getString(R.string.confirm));
		host.runUntil(10000, () -> server.store().sessions.get("alice#corp.example").get("bob#corp.example").deleted);
		assertEquals(0, list.getAdapter().getCount());
		assertTrue("the server forgets it", server.store().sessions.get("alice#corp.example").get("bob#corp.example").deleted);
		host.runUntil(10000, () -> ChatJobs.table("session").isEmpty());
		assertFalse(ChatJobs.table("session").contains("bob#corp.example"));
	}
}
