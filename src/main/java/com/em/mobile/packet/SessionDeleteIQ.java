/*
 * Builds the query that asks the server to delete one session, identified by mSessionID;
 * mTimeString is a plain holder.
 */
package com.em.mobile.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class SessionDeleteIQ extends IQ {
	
	private String mTimeString;
	private String mSessionID;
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
		String builder = "<query xmlns='net263:session:delete' >"
		+"<sessionid>%s</sessionid>"
		+"</query>";
		
		// A null or empty ID becomes an empty sessionid element instead of the text null.
		String sessionID = TextUtils.isEmpty(mSessionID) ? "" : mSessionID;
		
		String result = String.format(builder,sessionID);
		return result;
	}

}
