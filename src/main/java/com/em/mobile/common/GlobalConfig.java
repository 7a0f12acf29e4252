/*
 * Holds one configuration entry of seven strings (name, type, url, description and three max
 * values) and moves it through a Parcel. writeToParcel writes the seven strings in a fixed order,
 * and the CREATOR rebuilds an object through readFromParcel in that same order. toString prints
 * every field in brackets.
 */
package com.em.mobile.common;

import android.os.Parcel;
import android.os.Parcelable;

public class GlobalConfig implements Parcelable{

	public static final Parcelable.Creator<GlobalConfig> CREATOR = new Parcelable.Creator<GlobalConfig>(){
		// Hands work to the Parcel constructor, so the field order depends on readFromParcel
		// matching writeToParcel.
		public GlobalConfig createFromParcel(Parcel source) {
			return new GlobalConfig(source);
		}

		@Override
		public GlobalConfig[] newArray(int size) {
			return new GlobalConfig[size];
		}
	};

	public GlobalConfig(Parcel in) {
		readFromParcel(in);
	}
	/**
	 * Reads seven strings by position with no tags; a new field must sit at the same position here
	 * and in writeToParcel.
	 */
	public void readFromParcel(Parcel in) {
		name = in.readString();
		apptype = in.readString();
		appurl = in.readString();
		AppDesc = in.readString();
		usermax = in.readString();
		createmax = in.readString();
		joinedmax = in.readString();
    }
    /**
     * Ignores flags; null strings are written as null and read back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(apptype);
		dest.writeString(appurl);            // app应用路径
		dest.writeString(AppDesc);
		dest.writeString(usermax);
		dest.writeString(createmax);
		dest.writeString(joinedmax);
	 }
	 public GlobalConfig() {

	 }
		public String getApptype() {
			return apptype;
		}

		public void setApptype(String apptype) {
			this.apptype = apptype;
		}

		private String apptype;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAppurl() {
			return appurl;
		}

		public void setAppurl(String appurl) {
			this.appurl = appurl;
		}

		public String getAppDesc() {
			return AppDesc;
		}

		public void setAppDesc(String appDesc) {
			AppDesc = appDesc;
		}

		private String name;
		private String appurl;
		private String AppDesc;

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Returns the same static CREATOR instance that the framework uses.
		 */
		public static Creator<GlobalConfig> getCreator() {
			return CREATOR;
		}

		public String getUsermax() {
			return usermax;
		}

		public void setUsermax(String usermax) {
			this.usermax = usermax;
		}

		public String getCreatemax() {
			return createmax;
		}

		public void setCreatemax(String createmax) {
			this.createmax = createmax;
		}

		public String getJoinedmax() {
			return joinedmax;
		}

		public void setJoinedmax(String joinedmax) {
			this.joinedmax = joinedmax;
		}

		/**
		 * The three max values are kept as strings and never parsed here, so callers must convert
		 * them before comparing.
		 */
		private String usermax; 
		private String createmax;
		private String joinedmax;
		
		/**
		 * Produces
		 * name:[a],apptype:[b],appUrl:[c],appDesc:[d],usermax:[e],createmax:[f],joinedmax:[g] with
		 * no trailing comma; null fields print as null.
		 */
		@Override
		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("name:[");
			sb.append(name);
			sb.append("],"); 
			sb.append("apptype:[");
			sb.append(apptype);
			sb.append("],");
			sb.append("appUrl:[");
			sb.append(appurl);
			sb.append("],");
			sb.append("appDesc:[");
			sb.append(AppDesc);
			sb.append("],");
			sb.append("usermax:[");
			sb.append(usermax);
			sb.append("],");
			sb.append("createmax:[");
			sb.append(createmax);
			sb.append("],"); 
			sb.append("joinedmax:[");
			sb.append(joinedmax);
			sb.append("]");
			return sb.toString();
		}
}
