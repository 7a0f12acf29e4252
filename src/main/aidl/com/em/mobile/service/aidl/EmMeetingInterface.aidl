package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmUserPara;

interface EmMeetingInterface {
	void HandleMeetingResult(boolean enable);
	void handleUserPara(in EmUserPara para);
}
