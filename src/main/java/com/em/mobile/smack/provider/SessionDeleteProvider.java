/*
 * Builds a SessionDeleteIQ from a query payload, storing the text of sessionid elements until the
 * closing query tag.
 */
package com.em.mobile.smack.provider;

import com.em.mobile.packet.SessionDeleteIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class SessionDeleteProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser pParser) throws Exception {
		boolean iscomplete = false;
		String strSessionID = "";
		IQ result = new SessionDeleteIQ();
		while(!iscomplete){
			int eventType = pParser.next();
			if(eventType == pParser.START_TAG){
				// The setter runs for every sessionid element, so the last one wins.
				if(pParser.getName().equals("sessionid")){
					strSessionID = pParser.nextText();
					((SessionDeleteIQ)result).setmSessionID(strSessionID);
				}
			}else if(eventType == pParser.END_TAG){
				// Other end tags are ignored, so nested elements never end the loop early.
				if(pParser.getName().equals("query")){
					iscomplete = true;
				}
			}
		}
		return result;
	}

}
