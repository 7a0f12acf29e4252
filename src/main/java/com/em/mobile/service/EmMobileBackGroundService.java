package com.em.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started (never bound) by EmMobileService and EmPingManager to log in, and stopped on exit or
 * on a login error. It must run in the process of EmMobileService, whose EmNetManager it drives.
 */
public class EmMobileBackGroundService extends Service {

	private static final String TAG = "EmMobileBackGroundService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand: Login");
		super.onStartCommand(intent, flags, startId);
		// Login() runs the login on its own thread; it does nothing unless the state is
		// OFFLINE or NONELOGIN and a login callback is set.
		EmNetManager.getNetManagerInstance().Login();
		return START_STICKY;
	}

}
