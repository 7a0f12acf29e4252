package com.em.mobile;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start (issue 13): from the launcher through the login screen to the main screen. */
public class StartTest extends JobTestBase {

	@Test
	public void loginReachesMainScreenWithTheDirectoryFromTheServer() {
		loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3);
		assertTrue(EmMainActivity.mapRoster.keySet().toString(),
				EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#corp.example")));
	}
}
