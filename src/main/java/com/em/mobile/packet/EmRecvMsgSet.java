/*
 * Serializes a complete IQ set stanza that changes one member's receive-message setting in a
 * group; toXML builds the whole stanza itself, so the null from getChildElementXML plays no part
 * in it.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.packet.IQ;

public class EmRecvMsgSet extends IQ{
	
	String jid,to,from,recvMsgSet;
	
	public EmRecvMsgSet(String gJid,String uJid,String uNickName,String isRecvMsg) {
		jid = gJid;
		String[] j = gJid.split("@");
		this.to = uNickName+"@group.chatcorp.example";
		// Example: gJid team@h, uJid u1 and nickname n give from = n@<group domain>/u1::team.
		this.from = this.to+"/"+uJid+"::"+j[0];
		this.recvMsgSet = isRecvMsg;
	}
	
	@Override
	public String toXML() {
		String builder = "<iq to='%s' from='%s' type='set'>"
						+"<query xmlns='net263:im:group' action='user' operate='modify'>"
						+"<x xmlns='jabber:x:data' type='submit'>"
						+"<item jid='%s'>"
						+"<field var='groupuser#recvset'>"
						+"<value>%s</value></field></item></x></query></iq>";
		return String.format(builder,to,from,jid,recvMsgSet);
	}

	@Override
	public String getChildElementXML() {
		return null;
	}


}
