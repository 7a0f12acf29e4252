package com.em.mobile.common;

/**
 * Single callback for member presence inside a group chat.
 */
public interface EmMultChatInterface {
	/**
	 * 群成员状态
	 * @param groupJid
	 * @param memberJid
	 * @param type 上线或下线
	 * @param mymsg 个人状态信息签名
	 */
	void memberStatus(String groupJid, String memberJid, boolean type, String mymsg);
}
