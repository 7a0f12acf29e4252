/*
 * Sets the mobile group-message receive flag, sending 1 for true and 0 for false in a set IQ.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmGroupMsg extends IQ {
	int recvGroupMsg;

	public EmGroupMsg(boolean b) {

		recvGroupMsg = (b == true) ? 1 : 0;
		setType(IQ.Type.SET);
		setTo("263em.com");
	}

	@Override
	public String getChildElementXML() {

		return String
				.format("<query xmlns='net263:group:mobilerecvset'><recvset>%d</recvset></query>",
						recvGroupMsg);
	}
}
