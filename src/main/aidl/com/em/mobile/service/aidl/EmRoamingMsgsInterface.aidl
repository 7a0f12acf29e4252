package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmMessage;

interface EmRoamingMsgsInterface {
	void HandleRoamingMsgsResult(in EmMessage message);
	void HandleOneRoamingMsgsResult(in EmMessage message);
}
