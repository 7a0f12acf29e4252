/*
 * Builds EMGroup requests on an unconnected XMPPConnection whose user is set by hand, serialises
 * each with toXML and reads the result back with the JDK's DOM parser. Parsing fails on any
 * unescaped markup, so the asserted attributes and text prove both the addressing and that names
 * holding ampersands, quotes and angle brackets come back unchanged. The packet helper fixes group
 * 7001 and an admin name full of such characters; each test then sets the fields its request kind
 * reads.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;

import com.em.mobile.packet.EMGroup;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.w3c.dom.Element;

/** The group requests as the app writes them (protocol §2.15-2.16): addressing, and names with XML's own characters. */
public class EMGroupPacketTest {

	private static EMGroup packet(EMGroup.GroupInfoType type) {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", 5222, "chat.example"));
		// The sender's local part, alice#corp.example, without domain or resource, ends up after
		// "::" in the from address.
		c.setUser("alice#corp.example@chat.example/android");
		EMGroup g = new EMGroup(c, "7001");
		g.setGroupInfoType(type);
		// The admin name goes into the from address before "::", so it must survive attribute
		// escaping.
		g.invitation.GroupAdminName = "O'Neil & <Ann>";
		return g;
	}

	private static Element parse(EMGroup g) throws Exception {
		// A DOM parse throws on malformed XML, so unescaped text from toXML fails the test at this
		// call.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(g.toXML().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	private static Element child(Element e, String name) {
		// Gives the first descendant with that tag at any depth, or null when there is none.
		return (Element) e.getElementsByTagName(name).item(0);
	}

	@Test
	public void renameAndNoticeGoFromTheMembersCardWithTheirTextIntact() throws Exception {
		EMGroup rename = packet(EMGroup.GroupInfoType.SETGROUPNAME);
		rename.invitation.GroupName = "R&D 'core' <night>";
		Element iq = parse(rename);
		assertEquals("set", iq.getAttribute("type"));
		assertEquals("7001@group.chat.example", iq.getAttribute("to"));
		assertEquals("7001@group.chat.example/O'Neil & <Ann>::alice#corp.example", iq.getAttribute("from"));
		Element q = child(iq, "query");
		assertEquals("configuration", q.getAttribute("action"));
		assertEquals("set", q.getAttribute("operate"));
		assertEquals("R&D 'core' <night>", child(q, "value").getTextContent());

		EMGroup notice = packet(EMGroup.GroupInfoType.MODIFY);
		notice.setPublicText("a < b & c");
		q = child(parse(notice), "query");
		assertEquals("modify", q.getAttribute("operate"));
		// A notice change is a modify on the field group#public, with the text in its value.
		assertEquals("group#public", child(q, "field").getAttribute("var"));
		assertEquals("a < b & c", child(q, "value").getTextContent());
	}

	@Test
	public void addAndRemoveNameTheMemberAndRemoveAddressesIt() throws Exception {
		EMGroup add = packet(EMGroup.GroupInfoType.ADD);
		add.invitation.InviteeJid = "bob#corp.example@chat.example";
		add.invitation.InviteeNick = "Bob 'B' Wang";
		add.invitation.GroupName = "R&D";
		Element iq = parse(add);
		assertEquals("7001@group.chat.example", iq.getAttribute("to"));
		Element q = child(iq, "query");
		assertEquals("invite", q.getAttribute("action"));
		assertEquals("bob#corp.example@chat.example", child(q, "item").getAttribute("jid"));
		assertEquals("subscribe", child(q, "item").getAttribute("subscription"));
		assertEquals("Bob 'B' Wang", child(q, "item").getAttribute("nick"));
		assertEquals("R&D", child(q, "group").getAttribute("name"));

		EMGroup remove = packet(EMGroup.GroupInfoType.REMOVE);
		remove.invitation.InviteeJid = "bob#corp.example@chat.example";
		remove.invitation.InviteeNick = "Bob 'B' Wang";
		remove.invitation.GroupName = "R&D";
		iq = parse(remove);
		// Remove addresses the removed member: group address, nothing between "/" and "::", then
		// the invitee's full jid.
		assertEquals("7001@group.chat.example/::bob#corp.example@chat.example", iq.getAttribute("to"));
		assertEquals("7001@group.chat.example/O'Neil & <Ann>::alice#corp.example", iq.getAttribute("from"));
		q = child(iq, "query");
		assertEquals("remove", q.getAttribute("action"));
		assertEquals("unsubscribe", child(q, "item").getAttribute("subscription"));
		assertEquals("Bob 'B' Wang", child(q, "item").getAttribute("nick"));
		assertEquals("R&D", child(q, "group").getAttribute("name"));
	}
}
