/*
 * Builds the session list request, sending the last update time and an empty msgsync element, and
 * holds the sessions, jids, messages and next update time that callers store on it. The getters
 * return the held lists themselves, so changes made through them show in this object; the setters
 * replace the lists.
 */
package com.em.mobile.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;

public class EmSessionListIQ extends IQ {
	private String mUpdateTimeString = null;
	private String mNextUpdateTimeString;
	private ArrayList<String> nJidList = new ArrayList<>();
	private ArrayList<Message> messages = new ArrayList<>();

	public ArrayList<Message> getMessages() {
		return messages;
	}

	public void setMessages(ArrayList<Message> messages) {
		this.messages = messages;
	}

	public ArrayList<String> getnJidList() {
		return nJidList;
	}

	public void setnJidList(ArrayList<String> nJidList) {
		this.nJidList = nJidList;
	}

	private ArrayList<com.em.mobile.aidl.EmSession> mSessionList = new ArrayList<>();

	/**
	 * Appends to whatever list is current, including one passed in through setmSessionList.
	 */
	public void addSession(com.em.mobile.aidl.EmSession session) {
		mSessionList.add(session);
	}

	public String getmNextUpdateTimeString() {
		return mNextUpdateTimeString;
	}

	public void setmNextUpdateTimeString(String mNextUpdateTimeString) {
		this.mNextUpdateTimeString = mNextUpdateTimeString;
	}

	public ArrayList<com.em.mobile.aidl.EmSession> getmSessionList() {
		return mSessionList;
	}

	public void setmSessionList(ArrayList<com.em.mobile.aidl.EmSession> mSessionList) {
		this.mSessionList = mSessionList;

	}

	public String getmUpdateTimeString() {
		return mUpdateTimeString;
	}

	public void setmUpdateTimeString(String mUpdateTimeString) {
		this.mUpdateTimeString = mUpdateTimeString;
	}

	@Override
	public String getChildElementXML() {
		String builder = "<query xmlns='net263:session:list'>"
				+ "<lasttime>%s</lasttime>" + "<msgsync/>" + "</query>";
		// A null update time is sent as an empty value: with null or empty text the query carries
		// <lasttime></lasttime>.
		String result = String.format(builder, mUpdateTimeString == null ? "" : mUpdateTimeString);

		return result;
	}

}
