/*
 * Builds an IQ whose payload requests the given action for the signed-in user, named by the local
 * part of the connection's JID.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class Em95040 extends IQ
{

	Connection conn;
	public String authid;
	public String pwd;
	public String action;
	public String bindcode;
	public String balance;
	public String defaultcode;

	public Em95040(Connection conn, String action)
	{
		this.conn = conn;
		this.action = action;
	}

	@Override
	public String getChildElementXML()
	{
		if (null == conn || null == conn.getUser())
		{
			return null;
		}

		int index = conn.getUser().indexOf('/');
		if (index == -1) return null;
		String temp = conn.getUser().substring(0, index);
		String[] myArray = temp.split("@");
		String retXmlString = "<query xmlns='net263:im:95040' action='" + action
				+ "'>" + "<userid>" + myArray[0].replace('#', '@') + "</userid>"
				+ "</query>";
		return retXmlString;
	}
}
