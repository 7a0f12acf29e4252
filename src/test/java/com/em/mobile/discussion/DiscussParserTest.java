/*
 * Feeds hand-written discussion query XML straight into the app's nested discussion parser and
 * checks the EMDiscuss it returns for the invite, quit, topic, detail and list namespaces. The
 * parse helper reaches the parser by reflection, builds a namespace-aware pull parser, steps it
 * onto the root query element and hands it over, as a connection would for an incoming IQ child.
 * No connection or network is involved; Robolectric supplies the Android Xml class.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.EmNetManager;

import java.io.StringReader;
import java.lang.reflect.Constructor;

import org.jivesoftware.smack.provider.IQProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The rules of the app's discussion parser that the pushes, the list and the detail rest on. */
@RunWith(RobolectricTestRunner.class)
public class DiscussParserTest {

	private static EMDiscuss parse(String query) throws Exception {
		// The parser is an inner class of EmNetManager, so it is looked up by its binary name, and
		// its constructor takes the outer instance as its first parameter.
		Class<?> c = Class.forName(EmNetManager.class.getName() + "$DiscussParser");
		Constructor<?> k = c.getDeclaredConstructor(EmNetManager.class);
		k.setAccessible(true);
		// Null is passed as the outer instance; the cast to Object makes it one argument rather
		// than a null varargs array, so parsing here must not touch the outer manager.
		IQProvider p = (IQProvider) k.newInstance((Object) null);
		XmlPullParser x = Xml.newPullParser();
		// Namespace processing is on so that the query element's xmlns, which selects the
		// discussion kind, is visible to the parser.
		x.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		x.setInput(new StringReader(query));
		// next() moves from START_DOCUMENT onto the query start tag, the position a smack
		// IQProvider's parseIQ is given.
		x.next();
		return (EMDiscuss) p.parseIQ(x);
	}

	@Test
	public void pushesGiveTheirKindGuidTopicAndMembers() throws Exception {
		EMDiscuss inv = parse("<query xmlns='net263:discussion:invite'><guid>g1</guid><topic>Plan</topic><users>"
				+ "<item jid='a#c.example@chat.example' nick='A'/><item jid='b#c.example@chat.example' nick='B'/></users></query>");
		assertEquals(EMDiscuss.DiscussInfoType.INVITE, inv.getEmDiscussType());
		assertEquals("g1", inv.getGUID());
		assertEquals("Plan", inv.getTopic());
		assertEquals(2, inv.getMemberList().size());
		// The invite's guid is copied onto each member; here it is checked on the second one.
		assertEquals("g1", inv.getMemberList().get(1).getGuid());
		assertEquals("b#c.example@chat.example", inv.getMemberList().get(1).getJid());

		EMDiscuss quit = parse("<query xmlns='net263:discussion:quit'><guid>g1</guid><item jid='b#c.example@chat.example' nick='B'/></query>");
		assertEquals(EMDiscuss.DiscussInfoType.QUIT, quit.getEmDiscussType());
		assertEquals("g1", quit.getGUID());
		// A quit names the leaving member in a bare item, read back through the item list rather
		// than the member list.
		assertEquals("b#c.example@chat.example", quit.getItemList().get(0).getQuitJid());
		assertEquals("B", quit.getItemList().get(0).getQuitNick());

		// A topic push wraps guid and topic in an item, so they come back as one entry of the item
		// list, not on the top level.
		EMDiscuss topic = parse("<query xmlns='net263:discussion:topic'><item><guid>g1</guid><topic>New</topic><version>3</version><users/></item></query>");
		assertEquals(EMDiscuss.DiscussInfoType.TOPIC, topic.getEmDiscussType());
		assertEquals(1, topic.getItemList().size());
		assertEquals("g1", topic.getItemList().get(0).getGuid());
		assertEquals("New", topic.getItemList().get(0).getTopic());
	}

	@Test
	public void detailMarksTheCreatorAsOwnerAndListKeepsEveryItem() throws Exception {
		EMDiscuss detail = parse("<query xmlns='net263:discussion:detail'><guid>g1</guid><usernum>2</usernum><version>1</version>"
				+ "<topic>Plan</topic><recvflag></recvflag><jointime>5</jointime><creator jid='b#c.example' nick='B'/><createtime>4</createtime>"
				+ "<lastmsgtime>6</lastmsgtime><users><item jid='a#c.example' nick='A'/><item jid='b#c.example' nick='B'/></users></query>");
		assertEquals(EMDiscuss.DiscussInfoType.DETAIL, detail.getEmDiscussType());
		EMDiscuss.Item it = detail.getItemList().get(0);
		assertEquals(1, detail.getItemList().size());
		assertEquals("g1", it.getGuid());
		assertEquals(2, it.getUsernum());
		assertEquals("an empty flag is left at receive", Integer.valueOf(0), it.getRecvflag());
		// The creator b is matched against each member's jid: a gets member, b gets owner.
		assertEquals("member", it.getMemberList().get(0).getOwnerid());
		assertEquals("owner", it.getMemberList().get(1).getOwnerid());

		EMDiscuss list = parse("<query xmlns='net263:discussion:list'>"
				+ "<item><guid>g1</guid><usernum>3</usernum><topic>One</topic><recvflag>2</recvflag><creator jid='a#c.example' nick='A'/></item>"
				+ "<item><guid>g2</guid><usernum>2</usernum><topic>Two</topic><recvflag>0</recvflag></item></query>");
		assertEquals(EMDiscuss.DiscussInfoType.LIST, list.getEmDiscussType());
		assertEquals(2, list.getItemList().size());
		assertEquals("One", list.getItemList().get(0).getTopic());
		assertEquals(Integer.valueOf(2), list.getItemList().get(0).getRecvflag());
		assertEquals("a#c.example", list.getItemList().get(0).getCreatorJid());
		assertEquals("g2", list.getItemList().get(1).getGuid());
		// The second item has no creator element, so its creator jid stays null rather than
		// carrying over from the first item.
		assertNull(list.getItemList().get(1).getCreatorJid());
	}
}
