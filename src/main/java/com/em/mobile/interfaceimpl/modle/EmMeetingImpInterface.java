/*
 * Callback contract for meeting results relayed by EmMeetingManager.
 */
package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmUserPara;

public interface EmMeetingImpInterface {
	void handleMeetingResult(boolean isEnable);
	void handleUserPara(EmUserPara para);
}
