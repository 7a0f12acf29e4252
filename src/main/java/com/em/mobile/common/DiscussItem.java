/*
 * Holds one discussion session's details as plain fields with getters and setters, with no
 * validation and no shared state.
 */
package com.em.mobile.common;

public class DiscussItem {// 会话

	/**
	 * Starts at 0. recvflag has no default and stays null until set, so unboxing it before that
	 * throws NullPointerException.
	 */
	private Integer sum = 0;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}



	private String guid;
	/**
	 * An int, so it reads 0 until set, unlike the Integer fields, which can be null.
	 */
	private int usernum;
	private String version;

	public int getUsernum() {
		return usernum;
	}

	public void setUsernum(int usernum) {
		this.usernum = usernum;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	private String topic;
	private Integer recvflag; // 推送标识
	/**
	 * Times are kept as strings exactly as supplied; nothing here parses or compares them.
	 */
	private String jointime; // 加入时间
	private String creatorJid;
	private String creatorNick;
	private String createtime; // 创建时间
	private String lastmsgtime; // 最后消息时间

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Integer getRecvflag() {
		return recvflag;
	}

	public void setRecvflag(Integer recvflag) {
		this.recvflag = recvflag;
	}

	public String getJointime() {
		return jointime;
	}

	public void setJointime(String jointime) {
		this.jointime = jointime;
	}

	public String getCreatorJid() {
		return creatorJid;
	}

	public void setCreatorJid(String creatorJid) {
		this.creatorJid = creatorJid;
	}

	public String getCreatorNick() {
		return creatorNick;
	}

	public void setCreatorNick(String creatorNick) {
		this.creatorNick = creatorNick;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getLastmsgtime() {
		return lastmsgtime;
	}

	public void setLastmsgtime(String lastmsgtime) {
		this.lastmsgtime = lastmsgtime;
	}

	public Integer getSum() {
		return sum;
	}

	public void setSum(Integer sum) {
		this.sum = sum;
	}
}
