package com.em.mobile.service.aidl;

interface EmMessageInterface {
	void onMsgSyncFinished(in List<String> sessionJids, String nextUpdateTime);
	String getCurrentSessionJid();
}
