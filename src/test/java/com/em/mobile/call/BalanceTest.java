/*
 * Logs in, opens the Me tab, waits for the static EmMineActivity.instance to become non-null, then
 * polls the balance text. Tapping the account row opens an EmSelfBrowserActivity; its right button
 * opens a second one. Each page's loaded URL is fetched from the server by loadedPage and must
 * show the same balance.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The 95040 balance on the Me page, the account page and its call-detail page. */
public class BalanceTest extends CallJobBase {

	@Test
	public void balanceAndAccountPages() throws Exception {
		main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		assertTrue(host.runUntil(10000, () -> EmMineActivity.instance != null));
		// The expected text is the balance label followed by 25.50, the figure both web pages must
		// also contain.
		String expected = main.getString(R.string.balance) + "25.50";
		// The balance arrives asynchronously; runUntil's boolean result is asserted, so a
		// 10-second timeout fails here rather than at a later step.
		assertTrue(host.runUntil(10000, () -> expected.equals(text(EmMineActivity.instance.getWindow().getDecorView(), R.id.textbalance))));

		EmMineActivity.instance.findViewById(R.id.iaccount).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null));
		EmSelfBrowserActivity account = host.top(EmSelfBrowserActivity.class);
		assertEquals(account.getString(R.string.account_enquired), text(account.getWindow().getDecorView(), R.id.title));
		String page = loadedPage(account);
		assertTrue(page, page.contains("Balance: 25.50"));

		account.findViewById(R.id.rightbtn).performClick();
		// Both screens are the same class, so the new one is told apart from the account screen by
		// identity.
		assertTrue(host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != account));
		EmSelfBrowserActivity detail = host.top(EmSelfBrowserActivity.class);
		assertEquals(detail.getString(R.string.xiangdanchaxun), text(detail.getWindow().getDecorView(), R.id.title));
		page = loadedPage(detail);
		assertTrue(page, page.contains("Balance: 25.50"));
	}

	/** The page the screen's web view loaded, fetched from the server as the web view would. */
	String loadedPage(EmSelfBrowserActivity screen) throws Exception {
		WebView web = (WebView) screen.findViewById(R.id.selfmail);
		// The URL is read only after the web view has loaded something, so the connection below
		// never opens a null URL.
		assertTrue("page loaded", host.runUntil(10000, () -> shadowOf(web).getLastLoadedUrl() != null));
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The URL is the failure message, so a non-200 answer names the page that failed.
		assertEquals(shadowOf(web).getLastLoadedUrl(), 200, c.getResponseCode());
		// The stream is closed by try-with-resources, and the body is decoded as UTF-8 for the
		// contains checks.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
