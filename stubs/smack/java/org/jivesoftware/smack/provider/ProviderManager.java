// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The process-wide table of IQ and extension providers, keyed by (element name, namespace). A
 * provider is either an {@link IQProvider} / {@link PacketExtensionProvider} instance or a bean
 * class (an IQ / extension class with a public no-argument constructor): each child element
 * {@code <foo>text</foo>} of a bean is given to its setter {@code setFoo} (name compared without
 * case; String, int, long and boolean setters). The last registration of a key wins.
 *
 * Registered by the library itself:
 * <ul>
 * <li>bind / urn:ietf:params:xml:ns:xmpp-bind, query / jabber:iq:roster, vCard / vcard-temp,
 * x / http://jabber.org/protocol/muc#user (the app replaces the last one with its own);</li>
 * <li>the app's reply IQs that the app registers no parser for, as beans, by class name:
 * query / net263:get:conferenceinfo (EmConferenceinfo), query / net263:get:mtpyinfo (EmMtpyInfo),
 * and, with namespaces chosen here because none is known, query / net263:sip:registration
 * (EmSipRegistration) and query / net263:resource:management (EmResourceManagement). A class that is
 * not present is skipped.</li>
 * </ul>
 */
public class ProviderManager {

	private static ProviderManager instance;

	private final Map<String, Object> iqProviders = new ConcurrentHashMap<String, Object>();
	private final Map<String, Object> extensionProviders = new ConcurrentHashMap<String, Object>();

	public static synchronized ProviderManager getInstance() {
		if (instance == null) {
			instance = new ProviderManager();
		}
		return instance;
	}

	private ProviderManager() {
		addIQProvider("bind", "urn:ietf:params:xml:ns:xmpp-bind", new PacketParserUtils.BindProvider());
		addIQProvider("query", "jabber:iq:roster", new PacketParserUtils.RosterProvider());
		addIQProvider("vCard", "vcard-temp", new VCard.Provider());
		addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUser.Provider());
		addBean("query", "net263:get:conferenceinfo", "com.em.mobile.packet.EmConferenceinfo");
		addBean("query", "net263:get:mtpyinfo", "com.em.mobile.packet.EmMtpyInfo");
		addBean("query", "net263:sip:registration", "com.em.mobile.packet.EmSipRegistration");
		addBean("query", "net263:resource:management", "com.em.mobile.packet.EmResourceManagement");
	}

	private void addBean(String elementName, String namespace, String className) {
		try {
			addIQProvider(elementName, namespace, Class.forName(className));
		} catch (Throwable e) {
			// class not in this build
		}
	}

	private static String key(String elementName, String namespace) {
		return elementName + "\u0000" + namespace;
	}

	public void addIQProvider(String elementName, String namespace, Object provider) {
		if (!(provider instanceof IQProvider || provider instanceof Class)) {
			throw new IllegalArgumentException("Provider must be an IQProvider or a Class instance.");
		}
		iqProviders.put(key(elementName, namespace), provider);
	}

	public Object getIQProvider(String elementName, String namespace) {
		return iqProviders.get(key(elementName, namespace));
	}

	public void removeIQProvider(String elementName, String namespace) {
		iqProviders.remove(key(elementName, namespace));
	}

	public void addExtensionProvider(String elementName, String namespace, Object provider) {
		if (!(provider instanceof PacketExtensionProvider || provider instanceof Class)) {
			throw new IllegalArgumentException("Provider must be a PacketExtensionProvider or a Class instance.");
		}
		extensionProviders.put(key(elementName, namespace), provider);
	}

	public Object getExtensionProvider(String elementName, String namespace) {
		return extensionProviders.get(key(elementName, namespace));
	}
}
