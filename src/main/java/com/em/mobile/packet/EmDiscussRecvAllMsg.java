/*
 * Sets whether all discussion messages are received, as a set IQ carrying 1 for true and 0 for
 * false. The guid is never serialized.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmDiscussRecvAllMsg extends IQ{

	private String guid;
	private int recvDiscussMsg;
	
	public EmDiscussRecvAllMsg(boolean b) {
		guid = guid;
		if (b) {
			recvDiscussMsg = 1;
		} else {
			recvDiscussMsg = 0;
		}
		setType(IQ.Type.SET);
		
		setTo("263em.com");
	}
	
	public EmDiscussRecvAllMsg(String guid,boolean b) {
		this.guid = guid;
		if (b) {
			recvDiscussMsg = 1;
		} else {
			recvDiscussMsg = 0;
		}
		setType(IQ.Type.SET);
		
		setTo("263em.com");
	}
	
	/**
	 * Only the flag is written, so both constructors give the same XML for the same boolean.
	 */
	@Override
	public String getChildElementXML() {
		return String.format(
				"<query xmlns='net263:discussion:recvflag'><recvflag>%d</recvflag></query>",
				recvDiscussMsg);
	}
	
}
