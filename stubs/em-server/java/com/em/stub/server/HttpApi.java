/*
 * Stand-in for the company's IM server (test and development use only).
 * Its HTTP side: offline file server (upload/download with the MD5 check), avatars and app icons,
 * phone verification, the phone-conference APIs (MIS msgIds and CIS login/balance), SSO-checked
 * web-app pages, register / reset-password / privacy / intro pages and the update-check files.
 */
package com.em.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpApi {
	final EmServer srv;
	final Store st;
	final Random random = new Random();
	/** MIS sessions (msgId 1116) to their user login. */
	final Map<String, String> misSessions = new HashMap<String, String>();
	/** Conferences by MIS session id. */
	final Map<String, Conf> confs = new HashMap<String, Conf>();
	/** CIS user signs to their user login. */
	final Map<String, String> signs = new HashMap<String, String>();

	static class Party {
		String phone;
		String call = "1";
		String mute = "0";
		String partyId;
	}

	static class Conf {
		String host;
		String status = "1";
		String mute = "0";
		long lastActive;
		LinkedHashMap<String, Party> parties = new LinkedHashMap<String, Party>();
	}

	HttpApi(EmServer srv) {
		this.srv = srv;
		this.st = srv.store;
	}

	void install(HttpServer h) {
		h.createContext("/", wrap(this::root));
		h.createContext("/img/ImageDownload", wrap(this::image));
		h.createContext("/fileupload/uploadpic.do", wrap(this::legacyPic));
		h.createContext("/verify/", wrap(this::verify));
		h.createContext("/mis", wrap(this::mis));
		h.createContext("/rest/", wrap(this::cis));
		h.createContext("/webapp/", wrap(this::webapp));
		h.createContext("/meeting", wrap(this::webapp));
		h.createContext("/mail/push", wrap(this::mailPush));
		h.createContext("/app/notify", wrap(this::appNotify));
		h.createContext("/notice/push", wrap(this::noticePush));
		h.createContext("/sip/registration", wrap(this::sipRegistration));
		h.createContext("/internetstore/", wrap(this::pages));
		h.createContext("/agreement/", wrap(this::pages));
		h.createContext("/intro/", wrap(this::pages));
	}

	interface Handler {
		void handle(HttpExchange x, Map<String, String> p, byte[] body) throws IOException;
	}

	private HttpHandler wrap(final Handler h) {
		return new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				try {
					byte[] body = readAll(x.getRequestBody());
					Map<String, String> p = params(x.getRequestURI().getRawQuery());
					String ct = x.getRequestHeaders().getFirst("Content-Type");
					if (ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
						p.putAll(params(new String(body, StandardCharsets.UTF_8)));
					}
					srv.log("HTTP " + x.getRequestMethod() + " " + x.getRequestURI());
					synchronized (srv.router) {
						h.handle(x, p, body);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(x, 500, "text/plain", "error: " + e);
				} finally {
					x.close();
				}
			}
		};
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	static Map<String, String> params(String q) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (q == null || q.isEmpty()) {
			return m;
		}
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				m.put(k, v);
			}
		}
		return m;
	}

	static void send(HttpExchange x, int code, String type, byte[] data) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream o = x.getResponseBody();
			o.write(data);
			o.close();
		}
	}

	static void send(HttpExchange x, int code, String type, String text) throws IOException {
		send(x, code, type.contains("charset") || type.startsWith("image") ? type : type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static String json(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (b.length() > 1) b.append(',');
			b.append('"').append(kv[i]).append("\":");
			Object v = kv[i + 1];
			if (v instanceof Number || v instanceof RawJson) {
				b.append(v);
			} else {
				b.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return b.append('}').toString();
	}

	static final class RawJson {
		final String s;

		RawJson(String s) {
			this.s = s;
		}

		public String toString() {
			return s;
		}
	}

	/** Reads a top-level "key": value from flat JSON (quoted or bare value). */
	static String jsonField(String body, String key) {
		Matcher m = Pattern.compile("\"?" + Pattern.quote(key) + "\"?\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(body);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2).replace("\\\"", "\"") : m.group(3);
	}

	static String jsString(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + Xml.esc(title)
				+ "</title></head><body><h3>" + Xml.esc(title) + "</h3>" + body + "</body></html>";
	}

	// ---------------------------------------------------------------- file server, update files

	private void root(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String path = x.getRequestURI().getPath();
		if (p.containsKey("fid") && p.containsKey("check")) {
			String fid = p.get("fid");
			if (!Router.md5(fid + st.offlinePassword).equalsIgnoreCase(p.get("check"))) {
				send(x, 403, "text/plain", "check failed");
				return;
			}
			if (x.getRequestMethod().equals("POST")) {
				long range = Router.num(p.get("range"));
				byte[] old = st.files.get(fid);
				byte[] all = body;
				if (range > 0 && old != null) {
					all = new byte[(int) range + body.length];
					System.arraycopy(old, 0, all, 0, (int) Math.min(range, old.length));
					System.arraycopy(body, 0, all, (int) range, body.length);
				}
				st.files.put(fid, all);
				send(x, 200, "text/plain", "0");
			} else {
				byte[] d = st.files.get(fid);
				if (d == null) {
					send(x, 404, "text/plain", "no such file");
				} else {
					send(x, 200, "application/octet-stream", d);
				}
			}
			return;
		}
		if (path.equals("/em_android_version.txt") || path.equals("/em_android_show.txt") || path.equals("/app.apk")) {
			Path f = srv.dataDir.resolve("update" + path);
			if (!Files.exists(f)) {
				send(x, 404, "text/plain", "no update published");
				return;
			}
			send(x, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/plain; charset=utf-8", Files.readAllBytes(f));
			return;
		}
		send(x, 404, "text/plain", "not found");
	}

	private void legacyPic(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		byte[] d = p.get("picname") == null ? null : st.files.get(p.get("picname"));
		if (d == null || !"1".equals(p.get("type"))) {
			send(x, 404, "text/plain", "not found");
		} else {
			send(x, 200, "image/jpeg", d);
		}
	}

	// ---------------------------------------------------------------- avatars and app icons

	private void image(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String usr = p.get("usr");
		Store.User u = st.user(usr);
		if (u != null) {
			byte[] ph = st.photos.get(u.local);
			if (ph == null) {
				send(x, 404, "text/plain", "no photo");
			} else {
				boolean png = ph.length > 4 && ph[0] == (byte) 0x89 && ph[1] == 'P';
				send(x, 200, png ? "image/png" : "image/jpeg", ph);
			}
			return;
		}
		Store.App a = usr == null ? null : st.apps.get(Router.local(usr) == null ? usr : Router.local(usr));
		if (a == null) {
			send(x, 404, "text/plain", "unknown user or app");
			return;
		}
		int w = (int) Math.max(16, Math.min(512, Router.num(p.get("w")) == 0 ? 140 : Router.num(p.get("w"))));
		int h = (int) Math.max(16, Math.min(512, Router.num(p.get("h")) == 0 ? 140 : Router.num(p.get("h"))));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB((a.appid.hashCode() & 0xff) / 255f, 0.55f, 0.85f)));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		g.fillRect(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		send(x, 200, "image/png", o.toByteArray());
	}

	// ---------------------------------------------------------------- phone verification at login

	private void verify(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		Store.User u = st.user(p.get("user"));
		if (u == null) {
			send(x, 404, "text/plain", "1");
			return;
		}
		if (x.getRequestURI().getPath().endsWith("/get")) {
			String code = String.format("%06d", random.nextInt(1000000));
			st.verifyCodes.put(u.local, code);
			// The code only goes to this server's log, and only while quiet is false; no text
			// message is sent to the mobile number, as a real verification service would do.
			srv.log("SMS to " + u.mobile + ": verification code " + code);
			send(x, 200, "text/plain", "0");
		} else {
			String code = st.verifyCodes.get(u.local);
			if (code != null && code.equals(p.get("code"))) {
				st.verified.add(u.local);
				st.verifyCodes.remove(u.local);
				send(x, 200, "text/plain", "0");
			} else {
				send(x, 200, "text/plain", "6");
			}
		}
	}

	// ---------------------------------------------------------------- phone conference, MIS

	private static List<String> numbers(String s) {
		List<String> l = new ArrayList<String>();
		if (s == null) {
			return l;
		}
		Matcher m = Pattern.compile("\"([0-9+\\-]{3,})\"").matcher(s);
		while (m.find()) {
			l.add(m.group(1));
		}
		return l;
	}

	private Party party(Conf c, String phone) {
		Party pa = c.parties.get(phone);
		if (pa == null) {
			pa = new Party();
			pa.phone = phone;
			pa.partyId = String.valueOf(c.parties.size() + 1);
			c.parties.put(phone, pa);
		}
		pa.call = "1";
		return pa;
	}

	private void mis(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String id = p.get("msgId");
		if (id == null && body.length > 0) {
			String b = new String(body, StandardCharsets.UTF_8);
			for (String k : new String[] { "msgId", "userName", "sessionKey", "bindId", "sessionId", "content", "phoneNo", "lastActive" }) {
				if (jsonField(b, k) != null) {
					p.put(k, jsonField(b, k));
				}
			}
			id = p.get("msgId");
		}
		if ("1116".equals(id)) {
			Store.Sso k = st.sso.get(p.get("sessionKey"));
			Store.User u = st.user(p.get("userName"));
			if (k == null || u == null || !k.user.equals(u.login) || !k.bindid.equals(p.get("bindId"))) {
				send(x, 200, "application/json", json("msgId", id, "result", "1"));
				return;
			}
			String sid = UUID.randomUUID().toString().replace("-", "");
			misSessions.put(sid, u.login);
			send(x, 200, "application/json", json("msgId", id, "result", "0", "sessionId", sid));
			return;
		}
		String sid = p.get("sessionId");
		Store.User u = st.user(misSessions.get(sid));
		if (u == null) {
			send(x, 200, "application/json", json("msgId", String.valueOf(id), "result", "1"));
			return;
		}
		Conf c = confs.get(sid);
		String phone = p.get("phoneNo");
		String result = "0";
		if ("1101".equals(id)) {
			if (u.conf == null || Router.num(u.conf[2].replaceAll("\\..*", "")) <= 0) {
				result = "2";
			} else {
				// Launching only records the host and the listed contacts as parties for later
				// status polls; unlike a real conference service, no number is dialled.
				c = new Conf();
				String content = p.get("content") == null ? "" : p.get("content");
				c.host = jsonField(content, "hostPhone");
				if (c.host == null) c.host = u.mobile;
				party(c, c.host);
				int at = content.indexOf("contacts");
				for (String n : numbers(at < 0 ? "" : content.substring(at))) {
					party(c, n);
				}
				confs.put(sid, c);
				srv.log("conference launched by " + u.login + " with " + c.parties.keySet());
			}
		} else if (c == null) {
			if (!"1301".equals(id)) {
				result = "1";
			}
		} else if ("1111".equals(id)) {
			for (String n : numbers(p.get("content"))) {
				party(c, n);
			}
		} else if ("1102".equals(id)) {
			c.status = "0";
			for (Party pa : c.parties.values()) pa.call = "0";
		} else if ("1112".equals(id) || "1113".equals(id) || "1114".equals(id)) {
			Party pa = c.parties.get(phone);
			if (pa == null) {
				result = "1";
			} else if ("1112".equals(id)) {
				pa.call = "0";
			} else {
				pa.mute = "1113".equals(id) ? "1" : "0";
			}
		} else if ("1107".equals(id) || "1108".equals(id)) {
			c.mute = "1107".equals(id) ? "1" : "0";
			for (Party pa : c.parties.values()) {
				if (!pa.phone.equals(c.host)) pa.mute = c.mute;
			}
		} else if (!"1301".equals(id)) {
			result = "1";
		}
		if ("1301".equals(id)) {
			long last = Router.num(p.get("lastActive"));
			long now = c == null ? 0 : c.lastActive;
			StringBuilder parts = new StringBuilder("[");
			if (c != null) {
				for (Party pa : c.parties.values()) {
					if (parts.length() > 1) parts.append(',');
					parts.append(json("phoneNo", pa.phone, "call", pa.call, "partyId", pa.partyId, "mute", pa.mute));
				}
			}
			parts.append(']');
			String conf = c == null ? json("status", "0", "hostNum", "", "mute", "0", "record", "0", "lock", "0", "partition", new RawJson("[]"))
					: json("status", c.status, "hostNum", c.host, "mute", c.mute, "record", "0", "lock", "0", "partition", new RawJson(parts.toString()));
			send(x, 200, "application/json", json("result", "0", "lastActive", String.valueOf(now), "update", now > last ? "1" : "0", "conference", new RawJson(conf)));
			return;
		}
		if (c != null && "0".equals(result)) {
			c.lastActive++;
		}
		send(x, 200, "application/json", json("msgId", id, "result", result));
	}

	// ---------------------------------------------------------------- conference account, CIS

	private void cis(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String b = new String(body, StandardCharsets.UTF_8);
		String path = x.getRequestURI().getPath();
		String type = "application/json;charset=utf-8";
		if (path.equals("/rest/user/login")) {
			Store.User u = st.user(jsonField(b, "loginName"));
			if (u == null || !u.password.equals(jsonField(b, "pwd"))) {
				send(x, 200, type, json("errorCode", "1001"));
				return;
			}
			if (u.conf == null) {
				send(x, 200, type, json("errorCode", "1002"));
				return;
			}
			String sign = UUID.randomUUID().toString().replace("-", "");
			signs.put(sign, u.login);
			String list = "[" + json("hostPassCode", u.conf[0], "guestPassCode", u.conf[1], "passCodeType", "1") + "]";
			send(x, 200, type, json("errorCode", "0", "userSign", sign, "deskey", sign.substring(0, 8), "hpcode", u.conf[0], "gpcode", u.conf[1],
					"accountStatus", "1", "netMeetingType", 1, "signTimeout", 7200000L, "priceType", 1, "calloutStatus", "1", "contactFlag", "1",
					"meetingType", "1", "balance", u.conf[2], "passCodeList", new RawJson(list)));
			return;
		}
		if (path.equals("/rest/monitor/getBalance")) {
			Store.User u = st.user(signs.get(jsonField(b, "userSign")));
			if (u == null || u.conf == null) {
				send(x, 200, type, json("errorCode", "1003"));
			} else {
				send(x, 200, type, json("errorCode", "0", "balance", u.conf[2]));
			}
			return;
		}
		send(x, 404, type, json("errorCode", "404"));
	}

	// ---------------------------------------------------------------- web apps (SSO checked)

	private void webapp(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String path = x.getRequestURI().getPath();
		String what = path.startsWith("/webapp/") ? path.substring("/webapp/".length()) : "meeting";
		if (what.startsWith("appstore")) {
			send(x, 200, "text/html", html("App store", "<p>The app " + Xml.esc(p.get("appid")) + " is not subscribed by your company.</p>"));
			return;
		}
		Store.Sso k = st.sso.get(p.get("sessionkey"));
		Store.User u = st.user(p.get("user") != null ? p.get("user") : p.get("usr") != null ? p.get("usr") : p.get("loginName"));
		if (k == null || u == null || !k.user.equals(u.login) || (p.get("bindid") != null && !k.bindid.equals(p.get("bindid")))) {
			send(x, 403, "text/html", html("Not signed in", "<p>The session key is missing or does not belong to this user.</p>"));
			return;
		}
		if (p.get("download") != null) {
			// a file of the file server, offered by the app page as an attachment
			byte[] d = st.files.get(p.get("download"));
			if (d == null) {
				send(x, 404, "text/plain", "no such file");
				return;
			}
			x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + p.get("download") + "\"");
			send(x, 200, "application/octet-stream", d);
			return;
		}
		StringBuilder b = new StringBuilder();
		b.append("<p id='user'>").append(Xml.esc(u.name)).append(" (").append(Xml.esc(u.login)).append(")</p>");
		if (what.equals("wm")) {
			b.append("<p id='unread'>Unread mail: ").append(u.unreadMail).append("</p>");
			if ("writemail".equals(p.get("imfunc"))) {
				b.append("<form><input name='to' value='").append(Xml.esc(p.get("receiver"))).append("'><textarea name='text'></textarea></form>");
			}
			u.unreadMail = 0;
		} else if (what.equals("95040-DETAIL") || what.equals("PCLOUD_BALANCE")) {
			b.append("<p id='balance'>Balance: ").append(u.phone == null ? "0" : Xml.esc(u.phone[4])).append("</p>");
		} else if (what.equals("CONF_DETAIL")) {
			b.append("<p id='balance'>Conference balance: ").append(u.conf == null ? "0" : Xml.esc(u.conf[2])).append("</p>");
		} else if (what.equals("MOD_PASSWD")) {
			if (p.get("newpwd") != null && !p.get("newpwd").isEmpty()) {
				u.password = p.get("newpwd");
				b.append("<p id='done'>Password changed.</p>");
			} else {
				b.append("<form method='get'><input type='hidden' name='user' value='").append(Xml.esc(u.login)).append("'><input type='hidden' name='sessionkey' value='")
						.append(Xml.esc(k.key)).append("'><input type='password' name='newpwd'><input type='submit'></form>");
			}
		} else if (what.equals("meeting")) {
			b.append("<p id='meeting'>Video meeting for ").append(Xml.esc(p.get("target"))).append("</p>");
		} else {
			Store.App a = st.apps.get(what);
			b.append("<p id='app'>").append(Xml.esc(a == null ? what : a.name)).append("</p>");
		}
		send(x, 200, "text/html", html(what, b.toString()));
	}

	private void mailPush(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		Store.User u = st.user(p.get("user"));
		if (u == null) {
			send(x, 404, "text/plain", "unknown user");
			return;
		}
		srv.router.pushMail(u, p.get("subject") == null ? "" : p.get("subject"), p.get("from") == null ? "" : p.get("from"));
		send(x, 200, "text/plain", String.valueOf(u.unreadMail));
	}

	/** The call-back service's request that a user register with the SIP server (user=LOGIN). */
	private void sipRegistration(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		Store.User u = st.user(p.get("user"));
		if (u == null) {
			send(x, 404, "text/plain", "unknown user");
			return;
		}
		send(x, srv.router.sipRegistration(u) ? 200 : 409, "text/plain", u.login);
	}

	/** OA push (kind=oa: title, sender, oaname, oaurl, body) or a headline (kind=headline) from the notice account. */
	private void noticePush(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		Store.User u = st.user(p.get("user"));
		if (u == null) {
			send(x, 404, "text/plain", "unknown user");
			return;
		}
		send(x, 200, "text/plain", srv.router.noticePush(u, p.get("kind"), p));
	}

	/** An enterprise app's notification to a user (a yunapp message from the app's account; buttons=id:name:optype:opdata;...). */
	private void appNotify(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		Store.User u = st.user(p.get("user"));
		Store.App a = p.get("appid") == null ? null : st.apps.get(p.get("appid"));
		if (u == null || a == null) {
			send(x, 404, "text/plain", "unknown user or app");
			return;
		}
		String url = p.get("url");
		if (url != null && url.startsWith("/")) {
			url = srv.httpBase() + url;
		}
		String seqid = srv.router.appNotify(a, u, p.get("title"), p.get("body") == null ? "" : p.get("body"), url, p.get("buttons"));
		send(x, 200, "text/plain", seqid);
	}

	// ---------------------------------------------------------------- static pages

	private void pages(HttpExchange x, Map<String, String> p, byte[] body) throws IOException {
		String path = x.getRequestURI().getPath();
		if (path.startsWith("/internetstore/mregister/")) {
			String login = p.get("login");
			if (login != null && p.get("pwd") != null && !p.get("pwd").isEmpty()) {
				if (st.user(login) != null) {
					send(x, 200, "text/html", html("Register", "<p id='error'>This account exists.</p>"));
					return;
				}
				Store.User u = new Store.User();
				u.login = login.toLowerCase();
				u.local = u.login.replace('@', '#');
				u.password = p.get("pwd");
				u.name = p.get("name") == null || p.get("name").isEmpty() ? login : p.get("name");
				u.dept = "";
				u.mobile = p.get("mobile") == null ? "" : p.get("mobile");
				u.telephone = "";
				u.title = "";
				st.users.put(u.local, u);
				String js = "<script>if(window.jsObj){jsObj.loginApp('" + jsString(u.login) + "','" + jsString(u.password) + "');}</script>";
				send(x, 200, "text/html", html("Registered", "<p id='done'>Account " + Xml.esc(u.login) + " created.</p>" + js));
				return;
			}
			send(x, 200, "text/html", html("Register", "<form method='get'>Login <input name='login'> Name <input name='name'> Mobile <input name='mobile'> "
					+ "Password <input type='password' name='pwd'><input type='submit'></form>"));
			return;
		}
		if (path.startsWith("/internetstore/mresetpwd/")) {
			Store.User u = st.user(p.get("login"));
			if (u != null && p.get("pwd") != null && !p.get("pwd").isEmpty()) {
				if (!u.mobile.equals(p.get("mobile"))) {
					send(x, 200, "text/html", html("Reset password", "<p id='error'>The mobile number does not match.</p>"));
					return;
				}
				u.password = p.get("pwd");
				send(x, 200, "text/html", html("Reset password", "<p id='done'>Password changed.</p>"));
				return;
			}
			send(x, 200, "text/html", html("Reset password", "<form method='get'>Login <input name='login'> Mobile <input name='mobile'> "
					+ "New password <input type='password' name='pwd'><input type='submit'></form>"));
			return;
		}
		if (path.startsWith("/agreement/")) {
			send(x, 200, "text/html", html("Privacy policy", "<p>" + Xml.esc(st.company)
					+ " keeps your messages, contacts and files on its own server to deliver them, and for no other purpose.</p>"));
			return;
		}
		if (path.startsWith("/intro/")) {
			send(x, 200, "text/html", html("Functions", "<ul><li>Chat, groups and discussions</li><li>Company directory</li><li>Calls and phone conferences</li></ul>"));
			return;
		}
		send(x, 404, "text/plain", "not found");
	}
}
