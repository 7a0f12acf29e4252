/*
 * Serializes a full get IQ asking for the session parameters of the logged-in user, taking the
 * target domain and user name from the connection's JID each time toXML runs; the other fields are
 * plain holders behind accessors.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmSession extends IQ {

	String sessionKey;

	String bindId;

	String sType = "wm";

	String appIdString = null;

	String appStoreUrl = null;

	String returnUserName = null;

	Connection conn;

	public EmSession(Connection conn) {

		this.conn = conn;
	}

	public String getReturnUserName() {
		return returnUserName;
	}

	public void setReturnUserName(String returnUserName) {
		this.returnUserName = returnUserName;
	}

	@Override
	public String getAppStoreUrl() {

		return appStoreUrl;
	}

	@Override
	public void setAppStoreUrl(String appStoreUrl) {
		this.appStoreUrl = appStoreUrl;

	}

	public String getAppIdString() {
		return appIdString;
	}

	public void setAppIdString(String appIdString) {
		this.appIdString = appIdString;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setBindId(String bindId) {
		this.bindId = bindId;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public String getBindId() {
		return bindId;
	}

	public String getsType() {
		return sType;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}

	@Override
	public String toXML() {
		String builder = "<iq type='get' to='%s'>";
		// getUser must contain a slash and an at sign: with no slash substring(0, -1) throws, and
		// with no at sign strUser[1] throws. Example: a#b@srv/res gives to='srv' and
		// username='a@b'.
		int iIndexOfSlash = conn.getUser().indexOf('/');
		String user = conn.getUser().substring(0, iIndexOfSlash);
		String strUser[] = user.split("@");

		builder = builder + "<query xmlns='net263im:session:para'>";
		builder = builder + "<Session ip='203.0.113.22' username='%s'>";
		// the '#' in the local part of the user name stands for '@'
		String making = String.format(builder, strUser[1],
				strUser[0].replace('#', '@'));
		// appid is added only when set, and after formatting, so a percent sign in it is not read
		// as a format code.
		if (appIdString != null) {
			builder = making + "<appid>" + appIdString + "</appid>";
		} else {
			builder = making;
		}

		builder = builder + "<AppType type='login'>wm</AppType>";
		builder = builder + "<Thread>1982</Thread>";
		// The ampersand is written as &amp; because it sits inside XML text.
		builder = builder + "<Param>func=imlogin&amp;imfunc=receivemail"
				+ "</Param></Session></query></iq>";
		return builder;
	}

	@Override
	public String getChildElementXML() {
		return null;
	}

}
