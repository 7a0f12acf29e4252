/*
 * Asks for the presence of a list of users, whose JIDs are joined with commas inside a users
 * element. Call setMyJid before sending to set the addressing and the get type.
 */
package com.em.mobile.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class EmGetPresence extends IQ {

	List<String> jids;
	String myjid;
	
	public EmGetPresence(String my) {        
		jids = new ArrayList<String>();
		jids.add(my);
    }
	 
    public EmGetPresence(List<String> values) {        
        jids = values;
    }
	
    public void setPresenceList(List<String> list) {
    	jids = list;
    }
    
	public void setMyJid(String jid) {
		myjid = jid;
		setFrom(myjid);
		setTo("263em.com");
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		StringBuilder Response = new StringBuilder();
		boolean isone = true;

		Response.append(String.format("<query xmlns='net263:get:presence'>"));
        Response.append("<users>");
		// isone marks the first entry so commas go only between JIDs. For example, ["a","b","c"]
		// gives "a,b,c", and an empty list gives an empty users element.
		for (String jid : jids) {
			if (isone == true){
				Response.append(jid);
				isone = false;
			} else
				Response.append(String.format(",%s", jid));
		}
		Response.append("</users>");
		Response.append("</query>");

		return Response.toString();

	}
}
