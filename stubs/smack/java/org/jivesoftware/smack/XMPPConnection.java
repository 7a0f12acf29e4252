// Stands in for the modified Smack 3.x library the app was written for (own code, written from its callers).
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.SASLPlainMechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * An XMPP client connection over a plain TCP socket (no TLS, no compression, no automatic
 * reconnection): stream, SASL PLAIN, resource bind, session, then the roster.
 *
 * <ul>
 * <li>connect() opens the socket to the configured host and port and the stream to the service
 * name; it can be called again after disconnect(), with the host and port set anew.</li>
 * <li>login() reports the SASL result as a {@link SASLMechanism.Success} or
 * {@link SASLMechanism.Failure} packet and the bind reply, result or error, as a {@link Bind}
 * packet, to the collectors and listeners. A SASL failure throws an XMPPException whose message
 * starts with "SASL authentication". A bind error does not throw: login() returns with the
 * connection not authenticated.</li>
 * <li>A {@code <stream:error>} closes the connection and calls connectionClosedOnError with an
 * XMPPException whose message is "stream:error (CONDITION)", e.g. "stream:error (conflict)".</li>
 * <li>sendPacket writes toXML() as it is (a null toXML() is skipped); packets sent while not
 * connected are dropped.</li>
 * </ul>
 */
public class XMPPConnection extends Connection {

	/** The roster; the app may set it before connecting. */
	public Roster roster = null;

	private RosterStorage rosterStorage = null;
	private RosterListener rosterListener = null;

	private Socket socket;
	private Reader reader;
	private Writer writer;
	private final Object writeLock = new Object();
	private volatile Thread readerThread;

	private volatile boolean connected = false;
	private volatile boolean authenticated = false;
	private volatile boolean done = true;
	private volatile String user = null;
	private volatile String pendingBindId = null;

	private final Object featuresLock = new Object();
	private List<String> mechanisms = null;
	private boolean sessionSupported = false;

	public XMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	public void setConfiguration(ConnectionConfiguration config) {
		this.config = config;
	}

	@Override
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public boolean isAuthenticated() {
		return authenticated;
	}

	@Override
	public Roster getRoster() {
		return roster;
	}

	public void setRosterStorage(RosterStorage storage) {
		this.rosterStorage = storage;
	}

	public void setRosterListener(RosterListener listener) {
		this.rosterListener = listener;
		if (roster != null) {
			roster.addRosterListener(listener);
		}
	}

	/**
	 * Opens the socket and the stream and waits for the stream features.
	 */
	public synchronized void connect() throws XMPPException {
		if (connected) {
			return;
		}
		String host = config.getHost();
		int port = config.getPort();
		try {
			socket = new Socket(host, port);
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			closeSocket();
			throw new XMPPException("XMPPError connecting to " + host + ":" + port + ".", e);
		}
		done = false;
		authenticated = false;
		synchronized (featuresLock) {
			mechanisms = null;
		}
		startListenerThread();
		readerThread = new Thread("Smack Packet Reader") {
			@Override
			public void run() {
				readPackets(this);
			}
		};
		readerThread.setDaemon(true);
		readerThread.start();
		try {
			openStream();
		} catch (IOException e) {
			shutdown();
			throw new XMPPException("XMPPError connecting to " + host + ":" + port + ".", e);
		}
		if (!waitForFeatures()) {
			shutdown();
			throw new XMPPException("Connection failed. No response from server.");
		}
		connected = true;
	}

	private void openStream() throws IOException {
		String stream = "<stream:stream to=\"" + StringUtils.escapeForXML(config.getServiceName())
				+ "\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\">";
		writeRaw(stream);
	}

	private boolean waitForFeatures() {
		long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout() * 3L;
		synchronized (featuresLock) {
			while (mechanisms == null && !done) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					featuresLock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return mechanisms != null;
		}
	}

