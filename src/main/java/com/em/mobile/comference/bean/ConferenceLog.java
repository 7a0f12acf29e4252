/*
 * Holds one conference log record, together with string constants that name its storage columns
 * and SQL fragments for selecting and ordering by them. The constants and the fields are
 * independent here, and nothing in the class copies between them. Code that reads or writes rows
 * must map each column to its setter itself.
 */
package com.em.mobile.comference.bean;

public class ConferenceLog {
	public static final String JID = "jid";
	public static final String GUID = "guid";
	public static final String TIME = "time";
	public static final String MEMBERS = "members";
	public static final String BACKER_JID = "backer_jid";
	public static final String BACKER_NAME = "backer_name";
	public static final String BACKER_NUMBER = "backer_number";
	public static final String CONFERENCE_SIZE = "conference_size";
	public static final String CONFERENCE_MEMEBER_DESCRIBE = "conference_memeber_describe";

	/**
	 * Selection with one placeholder, so the caller supplies the jid as the only argument.
	 */
	public static final String WHERE_JID = JID + " = ?";
	/**
	 * Orders newest first by the time column.
	 */
	public static final String SORT_ORDER = TIME + " desc";
	/**
	 * Android's conventional row-id column name.
	 */
	public static final String ID = "_id";
	
	private String guid;
	private String jid;
	private String backerJid;
	private String backerName;
	private String backerNumber;
	/**
	 * A plain stored count; it is not derived from members.
	 */
	private int conferenceSize;
	private String conferenceMemeberDescription;

	/**
	 * Stored as a long; this class fixes no unit for it.
	 */
	private long time;
	/**
	 * members and memberStr are stored separately; setting one does not update the other.
	 */
	private String[] members;
	private String memberStr;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getBackerJid() {
		return backerJid;
	}

	public void setBackerJid(String backerJid) {
		this.backerJid = backerJid;
	}

	public String getBackerName() {
		return backerName;
	}

	public void setBackerName(String backerName) {
		this.backerName = backerName;
	}

	public String getBackerNumber() {
		return backerNumber;
	}

	public void setBackerNumber(String backerNumber) {
		this.backerNumber = backerNumber;
	}

	public int getConferenceSize() {
		return conferenceSize;
	}

	public void setConferenceSize(int conferenceSize) {
		this.conferenceSize = conferenceSize;
	}

	public String getConferenceMemeberDescription() {
		return conferenceMemeberDescription;
	}

	public void setConferenceMemeberDescription(
			String conferenceMemeberDescription) {
		this.conferenceMemeberDescription = conferenceMemeberDescription;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String[] getMembers() {
		return members;
	}

	public void setMembers(String[] members) {
		this.members = members;
	}

	public String getMemberStr() {
		return memberStr;
	}

	public void setMemberStr(String memberStr) {
		this.memberStr = memberStr;
	}

}
