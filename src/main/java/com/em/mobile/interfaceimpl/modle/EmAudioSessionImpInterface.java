/*
 * Listener contract for audio call events; EmAudioSessionManager's stub calls these methods on
 * every registered implementation.
 */
package com.em.mobile.interfaceimpl.modle;

public interface EmAudioSessionImpInterface {
    //OnInComingCall
    void OnInComingCall(String from, String callid, String sdp);
    //OnAccepted
    void OnAccepted(String from, String callid, String sdp);
   //OnDeclined
    void OnDeclined(String event);
   //OnStoped
    void OnStoped(String event);
   //OnError
     void OnError(String event);
   //OnCanceled
     void OnCanceled(String param);
}
