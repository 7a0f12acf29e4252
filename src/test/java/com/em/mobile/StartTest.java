package com.em.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start: from the launcher through the login screen to the main screen. */
public class StartTest extends JobTestBase {

	@Test
	public void loginReachesMainScreenWithTheDirectoryFromTheServer() {
		loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3);
		assertTrue(EmMainActivity.mapRoster.keySet().toString(),
				EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#corp.example")));
	}

	@Test
	public void launcherOverRunningTaskClosesWithoutCrash() {
		// a launcher that starts the splash again over the app's task: not the task's root, it closes at once
		ActivityController<EmMobileActivity> again = Robolectric.buildActivity(EmMobileActivity.class);
		shadowOf(again.get()).setIsTaskRoot(false);
		again.create();
		assertTrue(again.get().isFinishing());
		again.destroy();
	}
}
