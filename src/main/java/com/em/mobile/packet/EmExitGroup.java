/*
 * Leaves a group with a set IQ whose item names the caller's bare JID and nickname with
 * subscription unsubscribe, plus the group name. The drop request uses the opposite addressing:
 * here the group address is the from and the nickname::userid occupant address is the to. All
 * three values are XML-escaped, so quotes or ampersands in names keep the query well formed.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmExitGroup extends IQ {

	Connection conn = null;
	String groupid = null;
	String nickname = null;
	String groupname = null;

	public EmExitGroup(Connection conn, String groupid, String nickname,
			String groupname) {
		this.conn = conn;
		this.groupid = groupid;
		this.nickname = nickname;
		this.groupname = groupname;
		setFrom(groupid + "@group.263em.com");
		// Needs a '/' in the user string; without one, substring throws here in the constructor.
		int index = conn.getUser().indexOf('/');
		String myjid = conn.getUser().substring(0, index);
		String[] ssid = myjid.split("@");
		String userid = ssid[0];
		setTo(groupid + "@group.263em.com/" + nickname + "::" + userid);
		
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML() {
		String Response = "";

		// The bare JID is worked out again at send time, so the connection must still be logged in
		// then.
		int index = conn.getUser().indexOf('/');

		String myjid = conn.getUser().substring(0, index);
		Response = String
				.format("<query xmlns='net263:im:group' action='exit'><item jid='%s' subscription='unsubscribe' nick='%s'><field><value/></field></item><group name='%s'><field var='remark'><value/></field></group></query>",
						StringUtils.escapeForXML(myjid),
						StringUtils.escapeForXML(nickname),
						StringUtils.escapeForXML(groupname));
		return Response;
	}

}
