/*
 * Stand-in for the company's IM server (test and development use only).
 * Routes every stanza after login: the app's custom IQs (replies shaped for the app's own parsers),
 * roster, vCard, presence, messages with receipts and offline storage, groups, discussions,
 * sessions, sync and roaming, MUC rooms and Jingle call signalling.
 * All state changes run under this object's lock.
 */
package com.em.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.em.stub.server.Store.Disc;
import com.em.stub.server.Store.Group;
import com.em.stub.server.Store.Member;
import com.em.stub.server.Store.Msg;
import com.em.stub.server.Store.Sess;
import com.em.stub.server.Store.User;

public class Router {
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String GROUP_NS = "net263:im:group";

	final EmServer srv;
	final Store st;
	final Map<String, XmppSession> online = new LinkedHashMap<String, XmppSession>();
	/** MUC rooms: bare room JID (local part) to occupants by nick. */
	final Map<String, LinkedHashMap<String, XmppSession>> rooms = new HashMap<String, LinkedHashMap<String, XmppSession>>();

	Router(EmServer srv) {
		this.srv = srv;
		this.st = srv.store;
	}

	// ------------------------------------------------------------------ login and presence

	synchronized User login(String name, String password) {
		User u = st.user(name);
		if (u == null || !u.password.equals(password)) {
			srv.log("login refused for " + name);
			return null;
		}
		return u;
	}

	synchronized void online(XmppSession s) {
		XmppSession old = online.put(s.user.local, s);
		if (old != null && old != s) {
			old.bound = false;
			old.conflict();
			leaveRooms(old);
		}
		srv.log("online " + s.full());
	}

	synchronized void offline(XmppSession s) {
		if (online.get(s.user.local) == s) {
			online.remove(s.user.local);
			if (st.presence.remove(s.user.local) != null) {
				for (XmppSession o : online.values()) {
					o.send(Xml.el("presence").a("type", "unavailable").a("from", s.user.local + "@" + o.domain + "/" + s.resource).a("to", o.bare()));
				}
			}
			srv.log("offline " + s.full());
		}
		leaveRooms(s);
	}

	synchronized void closeAll() {
		for (XmppSession s : new ArrayList<XmppSession>(online.values())) {
			s.close();
		}
	}

	synchronized void handle(XmppSession s, Xml x) {
		if (x.name.equals("iq")) {
			iq(s, x);
		} else if (x.name.equals("message")) {
			message(s, x);
		} else if (x.name.equals("presence")) {
			presence(s, x);
		}
	}

	static String local(String jid) {
		if (jid == null) {
			return null;
		}
		int at = jid.indexOf('@');
		return at < 0 ? null : jid.substring(0, at);
	}

	static String domainOf(String jid) {
		if (jid == null) {
			return "";
		}
		int at = jid.indexOf('@');
		String d = at < 0 ? jid : jid.substring(at + 1);
		int sl = d.indexOf('/');
		return (sl < 0 ? d : d.substring(0, sl)).toLowerCase();
	}

	static String resourceOf(String jid) {
		if (jid == null) {
			return null;
		}
		int sl = jid.indexOf('/');
		return sl < 0 ? null : jid.substring(sl + 1);
	}

	static boolean isGroupAddr(String jid) {
		return jid != null && domainOf(jid).startsWith("group.");
	}

	static boolean isRoomAddr(String jid) {
		return jid != null && domainOf(jid).startsWith("conference.");
	}

	static boolean truthy(String v) {
		return "true".equals(v) || "1".equals(v);
	}

	private void presence(XmppSession s, Xml x) {
		String type = x.attr("type");
		String to = x.attr("to");
		if (to != null && isRoomAddr(to)) {
			roomPresence(s, x, to, type);
			return;
		}
		if (to != null && local(to) != null) {
			User t = st.user(to);
			if (t == null) {
				return;
			}
			XmppSession ts = online.get(t.local);
			if ("subscribed".equals(type)) {
				befriend(s.user, t);
				befriend(t, s.user);
				pushRoster(s.user, t);
				pushRoster(t, s.user);
			}
			if (ts != null) {
				Xml fw = x.copy().a("from", s.user.local + "@" + ts.domain).a("to", ts.bare()).a("id", null);
				ts.send(fw);
			}
			if ("subscribed".equals(type) || "subscribe".equals(type)) {
				// the app waits for a presence from the contact (with the request's id for subscribed)
				Xml p = st.presence.containsKey(t.local) ? st.presence.get(t.local).copy() : Xml.el("presence").a("type", "subscribe".equals(type) ? "unavailable" : "subscribed");
				p.a("from", t.local + "@" + s.domain + (st.presence.containsKey(t.local) ? "/" + ts.resource : "")).a("to", s.bare()).a("id", x.attr("id"));
				s.send(p);
			}
			return;
		}
		if (type == null || type.equals("available")) {
			boolean first = !st.presence.containsKey(s.user.local) || !s.available;
			Xml p = x.copy();
			st.presence.put(s.user.local, p);
			s.available = true;
			for (XmppSession o : online.values()) {
				if (o != s && o.available) {
					o.send(p.copy().a("from", s.user.local + "@" + o.domain + "/" + s.resource).a("to", o.bare()).a("id", null));
				}
			}
			if (first) {
				for (XmppSession o : online.values()) {
					Xml op = st.presence.get(o.user.local);
					if (o != s && op != null) {
						s.send(op.copy().a("from", o.user.local + "@" + s.domain + "/" + o.resource).a("to", s.bare()).a("id", null));
					}
				}
				for (Msg m : new ArrayList<Msg>(st.pendingOf(s.user.local).values())) {
					if (!s.delivered.contains(m.seqid)) {
						push(s, m);
					}
				}
			}
		} else if (type.equals("unavailable")) {
			st.presence.remove(s.user.local);
			s.available = false;
			for (XmppSession o : online.values()) {
				if (o != s) {
					o.send(Xml.el("presence").a("type", "unavailable").a("from", s.user.local + "@" + o.domain + "/" + s.resource).a("to", o.bare()));
				}
			}
		}
	}

	// ------------------------------------------------------------------ IQ

	Xml result(Xml req, XmppSession s, Xml child) {
		Xml r = Xml.el("iq").a("type", "result").a("id", req.attr("id"));
		if (s != null) {
			r.a("to", s.full());
			r.a("from", req.attr("to") == null ? s.domain : req.attr("to"));
		}
		return r.add(child);
	}

	Xml error(Xml req, Xml child, String code, String type, String cond) {
		Xml r = Xml.el(req.name).a("type", "error").a("id", req.attr("id"));
		if (req.attr("to") != null) {
			r.a("from", req.attr("to"));
		}
		r.add(child);
		Xml e = Xml.el("error").a("code", code).a("type", type);
		e.add(Xml.el(cond, STANZAS));
		return r.add(e);
	}

	private void reply(XmppSession s, Xml req, Xml child) {
		if (req.attr("id") == null && "set".equals(req.attr("type"))) {
			return;
		}
		s.send(result(req, s, child));
	}

