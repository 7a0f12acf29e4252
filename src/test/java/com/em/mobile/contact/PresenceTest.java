/*
 * Logs Alice into contacts and opens Engineering. It then connects Bob as a peer, sends a
 * do-not-disturb presence from him and disconnects him. After each step it waits for Bob's row
 * state in EmMainActivity.items to read ONLINE, BUSY or OFFLINE, and checks the busy icon's
 * visibility.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

/** See a colleague's presence change in the department list as he logs in, gets busy and logs out. */
public class PresenceTest extends ContactJobBase {

	@Test
	public void colleagueLogsInGetsBusyAndLogsOut() throws Exception {
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		ListView all = (ListView) c.findViewById(R.id.listall);
		host.runUntil(10000, () -> rowWith(rows(all), "Engineering") >= 0);
		int eng = rowWith(rows(all), "Engineering");
		all.performItemClick(null, eng, eng);
		host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0);
		int bob = rowWith(rows(all), "Bob Wang");
		assertEquals("OFFLINE", state(bob));

		XMPPConnection peer = peer("bob@corp.example", "bob123");
		// Connecting the peer, with no presence sent by the test, is enough to turn Bob ONLINE.
		host.runUntil(10000, () -> "ONLINE".equals(state(bob)));
		assertEquals("ONLINE", state(bob));
		assertEquals(View.INVISIBLE, busyIcon(all, bob));

		// The type stays available; the dnd mode is what the row turns into BUSY.
		Presence busy = new Presence(Presence.Type.available);
		busy.setMode(Presence.Mode.dnd);
		busy.setStatus("Busy");
		peer.sendPacket(busy);
		host.runUntil(10000, () -> "BUSY".equals(state(bob)));
		assertEquals(View.VISIBLE, busyIcon(all, bob));

		peer.disconnect();
		host.runUntil(10000, () -> "OFFLINE".equals(state(bob)));
		assertEquals("OFFLINE", state(bob));
		assertEquals(View.INVISIBLE, busyIcon(all, bob));
	}

	/** The state of the list's row (the list's header row comes first). */
	static String state(int row) {
		// items starts at the first data row while the list starts with a header, so list row 3
		// reads items entry 2.
		HashMap<String, Object> m = EmMainActivity.items.get(row - 1);
		return (String) m.get("state");
	}

	static int busyIcon(ListView all, int row) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so this
		// works even when the list has not been laid out.
		View v = all.getAdapter().getView(row, null, (ViewGroup) all);
		return v.findViewById(R.id.stateImage).getVisibility();
	}
}
