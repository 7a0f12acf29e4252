package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmSession;

interface EmSessionListInterface {
	void onSessionListUpdate(in List<EmSession> sessions, String nextUpdateTime);
	void HandleSessionClean(String cleanId, String cleanTime);
	void onSessionDeleted(String sessionId);
}
