/*
 * Holds four string-valued flags and passes them through a Parcel in the order GroupEnable,
 * isAddOutFriendEnable, mGroupAddFriend, mGroupAddForein.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmUserPara implements Parcelable {


	/**
	 * The read order follows writeToParcel, not the field declarations scattered below.
	 */
	public void readFromParcel(Parcel in) {
		GroupEnable = in.readString();
		isAddOutFriendEnable = in.readString();
		mGroupAddFriend = in.readString();
		mGroupAddForein =in.readString();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(GroupEnable);
		dest.writeString(isAddOutFriendEnable);
		dest.writeString(mGroupAddFriend);
		dest.writeString(mGroupAddForein);

	}

	public static final Parcelable.Creator<EmUserPara> CREATOR = new Parcelable.Creator<EmUserPara>() {
		public EmUserPara createFromParcel(Parcel in) {
			return new EmUserPara(in);
		}
		public EmUserPara[] newArray(int size) {
			return new EmUserPara[size];
		}
	};

	public EmUserPara() {

	}
	/**
	 * The "true" defaults of mGroupAddFriend and mGroupAddForein apply only before readFromParcel.
	 * Afterwards each holds what was written, which may be null.
	 */
	private EmUserPara(Parcel in) {
		readFromParcel(in);

	}
	/**
	 * Values are strings, so callers compare text such as "true" rather than a boolean.
	 */
	private String mGroupAddFriend = "true";

	public String getmGroupAddFriend() {
		return mGroupAddFriend;
	}

	public void setmGroupAddFriend(String mGroupAddFriend) {
		this.mGroupAddFriend = mGroupAddFriend;
	}


	public String getmGroupAddForein() {
		return mGroupAddForein;
	}

	public void setmGroupAddForein(String mGroupAddForein) {
		this.mGroupAddForein = mGroupAddForein;
	}


	private String mGroupAddForein = "true";

	public String getIsAddOutFriendEnable() {
		return isAddOutFriendEnable;
	}

	public void setIsAddOutFriendEnable(String isAddOutFriendEnable) {
		this.isAddOutFriendEnable = isAddOutFriendEnable;
	}

	private String isAddOutFriendEnable;//服务端是否允许另一个公司的人加自己

	/**
	 * GroupEnable starts null on the default constructor path, unlike the two "true" defaults.
	 */
	private String GroupEnable = null;

	public String getGroupEnable() {
		return GroupEnable;
	}

	public void setGroupEnable(String groupEnable) {
		GroupEnable = groupEnable;
	}

}
