/*
 * Parcelable summary of a discussion group: its guid, topic, member count and member list. Only
 * the private Parcel constructor exists, so instances come from CREATOR. readFromParcel mirrors
 * writeToParcel's order of guid, topic, count and then list.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EmDiscussInfo implements Parcelable{
	
	String guid;
	String topic;   //表示讨论组主题
	/**
	 * Starts at 0 so that writeInt, which unboxes it, has a value. setMemberSum can replace it,
	 * and it is not computed from the size of memberList.
	 */
	Integer memberSum = 0;  //表示群成员的个数
	ArrayList<EmDiscussMember> memberList = new ArrayList<EmDiscussMember>();
	
	private EmDiscussInfo(Parcel source){
		readFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		dest.writeString(topic);
		dest.writeInt(memberSum);
		dest.writeList(memberList);
	}
		
	
	public void readFromParcel(Parcel source) {
		guid = source.readString();
		topic = source.readString();
		memberSum = source.readInt();
		// Replaces the initial list with a new ArrayList read from the parcel, resolving
		// EmDiscussMember entries through that class's loader.
		memberList = source.readArrayList(EmDiscussMember.class.getClassLoader());
	}
	
	public static final Creator<EmDiscussInfo> CREATOR = new Creator<EmDiscussInfo>() {
		
		@Override
		public EmDiscussInfo createFromParcel(Parcel source) {
			return new EmDiscussInfo(source);
		}
		
		@Override
		public EmDiscussInfo[] newArray(int size) {
			return new EmDiscussInfo[size];
		}
	};

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Integer getMemberSum() {
		return memberSum;
	}

	public void setMemberSum(Integer memberSum) {
		this.memberSum = memberSum;
	}

	public ArrayList<EmDiscussMember> getMemberList() {
		return memberList;
	}

	public void setMemberList(ArrayList<EmDiscussMember> memberList) {
		this.memberList = memberList;
	}
	
	

}
