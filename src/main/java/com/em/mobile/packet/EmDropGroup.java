/*
 * Asks the group service to drop a group. The sender is the caller's occupant address in that
 * group, built from the nickname and the user id. All addressing is fixed in the constructor; the
 * query carries only the action and the operation.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmDropGroup extends IQ {

	Connection conn = null;
	String groupid = null;
	String nickname = null;
	String groupname = null;

	public EmDropGroup(Connection conn, String groupid, String nickname,
			String groupname) {
		this.conn = conn;
		this.groupid = groupid;
		this.nickname = nickname;
		this.groupname = groupname;
		setTo(groupid + "@group.263em.com");
		int index = conn.getUser().indexOf('/');
		String myjid = conn.getUser().substring(0, index);
		String[] ssid = myjid.split("@");
		String userid = ssid[0];
		// The resource is nickname::userid. For example, nickname "Tom" and user "u1@host/res"
		// give resource "Tom::u1".
		setFrom(groupid + "@group.263em.com/" + nickname + "::" + userid);
		setType(IQ.Type.SET);

	}

	@Override
	public String getChildElementXML() {
		String Response = "";

		int index = conn.getUser().indexOf('/');

		String myjid = conn.getUser().substring(0, index);
		// The format string has no placeholders, so the extra arguments are ignored and the query
		// is always the same text.
		Response = String
				.format("<query xmlns='net263:im:group' action='configuration' operate='drop'></query>",
						myjid, nickname, groupname);
		return Response;
	}

}
