/*
 * Asks for the logged-in user's unread mail count and holds the count parsed from the reply. toXML
 * writes the whole iq itself, addressed to the domain part of the user's JID. The base
 * serialization is not used, and getChildElementXML returns null.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmMail extends IQ {

	String user;
	private  Connection myconn;
	int unreadnum = 0;

	public EmMail(Connection conn) {
		myconn = conn;
	}

	/**
	 * Integer.parseInt throws NumberFormatException on a null or non-numeric string.
	 */
	public void setUnReadNum(String num) {
		unreadnum = Integer.parseInt(num);
	}

	public int getUnReadNum() {
		return unreadnum;
	}

	public void setUser(String my) {
		user = my;
	}

	public String getUser(String my) {
		return user;
	}

	public String toXML() {

		// Returns null when there is no connection or the user string has no resource.
		if (myconn == null)
			return null;
		int index = myconn.getUser().indexOf('/');
		if (index == -1)
			return null;
		String myjid = myconn.getUser().substring(0, index);

		String[] ssid = myjid.split("@");

		String userid = ssid[0];
		// Needs an '@' in the bare JID; otherwise indexing ssid[1] throws.
		String domain = ssid[1];
		String temp = new String();

		{

			temp = String
					.format("<iq type='get' to='%s'><query xmlns='net263im:mail:para'><User>%s</User><UnReadMailNum/></query></iq>",
							domain, userid.replace('#', '@'));
		}

		return temp;
	}

	@Override
	public String getChildElementXML() {

		return null;
	}
}