	private void iq(XmppSession s, Xml x) {
		Xml q = x.first();
		if (q != null && q.name.equals("iq")) {
			// a whole <iq> inside Smack's own <iq>: answer the inner request with the outer id
			Xml inner = q;
			Xml flat = Xml.el("iq");
			flat.attrs.putAll(inner.attrs);
			flat.a("id", x.attr("id")).a("from", null);
			if (flat.attr("type") == null) {
				flat.a("type", x.attr("type"));
			}
			for (Xml c : inner.elements()) {
				flat.add(c.copy());
			}
			x = flat;
			q = x.first();
		}
		String type = x.attr("type");
		String to = x.attr("to");
		String ns = q == null ? null : q.ns();
		if ("result".equals(type) || "error".equals(type)) {
			if (q != null && GROUP_NS.equals(ns) && "invite".equals(q.attr("action"))) {
				groupInviteAnswer(s, x, q);
			}
			return;
		}
		if (q == null) {
			s.send(error(x, null, "400", "modify", "bad-request"));
			return;
		}
		if ("urn:xmpp:jingle:1".equals(ns)) {
			jingle(s, x, to);
			return;
		}
		if ("vcard-temp".equals(ns)) {
			vcard(s, x, q);
			return;
		}
		if (GROUP_NS.equals(ns)) {
			group(s, x, q);
			return;
		}
		if (ns.startsWith("net263:discussion:") && !ns.equals("net263:discussion:recvflag")) {
			discussion(s, x, q, ns.substring("net263:discussion:".length()));
			return;
		}
		switch (ns) {
		case "urn:xmpp:ping":
			st.pings.merge(s.user.local, 1, Integer::sum);
			reply(s, x, null);
			break;
		case "jabber:iq:roster":
			roster(s, x, q);
			break;
		case "net263:global:cfg":
			reply(s, x, globalConfig());
			break;
		case "net263:em:clientinfo":
			st.clientInfo.put(s.user.local, q.copy());
			reply(s, x, null);
			break;
		case "net263:androidpush:info":
			st.pushInfo.put(s.user.local, q.copy());
			reply(s, x, null);
			break;
		case "net263:user:para":
			reply(s, x, userPara(s.user));
			break;
		case "net263:saas:list":
			reply(s, x, saasList(s.domain));
			break;
		case "net263im:session:para":
			appSession(s, x, q);
			break;
		case "net263im:mail:para": {
			Xml r = Xml.el("query", ns).add("User", s.user.login).add("UnReadMailNum", s.user.unreadMail);
			reply(s, x, r);
			break;
		}
		case "net263:im:95040":
			reply(s, x, phone(s.user, q.attr("action")));
			break;
		case "net263:cloudpolicy:para":
			if ("set".equals(type)) {
				st.callPolicy.put(s.user.local, new String[] { q.childText("callnumber"), q.childText("callpolicy") });
				reply(s, x, null);
			} else {
				String[] p = st.callPolicy.get(s.user.local);
				Xml r = Xml.el("query", ns);
				r.add("callnumber", p == null ? s.user.mobile : p[0]).add("callpolicy", p == null ? "3" : p[1]);
				reply(s, x, r);
			}
			break;
		case "net263:get:conferenceinfo": {
			String[] c = s.user.conf;
			Xml r = Xml.el("query", ns).add("result", c == null ? "1" : "0");
			if (c != null) {
				r.add("hostpasscode", c[0]).add("guestpasscode", c[1]).add("balance", c[2]).add("feature", c[3]);
			}
			reply(s, x, r);
			break;
		}
		case "net263:get:mtpyinfo": {
			String[] c = s.user.conf;
			Xml r = Xml.el("query", ns).add("code", c == null ? "1" : "0").add("msg", c == null ? "no account" : "ok");
			if (c != null) {
				r.add("selAccountName", s.user.name).add("mainBalance", c[2]).add("attacBalance", "0").add("limitAmount", "0")
						.add("hostPasscode", c[0]).add("guestPasscode", c[1]).add("unit", "CNY");
			}
			reply(s, x, r);
			break;
		}
		case "net263:get:presence":
			reply(s, x, null);
			for (String u : (q.childText("users") == null ? "" : q.childText("users")).split(",")) {
				User t = st.user(u.trim());
				if (t == null) {
					continue;
				}
				XmppSession ts = online.get(t.local);
				Xml p = st.presence.get(t.local);
				if (ts != null && p != null) {
					s.send(p.copy().a("from", t.local + "@" + s.domain + "/" + ts.resource).a("to", s.bare()).a("id", null));
				} else {
					s.send(Xml.el("presence").a("type", "unavailable").a("from", t.local + "@" + s.domain).a("to", s.bare()));
				}
			}
			break;
		case "net263:im:feedback":
			st.feedback.add(new String[] { s.user.login, q.childText("content") });
			srv.log("feedback from " + s.user.login + ": " + q.childText("content"));
			reply(s, x, null);
			break;
		case "net263:group:mobilerecvset":
			st.groupRecv.put(s.user.local, q.childText("recvset"));
			reply(s, x, null);
			break;
		case "net263:discussion:recvflag": {
			String guid = q.childText("guid");
			Disc d = guid == null ? null : st.discs.get(guid);
			if (d != null) {
				d.recvflag.put(s.user.local, Integer.valueOf(q.childText("recvflag").trim()));
			} else if (guid == null) {
				st.discRecvAll.put(s.user.local, q.childText("recvflag"));
			}
			reply(s, x, null);
			break;
		}
		case "net263:session:list":
			sessionList(s, x, q);
			break;
		case "net263:session:clean": {
			String sid = q.childText("sessionid");
			Sess ss = st.sessions.containsKey(s.user.local) ? st.sessions.get(s.user.local).get(local(sid) == null ? sid : local(sid)) : null;
			if (ss != null) {
				ss.unread = 0;
				ss.updated = System.currentTimeMillis();
			}
			reply(s, x, null);
			break;
		}
		case "net263:session:delete": {
			String sid = q.childText("sessionid");
			Sess ss = st.session(s.user.local, sid, "chat");
			ss.deleted = true;
			ss.unread = 0;
			ss.msgtime = System.currentTimeMillis();
			ss.updated = ss.msgtime;
			reply(s, x, Xml.el("query", ns).add("sessionid", sid));
			break;
		}
		case "net263:message:sync":
			messageSync(s, x, q);
			break;
		case "net263:get:message":
			roaming(s, x, q);
			break;
		case "http://jabber.org/protocol/disco#info": {
			Xml r = Xml.el("query", ns);
			if (isRoomAddr(to)) {
				r.add(Xml.el("identity").a("category", "conference").a("type", "text").a("name", local(to) == null ? "rooms" : local(to)));
				r.add(Xml.el("feature").a("var", "http://jabber.org/protocol/muc"));
			} else {
				r.add(Xml.el("identity").a("category", "server").a("type", "im").a("name", "IM server stand-in"));
				for (String f : new String[] { "urn:xmpp:ping", "vcard-temp", "jabber:iq:roster", "urn:xmpp:jingle:1" }) {
					r.add(Xml.el("feature").a("var", f));
				}
			}
			reply(s, x, r);
			break;
		}
		default:
			if (x.attr("id") != null) {
				s.send(error(x, null, "503", "cancel", "service-unavailable"));
			}
		}
	}

	// ------------------------------------------------------------------ roster, friends, vCard

	void befriend(User a, User b) {
		LinkedHashMap<String, List<String>> f = st.friendsOf(a.local);
		if (!f.containsKey(b.local)) {
			f.put(b.local, new ArrayList<String>(Arrays.asList(Store.FRIEND_GROUP)));
		}
	}

	Xml rosterItem(User owner, User u, String dom) {
		Xml it = Xml.el("item").a("jid", u.local + "@" + dom).a("name", u.name).a("subscription", "both");
		if (!u.mobile.isEmpty()) {
			it.a("mobile", u.mobile);
		}
		if (!u.telephone.isEmpty()) {
			it.a("telephone", u.telephone);
		}
		it.a("itemtop", u.flags.contains("top") ? "1" : "0");
		String dg = st.deptGroup(u);
		if (dg != null) {
			it.add("group", dg);
		}
		List<String> fg = st.friendsOf(owner.local).get(u.local);
		if (fg != null) {
			for (String g : fg) {
				it.add("group", g);
			}
		}
		return it;
	}

	Xml rosterQuery(User owner, String dom) {
		Xml q = Xml.el("query", "jabber:iq:roster");
		for (User u : st.users.values()) {
			if (!u.dept.isEmpty() || st.friendsOf(owner.local).containsKey(u.local)) {
				q.add(rosterItem(owner, u, dom));
			}
		}
		String ver = Integer.toHexString(q.toString().hashCode());
		q.a("ver", ver);
		return q;
	}

	private void roster(XmppSession s, Xml x, Xml q) {
		if (!"set".equals(x.attr("type"))) {
			Xml r = rosterQuery(s.user, s.domain);
			if (q.attr("ver") != null && q.attr("ver").equals(r.attr("ver"))) {
				reply(s, x, null);
			} else {
				reply(s, x, r);
			}
			return;
		}
		for (Xml it : q.all("item")) {
			User t = st.user(it.attr("jid"));
			if (t == null) {
				continue;
			}
			LinkedHashMap<String, List<String>> f = st.friendsOf(s.user.local);
			if ("remove".equals(it.attr("subscription"))) {
				f.remove(t.local);
			} else {
				List<String> gs = new ArrayList<String>();
				for (Xml g : it.all("group")) {
					if (!g.text().startsWith(Store.DIR_GROUP)) {
						gs.add(g.text());
					}
				}
				if (gs.isEmpty() && t.dept.isEmpty()) {
					gs.add(Store.FRIEND_GROUP);
				}
				if (gs.isEmpty()) {
					f.remove(t.local);
				} else {
					f.put(t.local, gs);
				}
			}
		}
		reply(s, x, null);
		for (Xml it : q.all("item")) {
			User t = st.user(it.attr("jid"));
			if (t != null) {
				pushRoster(s.user, t);
			}
		}
	}

	/** Pushes owner's roster item for u (or its removal) to owner's connection. */
	void pushRoster(User owner, User u) {
		XmppSession os = online.get(owner.local);
		if (os == null) {
			return;
		}
		Xml it;
		if (u.dept.isEmpty() && !st.friendsOf(owner.local).containsKey(u.local)) {
			it = Xml.el("item").a("jid", u.local + "@" + os.domain).a("subscription", "remove");
		} else {
			it = rosterItem(owner, u, os.domain);
		}
		os.send(Xml.el("iq").a("type", "set").a("id", "push" + Long.toHexString(System.nanoTime())).a("to", os.full())
				.add(Xml.el("query", "jabber:iq:roster").add(it)));
	}

