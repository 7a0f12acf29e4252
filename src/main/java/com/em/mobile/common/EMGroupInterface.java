/*
 * Callback for group invitations, list info, additions, and removal or dissolution by group id.
 */
package com.em.mobile.common;

import com.em.mobile.packet.EMGroup;

public interface EMGroupInterface
{
	void ShowGroupInvitation(EMGroup ge);
	void GetGroupListInfo(EMGroup ge);
	void AddGroupInfo(EMGroup ge);
	void DoTicked(String groupid);//被踢
	void DoEnd(String groupid);//被解散
}
