package com.em.mobile.service.aidl;

interface EmMailInterface {
	void HandlePushMail(String subject, String fromJid);
	void HandleUnReadMailCount(int count);
}
