package com.em.mobile.service.aidl;

interface EmAudioSessionInterface {
	void OnInComingCall(String initiator, String sid, String sdp);
	void OnAccepted(String initiator, String sid, String sdp);
	void OnDeclined(String sid);
	void OnStoped(String sid);
	void OnError(String err);
	void OnCanceled(String sid);
}
