/*
 * Builds the request that syncs all message types since a given time, and holds the updated
 * session jids, messages and next update time that callers store on it; the getters return the
 * held lists themselves.
 */
package com.em.mobile.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class EmSyncMessageIQ extends IQ {
	/**
	 * Starts as an empty list rather than null, so callers can read or add to it before any setter
	 * runs.
	 */
	private ArrayList<String> mUpdatedSessionJids = new ArrayList<String>();
	private ArrayList<Message> messages = new ArrayList<Message>();

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}

	private String mUpdateTimeString;
	private String mNextUpdateTimeString;

	public String getmUpdateTimeString() {
		return mUpdateTimeString;
	}

	public void setmUpdateTimeString(String mUpdateTimeString) {
		this.mUpdateTimeString = mUpdateTimeString;
	}

	public String getmNextUpdateTimeString() {
		return mNextUpdateTimeString;
	}

	public void setmNextUpdateTimeString(String mNextUpdateTimeString) {
		this.mNextUpdateTimeString = mNextUpdateTimeString;
	}

	public ArrayList<String> getmUpdatedSessionJids() {
		return mUpdatedSessionJids;
	}

	public void setmUpdatedSessionJids(ArrayList<String> mUpdatedSessionJids) {
		this.mUpdatedSessionJids = mUpdatedSessionJids;
	}

	@Override
	public String getChildElementXML() {
		String builder = "<query xmlns='net263:message:sync' >" + "<messagetype>all</messagetype>" + "<synctime>%s</synctime>"
				+ "</query>";
		// mUpdateTimeString is formatted as given; String.format writes a null value as the text
		// null inside synctime.
		String result = String.format(builder, mUpdateTimeString);

		return result;
	}
}
