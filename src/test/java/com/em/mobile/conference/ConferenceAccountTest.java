package com.em.mobile.conference;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;

import org.junit.Test;

/**
 * The conference account. From the Me tab, "conference account" opens the company's
 * conference detail page with the user's session keys, and the stand-in's page shows the balance;
 * the Me tab shows the same balance.
 */
public class ConferenceAccountTest extends JobTestBase {

	@Test
	public void meTabOpensConferenceDetailPageWithSessionAndBalance() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		assertTrue(host.runUntil(10000, () -> EmMineActivity.instance != null));
		// the Me tab shows the conference account's balance, with the call tab never opened
		TextView balance = (TextView) EmMineActivity.instance.findViewById(R.id.text_conference_balance);
		String expected = main.getString(R.string.conference_balance) + "100.00";
		assertTrue(balance.getText().toString(), host.runUntil(10000, () -> expected.equals(balance.getText().toString())));
		EmMineActivity.instance.findViewById(R.id.conferenceiaccount).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null));
		WebView web = ConfScreens.find(host.top().getWindow().getDecorView(), WebView.class);
		assertNotNull(web);
		String base = "http://127.0.0.1:" + server.httpPort() + "/webapp/CONF_DETAIL?sessionkey=";
		assertTrue(host.runUntil(10000, () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(base)));
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("&user=alice@corp.example&bindid="));
		String page = ConfScreens.get(url);
		assertTrue(page, page.contains("Conference balance: 100.00"));
	}
}
