/*
 * Keeps one manager that builds an EmAudioSessionImpl stub, hands it to EmNetManager, and fans out
 * each audio call event the stub receives to the registered EmAudioSessionImpInterface listeners.
 * Register, remove, clear and the copy taken for dispatch all lock on the manager, so each
 * dispatch loops over a stable snapshot of the list.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmAudioSessionInterface;

import java.util.ArrayList;

public class EmAudioSessionManager {
	EmAudioSessionImpl impl = null;

	static EmAudioSessionManager instance;
	
	private ArrayList<EmAudioSessionImpInterface> interfaceList = new ArrayList<EmAudioSessionImpInterface>();

	/**
	 * If setAudioSessionInterface throws RemoteException, the trace is printed and the manager is
	 * still created and returned.
	 */
	EmAudioSessionManager() {
		impl = new EmAudioSessionImpl();
		try {
			EmNetManager.getInstance().setAudioSessionInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	};
	
	public static EmAudioSessionManager getInstance() {
		if (instance == null) {
			instance = new EmAudioSessionManager();
		}
		return instance;
	}
	
	/**
	 * 作用 在EmAudioSessionManager中注册接口
	 */
	public synchronized void registerInterface(EmAudioSessionImpInterface easii) {
		// A listener already in the list is not added twice, so it gets each event once.
		if (!interfaceList.contains(easii)) {
			interfaceList.add(easii);
		}
	}
	
	/**
	 * 作用 在EmAudioSessionManager中移除接口
	 */
	public synchronized void removeInterface(EmAudioSessionImpInterface easii) {
		// Removing a listener that is not registered does nothing.
		interfaceList.remove(easii);
	}
	
	//清除所有注册的接口
	public synchronized void unRgisterAll() {
		interfaceList.clear();
		// Dropping the instance makes the next getInstance build a new manager and register a
		// fresh stub with EmNetManager.
		instance = null;
	}

	/**
	 * The copy is made under the lock, so listener callbacks then run without holding it.
	 */
	private synchronized ArrayList<EmAudioSessionImpInterface> listeners() {
		return new ArrayList<EmAudioSessionImpInterface>(interfaceList);
	}

	public class EmAudioSessionImpl extends EmAudioSessionInterface.Stub {

		@Override
		public void OnInComingCall(String sipOrCallId, String from, String to)
				throws RemoteException {
			// Listeners are called on a copy of the list, so changes made during this loop take
			// effect from the next event.
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnInComingCall(sipOrCallId, from, to);
			}
		}

		@Override
		public void OnAccepted(String sipOrCallId, String callId, String from)
				throws RemoteException {
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnAccepted(sipOrCallId, callId, from);
			}
		}

		@Override
		public void OnDeclined(String sipOrCallId) throws RemoteException {
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnDeclined(sipOrCallId);
			}
		}

		@Override
		public void OnStoped(String callId) throws RemoteException {
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnStoped(callId);
			}
		}

		@Override
		public void OnError(String param) throws RemoteException {
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnError(param);
			}
		}

		@Override
		public void OnCanceled(String sipOrCallId) throws RemoteException {
			for (EmAudioSessionImpInterface easii : listeners()) {
				easii.OnCanceled(sipOrCallId);
			}
		}

	};

}
