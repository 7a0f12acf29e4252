/*
 * Parcelable record of one group member: jid, role, nickname, receive-message setting and join
 * time. Fields are parcelled in the order jid, nick, role, rcvMsgSet, jointime. This differs from
 * declaration order and must match between readFromParcel and writeToParcel.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmGroupItem implements Parcelable{
	
	public String jid;
	public String role;
	public String nick;
	/**
	 * The default applies only to objects built by the public constructors; the Parcel constructor
	 * overwrites it with whatever string was written.
	 */
	public String rcvMsgSet = "OPT_RECV_AND_SHOW";
	public String jointime;
	private EmGroupItem(Parcel source){
		readFromParcel(source);
	}

	
	public void readFromParcel(Parcel source) {
		jid=source.readString();
		nick=source.readString();
		role=source.readString();
		rcvMsgSet=source.readString();
		jointime=source.readString();
	}
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jid);
		dest.writeString(nick);
		dest.writeString(role);
		dest.writeString(rcvMsgSet);
		dest.writeString(jointime);
	}
	
	public static final Creator<EmGroupItem> CREATOR = new Creator<EmGroupItem>() {
		@Override
		public EmGroupItem createFromParcel(Parcel source) {
			return new EmGroupItem(source);
		}
		
		@Override
		public EmGroupItem[] newArray(int size) {
			return new EmGroupItem[size];
		}
	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	public EmGroupItem() {
		super();
	}
	/**
	 * Sets the identity fields only, so rcvMsgSet keeps its default and jointime stays null.
	 */
	public EmGroupItem(String jid, String nick, String role) {
		super();
		this.jid = jid;
		this.nick = nick;
		this.role = role;
	}

	public String getJid() {
		return jid;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public String getMsgSet() {
		return rcvMsgSet;
	}
	public void setMsgSet(String rcvMsgSet) {
		this.rcvMsgSet = rcvMsgSet;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
}
