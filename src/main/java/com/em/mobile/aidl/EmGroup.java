/*
 * Parcelable envelope for a group operation: sender and receiver ids, an EmInvitation, group id,
 * action, a public-text flag and text, join time, a list of EmGroupInfo, a type code and a
 * condition string. setPublicText stores the text and raises the gettext flag that ifGetPublicText
 * reports, and that flag travels through the parcel with the rest.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EmGroup implements Parcelable{
	public String to;//groupid or 1
	public String from;//groupid or 1
	public EmInvitation invitation;//邀请组成员信息
	public String groupid = "";
	public String action = "";
	int gettext = 0;
	public int jointime = 0;
	public List<EmGroupInfo> GroupInfoList;//包含组成员信息
	public int mytype;
	public String publicText;
	public String condition;//检验各个字段类型
	
	private EmGroup(Parcel source){
		readFromParcel(source);
	}

	/**
	 * Starts with an empty invitation and an empty group list so callers can fill them directly;
	 * groupid and action already default to empty strings.
	 */
	public EmGroup()
	{
		invitation=new EmInvitation();
		GroupInfoList = new ArrayList<EmGroupInfo>();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(to);
		dest.writeString(from);
		// writeParcelable records the invitation's class, and readFromParcel supplies
		// EmInvitation's loader so it can be rebuilt; a null invitation comes back as null.
		dest.writeParcelable(invitation, flags);
		dest.writeString(groupid);
		dest.writeString(action);
		dest.writeInt(gettext);
		dest.writeList(GroupInfoList);
		dest.writeInt(mytype);
		dest.writeInt(jointime);
		dest.writeString(publicText);
		dest.writeString(condition);
	}
		
	
	public void readFromParcel(Parcel source) {
		to = source.readString();
		from = source.readString();
		invitation = source.readParcelable(EmInvitation.class.getClassLoader());
		groupid = source.readString();
		action = source.readString();
		gettext = source.readInt();
		GroupInfoList = source.readArrayList(EmGroupInfo.class.getClassLoader());
		mytype = source.readInt();
		jointime = source.readInt();
		publicText = source.readString();
		condition = source.readString();
	}
	
	public static final Creator<EmGroup> CREATOR = new Creator<EmGroup>() {
		
		@Override
		public EmGroup createFromParcel(Parcel source) {
			return new EmGroup(source);
		}
		
		@Override
		public EmGroup[] newArray(int size) {
			return new EmGroup[size];
		}
	};
	
	public int ifGetPublicText()
	{
		return(gettext);
	}
	
	/**
	 * Setting the text always sets gettext to 1, even when the text is null, and no method in this
	 * class sets it back to 0.
	 */
	public void setPublicText(String _publicText)
	{
		publicText = _publicText;
		gettext=1;
	}
	
	public String getPublicText()
	{
		return(publicText);
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
	
	

}
