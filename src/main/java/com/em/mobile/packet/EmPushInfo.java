/*
 * Registers the device's push token with a set IQ sent from the user's bare JID. The constructor
 * collects the app version, the token type and value, and the device model and OS release. The
 * query reports them alongside a fixed port, server and login type.
 */
package com.em.mobile.packet;

import android.os.Build;

import com.em.mobile.service.EmServiceSetting;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmPushInfo extends IQ {

	String Version;

	String macAddr;

	String token_type;
	String tokenResult;

	public String getToken_type() {
		return token_type;
	}

	public void setToken_type(String token_type) {
		this.token_type = token_type;
	}

	public String getTokenResult() {
		return tokenResult;
	}

	public void setTokenResult(String tokenResult) {
		this.tokenResult = tokenResult;
	}

	String model;
	String OS;
	String webbrowserVersion;

	public EmPushInfo(Connection conn, String tokentype, String token) {

		this.setType(IQ.Type.SET);
		setTo("263em.com");

		int index = conn.getUser().indexOf('/');
		// Needs a '/' in the connection's user string; otherwise substring throws while the packet
		// is being built.
		String myjid = conn.getUser().substring(0, index);
		setFrom(myjid);
		Version = EmServiceSetting.getInstance().getVersion();
		token_type = tokentype;
		tokenResult = token;
       
		model = Build.MODEL;
		OS = Build.VERSION.RELEASE;

	}

	@Override
	public String getChildElementXML() {

		// The device model fills ConnType. OS, webbrowserVersion and macAddr are not written, and
		// no value is XML-escaped.
		String response = String
				.format("<query xmlns='net263:androidpush:info'><Version>%s</Version>"
						+ "<Port>5222</Port><ConnType>%s</ConnType><Server>mobile.263em.com</Server><token type='%s'>%s</token><LoginType>em_android</LoginType></query>"
						, Version, model, token_type, tokenResult);

			return response;
	}
}
