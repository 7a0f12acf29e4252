/*
 * Builds the query that asks the server to clean one session up to a time, filling the sessionid
 * and cleantime elements from mSessionID and mTimeString; the other fields are plain holders.
 */
package com.em.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class EmSessionCleanIQ extends IQ {

	private String cleanIdString;

	private String cleanTimeString;

	private String mTimeString;

	private String mSessionID;

	public String getCleanIdString() {
		return cleanIdString;
	}

	public void setCleanIdString(String cleanIdString) {
		this.cleanIdString = cleanIdString;
	}

	public String getCleanTimeString() {
		return cleanTimeString;
	}

	public void setCleanTimeString(String cleanTimeString) {
		this.cleanTimeString = cleanTimeString;
	}

	public String getmTimeString() {
		return mTimeString;
	}

	public void setmTimeString(String mTimeString) {
		this.mTimeString = mTimeString;
	}

	public String getmSessionID() {
		return mSessionID;
	}

	public void setmSessionID(String mSessionID) {
		this.mSessionID = mSessionID;
	}

	@Override
	public String getChildElementXML() {
		String builder = "<query xmlns='net263:session:clean'>"
				+ "<sessionid>%s</sessionid>" + "<cleantime>%s</cleantime>"
				+ "</query>";
		
		// TextUtils.isEmpty is true for both null and empty text, so an unset value becomes an
		// empty element such as <sessionid></sessionid> rather than the text null.
		String sessionID = TextUtils.isEmpty(mSessionID) ? "" : mSessionID;
		
		String timeString = TextUtils.isEmpty(mTimeString) ? "" : mTimeString;
		
		String result = String.format(builder,sessionID,timeString);
		return result;
	}

}