	private void vcard(XmppSession s, Xml x, Xml q) {
		String to = x.attr("to");
		if ("set".equals(x.attr("type"))) {
			Xml v = q.copy();
			st.vcards.put(s.user.local, v);
			Xml bin = v.find("BINVAL");
			if (bin != null && !bin.text().trim().isEmpty()) {
				try {
					st.photos.put(s.user.local, Base64.getMimeDecoder().decode(bin.text().trim()));
				} catch (IllegalArgumentException e) {
					srv.log("bad vCard photo from " + s.user.login);
				}
			}
			String nick = v.childText("NICKNAME");
			if (nick != null && !nick.isEmpty()) {
				s.user.name = nick;
			}
			reply(s, x, null);
			return;
		}
		User t = to == null || local(to) == null ? s.user : st.user(to);
		if (to != null && local(to) == null && to.matches("[+0-9 -]+")) {
			// a phone number: the card of the account with that number
			t = st.byMobile(to);
		}
		if (t == null) {
			s.send(error(x, Xml.el("vCard", "vcard-temp"), "404", "cancel", "item-not-found"));
			return;
		}
		Xml r = Xml.el("iq").a("type", "result").a("id", x.attr("id")).a("to", s.full()).a("from", to == null ? s.bare() : to);
		r.add(vcardOf(t));
		s.send(r);
	}

	Xml vcardOf(User t) {
		Xml stored = st.vcards.get(t.local);
		Xml v = Xml.el("vCard", "vcard-temp");
		if (stored != null) {
			v = stored.copy();
		}
		if (v.child("FN") == null) v.add("FN", t.name);
		if (v.child("NICKNAME") == null) v.add("NICKNAME", t.name);
		if (v.child("TITLE") == null) v.add("TITLE", t.title);
		if (v.child("ORG") == null) {
			String dg = t.dept.isEmpty() ? "" : t.dept.replace('/', ' ');
			v.add(Xml.el("ORG").add("ORGNAME", st.company).add("ORGUNIT", dg));
		}
		if (v.child("EMAIL") == null) v.add(Xml.el("EMAIL").add(Xml.el("WORK")).add(Xml.el("INTERNET")).add("USERID", t.login));
		if (v.child("TEL") == null) {
			v.add(Xml.el("TEL").add(Xml.el("WORK")).add(Xml.el("VOICE")).add("NUMBER", t.telephone));
			v.add(Xml.el("TEL").add(Xml.el("WORK")).add(Xml.el("CELL")).add("NUMBER", t.mobile));
		}
		if (v.child("company") == null) v.add("company", st.company);
		if (v.child("uid") == null) v.add("uid", t.login);
		if (v.child("pic_ver") == null) v.add("pic_ver", st.photos.containsKey(t.local) ? Integer.toHexString(Arrays.hashCode(st.photos.get(t.local))) : "0");
		if (v.child("friendOutEnable") == null) v.add("friendOutEnable", String.valueOf(!t.flags.contains("nofriendout")));
		return v;
	}

	// ------------------------------------------------------------------ configuration and accounts

	Xml globalConfig() {
		String ns = "net263:global:cfg";
		Xml q = Xml.el("query", ns);
		q.add("company", st.company).add("DomainServer", srv.host).add("Domaintype", "0");
		q.add(Xml.el("groupcfg").add("groupusermax", st.groupUserMax).add("creategroupmax", st.createGroupMax).add("joinedgroupmax", st.joinedGroupMax));
		q.add(Xml.el("discussioncfg").add("discussionusermax", st.discussionUserMax));
		String base = srv.httpBase();
		String[][] items = { { "WM", "wm", base + "/webapp/wm", "Web mail" },
				{ "PCLOUD_BALANCE", "PCLOUD_BALANCE", base + "/webapp/PCLOUD_BALANCE", "Phone bill balance" },
				{ "BIND95", "BIND95", base + "/webapp/BIND95", "Bind a number" },
				{ "APP_BUYNUMBER", "APP_BUYNUMBER", base + "/webapp/APP_BUYNUMBER", "Buy a number" },
				// the app appends "&user=..." to this one as it is: it comes with a query part
				{ "95040-DETAIL", "95040-DETAIL", base + "/webapp/95040-DETAIL?kind=call", "Call records" },
				{ "APP_PHONEMEETING", "APP_PHONEMEETING", base + "/mis", "Phone conference" },
				{ "CONF_DETAIL", "CONF_DETAIL", base + "/webapp/CONF_DETAIL", "Conference account" },
				{ "HEAD_PHOTO", "HEAD_PHOTO", srv.httpHostPort(), "Avatars" },
				{ "OFFLINE_ADDRESS", "OFFLINE_ADDRESS", srv.httpHostPort(), "File server" },
				{ "OFFLINE_PASSWD", "OFFLINE_PASSWD", st.offlinePassword, "File server secret" },
				{ "MOD_PASSWD", "MOD_PASSWD", base + "/webapp/MOD_PASSWD", "Change password" } };
		for (String[] it : items) {
			q.add(Xml.el("Item").add("name", it[0]).add("apptype", it[1]).add("appurl", it[2]).add("AppDesc", it[3]));
		}
		return q;
	}

	Xml userPara(User u) {
		Xml q = Xml.el("query", "net263:user:para");
		q.add("TeleconferenceEnable", String.valueOf(u.conf != null));
		q.add("GroupEnable", String.valueOf(!u.flags.contains("nogroup")));
		q.add("FriendOutEnable", String.valueOf(!u.flags.contains("nofriendout")));
		q.add("GroupAddFriend", String.valueOf(!u.flags.contains("nofriendout")));
		q.add("GroupAddForein", String.valueOf(!u.flags.contains("nofriendout")));
		return q;
	}

	/** An app's appid in the list is its account's bare JID: the client keys the app's session, unread count and icon by it. */
	Xml saasList(String dom) {
		Xml q = Xml.el("query", "net263:saas:list").a("ver", st.saasVer);
		Xml work = Xml.el("work");
		for (Store.App a : st.apps.values()) {
			String url = a.url.startsWith("/") ? srv.httpBase() + a.url : a.url;
			Xml it = Xml.el("Item").add("appid", a.appid + "@" + dom).add("apppwd", a.apppwd).add("domain", srv.domain).add("name", a.name)
					.add("Description", a.name).add(Xml.el("Icon").a("type", "png")).add("sort", a.sort).add("show", "1")
					.add("appuacflag", a.uac ? "1" : "0").add("appurl", url).add("appshowtype", "0").add("awwidth", "0").add("awheigth", "0")
					.add("sessurl", url).add("sessshowtype", "0").add("swwidth", "0").add("swheigth", "0").add("sessuacflag", a.uac ? "1" : "0");
			(a.work ? work : q).add(it);
		}
		if (!work.kids.isEmpty()) {
			q.add(work);
		}
		return q;
	}

	Xml phone(User u, String action) {
		Xml q = Xml.el("query", "net263:im:95040").a("action", action);
		String[] p = u.phone;
		if (p == null) {
			return q;
		}
		if ("get:auth".equals(action)) {
			q.add("authid", p[0]).add("pwd", p[1]);
		} else if ("get:95040".equals(action)) {
			q.add(Xml.el("sms-code").a("defaultcode", p[2]).a("bindcode", p[3].isEmpty() ? null : p[3]));
		} else if ("get:balance".equals(action)) {
			q.add("balance", p[4]);
		}
		return q;
	}

	/** Issues an SSO session key (and bind id) for the user and app; HttpApi checks them. */
	synchronized Store.Sso issueSso(User u, String appid, String apptype) {
		Store.Sso k = new Store.Sso();
		k.user = u.login;
		k.appid = appid == null ? "" : appid;
		k.apptype = apptype == null ? "" : apptype;
		k.key = UUID.randomUUID().toString().replace("-", "");
		k.bindid = Integer.toHexString((u.login + "|" + k.appid + "|" + k.apptype).hashCode() & 0x7fffffff);
		st.sso.put(k.key, k);
		return k;
	}

