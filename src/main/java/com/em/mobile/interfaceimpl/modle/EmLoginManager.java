/*
 * Relays login results from the network service to registered listeners. Each registerInterface
 * call, and each setLoginInterface call, hands the single LoginReslutImpl stub to EmNetManager.
 * The service then calls the stub, which forwards each result to every listener in registration
 * order.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmLoginResultInterface;

import java.util.ArrayList;

public class EmLoginManager {
	static EmLoginManager instance;
	LoginReslutImpl impl = null;
	private ArrayList<EmLoginImpInterface> interfaceList = new ArrayList<EmLoginImpInterface>();
	
	EmLoginManager() {
		impl = new LoginReslutImpl();
	}

	public static EmLoginManager getInstance() {
		if (instance == null) {
			instance = new EmLoginManager();
		}

		return instance;
	}
	public void registerInterface(EmLoginImpInterface elii){
		try {
			// The stub is re-registered with the service on every call, even when the listener is
			// already present. Any exception, not only RemoteException, is printed, and the
			// listener is still added.
			if(EmNetManager.getInstance()!=null){
				EmNetManager.getInstance().setLoginInterface(impl);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!interfaceList.contains(elii)){
			interfaceList.add(elii);
		}
		
	}
	
	public void removeInterface(EmLoginImpInterface elii){
		interfaceList.remove(elii);
	}
	/**
	 * Registers the stub with the service without touching the listener list.
	 */
	public void setLoginInterface() {
		 
		try {
			EmNetManager.getInstance().setLoginInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	class LoginReslutImpl extends EmLoginResultInterface.Stub {

		@Override
		public void HandleLogin(int result, String str) throws RemoteException {
			
			for(EmLoginImpInterface elii :interfaceList){
				elii.handleLogin(result, str);
			}
			
		}

		@Override
		public void SaslFailed() throws RemoteException {
			for(EmLoginImpInterface elii :interfaceList){
				elii.SaslFailed();
			}
		}

	
	}
}
