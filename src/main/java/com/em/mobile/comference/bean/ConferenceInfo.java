/*
 * Parses a JSON message into a ConferenceInfo of account, call-out, balance, sign and passcode
 * fields, and renders most of those fields as text for logging. readConfeneceMessage reads the
 * top-level object key by key and passes each value to a setter, using the reader method that
 * matches the expected token. It skips any key it does not know. Passcodes come either from
 * top-level hpcode and gpcode keys or from a passCodeList array, and whichever appears later in
 * the message overwrites the earlier. An error stops the parse but still returns the partly filled
 * object.
 */
package com.em.mobile.comference.bean;

import android.text.TextUtils;
import android.util.Log;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;

/** 请求的返回值 **/
public class ConferenceInfo {
	
	private String userSign;

	private String deskey;
	
	private String hpcode;

	private String gpcode;
	/**
	 * 帐号信息状态
	 */
	private String accountStatus;
	/**
	 * callout状态
	 */
	private String calloutStatus;
	
	/**
	 * 余额状态
	 */
	private String balance;//余额

	private String errorCode;
	
	/**
	 * readConfeneceMessage never sets this; it changes only through setHostNumber.
	 */
	private String hostNumber;

	/**
	 * Parsed from a string; an absent or empty value leaves 0.
	 */
	private int contactFlag;
	
	private int meetingType;
	
	private int passCodeType;
	
	private int productId;
	
	/**
	 * Stays 0 when the message has no signTimeout key.
	 */
	private long signTimeout = 0;
	
	private int netMeetingType;
	
    private int priceType;

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public int getNetMeetingType() {
		return netMeetingType;
	}

	public void setNetMeetingType(int netMeetingType) {
		this.netMeetingType = netMeetingType;
	}

	public long getSignTimeout() {
		return signTimeout;
	}

	public void setSignTimeout(long signTimeout) {
		this.signTimeout = signTimeout;
	}

	public int getPassCodeType() {
		return passCodeType;
	}

