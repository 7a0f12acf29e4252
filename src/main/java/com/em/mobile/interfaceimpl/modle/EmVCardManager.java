package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmVCard;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EmChatContent;

import java.util.ArrayList;

public class EmVCardManager {
	static EmVCardManager instance = null;
	EmVCardResultImpl impl = null;
	private ArrayList<EmVCardImpInterface> interfaceList = new ArrayList<EmVCardImpInterface>();
	EmVCardManager(){
		try {
			impl = new EmVCardResultImpl();
			EmNetManager.getInstance().setVCardInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public static EmVCardManager getInstance(){
		if(instance == null){
			instance = new EmVCardManager();
		}
		return instance;
	}
	
	public void AsyncgetVCard(String userName, boolean doCache) {
		try {
			EmNetManager.getInstance().AsyncgetVCard(userName, impl ,doCache);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void AsyncgetVCardForce(String userName) {
		try {
			EmNetManager.getInstance().AsyncgetVCardForce(userName, impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setUserVCard(EmVCard vcard) {
		try {
			EmNetManager.getInstance().setUserVCard(vcard);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setUserSign(String userSign) {
		try {
			EmNetManager.getInstance().setUserSign(EmChatContent.convertStrXml(userSign));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	public void registerInterface(EmVCardImpInterface evcii) {
		try {
			EmNetManager.getInstance().setVCardInterface(impl);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (!interfaceList.contains(evcii)) {
			interfaceList.add(evcii);
		}
	}
	public void removeInterface(EmVCardImpInterface evcii) {
		interfaceList.remove(evcii);
	}
	class EmVCardResultImpl extends  EmVCardInterface.Stub{

		@Override
		public void HandleVCardInfo(EmVCard vcard, String strError)
				throws RemoteException {
			for(EmVCardImpInterface evcii : interfaceList){
				evcii.handleVCardInfo(vcard,strError);
			}
		}
	}
	
	
}