	/**
	 * SASL PLAIN (authcid = username), resource bind, session; then the roster (from the server
	 * when the configuration says so, else from the storage) and, if configured, the initial
	 * presence.
	 */
	public synchronized void login(String username, String password, String resource) throws XMPPException {
		if (!connected) {
			throw new IllegalStateException("Not connected to server.");
		}
		if (authenticated) {
			throw new IllegalStateException("Already logged in to server.");
		}
		if (roster == null) {
			roster = new Roster(this, rosterStorage);
		}
		if (rosterListener != null) {
			roster.addRosterListener(rosterListener);
		}
		long timeout = SmackConfiguration.getPacketReplyTimeout();
		SASLMechanism mechanism = new SASLPlainMechanism();
		List<String> offered;
		synchronized (featuresLock) {
			offered = mechanisms;
			mechanisms = null;
		}
		if (offered == null || !offered.contains(mechanism.getName())) {
			throw new XMPPException("No supported authentication mechanism offered by the server.");
		}
		PacketCollector saslCollector = createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof SASLMechanism.Success || packet instanceof SASLMechanism.Failure;
			}
		});
		try {
			writeRaw(mechanism.getAuthXML(username, password));
		} catch (IOException e) {
			saslCollector.cancel();
			throw new XMPPException("Connection lost during authentication.", e);
		}
		Packet saslResult = saslCollector.nextResult(timeout);
		saslCollector.cancel();
		if (saslResult == null) {
			throw new XMPPException("Authentication timed out: no response from server.");
		}
		if (saslResult instanceof SASLMechanism.Failure) {
			String condition = ((SASLMechanism.Failure) saslResult).getCondition();
			throw new XMPPException("SASL authentication " + mechanism.getName() + " failed"
					+ (condition != null ? ": " + condition : ""));
		}
		// the reader has reset its parser on <success/>: restart the stream
		try {
			openStream();
		} catch (IOException e) {
			throw new XMPPException("Connection lost during authentication.", e);
		}
		if (!waitForFeatures()) {
			throw new XMPPException("No stream features after authentication.");
		}

		Bind bind = new Bind();
		bind.setResource(resource);
		pendingBindId = bind.getPacketID();
		PacketCollector bindCollector = createPacketCollector(new PacketIDFilter(bind.getPacketID()));
		sendPacket(bind);
		IQ bindResult = (IQ) bindCollector.nextResult(timeout);
		bindCollector.cancel();
		pendingBindId = null;
		if (bindResult == null) {
			throw new XMPPException("No response from the server.");
		}
		if (bindResult.getType() == IQ.Type.ERROR) {
			// reported to the listeners as a Bind with its error
			return;
		}
		String jid = bindResult instanceof Bind ? ((Bind) bindResult).getJid() : null;
		user = jid != null ? jid : StringUtils.parseBareAddress(username) + "/" + resource;

		if (sessionSupported) {
			IQ session = new IQ() {
				@Override
				public String getChildElementXML() {
					return "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>";
				}
			};
			session.setType(IQ.Type.SET);
			PacketCollector sessionCollector = createPacketCollector(new PacketIDFilter(session.getPacketID()));
			sendPacket(session);
			IQ sessionResult = (IQ) sessionCollector.nextResult(timeout);
			sessionCollector.cancel();
			if (sessionResult == null) {
				throw new XMPPException("No response from the server.");
			}
			if (sessionResult.getType() == IQ.Type.ERROR) {
				throw new XMPPException(sessionResult.getError());
			}
		}
		authenticated = true;

		if (config.isRosterLoadedAtLogin()) {
			roster.reload(true);
		} else {
			roster.loadLocalLater();
		}
		if (config.isSendPresence()) {
			sendPacket(new Presence(Presence.Type.available));
		}
	}

	@Override
	public void sendPacket(Packet packet) {
		if (packet == null) {
			throw new NullPointerException("Packet is null.");
		}
		if (!connected && done) {
			return;
		}
		String xml = packet.toXML();
		if (xml == null) {
			return;
		}
		try {
			writeRaw(xml);
		} catch (IOException e) {
			notifyConnectionError(e);
		}
	}

	private void writeRaw(String xml) throws IOException {
		synchronized (writeLock) {
			Writer w = writer;
			if (w == null) {
				throw new IOException("Not connected.");
			}
			w.write(xml);
			w.flush();
		}
	}

	/**
	 * Sends an unavailable presence and the stream end, closes the socket and tells the connection
	 * listeners connectionClosed(). Nothing happens when not connected.
	 */
	@Override
	public void disconnect() {
		if (done) {
			return;
		}
		boolean wasConnected = connected;
		done = true;
		try {
			writeRaw(new Presence(Presence.Type.unavailable).toXML() + "</stream:stream>");
		} catch (Exception e) {
			// closing anyway
		}
		shutdown();
		if (wasConnected) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					listener.connectionClosed();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the socket at once, without ending the stream, and tells the connection listeners
	 * connectionClosedOnError().
	 */
	public void forceCloseConnection() {
		notifyConnectionError(new XMPPException("Connection closed by force"));
	}

	private void shutdown() {
		done = true;
		connected = false;
		authenticated = false;
		closeSocket();
		synchronized (featuresLock) {
			featuresLock.notifyAll();
		}
		stopListenerThread();
	}

	private void closeSocket() {
		synchronized (writeLock) {
			writer = null;
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
			// ignore
		}
		socket = null;
	}

	/** A read or write failure, or a stream error: close and tell the listeners. */
	private void notifyConnectionError(Exception e) {
		if (done) {
			return;
		}
		boolean wasConnected = connected;
		done = true;
		shutdown();
		if (wasConnected) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					listener.connectionClosedOnError(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/** The server ended the stream. */
	private void notifyStreamEnd() {
		if (done) {
			return;
		}
		boolean wasConnected = connected;
		shutdown();
		if (wasConnected) {
			for (ConnectionListener listener : connectionListeners) {
				try {
					listener.connectionClosed();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	static XmlPullParser newParser() throws Exception {
		XmlPullParser parser;
		try {
			parser = android.util.Xml.newPullParser();
		} catch (Throwable e) {
			Class<?> c;
			try {
				c = Class.forName("com.android.org.kxml2.io.KXmlParser");
			} catch (ClassNotFoundException e2) {
				c = Class.forName("org.kxml2.io.KXmlParser");
			}
			parser = (XmlPullParser) c.newInstance();
		}
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		return parser;
	}

	/** The reader thread: parses the stream and hands each stanza on. */
	private void readPackets(Thread thisThread) {
		Reader in = reader;
		try {
			XmlPullParser parser = newParser();
			parser.setInput(in);
			int event = parser.getEventType();
			while (!done && readerThread == thisThread) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					int depth = parser.getDepth();
					if (depth == 1) {
						// <stream:stream>
					} else if (name.equals("message")) {
						processPacket(PacketParserUtils.parseMessage(parser, this));
					} else if (name.equals("iq")) {
						processPacket(bindAware(PacketParserUtils.parseIQ(parser, this)));
					} else if (name.equals("presence")) {
						processPacket(PacketParserUtils.parsePresence(parser));
					} else if (name.equals("features")) {
						parseFeatures(parser);
					} else if (name.equals("error")) {
						String condition = parseStreamError(parser);
						throw new XMPPException("stream:error (" + condition + ")");
					} else if (name.equals("success")) {
						String data = PacketParserUtils.readText(parser);
						parser = newParser();
						parser.setInput(in);
						processPacket(new SASLMechanism.Success(data));
					} else if (name.equals("failure")) {
						String condition = null;
						int d = parser.getDepth();
						while (true) {
							int ev = parser.next();
							if (ev == XmlPullParser.END_TAG && parser.getDepth() == d) {
								break;
							}
							if (ev == XmlPullParser.START_TAG && parser.getDepth() == d + 1) {
								if (condition == null && !parser.getName().equals("text")) {
									condition = parser.getName();
								}
								PacketParserUtils.skip(parser);
							}
						}
						processPacket(new SASLMechanism.Failure(condition));
					} else {
						PacketParserUtils.skip(parser);
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
					notifyStreamEnd();
					return;
				} else if (event == XmlPullParser.END_DOCUMENT) {
					throw new IOException("Connection closed by the server.");
				}
				event = parser.next();
			}
		} catch (Exception e) {
			if (!done && readerThread == thisThread) {
				notifyConnectionError(e);
			}
		}
	}

	/** The reply to our bind request is always handed on as a Bind, even without a child. */
	private IQ bindAware(IQ iq) {
		String id = pendingBindId;
		if (iq == null || id == null || iq instanceof Bind || !id.equals(iq.getPacketID())) {
			return iq;
		}
		Bind bind = new Bind();
		bind.setPacketID(iq.getPacketID());
		bind.setTo(iq.getTo());
		bind.setFrom(iq.getFrom());
		bind.setType(iq.getType());
		bind.setError(iq.getError());
		return bind;
	}

	private void parseFeatures(XmlPullParser parser) throws Exception {
		List<String> mechs = new ArrayList<String>();
		boolean session = false;
		int depth = parser.getDepth();
		while (true) {
			int ev = parser.next();
			if (ev == XmlPullParser.END_DOCUMENT) {
				throw new IOException("Connection closed by the server.");
			}
			if (ev == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
			if (ev != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("mechanism")) {
				mechs.add(PacketParserUtils.readText(parser).trim());
			} else if (name.equals("session")) {
				session = true;
			}
		}
		synchronized (featuresLock) {
			mechanisms = mechs;
			sessionSupported = session;
			featuresLock.notifyAll();
		}
	}

	private String parseStreamError(XmlPullParser parser) throws Exception {
		String condition = null;
		int depth = parser.getDepth();
		while (true) {
			int ev = parser.next();
			if (ev == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (ev == XmlPullParser.END_TAG && parser.getDepth() == depth) {
				break;
			}
			if (ev == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
				if (condition == null && !parser.getName().equals("text")) {
					condition = parser.getName();
				}
				PacketParserUtils.skip(parser);
			}
		}
		return condition;
	}
}
