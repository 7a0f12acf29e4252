/*
 * Carries a group invitation (the group, its admin, the invitee and a subscription value) across
 * an Android Parcel as seven strings. writeToParcel and readFromParcel must keep the same field
 * order, and CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmInvitation implements Parcelable {

	public String GroupJid = "";

	public String GroupName = "";

	public String GroupAdminJid = "";

	public String GroupAdminName = "";

	public String InviteeJid = "";

	public String InviteeNick = "";

	public String Subscription = "subscribe";

	public EmInvitation() {
	}

	private EmInvitation(Parcel in) {
		// Field initializers run first, so the empty-string and "subscribe" defaults last only
		// until readFromParcel overwrites them. A null written on the sending side arrives as
		// null, not as the default.
		readFromParcel(in);
	}

	public void readFromParcel(Parcel in) {
		GroupJid = in.readString();
		GroupName = in.readString();
		GroupAdminJid = in.readString();
		GroupAdminName = in.readString();
		InviteeJid = in.readString();
		InviteeNick = in.readString();
		Subscription = in.readString();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(GroupJid);
		dest.writeString(GroupName);
		dest.writeString(GroupAdminJid);
		dest.writeString(GroupAdminName);
		dest.writeString(InviteeJid);
		dest.writeString(InviteeNick);
		dest.writeString(Subscription);
	}



	/**
	 * Parcelable type necessary to make the EmInvitation class Parcelable
	 */
	public static final Parcelable.Creator<EmInvitation> CREATOR = new Parcelable.Creator<EmInvitation>() {
		@Override
		public EmInvitation createFromParcel(Parcel in) {
			return new EmInvitation(in);
		}

		@Override
		public EmInvitation[] newArray(int size) {
			return new EmInvitation[size];
		}
	};

	

}
