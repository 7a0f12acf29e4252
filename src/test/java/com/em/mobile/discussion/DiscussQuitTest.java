/*
 * Seeds one discussion, d40, with three members, logs alice in, opens its settings, then drives
 * two quits in turn. First carol, on her own peer connection, sends a quit IQ, and the test waits
 * for the app's local member table, read through storedMembers, to drop her while the discussion
 * stays. Then alice quits through the settings button and its dialog, and the test checks the
 * server's member map, the in-memory discussion map and the contacts' list.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.stub.server.Store;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Quitting a discussion: another member's quit takes only that member off this user's list; this user's
 * own quit (settings, confirm) takes the user off on the server and the discussion off the screens.
 */
public class DiscussQuitTest extends DiscussTestBase {

	@Test
	public void quitsOfOthersAndOfTheUser() throws Exception {
		Store.Disc d = seed("d40", "Budget", "alice#corp.example", "bob#corp.example", "carol#corp.example");
		XMPPConnection carol = peer("carol@corp.example", "carol123");
		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d40");
		EmDiscussSetActivity set = openSettings(openDiscussChat(main, "Budget"));
		// The local member table fills in after the screen opens; waiting for all three rows keeps
		// the later drop to two from being a partial load.
		assertTrue(host.runUntil(10000, () -> storedMembers().size() == 3));

		IQ quit = new IQ() {
			@Override
			public String getChildElementXML() {
				// The quit names only the guid; the test expects the leaving member to be carol,
				// who sends it.
				return "<query xmlns='net263:discussion:quit'><guid>d40</guid></query>";
			}
		};
		quit.setType(IQ.Type.SET);
		quit.setTo("chat.example");
		carol.sendPacket(quit);
		assertTrue("carol's row goes", host.runUntil(10000, () -> storedMembers().size() == 2));
		// Stored members carry the full jid, local part plus @chat.example, while the server's map
		// below keys them by local part alone.
		assertEquals("[alice#corp.example@chat.example, bob#corp.example@chat.example]", storedMembers().toString());
		assertTrue("alice keeps the discussion", EmMainActivity.mapDiscuss.containsKey("d40"));

		set.findViewById(R.id.ll_quit).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_left).performClick();
		assertTrue("alice is off on the server", host.runUntil(10000, () -> !d.members.containsKey("alice#corp.example")));
		assertEquals("[bob#corp.example]", d.members.keySet().toString());
		// Closing of the settings screen is only waited for, not asserted; the map check after it
		// is what must hold.
		host.runUntil(10000, () -> host.top(EmDiscussSetActivity.class) == null);
		assertFalse(EmMainActivity.mapDiscuss.containsKey("d40"));
		ListView list = (ListView) EmContactActivity.getInstance().findViewById(R.id.listgroup);
		// Rows.find gives -1 when no row's map holds the guid.
		assertEquals("the contacts' discussion list drops it", -1, Rows.find(list, "d40"));
	}

	/**
	 * Reads the members of d40 from the local chat history database as jids, in the order the
	 * adapter returns them.
	 */
	private static List<String> storedMembers() {
		List<String> jids = new ArrayList<>();
		for (EMDiscuss.Member m : EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid("d40")) {
			jids.add(m.getJid());
		}
		return jids;
	}
}
