/*
 * Runs under Robolectric, which supplies the application context the settings singleton needs, and
 * checks three things: unset keys, overwritten keys and keys stored for one user.
 */
package com.em.mobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings store that login, the server settings and the start rest on. */
@RunWith(RobolectricTestRunner.class)
public class EmChatHistoryDbAdapterTest {

	@Test
	public void aSettingKeepsItsLastValueAndPerUserValuesStayApart() {
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance(RuntimeEnvironment.getApplication());
		// Nothing has stored this key yet, so the caller's default comes back.
		assertEquals("5222", db.getUserSettings("SeverPort", "5222"));
		db.updateUserSettings("SeverAddr", "first.example");
		db.updateUserSettings("SeverAddr", "127.0.0.1");
		db.updateUserSettings("sound", "0", "alice#corp.example@chat.example");
		assertEquals("127.0.0.1", db.getUserSettings("SeverAddr", ""));
		assertEquals("0", db.getUserSettings("sound", "alice#corp.example@chat.example", "1"));
		// The "0" saved for that user leaves the key without a user unset, so its default "1" is
		// returned.
		assertEquals("1", db.getUserSettings("sound", "1"));
	}
}
