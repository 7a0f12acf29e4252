/*
 * Builds Smack IQ requests for fixed groups: listing, reading and changing configuration, invite,
 * add, remove and a unique-id request. The request kind lives in mytype, set by the two connection
 * constructors or by setGroupInfoType, and getChildElementXML turns it into a query payload from
 * invitation and publicText. For MODIFY, SETGROUPNAME, REMOVE and ADD, toXML writes the whole iq
 * itself, with group-specific to and from addresses and type='set'. Other kinds use the inherited
 * serialization. GROUPINFO and Item hold group listings and their members, gathered in
 * GroupInfoList.
 */
package com.em.mobile.packet;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EMGroup extends IQ  {
	private Connection myconn;
	/**
	 * Created when the packet is created, so the invitation != null checks in getChildElementXML
	 * pass unless a caller clears the field; toXML also reads GroupAdminName and InviteeJid from
	 * it.
	 */
	public Invitation invitation = new Invitation();
	public String groupid = "";
	public String action = "";
	public String operate = "";
	String publicText;
	boolean gettext = false;
	public ArrayList<GROUPINFO> GroupInfoList = new ArrayList<GROUPINFO>();
	public static class Item 
	{
		private String jid;
		private String nick;
		private String role;
		/**
		 * New members start with this receive setting until setMsgSet changes it.
		 */
		private String rcvMsgSet = "OPT_RECV_AND_SHOW";

		private String joinTime;
		public Item(){}
		public Item(String jid,String nick,String role)
		{
			this.jid = jid;
			this.nick = nick;
			this.role = role;
		}
		public String getJoinTime() {
			return joinTime;
		}
		public void setJoinTime(String joinTime) {
			this.joinTime = joinTime;
		}
		public String getJid() {
			return jid;
		}
		public void setJid(String jid) {
			this.jid = jid;
		}
		public String getMsgSet() {
			return rcvMsgSet;
		}
		public void setMsgSet(String rcvMsgSet) {
			this.rcvMsgSet = rcvMsgSet;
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
		
		
	}


	public static class GROUPINFO {
		String gid;
		String name;
		String recvset;
		Integer join_sum = 0;
		String publicString = "";
		ArrayList<Item> mylist = new ArrayList<Item>();
		
		public String getPublicString() {
			return publicString;
		}
		public void setPublicString(String publicString) {
			this.publicString = publicString;
		}
		public void setRecvSet(String recvset)
		{
			this.recvset = recvset;
		}
		public String getRecvSet()
		{
			return this.recvset;
		}
		public void setGid(String gid)
		{
			this.gid = gid;
		}
		public String getGid()
		{
			return this.gid;
		}
		public void setName(String name)
		{
			this.name = name;
		}
		public String getName()
		{
			return this.name;
		}
		public void setSum(Integer join_sum)
		{
			this.join_sum = join_sum;
		}
		public Integer getSum()
		{
			return this.join_sum;
		}
		public void addItem(Item myitem)
		{
			mylist.add(myitem);
		}
		/**
		 * Returns the first member whose jid matches, with two nulls counting as a match, or null.
		 */
		public Item getItem(String jid)
		{
			for(Item myitem : mylist)
			{
				if(jid == null ? myitem.getJid() == null : jid.equals(myitem.getJid()))return myitem;
			}
			return null;
		}
		public ArrayList<Item> getList()
		{
			return this.mylist;
		}
	}
	public EMGroup()
	{
		
	}
	public EMGroup(Connection conn) {
		myconn = conn;
		mytype = GroupInfoType.GETLIST;
		setType(Type.GET);
		setFrom(myconn.getUser());
		setTo("group.chat.example");
	}
	public EMGroup(Connection conn,String groupid) {
		
		myconn = conn;
		mytype = GroupInfoType.GETCONFIG;
		setType(Type.GET);
		setTo(String.format("%s@group.chat.example",groupid));
		
		// Needs a '/' in the user JID, or substring throws; the bare JID before the '/' becomes
		// the from address.
		int index = myconn.getUser().indexOf('/');
		setFrom(myconn.getUser().substring(0, index));
		this.groupid = groupid;
	}
	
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
	public static enum GroupInfoType
	{
		GETLIST,
		GETCONFIG,
		INVITE,
		MODIFY,
		SETGROUPNAME,
		REMOVE,
		ADD,
		GETGROUPID,
		CREATEGROUP,
		SETADMIN
	}
	
	private GroupInfoType mytype;
	public void setGroupInfoType(GroupInfoType type)
	{
		mytype = type;
	}
	@Override
	public String getChildElementXML() {

		// CREATEGROUP, SETADMIN and a null type have no branch, so they yield null.
		String retLoginXmlString = null;
		if(mytype == GroupInfoType.GETLIST)
		{
			retLoginXmlString = "<query xmlns='net263:im:group' action='list' cond='digest'/>";
		}
		else if(mytype == GroupInfoType.GETCONFIG)
		{
			retLoginXmlString = "<query xmlns='net263:im:group' action='configuration' operate='get' type='uniq'/>";
		}
		else if((mytype == GroupInfoType.INVITE || mytype == GroupInfoType.ADD) && invitation != null)
		{
			retLoginXmlString = "<query xmlns='net263:im:group' action='invite'>"
					+ "<item jid='"+StringUtils.escapeForXML(invitation.InviteeJid)+"' subscription='"+StringUtils.escapeForXML(invitation.Subscription)+"' nick='"+StringUtils.escapeForXML(invitation.InviteeNick)+"'/>"
					+ "<group name='"+StringUtils.escapeForXML(invitation.GroupName)+"'>"
					+ "<field var='remark'/>"
					+ "</group>"
					+ "</query>";
					
		}
		else if(mytype == GroupInfoType.MODIFY && invitation != null)
		{
			// Reads publicText, so setPublicText must be called before sending; invitation is
			// tested above but not read here.
			retLoginXmlString = "<query xmlns='net263:im:group' action='configuration' operate='modify'>"
					+ "<x xmlns='jabber:x:data' type='submit'>"
					+ "<field var='group#public'>"
					+ "<value>"+StringUtils.escapeForXML(publicText)+"</value>"
					+ "</field>"
					+ "</x>"
					+ "</query>";
		}
		else if(mytype == GroupInfoType.SETGROUPNAME && invitation != null)
		{
			retLoginXmlString = "<query xmlns='net263:im:group' action='configuration' operate='set'>"
					+ "<x xmlns='jabber:x:data' type='submit'>"
					+ "<field var='group#name'>"
					+ "<value>"+StringUtils.escapeForXML(invitation.GroupName)+"</value>"
					+ "</field>"
					+ "<field var='group#auth'>"
					+ "<value>1</value>"
					+ "</field>"
					+ "</x>"
					+ "</query>";
		}
		else if(mytype == GroupInfoType.REMOVE && invitation != null)
		{
			// The item element spans two strings: its closing quote and '/>' open the group string
			// on the next line.
			String item = "<item jid='"+StringUtils.escapeForXML(invitation.InviteeJid)+"' subscription='unsubscribe' nick='"+StringUtils.escapeForXML(invitation.InviteeNick);
			String group = "'/>" + "<group name='"+StringUtils.escapeForXML(invitation.GroupName)+"'>";
			retLoginXmlString = "<query xmlns='net263:im:group' action='remove'>"
						+ item + group
						+ "<field var='remark'/>"
						+ "</group>"
						+ "</query>";
		}
		else if(mytype == GroupInfoType.GETGROUPID && invitation != null)
		{
			// Only needs invitation to be non-null; none of its fields are read.
			retLoginXmlString = "<query xmlns='net263:im:group' action='unique'/>";
		}
		return retLoginXmlString;
		
		
	}
	public class Invitation
	{
		public String GroupJid = "";
		public String GroupName = "";
		public String GroupAdminJid = "";
		public String GroupAdminName = "";
		public String InviteeJid = "";
		public String InviteeNick = "";
		public String Subscription = "subscribe";

	}
	
	public String toXML()
	{
		// The four kinds named here get the hand-built envelope below; every other kind uses the
		// inherited one.
		if(mytype != GroupInfoType.MODIFY && mytype != GroupInfoType.SETGROUPNAME && mytype != GroupInfoType.REMOVE&&mytype!=GroupInfoType.ADD)
		{
			return super.toXML();
		}
		else
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<iq ");
			if (getPacketID() != null) {
				buf.append("id='" + StringUtils.escapeForXML(getPacketID()) + "' ");
			}
			if(mytype == GroupInfoType.REMOVE && getTo() != null)
			{
				buf.append("to='").append(StringUtils.escapeForXML(getTo()));
				buf.append("/::"+StringUtils.escapeForXML(invitation.InviteeJid));
				buf.append("' ");
			}
			else if(getTo() != null)
			{
				buf.append("to='").append(StringUtils.escapeForXML(getTo())).append("' ");
			}
			if (getFrom() != null) {
				String[] temp = StringUtils.escapeForXML(getFrom()).split("@");
				buf.append("from='").append(StringUtils.escapeForXML(getTo())+"/"+StringUtils.escapeForXML(this.invitation.GroupAdminName)+"::"+temp[0]).append("' ");
			}
			// Always type='set' here, whatever getType() holds.
			buf.append("type='set'>");
			// Add the payload section if there is one.
			String childElementSection = getChildElementXML();
			if (childElementSection != null) {
				buf.append(childElementSection);
			}
			
			buf.append("</iq>");
			return buf.toString();
		}
	}

}
