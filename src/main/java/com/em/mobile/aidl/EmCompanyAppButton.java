/*
 * Parcelable holder for one configurable button: its id, name, highlight flag, operation type and
 * data, URLs, uac, parameter and policy data, all kept as strings. writeToParcel emits the ten
 * fields in declaration order and readFromParcel takes them back in that same order. CREATOR calls
 * the private Parcel constructor, which delegates to readFromParcel.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmCompanyAppButton implements Parcelable{
	public String buttonId;//按键ID
	public String buttonName;//按键名称
	public String buttonOutstand;//按键是否突出显示
	public String optype;//操作类型
	public String opdata;//操作数据
	public String url;//用户url地址
	public String uac;//uac信息
	public String errurl;//错误url地址
	public String param;//参数消息
	public String cmd;//策略数据  按键前的黑名单与白名单相关信息
	
	private EmCompanyAppButton(Parcel source){
		readFromParcel(source);
	}

	public EmCompanyAppButton()
	{
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(buttonId);
		dest.writeString(buttonName);
		dest.writeString(buttonOutstand);
		dest.writeString(optype);
		dest.writeString(opdata);
		dest.writeString(url);
		dest.writeString(uac);
		dest.writeString(errurl);
		dest.writeString(param);
		dest.writeString(cmd);

	}
		
	
	/**
	 * A field added to writeToParcel must be read here at the same position, because the Parcel is
	 * a plain sequence and a shifted read would put every later value in the wrong field.
	 */
	public void readFromParcel(Parcel source) {
		buttonId = source.readString();
		buttonName = source.readString();
		buttonOutstand = source.readString();
		optype = source.readString();
		opdata = source.readString();
		url = source.readString();
		uac = source.readString();
		errurl = source.readString();
		param = source.readString();
		cmd = source.readString();
	}
	
	public static final Creator<EmCompanyAppButton> CREATOR = new Creator<EmCompanyAppButton>() {
		
		@Override
		public EmCompanyAppButton createFromParcel(Parcel source) {
			return new EmCompanyAppButton(source);
		}
		
		@Override
		public EmCompanyAppButton[] newArray(int size) {
			return new EmCompanyAppButton[size];
		}
	};


}
