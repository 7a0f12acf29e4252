/*
 * Parcelable result of a conference query: a result string, host and guest passcodes, balance and
 * feature text. The fields are package-private and reached from other packages through the getter
 * and setter pairs. writeToParcel and readFromParcel move the five strings in the same order, and
 * CREATOR rebuilds an instance from a Parcel.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmConferenceinfoAIDL implements Parcelable{
	
	/**
	 * Package-private, so callers outside com.em.mobile.aidl use getResult and setResult; the same
	 * holds for the four fields below.
	 */
	String result;
	String hostPasscode;
	String guestPasscode;
	String balance;
	String feature;

	private EmConferenceinfoAIDL(Parcel source) {
		readFromParcel(source);
	}

	public EmConferenceinfoAIDL()
	{
		
	}
	
	
	/**
	 * Order must mirror writeToParcel: result, hostPasscode, guestPasscode, balance, feature.
	 */
	public void readFromParcel(Parcel source) {
		result = source.readString();
		hostPasscode = source.readString();
		guestPasscode = source.readString();
		balance = source.readString();
		feature = source.readString();
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(result);
		dest.writeString(hostPasscode);
		dest.writeString(guestPasscode);
		dest.writeString(balance);
		dest.writeString(feature);
		
	}
	
	public static final Creator<EmConferenceinfoAIDL> CREATOR = new Creator<EmConferenceinfoAIDL>() {

		@Override
		public EmConferenceinfoAIDL createFromParcel(Parcel source) {
			return new EmConferenceinfoAIDL(source);
		}

		@Override
		public EmConferenceinfoAIDL[] newArray(int size) {
			return new EmConferenceinfoAIDL[size];
		}
	};

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getHostPasscode() {
		return hostPasscode;
	}

	public void setHostPasscode(String hostPasscode) {
		this.hostPasscode = hostPasscode;
	}

	public String getGuestPasscode() {
		return guestPasscode;
	}

	public void setGuestPasscode(String guestPasscode) {
		this.guestPasscode = guestPasscode;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}
	

}
