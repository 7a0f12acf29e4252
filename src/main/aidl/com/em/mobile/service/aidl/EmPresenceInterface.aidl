package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmPresence;

interface EmPresenceInterface {
	void HandlePresenceChanged(in EmPresence presence);
}
