/*
 * Callback contract carrying one session result's sender, receiver, id, payload and date fields.
 */
package com.em.mobile.interfaceimpl.modle;

public interface EmSessionImpInterface {

	void handleSessionResult( String sender, String receiver, String id,
			String payload, String dateTag, String fromJid);
}