	private void appSession(XmppSession s, Xml x, Xml q) {
		Xml sess = q.child("Session");
		String appid = sess == null ? null : sess.childText("appid");
		String apptype = sess == null || sess.child("AppType") == null ? null : sess.childText("AppType");
		String ns = "net263im:session:para";
		if (appid != null && !appid.isEmpty() && !st.apps.containsKey(local(appid) == null ? appid : local(appid)) && !appid.equals(apptype)) {
			Xml r = Xml.el("query", ns).add(Xml.el("Session").a("username", s.user.login).add("AppStoreUrl", srv.httpBase() + "/webapp/appstore?appid=" + EmServer.url(appid)).add("appid", appid));
			s.send(error(x, r, "404", "cancel", "item-not-found"));
			return;
		}
		Store.Sso k = issueSso(s.user, appid, apptype);
		Xml se = Xml.el("Session").a("username", s.user.login).add("SessionKey", k.key).add("BindId", k.bindid);
		if (appid != null) {
			se.add("appid", appid);
		}
		reply(s, x, Xml.el("query", ns).add(se));
	}

	// ------------------------------------------------------------------ messages

	static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	/** The sender's own receipt for a stored message. */
	private void confirm(XmppSession s, String seqid, long mtime) {
		s.send(Xml.el("message").a("type", "chat").a("from", s.domain).a("to", s.full()).a("seqid", seqid).a("date", date(mtime))
				.a("mtime", String.valueOf(mtime)).a("confirm", "true"));
	}

	/** Builds the stanza that user {@code rl} receives for m, with that connection's domain. */
	Xml render(Msg m, String dom) {
		Xml e = m.stanza.copy();
		e.a("id", null).a("xmlns", null).a("confirm", null);
		String k = m.kind;
		if (k.equals("groupchat")) {
			Group g = st.groups.get(m.to);
			e.a("type", "groupchat").a("from", m.to + "@group." + dom + "/" + (m.nick == null ? "" : m.nick) + "::" + m.from).a("to", m.to + "@group." + dom);
			e.a("sessionname", g == null ? e.attr("sessionname") : g.name);
		} else if (k.equals("discussion")) {
			e.a("type", "discussion").a("from", m.from + "@" + dom + "/android").a("to", dom).a("guid", m.to);
			if (e.attr("fromnick") == null) {
				e.a("fromnick", st.nameOf(m.from));
			}
		} else if (k.equals("sms")) {
			e.a("from", "im-server.example").a("to", m.to + "@" + dom);
		} else if (k.equals("notice")) {
			e.a("from", m.from.isEmpty() ? dom : m.from.contains("@") ? m.from + dom : m.from + "@" + dom).a("to", m.to == null ? null : m.to + "@" + dom);
		} else if (k.equals("headline")) {
			e.a("from", m.from.isEmpty() ? dom : m.from + "@" + dom).a("to", m.to + "@" + dom);
		} else {
			e.a("from", m.from + "@" + dom + "/" + (m.nick == null ? "android" : m.nick)).a("to", m.to + "@" + dom);
		}
		e.a("seqid", m.seqid).a("date", date(m.mtime)).a("mtime", String.valueOf(m.mtime));
		return e;
	}

	/** Queues m for the user (until acked) and sends it now when the user is connected. */
	void deliver(String local, Msg m) {
		st.pendingOf(local).put(m.seqid, m);
		XmppSession s = online.get(local);
		if (s != null) {
			push(s, m);
		}
	}

	private void push(XmppSession s, Msg m) {
		s.delivered.add(m.seqid);
		s.send(render(m, s.domain));
		if (m.kind.equals("notice")) {
			st.pendingOf(s.user.local).remove(m.seqid);
		}
	}

	Msg store(String kind, String from, String to, Xml stanza, String seqid) {
		Msg m = new Msg();
		m.kind = kind;
		m.from = from;
		m.to = to;
		m.stanza = stanza;
		m.seqid = seqid == null || seqid.isEmpty() ? UUID.randomUUID().toString() : seqid;
		m.mtime = System.currentTimeMillis();
		if (!kind.equals("notice")) {
			st.msgs.add(m);
			st.bySeq.put(m.seqid, m);
		}
		return m;
	}

	private void touch(String owner, String id, String type, String nick, Msg m, boolean incoming) {
		Sess s = st.session(owner, id, type);
		s.nick = nick;
		s.title = nick;
		String body = m.stanza.childText("body");
		s.last = body == null ? "" : body;
		s.msgtime = m.mtime;
		s.deleted = false;
		s.updated = m.mtime;
		if (incoming) {
			s.unread++;
		}
	}

	private void message(XmppSession s, Xml x) {
		String to = x.attr("to");
		String type = x.attr("type") == null ? "normal" : x.attr("type");
		String seqid = x.attr("seqid");
		String body = x.childText("body");
		if (type.equals("error")) {
			return;
		}
		if (truthy(x.attr("confirm")) && body == null) {
			// receiver's ack: never routed on
			if (seqid != null) {
				st.pendingOf(s.user.local).remove(seqid);
			}
			return;
		}
		if (to != null && isRoomAddr(to)) {
			roomMessage(s, x, to);
			return;
		}
		if (truthy(x.attr("withdraw"))) {
			withdraw(s, x, seqid);
			return;
		}
		Msg prev = seqid == null ? null : st.bySeq.get(seqid);
		if (prev != null && prev.from.equals(s.user.local)) {
			// the client's resend after a lost receipt: confirm again, deliver once
			confirm(s, prev.seqid, prev.mtime);
			return;
		}
		String subject = x.childText("subject");
		if ("IM/SMS".equals(subject)) {
			sms(s, x);
			return;
		}
		if (type.equals("groupchat") || (to != null && isGroupAddr(to))) {
			groupMessage(s, x, local(to));
			return;
		}
		if (type.equals("discussion")) {
			discussionMessage(s, x);
			return;
		}
		User t = st.user(to);
		Store.App app = to == null ? null : st.apps.get(local(to) == null ? to : local(to));
		if (t == null && app != null) {
			// a yunapp reply for an app's handler: stored for the app and confirmed
			Msg m = store("yunapp", s.user.local, app.appid, x.copy(), seqid);
			srv.log("yunapp reply to " + app.appid + " from " + s.user.login + ": button " + x.attr("yunappbuttonid") + " opdata " + x.attr("opdata"));
			confirm(s, m.seqid, m.mtime);
			return;
		}
		if (t == null) {
			if (x.attr("id") != null || seqid != null) {
				s.send(error(x, null, "404", "cancel", "item-not-found").a("to", s.full()));
			}
			return;
		}
		String kind = type.equals("normal") ? (x.attr("yunappbuttonid") != null || x.child("echodata") != null ? "yunapp" : "chat") : type;
		User sender = s.user;
		if (t == s.user && x.attr("from") != null && st.user(x.attr("from")) != null && st.user(x.attr("from")) != s.user) {
			// the app's note to itself in the name of a new friend
			sender = st.user(x.attr("from"));
		}
		Xml copy = x.copy();
		if (!type.equals("normal") || kind.equals("yunapp")) {
			copy.a("type", kind.equals("yunapp") && type.equals("normal") ? null : type);
		}
		if (copy.attr("fromnick") == null) {
			copy.a("fromnick", sender.name);
		}
		if (copy.attr("filedomain") != null && copy.attr("picserver") == null) {
			copy.a("picserver", copy.attr("filedomain"));
		}
		if ("amr".equals(copy.attr("filetype")) && copy.attr("calltype") == null) {
			// a voice file: receivers show it as a voice message
			copy.a("calltype", "audio");
		}
		Msg m = store(kind, sender.local, t.local, copy, seqid);
		m.audience.add(t.local);
		// the accepting app's "deal" note goes to its own address and names the requester
		User peer = t == sender ? st.user(x.attr("invitejid")) : t;
		if (type.equals("friend") && "deal".equals(x.attr("invitestatus")) && peer != null && peer != sender) {
			befriend(sender, peer);
			befriend(peer, sender);
			pushRoster(sender, peer);
			pushRoster(peer, sender);
		}
		m.note = sender != s.user;
		if (!kind.equals("friend")) {
			if (!m.note) {
				touch(sender.local, t.local, kind.equals("yunapp") ? "yunapp" : "chat", t.name, m, false);
			}
			touch(t.local, sender.local, kind.equals("yunapp") ? "yunapp" : "chat", sender.name, m, t != sender && !m.note);
		}
		deliver(t.local, m);
		confirm(s, m.seqid, m.mtime);
	}

	private void groupMessage(XmppSession s, Xml x, String gid) {
		Group g = gid == null ? null : st.groups.get(gid);
		if (g == null || !g.members.containsKey(s.user.local)) {
			s.send(error(x, null, "403", "auth", "forbidden").a("to", s.full()));
			return;
		}
		Xml copy = x.copy();
		String fromRes = resourceOf(x.attr("from"));
		Msg m = store("groupchat", s.user.local, gid, copy, x.attr("seqid"));
		Member me = g.members.get(s.user.local);
		m.nick = fromRes != null && fromRes.contains("::") ? fromRes.substring(0, fromRes.lastIndexOf("::")) : me.nick;
		for (Member mem : g.members.values()) {
			m.audience.add(mem.local);
			touch(mem.local, gid, "groupchat", g.name, m, !mem.local.equals(s.user.local));
			if (!mem.local.equals(s.user.local)) {
				deliver(mem.local, m);
			}
		}
		confirm(s, m.seqid, m.mtime);
	}

