package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmInComingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;

import org.junit.Test;

/**
 * A call-back: the server asks the app to register with the SIP server, the SIP library
 * rings in, the user accepts, talks on the call screen and hangs up; the call is in the call log.
 */
public class IncomingSipCallTest extends CallJobBase {

	@Test
	public void callBackRingsAndIsAccepted() throws Exception {
		View tab = openCallTab("alice@corp.example", "alice123");
		assertTrue(host.runUntil(10000, () -> authid() != null));
		assertEquals(200, askSipRegistration("alice@corp.example"));
		assertTrue("SIP login", host.runUntil(10000, () -> sipSubject() != null));

		ringFromLibrary(sipSubject(), "sip:01061000007@sip.example");
		assertTrue(host.runUntil(10000, () -> host.top(EmInComingActivity.class) != null));
		View ringing = host.top().getWindow().getDecorView();
		assertEquals("01061000007", text(ringing, R.id.name));
		ringing.findViewById(R.id.btnaccept).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmCallOutActivity.class) != null));
		View call = host.top().getWindow().getDecorView();
		assertTrue("talking", host.runUntil(10000, () -> text(call, R.id.stateprompt).startsWith("00:0")));
		assertEquals(2, EmMainActivity.instance.ip2PhoneState);

		call.findViewById(R.id.btnfinish).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));
		assertTrue(host.runUntil(10000, () -> EmMainActivity.itemsdial.size() == 1));
		assertEquals("01061000007", EmMainActivity.itemsdial.get(0).get("no"));
		assertEquals(2, EmMainActivity.itemsdial.get(0).get("type"));
		assertNotNull(EmMainActivity.itemsdial.get(0).get("guid"));
	}
}
