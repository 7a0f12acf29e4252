/*
 * Checks incoming chat messages while the app's process is faked as background, then foreground.
 * The first message from bob must raise a notification. Starting its saved intent opens bob's
 * chat, which then shows later messages as they arrive. After the + menu is opened, a notification
 * from carol is started, and the same chat screen must switch to carol and show her message. The
 * process importance is flipped before each message and each notification start, which controls
 * whether a notification is raised.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;

import java.util.Collections;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/**
 * A message while the app is in the background raises a notification that opens the chat; the open chat shows
 * the next one at once; a notification from another contact switches the open chat to that contact.
 */
public class ReceiveTest extends JobTestBase {

	@Test
	public void backgroundNotificationOpensChatThatShowsLiveMessages() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), 1, null);
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// With only a background entry for the app, incoming messages are shown as notifications.
		shadowOf(am).setProcesses(Collections.singletonList(bg));

		ChatJobs.chat(bob, ChatJobs.ALICE, "are you there", "s20-1");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.runUntil(10000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
		// The first notification is used, since at this point bob's message is the only thing that
		// could have raised one.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertTrue(String.valueOf(shadowOf(n).getContentText()), String.valueOf(shadowOf(n).getContentText()).contains("are you there"));

		// the user taps the notification: the system starts its intent
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Foreground is restored before starting the intent, as after a real tap on the
		// notification.
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		main.startActivity(open);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull(chat);
		// The opened chat must be addressed to bob's full chat address.
		assertEquals(ChatJobs.BOB, chat.getJid());
		ListView bubbles = (ListView) chat.findViewById(com.em.mobile.R.id.chatlist);
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("are you there"));
		assertTrue(ChatJobs.rows(bubbles).toString().contains("are you there"));

		// While the chat is open, a new message must appear in it without any notification being
		// tapped.
		ChatJobs.chat(bob, ChatJobs.ALICE, "still here", "s20-2");
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("still here"));
		assertTrue(ChatJobs.rows(bubbles).toString(), ChatJobs.rows(bubbles).toString().contains("still here"));

		// the chat's + menu has been opened; a notification from carol then switches the open chat to her
		chat.findViewById(com.em.mobile.R.id.btnextend).performClick();
		// The app is pushed to the background again, so carol's message raises a notification
		// rather than only updating the screen.
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ChatJobs.chat(peer("carol@corp.example", "carol123"), ChatJobs.ALICE, "lunch?", "s20-3");
		host.runUntil(10000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(x -> String.valueOf(shadowOf(x).getContentText()).contains("lunch?")));
		// Carol's notification is found by its text, because bob's earlier notification may still
		// be listed.
		Notification fromCarol = shadowOf(nm).getAllNotifications().stream().filter(x -> String.valueOf(shadowOf(x).getContentText()).contains("lunch?")).findFirst().get();
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		main.startActivity(shadowOf(fromCarol.contentIntent).getSavedIntent());
		// The bubbles list from bob's chat is still the one checked, so the switch must reuse the
		// open chat screen and not open a new one.
		host.runUntil(10000, () -> ChatJobs.rows(bubbles).toString().contains("lunch?"));
		assertEquals("carol#corp.example@chat.example", chat.getJid());
		assertTrue(ChatJobs.rows(bubbles).toString(), ChatJobs.rows(bubbles).toString().contains("lunch?"));
	}
}
