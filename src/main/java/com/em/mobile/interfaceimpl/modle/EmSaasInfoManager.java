/*
 * Fetches the company app list from the network service and relays it to registered listeners.
 * getCompanyApps passes the single stub as the reply target. The stub forwards the list and the
 * string to every listener in registration order.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.common.CompanyApp;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSaasInterface;

import java.util.ArrayList;
import java.util.List;

public class EmSaasInfoManager {
	static EmSaasInfoManager instance;
	EmSaasResultImpl impl = null;
	private ArrayList<EmSaasImpInterface> interfaceList = new ArrayList<EmSaasImpInterface>();
	
	EmSaasInfoManager() {
		impl = new EmSaasResultImpl();
	}

	public static EmSaasInfoManager getInstance() {
		if (instance == null) {
			instance = new EmSaasInfoManager();
		}

		return instance;
	}
	/**
	 * The result arrives later through impl; on a RemoteException listeners are given an
	 * empty result.
	 */
	public void getCompanyApps(String arg0){
		try {
			EmNetManager.getInstance().getCompanyApps(impl,arg0);
		} catch (RemoteException  e) {
			e.printStackTrace();
			// Calling the stub directly runs the listeners on the caller's thread, with an empty
			// list and a null string.
			impl.HandleSaasResult(new ArrayList<CompanyApp>(), null);
		}
	}
	public void registerInterface(EmSaasImpInterface esii){
		if(!interfaceList.contains(esii)){
			interfaceList.add(esii);
		}
		
	}
	
	public void removeInterface(EmSaasImpInterface esii){
		interfaceList.remove(esii);
	}
	class EmSaasResultImpl extends EmSaasInterface.Stub {
		

		@Override
		public void HandleSaasResult(List<CompanyApp> arg0, String arg1) {
			for(EmSaasImpInterface esii : interfaceList){
				esii.handleSaasResult(arg0, arg1);
			}
			
		}
		

	}
}
