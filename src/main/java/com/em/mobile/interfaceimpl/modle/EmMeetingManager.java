/*
 * Asks the network service whether meetings are enabled and relays the answer to registered
 * listeners. getMeetingEnableAsyn passes the single EmMeetingResultImpl stub as the reply target.
 * The service later calls the stub, and it forwards the boolean or the user parameters to every
 * listener in registration order.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmMeetingInterface;

import java.util.ArrayList;

public class EmMeetingManager {

	static EmMeetingManager instance;
	/**
	 * Created once per manager, so every request shares the same reply stub.
	 */
	EmMeetingResultImpl impl = null;
	private ArrayList<EmMeetingImpInterface> interfaceList = new ArrayList<EmMeetingImpInterface>();
	
	EmMeetingManager() {
		impl = new EmMeetingResultImpl();
	}

	public static EmMeetingManager getInstance() {
		if (instance == null) {
			instance = new EmMeetingManager();
		}

		return instance;
	}
	public void registerInterface(EmMeetingImpInterface emii){
		if(!interfaceList.contains(emii)){
			interfaceList.add(emii);
		}
		
	}
	
	public void removeInterface(EmMeetingImpInterface emii){
		interfaceList.remove(emii);
	}
	
	public void  getMeetingEnableAsyn() {
		 
		try {
			// Returns at once; a RemoteException is only printed, and in that case this call
			// notifies no listener.
			EmNetManager.getInstance().getMeetingEnableAsyn(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	

	class EmMeetingResultImpl extends EmMeetingInterface.Stub {
		@Override
		public void HandleMeetingResult(boolean result) {
			for(EmMeetingImpInterface emii : interfaceList){
				emii.handleMeetingResult(result);
				
			}
			
		}
		@Override
		public void handleUserPara(EmUserPara para) throws RemoteException {
			for(EmMeetingImpInterface emii : interfaceList){
				emii.handleUserPara(para);
				
			}
			
		}

	}
}