	private void discussionMessage(XmppSession s, Xml x) {
		String guid = x.attr("guid");
		Disc d = guid == null ? null : st.discs.get(guid);
		if (d == null || !d.members.containsKey(s.user.local)) {
			s.send(error(x, null, "403", "auth", "forbidden").a("to", s.full()));
			return;
		}
		Msg m = store("discussion", s.user.local, guid, x.copy(), x.attr("seqid"));
		d.lastmsgtime = m.mtime;
		for (String mem : d.members.keySet()) {
			m.audience.add(mem);
			touch(mem, guid, "discussion", d.topic, m, !mem.equals(s.user.local));
			if (!mem.equals(s.user.local)) {
				deliver(mem, m);
			}
		}
		confirm(s, m.seqid, m.mtime);
	}

	private void sms(XmppSession s, Xml x) {
		String smsid = x.attr("smsid") != null ? x.attr("smsid") : x.attr("seqid");
		Xml copy = x.copy();
		String src = copy.attr("src_mobile");
		if (src == null || src.isEmpty()) {
			copy.a("src_mobile", s.user.mobile);
		}
		Msg m = store("sms", s.user.local, null, copy, smsid);
		srv.log("SMS from " + s.user.login + " to " + x.attr("dst_mobilelist") + ": " + x.childText("body"));
		confirm(s, m.seqid, m.mtime);
		String list = x.attr("dst_mobilelist") == null ? "" : x.attr("dst_mobilelist");
		// Only numbers that belong to an account get the text, and they get it as an in-app
		// message; any other number is skipped, where a real SMS service would send it to that
		// phone.
		for (String n : list.split("[,;]")) {
			User t = st.byMobile(n);
			if (t == null) {
				continue;
			}
			Xml in = copy.copy().a("smsid", null).a("src_mobile", s.user.mobile.isEmpty() ? copy.attr("src_mobile") : s.user.mobile);
			in.a("time", date(m.mtime));
			Msg d = store("sms", s.user.local, t.local, in, null);
			d.audience.add(t.local);
			deliver(t.local, d);
		}
	}

	private void withdraw(XmppSession s, Xml x, String seqid) {
		Msg orig = seqid == null ? null : st.bySeq.get(seqid);
		if (orig == null || !orig.from.equals(s.user.local)) {
			s.send(error(x, null, "403", "auth", "forbidden").a("to", s.full()));
			return;
		}
		orig.withdrawn = true;
		Xml w = Xml.el("message").a("type", orig.stanza.attr("type")).a("withdraw", "true");
		if (orig.kind.equals("discussion")) {
			w.a("guid", orig.to);
		}
		Msg n = new Msg();
		n.kind = orig.kind;
		n.from = orig.from;
		n.to = orig.to;
		n.nick = orig.nick;
		n.stanza = w;
		n.seqid = orig.seqid;
		n.mtime = System.currentTimeMillis();
		for (String a : orig.audience) {
			if (!a.equals(s.user.local)) {
				deliver(a, n);
			}
		}
		confirm(s, seqid, n.mtime);
	}

	/** A server notice (GROUP/INFO, GROUP/JOIN, GROUP/USER, pushed mail) to one user. */
	void notice(String local, String from, Xml stanza) {
		Msg m = store("notice", from, null, stanza, null);
		deliver(local, m);
	}

	// ------------------------------------------------------------------ sessions, sync, roaming

	private void sessionList(XmppSession s, Xml x, Xml q) {
		long last = num(q.childText("lasttime"));
		Xml r = Xml.el("query", "net263:session:list");
		LinkedHashMap<String, Sess> mine = st.sessions.get(s.user.local);
		if (mine != null) {
			for (Sess ss : mine.values()) {
				if (ss.updated <= last) {
					continue;
				}
				r.add(Xml.el("item").add("sessionid", ss.id).add("title", ss.title).add("sessiontype", ss.type).add("msgtime", ss.msgtime)
						.add("msgdata", ss.last).add("nick", ss.nick).add("unread", ss.unread).add("delflags", ss.deleted ? "1" : "0"));
			}
		}
		if (q.child("msgsync") != null) {
			Xml ms = Xml.el("msgsync");
			for (Msg m : st.pendingOf(s.user.local).values()) {
				if (isChatKind(m)) {
					s.delivered.add(m.seqid);
					ms.add(render(m, s.domain));
				}
			}
			r.add(ms);
		}
		reply(s, x, r);
	}

	static boolean isChatKind(Msg m) {
		return !m.kind.equals("notice") && !m.kind.equals("headline") && !m.kind.equals("sms") && m.stanza.attr("withdraw") == null;
	}

