package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmVCard;

public interface EmVCardImpInterface {
	 void handleVCardInfo(EmVCard vcard,String error);
}
