/*
 * Plays both sides of an EM-to-EM call. Bob is a second XMPP client whose offer and later
 * terminate go through the server, while alice's app is driven through the ringing and call
 * screens. The session-accept bob receives must carry the same sid and an audio line answering
 * with payload 8 on port 4000. The ending taps hang-up on a screen still open after the caller's
 * stop has arrived, and the app must settle at ip2IpState 0.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.em.mobile.EmAudioActivity;
import com.em.mobile.EmAudioInComingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.packet.EmAudioSession;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/**
 * A free EM-to-EM call from another user: it rings, the user accepts (the answer's SDP from
 * the media library goes back through the server), they talk, and the caller ends it.
 */
public class FreeCallTest extends CallJobBase {

	@Test
	public void incomingFreeCallIsAcceptedAndEndedByTheCaller() throws Exception {
		main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#")));
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<String> got = received(bob);
		String sid = callFrom(bob, "bob@corp.example", "alice@corp.example");

		assertTrue("rings", host.runUntil(10000, () -> host.top(EmAudioInComingActivity.class) != null));
		View ringing = host.top().getWindow().getDecorView();
		// The ringing screen names the caller from the roster rather than by JID.
		assertEquals("Bob Wang", text(ringing, R.id.name));
		ringing.findViewById(R.id.btnaccept).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmAudioActivity.class) != null));
		View call = host.top().getWindow().getDecorView();
		assertTrue("answer reaches the caller", host.runUntil(10000, () -> got.stream().anyMatch(x -> x.contains("session-accept"))));
		String answer = got.stream().filter(x -> x.contains("session-accept")).findFirst().get();
		assertTrue(answer, answer.contains(sid) && answer.contains("m=audio 4000 RTP/AVP 8"));
		assertTrue("talking", host.runUntil(10000, () -> text(call, R.id.stateprompt).startsWith("00:0")));
		assertEquals("Bob Wang", text(call, R.id.name));

		// The terminate reuses the offer's sid so the app can match it to the running session.
		EmAudioSession stop = new EmAudioSession(bob, "session-terminate", "alice@corp.example");
		stop.sid = sid;
		stop.reason = "stop";
		bob.sendPacket(stop);
		// the user taps hang-up as the caller's stop arrives, before the screen has closed
		long until = System.currentTimeMillis() + 10000;
		while (EmMainActivity.instance.ip2IpState != 0 && System.currentTimeMillis() < until) {
			Thread.sleep(20);
		}
		assertTrue("the stop has arrived", host.top(EmAudioActivity.class) != null && EmMainActivity.instance.ip2IpState == 0);
		// A hang-up on a call the caller has already stopped must still close the screen and keep
		// the state at 0.
		call.findViewById(R.id.btnfinish).performClick();
		assertTrue("call screen closes", host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));
		assertEquals(0, EmMainActivity.instance.ip2IpState);
		bob.disconnect();
	}
}
