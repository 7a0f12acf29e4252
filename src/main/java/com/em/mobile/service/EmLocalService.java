/*
 * Unbound service whose start command asks EmNetManager to create its network service from the
 * application context and returns START_STICKY, so the system may restart it and run that call
 * again.
 */
package com.em.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class EmLocalService extends Service {

  public EmLocalService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.d("EmLocalService", "EmLocalService onCreate");
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("EmLocalService", "EmLocalService onStartCommand");
    super.onStartCommand(intent, flags, startId);
    // Runs on every start command, including one delivered after a sticky restart.
    EmNetManager.createNetService(this.getApplicationContext());
    
    return START_STICKY;
  }

}
