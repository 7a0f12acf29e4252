/*
 * Sets up a call-back: it waits for the SIP account, asks the server over HTTP to make the app
 * register, and waits for the SIP event receiver. It then rings that receiver from a thread of its
 * own. After the refusal, the call must appear in the call tab's missed filter, and the
 * call-history database must hold exactly this one call.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmInComingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.HashMap;

import org.junit.Test;

/** A call-back refused: the ringing screen closes and the call shows in the missed-call list. */
public class IncomingSipCallRefusedTest extends CallJobBase {

	@Test
	public void refusedCallIsListedAsMissed() throws Exception {
		View tab = openCallTab("alice@corp.example", "alice123");
		assertTrue(host.runUntil(10000, () -> authid() != null));
		// A 200 only means the request was accepted; the registration itself shows when sipSubject
		// becomes non-null.
		assertEquals(200, askSipRegistration("alice@corp.example"));
		assertTrue(host.runUntil(10000, () -> sipSubject() != null));
		// ringFromLibrary joins its thread, so OnCall has returned before the wait for the ringing
		// screen begins.
		ringFromLibrary(sipSubject(), "sip:13800000002@sip.example");
		assertTrue(host.runUntil(10000, () -> host.top(EmInComingActivity.class) != null));
		// bob's mobile: the ringing screen names the number
		host.top().findViewById(R.id.btnrefuse).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));

		tab.findViewById(R.id.missrecord).performClick();
		ListView list = (ListView) tab.findViewById(R.id.listdial);
		assertTrue(host.runUntil(10000, () -> list.getAdapter().getCount() == 1));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(0);
		assertEquals("13800000002", row.get("no"));
		// Type 1 is the type the missed filter lists.
		assertEquals(1, row.get("type"));
		assertEquals(1, EmChatHistoryDbAdapter.getInstance().getCallItems().size());
	}
}
