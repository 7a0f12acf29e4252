/*
 * Checks that a new mail pushed to the stub server while the app is in the background raises a
 * notification. The notification's intent opens the in-app browser, marked with a from extra of 1.
 * The app is made to look backgrounded by faking the process list, and it is brought back to the
 * foreground before the intent is started, as a tap on the notification would.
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

import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.junit.Test;

/** A new mail raises a notification that opens the web mail. */
public class MailTest extends JobTestBase {

	@Test
	public void newMailNotificationOpensWebMail() throws Exception {
		loginAs("alice@corp.example", "alice123");
		// a new mail while the app is in the background
		ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
		// The faked process list holds a single entry for the app's own package, marked as
		// background.
		ActivityManager.RunningAppProcessInfo bg = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), 1, null);
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(bg));
		// A GET to the stub server's mail push endpoint names the user, subject and sender of the
		// new mail.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort()
				+ "/mail/push?user=alice@corp.example&subject=Quarterly%20report&from=carol@corp.example").openConnection();
		assertEquals(200, c.getResponseCode());
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Other notifications may exist, so the test waits for one whose content intent targets
		// the browser activity by class name.
		host.runUntil(10000, () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("EmSelfBrowserActivity")));
		Notification n = shadowOf(nm).getAllNotifications().stream()
				.filter(x -> shadowOf(x.contentIntent).getSavedIntent().getComponent().getClassName().endsWith("EmSelfBrowserActivity")).findFirst().orElse(null);
		assertNotNull("a new-mail notification", n);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The process is marked foreground again before the saved intent is started, as it would
		// be after a tap on the notification.
		bg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		host.top().startActivity(open);
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		assertNotNull(host.top(EmSelfBrowserActivity.class));
		// The extra's default is 0, so this fails if the intent does not carry from set to 1.
		assertEquals(1, host.top().getIntent().getIntExtra("from", 0));
	}
}
