/*
 * Tracks the active network type on connectivity broadcasts and offers static helpers that query
 * the current connection. onReceive stores the active network's type name in the shared static
 * activeNet and clears it when no usable network is reported. HandleKeepAlive counts calls and,
 * when the user is not offline and a network is available, resets the count, builds a ping packet
 * and obtains the net manager. Listeners register in two separate static lists.
 */
package com.em.mobile.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.em.mobile.common.EmLoginResultInterface;
import com.em.mobile.common.EmNetMonitorInterface;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.EmPing;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;

import java.util.ArrayList;
import java.util.List;

public class EmNetMonitor extends BroadcastReceiver implements EmLoginResultInterface
{
	/**
	 * Counts HandleKeepAlive calls since the last ping attempt; reset to zero whenever the ping
	 * condition holds.
	 */
	int nCount=0;
	/**
	 * Static, so every receiver instance shares it; remove drops only the first equal entry, so a
	 * listener added twice stays registered once.
	 */
	static List<EmNetMonitorInterface> listNetMonitorInterfaces = new ArrayList<EmNetMonitorInterface>();
	public static boolean needprompt=false;
	/**
	 * Type name of the last available active network, such as "WIFI"; null when there is none.
	 */
	static String activeNet;
	
	static List<EmNetMonitorInterface> netIntefaces = new ArrayList<EmNetMonitorInterface>();
	
	
	public static void	AddNetMonitorInterface(EmNetMonitorInterface enmi)
	{
		listNetMonitorInterfaces.add(enmi);
	}
	
	
public static void removeNetMonitorInterface(EmNetMonitorInterface enmi)
{
	listNetMonitorInterfaces.remove(enmi);
}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Null when there is no default network, which falls to the final branch.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null&&activeNetInfo.isAvailable()) {
			// Only record the network type when it has changed
			if (activeNet!=null&&activeNet.equals(activeNetInfo.getTypeName())) 
			{
			}
			else {
				activeNet=activeNetInfo.getTypeName();
			}
		} else if (activeNetInfo != null && !activeNetInfo.isAvailable()) {
			activeNet=null;
		} else {
			activeNet=null;
		}	
	}
	
	
	public void HandleKeepAlive(Context ctx)
	{
		nCount++;
		ConnectivityManager connectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Online state is held as an int, so it is compared with the OFFLINE ordinal.
		if(EmApplication.instance.getOnlineState()!=IndividualSetting.IndividualState.OFFLINE.ordinal()&&activeNetInfo != null&&activeNetInfo.isAvailable())
		{
			
			nCount=0;
			new EmPing("ping-server.example");
			EmNetManager.getInstance();
			
		}
		else
		{
			if(activeNetInfo != null&&activeNetInfo.isAvailable())
			{
				if(EmApplication.instance.getOnlineState()==IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
				}
			}
		}
	
	}
	
	
	
	@Override
	public void HandleLogin(int loginstatus, String message) {
	}
	
	public static boolean isWIFIConnection(Context ctx) 
 	{
 		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
 		NetworkInfo info = cm.getActiveNetworkInfo();
 		// Only the default network counts: a Wi-Fi link that is not the active network gives
 		// false.
 		if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
 		{
 			return true;
 		}
 		else
 		{
 			return false;
 		}
 	}
	
	
	public static boolean isSomeNetAvailable(Context ctx)
	{
		 ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	       NetworkInfo info = cm.getActiveNetworkInfo();
	     
	       if(info != null )
	       {
	    	   // isConnected is stricter than the isAvailable check in onReceive: a network can be
	    	   // available yet not connected.
	    	   return info.isConnected();
	    		
	       }
	       return false;
	}
	
	
 	/**
 	 * This list is separate from listNetMonitorInterfaces, so a listener added here is not in that
 	 * list.
 	 */
 	public static void addNetInteface(EmNetMonitorInterface enmi)
 	{
 	
 		netIntefaces.add(enmi);
 	
 	}
 	
 	public static void removeInteface(EmNetMonitorInterface enmi)
 	{
 
 		netIntefaces.remove(enmi);
 	
 	}
	
	
}
