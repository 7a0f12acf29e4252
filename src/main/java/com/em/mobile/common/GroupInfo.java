/*
 * Models one chat group: its id, name, notice, message setting, and a member list whose presence
 * is read from a shared roster map. Members are kept in a CopyOnWriteArrayList, so iterating them
 * does not throw ConcurrentModificationException when another thread changes the list. getSum
 * returns a stored total, while getOnlineSum recounts from the list on each call.
 */
package com.em.mobile.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GroupInfo {
	/**
	 * Holds one member's jid, nickname and role as plain fields with no checks.
	 */
	public static class Member
	{
		String jid;
		public void setJid(String jid)
		{
			this.jid = jid;
		}
		public String getJid()
		{
			return jid;
		}
		
		public void setType(ROSTERTYPE type)
		{
			this.type = type;
		}
		public ROSTERTYPE getType()
		{
			return type;
		}
		
		public void setNickName(String nickName)
		{
			this.nickname = nickName;
		}
		public String getNickName()
		{
			return nickname;
		}
		
		String nickname;
		ROSTERTYPE type;
	}
	public ConcurrentHashMap<String, String> mapNickname = new ConcurrentHashMap<String, String>();
	
	public static enum ROSTERTYPE {MEMBER,ADMIN,OWNER};
	String name;
	public int sum = 0;
	public int onlinesum = 0;
	ConcurrentHashMap<String,PersonInfo> mapRoster;
	CopyOnWriteArrayList<Member> memberlist = new CopyOnWriteArrayList<Member>();
	String groupid;
	String publictext;
	String rcvMsgSet;
	public void setRcvMsgSet(String rcvMsgSet){
		this.rcvMsgSet = rcvMsgSet;
	}
	
	public String getRcvMsgSet(){
		return rcvMsgSet;
	}
	
	/**
	 * sum is unboxed on assignment, so a null Integer throws NullPointerException; the other
	 * constructor leaves sum at 0.
	 */
	public GroupInfo(String groupid,String name, Integer sum,String rcvMsgSet,ConcurrentHashMap<String,PersonInfo> mapRoster)
	{
		this.groupid = groupid;
		this.name = name;
		this.sum = sum;
		this.rcvMsgSet = rcvMsgSet;
		this.mapRoster = mapRoster;
	}
	
	public GroupInfo(String groupid,String name,ConcurrentHashMap<String,PersonInfo> mapRoster)
	{
		this.groupid = groupid;
		this.name = name;
		this.mapRoster = mapRoster;
	}
	
	/**
	 * 设置群公告
	 * @param publicText
	 */
	public void setPublic(String publicText)
	{
		this.publictext = publicText;
	}
	
	/**
	 * 获取群公告
	 * @return
	 */
	public String getPublic()
	{
		return publictext;
	}
	
	
	
	/**
	 * 设置群名称
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * 获取群成员
	 * @return
	 */
	public CopyOnWriteArrayList<Member> getMemberList()
	{
		return memberlist;
	}
	
	/**
	 * 添加群成员
	 * @param member
	 */
	public void addMember(Member member) 
	{
		memberlist.add(member);
	}
	
	/**
	 * 删除群成员
	 * @param jid
	 */
	public void delMember(String jid)
	{
		// Removes only the first member whose jid matches; any later duplicates stay.
		for(int i=0; i<memberlist.size(); i++)
		{
			if(memberlist.get(i).jid.equals(jid))
			{
				memberlist.remove(i);
				break;
			}
		}
	}
	
	/**
	 * 获取群名称
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * 获取群id
	 * @return
	 */
	public String getGroupId()
	{
		return groupid;
	}

	/**
	 * 获取群在线成员数量
	 * @return
	 */
	public int getOnlineSum()
	{
		int sum = 0;
		// Walks a snapshot of the list and counts only the ONLINE state, unlike DepartmentInfo,
		// which counts every state other than OFFLINE.
		for(Member contact : memberlist)
		{
			PersonInfo pi = mapRoster.get(contact.jid);
			if(pi.state==PersonInfo.STATETYPE.ONLINE)
				sum++;
		}
		return sum;
	}
	
	/**
	 * 获取群总成员数量
	 * @return
	 */
	public int getSum()
	{
		// Returns the value given to the constructor or assigned to the public field, not the size
		// of memberlist.
		return sum;
	}
}
