/*
 * Logs in with an account the server requires to verify its phone, reaches the verification
 * screen, asks for a code, enters a wrong one and then the right one. The code is read from the
 * server's verifyCodes map, keyed by the account with @ replaced by #, so it is never hard-coded.
 * The final checks require the main screen and the account recorded as verified.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.TelNumberVerifyActivity;

import java.util.Collections;

import org.junit.Test;

/** An account that must verify its phone gets a code by text, types it, and the login goes on. */
public class PhoneVerifyTest extends JobTestBase {

	@Test
	public void codeFromServerVerifiesAndLogsIn() {
		EmLoginActivity login = openLogin();
		// The system reports the login screen as the task's top activity, as a device would.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(host.app, EmLoginActivity.class);
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		typeLogin(login, "erin@corp.example", "erin123");
		host.runUntil(15000, () -> host.top(TelNumberVerifyActivity.class) != null);
		TelNumberVerifyActivity verify = host.top(TelNumberVerifyActivity.class);
		assertNotNull("verification screen", verify);
		TextView tips = (TextView) verify.findViewById(R.id.txt_input_verify_num_tips);
		// The hint ends with the account's phone number masked in the middle.
		assertTrue(tips.getText().toString(), tips.getText().toString().endsWith("138****0005"));

		verify.findViewById(R.id.btn_send_verify_num).performClick();
		host.runUntil(10000, () -> server.store().verifyCodes.containsKey("erin#corp.example"));
		// Sending disables the button for its countdown, so waiting for that shows the app
		// finished the send.
		host.runUntil(10000, () -> !verify.findViewById(R.id.btn_send_verify_num).isEnabled());
		assertTrue("countdown after the code was sent", !verify.findViewById(R.id.btn_send_verify_num).isEnabled());

		EditText code = (EditText) verify.findViewById(R.id.edit_number);
		// Picks a six-digit code certain to differ from the real one: 111111 if the server chose
		// 000000, otherwise 000000.
		code.setText("000000".equals(server.store().verifyCodes.get("erin#corp.example")) ? "111111" : "000000");
		verify.findViewById(R.id.btn_verify_num).performClick();
		// A wrong code keeps the screen and puts the error text into the hint view.
		host.runUntil(10000, () -> verify.getString(R.string.verify_num_error).equals(tips.getText().toString()));
		assertEquals(verify.getString(R.string.verify_num_error), tips.getText().toString());

		code.setText(server.store().verifyCodes.get("erin#corp.example"));
		verify.findViewById(R.id.btn_verify_num).performClick();
		// 20 s because a correct code continues the interrupted login up to the main screen.
		host.runUntil(20000, () -> host.top(EmMainActivity.class) != null);
		assertNotNull("main screen after verifying", host.top(EmMainActivity.class));
		assertTrue(server.store().verified.contains("erin#corp.example"));
	}
}
