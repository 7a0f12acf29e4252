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
	EmSmsManager(){
		impl= new EmChatResultImpl();
			try {
				EmNetManager.getInstance().addSmsChatInterface(impl);
			} catch (RemoteException e) {
			}
	}
	public static EmSmsManager getInstance() {
		if (instance == null) {
			instance = new EmSmsManager();
		}
		return instance;

	}

	public void registerInterface(EmSmsImpInterface esii) {
		if (!interfaceList.contains(esii)) {
			interfaceList.add(esii);
		}
	}
	public void removeInterface(EmSmsImpInterface esii) {
		interfaceList.remove(esii);
	}

	class EmChatResultImpl extends  EmSmsChatInterface.Stub{

		@Override
		public void HandleChatMessage(EmMessage recvmsgs) throws RemoteException {
			for(EmSmsImpInterface xscii : interfaceList){
				xscii.handleChatMessage(recvmsgs);
			}
		}
	}
}
