package com.em.mobile;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.em.mobile.service.EmServiceSetting;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric, as a user would (README: "Start the app").
 * Not part of the test run: started by name with -Dtest=AppStart. System properties:
 * em.host and em.port (the IM server stand-in, default 127.0.0.1:5222), em.user and em.password
 * (typed into the login screen when given), em.seconds (how long it runs), em.shot (the PNG).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		// Points the server address setting at this machine, as the login settings screen would, and the backup address.
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance(host.app);
		db.updateUserSettings("SeverAddr", System.getProperty("em.host", "127.0.0.1"));
		db.updateUserSettings("SeverPort", System.getProperty("em.port", "5222"));
		host.app.getSharedPreferences(EmServiceSetting.PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS).edit()
				.putString(EmServiceSetting.BACKUP_IP, System.getProperty("em.host", "127.0.0.1")).commit();

		host.launch(EmMobileActivity.class);
		long seconds = Long.getLong("em.seconds", 20);
		String user = System.getProperty("em.user");
		if (user != null) {
			host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null || host.top(EmProductActivity.class) != null);
			if (host.top(EmProductActivity.class) != null) {
				// a fresh install shows the new-version guide first
				host.top().findViewById(R.id.btn_try).performClick();
			}
			host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null);
			EmLoginActivity login = host.top(EmLoginActivity.class);
			if (login != null) {
				type(login, R.id.username, user);
				type(login, R.id.pwd, System.getProperty("em.password", ""));
				login.findViewById(R.id.btnlogin).performClick();
			}
			host.runUntil(seconds * 1000, () -> host.top(EmMainActivity.class) != null);
		}
		host.run(user == null ? seconds * 1000 : 3000);
		Activity top = host.top();
		String shot = System.getProperty("em.shot", "target/start.png");
		host.screenshot(shot);
		System.out.println("Screen on top: " + (top == null ? "none" : top.getClass().getName()) + " (picture: " + shot + ")");
	}

	static void type(Activity a, int id, String text) {
		View v = a.findViewById(id);
		((EditText) v).setText(text);
	}
}
