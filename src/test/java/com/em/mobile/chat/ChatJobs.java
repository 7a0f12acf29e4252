package com.em.mobile.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/** Small helpers of the conversation job tests. */
final class ChatJobs {

	static final String ALICE = "alice#corp.example@chat.example";
	static final String BOB = "bob#corp.example@chat.example";

	private ChatJobs() {
	}

	/** Opens a chat with the contact from the contact's card, as the contact list's row and the card's "chat" button do. */
	static com.em.mobile.EmContactChatActivity openChatFromCard(com.em.mobile.AppHost host, android.app.Activity from, String jid) {
		from.startActivity(new android.content.Intent(from, com.em.mobile.EmVCardActivity.class).putExtra("jid", jid));
		host.runUntil(10000, () -> host.top(com.em.mobile.EmVCardActivity.class) != null);
		host.top().findViewById(com.em.mobile.R.id.ll_setup_chat).performClick();
		host.runUntil(10000, () -> host.top(com.em.mobile.EmContactChatActivity.class) != null);
		return host.top(com.em.mobile.EmContactChatActivity.class);
	}

	/** The messages a peer client receives. */
	static List<Message> inbox(XMPPConnection peer) {
		final List<Message> got = new CopyOnWriteArrayList<Message>();
		peer.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet p) {
				if (p instanceof Message) {
					got.add((Message) p);
				}
			}
		}, null);
		return got;
	}

	/** A chat message from the peer, as another client would send it. */
	static Message chat(XMPPConnection peer, String to, String body, String seqid) {
		Message m = new Message(to, Message.Type.chat);
		m.setBody(body);
		m.setSeqId(seqid);
		peer.sendPacket(m);
		return m;
	}

	/** All rows of a table of the app's local store, one line each ("column=value ..."). */
	static String table(String table) {
		android.database.Cursor c = com.em.mobile.util.EmChatHistoryDbAdapter.getInstance().getDB().rawQuery("select * from " + table, null);
		StringBuilder b = new StringBuilder();
		try {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
				}
				b.append('\n');
			}
		} finally {
			c.close();
		}
		return b.toString();
	}

	/** A column of the app's stored message with this seqid (table chathistory, groupchathistory, ...), or null. */
	static String stored(String table, String seqid, String column) {
		android.database.Cursor c = com.em.mobile.util.EmChatHistoryDbAdapter.getInstance().getDB()
				.rawQuery("select " + column + " from " + table + " where seqid = ?", new String[] { seqid });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The one row view of a list's adapter at position, as it is drawn. */
	static View row(android.widget.ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row of a list at position, as a finger would. */
	static void tap(android.widget.ListView list, int position) {
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
	}

	/** The view with this id in the list's rows whose tag is tag (e.g. a bubble's failed mark, tagged with its seqid), or null. */
	static View inRows(android.widget.ListView list, int id, Object tag) {
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			View f = v == null ? null : v.findViewById(id);
			if (f != null && tag.equals(f.getTag())) {
				return f;
			}
		}
		return null;
	}

	/** Taps the item with this text in the dialog on top (menus, confirmations). */
	static void tapInDialog(String text) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View v = find(d.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no '" + text + "' in " + texts(d.getWindow().getDecorView()));
		}
		v.performClick();
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Long-presses the first row of a list whose texts contain text, as a finger would. */
	static void longPress(android.widget.ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row with '" + text + "' in " + rows);
	}

	/** The view showing this text in the list's rows (a button of a row, say), or null. */
	static View textInRows(android.widget.ListView list, String text) {
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			View f = v == null ? null : find(v, text);
			if (f != null && shownWithin(f, v)) {
				return f;
			}
		}
		return null;
	}

	private static boolean shownWithin(View f, View root) {
		for (View p = f; p != null; p = p == root ? null : (View) p.getParent()) {
			if (p.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/** The first view with this id in the list's rows, or null. */
	static View firstInRows(android.widget.ListView list, int id) {
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			View f = v == null ? null : v.findViewById(id);
			if (f != null && f.getVisibility() == View.VISIBLE) {
				return f;
			}
		}
		return null;
	}

	/** The texts of every row of a list, as its adapter draws them. */
	static List<String> rows(android.widget.ListView list) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			if (v != null) {
				out.add(String.join("|", texts(v)));
			}
		}
		return out;
	}

	/** All texts shown in a view tree. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
