package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmAddFriendMsgActivity;
import com.em.mobile.R;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

/**
 * A friend request from a partner (another domain) arrives as a notification; the user
 * opens it and accepts; both become friends on the server and the partner gets a chat message.
 */
public class FriendRequestTest extends ContactJobBase {

	@Test
	public void acceptARequestFromAnotherDomain() throws Exception {
		loginAs("bob@corp.example", "bob123");
		host.run(1000);
		// the user leaves the app (home screen): the system now counts its process as in the background
		ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
		RunningAppProcessInfo proc = new RunningAppProcessInfo(host.app.getPackageName(), 1, null);
		proc.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(proc));
		XMPPConnection dave = peer("dave@partner.example", "dave123");
		List<Message> toDave = new CopyOnWriteArrayList<Message>();
		dave.addPacketListener(p -> {
			if (p instanceof Message && p.getFrom() != null && p.getFrom().startsWith("bob#corp.example@")) {
				toDave.add((Message) p);
			}
		}, null);
		// the request, as the partner's app sends it from bob's card
		Message invite = new Message();
		invite.setTo("bob#corp.example@chat.example");
		invite.setType(Message.Type.friend);
		invite.setInviteJid("dave#partner.example@chat.example");
		invite.setInviteName("Dave Chen");
		invite.setInviteStatus("invite");
		invite.setComment("We met at the fair");
		invite.setBody("add friend");
		invite.setSeqId("req-1");
		dave.sendPacket(invite);

		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		host.runUntil(10000, () -> !shadowOf(nm).getAllNotifications().isEmpty());
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertFalse("notification", shown.isEmpty());
		shown.get(shown.size() - 1).contentIntent.send();
		host.runUntil(10000, () -> host.top(EmAddFriendMsgActivity.class) != null);
		EmAddFriendMsgActivity requests = host.top(EmAddFriendMsgActivity.class);
		assertNotNull("friend requests screen", requests);
		ListView list = (ListView) requests.findViewById(R.id.friend_msg_list);
		List<String> r = rows(list);
		assertTrue(r.toString(), r.size() == 1 && r.get(0).contains("Dave Chen") && r.get(0).contains("We met at the fair"));

		// the row the list shows, which the app redraws once the request is handled
		android.view.View row = list.getChildAt(0);
		TextView pass = (TextView) row.findViewById(R.id.btn_friend_pass);
		assertEquals(requests.getString(R.string.pass_invite), pass.getText().toString());
		pass.performClick();
		host.runUntil(15000, () -> !pass.isEnabled());
		assertEquals(requests.getString(R.string.added), pass.getText().toString());
		host.runUntil(10000, () -> toDave.stream().anyMatch(m -> m.getType() == Message.Type.chat));
		assertTrue(server.store().friendsOf("bob#corp.example").containsKey("dave#partner.example"));
		assertTrue(server.store().friendsOf("dave#partner.example").containsKey("bob#corp.example"));
		// the accepting app's "deal" note to itself befriends no one with herself
		assertFalse(server.store().friendsOf("bob#corp.example").containsKey("bob#corp.example"));
		assertFalse(server.store().friendsOf("dave#partner.example").containsKey("dave#partner.example"));
		// the partner is told in a chat message that they are friends now
		assertTrue(toDave.stream().anyMatch(m -> m.getType() == Message.Type.chat && m.getBody() != null));
	}
}
