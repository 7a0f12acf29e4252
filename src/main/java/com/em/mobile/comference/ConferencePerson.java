package com.em.mobile.comference;

import java.io.Serializable;

/**
 * One participant of a tele-conference. type: 0 a roster member (jid set), 1 a phone-book or SMS
 * contact, anything else (the default) a number nobody is known by.
 */
public class ConferencePerson implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int TYPE_UNKNOWN = -1;

	private String jid;
	private String name;
	private String phoneNumber;
	private int type = TYPE_UNKNOWN;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
