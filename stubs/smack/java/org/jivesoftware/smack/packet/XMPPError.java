// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A stanza error: the legacy numeric code, the type and the condition (the name of the child
 * element in urn:ietf:params:xml:ns:xmpp-stanzas, custom names included), plus an optional text.
 *
 * Wire form: {@code <error code='403' type='auth'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>
 * <text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>...</text></error>}.
 */
public class XMPPError {

	public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

	private int code;
	private String type;
	private String condition;
	private String message;

	public XMPPError(int code, String type, String condition, String message) {
		this.code = code;
		this.type = type;
		this.condition = condition;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getCondition() {
		return condition;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<error");
		if (code != 0) {
			buf.append(" code=\"").append(code).append("\"");
		}
		if (type != null) {
			buf.append(" type=\"").append(type).append("\"");
		}
		buf.append(">");
		if (condition != null) {
			buf.append("<").append(condition).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
		}
		if (message != null) {
			buf.append("<text xmlns=\"").append(NAMESPACE).append("\">")
					.append(StringUtils.escapeForXML(message)).append("</text>");
		}
		buf.append("</error>");
		return buf.toString();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		if (condition != null) {
			buf.append(condition);
		}
		buf.append("(").append(code).append(")");
		if (message != null) {
			buf.append(" ").append(message);
		}
		return buf.toString();
	}
}
