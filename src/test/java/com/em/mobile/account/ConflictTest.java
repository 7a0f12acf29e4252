package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/**
 * The same account signing in elsewhere puts the app offline with a prompt; "log in again"
 * takes the account back (the other login is the one pushed out then); "exit" forgets the password.
 */
public class ConflictTest extends JobTestBase {

	@Test
	public void conflictPromptsAndReloginTakesAccountBack() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> server.isOnline("alice@corp.example"));
		XMPPConnection other = peer("alice@corp.example", "alice123");

		host.runUntil(10000, () -> Screens.dialogMessage() != null);
		assertEquals(main.getString(R.string.main_login_conflict), Screens.dialogMessage());
		assertEquals(IndividualSetting.IndividualState.OFFLINE.ordinal(), EmApplication.instance.getOnlineState());
		assertEquals(main.getString(R.string.main_relogin), ((TextView) Screens.dialog().findViewById(R.id.btn_left)).getText().toString());

		Screens.tap(R.id.btn_left);
		assertTrue("online again", host.runUntil(15000,
				() -> EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.ONLINE.ordinal()));
		assertTrue("the other login was pushed out", host.runUntil(10000, () -> !other.isConnected()));
		assertFalse("prompt closed", Screens.dialog() != null && Screens.dialogMessage().equals(main.getString(R.string.main_login_conflict)));

		// Pushed out again, the user leaves: the login screen, and no saved password logs in by itself.
		peer("alice@corp.example", "alice123");
		host.runUntil(10000, () -> main.getString(R.string.main_login_conflict).equals(Screens.dialogMessage()));
		assertEquals(main.getString(R.string.iexit), ((TextView) Screens.dialog().findViewById(R.id.btn_right)).getText().toString());
		Screens.tap(R.id.btn_right);
		assertTrue("login screen", host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null));
		assertEquals("", EmChatHistoryDbAdapter.getInstance().getUserSettings("psw", ""));
	}
}
