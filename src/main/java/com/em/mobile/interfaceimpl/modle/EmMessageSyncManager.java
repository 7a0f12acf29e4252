/*
 * Forwards message-sync completion events from the network service to registered listeners.
 * Registering a listener also hands the single stub to EmNetManager. Removing the last listener
 * sets the list to null, drops the singleton and clears the service's listener, so the next
 * getInstance builds a new manager with a new stub.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmMessageInterface;

import java.util.ArrayList;
import java.util.List;

public class EmMessageSyncManager {

	private EmMessageInterface messageInterface = new EmMessageInterfaceImpl();
	private ArrayList<MessageSyncListener> listeners = new ArrayList<EmMessageSyncManager.MessageSyncListener>();

	private static EmMessageSyncManager instance;

	public static EmMessageSyncManager getInstance() {
		if (instance == null) {
			instance = new EmMessageSyncManager();
		}
		return instance;
	}

	private EmMessageSyncManager() {
	}

	
	/**
	 * The stub is registered with the service on every call, including for duplicates that are not
	 * added again.
	 */
	public void registerSyncMessageListener(MessageSyncListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		try {
			if (EmNetManager.getInstance() != null) {
				EmNetManager.getInstance().setMessageSyncListener(messageInterface);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void removeSyncMessageListener(MessageSyncListener listener) {
		if (listeners != null && listeners.size() > 0) {
			listeners.remove(listener);
			if (listeners.size() == 0) {
				// From here the old instance has no list; callers must use getInstance again to
				// get a fresh manager.
				listeners = null;
				instance = null;
				try {
					EmNetManager.getInstance().setMessageSyncListener(null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * @function 消息同步监听器
	 */
	public interface MessageSyncListener {
		
		void onMsgSyncFinish(List<String> msgIds, String messsageId);
	}

	private class EmMessageInterfaceImpl extends EmMessageInterface.Stub {

		@Override
		public void onMsgSyncFinished(List<String> msgIds, String messageId)
				throws RemoteException {
			// This check covers a callback that reaches the stub after its manager removed its
			// last listener and nulled the list.
			if (listeners != null) {
				for (MessageSyncListener listener : listeners) {
					listener.onMsgSyncFinish(msgIds, messageId);
				}
			}
		}

		@Override
		public String getCurrentSessionJid() throws RemoteException {
			// Returns null on every call, so the service is given no current session jid.
			return null;
		}

	

	}

}
