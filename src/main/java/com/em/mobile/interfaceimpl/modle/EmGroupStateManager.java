/*
 * Relays group-state events from the network service to in-app listeners and forwards group edit
 * requests to it. The constructor runs once from getInstance. It builds one callback stub and
 * registers it with EmNetManager as the default group-state interface. The service later calls
 * that stub, which passes each event to every listener in the static interfaceList. Request
 * methods call EmNetManager directly and only print a RemoteException, so callers get no error
 * signal. unRgisterAll clears the listeners and drops the singleton, and the next getInstance
 * builds and registers a fresh stub.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmGroupStateInterface;

import java.util.ArrayList;

public class EmGroupStateManager {
	/**
	 * Created lazily in getInstance with no locking.
	 */
	static EmGroupStateManager instance;
	/**
	 * Static, so listeners outlive a reset of instance; unRgisterAll empties this list rather than
	 * replacing it.
	 */
	private static ArrayList<EmGroupStateImpInterface> interfaceList = new ArrayList<EmGroupStateImpInterface>();
	/**
	 * The one stub given to the service, both as default group-state interface and as the reply
	 * target of getGroupConfig.
	 */
	EmGroupStateResultImpl impl = null;
	EmGroupStateManager() {
		impl = new EmGroupStateResultImpl();
		try {
			// A RemoteException here is only printed; the instance is still built, stored and
			// returned.
			EmNetManager.getInstance().setDefaultGroupStateInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static EmGroupStateManager getInstance() {
		if (instance == null) {
			instance = new EmGroupStateManager();
		}
		if (interfaceList == null) {
			interfaceList = new ArrayList<EmGroupStateImpInterface>();
		}

		return instance;
	}
	
	public void registerInterface(EmGroupStateImpInterface egsii){
		// contains uses equals, so registering the same listener twice keeps one entry and it is
		// called once per event.
		if(!interfaceList.contains(egsii)){
			interfaceList.add(egsii);
		}
		
	}
	public void removeInterface(EmGroupStateImpInterface egsii){
		// Removing a listener that was never registered leaves the list unchanged.
		interfaceList.remove(egsii);
	}
	
	public void getGroupConfig(String groupId ){
		try {
			// impl is passed as the reply target, so any answer arrives as a callback on the stub
			// rather than as a return value.
			EmNetManager.getInstance().getGroupConfig(groupId,impl);;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void setGroupPublicText(String userPublicText,String roomJid,String jid){
		try {
			EmNetManager.getInstance().setGroupPublic(userPublicText,roomJid,jid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The first argument, named userPublicText, is passed to the service's setGroupName unchanged.
	 */
	public void setGroupName(String userPublicText,String roomJid,String jid){
		try {
			EmNetManager.getInstance().setGroupName(userPublicText,roomJid,jid);;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	// 从群组删除用户
		public void removeUserFromGroup(String userPublicText, String roomJid,
				String userJid, String groupName, String meetingId) { 
			try {
				EmNetManager.getInstance().removeUserFromGroup(userPublicText,roomJid,userJid, groupName, meetingId);;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
	// 向群组中添加用户
		public void addUserToGroup(String userPublicText, String roomJid,
				String userJid, String groupName, String meetingId) {
			
			try {
				// Delegates to the service's addGroup with the same five arguments in the same
				// order.
				EmNetManager.getInstance().addGroup(userPublicText,roomJid,userJid, groupName, meetingId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
		}
		
	public void unRgisterAll(){
		interfaceList.clear();
		// With instance null, the next getInstance runs the constructor again, which builds a new
		// stub and registers it with the service.
		instance = null;
	}
	
	/**
	 * Each callback walks a copy of the list in registration order, so a listener may register or
	 * remove itself while it is called; a listener that throws stops the rest.
	 */
	class EmGroupStateResultImpl extends EmGroupStateInterface.Stub {
		@Override
		public void DoTicked(String arg1) throws RemoteException {
			for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
				egsii.groupStateDoTicked(arg1);
			}
			
		}

		@Override
		public void DoEnd(String arg1) throws RemoteException {
			for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
				egsii.groupStateDoEnd(arg1);
			}
			
		}

		@Override
		public void ChangeNickName(String userJid, String userName, String groupId)
				throws RemoteException {
				for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
					egsii.groupStateChangeNickName(userJid, userName, groupId);
				}
			
		}

		@Override
		public void ChangeGroupName(String oldChatMeetingName,
				String newChatMeetingName) throws RemoteException {
			// Passes the old and new names through unchanged; this event carries no group id.
			for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
				egsii.groupStateChangeGroupName(oldChatMeetingName, newChatMeetingName);
			}
			
		}

		@Override
		public void ChangeGroupPublic(String date, String publicText)
				throws RemoteException {
			for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
				egsii.groupStateChangeGroupPublic(date, publicText);
			}
			
		}

		@Override
		public void NewMemberJoinGroup(String userJid, String userName,
				String userOldRole, String groupId) throws RemoteException {
			for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
				egsii.groupStateNewMemberJoinGroup(userJid, userName, userOldRole, groupId);
			}
			
		}

		@Override
		public void MemberLeaveGroup(String userJid, String groupId)
				throws RemoteException {
				for (EmGroupStateImpInterface egsii : new ArrayList<EmGroupStateImpInterface>(interfaceList)) {
					egsii.groupStateMemberLeaveGroup(userJid, groupId);
				}
			
		}

		
	}
}
