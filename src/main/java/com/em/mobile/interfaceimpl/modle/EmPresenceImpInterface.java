/*
 * Callback contract for presence changes relayed by EmPresenceManager.
 */
package com.em.mobile.interfaceimpl.modle;

import com.em.mobile.aidl.EmPresence;

public interface EmPresenceImpInterface {

	public void handlePresenceChanged( EmPresence presence);
}
