/*
 * Walks the login-settings screen end to end: restore defaults after a confirm dialog, change
 * address and port through their edit screens, switch message sound off, hand the network settings
 * intent to the system, open and leave the general settings, then return and log in. Each
 * sub-screen is reached by a click and awaited on top, then left by waiting until the settings
 * activity is top again, so later steps find the same views. The final login can only reach the
 * server if the values typed here replaced the host that restore set.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmLoginSettingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSaveActivity;
import com.em.mobile.EmServAddrChgActivity;
import com.em.mobile.EmServPortChgActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/**
 * Login settings. Restore the defaults, then type the stand-in's address and port, switch
 * the message sound off, open the other settings and the system's network settings; the login then
 * goes to the address and port typed here.
 */
public class LoginSettingsTest extends JobTestBase {

	@Test
	public void typedAddressAndPortAreUsedForLogin() {
		EmLoginActivity login = openLogin();
		// Screens.withText searches the view tree depth-first for a TextView with exactly this
		// text.
		Screens.withText(login, "登录设置").performClick();
		host.runUntil(10000, () -> host.top(EmLoginSettingActivity.class) != null);
		EmLoginSettingActivity set = host.top(EmLoginSettingActivity.class);
		TextView addr = (TextView) set.findViewById(R.id.serveraddr);
		TextView port = (TextView) set.findViewById(R.id.serverport);
		assertEquals("127.0.0.1", addr.getText().toString());

		set.findViewById(R.id.btnRestore).performClick();
		assertEquals(set.getString(R.string.makesurerestoreoldset), Screens.dialogMessage());
		Screens.tap(R.id.btn_left);
		assertEquals("primary.msgservice.example", addr.getText().toString());
		assertEquals("5222", port.getText().toString());

		set.findViewById(R.id.layoutaddr).performClick();
		host.runUntil(10000, () -> host.top(EmServAddrChgActivity.class) != null);
		EditText edit = (EditText) host.top().findViewById(R.id.editsign);
		assertEquals("primary.msgservice.example", edit.getText().toString());
		// Padded with spaces: the checks below expect the shown and stored address trimmed to
		// 127.0.0.1.
		edit.setText(" 127.0.0.1 ");
		host.top().findViewById(R.id.btnsignok).performClick();
		host.runUntil(10000, () -> host.top() == set);

		set.findViewById(R.id.layoutport).performClick();
		host.runUntil(10000, () -> host.top(EmServPortChgActivity.class) != null);
		edit = (EditText) host.top().findViewById(R.id.editsign);
		assertEquals("5222", edit.getText().toString());
		// The port comes from the running server, so the login at the end connects to it.
		edit.setText(String.valueOf(server.xmppPort()));
		host.top().findViewById(R.id.btnsignok).performClick();
		host.runUntil(10000, () -> host.top() == set);
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		assertEquals("127.0.0.1", addr.getText().toString());
		assertEquals(String.valueOf(server.xmppPort()), port.getText().toString());
		assertEquals("127.0.0.1", db.getUserSettings("SeverAddr", ""));
		assertEquals(String.valueOf(server.xmppPort()), db.getUserSettings("SeverPort", ""));

		set.findViewById(R.id.newMsg).performClick();
		assertFalse("message sound off", IndividualSetting.getInstance().getMsgVoice());

		set.findViewById(R.id.apnsetting).performClick();
		host.pump();
		// The network-settings screen belongs to the system, so the intent is looked for in
		// host.handedOver, whose last entry is the one this click produced.
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, host.handedOver.get(host.handedOver.size() - 1).getAction());

		set.findViewById(R.id.savesetting).performClick();
		host.runUntil(10000, () -> host.top(EmSaveActivity.class) != null);
		assertNotNull("general settings", host.top(EmSaveActivity.class));
		host.top().findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top() == set);

		set.findViewById(R.id.iv_title_back).performClick();
		host.runUntil(10000, () -> host.top() == login);
		typeLogin(login, "alice@corp.example", "alice123");
		// 20 s because a full login round trip to the server happens here.
		host.runUntil(20000, () -> host.top(EmMainActivity.class) != null);
		assertNotNull("logged in at the typed address and port", host.top(EmMainActivity.class));
	}
}
