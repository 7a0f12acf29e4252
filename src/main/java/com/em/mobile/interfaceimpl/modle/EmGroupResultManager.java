/*
 * Singleton bridge for group results: the constructor hands an EMGroupResultImpl stub to
 * EmNetManager, getGroupId sends a request to the service, and the stub forwards every group
 * callback, including handleGroupID, to the registered EmGroupResultImpInterface listeners. The
 * listener list is static and shared across instances, and the class lock guards register, remove,
 * clear and snapshot.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EMGroupInterface;

import java.util.ArrayList;

public class EmGroupResultManager {
	static EmGroupResultManager instance;
	/**
	 * Set once by the constructor; getImpl returns this same stub.
	 */
	EMGroupResultImpl impl = null;
	//保存注册的接口
	private static  ArrayList<EmGroupResultImpInterface> interfaceList = new ArrayList<EmGroupResultImpInterface>();
	
	EmGroupResultManager() {
		impl = new EMGroupResultImpl();
		// A RemoteException is only printed; the manager is still created.
		try {
			EmNetManager.getInstance().setGroupInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public  EMGroupResultImpl getImpl(){
	    return impl;
	}
	
	public static EmGroupResultManager getInstance() {
		if (instance == null) {
		    instance = new EmGroupResultManager();
		}
		// Rebuilds the static list if it is null, before the instance is returned.
		if(interfaceList == null) interfaceList = new ArrayList<EmGroupResultImpInterface>();
		return instance;
	}
	
	/**
	 * 作用 在EMGroupResultManager中注册接口
	 */
	public void registerInterface(EmGroupResultImpInterface egrii) {
		synchronized (EmGroupResultManager.class) {
			// Duplicates are ignored, so a listener receives each event once.
			if (!interfaceList.contains(egrii)) {
			    interfaceList.add(egrii);
			}
		}
	}

	/**
	 * 作用 在EMGroupResultManager中移除接口
	 */
	public void removeInterface(EmGroupResultImpInterface egrii) {
		synchronized (EmGroupResultManager.class) {
			interfaceList.remove(egrii);
		}
	}

	/**
	 * Copies the list under the class lock, so listener callbacks run without holding it.
	 */
	private static ArrayList<EmGroupResultImpInterface> snapshot() {
		synchronized (EmGroupResultManager.class) {
			return new ArrayList<EmGroupResultImpInterface>(interfaceList);
		}
	}
	
	public void getGroupId(){
	    try {
            EmNetManager.getInstance().getGroupId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
	}
	
	// 清除所有注册的接口
	public void unRgisterAll() {
		synchronized (EmGroupResultManager.class) {
			interfaceList.clear();
		}
		// Clearing the instance makes the next getInstance construct a new manager and register a
		// new stub with the service.
		instance = null;
	}
	
	/**
	 * Public so that getImpl can return it; each method forwards its arguments unchanged to each
	 * listener in registration order.
	 */
	public class EMGroupResultImpl extends EMGroupInterface.Stub{

		EMGroupResultImpl() {}

		@Override
		public void addGroupMemberOneByOne(String id,String sname, String account,
				String key,String memberLevel, String color){
			// Dispatch runs over a copy of the list, so listeners may register or remove meanwhile.
			for(EmGroupResultImpInterface egrii:snapshot()){
			    egrii.addGroupMemberOneByOne(id, sname, account, key, memberLevel, color);
			}
		}

		@Override
		public void addGroupListOneByOne(String id,
				int schedule, String name, String leaderid, String owneruser) {
		    for(EmGroupResultImpInterface egrii:snapshot()){
		        egrii.addGroupListOneByOne(id, schedule, name, leaderid, owneruser);
		       }
		}

		@Override
		public void GetGroupListInfo(EmGroup group){
		    for(EmGroupResultImpInterface egrii:snapshot()){
		        egrii.getGroupListInfo(group);
		       }
		}

		@Override
		public void ShowGroupInvitation(EmGroup group) {
		    for(EmGroupResultImpInterface egrii:snapshot()){
		        egrii.showGroupInvitation(group);
		       }
		}

		@Override
		public void AddGroupInfo(EmGroup group) {
		   for(EmGroupResultImpInterface egrii:snapshot()){
		    egrii.addGroupInfo(group);
		       }
		}

		@Override
		public void DoTicked(String id) {
		    for(EmGroupResultImpInterface egrii:snapshot()){
		        egrii.doTicked(id);
		       }
		}

		@Override
		public void DoEnd(String id) {
		    for(EmGroupResultImpInterface egrii:snapshot()){
		        egrii.doEnd(id);
		       }
		}

        @Override
        public void handleGroupID(String sError, String sGroupID)
                throws RemoteException {
            // The service's handleGroupID maps to the listener's handleGroupId, with sError and
            // the group id passed through.
            for(EmGroupResultImpInterface egrii:snapshot()){
                egrii.handleGroupId(sError, sGroupID);
               }
        }
		
	}

}
