/*
 * Listener contract for discussion-group events; EmDiscussManager's stub calls each method on
 * every registered implementation, passing the service's arguments through.
 */
package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;

public interface EmDiscussImpInterface {
  //AddDiscussListOneByOne
    void addDiscussListOneByOne(String discussId, int type, String topic,
	         String id, int schedule, String member, String statue, String masterId,
	             String guid, String url);
   //AddDiscussMemberOneByOne
    void addDiscussMemberOneByOne(String key, String id, String account);
   //GetDiscussListInfo
    void getDiscussListInfo(EmDiscuss discuss);
   //AddDiscussMember
    void addDiscussMember(EmDiscussItem discussItem);
   //handleQuitDiscuss
    void handleQuitDiscuss(String param1, String param2, String param3);
   //updateDiscussInfoTopic
    void updateDiscussInfoTopic(String param1, String param2);
    
    /**
     * Receives the two strings of EMDiscussResultImpl.handleInvite, forwarded unchanged.
     */
    void handleInvite(String param1, String param2);
}
