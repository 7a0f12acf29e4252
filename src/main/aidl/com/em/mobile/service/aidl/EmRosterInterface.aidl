package com.em.mobile.service.aidl;

import com.em.mobile.aidl.RosterItem;

interface EmRosterInterface {
	void HandleRosterInfo(in List<RosterItem> items, int subscription);
}
