/*
 * Reports client information in a set IQ: the constructor fixes type, target and sender and reads
 * version and device data, which getChildElementXML writes into a mostly fixed query.
 */
package com.em.mobile.packet;

import android.os.Build;

import com.em.mobile.service.EmServiceSetting;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class EmStatistics extends IQ {
	String Version;
	String macAddr;
	String model;
	String OS;
	String webbrowserVersion;

	public EmStatistics(Connection conn) {
		setType(IQ.Type.SET);
		setTo("chatcorp.example");

		// The sender is the bare JID; a user with no slash makes substring throw.
		int iIndexOfSlash = conn.getUser().indexOf('/');
		String user = conn.getUser().substring(0, iIndexOfSlash);
		setFrom(user);

		Version = EmServiceSetting.getInstance().getVersion();

		model = Build.MODEL;
		OS = Build.VERSION.RELEASE;
	}

	@Override
	public String getChildElementXML() {

		String builder = "<query xmlns='net263:em:clientinfo'>"
				+ "<Version>%s</Version>" + "<Port>5222</Port>"
				+ "<ConnType>%s</ConnType>" + "<Server>mobile.chatcorp.example</Server>"
				+ "<Language>sim</Language>" + "<OS>%s</OS>"
				+ "<OSLanguage>zh-Hans</OSLanguage>"
				+ "<LoginType>em_android</LoginType>" + "</query>";

		// The arguments fill the three slots in order, so the device model lands in ConnType.
		String childString = String.format(builder, Version, model, OS);

		return childString;
	}
}
