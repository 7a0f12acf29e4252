/*
 * Checks that the conference timer's polling survives failed requests. An embedded server gets an
 * SSO session, msgId 1116 authenticates and yields a session id, and msgId 1101 starts a
 * conference with two numbers. The timer first polls an address where nothing listens. After 800
 * ms the host is switched to the real MIS, and the test waits for the first parsed answer. The
 * shared static attendee list and call states are then checked.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.em.mobile.comference.ConferenceMsgTimer;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.bean.MsgConference;
import com.em.mobile.comference.net.IFUtils;
import com.em.stub.server.EmServer;
import com.em.stub.server.Store;

import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The conference screen's polling (ConferenceMsgTimer, msgId 1301): a request that gets no answer
 * must not end it; once the MIS answers again, the attendees' states come through.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferencePollTest {

	@Test
	public void pollingOutlivesARequestWithoutAnswer() throws Exception {
		EmServer server = new EmServer(0, 0, Paths.get("stubs/em-server/users.txt")).start();
		ConferenceMsgTimer timer = null;
		try {
			// a MIS session and a running conference, as the conference screen makes them
			Store.Sso k = new Store.Sso();
			k.user = "alice@corp.example";
			k.appid = "";
			k.apptype = "APP_PHONEMEETING";
			k.key = "key-1";
			k.bindid = "bind-1";
			server.store().sso.put(k.key, k);
			String mis = "http://127.0.0.1:" + server.httpPort() + "/mis";
			String auth = ConfScreens.get(mis + "?msgId=1116&userName=alice%40corp.example&sessionKey=key-1&bindId=bind-1");
			// The regex pulls the sessionId value out of the JSON answer. If the answer has no
			// sessionId, replaceAll leaves the whole text unchanged.
			String sid = auth.replaceAll(".*\"sessionId\":\"([^\"]+)\".*", "$1");
			ConfScreens.get(mis + "?msgId=1101&sessionId=" + sid + "&content="
					+ URLEncoder.encode("{hostPhone:\"13800000001\",contacts:[\"13800000001\",\"13800000002\"]}", "UTF-8"));
			// The timer fills these static collections, so they are reset first and the assertions
			// see only this run's data.
			EmConferenceMainUI.list = new ArrayList<ConferencePerson>();
			EmConferenceMainUI.conferenceListCallStates = new HashMap<String, Integer>();

			IFUtils.getInstance();
			// Port 1 on loopback has no listener, so every poll in this phase fails.
			IFUtils.HOST = "http://127.0.0.1:1/mis"; // nothing answers there
			List<MsgConference> seen = new CopyOnWriteArrayList<>();
			timer = new ConferenceMsgTimer((m, changed) -> seen.add(m), sid, "1.0.0", null, null, null);
			// With a 200 ms period, the 800 ms sleep spans about four failed polls before the host
			// is restored.
			timer.period = 200;
			timer.start();
			Thread.sleep(800);
			IFUtils.HOST = mis;
			long end = System.currentTimeMillis() + 10000;
			// Each pass idles the main looper so that work posted to it runs. The loop stops at
			// the first answer or after 10 seconds.
			while (seen.isEmpty() && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertFalse("a poll answered after the failed ones", seen.isEmpty());
			assertEquals("1", seen.get(0).getConference().getStatus());
			// A call state of 1 for the second number matches its call value of 1 in the
			// conference created above.
			assertEquals(Integer.valueOf(1), EmConferenceMainUI.conferenceListCallStates.get("13800000002"));
			assertEquals(2, EmConferenceMainUI.list.size());
		} finally {
			if (timer != null) {
				timer.stop();
			}
			server.stop();
		}
	}
}
