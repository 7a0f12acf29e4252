// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The {@code <x xmlns='http://jabber.org/protocol/muc#user'>} extension: an invitation or an
 * occupant item.
 */
public class MUCUser implements PacketExtension {

	public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

	private Invite invite;
	private Item item;
	private String password;

	public String getElementName() {
		return "x";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public Invite getInvite() {
		return invite;
	}

	public void setInvite(Invite invite) {
		this.invite = invite;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<x xmlns=\"").append(NAMESPACE).append("\">");
		if (invite != null) {
			buf.append(invite.toXML());
		}
		if (item != null) {
			buf.append(item.toXML());
		}
		if (password != null) {
			buf.append("<password>").append(StringUtils.escapeForXML(password)).append("</password>");
		}
		buf.append("</x>");
		return buf.toString();
	}

	/** An invitation: who invites, and why. */
	public static class Invite {
		private String from;
		private String to;
		private String reason;

		public String getFrom() {
			return from;
		}

		public void setFrom(String from) {
			this.from = from;
		}

		public void setTo(String to) {
			this.to = to;
		}

		public String getReason() {
			return reason;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder("<invite");
			if (from != null) {
				buf.append(" from=\"").append(StringUtils.escapeForXML(from)).append("\"");
			}
			if (to != null) {
				buf.append(" to=\"").append(StringUtils.escapeForXML(to)).append("\"");
			}
			buf.append(">");
			if (reason != null) {
				buf.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
			}
			buf.append("</invite>");
			return buf.toString();
		}
	}

	/** An occupant's affiliation, role, real jid and nick. */
	public static class Item {
		private final String affiliation;
		private final String role;
		private String jid;
		private String nick;

		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public String getRole() {
			return role;
		}

		public void setJid(String jid) {
			this.jid = jid;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder("<item");
			if (affiliation != null) {
				buf.append(" affiliation=\"").append(affiliation).append("\"");
			}
			if (role != null) {
				buf.append(" role=\"").append(role).append("\"");
			}
			if (jid != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(jid)).append("\"");
			}
			if (nick != null) {
				buf.append(" nick=\"").append(StringUtils.escapeForXML(nick)).append("\"");
			}
			buf.append("/>");
			return buf.toString();
		}
	}

	/** The library's own parser (invite with reason, item, password); the app registers its own. */
	public static class Provider implements PacketExtensionProvider {
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			MUCUser mucUser = new MUCUser();
			int depth = parser.getDepth();
			while (PacketParserUtils.nextChild(parser, depth)) {
				String name = parser.getName();
				if (name.equals("invite")) {
					Invite invite = new Invite();
					invite.setFrom(parser.getAttributeValue("", "from"));
					invite.setTo(parser.getAttributeValue("", "to"));
					int d = parser.getDepth();
					while (true) {
						int ev = parser.next();
						if (ev == XmlPullParser.END_DOCUMENT || (ev == XmlPullParser.END_TAG && parser.getDepth() == d)) {
							break;
						}
						if (ev == XmlPullParser.START_TAG && parser.getName().equals("reason")) {
							invite.setReason(PacketParserUtils.readText(parser));
						}
					}
					mucUser.setInvite(invite);
				} else if (name.equals("item")) {
					Item item = new Item(parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "role"));
					item.setJid(parser.getAttributeValue("", "jid"));
					item.setNick(parser.getAttributeValue("", "nick"));
					// The item's actor and reason children are skipped here, whereas Smack's
					// MUCUser parser reads them into the item.
					PacketParserUtils.skip(parser);
					mucUser.setItem(item);
				} else if (name.equals("password")) {
					mucUser.setPassword(PacketParserUtils.readText(parser));
				} else {
					// Status, decline, destroy and any other child are dropped here, whereas
					// Smack's MUCUser parser keeps status, decline and destroy on the extension.
					PacketParserUtils.skip(parser);
				}
			}
			return mucUser;
		}
	}
}
