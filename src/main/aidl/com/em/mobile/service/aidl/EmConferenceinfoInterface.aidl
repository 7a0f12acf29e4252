package com.em.mobile.service.aidl;

interface EmConferenceinfoInterface {
	void HandleConferenceinfo(String result, String hostPasscode, String guestPasscode, String balance, String feature);
}
