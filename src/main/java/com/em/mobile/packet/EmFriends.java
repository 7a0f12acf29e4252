/*
 * Builds one roster or subscription request for a single contact. One of the request methods must
 * run before sending, to pick the operation and fill its fields. Grouping, regrouping and removal
 * go out as set IQs through the base toXML. Subscribe and confirm are presence stanzas, so toXML
 * returns them directly without an iq wrapper. If no method has run, getChildElementXML returns
 * null and the base IQ is sent with no child.
 */
package com.em.mobile.packet;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmFriends extends IQ {
	/**
	 * Chooses which branch of getChildElementXML runs, and whether toXML wraps the result in an
	 * iq.
	 */
	public enum   FriendOptionType {
						  SETSPLITNAME,//设置好友到那一组
						  SUBSCRIBE,   //发送好友邀请
						  SUBSCRIBED,  //确认好友邀请
						  REMOVE,      //解除好友关系
						  UNSPLIT,     //将好友移除到指定组
					   };

	/**
	 * Reserved group name: it is the default group in splitUp and is filtered out of the list in
	 * the regroup request.
	 */
	private final static String FRIENDSPLITNAME = "Frequent Contact List(Reserve)";
	private FriendOptionType type;
	String splitNameString = null;  //分组的标签名称
	String fromName = null;
	String fromJid = null;
	String toJid = null;
	String toName = null;
	List<String> groupNamesList = null;    
	
	
	@Override
	public String toXML(){
		String strXML = null;
		
		if(type == FriendOptionType.SUBSCRIBE){
			strXML = getChildElementXML();
		}else if(type ==  FriendOptionType.SUBSCRIBED){
			strXML = getChildElementXML();
		}else{
			strXML = super.toXML();
		}
		return strXML;
	}
	         
     public EmFriends() {                          
	     splitNameString = null;
	     fromName = null;
	     fromJid  = null;
	     toJid    = null;
	     toName   = null;
   }
	 
	public String getChildElementXML() {          
		
		StringBuilder Response = new StringBuilder();                                 
		// Sets the contact's groups to exactly the listed names, minus reserved ones. A null list
		// gives an item with no group elements.
		if(type == FriendOptionType.UNSPLIT ){

			Response.append("<query xmlns='jabber:iq:roster'><item jid='"+StringUtils.escapeForXML(toJid)+"'");
			if(toName != null){
			    Response.append(" name='"+StringUtils.escapeForXML(toName)+"'");
			}
			Response.append(">");
	        if(groupNamesList != null){

	            for (String splitname : groupNamesList) {
	                
	                // This uses contains, not equals, so any name that includes the reserved name
	                // as a substring is dropped as well.
	                if(!splitname.contains(FRIENDSPLITNAME)){
	                    Response.append("<group>"+StringUtils.escapeForXML(splitname)+"</group>");
	                }
	            }

		 }

			Response.append("</item></query>");
	       return Response.toString();
			
		}else if(type ==  FriendOptionType.REMOVE ){
		    // subscription='remove' asks the server to delete the contact from the roster.
		    Response.append("<query xmlns='jabber:iq:roster'><item jid='"+ StringUtils.escapeForXML(toJid) + "' subscription='remove'/></query>");
		    return Response.toString();
			 
		}else if(type ==  FriendOptionType.SETSPLITNAME ){
			Response.append("<query xmlns='jabber:iq:roster'><item jid='"+ StringUtils.escapeForXML(toJid) 
			          +  "' name='"+StringUtils.escapeForXML(toName)+"'><group>"+StringUtils.escapeForXML(splitNameString)+"</group></item></query>");

			return Response.toString();
			
		}else if(type ==  FriendOptionType.SUBSCRIBE ){
		    // The from attribute is added only when a sender JID is known.
		    Response.append("<presence type='subscribe' to='"+StringUtils.escapeForXML(toJid)+"'");
		    
		    if(fromJid !=null){
		        Response.append(" from='"+StringUtils.escapeForXML(fromJid)+"'");
		    }
		    
		    Response.append("/>");
		    return Response.toString();
			
		}else if(type == FriendOptionType.SUBSCRIBED ){

             // The confirmation goes to fromJid, the requester, and reuses this packet's id.
             return "<presence type='subscribed' to='"+StringUtils.escapeForXML(fromJid)+"' id='"+StringUtils.escapeForXML(getPacketID())+"'/>";
		}
		// Reached only when none of the request methods has set a type.
		return null;
    }
	      
    public void splitUp(String splitname ,String username ,String userjid){
        // The reserved name is the default; a non-null splitname replaces it.
        splitNameString  = FRIENDSPLITNAME;
        type = FriendOptionType.SETSPLITNAME;
        setType(IQ.Type.SET);                                //设置iq的类型
        toJid    = userjid;
        toName   = username;
        if(splitname != null) 
            splitNameString  = splitname;
    }

	public void sendSubscribeReq(String fromjid ,String tojid ){	 
        fromJid = fromjid;
        toJid   = tojid;
		setType(IQ.Type.SET);
        type = FriendOptionType.SUBSCRIBE;
		
	}

	/**
	 * Only the requester's JID is needed, because the confirmation is sent back to them.
	 */
	public void sendFriendConfirmReq(String fromjid ){	 
        fromJid = fromjid;
		setType(IQ.Type.SET);
        type = FriendOptionType.SUBSCRIBED;
		
	}
	
    public void delFriendReq(String jid){
        toJid = jid;
		setType(IQ.Type.SET);//设置iq的类型
        type = FriendOptionType.REMOVE;
    }
    
    /**
     * Sets the contact and its new group list. The name written is whatever toName already holds.
     */
    public void unSplitReq(String jid ,List namelist){
        toJid = jid;
        toName = toName;
        groupNamesList = namelist;
        setType(IQ.Type.SET);                   //设置iq的类型
        type = FriendOptionType.UNSPLIT;
    }
	

	
}
