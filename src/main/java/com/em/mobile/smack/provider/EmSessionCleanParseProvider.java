/*
 * Builds an EmSessionCleanIQ from a query payload by reading the text of sessionid and cleantime
 * elements until the closing query tag. Other elements are skipped, and a missing element leaves
 * its field unset.
 */
package com.em.mobile.smack.provider;

import com.em.mobile.packet.EmSessionCleanIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EmSessionCleanParseProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser pParser) throws Exception {
		boolean done = false;
		IQ iqPacket = new EmSessionCleanIQ();

		while (!done) {
			int eventType = pParser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String name = pParser.getName();
				// Nested elements with these names are read too; a later duplicate overwrites the
				// earlier value.
				if (name.equals("sessionid")) {
					((EmSessionCleanIQ)iqPacket).setCleanIdString(pParser.nextText());
					
				} else if (name.equals("cleantime")) {
					((EmSessionCleanIQ)iqPacket).setCleanTimeString(pParser.nextText());
				}
				
			} else if (eventType == XmlPullParser.END_TAG) {
				// The loop ends only on a closing query tag, so the parser is left on that tag for
				// the caller.
				if (pParser.getName().equals("query")) {
					done = true;
				}
			}
		}
		return iqPacket;
		
	}
	
	

}
