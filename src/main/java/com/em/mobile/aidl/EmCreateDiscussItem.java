/*
 * Carries a discussion id and its invitee jids through a Parcel. writeToParcel and readFromParcel
 * use the same order, guid first and then the list, and CREATOR rebuilds items through the private
 * Parcel constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An invitation into a discussion: its guid and the jids to add, for INetService.inviteDiscussMember.
 */
public class EmCreateDiscussItem implements Parcelable {
	public String guid;//讨论组id
	public List<String> memberList;//被邀请人jid列表

	private EmCreateDiscussItem(Parcel source) {
		readFromParcel(source);
	}

	public EmCreateDiscussItem() {
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		dest.writeList(memberList);
	}

	public void readFromParcel(Parcel source) {
		guid = source.readString();
		// A list that writeList wrote as null reads back as null, so memberList can be null after
		// unparcelling.
		memberList = source.readArrayList(ArrayList.class.getClassLoader());
	}

	public static final Creator<EmCreateDiscussItem> CREATOR = new Creator<EmCreateDiscussItem>() {

		@Override
		public EmCreateDiscussItem createFromParcel(Parcel source) {
			return new EmCreateDiscussItem(source);
		}

		@Override
		public EmCreateDiscussItem[] newArray(int size) {
			return new EmCreateDiscussItem[size];
		}
	};
}
