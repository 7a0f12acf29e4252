/*
 * Callback for group state changes keyed by group id: members joining or leaving, edits to the
 * name, notice or nicknames, and being removed or the group dissolved.
 */
package com.em.mobile.common;

public interface EmGroupStateInterface {
	//有新的成员加入群组
	public void NewMemberJoinGroup(String groupId, String memberJid , String memberNick , String memberType);
	//有成员离开群组	
	public void MemberLeaveGroup(String groupId, String jid);
	//修改群名称
	public void ChangeGroupName(String groupId, String name);
	//设置群公告
	public void ChangeGroupPublic(String groupId, String publictext);
	//修改群成员昵称
	public void ChangeNickName(String groupId ,String jid ,String newNickname);
	//被踢出群
	public void DoTicked(String groupId);
	//被解散群
	public void DoEnd(String groupId);
}
