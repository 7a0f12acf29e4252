/*
 * Callback for a changed discussion member item and for full discussion packets.
 */
package com.em.mobile.common;

import com.em.mobile.packet.EMDiscuss;

public interface EMDiscussInterface  {
    void AddDiscussMember(EMDiscuss.Item dc);//群成员人数变更
	void GetDiscussListInfo(EMDiscuss discussPacket);//群详细信息
}
