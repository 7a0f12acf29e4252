// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * A roster IQ (jabber:iq:roster) with its items and the roster version.
 *
 * Item wire form: {@code <item jid='' name='' subscription='both' ask='subscribe' mobile='' telephone=''
 * itemtop=''><group>..</group></item>}: the app's extras {@code mobile}, {@code telephone} and
 * {@code itemtop} (getItemTop) are attributes like the standard ones. pinYin, headPinYin and
 * tmpGroup are local only (from the app's database) and are never written.
 */
public class RosterPacket extends IQ {

	private final List<Item> rosterItems = new ArrayList<Item>();
	private String version;

	public void addRosterItem(Item item) {
		synchronized (rosterItems) {
			rosterItems.add(item);
		}
	}

	public Collection<Item> getRosterItems() {
		synchronized (rosterItems) {
			return new ArrayList<Item>(rosterItems);
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\"");
		if (version != null) {
			buf.append(" ver=\"").append(StringUtils.escapeForXML(version)).append("\"");
		}
		buf.append(">");
		synchronized (rosterItems) {
			for (Item item : rosterItems) {
				buf.append(item.toXML());
			}
		}
		buf.append("</query>");
		return buf.toString();
	}

	/**
	 * One roster entry. subscription and ask are kept as the strings of the wire.
	 */
	public static class Item {

		private String user;
		private String name;
		private String mobile;
		private String telephone;
		private String itemTop;
		private String subscription;
		private String ask;
		private String tmpGroup;
		private String pinYin;
		private String headPinYin;
		private final List<String> groupNames = new ArrayList<String>();

		public Item(String user, String name) {
			this.user = user == null ? null : user.toLowerCase();
			this.name = name;
		}

		public Item(String user, String name, String mobile, String telephone, String itemTop) {
			this(user, name);
			this.mobile = mobile;
			this.telephone = telephone;
			this.itemTop = itemTop;
		}

		public Item(String user, String name, String mobile, String telephone, String itemTop,
				String tmpGroup, String pinYin, String headPinYin) {
			this(user, name, mobile, telephone, itemTop);
			this.tmpGroup = tmpGroup;
			this.pinYin = pinYin;
			this.headPinYin = headPinYin;
		}

		public String getUser() {
			return user;
		}

		public String getName() {
			return name;
		}

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public String getTelephone() {
			return telephone;
		}

		public void setTelephone(String telephone) {
			this.telephone = telephone;
		}

		public String getItemTop() {
			return itemTop;
		}

		public void setItemTop(String itemTop) {
			this.itemTop = itemTop;
		}

		public String getSubscription() {
			return subscription;
		}

		public void setSubscription(String subscription) {
			this.subscription = subscription;
		}

		public String getAsk() {
			return ask;
		}

		public void setAsk(String ask) {
			this.ask = ask;
		}

		public String getTmpGroup() {
			return tmpGroup;
		}

		public String getPinYin() {
			return pinYin;
		}

		public String getHeadPinYin() {
			return headPinYin;
		}

		public ItemType getItemType() {
			if (subscription == null) {
				return null;
			}
			try {
				return ItemType.valueOf(subscription);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		public List<String> getGroupNames() {
			synchronized (groupNames) {
				return new ArrayList<String>(groupNames);
			}
		}

		public void addGroupName(String groupName) {
			synchronized (groupNames) {
				if (!groupNames.contains(groupName)) {
					groupNames.add(groupName);
				}
			}
		}

		public String toXML() {
			StringBuilder buf = new StringBuilder("<item jid=\"").append(StringUtils.escapeForXML(user)).append("\"");
			attr(buf, "name", name);
			attr(buf, "subscription", subscription);
			attr(buf, "ask", ask);
			attr(buf, "mobile", mobile);
			attr(buf, "telephone", telephone);
			attr(buf, "itemtop", itemTop);
			buf.append(">");
			synchronized (groupNames) {
				for (String g : groupNames) {
					buf.append("<group>").append(StringUtils.escapeForXML(g)).append("</group>");
				}
			}
			buf.append("</item>");
			return buf.toString();
		}

		private static void attr(StringBuilder buf, String n, String v) {
			if (v != null) {
				buf.append(" ").append(n).append("=\"").append(StringUtils.escapeForXML(v)).append("\"");
			}
		}
	}

	/** The subscription states. */
	public enum ItemType {
		none, to, from, both, remove
	}
}
