/*
 * Carries six string fields through an Android Parcel so the object can cross a Binder or Intent
 * boundary. writeToParcel and readFromParcel handle the fields in the same fixed order, and
 * CREATOR rebuilds instances through the private Parcel constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class Em95040AIDL implements Parcelable{
	public String defaultcode;//默认应用
	public String bindcode;
	public String authid;//认证id
	public String pwd;
	public String action;
	public String balance;

	/**
	 * Used only by CREATOR, and fills the fields from the parcel in the order writeToParcel wrote
	 * them.
	 */
	private Em95040AIDL(Parcel source) {
		readFromParcel(source);
	}
    
	public Em95040AIDL()
	{
		
	}
	
	public void readFromParcel(Parcel source) {
		defaultcode = source.readString();
		bindcode = source.readString();
		authid = source.readString();
		pwd = source.readString();
		action = source.readString();
		balance = source.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(defaultcode);
		dest.writeString(bindcode);
		dest.writeString(authid);
		dest.writeString(pwd);
		dest.writeString(action);
		dest.writeString(balance);
	}
	
	public static final Creator<Em95040AIDL> CREATOR = new Creator<Em95040AIDL>() {

		@Override
		public Em95040AIDL createFromParcel(Parcel source) {
			return new Em95040AIDL(source);
		}

		@Override
		public Em95040AIDL[] newArray(int size) {
			return new Em95040AIDL[size];
		}
	};
	
}
