/*
 * Relays roster data from the network service to registered listeners. Each registerInterface call
 * adds the listener if it is new and hands the single RosterReslutImpl stub to EmNetManager. The
 * service calls the stub, which forwards the item list and the integer to every listener in
 * registration order.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.RosterItem;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmRosterInterface;

import java.util.ArrayList;
import java.util.List;

public class EmRosterManager {

	static EmRosterManager instance;
	RosterReslutImpl impl = null;
	private ArrayList<EmRosterImpInterface> interfaceList = new ArrayList<EmRosterImpInterface>();
	
	EmRosterManager() {
		impl = new RosterReslutImpl();
	}

	public static EmRosterManager getInstance() {
		if (instance == null) {
			instance = new EmRosterManager();
		}

		return instance;
	}
	public void registerInterface(EmRosterImpInterface erii){
		if(!interfaceList.contains(erii)){
			interfaceList.add(erii);
		}
		
		try {
			// The stub is set on every call, so registering again re-attaches it to the service.
			if(EmNetManager.getInstance()!=null){
				EmNetManager.getInstance().setRosterInterface(impl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void removeInterface(EmRosterImpInterface erii){
		interfaceList.remove(erii);
	}
	
	public class RosterReslutImpl extends EmRosterInterface.Stub {
		
		public RosterReslutImpl() {
			super();
		}
		
		
		@Override
		public void HandleRosterInfo( List<RosterItem> arg0, int arg1) throws RemoteException {
			for(EmRosterImpInterface erii : interfaceList){
					erii.handleRosterInfo(arg0, arg1);
			}
			
		}
	}
}
