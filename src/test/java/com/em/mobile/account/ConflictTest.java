package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmApplication;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/**
 * Job 10: the same account signing in elsewhere puts the app offline with a prompt; "log in again"
 * takes the account back (the other login is the one pushed out then).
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

		Screens.tap(R.id.btn_left);
		assertTrue("online again", host.runUntil(15000,
				() -> EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.ONLINE.ordinal()));
		assertTrue("the other login was pushed out", host.runUntil(10000, () -> !other.isConnected()));
		assertFalse("prompt closed", Screens.dialog() != null && Screens.dialogMessage().equals(main.getString(R.string.main_login_conflict)));
	}
}
