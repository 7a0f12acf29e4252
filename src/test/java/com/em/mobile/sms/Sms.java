package com.em.mobile.sms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/** Small helpers of the SMS and OA push job tests. */
final class Sms {

	private Sms() {
	}

	/** The messages a peer client receives. */
	static List<Message> inbox(XMPPConnection peer) {
		final List<Message> got = new CopyOnWriteArrayList<Message>();
		peer.addPacketListener((Packet p) -> {
			if (p instanceof Message) {
				got.add((Message) p);
			}
		}, null);
		return got;
	}

	/** An SMS from the peer through the server relay, as another client sends one. */
	static void sms(XMPPConnection peer, String toNumber, String body) {
		Message m = new Message();
		m.setSubject("IM/SMS");
		m.setBody(body);
		m.smsid = UUID.randomUUID().toString();
		m.dst_mobilelist = toNumber;
		peer.sendPacket(m);
	}

	/** Whether the app's local history holds this text in the 1:1 conversation with jid. */
	static boolean content(String jid, String text) {
		android.database.Cursor c = com.em.mobile.util.EmChatHistoryDbAdapter.getInstance().getDB()
				.rawQuery("select 1 from chathistory where jid = ? and content = ?", new String[] { jid, text });
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** The texts of every visible view of each row of a list, as its adapter draws them. */
	static List<String> rows(android.widget.ListView list) {
		List<String> out = new ArrayList<String>();
		android.widget.ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			List<String> t = new ArrayList<String>();
			collect(a.getView(i, null, list), t);
			out.add(String.join("|", t));
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
