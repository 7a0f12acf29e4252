package com.em.mobile.service.aidl;

interface EmGroupStateInterface {
	void NewMemberJoinGroup(String groupId, String memberJid, String memberNick, String memberType);
	void MemberLeaveGroup(String groupId, String jid);
	void ChangeGroupName(String groupId, String name);
	void ChangeGroupPublic(String groupId, String text);
	void ChangeNickName(String groupId, String jid, String newNick);
	void DoTicked(String groupId);
	void DoEnd(String groupId);
}
