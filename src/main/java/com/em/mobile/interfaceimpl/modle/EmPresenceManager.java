/*
 * Relays presence changes from the network service to registered listeners and forwards presence
 * queries to it. The constructor adds its stub to the service's presence list. Query results
 * arrive through that stub, which forwards each presence to every listener in the static
 * interfaceList. unRgisterAll clears the listeners and drops the singleton. A stub whose manager
 * is no longer the singleton ignores later callbacks.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmPresence;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmPresenceInterface;

import java.util.ArrayList;
import java.util.List;

public class EmPresenceManager {
	static EmPresenceManager instance;
	private static ArrayList<EmPresenceImpInterface> interfaceList = new ArrayList<EmPresenceImpInterface>();
	/**
	 * A public field created in the constructor; registerListenerToNetManager adds this same
	 * object to the service again.
	 */
	public  EmPresenceResultImpl presenceimpl = null;
	
	EmPresenceManager() {
		try {
			presenceimpl = new EmPresenceResultImpl();
			EmNetManager.getInstance().addPresenceList(presenceimpl); 
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static EmPresenceManager getInstance() {
		if (instance == null) {
			instance = new EmPresenceManager();
		}
		if (interfaceList == null) {
			interfaceList = new ArrayList<EmPresenceImpInterface>();
		}

		return instance;
	}
	public void getUserPresenceAlone(String userId){
		try {
			EmNetManager.getInstance().getUserPresenceAlone(userId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void getUserPresence(List<String> userIdList){
		try {
			EmNetManager.getInstance().getUserPresence(userIdList);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void registerInterface(EmPresenceImpInterface epii){
		if(!interfaceList.contains(epii)){
			interfaceList.add(epii);
		}
		
	}
	
	public void removeInterface(EmPresenceImpInterface epii){
		interfaceList.remove(epii);
	}
	
	public void unRgisterAll(){
		interfaceList.clear();
		instance = null;
	}
	public void registerListenerToNetManager(){
		try {
			EmNetManager.getInstance().addPresenceList(presenceimpl); 
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	class EmPresenceResultImpl extends EmPresenceInterface.Stub {
			
			
		@Override
		public void HandlePresenceChanged( EmPresence presence) {
			// After unRgisterAll or a rebuild, an older stub may still sit in the service's list.
			// This check stops it from delivering each event a second time next to the current
			// stub.
			if (instance != EmPresenceManager.this) {
				return;
			}
			for (EmPresenceImpInterface epii : interfaceList) {
				epii.handlePresenceChanged(presence);
			}
		}
	}
}