	static long num(String s) {
		try {
			return s == null || s.trim().isEmpty() ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean involves(Msg m, String local) {
		return m.from.equals(local) && !m.note || m.audience.contains(local);
	}

	private void messageSync(XmppSession s, Xml x, Xml q) {
		long since = num(q.childText("synctime"));
		Xml ms = Xml.el("msgsync");
		for (Msg m : st.msgs) {
			if (m.mtime > since && involves(m, s.user.local) && isChatKind(m) && !m.withdrawn) {
				ms.add(render(m, s.domain));
			}
		}
		reply(s, x, Xml.el("query", "net263:message:sync").add(ms));
	}

	/** History roaming; reads both the proposal's element names and the app's field names. */
	private void roaming(XmppSession s, Xml x, Xml q) {
		String sid = pick(q, "sessionid", "sessionId");
		String stype = pick(q, "sessiontype", "sessionType");
		String ids = pick(q, "msgids", "msgIdList");
		long start = num(pick(q, "starttime", "start"));
		long end = num(pick(q, "endtime", "end"));
		int size = (int) num(pick(q, "pagesize", "pageSize"));
		Set<String> known = new LinkedHashSet<String>(Arrays.asList((ids == null ? "" : ids).split(",")));
		String key = sid == null ? "" : sid;
		if (stype == null || stype.equals("chat")) {
			User u = st.user(key);
			key = u == null ? key : u.local;
		}
		Xml r = Xml.el("query", "net263:get:message");
		for (String k : new String[] { "sessionid", "sessiontype", "pageid", "pagesize", "starttime", "endtime" }) {
			String v = pick(q, k, null);
			if (v != null) {
				r.add(k, v);
			}
		}
		List<Msg> out = new ArrayList<Msg>();
		for (Msg m : st.msgs) {
			if (!isChatKind(m) || m.withdrawn || known.contains(m.seqid) || !involves(m, s.user.local)) {
				continue;
			}
			if (start > 0 && m.mtime < start || end > 0 && m.mtime > end) {
				continue;
			}
			boolean match;
			if ("group".equals(stype) || "groupchat".equals(stype)) {
				match = m.kind.equals("groupchat") && m.to.equals(key);
			} else if ("discussion".equals(stype)) {
				match = m.kind.equals("discussion") && m.to.equals(key);
			} else {
				match = !m.kind.equals("groupchat") && !m.kind.equals("discussion")
						&& (m.from.equals(key) && m.to.equals(s.user.local) || m.to.equals(key) && m.from.equals(s.user.local));
			}
			if (match) {
				out.add(m);
			}
		}
		if (size > 0 && out.size() > size) {
			out = out.subList(out.size() - size, out.size());
		}
		for (Msg m : out) {
			r.add(render(m, s.domain));
		}
		reply(s, x, r);
	}

	static String pick(Xml q, String a, String b) {
		for (String n : new String[] { a, b }) {
			if (n == null) {
				continue;
			}
			if (q.childText(n) != null) {
				return q.childText(n);
			}
			if (q.attr(n) != null) {
				return q.attr(n);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ fixed groups

	private Xml groupError(XmppSession s, Xml x, Xml echo, String code, String cond) {
		Xml e = error(x, echo, code, "cancel", cond);
		String gid = local(x.attr("to"));
		e.a("from", gid == null ? "group." + s.domain : gid + "@group." + s.domain);
		e.a("to", x.attr("from") == null ? s.full() : x.attr("from"));
		return e;
	}

	private int joinedCount(String local) {
		int n = 0;
		for (Group g : st.groups.values()) {
			if (g.members.containsKey(local)) {
				n++;
			}
		}
		return n;
	}

	Xml groupConfig(Group g, String operate, String dom) {
		return groupConfig(g, operate, dom, true, true);
	}

	/** The configuration with the name and the public text only where asked (a set answers with what it set). */
	Xml groupConfig(Group g, String operate, String dom, boolean name, boolean notice) {
		Xml x = Xml.el("x", "jabber:x:data").a("type", "result");
		if (name) {
			x.add(field("group#name", g.name));
		}
		if (notice) {
			x.add(field("group#public", g.notice));
		}
		for (Member m : g.members.values()) {
			x.add(Xml.el("item").a("jid", m.local + "@" + dom).a("nick", m.nick).a("role", m.role).a("subscription", "subscribed")
					.add(field("groupuser#mobilerecvset", m.recvset)).add(field("group#jointime", String.valueOf(m.jointime))));
		}
		return Xml.el("query", GROUP_NS).a("action", "configuration").a("operate", operate).add(x);
	}

	static Xml field(String var, String value) {
		return Xml.el("field").a("var", var).add("value", value == null ? "" : value);
	}

	/** The card (nick) that the forged from carries: gid@group.dom/{nick}::{local}. */
	static String cardOf(String from) {
		String r = resourceOf(from);
		if (r == null || !r.contains("::")) {
			return null;
		}
		return r.substring(0, r.lastIndexOf("::"));
	}

	private void groupNotice(Group g, String subject, Map<String, String> attrs, String body, String except) {
		for (Member m : new ArrayList<Member>(g.members.values())) {
			if (m.local.equals(except)) {
				continue;
			}
			Xml n = Xml.el("message").add("subject", subject);
			for (Map.Entry<String, String> e : attrs.entrySet()) {
				n.a(e.getKey(), e.getValue());
			}
			if (body != null) {
				n.add("body", body);
			}
			notice(m.local, g.gid + "@group.", n);
		}
	}

	private Map<String, String> attrs(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	private Member addMember(Group g, User u, String nick, String role) {
		Member m = new Member();
		m.local = u.local;
		m.nick = nick == null || nick.isEmpty() ? u.name : nick;
		m.role = role;
		m.jointime = System.currentTimeMillis();
		String gr = st.groupRecv.get(u.local);
		if ("0".equals(gr)) {
			m.recvset = "OPT_RECV_NO_SHOW";
		}
		g.members.put(u.local, m);
		return m;
	}

	private void group(XmppSession s, Xml x, Xml q) {
		String action = q.attr("action") == null ? "" : q.attr("action");
		String operate = q.attr("operate");
		String to = x.attr("to");
		String gid = local(to);
		Group g = gid == null ? null : st.groups.get(gid);
		Member me = g == null ? null : g.members.get(s.user.local);
		boolean admin = me != null && ("owner".equals(me.role) || "admin".equals(me.role));
		String dom = s.domain;
		if (action.equals("list")) {
			Xml r = Xml.el("query", GROUP_NS).a("action", "list");
			for (Group gg : st.groups.values()) {
				Member mm = gg.members.get(s.user.local);
				if (mm == null) {
					continue;
				}
				Xml ge = Xml.el("group").a("name", gg.name).a("groupid", gg.gid).a("join_num", gg.members.size());
				ge.add(Xml.el("item").a("jid", s.bare()).a("nick", mm.nick).a("role", mm.role));
				ge.add(field("groupuser#recvset", mm.recvset));
				ge.add(field("group#public", gg.notice));
				r.add(ge);
			}
			reply(s, x, r);
			return;
		}
		if (action.equals("unique")) {
			int owned = 0;
			for (Group gg : st.groups.values()) {
				Member mm = gg.members.get(s.user.local);
				if (mm != null && "owner".equals(mm.role)) {
					owned++;
				}
			}
			if (owned >= st.createGroupMax) {
				s.send(groupError(s, x, Xml.el("query", GROUP_NS).a("action", "unique"), "406", "create-group-max"));
				return;
			}
			String id = String.valueOf(st.nextGid++);
			st.reservedGids.put(id, s.user.local);
			reply(s, x, Xml.el("query", GROUP_NS).a("action", "unique").add("groupid", id));
			return;
		}
		if (action.equals("configuration")) {
			if ("get".equals(operate) || operate == null) {
				if (g == null || me == null) {
					s.send(groupError(s, x, null, "404", "item-not-found"));
					return;
				}
				Xml r = groupConfig(g, "get", dom);
				s.send(result(x, s, r).a("from", gid + "@group." + dom));
				return;
			}
			Xml nameF = null, pubF = null;
			for (Xml f : allFields(q)) {
				if ("group#name".equals(f.attr("var"))) nameF = f;
				if ("group#public".equals(f.attr("var"))) pubF = f;
			}
			if ("drop".equals(operate)) {
				if (g == null || me == null || !"owner".equals(me.role)) {
					s.send(groupError(s, x, null, "403", "forbidden"));
					return;
				}
				groupNotice(g, "GROUP/INFO", attrs("groupend", "true"), g.name, null);
				st.groups.remove(gid);
				reply(s, x, null);
				return;
			}
			if (g == null) {
				if (gid == null || !"set".equals(operate) || nameF == null) {
					s.send(groupError(s, x, null, "404", "item-not-found"));
					return;
				}
				String holder = st.reservedGids.remove(gid);
				if (holder != null && !holder.equals(s.user.local)) {
					s.send(groupError(s, x, null, "403", "forbidden"));
					return;
				}
				if (joinedCount(s.user.local) >= st.joinedGroupMax) {
					s.send(groupError(s, x, null, "406", "joined-group-max"));
					return;
				}
				g = new Group();
				g.gid = gid;
				g.name = nameF.childText("value");
				st.groups.put(gid, g);
				String card = cardOf(x.attr("from"));
				me = addMember(g, s.user, card, "owner");
				admin = true;
				srv.log("group " + gid + " '" + g.name + "' created by " + s.user.login);
			} else {
				if (!admin) {
					s.send(groupError(s, x, null, "403", "forbidden"));
					return;
				}
				if (nameF != null && !nameF.childText("value").equals(g.name)) {
					g.name = nameF.childText("value");
					groupNotice(g, "GROUP/INFO", attrs("newname", g.name), null, s.user.local);
				}
			}
			if (pubF != null) {
				g.notice = pubF.childText("value") == null ? "" : pubF.childText("value");
				groupNotice(g, "GROUP/INFO", attrs("newpublic", g.notice), null, s.user.local);
			}
			s.send(result(x, s, groupConfig(g, operate, dom, nameF != null, pubF != null)).a("from", gid + "@group." + dom));
			return;
		}
		if (action.equals("invite") || action.equals("remove")) {
			Xml it = q.child("item");
			User t = it == null ? null : st.user(it.attr("jid"));
			if (action.equals("remove") && t == null) {
				t = st.user(resourceOf(to) == null ? null : resourceOf(to).replaceFirst("^.*::", ""));
			}
			Xml echo = q.copy();
			if (g == null || t == null) {
				s.send(groupError(s, x, echo, "404", "item-not-found"));
				return;
			}
			if (action.equals("invite")) {
				if (g.members.containsKey(t.local)) {
					reply(s, x, null);
					return;
				}
				if (me == null) {
					s.send(groupError(s, x, echo, "403", "forbidden"));
					return;
				}
				if (g.members.size() >= st.groupUserMax) {
					s.send(groupError(s, x, echo, "406", "group-user-max"));
					return;
				}
				if (joinedCount(t.local) >= st.joinedGroupMax) {
					s.send(groupError(s, x, echo, "406", "joined-group-max"));
					return;
				}
				Member nm = addMember(g, t, it.attr("nick"), "member");
				reply(s, x, null);
				groupNotice(g, "GROUP/JOIN", attrs("groupaction", "subscribed", "nickjid", t.local + "@" + dom, "nickname", nm.nick, "memberrole", nm.role), null, t.local);
				XmppSession ts = online.get(t.local);
				if (ts != null) {
					Xml push = Xml.el("query", GROUP_NS).a("action", "invite")
							.add(Xml.el("item").a("jid", ts.bare()).a("nick", nm.nick).a("subscription", "subscribe"))
							.add(Xml.el("group").a("name", g.name));
					ts.send(Xml.el("iq").a("type", "set").a("id", "ginv" + Long.toHexString(System.nanoTime()))
							.a("from", gid + "@group." + ts.domain + "/" + me.nick + "::" + s.user.local).a("to", ts.full()).add(push));
				}
				return;
			}
			if (!admin && !t.local.equals(s.user.local)) {
				s.send(groupError(s, x, echo, "403", "forbidden"));
				return;
			}
			Member gone = g.members.remove(t.local);
			reply(s, x, null);
			if (gone != null) {
				groupNotice(g, "GROUP/JOIN", attrs("groupaction", "unsubscribed", "nickjid", t.local + "@" + dom, "nickname", gone.nick, "memberrole", gone.role), null, null);
				XmppSession ts = online.get(t.local);
				if (ts != null) {
					Xml push = Xml.el("query", GROUP_NS).a("action", "remove")
							.add(Xml.el("item").a("jid", ts.bare()).a("nick", gone.nick).a("subscription", "unsubscribed"))
							.add(Xml.el("group").a("name", g.name));
					ts.send(Xml.el("iq").a("type", "set").a("id", "grem" + Long.toHexString(System.nanoTime()))
							.a("from", gid + "@group." + ts.domain + "/" + (me == null ? "" : me.nick) + "::" + s.user.local).a("to", ts.full()).add(push));
				}
			}
			return;
		}
		if (action.equals("exit")) {
			if (g == null || me == null) {
				s.send(groupError(s, x, null, "404", "item-not-found"));
				return;
			}
			g.members.remove(s.user.local);
			reply(s, x, null);
			if (g.members.isEmpty()) {
				st.groups.remove(gid);
				return;
			}
			if ("owner".equals(me.role)) {
				g.members.values().iterator().next().role = "owner";
			}
			groupNotice(g, "GROUP/JOIN", attrs("groupaction", "unsubscribed", "nickjid", s.bare(), "nickname", me.nick, "memberrole", me.role), null, null);
			return;
		}
		if (action.equals("user")) {
			if (me != null) {
				for (Xml f : allFields(q)) {
					if ("groupuser#recvset".equals(f.attr("var")) && f.childText("value") != null) {
						me.recvset = f.childText("value");
					}
				}
				String card = null;
				for (Xml f : allFields(q)) {
					if ("groupuser#nick".equals(f.attr("var")) || "groupuser#name".equals(f.attr("var"))) {
						card = f.childText("value");
					}
				}
				if (card != null && !card.isEmpty() && !card.equals(me.nick)) {
					me.nick = card;
					groupNotice(g, "GROUP/USER", attrs("nickjid", s.bare(), "nickname", card), null, null);
				}
			}
			reply(s, x, null);
			return;
		}
		if (x.attr("id") != null) {
			s.send(groupError(s, x, null, "400", "bad-request"));
		}
	}

	static List<Xml> allFields(Xml q) {
		List<Xml> l = new ArrayList<Xml>();
		collect(q, "field", l);
		return l;
	}

	static void collect(Xml e, String name, List<Xml> l) {
		for (Xml c : e.elements()) {
			if (c.name.equals(name)) {
				l.add(c);
			}
			collect(c, name, l);
		}
	}

	private void groupInviteAnswer(XmppSession s, Xml x, Xml q) {
		String gid = local(x.attr("to"));
		Group g = gid == null ? null : st.groups.get(gid);
		Xml it = q.child("item");
		if (g == null || it == null) {
			return;
		}
		if ("unsubscribed".equals(it.attr("subscription"))) {
			Member gone = g.members.remove(s.user.local);
			if (gone != null) {
				groupNotice(g, "GROUP/JOIN", attrs("groupaction", "unsubscribed", "nickjid", s.bare(), "nickname", gone.nick, "memberrole", gone.role), null, null);
			}
		} else if ("subscribed".equals(it.attr("subscription")) && !g.members.containsKey(s.user.local)) {
			Member nm = addMember(g, s.user, it.attr("nick"), "member");
			groupNotice(g, "GROUP/JOIN", attrs("groupaction", "subscribed", "nickjid", s.bare(), "nickname", nm.nick, "memberrole", nm.role), null, s.user.local);
		}
	}

	// ------------------------------------------------------------------ discussions

	private Xml discItem(Disc d, String me, boolean members) {
		Xml e = Xml.el("item");
		fillDisc(e, d, me, members);
		return e;
	}

	private void fillDisc(Xml e, Disc d, String me, boolean members) {
		Long jt = d.members.get(me);
		Integer rf = d.recvflag.get(me);
		e.add("guid", d.guid).add("usernum", d.members.size()).add("version", d.version).add("topic", d.topic)
				.add("recvflag", rf == null ? 0 : rf).add("jointime", jt == null ? d.createtime : jt)
				.add(Xml.el("creator").a("jid", d.creator).a("nick", st.nameOf(d.creator))).add("createtime", d.createtime)
				.add("lastmsgtime", d.lastmsgtime);
		if (members) {
			Xml us = Xml.el("users");
			for (String m : d.members.keySet()) {
				us.add(Xml.el("item").a("jid", m).a("nick", st.nameOf(m)));
			}
			e.add(us);
		}
	}

	// Members in the invite and quit pushes are bare JIDs: the app stores them as given (and deletes
	// the quitter's row by it), next to the detail's local parts to which it appends the domain.
	private String pushJid(String local) {
		return local + "@" + srv.domain;
	}

	private void discPush(Disc d, Xml query, Set<String> to) {
		for (String m : to) {
			XmppSession ms = online.get(m);
			if (ms != null) {
				ms.send(Xml.el("iq").a("type", "set").a("id", "disc" + Long.toHexString(System.nanoTime())).a("from", ms.domain).a("to", ms.full()).add(query.copy()));
			}
		}
	}

	private void discussion(XmppSession s, Xml x, Xml q, String what) {
		String ns = "net263:discussion:" + what;
		String guid = q.childText("guid");
		Disc d = guid == null ? null : st.discs.get(guid);
		String me = s.user.local;
		if (what.equals("list")) {
			Xml r = Xml.el("query", ns);
			for (Disc dd : st.discs.values()) {
				if (dd.members.containsKey(me)) {
					r.add(discItem(dd, me, false));
				}
			}
			reply(s, x, r);
			return;
		}
		if (what.equals("invite")) {
			List<User> add = new ArrayList<User>();
			Xml us = q.child("users");
			if (us != null) {
				for (Xml it : us.all("item")) {
					User u = st.user(it.attr("jid"));
					if (u != null) {
						add.add(u);
					}
				}
			}
			long now = System.currentTimeMillis();
			if (d == null) {
				if (guid == null || guid.isEmpty()) {
					s.send(error(x, null, "400", "modify", "bad-request"));
					return;
				}
				d = new Disc();
				d.guid = guid;
				d.creator = me;
				d.createtime = now;
				d.lastmsgtime = now;
				d.members.put(me, now);
				st.discs.put(guid, d);
			} else if (!d.members.containsKey(me)) {
				s.send(error(x, null, "403", "auth", "forbidden"));
				return;
			}
			Set<String> all = new LinkedHashSet<String>(d.members.keySet());
			for (User u : add) {
				all.add(u.local);
			}
			if (all.size() > st.discussionUserMax) {
				s.send(error(x, null, "406", "cancel", "discussion-user-max"));
				return;
			}
			for (User u : add) {
				if (!d.members.containsKey(u.local)) {
					d.members.put(u.local, now);
				}
			}
			String topic = q.childText("topic");
			if (topic != null && !topic.isEmpty()) {
				d.topic = topic;
			} else if (d.topic.isEmpty()) {
				StringBuilder b = new StringBuilder();
				for (String m : d.members.keySet()) {
					if (b.length() > 0) b.append(", ");
					b.append(st.nameOf(m));
					if (b.length() > 40) break;
				}
				d.topic = b.toString();
			}
			d.version++;
			reply(s, x, null);
			Xml push = Xml.el("query", ns).add("guid", d.guid).add("topic", d.topic);
			Xml pu = Xml.el("users");
			for (String m : d.members.keySet()) {
				pu.add(Xml.el("item").a("jid", pushJid(m)).a("nick", st.nameOf(m)));
			}
			discPush(d, push.add(pu), d.members.keySet());
			return;
		}
		if (d == null || !d.members.containsKey(me)) {
			s.send(error(x, null, "404", "cancel", "item-not-found"));
			return;
		}
		if (what.equals("detail")) {
			Xml r = Xml.el("query", ns);
			fillDisc(r, d, me, true);
			reply(s, x, r);
		} else if (what.equals("quit")) {
			Set<String> before = new LinkedHashSet<String>(d.members.keySet());
			d.members.remove(me);
			d.version++;
			reply(s, x, null);
			discPush(d, Xml.el("query", ns).add("guid", d.guid).add(Xml.el("item").a("jid", pushJid(me)).a("nick", s.user.name)), before);
			if (d.members.isEmpty()) {
				st.discs.remove(guid);
			} else if (d.creator.equals(me)) {
				d.creator = d.members.keySet().iterator().next();
			}
		} else if (what.equals("topic")) {
			d.topic = q.childText("topic") == null ? "" : q.childText("topic");
			d.version++;
			reply(s, x, null);
			// the app's parser takes every <item> in this push for a discussion: <users/> stays empty
			Xml it = Xml.el("item").add("guid", d.guid).add("topic", d.topic).add("version", d.version);
			discPush(d, Xml.el("query", ns).add(it.add(Xml.el("users"))), d.members.keySet());
		} else if (x.attr("id") != null) {
			s.send(error(x, null, "503", "cancel", "service-unavailable"));
		}
	}

	// ------------------------------------------------------------------ Jingle and MUC

	private void jingle(XmppSession s, Xml x, String to) {
		User t = st.user(to);
		XmppSession ts = t == null ? null : online.get(t.local);
		if (ts == null) {
			s.send(error(x, x.first().copy(), "503", "cancel", "recipient-unavailable").a("to", s.full()));
			return;
		}
		ts.send(x.copy().a("from", s.user.local + "@" + ts.domain + "/" + s.resource).a("to", ts.full()));
		reply(s, x, null);
	}

	private void roomPresence(XmppSession s, Xml x, String to, String type) {
		String room = local(to);
		String nick = resourceOf(to);
		if (room == null || nick == null) {
			return;
		}
		String rdom = domainOf(to);
		LinkedHashMap<String, XmppSession> occ = rooms.get(room);
		if ("unavailable".equals(type)) {
			if (occ == null || occ.get(nick) != s) {
				return;
			}
			for (XmppSession o : occ.values()) {
				o.send(Xml.el("presence").a("type", "unavailable").a("from", room + "@" + rdom + "/" + nick).a("to", o.full())
						.add(Xml.el("x", MUC_USER).add(Xml.el("item").a("affiliation", "none").a("role", "none").a("jid", s.full()))));
			}
			occ.remove(nick);
			if (occ.isEmpty()) {
				rooms.remove(room);
			}
			return;
		}
		if (occ == null) {
			occ = new LinkedHashMap<String, XmppSession>();
			rooms.put(room, occ);
		}
		XmppSession holder = occ.get(nick);
		if (holder != null && holder != s) {
			s.send(error(x, null, "409", "cancel", "conflict").a("from", to).a("to", s.full()));
			return;
		}
		boolean firstOcc = occ.isEmpty();
		for (Map.Entry<String, XmppSession> e : occ.entrySet()) {
			if (e.getValue() != s) {
				s.send(occupant(room, rdom, e.getKey(), e.getValue(), occ, s));
			}
		}
		occ.put(nick, s);
		for (XmppSession o : occ.values()) {
			Xml p = occupant(room, rdom, nick, s, occ, o);
			if (o == s) {
				p.child("x").add(Xml.el("status").a("code", "110"));
				if (firstOcc) {
					p.child("x").add(Xml.el("status").a("code", "201"));
				}
			}
			o.send(p);
		}
	}

	private Xml occupant(String room, String rdom, String nick, XmppSession who, LinkedHashMap<String, XmppSession> occ, XmppSession to) {
		boolean owner = occ.isEmpty() || occ.values().iterator().next() == who;
		return Xml.el("presence").a("from", room + "@" + rdom + "/" + nick).a("to", to.full())
				.add(Xml.el("x", MUC_USER).add(Xml.el("item").a("affiliation", owner ? "owner" : "member").a("role", owner ? "moderator" : "participant").a("jid", who.full())));
	}

	private void roomMessage(XmppSession s, Xml x, String to) {
		String room = local(to);
		String rdom = domainOf(to);
		Xml ux = null;
		for (Xml c : x.elements()) {
			if (c.name.equals("x") && MUC_USER.equals(c.ns())) {
				ux = c;
			}
		}
		if (ux != null && ux.child("invite") != null) {
			for (Xml inv : ux.all("invite")) {
				User t = st.user(inv.attr("to"));
				XmppSession ts = t == null ? null : online.get(t.local);
				if (ts != null) {
					Xml ni = Xml.el("invite").a("from", s.full());
					ni.add("reason", inv.childText("reason") == null ? "" : inv.childText("reason"));
					ts.send(Xml.el("message").a("from", room + "@" + rdom).a("to", ts.full()).add(Xml.el("x", MUC_USER).add(ni)));
				}
			}
			return;
		}
		LinkedHashMap<String, XmppSession> occ = room == null ? null : rooms.get(room);
		String nick = null;
		if (occ != null) {
			for (Map.Entry<String, XmppSession> e : occ.entrySet()) {
				if (e.getValue() == s) {
					nick = e.getKey();
				}
			}
		}
		if (nick == null) {
			s.send(error(x, null, "406", "modify", "not-acceptable").a("to", s.full()));
			return;
		}
		for (XmppSession o : occ.values()) {
			o.send(x.copy().a("from", room + "@" + rdom + "/" + nick).a("to", o.full()).a("type", "groupchat"));
		}
	}

	private void leaveRooms(XmppSession s) {
		for (String room : new ArrayList<String>(rooms.keySet())) {
			LinkedHashMap<String, XmppSession> occ = rooms.get(room);
			for (Map.Entry<String, XmppSession> e : new ArrayList<Map.Entry<String, XmppSession>>(occ.entrySet())) {
				if (e.getValue() == s) {
					occ.remove(e.getKey());
					for (XmppSession o : occ.values()) {
						o.send(Xml.el("presence").a("type", "unavailable").a("from", room + "@conference." + o.domain + "/" + e.getKey()).a("to", o.full())
								.add(Xml.el("x", MUC_USER).add(Xml.el("item").a("affiliation", "none").a("role", "none"))));
					}
				}
			}
			if (occ.isEmpty()) {
				rooms.remove(room);
			}
		}
	}

	// ------------------------------------------------------------------ used by the HTTP side

	/** Pushed mail: counts it unread and tells the user. */
	synchronized void pushMail(User u, String subject, String from) {
		u.unreadMail++;
		Xml n = Xml.el("message").a("pushmail", "true").a("mailfrom", from).add("subject", subject);
		User notifier = null;
		for (User c : st.users.values()) {
			if (c.flags.contains("notice")) {
				notifier = c;
				break;
			}
		}
		notice(u.local, notifier == null ? "" : notifier.local, n);
	}

	/**
	 * The call-back service asks a connected user to register with the SIP server, so that it can
	 * ring the app (net263:sip:registration, answered with a result). False when the user is offline.
	 */
	synchronized boolean sipRegistration(User u) {
		XmppSession s = online.get(u.local);
		if (s == null) {
			return false;
		}
		s.send(Xml.el("iq").a("type", "set").a("id", "sip" + System.nanoTime()).a("from", s.domain).a("to", s.full())
				.add(Xml.el("query", "net263:sip:registration")));
		return true;
	}

	/** A notice from the notice account: IM/OAPUSH (oa) or a headline, to one user. */
	synchronized String noticePush(User u, String kind, Map<String, String> p) {
		User from = null;
		for (User c : st.users.values()) {
			if (c.flags.contains("notice")) {
				from = c;
				break;
			}
		}
		Xml n = Xml.el("message").a("type", "headline");
		if ("oa".equals(kind)) {
			n.add("subject", "IM/OAPUSH");
			for (String k : new String[] { "title", "sender", "oaname", "oaurl" }) {
				n.a(k, p.get(k));
			}
		} else {
			n.a("title", p.get("title"));
		}
		n.add("body", p.get("body") == null ? "" : p.get("body"));
		Msg m = store("headline", from == null ? "" : from.local, u.local, n, null);
		m.audience.add(u.local);
		if (from != null) {
			touch(u.local, from.local, "chat", from.name, m, true);
		}
		deliver(u.local, m);
		return m.seqid;
	}

	/** buttons: "id:name:optype:opdata" items separated by ';' (optype url, call, app or any other for a reply to the app), or null. */
	synchronized String appNotify(Store.App a, User u, String title, String body, String url, String buttons) {
		Xml n = Xml.el("message").a("type", "yunapp").a("appid", a.appid).a("apppw", a.apppwd).a("title", title).a("url", url)
				.a("uac", String.valueOf(a.uac)).a("calltype", "yunapp").a("fromnick", a.name).add("body", body);
		if (buttons != null && !buttons.isEmpty()) {
			Xml bs = Xml.el("buttons");
			for (String b : buttons.split(";")) {
				String[] f = b.split(":", 4);
				bs.add(Xml.el("button").a("id", f[0]).a("name", f.length > 1 ? f[1] : "").a("optype", f.length > 2 ? f[2] : "")
						.a("opdata", f.length > 3 ? f[3] : "").a("url", f.length > 2 && f[2].equals("url") && f.length > 3 ? f[3] : null).a("uac", String.valueOf(a.uac)));
			}
			n.add(bs);
		}
		Msg m = store("yunapp", a.appid, u.local, n, null);
		m.audience.add(u.local);
		touch(u.local, a.appid, "yunapp", a.name, m, true);
		deliver(u.local, m);
		return m.seqid;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x & 0xff));
			}
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
