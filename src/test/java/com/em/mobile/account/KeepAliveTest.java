package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.em.mobile.JobTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** After login a repeating alarm (200 s) pings the server; the ping reaches it and the link stays up. */
public class KeepAliveTest extends JobTestBase {

	@Test
	public void keepAliveAlarmPingsServer() throws Exception {
		loginAs("alice@corp.example", "alice123");
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		host.runUntil(10000, () -> shadowOf(am).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertNotNull("keep-alive alarm", alarm);
		assertEquals(200 * 1000L, alarm.getIntervalMs());

		// The alarm goes off, as the system would fire it.
		shadowOf(am).fireAlarm(alarm);
		assertTrue("ping answered by the server",
				host.runUntil(10000, () -> server.store().pings.getOrDefault("alice#corp.example", 0) >= 1));
		host.run(300);
		assertTrue("still online", server.isOnline("alice@corp.example"));
	}
}
