package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmMessage;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSmsChatInterface;

import java.util.ArrayList;

public class EmSmsManager {
	static EmSmsManager instance = null;
	EmChatResultImpl impl = null;
	private  ArrayList<EmSmsImpInterface> interfaceList = new  ArrayList<EmSmsImpInterface>();
	private boolean registered = false;
	EmSmsManager(){
		impl= new EmChatResultImpl();
		registerImpl();
	}
	private void registerImpl() {
			try {
				EmNetManager.getInstance().addSmsChatInterface(impl);
				registered = true;
			} catch (RemoteException e) {
			}
	}
	public static EmSmsManager getInstance() {
		if (instance == null) {
			instance = new EmSmsManager();
		} else if (!instance.registered) {
			instance.registerImpl();
		}
		return instance;

	}

	public void registerInterface(EmSmsImpInterface esii) {
		synchronized (interfaceList) {
			if (!interfaceList.contains(esii)) {
				interfaceList.add(esii);
			}
		}
	}
	public void removeInterface(EmSmsImpInterface esii) {
		synchronized (interfaceList) {
			interfaceList.remove(esii);
		}
	}

	class EmChatResultImpl extends  EmSmsChatInterface.Stub{

		@Override
		public void HandleChatMessage(EmMessage recvmsgs) throws RemoteException {
			ArrayList<EmSmsImpInterface> copy;
			synchronized (interfaceList) {
				copy = new ArrayList<EmSmsImpInterface>(interfaceList);
			}
			for(EmSmsImpInterface xscii : copy){
				xscii.handleChatMessage(recvmsgs);
			}
		}
	}
}
