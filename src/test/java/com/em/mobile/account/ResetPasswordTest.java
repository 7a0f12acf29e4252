/*
 * Taps forgot password, accepts the info dialog with its left button and waits for the reset page
 * at mresetpwd/step1.html. The form is submitted by fetching that page on the server's HTTP port
 * with the new password, then returnApp closes the page; logging in with bob456 must reach the
 * main screen.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmRegisterActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/** "forgot password" asks first, then opens the reset page; after it the new password logs in. */
public class ResetPasswordTest extends JobTestBase {

	@Test
	public void resetPageThenLoginWithNewPassword() throws Exception {
		EmLoginActivity login = openLogin();
		login.findViewById(R.id.txt_forget_password).performClick();
		assertEquals(login.getString(R.string.info), Screens.dialogMessage());
		Screens.tap(R.id.btn_left);
		host.runUntil(10000, () -> host.top(EmRegisterActivity.class) != null);
		EmRegisterActivity page = host.top(EmRegisterActivity.class);
		assertNotNull("reset page", page);
		assertTrue(Screens.loadedUrl(page), Screens.loadedUrl(page).endsWith("/internetstore/mresetpwd/step1.html"));

		// Fetching the page with these query values is what changes bob's password on the server;
		// the web view itself is not driven.
		Screens.page(server.httpPort(), "/internetstore/mresetpwd/step1.html?login=bob@corp.example&mobile=13800000002&pwd=bob456");
		Screens.js(page, "returnApp");
		host.runUntil(10000, () -> host.top() == login);
		assertEquals("back on the login screen", login, host.top());

		typeLogin(login, "bob@corp.example", "bob456");
		host.runUntil(20000, () -> host.top(EmMainActivity.class) != null);
		assertNotNull("main screen with the new password", host.top(EmMainActivity.class));
	}
}
