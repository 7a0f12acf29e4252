// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.Echodata;
import org.jivesoftware.smack.packet.EmButton;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Turns stanzas into packets. Every parse method starts on the element's START_TAG and ends on its
 * END_TAG.
 */
public class PacketParserUtils {

	private PacketParserUtils() {
	}

	/**
	 * Parses a {@code <message>} with its extras (see {@link Message}) and extensions.
	 */
	public static Packet parseMessage(XmlPullParser parser, Connection connection) throws Exception {
		Message message = new Message();
		int depth = parser.getDepth();
		String id = parser.getAttributeValue("", "id");
		if (id != null) {
			message.setPacketID(id);
		}
		message.setTo(parser.getAttributeValue("", "to"));
		message.setFrom(parser.getAttributeValue("", "from"));
		message.setType(Message.Type.fromString(parser.getAttributeValue("", "type")));
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String name = parser.getAttributeName(i);
			if (name.equals("id") || name.equals("to") || name.equals("from") || name.equals("type")) {
				continue;
			}
			message.setExtraAttribute(name, parser.getAttributeValue(i));
		}
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (name.equals("subject")) {
				String s = readText(parser);
				// Only the first subject and the first body are kept, whatever their xml:lang,
				// unlike Smack 3.x, whose Message keeps further subjects and bodies per language.
				if (message.getSubject() == null) {
					message.setSubject(s);
				}
			} else if (name.equals("body")) {
				String s = readText(parser);
				if (message.getBody() == null) {
					message.setBody(s);
				}
			} else if (name.equals("thread")) {
				message.setThread(readText(parser));
			} else if (name.equals("error")) {
				message.setError(parseError(parser));
			} else if (name.equals("echodata")) {
				message.setEchodata(parseEchodata(parser));
			} else if (name.equals("buttons")) {
				message.buttonList = parseButtons(parser);
			} else {
				Object provider = ProviderManager.getInstance().getExtensionProvider(name, ns);
				if (provider != null) {
					message.addExtension(parseExtension(provider, parser));
					if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
						break;
					}
				} else if (parser.getAttributeCount() == 0) {
					// an extra written as a child element instead of an attribute
					message.setExtraAttribute(name, readText(parser));
				} else {
					// A child with attributes and no registered provider is dropped, and one with
					// no attributes becomes an extra, unlike Smack, which keeps any unknown child
					// as a DefaultPacketExtension on the message.
					skip(parser);
				}
			}
		}
		return message;
	}

	/**
	 * Parses every {@code <message>} inside the current element (for example
	 * {@code <query xmlns='net263:get:message'>}), up to that element's END_TAG.
	 */
	public static List<Message> parseMessages(XmlPullParser parser, Connection connection) throws Exception {
		List<Message> list = new ArrayList<Message>();
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (event == XmlPullParser.END_TAG && parser.getDepth() <= depth) {
				break;
			}
			if (event == XmlPullParser.START_TAG && parser.getName().equals("message")) {
				list.add((Message) parseMessage(parser, connection));
			}
		}
		return list;
	}

	public static List<Message> parseMessages(XmlPullParser parser) throws Exception {
		return parseMessages(parser, null);
	}

	/**
	 * Parses a {@code <presence>} with its extras (see {@link Presence}) and extensions.
	 */
	public static Presence parsePresence(XmlPullParser parser) throws Exception {
		Presence.Type type = Presence.Type.available;
		String typeString = parser.getAttributeValue("", "type");
		if (typeString != null && typeString.length() > 0) {
			try {
				type = Presence.Type.valueOf(typeString);
			} catch (IllegalArgumentException e) {
				type = Presence.Type.available;
			}
		}
		Presence presence = new Presence(type);
		int depth = parser.getDepth();
		String id = parser.getAttributeValue("", "id");
		if (id != null) {
			presence.setPacketID(id);
		}
		presence.setTo(parser.getAttributeValue("", "to"));
		presence.setFrom(parser.getAttributeValue("", "from"));
		presence.setSign(parser.getAttributeValue("", "sign"));
		presence.setVersion(parser.getAttributeValue("", "version"));
		String noMessage = parser.getAttributeValue("", "nomessage");
		presence.setNoMessage("true".equalsIgnoreCase(noMessage) || "1".equals(noMessage));
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (name.equals("status")) {
				presence.setStatus(readText(parser));
			} else if (name.equals("priority")) {
				try {
					presence.setPriority(Integer.parseInt(readText(parser).trim()));
				} catch (NumberFormatException e) {
					// left unset
				}
			} else if (name.equals("show")) {
				String mode = readText(parser).trim();
				try {
					presence.setMode(Presence.Mode.valueOf(mode));
				} catch (IllegalArgumentException e) {
					presence.setMode(Presence.Mode.available);
				}
			} else if (name.equals("error")) {
				presence.setError(parseError(parser));
			} else if (name.equals("sign") && presence.getSign() == null) {
				presence.setSign(readText(parser));
			} else if (name.equals("version") && presence.getVersion() == null) {
				presence.setVersion(readText(parser));
			} else {
				Object provider = ProviderManager.getInstance().getExtensionProvider(name, ns);
				if (provider != null) {
					presence.addExtension(parseExtension(provider, parser));
					if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
						break;
					}
				} else {
					// As in parseMessage, an unknown child is dropped here, where Smack would keep
					// it as a DefaultPacketExtension.
					skip(parser);
				}
			}
		}
		return presence;
	}

	/**
	 * Parses an {@code <iq>}: the child goes to the provider registered for its (name, namespace),
	 * then id, to, from, type and error are set on the result. A result or error with no provider
	 * becomes a plain IQ. A get or set with no provider is answered by the library (a ping with a
	 * result, anything else with feature-not-implemented) and null is returned.
	 */
	public static IQ parseIQ(XmlPullParser parser, Connection connection) throws Exception {
		int depth = parser.getDepth();
		String id = parser.getAttributeValue("", "id");
		String to = parser.getAttributeValue("", "to");
		String from = parser.getAttributeValue("", "from");
		IQ.Type type = IQ.Type.fromString(parser.getAttributeValue("", "type"));
		if (type == null) {
			type = IQ.Type.GET;
		}
		IQ iq = null;
		XMPPError error = null;
		String childName = null;
		String childNs = null;
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			String ns = parser.getNamespace();
			if (name.equals("error")) {
				error = parseError(parser);
			} else if (iq == null && childName == null) {
				childName = name;
				childNs = ns;
				Object provider = ProviderManager.getInstance().getIQProvider(name, ns);
				if (provider instanceof IQProvider) {
					iq = ((IQProvider) provider).parseIQ(parser);
				} else if (provider instanceof Class) {
					iq = (IQ) parseBean((Class<?>) provider, parser);
				} else {
					skip(parser);
				}
				// a provider that read on up to the end of the iq
				if (parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				}
			} else {
				skip(parser);
			}
		}
		if (iq == null) {
			if (type == IQ.Type.GET || type == IQ.Type.SET) {
				if (connection != null) {
					IQ request = new PlainIQ();
					request.setPacketID(id);
					request.setTo(to);
					request.setFrom(from);
					request.setType(type);
					if ("ping".equals(childName) && "urn:xmpp:ping".equals(childNs)) {
						connection.sendPacket(IQ.createResultIQ(request));
					} else {
						connection.sendPacket(IQ.createErrorResponse(request,
								new XMPPError(501, "cancel", "feature-not-implemented", null)));
					}
				}
				return null;
			}
			iq = new PlainIQ();
		}
		iq.setPacketID(id);
		iq.setTo(to);
		iq.setFrom(from);
		iq.setType(type);
		iq.setError(error);
		return iq;
	}

	/** An IQ with no child of its own. */
	static class PlainIQ extends IQ {
		@Override
		public String getChildElementXML() {
			return null;
		}
	}

	/**
	 * Parses {@code <error code type><condition xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/><text/></error>}.
	 * A missing code is taken from the condition's legacy number.
	 */
	public static XMPPError parseError(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		int code = 0;
		String codeString = parser.getAttributeValue("", "code");
		if (codeString != null) {
			try {
				code = Integer.parseInt(codeString.trim());
			} catch (NumberFormatException e) {
				code = 0;
			}
		}
		String type = parser.getAttributeValue("", "type");
		String condition = null;
		String text = null;
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			if (name.equals("text")) {
				text = readText(parser);
			} else {
				if (condition == null || XMPPError.NAMESPACE.equals(parser.getNamespace())) {
					condition = name;
				}
				skip(parser);
			}
		}
		if (code == 0 && condition != null) {
			code = legacyCode(condition);
		}
		return new XMPPError(code, type, condition, text);
	}

	/**
	 * Moves the parser to the next child start tag of the element at depth; false at that element's
	 * end tag or the end of the document.
	 */
	public static boolean nextChild(XmlPullParser parser, int depth) throws Exception {
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT || (event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				return false;
			}
			if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				return true;
			}
		}
	}

	private static int legacyCode(String condition) {
		String[][] codes = { { "bad-request", "400" }, { "not-authorized", "401" }, { "payment-required", "402" },
				{ "forbidden", "403" }, { "item-not-found", "404" }, { "not-allowed", "405" },
				{ "not-acceptable", "406" }, { "registration-required", "407" }, { "conflict", "409" },
				{ "internal-server-error", "500" }, { "feature-not-implemented", "501" },
				{ "service-unavailable", "503" }, { "remote-server-timeout", "504" } };
		for (String[] c : codes) {
			if (c[0].equals(condition)) {
				return Integer.parseInt(c[1]);
			}
		}
		return 0;
	}

	private static PacketExtension parseExtension(Object provider, XmlPullParser parser) throws Exception {
		if (provider instanceof PacketExtensionProvider) {
			return ((PacketExtensionProvider) provider).parseExtension(parser);
		}
		Object bean = parseBean((Class<?>) provider, parser);
		return bean instanceof PacketExtension ? (PacketExtension) bean : null;
	}

	/**
	 * Makes an instance of a bean class and gives the text of each child element to the setter of
	 * the same name (compared without case).
	 */
	public static Object parseBean(Class<?> beanClass, XmlPullParser parser) throws Exception {
		Object bean = beanClass.newInstance();
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			String name = parser.getName();
			String text = readText(parser);
			// The setter is matched to the child's name without regard to case. Only String, int,
			// long and boolean values are set, and a number that fails to parse leaves the field
			// as it was. Smack's introspection instead matches the bean property with the name's
			// first letter capitalised, and also decodes float, double and Class values.
			Method setter = findSetter(beanClass, name);
			if (setter == null) {
				continue;
			}
			Class<?> t = setter.getParameterTypes()[0];
			try {
				if (t == String.class) {
					setter.invoke(bean, text);
				} else if (t == int.class || t == Integer.class) {
					setter.invoke(bean, Integer.valueOf(text.trim()));
				} else if (t == long.class || t == Long.class) {
					setter.invoke(bean, Long.valueOf(text.trim()));
				} else if (t == boolean.class || t == Boolean.class) {
					setter.invoke(bean, Boolean.valueOf("true".equalsIgnoreCase(text.trim()) || "1".equals(text.trim())));
				}
			} catch (NumberFormatException e) {
				// value left unset
			}
		}
		return bean;
	}

	private static Method findSetter(Class<?> beanClass, String name) {
		String wanted = "set" + name;
		for (Method m : beanClass.getMethods()) {
			if (m.getParameterTypes().length != 1 || !m.getName().equalsIgnoreCase(wanted)) {
				continue;
			}
			Class<?> t = m.getParameterTypes()[0];
			if (t == String.class || t == int.class || t == Integer.class || t == long.class || t == Long.class
					|| t == boolean.class || t == Boolean.class) {
				return m;
			}
		}
		return null;
	}

	private static Echodata parseEchodata(XmlPullParser parser) throws Exception {
		Echodata e = new Echodata();
		e.setComponentId(parser.getAttributeValue("", "componentid"));
		e.setNotifyUserId(parser.getAttributeValue("", "notifyuserid"));
		e.setAttendeeUserId(parser.getAttributeValue("", "attendeeuserid"));
		e.setNotifiyAuthId(parser.getAttributeValue("", "notifiyauthid"));
		e.setFunction(parser.getAttributeValue("", "function"));
		int depth = parser.getDepth();
		StringBuilder body = new StringBuilder();
		boolean bodyChild = false;
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
			if (event == XmlPullParser.TEXT && parser.getDepth() == depth) {
				body.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				String name = parser.getName().toLowerCase();
				String text = readText(parser);
				if (name.equals("componentid")) {
					e.setComponentId(text);
				} else if (name.equals("notifyuserid")) {
					e.setNotifyUserId(text);
				} else if (name.equals("attendeeuserid")) {
					e.setAttendeeUserId(text);
				} else if (name.equals("notifiyauthid")) {
					e.setNotifiyAuthId(text);
				} else if (name.equals("function")) {
					e.setFunction(text);
				} else if (name.equals("echodatabody") || name.equals("body")) {
					e.setEchodataBody(text);
					bodyChild = true;
				}
			}
		}
		if (!bodyChild) {
			String b = body.toString();
			e.setEchodataBody(b.trim().length() == 0 ? null : b);
		}
		return e;
	}

	private static List<EmButton> parseButtons(XmlPullParser parser) throws Exception {
		List<EmButton> list = new ArrayList<EmButton>();
		int depth = parser.getDepth();
		while (nextChild(parser, depth)) {
			EmButton b = new EmButton();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				setButtonField(b, parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			int bdepth = parser.getDepth();
			while (true) {
				int ev = parser.next();
				if (ev == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (ev == XmlPullParser.END_TAG && parser.getDepth() == bdepth) {
					break;
				}
				if (ev != XmlPullParser.START_TAG || parser.getDepth() != bdepth + 1) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("resource")) {
					String t = parser.getAttributeValue("", "type");
					String text = readText(parser);
					setButtonField(b, "resourcetype", t != null ? t : text);
				} else {
					setButtonField(b, name, readText(parser));
				}
			}
			list.add(b);
		}
		return list;
	}

	private static void setButtonField(EmButton b, String name, String value) {
		name = name.toLowerCase();
		if (name.equals("id")) {
			b.id = value;
		} else if (name.equals("cmd")) {
			b.cmd = value;
		} else if (name.equals("param")) {
			b.param = value;
		} else if (name.equals("name")) {
			b.name = value;
		} else if (name.equals("optype")) {
			b.optype = value;
		} else if (name.equals("outstand")) {
			b.outstand = value;
		} else if (name.equals("url")) {
			b.url = value;
		} else if (name.equals("errurl")) {
			b.errurl = value;
		} else if (name.equals("opdata")) {
			b.opdata = value;
		} else if (name.equals("uac")) {
			b.uac = value;
		} else if (name.equals("resourcetype") || name.equals("type")) {
			b.resource = new EmButton.Resource();
			b.resource.type = value;
		}
	}

	/**
	 * The text inside the current element (nested elements' text included), leaving the parser on
	 * its END_TAG.
	 */
	public static String readText(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		StringBuilder buf = new StringBuilder();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
			// Text inside nested elements is joined into the result. XmlPullParser.nextText, which
			// Smack uses for these fields, throws on a nested start tag instead.
			if (event == XmlPullParser.TEXT) {
				buf.append(parser.getText());
			}
		}
		return buf.toString();
	}

	/** Moves the parser to the END_TAG of the current element. */
	public static void skip(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
			if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				return;
			}
		}
	}

	/** jabber:iq:roster: items with their extras (see {@link RosterPacket}) and the version. */
	public static class RosterProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			RosterPacket roster = new RosterPacket();
			roster.setVersion(parser.getAttributeValue("", "ver"));
			int depth = parser.getDepth();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
					break;
				}
				if (event != XmlPullParser.START_TAG || parser.getDepth() != depth + 1 || !parser.getName().equals("item")) {
					continue;
				}
				RosterPacket.Item item = new RosterPacket.Item(parser.getAttributeValue("", "jid"),
						parser.getAttributeValue("", "name"), parser.getAttributeValue("", "mobile"),
						parser.getAttributeValue("", "telephone"), parser.getAttributeValue("", "itemtop"));
				item.setSubscription(parser.getAttributeValue("", "subscription"));
				item.setAsk(parser.getAttributeValue("", "ask"));
				int idepth = parser.getDepth();
				while (true) {
					int ev = parser.next();
					if (ev == XmlPullParser.END_DOCUMENT) {
						break;
					}
					if (ev == XmlPullParser.END_TAG && parser.getDepth() == idepth) {
						break;
					}
					if (ev == XmlPullParser.START_TAG && parser.getDepth() == idepth + 1) {
						String name = parser.getName();
						String text = readText(parser);
						if (name.equals("group")) {
							if (text.trim().length() > 0) {
								item.addGroupName(text);
							}
						} else if (name.equals("mobile") && item.getMobile() == null) {
							item.setMobile(text);
						} else if (name.equals("telephone") && item.getTelephone() == null) {
							item.setTelephone(text);
						} else if (name.equals("itemtop") && item.getItemTop() == null) {
							item.setItemTop(text);
						}
					}
				}
				roster.addRosterItem(item);
			}
			return roster;
		}
	}

	/** urn:ietf:params:xml:ns:xmpp-bind: the bound jid and the verify string (see {@link Bind}). */
	public static class BindProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			Bind bind = new Bind();
			int depth = parser.getDepth();
			while (nextChild(parser, depth)) {
				String name = parser.getName();
				if (name.equals("jid")) {
					bind.setJid(readText(parser).trim());
				} else if (name.equals("resource")) {
					bind.setResource(readText(parser).trim());
				} else if (name.equals("verify")) {
					bind.setVerifyString(readText(parser));
				} else {
					skip(parser);
				}
			}
			return bind;
		}
	}
}
