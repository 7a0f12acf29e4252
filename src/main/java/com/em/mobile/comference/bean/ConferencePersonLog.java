/*
 * Holds only string constants naming the columns of per-person conference log records, including
 * the "_id" row identifier.
 */
package com.em.mobile.comference.bean;

public class ConferencePersonLog {
	public static final String JID = "jid";
	public static final String PERSON_JID = "person_jid";
	public static final String PERSON_NAME = "person_name";
	public static final String PERSON_NUMBER = "person_number";
	public static final String TIME = "time";
	public static final String TYPE = "type";
	public static final String ID = "_id";
}
