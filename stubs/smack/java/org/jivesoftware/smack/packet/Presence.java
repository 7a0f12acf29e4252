// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A presence stanza.
 *
 * Wire form: {@code <presence id to from [type] [sign='..'] [version='..'] [nomessage='true']>
 * <status/><priority/><show/></presence>}. The app's extras are attributes of {@code <presence>},
 * like the scalar extras of {@link Message}: {@code sign} (the user's signature text),
 * {@code version} (client version) and {@code nomessage} (written only when true). The type is left
 * out for available, show is left out for the available mode.
 */
public class Presence extends Packet {

	private Type type = Type.available;
	private String status = null;
	private int priority = Integer.MIN_VALUE;
	private Mode mode = null;
	private String sign = null;
	private String version = null;
	private boolean noMessage = false;

	public Presence(Type type) {
		setType(type);
	}

	public Presence(Type type, String status, int priority, Mode mode) {
		setType(type);
		this.status = status;
		this.priority = priority;
		this.mode = mode;
	}

	public Presence(Type type, String status, int priority, Mode mode, String sign) {
		this(type, status, priority, mode);
		this.sign = sign;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		if (type == null) {
			throw new NullPointerException("Type cannot be null");
		}
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setNoMessage(boolean noMessage) {
		this.noMessage = noMessage;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder("<presence");
		buf.append(addressAttributes());
		if (type != Type.available) {
			buf.append(" type=\"").append(type).append("\"");
		}
		if (sign != null) {
			buf.append(" sign=\"").append(StringUtils.escapeForXML(sign)).append("\"");
		}
		if (version != null) {
			buf.append(" version=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		if (noMessage) {
			buf.append(" nomessage=\"true\"");
		}
		buf.append(">");
		if (status != null) {
			buf.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
		}
		if (priority != Integer.MIN_VALUE) {
			buf.append("<priority>").append(priority).append("</priority>");
		}
		if (mode != null && mode != Mode.available) {
			buf.append("<show>").append(mode).append("</show>");
		}
		buf.append(getExtensionsXML());
		XMPPError error = getError();
		if (error != null) {
			buf.append(error.toXML());
		}
		buf.append("</presence>");
		return buf.toString();
	}

	/** Presence types, in Smack's order (ordinals are exported by the app). */
	public enum Type {
		available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
	}

	/** Presence modes, in Smack's order (ordinals are exported by the app). */
	public enum Mode {
		chat, available, away, xa, dnd
	}
}
