/*
 * Holds a contact card of fifteen string fields and carries it between processes as an Android
 * Parcelable. writeToParcel writes every field in a fixed order, and readFromParcel reads them
 * back in that same order. The CREATOR rebuilds a copy through the private Parcel constructor,
 * which just calls readFromParcel. Ten fields are public, and the other five are reached only
 * through their getters and setters.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmVCard implements Parcelable {

	public String userid;
	public String name;
	public String email;
	public String unit;
	public String desc;
	public String voice;
	public String cell;
	public String avatar;

	public String title;
	public String pic_ver;

	private String company;
	private String employeeNum;
	private String leader;
	private String uidString;
	private String friendOutEnable;

	public String getFriendOutEnable() {
		return friendOutEnable;
	}

	public void setFriendOutEnable(String friendOutEnable) {
		this.friendOutEnable = friendOutEnable;
	}

	public String getUidString() {
		return uidString;
	}

	public void setUidString(String uidString) {
		this.uidString = uidString;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmployeeNum() {
		return employeeNum;
	}

	public void setEmployeeNum(String employeeNum) {
		this.employeeNum = employeeNum;
	}

	public String getLeader() {
		return leader;
	}

	public void setLeader(String leader) {
		this.leader = leader;
	}

	/**
	 * The Parcel framework calls this to rebuild cards: createFromParcel reads every field, and
	 * newArray returns an array of the given length filled with nulls.
	 */
	public static final Parcelable.Creator<EmVCard> CREATOR = new Parcelable.Creator<EmVCard>() {
		@Override
		public EmVCard createFromParcel(Parcel source) {
			return new EmVCard(source);
		}

		@Override
		public EmVCard[] newArray(int size) {
			return new EmVCard[size];
		}
	};

	private EmVCard(Parcel in) {
		readFromParcel(in);
	}

	public EmVCard() {

	}

	/**
	 * Reads by position only, with no tags, so the order must match writeToParcel exactly. A field
	 * added or moved in just one of the two methods shifts every later field onto its neighbour's
	 * value. A null written there comes back as null.
	 */
	public void readFromParcel(Parcel in) {
		userid = in.readString();
		name = in.readString();
		email = in.readString();
		unit = in.readString();
		desc = in.readString();
		voice = in.readString();
		cell = in.readString();
		avatar = in.readString();
		title = in.readString();
		pic_ver = in.readString();

		company = in.readString();
		employeeNum = in.readString();
		leader = in.readString();
		uidString = in.readString();
		friendOutEnable = in.readString();
	}

	/**
	 * A mask of bits which indicate the set of special object types marshalled by the Parcelable.
	 */
	@Override
	public int describeContents() {
		// Zero, since none of the fields holds a file descriptor.
		return 0;
	}

	/**
	 * Flatten this object in to a Parcel.
	 * 
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the layout that readFromParcel consumes, from userid through
		// friendOutEnable.
		dest.writeString(userid);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(unit);
		dest.writeString(desc);
		dest.writeString(voice);
		dest.writeString(cell);
		dest.writeString(avatar);

		dest.writeString(title);
		dest.writeString(pic_ver);

		dest.writeString(company);
		dest.writeString(employeeNum);
		dest.writeString(leader);
		dest.writeString(uidString);
		dest.writeString(friendOutEnable);
	}
}
