package com.em.mobile.service.aidl;

interface EmSipRegistrationInterface {
	void OnRegistration(String from);
}
