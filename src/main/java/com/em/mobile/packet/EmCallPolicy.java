/*
 * Builds a request to read or change the user's call policy, with the whole iq string made from
 * the live connection's user each time it is serialized. The "get" type sends an empty query. Any
 * other type sends a set that carries the policy, and also the call number unless the policy is
 * "3" or no number was given.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmCallPolicy extends IQ {
	
	/**
	 * Read again whenever the XML is built, so the connection must still hold a logged-in user
	 * when the packet is sent.
	 */
	Connection conn = null;
	public String type = null;
	public String callnumber = null;
	public String callpolicy = null;
	public EmCallPolicy(Connection conn,String type)
	{
		this.conn=conn;
		this.type=type;
	}
	public EmCallPolicy(Connection conn,String type,String cn,String cp)
	{
		this.conn=conn;
		this.type=type;
		this.callnumber=cn;
		this.callpolicy=cp;
	}
	@Override
	public String getChildElementXML() {
		String Response="";
		// The bare JID is the user string up to the first '/'. Without a '/', substring(0, -1)
		// throws.
		int index = conn.getUser().indexOf('/');
		String myjid=conn.getUser().substring(0,index);
		if(type.equals("get"))
		{			 
			Response = String.format(
					"<iq to='263em.com' type='get' from='%s'>"
					+"<query xmlns='net263:cloudpolicy:para'>"	
					+"</query>"
					+"</iq>", myjid);
		}
		else
		{
			// callpolicy must be non-null on this path because equals is called on it before the
			// null check on callnumber.
			if(callpolicy.equals("3")||callnumber==null)
			{
				Response = String.format(
					"<iq to='263em.com' type='set' from='%s'>"
					+"<query xmlns='net263:cloudpolicy:para'>"	
					+"<callpolicy>%s</callpolicy>"
					+"</query>"
					+"</iq>",StringUtils.escapeForXML(myjid),StringUtils.escapeForXML(callpolicy));
			}
			else
			{
			Response = String.format(
					"<iq to='263em.com' type='set' from='%s'>"
					+"<query xmlns='net263:cloudpolicy:para'>"
					+"<callnumber>%s</callnumber>"
					+"<callpolicy>%s</callpolicy>"
					+"</query>"
					+"</iq>", StringUtils.escapeForXML(myjid),StringUtils.escapeForXML(callnumber),StringUtils.escapeForXML(callpolicy));
			}
		}
		return Response;
	}

}