	public void setPassCodeType(int passCodeType) {
		this.passCodeType = passCodeType;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getHostNumber() {
		return hostNumber;
	}

	public void setHostNumber(String hostNumber) {
		this.hostNumber = hostNumber;
	}

	public String getUserSign() {
		return userSign;
	}

	public void setUserSign(String sign) {
		this.userSign = sign;
	}

	public String getDeskey() {
		return deskey;
	}

	public void setDeskey(String deskey) {
		this.deskey = deskey;
	}

	public String getHpcode() {
		return hpcode;
	}

	public void setHpcode(String hpcode) {
		this.hpcode = hpcode;
	}

	public String getGpcode() {
		return gpcode;
	}

	public void setGpcode(String gpcode) {
		this.gpcode = gpcode;
	}

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getCalloutStatus() {
		return calloutStatus;
	}

	public void setCalloutStatus(String calloutStatus) {
		this.calloutStatus = calloutStatus;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getContactFlag() {
		return contactFlag;
	}

	public void setContactFlag(int contactFlag) {
		this.contactFlag = contactFlag;
	}
	
	public int getMeetingType() {
		return meetingType;
	}

	public void setMeetingType(int meetingType) {
		this.meetingType = meetingType;
	}

	/**
	 * jsonMsg must not be null, because the JsonReader is created before the try block and a null
	 * argument throws instead of being logged.
	 */
	public static ConferenceInfo readConfeneceMessage(String jsonMsg){

		ConferenceInfo mCeceConfenceInfo = new ConferenceInfo();
    	JsonReader reader = new JsonReader(new StringReader(jsonMsg));
    	try {
    		reader.beginObject();
        	
        	while (reader.hasNext()) {
        		String name = reader.nextName();
        		if(name.equals("userSign")){
        			mCeceConfenceInfo.setUserSign(reader.nextString());
        		}else if(name.equals("deskey")){
        			mCeceConfenceInfo.setDeskey(reader.nextString());
        		}else if (name.equals("hpcode")) {
        			mCeceConfenceInfo.setHpcode(reader.nextString());
        		}else if (name.equals("gpcode")) {
        			mCeceConfenceInfo.setGpcode(reader.nextString());
        		}else if(name.equals("accountStatus")) {
        			mCeceConfenceInfo.setAccountStatus(reader.nextString());
        		}else if(name.equals("netMeetingType")) {
        			// nextInt and nextLong throw on a token they cannot read as a number, such as
        			// a non-numeric string. That ends the whole parse in the catch below, with the
        			// later keys left unread.
        			mCeceConfenceInfo.setNetMeetingType(reader.nextInt());
        		}else if(name.equals("signTimeout")) {
        			mCeceConfenceInfo.setSignTimeout(reader.nextLong());
        		}else if(name.equals("priceType")) {
        			mCeceConfenceInfo.setPriceType(reader.nextInt());
        		}else if(name.equals("calloutStatus")) {
        			mCeceConfenceInfo.setCalloutStatus(reader.nextString());
        		}else if(name.equals("contactFlag")) {
        			// The value is read as a string and converted here so that an empty string
        			// maps to 0: "" gives 0 and "3" gives 3, while "x" throws
        			// NumberFormatException and aborts the parse.
        			String contactStr = reader.nextString();
        			int contactFlag = 0;
        			if (!TextUtils.isEmpty(contactStr)) {
        				contactFlag = Integer.parseInt(contactStr);
        			}
        			mCeceConfenceInfo.setContactFlag(contactFlag);
        		}else if(name.equals("meetingType")) {
        			String meetingTypeStr = reader.nextString();
        			int meetingType = 0;
        			if (!TextUtils.isEmpty(meetingTypeStr)) {
        				meetingType = Integer.parseInt(meetingTypeStr);
        			}
        			mCeceConfenceInfo.setMeetingType(meetingType);
        		}else if(name.equals("balance")) {
        			mCeceConfenceInfo.setBalance(reader.nextString());
        		}else if(name.equals("errorCode")) {
        			mCeceConfenceInfo.setErrorCode(reader.nextString());
        		} else if (name.equals("passCodeList")) {
        			// A passCodeList that is not an array is skipped, leaving any hpcode or gpcode
        			// already read.
        			if (reader.peek() != JsonToken.BEGIN_ARRAY) {
        				reader.skipValue();
            			continue;
            		}
        			reader.beginArray();
        			// Every object in the array writes into the same fields, so with two entries
        			// the second entry's values replace the first's for each key it contains.
        			while (reader.hasNext()) {
        				reader.beginObject();
        				while (reader.hasNext()) {
        					String passCodeName = reader.nextName();
        					if (passCodeName.equals("hostPassCode")) {
        						// hostPassCode fills hpcode and guestPassCode fills gpcode, the
        						// same fields the top-level keys set.
        						mCeceConfenceInfo.setHpcode(reader.nextString());
        					} else if(passCodeName.equals("guestPassCode")) {
        						mCeceConfenceInfo.setGpcode(reader.nextString());
        					} else if (passCodeName.equals("passCodeType")) {
        						mCeceConfenceInfo.setPassCodeType(reader.nextInt());
        					} else if (passCodeName.equals("productId")) {
        						mCeceConfenceInfo.setProductId(reader.nextInt());
        					} else {
        						reader.skipValue();
        					}
        				}
        				reader.endObject();
        			}
    				reader.endArray();
        		} else {
        			reader.skipValue();
        		}
        	}
        	reader.endObject();
		}catch (Exception e) {
			Log.d("ConfeneceInfo","readConfeneceInfo() e= "+e.toString());
		}
    	
		return mCeceConfenceInfo;
    }

    @Override
    public String toString() {
		// hostNumber, passCodeType and productId are not included in this text.
		return "ConfeneceInfo: userSign["+userSign+"],deskey:["+deskey+"],hpcode:["+hpcode+"],gpcode:["+gpcode+"],accountStatus:["+accountStatus+
				"],calloutStatus:["+calloutStatus+"],contactFlag:["+contactFlag+"],meetingType:["+meetingType+"],balance:["+balance+"],errorCode:["+errorCode+
				"],signTimeout:["+signTimeout + "],netMeetingType：["+netMeetingType+"],priceType:["+priceType+"]";
	}

	
}
