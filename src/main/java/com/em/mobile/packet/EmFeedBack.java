/*
 * Sends user feedback text in a query with an empty userid element, addressed from the user id
 * stored by the application.
 */
package com.em.mobile.packet;

import com.em.mobile.util.EmApplication;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class EmFeedBack extends IQ {

	String content = null;

	public EmFeedBack(String feedback) {
		content = feedback;
		setFrom(EmApplication.getInstance().getUserId_2());
		setTo("263em.com");
	}

	@Override
	public String getChildElementXML() {
		// Escaping keeps characters such as '<' or '&' in the feedback from breaking the query.
		String ansQuery = String
				.format("<query xmlns='net263:im:feedback'><userid/><content>%s</content></query>",
						StringUtils.escapeForXML(content));
		return ansQuery;
	}

}
