/*
 * Stand-in for the company's IM server (test and development use only).
 * One client connection: stream, SASL PLAIN (or legacy jabber:iq:auth), resource bind with the
 * app's error cases, session; every later stanza goes to the Router.
 */
package com.em.stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public class XmppSession implements Runnable {
	final EmServer srv;
	final Socket sock;
	private Writer out;
	String domain;
	Store.User user;
	String resource;
	boolean bound;
	boolean available;
	boolean closed;
	/** Seqids already pushed to this connection, so the session list does not offer them again. */
	final Set<String> delivered = new HashSet<String>();

	XmppSession(EmServer srv, Socket sock) {
		this.srv = srv;
		this.sock = sock;
		this.domain = srv.domain;
	}

	public String bare() {
		return user.local + "@" + domain;
	}

	public String full() {
		return bare() + "/" + resource;
	}

	@Override
	public void run() {
		try {
			out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(Store.utf8(sock.getInputStream()));
			Xml.Tokens t = new Xml.Tokens(in);
			Xml.Builder b = new Xml.Builder();
			Xml.Token k;
			while (!closed && (k = t.next()) != null) {
				if (!b.inside()) {
					if (k.kind == Xml.Token.START && k.name.equals("stream:stream")) {
						open(k.attrs.get("to"));
						continue;
					}
					if (k.kind == Xml.Token.END && k.name.equals("stream:stream")) {
						send("</stream:stream>");
						break;
					}
					if (k.kind == Xml.Token.TEXT) {
						continue;
					}
				}
				Xml st = b.take(k);
				if (st != null) {
					try {
						handle(st);
					} catch (RuntimeException e) {
						srv.log("error handling " + st + ": " + e);
						e.printStackTrace();
					}
				}
			}
		} catch (IOException e) {
			// connection dropped
		} finally {
			close();
		}
	}

	private void open(String to) {
		// The stream names the service host (the app's login names its own); JIDs stay in the
		// server's domain, the IM domain that the app builds its JIDs with.
		StringBuilder b = new StringBuilder();
		b.append("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='")
				.append(Integer.toHexString(System.identityHashCode(this))).append(Long.toHexString(System.nanoTime()))
				.append("' from='").append(Xml.esc(domain)).append("' version='1.0'>");
		Xml f = Xml.el("stream:features");
		if (user == null) {
			Xml m = Xml.el("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl");
			m.add("mechanism", "PLAIN");
			f.add(m);
			f.add(Xml.el("auth", "http://jabber.org/features/iq-auth"));
		} else {
			f.add(Xml.el("bind", "urn:ietf:params:xml:ns:xmpp-bind"));
			f.add(Xml.el("session", "urn:ietf:params:xml:ns:xmpp-session"));
		}
		b.append(f);
		send(b.toString());
	}

	private void handle(Xml st) {
		if (user == null) {
			if (st.name.equals("auth") && "urn:ietf:params:xml:ns:xmpp-sasl".equals(st.attr("xmlns"))) {
				sasl(st);
			} else if (st.name.equals("iq") && st.first() != null && "jabber:iq:auth".equals(st.first().ns())) {
				legacyAuth(st);
			} else if (st.name.equals("iq")) {
				send(srv.router.error(st, null, "503", "cancel", "service-unavailable"));
			}
			return;
		}
		if (!bound) {
			Xml q = st.first();
			if (st.name.equals("iq") && q != null && q.name.equals("bind")) {
				bind(st, q);
			} else if (st.name.equals("iq")) {
				send(srv.router.error(st, null, "503", "cancel", "service-unavailable"));
			}
			return;
		}
		Xml q = st.first();
		if (st.name.equals("iq") && q != null && "urn:ietf:params:xml:ns:xmpp-session".equals(q.ns())) {
			send(Xml.el("iq").a("type", "result").a("id", st.attr("id")).a("to", full()).a("from", domain));
			return;
		}
		srv.router.handle(this, st);
	}

	private void sasl(Xml st) {
		String mech = st.attr("mechanism");
		Store.User u = null;
		if ("PLAIN".equals(mech)) {
			try {
				String s = new String(Base64.getDecoder().decode(st.text().trim()), StandardCharsets.UTF_8);
				String[] p = s.split("\u0000", -1);
				if (p.length >= 2) {
					u = srv.router.login(p[p.length - 2], p[p.length - 1]);
				}
			} catch (IllegalArgumentException e) {
				u = null;
			}
		}
		if (u == null) {
			send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
			return;
		}
		user = u;
		send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
	}

	private void legacyAuth(Xml st) {
		Xml q = st.first();
		if ("get".equals(st.attr("type"))) {
			Xml r = Xml.el("query", "jabber:iq:auth");
			r.add("username", q.childText("username")).add(Xml.el("password")).add(Xml.el("resource"));
			send(Xml.el("iq").a("type", "result").a("id", st.attr("id")).add(r));
			return;
		}
		Store.User u = srv.router.login(q.childText("username"), q.childText("password"));
		if (u == null) {
			send(srv.router.error(st, null, "401", "auth", "not-authorized"));
			return;
		}
		user = u;
		String err = bindError(st);
		if (err != null) {
			user = null;
			return;
		}
		resource = q.childText("resource") == null ? "android" : q.childText("resource");
		srv.router.online(this);
		bound = true;
		send(Xml.el("iq").a("type", "result").a("id", st.attr("id")));
	}

	private void bind(Xml st, Xml q) {
		if (bindError(st) != null) {
			return;
		}
		String r = q.childText("resource");
		resource = r == null || r.isEmpty() ? "android" : r;
		srv.router.online(this);
		bound = true;
		Xml b = Xml.el("bind", "urn:ietf:params:xml:ns:xmpp-bind").add("jid", full());
		send(Xml.el("iq").a("type", "result").a("id", st.attr("id")).add(b));
	}

	/** Sends the bind error for an account the app must refuse; returns its condition or null. */
	private String bindError(Xml st) {
		String[][] cases = { { "forbidden", "403" }, { "item-not-found", "404" }, { "not-allowed", "405" },
				{ "ip-limit", "403" }, { "del-domain", "404" } };
		for (String[] c : cases) {
			if (user.flags.contains(c[0])) {
				Xml e = srv.router.error(st, Xml.el("bind", "urn:ietf:params:xml:ns:xmpp-bind"), c[1], "auth", c[0]);
				send(e);
				return c[0];
			}
		}
		if (user.flags.contains("verify") && !srv.store.verified.contains(user.local)) {
			String base = srv.httpBase();
			String user64 = EmServer.url(user.login);
			String json = "{\"gurl\":\"" + base + "/verify/get?user=" + user64 + "\",\"vurl\":\"" + base + "/verify/check?user="
					+ user64 + "&code=\",\"mobile\":\"" + user.mobile + "\"}";
			Xml e = srv.router.error(st, Xml.el("bind", "urn:ietf:params:xml:ns:xmpp-bind").add("verify", json), "500", "wait", "internal-server-error");
			send(e);
			return "verify";
		}
		return null;
	}

	/** Ends this stream because the same user logged in again. */
	void conflict() {
		send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
		// Only the output ends, so that the client reads the error before the end of the stream;
		// the socket closes when the client ends its side.
		out = null;
		try {
			sock.shutdownOutput();
		} catch (IOException e) {
			// already closed
		}
	}

	public void send(Object x) {
		Writer w = out;
		if (w == null) {
			return;
		}
		synchronized (this) {
			try {
				w.write(x.toString());
				w.flush();
			} catch (IOException e) {
				closed = true;
			}
		}
	}

	void close() {
		closed = true;
		try {
			sock.close();
		} catch (IOException e) {
			// already closed
		}
		if (bound) {
			bound = false;
			srv.router.offline(this);
		}
	}
}
