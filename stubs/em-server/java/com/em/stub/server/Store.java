/*
 * Stand-in for the company's IM server (test and development use only).
 * Its data: users, departments, friends, apps and accounts read from a plain data file
 * (see stubs/em-server/users.txt for the format); everything else is kept in memory while it runs.
 */
package com.em.stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
	public static final String DIR_GROUP = "Enterprise Address List(Reserve)";
	public static final String FRIEND_GROUP = "Frequent Contact List(Reserve)";

	public static class User {
		public String login;
		public String local;
		public String password;
		public String name;
		public String dept;
		public String mobile;
		public String telephone;
		public String title;
		public Set<String> flags = new LinkedHashSet<String>();
		/** 95040 account: authid, pwd, defaultcode, bindcode, balance. */
		public String[] phone;
		/** Conference account: hostpasscode, guestpasscode, balance, feature. */
		public String[] conf;
		public int unreadMail;
	}

	public static class Dept {
		public String path;
		public String name;
		public String parent;
		public int order;
	}

	public static class App {
		public String appid;
		public String name;
		public String url;
		public String apppwd;
		public boolean work;
		public boolean uac;
		public int sort;
	}

	/** One stored message: the stanza as the sender sent it, plus the server's routing facts. */
	public static class Msg {
		public String seqid;
		/** chat, groupchat, discussion, call, friend, yunapp, headline, sms, mail. */
		public String kind;
		public String from;
		/** Peer local part (chat), gid (groupchat) or guid (discussion). */
		public String to;
		public long mtime;
		public Xml stanza;
		public boolean withdrawn;
		/** Sender's card in a group, or its display name. */
		public String nick;
		public Set<String> audience = new LinkedHashSet<String>();
		/** The app's note to its own user in another user's name: not part of that user's history. */
		public boolean note;
	}

	public static class Member {
		public String local;
		public String nick;
		public String role;
		public String recvset = "OPT_RECV_AND_SHOW";
		public long jointime;
	}

	public static class Group {
		public String gid;
		public String name = "";
		public String notice = "";
		public LinkedHashMap<String, Member> members = new LinkedHashMap<String, Member>();
	}

	public static class Disc {
		public String guid;
		public String topic = "";
		public String creator;
		public long createtime;
		public long lastmsgtime;
		public int version;
		public LinkedHashMap<String, Long> members = new LinkedHashMap<String, Long>();
		public Map<String, Integer> recvflag = new HashMap<String, Integer>();
	}

	public static class Sess {
		public String id;
		public String type;
		public String title = "";
		public String nick = "";
		public String last = "";
		public long msgtime;
		public int unread;
		public boolean deleted;
		public long updated;
	}

	public static class Sso {
		public String user;
		public String appid;
		public String apptype;
		public String key;
		public String bindid;
	}

	public String company = "Example Corp";
	public String offlinePassword = "stand-in-file-secret";
	public int groupUserMax = 200, createGroupMax = 10, joinedGroupMax = 50, discussionUserMax = 50;
	public final LinkedHashMap<String, User> users = new LinkedHashMap<String, User>();
	public final List<Dept> depts = new ArrayList<Dept>();
	public final Map<String, LinkedHashMap<String, List<String>>> friends = new HashMap<String, LinkedHashMap<String, List<String>>>();
	public final LinkedHashMap<String, App> apps = new LinkedHashMap<String, App>();
	public final Map<String, Xml> vcards = new HashMap<String, Xml>();
	public final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	public final Map<String, Xml> presence = new HashMap<String, Xml>();
	public final List<Msg> msgs = new ArrayList<Msg>();
	public final Map<String, Msg> bySeq = new HashMap<String, Msg>();
	public final Map<String, LinkedHashMap<String, Msg>> pending = new HashMap<String, LinkedHashMap<String, Msg>>();
	public final Map<String, LinkedHashMap<String, Sess>> sessions = new HashMap<String, LinkedHashMap<String, Sess>>();
	public final LinkedHashMap<String, Group> groups = new LinkedHashMap<String, Group>();
	public final Map<String, String> reservedGids = new HashMap<String, String>();
	public int nextGid = 1001;
	public final LinkedHashMap<String, Disc> discs = new LinkedHashMap<String, Disc>();
	public final Map<String, String> groupRecv = new HashMap<String, String>();
	public final Map<String, String> discRecvAll = new HashMap<String, String>();
	public final Map<String, String[]> callPolicy = new HashMap<String, String[]>();
	public final Map<String, Xml> clientInfo = new HashMap<String, Xml>();
	public final Map<String, Xml> pushInfo = new HashMap<String, Xml>();
	public final List<String[]> feedback = new ArrayList<String[]>();
	public final Map<String, Sso> sso = new HashMap<String, Sso>();
	public final Map<String, String> verifyCodes = new HashMap<String, String>();
	public final Set<String> verified = new LinkedHashSet<String>();
	/** Keep-alive pings answered, per user. */
	public final Map<String, Integer> pings = new HashMap<String, Integer>();
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	public String saasVer = "1";

	public static Store load(Path file) throws IOException {
		Store s = new Store();
		s.read(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
		return s;
	}

	public static Store loadResource(String text) throws IOException {
		Store s = new Store();
		s.read(text);
		return s;
	}

	void read(String text) throws IOException {
		BufferedReader r = new BufferedReader(new StringReader(text));
		String line;
		List<String[]> later = new ArrayList<String[]>();
		while ((line = r.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) {
				f[i] = f[i].trim();
			}
			String k = f[0];
			if (k.equals("company")) {
				company = f[1];
			} else if (k.equals("filesecret")) {
				offlinePassword = f[1];
			} else if (k.equals("limits")) {
				groupUserMax = Integer.parseInt(f[1]);
				createGroupMax = Integer.parseInt(f[2]);
				joinedGroupMax = Integer.parseInt(f[3]);
				discussionUserMax = Integer.parseInt(f[4]);
			} else if (k.equals("dept")) {
				addDept(f[1]);
			} else if (k.equals("user")) {
				User u = new User();
				u.login = f[1].toLowerCase();
				u.local = u.login.replace('@', '#');
				u.password = f[2];
				u.name = f[3];
				u.dept = at(f, 4);
				u.mobile = at(f, 5);
				u.telephone = at(f, 6);
				u.title = at(f, 7);
				for (String fl : at(f, 8).split(",")) {
					if (!fl.trim().isEmpty()) {
						u.flags.add(fl.trim());
					}
				}
				if (!u.dept.isEmpty()) {
					addDept(u.dept);
				}
				users.put(u.local, u);
			} else {
				later.add(f);
			}
		}
		for (String[] f : later) {
			String k = f[0];
			if (k.equals("friend")) {
				User a = user(f[1]), b = user(f[2]);
				if (a != null && b != null) {
					friendsOf(a.local).put(b.local, new ArrayList<String>(java.util.Arrays.asList(FRIEND_GROUP)));
					friendsOf(b.local).put(a.local, new ArrayList<String>(java.util.Arrays.asList(FRIEND_GROUP)));
				}
			} else if (k.equals("phone")) {
				User u = user(f[1]);
				if (u != null) {
					u.phone = new String[] { at(f, 2), at(f, 3), at(f, 4), at(f, 5), at(f, 6) };
				}
			} else if (k.equals("conf")) {
				User u = user(f[1]);
				if (u != null) {
					u.conf = new String[] { at(f, 2), at(f, 3), at(f, 4), at(f, 5) };
				}
			} else if (k.equals("mail")) {
				User u = user(f[1]);
				if (u != null) {
					u.unreadMail = Integer.parseInt(f[2]);
				}
			} else if (k.equals("app")) {
				App a = new App();
				a.appid = f[1];
				a.name = f[2];
				a.url = f[3];
				a.work = "1".equals(at(f, 4));
				a.uac = "1".equals(at(f, 5));
				a.apppwd = UUID.nameUUIDFromBytes(("app:" + a.appid).getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);
				a.sort = apps.size() + 1;
				apps.put(a.appid, a);
			}
		}
	}

	static String at(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	void addDept(String path) {
		for (Dept d : depts) {
			if (d.path.equals(path)) {
				return;
			}
		}
		int slash = path.lastIndexOf('/');
		String parent = slash < 0 ? "" : path.substring(0, slash);
		if (!parent.isEmpty()) {
			addDept(parent);
		}
		Dept d = new Dept();
		d.path = path;
		d.name = path.substring(slash + 1);
		d.parent = parent;
		int n = 0;
		for (Dept o : depts) {
			if (o.parent.equals(parent)) {
				n++;
			}
		}
		d.order = n + 1;
		depts.add(d);
	}

	Dept dept(String path) {
		for (Dept d : depts) {
			if (d.path.equals(path)) {
				return d;
			}
		}
		return null;
	}

	/** Roster group of a directory user: Enterprise Address List(Reserve)::Dept$1::Sub$2. */
	public String deptGroup(User u) {
		if (u.dept == null || u.dept.isEmpty()) {
			return null;
		}
		StringBuilder b = new StringBuilder();
		String p = u.dept;
		while (!p.isEmpty()) {
			Dept d = dept(p);
			b.insert(0, "::" + d.name + "$" + d.order);
			p = d.parent;
		}
		return DIR_GROUP + b;
	}

	public LinkedHashMap<String, List<String>> friendsOf(String local) {
		LinkedHashMap<String, List<String>> m = friends.get(local);
		if (m == null) {
			m = new LinkedHashMap<String, List<String>>();
			friends.put(local, m);
		}
		return m;
	}

	/**
	 * Finds a user from any of the forms the client uses: alice@corp.example,
	 * alice#corp.example, alice#corp.example@domain[/resource].
	 */
	public User user(String any) {
		if (any == null) {
			return null;
		}
		String s = any.trim().toLowerCase();
		int slash = s.indexOf('/');
		if (slash >= 0) {
			s = s.substring(0, slash);
		}
		User u = users.get(s);
		if (u != null) {
			return u;
		}
		int hash = s.indexOf('#');
		if (hash >= 0) {
			int at = s.indexOf('@', hash);
			return users.get(at < 0 ? s : s.substring(0, at));
		}
		u = users.get(s.replace('@', '#'));
		if (u != null) {
			return u;
		}
		int at = s.lastIndexOf('@');
		if (at > 0) {
			return users.get(s.substring(0, at));
		}
		return null;
	}

	public User byMobile(String number) {
		if (number == null) {
			return null;
		}
		String n = number.trim();
		for (User u : users.values()) {
			if (n.equals(u.mobile) || n.equals(u.telephone)) {
				return u;
			}
		}
		return null;
	}

	public String nameOf(String local) {
		User u = users.get(local);
		return u == null ? local : u.name;
	}

	public Sess session(String owner, String id, String type) {
		LinkedHashMap<String, Sess> m = sessions.get(owner);
		if (m == null) {
			m = new LinkedHashMap<String, Sess>();
			sessions.put(owner, m);
		}
		Sess s = m.get(id);
		if (s == null) {
			s = new Sess();
			s.id = id;
			s.type = type;
			m.put(id, s);
		}
		return s;
	}

	public LinkedHashMap<String, Msg> pendingOf(String local) {
		LinkedHashMap<String, Msg> m = pending.get(local);
		if (m == null) {
			m = new LinkedHashMap<String, Msg>();
			pending.put(local, m);
		}
		return m;
	}

	public static InputStreamReader utf8(java.io.InputStream in) {
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}
}
