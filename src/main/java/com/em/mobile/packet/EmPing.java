/*
 * Sends a standard XMPP ping child to the given server as an IQ of the default get type.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmPing extends IQ {

	public EmPing(String server) {
		setTo(server);
	}
	
	@Override
	public String getChildElementXML() {

		return "<ping xmlns='urn:xmpp:ping'/>";
	}

}
