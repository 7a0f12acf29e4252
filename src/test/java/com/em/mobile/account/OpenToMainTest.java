/*
 * Seeds settings as an earlier login leaves them (current versionCode, name, password); launching
 * the splash must then go straight to the main screen and bring bob online within 15 s.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/** With an account saved from an earlier login, the splash opens the main screen and signs in. */
public class OpenToMainTest extends JobTestBase {

	@Test
	public void savedAccountOpensMainScreenOnline() throws Exception {
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		int code = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionCode;
		// Equal to the installed code, so the splash does not treat this as a fresh install.
		db.updateUserSettings("versionCode", String.valueOf(code));
		db.updateUserSettings("name", "bob@corp.example");
		db.updateUserSettings("psw", "bob123");

		host.launch(EmMobileActivity.class);
		host.runUntil(10000, () -> host.top(EmMainActivity.class) != null);
		assertNotNull("main screen straight from the splash", host.top(EmMainActivity.class));
		assertTrue("signed in at the server",
				host.runUntil(15000, () -> server.isOnline("bob@corp.example")));
	}
}
