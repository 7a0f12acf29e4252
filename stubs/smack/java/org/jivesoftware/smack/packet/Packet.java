// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Base of every stanza: id, to, from, error and the attached extensions.
 */
public abstract class Packet {

	private static final String PREFIX = StringUtils.randomString(5) + "-";
	private static final AtomicLong counter = new AtomicLong();

	private String packetID = null;
	private String to = null;
	private String from = null;
	private XMPPError error = null;
	private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

	public static String nextID() {
		return PREFIX + counter.getAndIncrement();
	}

	public String getPacketID() {
		if (packetID == null) {
			packetID = nextID();
		}
		return packetID;
	}

	public void setPacketID(String packetID) {
		this.packetID = packetID;
	}

	/** The id as it is now, without making one. */
	String rawPacketID() {
		return packetID;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	public PacketExtension getExtension(String elementName, String namespace) {
		for (PacketExtension ext : extensions) {
			if ((elementName == null || elementName.equals(ext.getElementName()))
					&& namespace != null && namespace.equals(ext.getNamespace())) {
				return ext;
			}
		}
		return null;
	}

	public void addExtension(PacketExtension extension) {
		if (extension != null) {
			extensions.add(extension);
		}
	}

	public abstract String toXML();

	/** The id, to and from attributes, each with a leading space. */
	protected String addressAttributes() {
		StringBuilder buf = new StringBuilder();
		if (getPacketID() != null) {
			buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
		}
		if (getTo() != null) {
			buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
		}
		if (getFrom() != null) {
			buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
		}
		return buf.toString();
	}

	/** The XML of every extension, in order. */
	protected String getExtensionsXML() {
		StringBuilder buf = new StringBuilder();
		for (PacketExtension ext : extensions) {
			String xml = ext.toXML();
			if (xml != null) {
				buf.append(xml);
			}
		}
		return buf.toString();
	}
}
