/*
 * Callback that delivers a Smack VCard together with the jid it belongs to.
 */
package com.em.mobile.common;

import org.jivesoftware.smackx.packet.VCard;

public interface EmVCardInterface {
	public void HandleVCardInfo(VCard vcard, String strJid);
}
