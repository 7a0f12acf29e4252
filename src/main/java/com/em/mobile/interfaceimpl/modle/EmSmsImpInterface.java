package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmMessage;

public interface EmSmsImpInterface {
     public void handleChatMessage(EmMessage recvmsgs);
}
