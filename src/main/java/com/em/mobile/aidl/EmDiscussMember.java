/*
 * Flattens the five strings of one discussion member to a Parcel and back. writeToParcel and
 * readFromParcel must keep the same order (guid, jid, nick, role, ownerid), so a new field has to
 * be added to both at the same position. CREATOR rebuilds members through the private constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One member of a discussion, as EMDiscuss.Member carries it, for passing through INetService.
 */
public class EmDiscussMember implements Parcelable {
	public String guid;//讨论组id
	public String jid;
	public String nick;
	public String role;
	public String ownerid;

	/**
	 * Reads the fields back in the order in which writeToParcel wrote them.
	 */
	private EmDiscussMember(Parcel source) {
		readFromParcel(source);
	}

	public EmDiscussMember() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any field may be null, because writeString and readString both carry null through.
		dest.writeString(guid);
		dest.writeString(jid);
		dest.writeString(nick);
		dest.writeString(role);
		dest.writeString(ownerid);
	}

	public void readFromParcel(Parcel source) {
		guid = source.readString();
		jid = source.readString();
		nick = source.readString();
		role = source.readString();
		ownerid = source.readString();
	}

	public static final Creator<EmDiscussMember> CREATOR = new Creator<EmDiscussMember>() {

		@Override
		public EmDiscussMember createFromParcel(Parcel source) {
			return new EmDiscussMember(source);
		}

		@Override
		public EmDiscussMember[] newArray(int size) {
			return new EmDiscussMember[size];
		}
	};

	public String getJid() {
		return jid;
	}

	public String getNick() {
		return nick;
	}

	public String getRole() {
		return role;
	}
}
