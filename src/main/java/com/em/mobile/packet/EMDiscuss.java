/*
 * Builds Smack IQ requests for discussion groups and carries the group, member and invitation data
 * that goes with them. Each connection constructor sets the request kind in emDiscussType, along
 * with the IQ type and the to and from addresses. getChildElementXML later picks the query payload
 * from that kind, reading guid, topic and createMemberJidList as they are when the packet is
 * serialized, so callers must set them before sending. Item, Member and Info only hold data;
 * callers fill itemList and memberList through addItem and the setters, and getItem finds an Item
 * by guid.
 */
package com.em.mobile.packet;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EMDiscuss extends IQ {
	private Connection myconn;
	/**
	 * Public and mutable: callers may add to it directly or replace it through setItemList, and
	 * getItem scans whichever list is current.
	 */
	public LinkedList<Item> itemList = new  LinkedList<EMDiscuss.Item>();
	public LinkedList<Member> memberList = new  LinkedList<EMDiscuss.Member>();
	/**
	 * JIDs written into the users block of an INVITE payload; a null or empty list leaves that
	 * block out.
	 */
	public List<String> createMemberJidList = new LinkedList<String>();
	public Invitation invitation = null;
	public String groupid = "";
	public String action = "";
	private String guid;
	private String topic;
	/**
	 * Set only through setPublicText, which also raises gettext, so a text that was set can be
	 * told apart from one never set.
	 */
	String publicText;
	boolean gettext = false;
	/**默认构造讨论组基本信息*/
	public EMDiscuss()
	{
		
	}
	/**构造讨论组信息列表查询*/
	public EMDiscuss(Connection conn) 
	{
		myconn = conn;
		emDiscussType = DiscussInfoType.LIST;
		setType(Type.GET);
		// Sends the full JID with resource, unlike the group-id constructor, which sends the bare
		// JID.
		setFrom(myconn.getUser());
		setTo("chat.example");
	}
	/**根据类型构造获取多人讨论组公共信息配置信息*/
	public EMDiscuss(Connection conn,String groupid) 
	{
		
		myconn = conn;
		emDiscussType = DiscussInfoType.GETCONFIG;
		setType(Type.GET);
		setTo(String.format("%s@chat.example",groupid));
		int index = myconn.getUser().indexOf('/');
		setFrom(myconn.getUser().substring(0, index));
		this.groupid = groupid;
	}
	/**根据类型构造获解散、详细、修改话题*/
	public EMDiscuss(Connection conn,String guid,DiscussInfoType type) 
	{
		myconn = conn;
		emDiscussType = type;
		this.guid = guid;
		// QUIT goes out as SET; every other kind passed here, such as DETAIL, TOPIC or INVITE,
		// goes out as GET.
		if(type != DiscussInfoType.QUIT)
			setType(Type.GET);
		else
			setType(Type.SET);
		setFrom(myconn.getUser());
		setTo("chat.example");
	}
	public static class Item
	{
		private String guid;
		private String version;
		private String topic;
		private Integer recvflag = 0;
		private String jointime;
		private String creatorJid;
		private String creatorNick;
		private String createtime;
		private String lastmsgtime;
		private String quitJid;
		private String quitNick;
		private int usernum ;
		List<Member> memberList = new LinkedList<Member>();
		
		public String getQuitJid() {
			return quitJid;
		}

		public void setQuitJid(String quitJid) {
			this.quitJid = quitJid;
		}
		public String getQuitNick() {
			return quitNick;
		}

		public void setQuitNick(String quitNick) {
			this.quitNick = quitNick;
		}

		/**
		 * Items are equal when their guids are equal or both null, so an Item fetched again with
		 * the same guid but a new topic still matches; a non-Item falls back to identity.
		 */
		public boolean equals(Object obj) { 
			if (obj instanceof Item){ 
				Item info = (Item) obj; 
				return this.getGuid() == null ? info.guid == null : this.getGuid().equals(info.guid); 
			} 
			return super.equals(obj); 
		}

		public int hashCode() 
		{ 
			// Appending "" turns a null guid into the string "null", so all Items with a null guid
			// hash alike, which keeps hashCode consistent with equals.
			String str = this.getGuid() + ""; 
			return str.hashCode(); 
		}
		public String getGuid() {
			return guid;
		}
		public void setGuid(String guid) {
			this.guid = guid;
		}
		public String getVersion() {
			return version;
		}
		public int getUsernum() {
			return usernum;
		}

		public void setUsernum(int usernum) {
			this.usernum = usernum;
		}
		public void setVersion(String version) {
			this.version = version;
		}
		public String getTopic() {
			return topic;
		}
		public void setTopic(String topic) {
			this.topic = topic;
		}
		/**
		 * A flag set to null through setRecvflag is reported as 0.
		 */
		public Integer getRecvflag() {
			if(recvflag == null)
			{
				return 0;
			}
			else
			return recvflag;
		}
		public void setRecvflag(Integer recvflag) {
			this.recvflag = recvflag;
		}
		public String getJointime() {
			return jointime;
		}
		public void setJointime(String jointime) {
			this.jointime = jointime;
		}
		public String getCreatorJid() {
			return creatorJid;
		}
		public void setCreatorJid(String creatorJid) {
			this.creatorJid = creatorJid;
		}
		public String getCreatorNick() {
			return creatorNick;
		}
		public void setCreatorNick(String creatorNick) {
			this.creatorNick = creatorNick;
		}
		public String getCreatetime() {
			return createtime;
		}
		public void setCreatetime(String createtime) {
			this.createtime = createtime;
		}
		public String getLastmsgtime() {
			return lastmsgtime;
		}
		public void setLastmsgtime(String lastmsgtime) {
			this.lastmsgtime = lastmsgtime;
		}
		public List<Member> getMemberList() {
			return memberList;
		}
		public void setMemberList(List<Member> memberList) {
			this.memberList = memberList;
		}
		
	}
	public static class Member
	{
		private String guid;
		private String jid;
		private String nick;
		private String role;
		private String ownerid;
		public String getGuid() {
			return guid;
		}
		public void setGuid(String guid) {
			this.guid = guid;
		}
		public String getJid() {
			return jid;
		}
		public void setJid(String jid) {
			this.jid = jid;
		}
		public String getNick() {
			return nick;
		}
		public void setNick(String nick) {
			this.nick = nick;
		}
		public String getRole() {
			return role;
		}
		public void setRole(String role) {
			this.role = role;
		}
		public String getOwnerid() {
			return ownerid;
		}
		public void setOwnerid(String ownerid) {
			this.ownerid = ownerid;
		}
		
		
	}
	public static class Info
	{
		String guid;
		String topic;
		Integer memberSum = 0;
		ArrayList<Member> memberList = new ArrayList<Member>();
		public String getGuid() {
			return guid;
		}
		public void setGuid(String guid) {
			this.guid = guid;
		}
		public String getTopic() {
			return topic;
		}
		public void setTopic(String topic) {
			this.topic = topic;
		}
		public Integer getMemberSum() {
			return memberSum;
		}
		public void setMemberSum(Integer memberSum) {
			this.memberSum = memberSum;
		}
		public ArrayList<Member> getMemberList() {
			return memberList;
		}
		public void setMemberList(ArrayList<Member> memberList) {
			this.memberList = memberList;
		}

		
	}
	/**
	 * Chooses the payload in getChildElementXML; after the no-argument constructor it stays null
	 * until setEmDiscussType or setGroupInfoType, which write the same field, sets it.
	 */
	private DiscussInfoType emDiscussType;
	public static enum DiscussInfoType
	{
		LIST,
		GETCONFIG,
		INVITE,
		DETAIL,
		QUIT,
		TOPIC
		
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public List<String> getCreateMemberJidList() {
		return createMemberJidList;
	}
	public void setCreateMemberJidList(List<String> createMemberJidList) {
		this.createMemberJidList = createMemberJidList;
	}
	public void setGUID(String guid) {
		this.guid = guid;
		
	}
	public String getGUID() {
		return guid;
	}
	public void addItem(Item item) {
		itemList.add(item);
		
	}
	/**
	 * Scans itemList in order and returns the first Item whose guid matches, with two nulls
	 * counting as a match, or null when none does.
	 */
	public Item getItem(String guid)
	{
		for(Item myitem : itemList)
		{
			if(guid == null ? myitem.getGuid() == null : guid.equals(myitem.getGuid()))return myitem;
		}
		return null;
	}
	public LinkedList<Item> getItemList()
	{
		return itemList;
	}
	public void setItemList(LinkedList<Item> itemList) {
		this.itemList = itemList;
	}
	public DiscussInfoType getEmDiscussType() {
		return emDiscussType;
	}
	public void setEmDiscussType(DiscussInfoType emDiscussType) {
		this.emDiscussType = emDiscussType;
	}
	public void setGroupInfoType(DiscussInfoType type)
	{
		this.emDiscussType = type;
	}
	@Override
	public String getChildElementXML() {

		// Stays null when no branch below matches, including a null kind, and that null is
		// returned.
		String retLoginXmlString = null;
		if(emDiscussType == DiscussInfoType.TOPIC)
		{
			// The TOPIC payload carries both guid and the new topic, so setTopic must be called
			// before sending.
			retLoginXmlString =  "<query xmlns='net263:discussion:topic'>"
									+ "<guid>"+StringUtils.escapeForXML(guid)+"</guid>"
									+ "<topic>"+StringUtils.escapeForXML(topic)+"</topic>"
									+ "</query>";
		}
		else if(emDiscussType == DiscussInfoType.LIST)
		{
			retLoginXmlString = "<query xmlns='net263:discussion:list' />";
		}
		else if(emDiscussType == DiscussInfoType.DETAIL)
		{
			retLoginXmlString = "<query xmlns='net263:discussion:detail'>"
								+ "<guid>"+StringUtils.escapeForXML(guid)+"</guid>"
								+ "</query>";
		}
		else if(emDiscussType == DiscussInfoType.GETCONFIG)
		{
			// The group is named only by the to address from the group-id constructor, not in the
			// payload.
			retLoginXmlString = "<query xmlns='net263:im:group' action='configuration' operate='get'/>";
		}
		else if(emDiscussType == DiscussInfoType.INVITE)
		{
		
			StringBuilder sb = new StringBuilder();

			sb.append("<query xmlns='net263:discussion:invite'>");
			sb.append("<guid>").append(StringUtils.escapeForXML(guid)).append("</guid>");
			sb.append("<first/>");
			// Topic is optional in an invitation: a null topic leaves the element out.
			if(topic != null)
			{
				sb.append("<topic>"+StringUtils.escapeForXML(topic)+"</topic>");
			}
			if(createMemberJidList != null && createMemberJidList.size() > 0)
			{
				sb.append("<users>");
				// Each JID becomes one self-closing item, e.g. ["a@x","b@x"] gives <users><item
				// jid='a@x'/><item jid='b@x'/></users>.
				for(String userjid : createMemberJidList)
				{
					sb.append("<item jid='"+StringUtils.escapeForXML(userjid)+"'/>");
				}
				sb.append("</users>");
			}
			sb.append("</query>");
			retLoginXmlString = sb.toString();
		}
		else if(emDiscussType == DiscussInfoType.QUIT)
		{
			retLoginXmlString = "<query xmlns='net263:discussion:quit'>"
								+"<guid>"+StringUtils.escapeForXML(guid)+"</guid>"
								+"</query>";
		}
		return retLoginXmlString;
		
		
	}
	/**
	 * Reports whether setPublicText has been called, even with null, not whether any text is
	 * present.
	 */
	public boolean ifGetPublicText()
	{
		return gettext;
		
	}
	public void setPublicText(String text)
	{
		publicText = text;
		gettext = true;
	}
	public String getPublicText()
	{
		return publicText;
	}
	/**
	 * A non-static inner class, so an instance needs an enclosing EMDiscuss; the invitation field
	 * starts null and must be assigned by the caller.
	 */
	public class Invitation
	{
		public String DiscussJid = "";
		public String DiscussName = "";
		public String DiscussAdminJid = "";
		public String DiscussAdminName = "";
		public String InviteeJid = "";
		public String InviteeNick = "";
		public String Subscription = "subscribe";

	}
	public LinkedList<Member> getMemberList() {
		return memberList;
	}
	public void setMemberList(LinkedList<Member> memberList) {
		this.memberList = memberList;
	}
}
