package com.em.mobile.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;

import org.junit.Test;

/** Losing the network drops the link; when the network comes back the app signs in again by itself. */
public class ReconnectTest extends JobTestBase {

	@Test
	public void networkBackLogsInAgain() {
		loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> server.isOnline("alice@corp.example"));
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		assertNotNull(net);

		// The system reports the network gone, then back.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue("link dropped", host.runUntil(10000, () -> !server.isOnline("alice@corp.example")));

		shadowOf(cm).setActiveNetworkInfo(net);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue("signed in again", host.runUntil(20000, () -> server.isOnline("alice@corp.example")));
		assertNotNull(host.top(EmMainActivity.class));
	}
}
