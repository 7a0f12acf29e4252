/*
 * Packs the parameters of a message-history query into a Parcel as seven strings: session type and
 * id, page number and size, start and end positions, and a message id list. readFromParcel must
 * read in the order writeToParcel writes, and CREATOR builds instances through the private Parcel
 * constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmMessageRoamingAIDL implements Parcelable {
	/**
	 * 消息会话类型
	 */
	public String sessionType;

	/**
	 * 消息会话ID
	 */
	public String sessionId;

	/** 页码 */
	public String pageId;
	/** 每页记录数 */
	public String pageSize;
	/**
	 * 起始位置
	 * */
	public String start;
	/**
	 * 结束位置
	 */
	public String end;

	/**
	 * 消息ID列表（用于通过id获取消息内容）
	 */
	public String msgIdList;

	/**
	 * Every query parameter, including page number and size, is a string, so the receiver parses
	 * any numbers itself. Fields written as null arrive as null.
	 */
	public void readFromParcel(Parcel in) {
		sessionType = in.readString();
		sessionId = in.readString();
		pageId = in.readString();
		pageSize = in.readString();
		start = in.readString();
		end = in.readString();
		msgIdList = in.readString();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sessionType);
		dest.writeString(sessionId);
		dest.writeString(pageId);
		dest.writeString(pageSize);
		dest.writeString(start);
		dest.writeString(end);
		dest.writeString(msgIdList);
	}

	/**
	 * Parcelable type necessary to make the EmMessageRoamingAIDL class Parcelable
	 */
	public static final Parcelable.Creator<EmMessageRoamingAIDL> CREATOR = new Parcelable.Creator<EmMessageRoamingAIDL>() {
		public EmMessageRoamingAIDL createFromParcel(Parcel in) {
			return new EmMessageRoamingAIDL(in);
		}

		public EmMessageRoamingAIDL[] newArray(int size) {
			return new EmMessageRoamingAIDL[size];
		}
	};

	public EmMessageRoamingAIDL() {
		super();

	}

	private EmMessageRoamingAIDL(Parcel in) {
		super();
		readFromParcel(in);

	}

}
