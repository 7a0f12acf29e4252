package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;
import android.util.Log;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.thread.ThreadExecutorFactory;

import java.util.ArrayList;

public class EmSessionManager {
	static EmSessionManager instance = null;
	EmSessionResultImpl impl = null;
	private  static ArrayList<EmSessionImpInterface> interfaceList = new  ArrayList<EmSessionImpInterface>();
	private final String TAG = this.getClass().getSimpleName();
	EmSessionManager(){
		impl= new EmSessionResultImpl();
	}
	public static EmSessionManager getInstance() {
		if (instance == null) {
			instance = new EmSessionManager();
		}
		if (interfaceList == null) {
			interfaceList = new ArrayList<EmSessionImpInterface>();
		}
		return instance;
	}

	public void getAppType(String userId,String password) {
		try {
			EmNetManager.getInstance().getAppType(userId, password, impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void getAppTypeLoginUserName(String userNum,String userName,String password) {
		try {
			EmNetManager.getInstance().getAppTypebyLoginName(userNum,userName,password, impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void registerInterface(EmSessionImpInterface esii) {
		synchronized (interfaceList) {
			if (!interfaceList.contains(esii)) {
				interfaceList.add(esii);
			}
		}
	}
	public void removeInterface(EmSessionImpInterface esii) {
		synchronized (interfaceList) {
			interfaceList.remove(esii);
		}
	}
	public void unRgisterAll(){
		synchronized (interfaceList) {
			interfaceList.clear();
		}
		instance = null;
	}
	class EmSessionResultImpl extends  EmSessionInterface.Stub{
		@Override
		public void HandleSessionResult(String SessionId, String appID,
				String userName, String token, String BaseURI, String ImSvrAddr)
				throws RemoteException {
			ArrayList<EmSessionImpInterface> snapshot;
			synchronized (interfaceList) {
				snapshot = new ArrayList<EmSessionImpInterface>(interfaceList);
			}
			for(EmSessionImpInterface esii : snapshot){
				esii.handleSessionResult(SessionId, appID, userName, token,
						BaseURI, ImSvrAddr);
			}
		}
	}
	public void deleteSessionFromServer(final String sissionID) {
		ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					int mCode = EmNetManager.getInstance().deleteSessionFromServer(sissionID);
					if(mCode != 1){
						Log.e(TAG, "delete session from server error : "+mCode);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
