/*
 * Runs the login failures through attempt, which types the credentials, waits up to 15 s for a
 * dialog, taps OK, checks the login screen stayed on top and returns the message. Server refusals
 * come from flags added to the account in the server's store; the unresolvable address is written
 * to settings under SeverAddr. The empty-password case skips attempt because its dialog appears at
 * once, then confirms nobody came online.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/**
 * Login's error cases, one after another on the login screen as a user would meet them: wrong
 * password, unknown user, refused accounts (403, 404, 405), a server address that does not resolve,
 * empty fields.
 */
public class LoginErrorsTest extends JobTestBase {

	@Test
	public void eachLoginErrorShowsItsMessageAndStaysOnLogin() {
		EmLoginActivity login = openLogin();
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();

		assertEquals(login.getString(R.string.login_passworderr_prompt), attempt(login, "alice@corp.example", "wrong"));
		// A failed login must leave no password saved.
		assertEquals("", db.getUserSettings("psw", ""));
		assertEquals(login.getString(R.string.login_passworderr_prompt), attempt(login, "nobody@corp.example", "x"));
		assertEquals(login.getString(R.string.login_err_bidden), attempt(login, "frank@corp.example", "frank123"));
		// The same refusals the server gives other accounts (bind errors 404 and 405).
		server.store().user("carol@corp.example").flags.add("item-not-found");
		assertEquals(login.getString(R.string.login_forbiding), attempt(login, "carol@corp.example", "carol123"));
		// Flags accumulate on the account, so the previous one is cleared before adding the next.
		server.store().user("carol@corp.example").flags.clear();
		server.store().user("carol@corp.example").flags.add("not-allowed");
		assertEquals(login.getString(R.string.login_err_bidden), attempt(login, "carol@corp.example", "carol123"));

		db.updateUserSettings("SeverAddr", "no-such-host.invalid");
		assertEquals(login.getString(R.string.server_setting_error), attempt(login, "alice@corp.example", "alice123"));

		typeLogin(login, "alice@corp.example", "");
		assertEquals(login.getString(R.string.name_pwd_no), Screens.dialogMessage());
		Screens.tap(R.id.btn_ok);
		assertFalse("no one signed in", server.isOnline("alice@corp.example"));
	}

	private String attempt(EmLoginActivity login, String user, String pwd) {
		typeLogin(login, user, pwd);
		// The wait's result is ignored; if no dialog appears, msg is null and the caller's
		// assertEquals fails.
		host.runUntil(15000, () -> Screens.dialogMessage() != null);
		String msg = Screens.dialogMessage();
		Screens.tap(R.id.btn_ok);
		host.pump();
		assertEquals("still on the login screen", login, host.top());
		return msg;
	}
}
