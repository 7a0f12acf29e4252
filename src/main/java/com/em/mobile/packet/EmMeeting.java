/*
 * Requests the user's parameters with a query naming the user JID from the net manager, and holds
 * the flags from the reply. The three friend and group flags are strings that stay "true" until a
 * handler sets them. GroupEnable starts as null and enable starts as false.
 */
package com.em.mobile.packet;

import com.em.mobile.service.EmNetManager;

import org.jivesoftware.smack.packet.IQ;

public class EmMeeting extends IQ {
	String GroupEnable;
	boolean enable;

	public String ismFriendOutEnable() {
		return mFriendOutEnable;
	}

	public void setmFriendOutEnable(String mFriendOutEnable) {
		this.mFriendOutEnable = mFriendOutEnable;
	}

	// 支持非好友与群组成员在线交流
	private String mFriendOutEnable = "true";

	public String getmGroupAddFriend() {
		return mGroupAddFriend;
	}

	public void setmGroupAddFriend(String mGroupAddFriend) {
		this.mGroupAddFriend = mGroupAddFriend;
	}

	// 支持群组成员间同意后才能互为好友
	private String mGroupAddFriend = "true";

	public String getmGroupAddForein() {
		return mGroupAddForein;
	}

	public void setmGroupAddForein(String mGroupAddForein) {
		this.mGroupAddForein = mGroupAddForein;
	}

	// 群组支持外域成员参与
	private String mGroupAddForein = "true";


	public String getGroupEnable() {
		return GroupEnable;
	}

	public void setGroupEnable(String groupEnable) {
		GroupEnable = groupEnable;
	}


	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	@Override
	public String getChildElementXML() {


		// The JID is read from the net manager each time the XML is built and is inserted without
		// XML escaping.
		String Response = "<query xmlns='net263:user:para'>"
				+ "<User>"+EmNetManager.getNetManagerInstance().getUserJid()+"</User>"
				+ "</query>";
		return Response;
	}

}
