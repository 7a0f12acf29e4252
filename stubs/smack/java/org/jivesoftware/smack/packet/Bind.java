// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Resource binding (urn:ietf:params:xml:ns:xmpp-bind). The reply, result or error, is handed to the
 * packet listeners: a result is the login success, an error carries the refusal.
 *
 * Wire form of the phone-verification string: a {@code <verify>} child of {@code <bind>} holding the
 * JSON text, in the error reply:
 * {@code <iq type='error'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><verify>{"gurl":..,"vurl":..,"mobile":..}</verify></bind>
 * <error code='500' type='wait'><internal-server-error xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>}.
 */
public class Bind extends IQ {

	private String resource = null;
	private String jid = null;
	private String verifyString = null;

	public Bind() {
		setType(IQ.Type.SET);
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getVerifyString() {
		return verifyString;
	}

	public void setVerifyString(String verifyString) {
		this.verifyString = verifyString;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\">");
		if (resource != null) {
			buf.append("<resource>").append(StringUtils.escapeForXML(resource)).append("</resource>");
		}
		if (jid != null) {
			buf.append("<jid>").append(StringUtils.escapeForXML(jid)).append("</jid>");
		}
		buf.append("</bind>");
		return buf.toString();
	}
}
