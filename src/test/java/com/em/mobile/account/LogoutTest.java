/*
 * Logs in, waits until the server reports the user online, opens the Me tab and confirms log off
 * with the dialog's left button. It then checks the login screen prefilled with the name, the
 * saved password cleared, the server seeing the user offline and the static loginsuccess flag
 * reset.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/** Me tab, "log off", confirm: back on the login screen with the name kept, signed off at the server. */
public class LogoutTest extends JobTestBase {

	@Test
	public void logoffReturnsToLoginAndSignsOff() {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> server.isOnline("alice@corp.example"));
		main.findViewById(R.id.main_tab_mine).performClick();
		// The tab's screen is reached through its static instance, so the wait covers the time
		// before it is set.
		assertTrue(host.runUntil(10000, () -> EmMineActivity.instance != null));
		EmMineActivity.instance.findViewById(R.id.btnlogoff).performClick();
		assertEquals(main.getString(R.string.is_logoff), Screens.dialogMessage());
		Screens.tap(R.id.btn_left);

		host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null);
		EmLoginActivity login = host.top(EmLoginActivity.class);
		assertNotNull("login screen after log off", login);
		assertEquals("alice@corp.example", ((android.widget.EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals("", EmChatHistoryDbAdapter.getInstance().getUserSettings("psw", ""));
		assertTrue("signed off at the server",
				host.runUntil(10000, () -> !server.isOnline("alice@corp.example")));
		assertFalse(EmMainActivity.loginsuccess);
	}
}
