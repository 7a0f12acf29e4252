/*
 * Starts the network manager, sends the user to the home screen, and, once a GOON message reaches
 * uiHandler, sets up analytics, feedback notices and local stores before trying a silent login
 * with the saved default account. preparetologin gives EmNetManager the server, service and
 * credentials, registers a LoginReslutImpl callback and runs Login on a separate thread. On
 * success the callback marks the user online, and in every case it clears the logging-in flag. The
 * static instance field points at the live activity until onDestroy clears it.
 */
package com.em.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public class EmBackGroundActivity extends Activity {
	public static final int GOON = 0x1000;
	private String loginname;
	private String loginpassword;
	/**
	 * Set in onCreate and reset to null in onDestroy, so callers must check it for null.
	 */
	public static EmBackGroundActivity instance = null;
	public Handler uiHandler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Acts only on GOON; any other code falls through to the default handling.
		uiHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GOON:
					MobclickAgent.onError(EmBackGroundActivity.this);
					MobclickAgent.updateOnlineConfig(EmBackGroundActivity.this);
					UMFeedbackService
							.enableNewReplyNotification(
									EmBackGroundActivity.this,
									NotificationType.NotificationBar);
					try {
						EmNetManager.getInstance().setAddPersonInfoInterface(
								EmMainActivity.AddPersonResultImpl);
					} catch (RemoteException e1) {

					}
					EmChatHistoryDbAdapter.getInstance(getApplicationContext());
					IndividualSetting.getInstance(EmBackGroundActivity.this);
					preparetologin();

				}
				super.handleMessage(msg);
			}
		};
		// Creates the EmNetManager singleton with the application context, which the later
		// no-argument getInstance calls rely on.
		EmNetManager.getInstance(getApplicationContext());
		// Launching the home intent moves this activity out of view while startup continues in the
		// background.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	// Logs in in the background with the saved default account, if one is stored.
	void preparetologin() {
		IndividualSetting set = IndividualSetting
				.getInstance(getApplicationContext());
		loginname = set.getDefaultUserName();
		if (loginname != null && loginname.length() > 0) {
			loginpassword = set.getDefaultPassword(loginname.replace('@', '#')
					+ "@imservice.example");
			if (loginpassword != null && loginpassword.length() > 0) {
				try {
					EmNetManager.getInstance().setServSetting(
							set.getServAddr(), set.getServPort());
					EmNetManager.getInstance().setServerce("imservice.example");
					EmNetManager.getInstance().setLoginInfo(loginname,
							loginpassword, "gloox2008");
				} catch (RemoteException e) {
					// If any setting fails, login is abandoned without registering a callback or
					// starting a thread.
					return;
				}

				try {
					EmNetManager.getInstance().setLoginInterface(
							new LoginReslutImpl());
				} catch (RemoteException e) {

				}
				// Login runs on its own thread rather than on the handler's thread.
				new Thread(new LoginThread()).start();
			}
		}
	}

	class LoginThread implements Runnable {

		public void run() {
			try {
				EmNetManager.getInstance().Login();
			} catch (RemoteException e) {
				// Resets the logging-in flag so a failed call does not leave it set; errors from
				// this reset are ignored.
				try {
					EmNetManager.getInstance().setLogining(false);
				} catch (Exception e1) {
				}
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	public class LoginReslutImpl extends EmLoginResultInterface.Stub {
		public void HandleLogin(int result, String errstr)
				throws RemoteException {
			// Unregisters itself first, so each registered callback handles one login result.
			EmNetManager.getInstance().setLoginInterface(null);
			// Result 0 means success; any other value only clears the logging-in flag below.
			if (result == 0) {
				EmMainActivity.loginsuccess = true;
				EmApplication.instance
						.setOnlineState(IndividualSetting.IndividualState.ONLINE.ordinal());
				IndividualSetting.getInstance().setState(
						IndividualSetting.IndividualState.ONLINE,
						EmApplication.getInstance()
								.getUserId_2());
				EmNetManager.getInstance().sendStatistics();

			}
			EmNetManager.getInstance().setLogining(false);
		}

		/**
		 * SASL failures are ignored here, leaving the logging-in flag unchanged.
		 */
		public void SaslFailed() throws RemoteException {

		}
	}
}
