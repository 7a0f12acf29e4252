package com.em.mobile.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/** The chat's mail tab opens the web mail page, logged in by an app session, to write to the contact. */
public class WriteMailTest extends JobTestBase {

	@Test
	public void mailTabOpensWebMailToTheContact() throws Exception {
		Activity main = loginAs("alice@corp.example", "alice123");
		// on Wi-Fi the cards are fetched from the server (the contact refresh policy)
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		EmContactChatActivity chat = ChatJobs.openChatFromCard(host, main, ChatJobs.BOB);
		chat.findViewById(R.id.btnextend).performClick();
		chat.findViewById(R.id.tabMail).performClick();
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		EmSelfBrowserActivity mail = host.top(EmSelfBrowserActivity.class);
		assertNotNull("the web mail page opens", mail);
		String url = mail.getIntent().getStringExtra("url");
		assertTrue(url, url.contains("imfunc=writemail"));
		assertTrue(url, url.contains("receiver=bob@corp.example"));
		assertTrue(url, server.store().sso.values().stream().anyMatch(s -> url.contains("sessionkey=" + s.key)));
	}
}
