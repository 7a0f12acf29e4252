/*
 * Mutable holder for one member in a group listing: a jid, a display name, a department name and
 * number, sort strings (init, pinyin), an avatar, a roster type, a type code, flags, state and
 * number. Each field is read and written through a plain getter and setter with no checks. So any
 * object field stays null until a caller sets it, and the ints and booleans start at 0 and false.
 */
package com.em.mobile.bean;

import com.em.mobile.common.GroupInfo;

public class EmGroupMember {
	private String personjid;
	private String memberName;
	private String deparmentname;// 部门名称
	private String deparmentnum;// 科室号
	private String init;
	private String pinyin;
	private String avatar;
	/**
	 * Starts false, and only setGetphoto changes it.
	 */
	private boolean getphoto = false;
	/**
	 * Enum nested in GroupInfo, null until setRosterType is called.
	 */
	private GroupInfo.ROSTERTYPE rosterType;
	/**
	 * No range is checked here, and it defaults to 0.
	 */
	private int type;
	private boolean groupmember;// 是否是讨论组成员
	private String state;
	/**
	 * Kept apart from deparmentnum; the two are set through separate setters.
	 */
	private String number;

	public String getMemberName() {
		return memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}

	public GroupInfo.ROSTERTYPE getRosterType() {
		return rosterType;
	}

	public void setRosterType(GroupInfo.ROSTERTYPE rosterType) {
		this.rosterType = rosterType;
	}

	public String getInit() {
		return init;
	}

	public void setInit(String init) {
		this.init = init;
	}

	public boolean getGetphoto() {
		return getphoto;
	}

	public void setGetphoto(boolean getphoto) {
		this.getphoto = getphoto;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getDeparmentname() {
		return deparmentname;
	}

	public void setDeparmentname(String deparmentname) {
		this.deparmentname = deparmentname;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getDeparmentnum() {
		return deparmentnum;
	}

	public void setDeparmentnum(String deparmentnum) {
		this.deparmentnum = deparmentnum;
	}

	public String getPersonjid() {
		return personjid;
	}

	public void setPersonjid(String personjid) {
		this.personjid = personjid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isGroupmember() {
		return groupmember;
	}

	public void setGroupmember(boolean groupmember) {
		this.groupmember = groupmember;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
