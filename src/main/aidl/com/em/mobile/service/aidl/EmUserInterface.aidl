package com.em.mobile.service.aidl;

interface EmUserInterface {
	void HandleUserType(int userType, String jid);
}
