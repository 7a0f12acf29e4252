/*
 * Reacts to broadcasts: a "keepalive" action starts EmPingService, and any other action is treated
 * as a connectivity change that either starts a relogin or drops the current connection. The
 * static activeNet records the type name of the last available network. Relogin is therefore
 * considered only when the network type changes, or when a network returns after being lost;
 * repeated broadcasts for the same network do nothing. Connectivity broadcasts are ignored while
 * EmNetManager reports a login in progress or while EmMainActivity has no instance.
 */
package com.em.mobile.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.util.MyLog;

/**
 * A {@link BroadcastReceiver} to automatically reconnect the client to the server when the device
 * is disconnected.
 */
public class EmPingManager extends BroadcastReceiver {

	/**
	 * Static so the value persists across broadcasts; null means no available network has been
	 * recorded since the last loss.
	 */
	public  static  String activeNet=null;
	
	public EmPingManager() {
		super();
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.compareTo("keepalive")==0) {
			MyLog.Log("start EmPingService");
			Intent serviceintent=new Intent(context,EmPingService.class);
			context.startService(serviceintent);

		}
		else {
			if (!EmNetManager.getInstance().logining && EmMainActivity.instance!=null) {
				ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					// Example: a change from WIFI to MOBILE passes this check, while a second WIFI
					// broadcast with activeNet already WIFI stops here.
					if(activeNet == null || !activeNet.equals(networkInfo.getTypeName())){
						activeNet = networkInfo.getTypeName();
						// Relogin only when the session screen exists to receive the message, the
						// state is OFFLINE, the conflict flag is clear and no login has started
						// since the earlier check.
						if (EmSessionActivity.instance!=null && EmNetManager.getInstance()!=null &&
								EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE && 
								EmNetManager.getInstance().conflict==false && !EmNetManager.getInstance().logining) {
							// show the relogin dialog, then relogin in the background
							Message sendmsg=new Message();
							sendmsg.what=260;
							EmSessionActivity.instance.uiHandler.sendMessage(sendmsg);
							// The relogin runs on its own thread, so onReceive returns without
							// waiting for it.
							EmMainActivity.ReloginThread rosterThread=new EmMainActivity.ReloginThread(EmMainActivity.instance);
							Thread roster=new Thread(rosterThread);
							roster.start();
						}
					}
				}
				else if(networkInfo != null && !networkInfo.isAvailable()){
					// Clearing the record makes the next available network count as new, so a
					// relogin can be attempted again.
					activeNet = null;
					// Only a connection in a logged-in state is closed; OFFLINE and NONELOGIN have
					// nothing to drop.
					if(EmNetManager.getInstance()!=null && EmNetManager.getInstance().getConnection()!=null && EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE
							&& EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.NONELOGIN){
						EmNetManager.getInstance().getConnection().forceCloseConnection();
					}
				}
				else{
					// Having no active network at all is handled the same as an unavailable one.
					activeNet = null;
					if(EmNetManager.getInstance()!=null && EmNetManager.getInstance().getConnection()!=null && EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.OFFLINE
							&& EmNetManager.getInstance().getOnlineState()!=IndividualSetting.IndividualState.NONELOGIN){
						EmNetManager.getInstance().getConnection().forceCloseConnection();
					}
				}
			}
		}
	}
	
}
