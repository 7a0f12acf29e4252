/*
 * Sends an action to the 95040 query namespace, addressed from the user's bare JID, with the user
 * id taken from the JID's local part. The constructor and getChildElementXML both read the
 * connection's user, so it must be logged in both when the packet is created and when it is sent.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmCsp extends IQ {
	public String action = null;
	public String balance = null;
	public String defaultcode = null;
	public String bindcode = null;
	public String pwd = null;
	public String authid = null;
	Connection conn = null;

	public EmCsp(Connection conn, String action) {
		this.conn = conn;
		this.action = action;
		String user = conn.getUser();
		this.setFrom(user.substring(0, user.indexOf('/')));
		setTo("263em.com");
		setType(IQ.Type.GET);

	}

	@Override
	public String getChildElementXML() {
		int index = conn.getUser().indexOf('/');
		String myjid = conn.getUser().substring(0, index);
		String[] ssid = myjid.split("@");
		String userid = ssid[0].replace('#', '@');
		String Response = String
				.format("<query xmlns='net263:im:95040' action='%s'><userid>%s</userid></query>",
						action, userid);

		return Response;
	}

}
