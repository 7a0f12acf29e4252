package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmMessage;

interface EmChatInterface {
	void HandleChatMessage(in EmMessage message);
	void HandleChatConfirm(String seqId, int result, String dateOrReason, String jidOrGid);
	void HandleMessageWithdraw(int msgType, String peerJid, String seqId, String timeMillis);
}
