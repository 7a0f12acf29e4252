/*
 * Parcelable holder for a call policy entry: a type, a terminal number and a policy code, all kept
 * as strings. The three fields are written and read in the same order, and CREATOR rebuilds an
 * instance from a Parcel.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * 探视对象设置模型
 *
 */
public class EmCallPolicy implements Parcelable{
	public String type;//0：被叫探视  1：主叫探视
	public String callnumber;//被探视终端号码
	public String callpolicy;//拨打策略   0：被叫禁呼 2：主叫只能拨打固话 3：主叫只能拨打服务器上限制的号码 4：主叫只能拨打手机
	
	private EmCallPolicy(Parcel source){
		readFromParcel(source);
	}

	public EmCallPolicy()
	{
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(callnumber);
		dest.writeString(callpolicy);

	}
		
	
	/**
	 * Reads must follow writeToParcel's order exactly: type, callnumber, callpolicy.
	 */
	public void readFromParcel(Parcel source) {
		type = source.readString();
		callnumber = source.readString();
		callpolicy = source.readString();
	}
	
	public static final Creator<EmCallPolicy> CREATOR = new Creator<EmCallPolicy>() {
		
		@Override
		public EmCallPolicy createFromParcel(Parcel source) {
			return new EmCallPolicy(source);
		}
		
		@Override
		public EmCallPolicy[] newArray(int size) {
			return new EmCallPolicy[size];
		}
	};


}
