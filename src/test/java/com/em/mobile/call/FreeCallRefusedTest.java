/*
 * Connects a second XMPP client as bob, sends alice a session-initiate through callFrom, and
 * refuses it on the ringing screen. Bob's session-terminate reply must carry the offer's sid and
 * the decline reason. The main activity's ip2IpState must end at 0.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.em.mobile.EmAudioInComingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

/** A free call refused: the caller is told "decline" and the ringing screen closes. */
public class FreeCallRefusedTest extends CallJobBase {

	@Test
	public void refusedFreeCallDeclinesToTheCaller() throws Exception {
		main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#")));
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		// The listener is attached before the offer is sent, so no reply can arrive unrecorded.
		List<String> got = received(bob);
		String sid = callFrom(bob, "bob@corp.example", "alice@corp.example");
		assertTrue(host.runUntil(10000, () -> host.top(EmAudioInComingActivity.class) != null));
		host.top().findViewById(R.id.btnrefuse).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));
		assertTrue(host.runUntil(10000, () -> got.stream().anyMatch(x -> x.contains("session-terminate"))));
		String end = got.stream().filter(x -> x.contains("session-terminate")).findFirst().get();
		assertTrue(end, end.contains(sid) && end.contains("<reason>decline</reason>"));
		assertEquals(0, EmMainActivity.instance.ip2IpState);
		bob.disconnect();
	}
}
