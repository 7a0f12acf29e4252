package com.em.mobile.service.aidl;

interface EmMultChatInterface {
	void memberStatus(String roomJid, String memberJid, boolean joined, String role);
}
