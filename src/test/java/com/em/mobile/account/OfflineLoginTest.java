package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmMobileService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The service goes away and is bound again while the main screen lives; the app logs in
 * offline from its cached data (the main screen keeps its contacts) and then connects again.
 */
public class OfflineLoginTest extends JobTestBase {

	@Test
	public void rebindLogsInOfflineWithCachedContacts() {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> server.isOnline("alice@corp.example") && EmMainActivity.mapRoster.size() >= 3);
		int contacts = EmMainActivity.mapRoster.size();
		EmNetManager before = EmNetManager.getNetManagerInstance();
		server.stop();
		assertTrue(host.runUntil(10000, () -> !server.isOnline("alice@corp.example")));

		// The system reports the service gone and, once restarted, bound again.
		List<ServiceConnection> bound = new ArrayList<>(shadowOf(host.app).getBoundServiceConnections());
		ComponentName service = new ComponentName(host.app, EmMobileService.class);
		for (ServiceConnection c : bound) {
			c.onServiceDisconnected(service);
		}
		host.runUntil(10000, () -> EmNetManager.getNetManagerInstance() != before
				&& EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal());
		assertNotSame("the service was bound again", before, EmNetManager.getNetManagerInstance());
		assertEquals("still on the main screen", main, host.top());
		assertEquals("contacts kept while offline", contacts, EmMainActivity.mapRoster.size());
		assertEquals("offline", IndividualSetting.IndividualState.OFFLINE.ordinal(), EmApplication.instance.getOnlineState());
	}
}
