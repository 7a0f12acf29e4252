/*
 * Runs a video conference from a chat end to end. The video app is registered as installed, and a
 * peer connection collects the message bodies it receives. After login, the test waits for the
 * company app list and opens a chat whose video tab leads to the meeting page. The page's
 * JavaScript callback is invoked with a room, which hands a view intent to the video app and sends
 * an invite containing that intent's URI to the peer.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

/**
 * A video conference from a chat. With the video app installed, the chat's video tab opens
 * the meeting page with the "meet" session keys; when the page hands back the room, the room is
 * handed to the video app and the invite link goes to the peer as a chat message.
 */
public class VideoConferenceTest extends JobTestBase {

	@Test
	public void chatVideoTabOpensMeetingHandsRoomToVideoAppAndSendsInvite() throws Exception {
		// Registering a package with this name is what makes the app treat the video app as
		// installed.
		PackageInfo video = new PackageInfo();
		video.packageName = "com.net263.videoconference";
		shadowOf(host.app.getPackageManager()).installPackage(video);
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
		// Only message packets that have a body are collected, so other message packets do not
		// fill the queue.
		bob.addPacketListener(new PacketListener() {
			public void processPacket(Packet p) {
				if (((Message) p).getBody() != null) {
					got.add(((Message) p).getBody());
				}
			}
		}, new PacketTypeFilter(Message.class));

		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		// The main screen asks for the company's app list at login; the chat looks the meeting app's address up there.
		assertTrue("app list stored", host.runUntil(20000,
				() -> EmChatHistoryDbAdapter.getInstance().selectSaasApp(String.valueOf(EmMainActivity.videoConferenceId)) != null));
		// The chat jid writes the local part with '#' in place of '@' before the chat domain.
		main.startActivity(new Intent(main, EmContactChatActivity.class).putExtra("jid", "bob#corp.example@chat.example").putExtra("type", 0));
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		// The extend button opens the panel that contains the video conference tab.
		chat.findViewById(R.id.btnextend).performClick();
		chat.findViewById(R.id.tabVideoConference).performClick();
		assertTrue("meeting page", host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null));
		EmSelfBrowserActivity page = host.top(EmSelfBrowserActivity.class);
		String url = page.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/meeting?clientType=Android&target=meetingCreate&"));
		// Fetching the page URL from the server confirms that it accepts the session keys it
		// carries.
		assertTrue("the meeting page accepts the session keys", ConfScreens.get(url).contains("Video meeting for meetingCreate"));

		// The page's WebView is found in the window, and its registered JavaScript object is
		// called as the page would call it.
		WebView web = ConfScreens.find(page.getWindow().getDecorView(), WebView.class);
		Object jsObj = shadowOf(web).getJavascriptInterface("jsObj");
		Method open = jsObj.getClass().getMethod("openVideoMeetingRoom", String.class);
		// setAccessible lets the reflective call succeed even when the interface class itself is
		// not public.
		open.setAccessible(true);
		// A flag of "0" with an hpcode is a successful room answer, and 778899 must come back as
		// the passcode.
		open.invoke(jsObj, "{\"flag\":\"0\",\"msg\":{\"hpcode\":778899,\"gpcode\":112233,\"pcodeType\":1,\"wcPriceType\":0}}");
		assertTrue(host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null));

		// Exactly one intent leaves the app, namely the room handed to the video app.
		assertEquals(1, host.handedOver.size());
		Intent room = host.handedOver.get(0);
		assertEquals(Intent.ACTION_VIEW, room.getAction());
		assertTrue(room.getDataString(), room.getDataString().startsWith("vcsmeeting263:///meetDetail?passcode=778899&"));
		// The invite may arrive after the intent is handed over, so the test waits up to 10
		// seconds for it.
		String invite = got.poll(10, TimeUnit.SECONDS);
		assertNotNull("invite reaches Bob", invite);
		// The invite must contain the exact room URI that was handed to the video app.
		assertTrue(invite, invite.contains(room.getDataString()));
	}
}
