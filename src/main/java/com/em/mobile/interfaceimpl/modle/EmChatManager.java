/*
 * Acts as the chat callback stub itself: the constructor sets it as EmNetManager's default chat
 * interface, and each incoming chat event is passed to every registered EmChatInterface.Stub. When
 * no listener is registered, a chat message goes to EmMainActivity's chatResultImpl instead, while
 * confirms and withdrawals are dropped. Unlike the other managers, dispatch walks the live list
 * rather than a copy, and register and remove take no lock.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmChatInterface;

import java.util.ArrayList;

/**
 * 
 * @desc 将聊天回调分发给已注册的接口
 * 
 */
public class EmChatManager extends EmChatInterface.Stub {

    static EmChatManager instance;
    
    private ArrayList<EmChatInterface.Stub> interfaceList = new ArrayList<EmChatInterface.Stub>();
    
    @Override
    public void HandleMessageWithdraw(int msgId,
            String secCode, String sendTime, String sEvent) throws RemoteException {
        // The null and size checks only skip the loop; with no listeners, the withdraw event is
        // discarded.
        if(interfaceList != null && interfaceList.size() != 0){
            for(EmChatInterface.Stub stub:interfaceList){
                stub.HandleMessageWithdraw(msgId, secCode, sendTime, sEvent);
            }
        }
        
    }
    
    @Override
    public void HandleChatMessage(EmMessage msgObj) throws RemoteException {
        if (interfaceList != null && interfaceList.size() != 0) {
            for (EmChatInterface.Stub stub : interfaceList) {
                stub.HandleChatMessage(msgObj);
            }
        } else if (EmMainActivity.instance != null) {
            EmMainActivity.instance.chatResultImpl
                    .HandleChatMessage(msgObj);
        }
    }
    
    @Override
    public void HandleChatConfirm(String sError, int mid, String seccode,
            String sGuid) throws RemoteException {
        if (interfaceList != null && interfaceList.size() != 0) {
            for (EmChatInterface.Stub stub : interfaceList) {
                stub.HandleChatConfirm(sError, mid, seccode, sGuid);
            }
        }
    }
    
    private EmChatManager() {
        try {
            EmNetManager.getInstance().setDefaultChatInterface(this);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static EmChatManager getInstance() {
        if (instance == null) {
            // The null check is repeated under the class lock so that a thread which waited for
            // the lock does not build a second manager.
            synchronized (EmChatManager.class) {
                if (instance == null) {
                    instance = new EmChatManager();
                }
            }
        }
        return instance;
    }

    /**
     * 作用 在EmChatInterface中注册接口
     * */
    public void registerInterface(EmChatInterface.Stub stub) {
        // The list is recreated if null before the duplicate check, so a stub is held at most
        // once.
        if(interfaceList == null) interfaceList = new ArrayList<EmChatInterface.Stub>();
        if (!interfaceList.contains(stub)) {
            interfaceList.add(stub);
        }
    }

    /**
     * 作用 在EmChatInterface中移除接口
     * */
    public void removeInterface(EmChatInterface.Stub stub) {
        interfaceList.remove(stub);
    }

    public void sendCallMessageToPeer(String from, String callId, String audioData,
            String sivType) {

        try
        {
            // This manager is passed to the service as the callback for the call message.
            EmNetManager.getInstance().sendCallMessageToPeer(from, callId, this,
                    audioData, sivType);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 作用 清除所有注册的接口
     */
    public void unRgisterAll() {
        interfaceList.clear();
        // The next getInstance builds a new manager, whose constructor sets that new object as the
        // default chat interface.
        instance = null;
    }
    
    /** 注册listener */
    public void registerListenerToNetManager() {
        try {
            // Sets this manager as EmNetManager's default chat interface again, as the constructor
            // does.
            EmNetManager.getInstance().setDefaultChatInterface(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
