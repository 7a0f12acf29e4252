/*
 * Relays session-list updates, clean results and deletions from the network service to registered
 * listeners. Registering a listener, or calling registerListenerToNetManager, hands the single
 * stub to EmNetManager. The service calls the stub, which forwards each event to every listener in
 * registration order. Removing the last listener replaces the list, drops the singleton and clears
 * the service's interface.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmSession;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSessionListInterface;

import java.util.ArrayList;
import java.util.List;

public class EmSessionListManager {
	/**
	 * Built with the manager, so the same stub is passed to the service on every registration.
	 */
	EmSessionListInterfaceImpl impl = new EmSessionListInterfaceImpl();
	private ArrayList<SessionListListener> listeners = new ArrayList<EmSessionListManager.SessionListListener>();
	private static EmSessionListManager instance;

	public static EmSessionListManager getInstance() {
		if (instance == null) {
			instance = new EmSessionListManager();
		}
		return instance;
	}

	private EmSessionListManager() {
	}

	/**
	 * @param listener
	 *            会话列表监听
	 */
	public void registerSessionListListener(SessionListListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		try {
			if (EmNetManager.getInstance() != null) {
				// Set on every call, so a duplicate registration still re-attaches the stub.
				EmNetManager.getInstance().setSessionListInterface(impl);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * @function 删除会话列表监听
	 */
	public void removeSessionListListener(SessionListListener listener) {
		// Removing the last listener empties the list, nulls instance and clears the service interface;
		// callers must then use getInstance again.
		if (listeners != null && listeners.size() > 0) {
			// remove uses equals; removing a listener that was never added leaves the size
			// unchanged, so the reset below does not run.
			listeners.remove(listener);
			if (listeners.size() == 0) {
				// The old instance keeps an empty list rather than null, so a late callback on its
				// stub iterates nothing instead of failing.
				listeners = new ArrayList<EmSessionListManager.SessionListListener>();
				instance = null;
				try {
					EmNetManager.getInstance().setSessionListInterface(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	}
	/**
	 * Re-attaches the stub to the service without changing the listener list.
	 */
	public void registerListenerToNetManager(){
		try {
			EmNetManager.getInstance().setSessionListInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @function 会话列表监听器
	 */
	public interface SessionListListener {
		
		void onSessionListUpdated(List<EmSession> list, String messageId);
		
		void handleSessionClean(String status, String message);

		void onSessionDeleted(String data);
	}

	private class EmSessionListInterfaceImpl extends EmSessionListInterface.Stub {

		@Override
		public void onSessionListUpdate(List<EmSession> list, String Id)
				throws RemoteException {
			for (SessionListListener listener : listeners) {
				listener.onSessionListUpdated(list, Id);
			}
		}

		@Override
		public void HandleSessionClean(String status, String message)
				throws RemoteException {
			for (SessionListListener listener : listeners) {
				listener.handleSessionClean(status, message);
			}
		}

		@Override
		public void onSessionDeleted(String data) throws RemoteException {
			for (SessionListListener listener : listeners) {
				listener.onSessionDeleted(data);
			}
		}

	}

}
