/*
 * Singleton bridge between EmNetManager and discussion screens: the constructor gives an
 * EMDiscussResultImpl stub to the service, request methods such as getDiscussList or quitDiscuss
 * call the service, and the stub forwards each discussion callback to the registered
 * EmDiscussImpInterface listeners. The listener list is static and shared by every manager
 * instance, and register, remove, clear and snapshot all lock on the class object.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.aidl.EmCreateDiscussItem;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EMDiscussInterface;

import java.util.ArrayList;
import java.util.List;

public class EmDiscussManager {
    /**
     * Created lazily by getInstance and reset to null by unRgisterAll.
     */
    static EmDiscussManager instance;
    EMDiscussResultImpl impl = null;
    // 保存注册的接口
    private static  ArrayList<EmDiscussImpInterface> interfaceList = new ArrayList<EmDiscussImpInterface>();
    
    EmDiscussManager() {
        impl = new EMDiscussResultImpl();
        try {
            // If setDiscussInterface throws RemoteException it is logged, and no
            // discussion callbacks arrive.
            if(EmNetManager.getInstance() != null){
                EmNetManager.getInstance().setDiscussInterface(impl);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static EmDiscussManager getInstance() {
        if (instance == null) {
            instance = new EmDiscussManager();
        }
        // Rebuilds the static list if it is null, before the instance is returned.
        if(interfaceList == null) interfaceList = new ArrayList<EmDiscussImpInterface>();
        return instance;
    }

    /**
     * 作用 在EmDiscussManager中注册接口
     */
    public void registerInterface(EmDiscussImpInterface edii) {
        synchronized (EmDiscussManager.class) {
            // Adding a listener that is already registered does nothing, so each listener gets
            // every event once.
            if (!interfaceList.contains(edii)) {
                interfaceList.add(edii);
            }
        }
    }

    /**
     * 作用 在EmDiscussManager中移除接口
     */
    public void removeInterface(EmDiscussImpInterface edii) {
        synchronized (EmDiscussManager.class) {
            interfaceList.remove(edii);
        }
    }

    /**
     * The copy is taken under the class lock; the stub loops over it, so listener callbacks run
     * without holding the lock.
     */
    private static ArrayList<EmDiscussImpInterface> snapshot() {
        synchronized (EmDiscussManager.class) {
            return new ArrayList<EmDiscussImpInterface>(interfaceList);
        }
    }
    
    public void getDiscussList() {
        try {
            EmNetManager.getInstance().getDiscussList();
        } catch (RemoteException e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Like the requests below, a RemoteException here is logged and the caller is not told.
     */
    public void quitDiscuss(String guid) {
        try {
             EmNetManager.getInstance().quitDiscuss(guid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void setDiscussRecvGuidMsg(String guid, int type) {
        try {
            EmNetManager.getInstance().setDiscussRecvGuidMsg(guid, type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
    }
    
    public void getDiscussDetail(String guid) {
        try {
             EmNetManager.getInstance().getDiscussDetail(guid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public boolean inviteDiscussMember(String guid,String topic,List<String> list) {
        // Builds the request from guid and list only; the service's boolean is returned, and a
        // RemoteException yields false.
        EmCreateDiscussItem em = new EmCreateDiscussItem();
        em.guid = guid;
        // The reference to the caller's list is stored in the request item.
        em.memberList = list;
        try {
           return EmNetManager.getInstance().inviteDiscussMember(em);
        } catch (RemoteException e) {
           return false;
        }
    }
    
    /**
     * The argument order is topic first, then guid.
     */
    public void setDiscussTopic(String topic, String guid) {
        try {
            EmNetManager.getInstance().setDiscussTopic(topic, guid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    // 清除所有注册的接口
    public void unRgisterAll() {
        synchronized (EmDiscussManager.class) {
            interfaceList.clear();
        }
        // Only the clear runs under the class lock; instance is cleared afterwards, so the next
        // getInstance constructs a manager and registers a new stub.
        instance = null;
    }
    
    /**
     * Service-side stub: each callback copies the listener list and calls the matching listener
     * method with the same arguments, in registration order.
     */
    class EMDiscussResultImpl extends EMDiscussInterface.Stub {

        @Override
        public void addDiscussMemberOneByOne(String discussId, String account,
                String userId) {
            // If a listener throws, the loop stops and later listeners miss this event.
            for(EmDiscussImpInterface edii:snapshot()){
                edii.addDiscussMemberOneByOne(discussId, account, userId);
            }
        }

        @Override
        public void addDiscussListOneByOne(String discussId, int type,
                String topic, String id, int schedule, String member,
                String statue, String masterId, String guid, String url) {
            for(EmDiscussImpInterface edii:snapshot()){
                edii.addDiscussListOneByOne(discussId, type, topic, id, schedule, member, statue, masterId, guid, url);
            }
        }

        /**
         * These loops run over a copy of the list, so listeners may register or remove meanwhile.
         */
        @Override
        public void GetDiscussListInfo(EmDiscuss discuss) {
            for(EmDiscussImpInterface edii:snapshot()){
                 edii.getDiscussListInfo(discuss);
            }
        }

        @Override
        public void AddDiscussMember(EmDiscussItem item) {
            for(EmDiscussImpInterface edii:snapshot()){
                edii.addDiscussMember(item);
            }
        }

        @Override
        public void handleQuitDiscuss(String param1, String param2,
                String param3) {
            for(EmDiscussImpInterface edii:snapshot()){
                edii.handleQuitDiscuss(param1,param2,param3);
            }
        }

        @Override
        public void updateDiscussInfoTopic(String param1, String param2) {
            for(EmDiscussImpInterface edii:snapshot()){
                edii.updateDiscussInfoTopic(param1, param2);
            }
        }

        @Override
        public void handleInvite(String param1, String param2)
                throws RemoteException {
            for(EmDiscussImpInterface edii:snapshot()){
                edii.handleInvite(param1, param2);
            }
        }
        
    }
}
