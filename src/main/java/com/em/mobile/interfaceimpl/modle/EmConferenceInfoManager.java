/*
 * Singleton bridge for conference status: the constructor adds an EmConferenceinfoResultImpl stub
 * to EmNetManager, getConferenceinfo sends a request to the service, and each HandleConferenceinfo
 * callback is passed unchanged to every registered listener in registration order. The list is
 * iterated directly, with no lock and no copy.
 */
package com.em.mobile.interfaceimpl.modle;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmConferenceinfoInterface;

import java.util.ArrayList;

public class EmConferenceInfoManager {
    static EmConferenceInfoManager instance;
    EmConferenceinfoResultImpl impl = null;
    //保存注册的接口
    private ArrayList<EmConferenceInfoImpInterface> interfaceList = new ArrayList<EmConferenceInfoImpInterface>();
    
    EmConferenceInfoManager() {
        try {
            impl = new EmConferenceinfoResultImpl();
            // This manager uses addConferenceinfoInterface where the others use a set call; a
            // RemoteException is only printed.
            EmNetManager.getInstance().addConferenceinfoInterface(impl);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public static EmConferenceInfoManager getInstance(){
        if(instance == null){
            instance = new EmConferenceInfoManager();
        }
        return instance;
    }
    
    /**
     * Nothing is returned, and a RemoteException is only printed.
     */
    public void getConferenceinfo(){
        try {
            EmNetManager.getInstance().getConferenceinfo();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 作用 在EmConferenceInfoManager中注册接口
    */
   public void registerInterface(EmConferenceInfoImpInterface eciii) {
       // Registering the same listener twice is ignored.
       if (!interfaceList.contains(eciii)) {
           interfaceList.add(eciii);
       }
   }

   /**
    * 作用 在EmConferenceInfoManager中移除接口
    */
   public void removeInterface(EmConferenceInfoImpInterface eciii) {
       interfaceList.remove(eciii);
   }
   
    class EmConferenceinfoResultImpl extends EmConferenceinfoInterface.Stub{
        @Override
        public void HandleConferenceinfo(String ui,String id,String full,
      		  String des,String mix)
                throws RemoteException {
            for(EmConferenceInfoImpInterface eciii:interfaceList){
                eciii.handleConferenceinfo(ui, id, full, des, mix);
            }
        }
    }
}
