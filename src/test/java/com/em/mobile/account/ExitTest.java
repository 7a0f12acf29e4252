/*
 * Drives the login screen's BACK key and checks the shutdown it triggers: the saved password
 * cleared, a service stop recorded and a process exit with status 0. A temporary security manager
 * turns System.exit into an ExitCaught that carries the status, so the key dispatch ends by
 * throwing and the test can inspect the result; finally removes the manager whatever happens.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.security.Permission;

import org.junit.Test;

/** BACK on the login screen forgets the password, stops the app's service and ends the process. */
public class ExitTest extends JobTestBase {

	/**
	 * Thrown from checkExit so the exit status leaves as an exception instead of ending the JVM.
	 */
	static class ExitCaught extends SecurityException {
		final int status;

		ExitCaught(int status) {
			this.status = status;
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void backOnLoginExitsTheApp() {
		EmLoginActivity login = openLogin();
		EmChatHistoryDbAdapter.getInstance().updateUserSettings("psw", "alice123");
		// Empties the stopped-service queue of earlier stops, so the record read after BACK comes
		// from the exit path.
		while (shadowOf(host.app).getNextStoppedService() != null) {
		}
		// The process end (System.exit) is caught here instead of ending the test's JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCaught(status);
			}
		});
		ExitCaught exit = null;
		try {
			login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (ExitCaught e) {
			exit = e;
		} finally {
			System.setSecurityManager(null);
		}
		assertNotNull("the process ends", exit);
		assertEquals(0, exit.status);
		assertEquals("", EmChatHistoryDbAdapter.getInstance().getUserSettings("psw", ""));
		Intent stopped = shadowOf(host.app).getNextStoppedService();
		assertEquals(EmLocalService.class.getName(), stopped.getComponent().getClassName());
	}
}
