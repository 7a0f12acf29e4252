/*
 * Checks messages from a cloud app that carry buttons. An HTTP notify call makes the server
 * deliver such a message, which appears as a session whose chat shows the buttons. A call button
 * must hand an ACTION_CALL intent with a tel: URI to another app. A reply button must send the
 * server a yunapp message with the button id and its data, addressed to the app id. A link button
 * must open the page in the app's own browser with a session key the server accepts.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmSessionActivity;
import com.em.stub.server.Store;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** A cloud-app message with buttons: a "call" button hands a call to the dialer, another button answers the app through the server. */
public class YunAppTest extends JobTestBase {

	@Test
	public void appMessageButtonsCallAndAnswerTheApp() throws Exception {
		loginAs("alice@corp.example", "alice123");
		// Each button is given as id:label:kind:data, and buttons are separated by semicolons.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/app/notify?user=alice@corp.example&appid=oa"
				+ "&title=Leave%20request&body=Bob%20asks%20for%20Friday&buttons=b1:Approve:reply:yes;b2:Call:call:13800000002;b3:Open:url:"
				+ "http://127.0.0.1:" + server.httpPort() + "/webapp/oa").openConnection();
		// 200 only means the notify was accepted; delivery to the app is waited for below.
		assertEquals(200, c.getResponseCode());
		ListView sessions = (ListView) EmSessionActivity.instance.findViewById(R.id.session_list);
		host.runUntil(10000, () -> ChatJobs.rows(sessions).toString().contains("Friday"));
		ChatJobs.tap(sessions, 0);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull(chat);
		ListView bubbles = (ListView) chat.findViewById(R.id.chatlist);
		// Waiting for the Approve button, not just the text, ensures the buttons themselves have
		// been drawn.
		host.runUntil(10000, () -> ChatJobs.textInRows(bubbles, "Approve") != null);
		assertTrue(ChatJobs.rows(bubbles).toString(), ChatJobs.rows(bubbles).toString().contains("Friday"));

		ChatJobs.textInRows(bubbles, "Call").performClick();
		host.run(500);
		// The newest intent handed to another app is the one the Call tap produced.
		Intent call = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());

		ChatJobs.textInRows(bubbles, "Approve").performClick();
		// The server records the sender in the user#domain form, not as the login.
		host.runUntil(10000, () -> server.store().msgs.stream().anyMatch(m -> m.kind.equals("yunapp") && m.from.equals("alice#corp.example")));
		Store.Msg answer = server.store().msgs.stream().filter(m -> m.kind.equals("yunapp") && m.from.equals("alice#corp.example")).findFirst().orElse(null);
		assertNotNull("the app gets the answer", answer);
		assertEquals("oa", answer.to);
		assertEquals("b1", answer.stanza.attr("yunappbuttonid"));
		assertEquals("yes", answer.stanza.attr("opdata"));

		// the link button of an app that signs its users in opens its page with a session
		ChatJobs.textInRows(bubbles, "Open").performClick();
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		assertNotNull("the app's browser opens the link, not the system's", host.top(EmSelfBrowserActivity.class));
		WebView web = (WebView) host.top().findViewById(R.id.selfmail);
		// The session key is appended after the browser opens, so the loaded URL is polled.
		host.runUntil(10000, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sessionkey="));
		String page = shadowOf(web).getLastLoadedUrl();
		// Fetching the page checks that the server accepts the session key carried in the URL.
		assertEquals(page, 200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
	}
}
