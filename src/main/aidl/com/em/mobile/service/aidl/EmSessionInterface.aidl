package com.em.mobile.service.aidl;

interface EmSessionInterface {
	void HandleSessionResult(String returnUserName, String appId, String appStoreUrl, String errorCode, String sessionKey, String bindId);
}
