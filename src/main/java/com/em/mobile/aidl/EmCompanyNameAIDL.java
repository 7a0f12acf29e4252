/*
 * Parcelable bundle of platform settings: several service URLs, company name text, a domain type
 * flag, the domain server and a head-photo address. Nine string fields and one int are written and
 * read in one shared order, with the int placed between companyname and DomainServer.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmCompanyNameAIDL implements Parcelable {
    
    public String url_pcloud_balance;//个人版余额查询url
	public String url_bind95;//绑定95040url
	public String url_app_buynumber;//个人版买号url
	public String url_95040_detail;//95040详情url
	public String conferenceUrl;//会议平台配置信息
	public String mailurl;//邮件平台问候语信息
	public String companyname;//原企业平台显示1、个人平台默认消失
	
	/**
	 * Primitive int, so it is 0 (non-telecom domain, per the field comment) when never set.
	 */
	public int Domaintype;//标识域名的类型：1：电信域名 0：非电信域名 
	public String DomainServer;//存储域名信息:www.domain.example
	
	public String url_head_photo;//头像地址
    
	
	private EmCompanyNameAIDL(Parcel source){
		readFromParcel(source);
	}

	public EmCompanyNameAIDL()
	{
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url_pcloud_balance);
		dest.writeString(url_bind95);
		dest.writeString(url_app_buynumber);
		dest.writeString(url_95040_detail);
		dest.writeString(conferenceUrl);
		dest.writeString(mailurl);
		dest.writeString(companyname);
		dest.writeInt(Domaintype);
		dest.writeString(DomainServer);
		dest.writeString(url_head_photo);
		
		
	}
		
	
	public void readFromParcel(Parcel source) {
		url_pcloud_balance = source.readString();
		url_bind95 = source.readString();
		url_app_buynumber = source.readString();
		url_95040_detail = source.readString();
		conferenceUrl = source.readString();
		mailurl = source.readString();
		companyname = source.readString();
		// The int sits between two strings in the stream, so moving this read or the matching
		// writeInt would shift DomainServer and url_head_photo onto the wrong data.
		Domaintype = source.readInt();
		DomainServer = source.readString();
		url_head_photo = source.readString();
	}
	
	public static final Creator<EmCompanyNameAIDL> CREATOR = new Creator<EmCompanyNameAIDL>() {
		
		@Override
		public EmCompanyNameAIDL createFromParcel(Parcel source) {
			return new EmCompanyNameAIDL(source);
		}
		
		@Override
		public EmCompanyNameAIDL[] newArray(int size) {
			return new EmCompanyNameAIDL[size];
		}
	};


}
