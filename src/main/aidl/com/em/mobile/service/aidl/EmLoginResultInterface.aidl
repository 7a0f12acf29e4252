package com.em.mobile.service.aidl;

interface EmLoginResultInterface {
	void HandleLogin(int code, String info);
	void SaslFailed();
}
