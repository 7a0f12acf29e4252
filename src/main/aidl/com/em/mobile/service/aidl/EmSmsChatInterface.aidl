package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmMessage;

interface EmSmsChatInterface {
	void HandleChatMessage(in EmMessage message);
}
