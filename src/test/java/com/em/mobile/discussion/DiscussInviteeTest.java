/*
 * Logs Bob in, then has Alice send a hand-built discussion invite for d38 naming both of them. The
 * test checks that Bob's app registers the discussion and that the server records both members.
 * Alice's first message must bring up a session. Tapping that session opens a chat titled with the
 * topic, and the chat's settings show group messages being received.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;
import com.em.stub.server.Store;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * Discussions from an invited member's side: another user creates a discussion with this user in
 * it and writes; the discussion's session comes up, its chat shows the line, its settings open.
 */
public class DiscussInviteeTest extends DiscussTestBase {

	@Test
	public void invitedMemberGetsTheDiscussionAndItsFirstLine() throws Exception {
		EmMainActivity main = loginAs("bob@corp.example", "bob123");
		XMPPConnection alice = peer("alice@corp.example", "alice123");
		// The IQ's child is raw XML: an invite query in the net263:discussion:invite namespace
		// with guid d38, a first marker, the topic and two user items in the '#' id form at
		// chat.example.
		IQ invite = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<query xmlns='net263:discussion:invite'><guid>d38</guid><first/><topic>Offsite</topic><users>"
						+ "<item jid='bob#corp.example@chat.example'/><item jid='alice#corp.example@chat.example'/></users></query>";
			}
		};
		invite.setTo("chat.example");
		alice.sendPacket(invite);
		// A key in mapDiscuss means Bob's app has taken the discussion in.
		assertTrue("the invite reaches bob's app", host.runUntil(10000, () -> EmMainActivity.mapDiscuss.containsKey("d38")));
		Store.Disc d = server.store().discs.get("d38");
		// The server's member keys read alice then bob, although the invite lists bob first.
		assertEquals("[alice#corp.example, bob#corp.example]", d.members.keySet().toString());

		Message m = new Message("chat.example", Message.Type.discussion);
		m.setGuid("d38");
		m.setBody("welcome bob");
		alice.sendPacket(m);
		ListView sessions = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		// The session list is only checked after the first message is sent.
		assertTrue("its session comes up", host.runUntil(10000, () -> sessions.getAdapter().getCount() > 0));
		Rows.tap(sessions, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("the discussion's chat", chat);
		assertEquals("Offsite", ((TextView) chat.findViewById(R.id.chattitle)).getText().toString());

		EmDiscussSetActivity set = openSettings(chat);
		ImageView img = (ImageView) set.findViewById(R.id.imgrecvgroupmsg);
		// The switch image must be created from the on drawable, meaning the invitee receives
		// group messages.
		assertEquals("receiving", R.drawable.keyboard_switch_on, shadowOf(img.getDrawable()).getCreatedFromResId());
	}
}
