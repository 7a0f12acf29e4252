package com.em.mobile.service.aidl;

import com.em.mobile.aidl.EmVCard;

interface EmVCardInterface {
	void HandleVCardInfo(in EmVCard vcard, String tag);
}
