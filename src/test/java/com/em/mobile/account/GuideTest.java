/*
 * Launches the splash with no saved settings, waits for the product guide, taps its try button and
 * waits for the login screen, each wait bounded at 10000 ms. It then checks that the installed
 * versionCode was written to settings, the value OpenToMainTest stores beforehand to skip the
 * guide.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMobileActivity;
import com.em.mobile.EmProductActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/** A fresh install opens on the new-version guide; "try" leads to the login screen. */
public class GuideTest extends JobTestBase {

	@Test
	public void freshInstallShowsGuideThenLogin() throws Exception {
		host.launch(EmMobileActivity.class);
		host.runUntil(10000, () -> host.top(EmProductActivity.class) != null);
		assertNotNull("guide after the splash", host.top(EmProductActivity.class));

		host.top().findViewById(R.id.btn_try).performClick();
		host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null);
		assertNotNull("login screen after the guide", host.top(EmLoginActivity.class));
		// Read from the package manager so the expectation follows the build, not a fixed number.
		int code = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionCode;
		assertEquals(String.valueOf(code), EmChatHistoryDbAdapter.getInstance().getUserSettings("versionCode", "0"));
	}
}
