/*
 * Parcelable record for one discussion group: id, version, topic, receive flag, join and create
 * times, creator id and nickname, member count, last message time and a member list. Getters and
 * setters expose each field. writeToParcel and readFromParcel share one order, which puts usernum
 * right after guid instead of in declaration order, and CREATOR rebuilds an instance through the
 * private Parcel constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EmDiscussItem implements Parcelable{
	public String guid;//组id
	public String version;//收到的版本号

	public String topic;//讨论组主题
	/**
	 * Boxed, and the no-arg constructor leaves it null. writeToParcel passes it to writeInt, which
	 * unboxes it, so it has to be set before parcelling.
	 */
	public Integer recvflag;//消息接收类型 0：接收并提示 1：接收并不提示 2：不接收
	public String jointime;//加入时间
	public String creatorJid;//创建者id
	public String creatorNick;//创建者昵称
	public String createtime;//创建时间
	/**
	 * Set only through setUsernum or parcelling; it is not computed from memberList.
	 */
	public int usernum;//讨论组总人数
	public String lastmsgtime;//最后一个消息的时间 
	public List<EmDiscussMember> memberList;//@所有人列表包含自己
	private EmDiscussItem(Parcel source){
		readFromParcel(source);
	}

	public EmDiscussItem()
	{
		// Starts as a LinkedList; after unparcelling, memberList is the ArrayList returned by
		// readArrayList.
		memberList=new LinkedList<EmDiscussMember>();	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		// usernum is written second, out of declaration order. readFromParcel also reads it
		// second, and the two sequences must stay aligned or every following field would take the
		// wrong value.
		dest.writeInt(usernum);
		dest.writeString(version);
		dest.writeString(topic);
		dest.writeInt(recvflag);
		dest.writeString(jointime);
		dest.writeString(creatorJid);
		dest.writeString(creatorNick);
		dest.writeString(createtime);
		dest.writeString(lastmsgtime);
		dest.writeList(memberList);
	}
		
	
	public void readFromParcel(Parcel source) {
		guid = source.readString();
		usernum = source.readInt();
		version = source.readString();
		topic = source.readString();
		// The int read here is autoboxed into the Integer field, so recvflag is never null after
		// unparcelling.
		recvflag = source.readInt();
		jointime = source.readString();
		creatorJid = source.readString();
		creatorNick = source.readString();
		createtime= source.readString();
		lastmsgtime= source.readString();
		memberList = source.readArrayList(EmDiscussMember.class.getClassLoader());
	}
	
	public static final Creator<EmDiscussItem> CREATOR = new Creator<EmDiscussItem>() {
		
		@Override
		public EmDiscussItem createFromParcel(Parcel source) {
			return new EmDiscussItem(source);
		}
		
		@Override
		public EmDiscussItem[] newArray(int size) {
			return new EmDiscussItem[size];
		}
	};

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}
	public String getVersion() {
		return version;
	}

	public int getUsernum() {
		return usernum;
	}

	public void setUsernum(int usernum) {
		this.usernum = usernum;
	}

	public void setVersion(String version) {
		this.version = version;
	}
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

	public void setCreatorJid(String jid) {
		this.creatorJid = jid;
	}
	public String getCreatorNick() {
		return creatorNick;
	}

	public void setCreatorNick(String nick) {
		this.creatorNick = nick;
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
	
	public List<EmDiscussMember> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<EmDiscussMember> memberList) {
		this.memberList = memberList;
	}
}
