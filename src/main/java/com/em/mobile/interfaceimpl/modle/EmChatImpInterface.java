package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmMessage;

/**
 * Chat callbacks in the form used by the app's own listeners.
 */
public interface EmChatImpInterface {
  /**
   * 作用 在EmChatInterface中Handle Chat Message
   */
  void handleChatMessage(EmMessage msgObj);
  
  /**
   * 作用 在EmChatInterface中Handle Chat Confirm
   */
  void handleChatConfirm(String sError, int mid, String seccode, String sGuid);
}
