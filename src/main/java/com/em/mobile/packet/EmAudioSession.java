/*
 * Builds a Jingle audio signalling IQ of type set, sent to one peer; its payload depends on the
 * action. Initiate and accept carry initiator, sid and the sdp text, and terminate carries sid and
 * reason.
 */
package com.em.mobile.packet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmAudioSession extends IQ
{
	public String initiator;
	public String sdp;
	public String reason;
	public String sid;
	public String action;


	public EmAudioSession(Connection conn,String action,String user)
	{

	    setType(Type.SET);
		this.action = action;
		setTo(user);
		// Without a connection the from address is left unset.
		if(conn!=null)
			setFrom(conn.getUser());
	}
    @Override
   	public String getChildElementXML()
    {
		// Action must not be null; any action other than the three handled gives a null payload.
		if(action.equals("session-initiate")||action.equals("session-accept"))
		{
   		    String s = String.format("<jingle xmlns='urn:xmpp:jingle:1' action='%s' initiator='%s' sid='%s' ttype='pc'><content media='audio'><icesdp>%s</icesdp></content></jingle>", 
   				 StringUtils.escapeForXML(action),StringUtils.escapeForXML(initiator),StringUtils.escapeForXML(sid),StringUtils.escapeForXML(sdp));
   			return s;
		}
		else if(action.equals("session-terminate"))
		{
   		    String s = String.format("<jingle xmlns='urn:xmpp:jingle:1' action='session-terminate' sid='%s' ttype='pc'><reason>%s</reason></jingle>", 
   				 StringUtils.escapeForXML(sid),StringUtils.escapeForXML(reason));
   			return s;
		}
		return null;
	}
}
