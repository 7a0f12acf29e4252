package com.em.mobile.group;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.RadioButton;

import com.em.mobile.AppHost;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.main.EmContactActivity;
import com.em.stub.server.Store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/** Steps the group tests share: a group on the server, the way to it on the screen, a peer's inbox. */
final class GroupSteps {

	private GroupSteps() {
	}

	/** A group as the server holds it: the first login is its owner, the others members. */
	static Store.Group seed(Store st, String gid, String name, String notice, String... logins) {
		Store.Group g = new Store.Group();
		g.gid = gid;
		g.name = name;
		g.notice = notice;
		for (int i = 0; i < logins.length; i++) {
			Store.User u = st.user(logins[i]);
			Store.Member m = new Store.Member();
			m.local = u.local;
			m.nick = u.name;
			m.role = i == 0 ? "owner" : "member";
			m.jointime = System.currentTimeMillis();
			g.members.put(u.local, m);
		}
		st.groups.put(gid, g);
		st.nextGid = Math.max(st.nextGid, Integer.parseInt(gid) + 1);
		return g;
	}

	/** The contacts tab of the main screen. */
	static EmContactActivity contacts(AppHost host, EmMainActivity main) {
		((RadioButton) main.findViewById(R.id.main_tab_contact)).setChecked(true);
		host.runUntil(10000, () -> EmContactActivity.instance != null);
		assertNotNull("contacts tab", EmContactActivity.instance);
		return EmContactActivity.instance;
	}

	/** Finishes the screens above the main one, as the back key would. */
	static EmMainActivity backToMain(AppHost host) {
		while (host.top() != null && host.top(EmMainActivity.class) == null) {
			host.top().finish();
			host.pump();
		}
		return host.top(EmMainActivity.class);
	}

	/** Contacts, Friends, the Groups row, then the group's row: the group chat screen. */
	static EmContactChatActivity openGroupChat(AppHost host, EmMainActivity main, String gid) {
		host.runUntil(10000, () -> EmMainActivity.mapGroup.containsKey(gid));
		EmContactActivity contacts = contacts(host, main);
		((RadioButton) contacts.findViewById(R.id.radio_friends)).setChecked(true);
		host.pump();
		ListView list = (ListView) contacts.findViewById(R.id.listgroup);
		list.performItemClick(null, 1, 1);
		host.runUntil(10000, () -> groupRow(list, gid) >= 0);
		int row = groupRow(list, gid);
		list.performItemClick(null, row, row);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("group chat screen for " + gid, chat);
		return chat;
	}

	/** The row of the group list that holds this group, or -1. */
	private static int groupRow(ListView list, String gid) {
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof java.util.Map && gid.equals(((java.util.Map<?, ?>) item).get("gid"))) {
				row = i;
			}
		}
		return row;
	}

	/**
	 * In the people chooser, ticks the person whose jid starts with who: departments are opened
	 * as a user would until the person's row shows.
	 */
	static void pick(AppHost host, android.app.Activity chooser, String who) {
		ListView list = (ListView) chooser.findViewById(R.id.listall);
		java.util.Set<Object> opened = new java.util.HashSet<>();
		for (int turn = 0; turn < 20; turn++) {
			host.pump();
			android.widget.ListAdapter a = list.getAdapter();
			int dept = -1;
			for (int i = 0; i < a.getCount(); i++) {
				java.util.Map<?, ?> row = (java.util.Map<?, ?>) a.getItem(i);
				Object jid = row.get("personjid");
				if (jid != null && jid.toString().startsWith(who)) {
					list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
					host.pump();
					return;
				}
				if (dept < 0 && row.get("nodeinfo") != null && !Boolean.TRUE.equals(row.get("expand"))
						&& !opened.contains(row.get("nodeinfo"))) {
					dept = i;
				}
			}
			if (dept < 0) {
				break;
			}
			opened.add(((java.util.Map<?, ?>) a.getItem(dept)).get("nodeinfo"));
			list.performItemClick(a.getView(dept, null, list), dept, a.getItemId(dept));
		}
		throw new AssertionError("no row for " + who + " in the chooser");
	}

	/** The bodies of the bubbles that the chat screen's list shows. */
	static List<String> shown(EmContactChatActivity chat) {
		List<String> out = new java.util.ArrayList<>();
		android.widget.Adapter a = ((ListView) chat.findViewById(R.id.chatlist)).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) instanceof EmMessage) {
				out.add(((EmMessage) a.getItem(i)).body);
			}
		}
		return out;
	}

	/** A peer's group request (net263:im:group), addressed and forged as the app does it. */
	static IQ groupIq(String type, String to, String from, String query) {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='net263:im:group' " + query + "</query>";
			}
		};
		iq.setType(IQ.Type.fromString(type));
		iq.setTo(to);
		iq.setFrom(from);
		return iq;
	}

	/** A peer's message to a group, as the app sends it. */
	static Message groupMessage(String gid, String card, String local, String body) {
		Message m = new Message(gid + "@group.chat.example", Message.Type.groupchat);
		m.setFrom(gid + "@group.chat.example/" + card + "::" + local);
		m.setBody(body);
		m.setSeqId(java.util.UUID.randomUUID().toString());
		return m;
	}

	/** The dialog on top, and its message. */
	static android.app.Dialog dialogSaying(AppHost host, String text) {
		host.runUntil(10000, () -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && messageOf(d).contains(text);
		});
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertNotNull("a dialog saying " + text, d);
		org.junit.Assert.assertTrue(messageOf(d), d.isShowing() && messageOf(d).contains(text));
		return d;
	}

	/** The latest dialog, a custom one or an AlertDialog, once its text contains text. */
	static android.app.Dialog dialogOrAlertSaying(AppHost host, String text) {
		host.runUntil(10000, () -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && textOf(d).contains(text);
		});
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		org.junit.Assert.assertTrue("a dialog saying " + text + ": " + (d == null ? null : textOf(d)),
				d != null && d.isShowing() && textOf(d).contains(text));
		return d;
	}

	static String textOf(android.app.Dialog d) {
		if (d instanceof android.app.AlertDialog) {
			return String.valueOf(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage());
		}
		return messageOf(d);
	}

	static String messageOf(android.app.Dialog d) {
		android.widget.TextView tv = (android.widget.TextView) d.findViewById(R.id.tv_msg);
		return tv == null ? "" : tv.getText().toString();
	}

	/** Every message the peer receives from now on. */
	static List<Message> inbox(XMPPConnection peer) {
		List<Message> in = new CopyOnWriteArrayList<>();
		peer.addPacketListener((Packet p) -> {
			if (p instanceof Message) {
				in.add((Message) p);
			}
		}, null);
		return in;
	}
}
