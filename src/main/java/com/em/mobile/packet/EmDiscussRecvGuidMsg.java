/*
 * Sets the receive flag for one discussion identified by its guid. toXML writes the whole iq
 * itself, with the sender taken from the net manager at construction time. The output therefore
 * has no packet id, and getChildElementXML, which returns null, is not used by it.
 */
package com.em.mobile.packet;

import com.em.mobile.common.DiscussItem;
import com.em.mobile.service.EmNetManager;

import org.jivesoftware.smack.packet.IQ;

public class EmDiscussRecvGuidMsg extends IQ{

	private String guid;
	private int recvDiscussMsg;
	/**
	 * This field, not the base packet's recipient, is what toXML writes as the to address.
	 */
	private String to = "263em.com";
	private String userId = null;
	private DiscussItem discussItem;
	
	/**
	 * d must be non-null because its guid is read at once. b is written unchanged, so values other
	 * than 0 and 1 pass straight through.
	 */
	public EmDiscussRecvGuidMsg(DiscussItem d, int b) {
		discussItem = d;
		guid = d.getGuid();
		recvDiscussMsg = b;
		setType(IQ.Type.SET);
		setTo("263em.com");	
		userId = EmNetManager.getNetManagerInstance().getUserJid();
	}
	
	public EmDiscussRecvGuidMsg(String guid,int b) {
		this.guid = guid;
		recvDiscussMsg = b;
		setType(IQ.Type.SET);
		setTo("263em.com");	
		userId = EmNetManager.getNetManagerInstance().getUserJid();
	}
	

	@Override
	public String getChildElementXML() {
		return null;
	}
	
	@Override
	public String toXML() {
		String stri = String.format("<iq to='%s' from='%s' type='set'><query xmlns='net263:discussion:recvflag'><guid>%s</guid>" +
				"<recvflag>%d</recvflag></query></iq>", to, userId, guid, recvDiscussMsg);
		return stri;
	}
	
	
	
}
