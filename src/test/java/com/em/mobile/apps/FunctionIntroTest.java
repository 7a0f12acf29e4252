/*
 * Logs in, opens the Me tab through ChangePasswordTest.mine, taps the function-introduction row
 * and waits for the in-app browser. The loaded URL must equal the vendor address exactly. The test
 * does not fetch that address; it fetches the same path and query from the stub server instead.
 */
package com.em.mobile.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/** Me, "function introduction" opens the vendor's intro page in the in-app browser. */
public class FunctionIntroTest extends JobTestBase {

	@Test
	public void introPageOpensInBrowser() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(10000, () -> ChangePasswordTest.mine(main) != null);
		ChangePasswordTest.mine(main).findViewById(R.id.ifunctionintroduce).performClick();
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		EmSelfBrowserActivity browser = host.top(EmSelfBrowserActivity.class);
		assertNotNull(browser);
		assertEquals(browser.getString(R.string.function_introduce), ((TextView) browser.findViewById(R.id.title)).getText().toString());
		// There is no wait on the URL here, so it must already be set once the browser is on top.
		String url = Web.lastUrl((WebView) browser.findViewById(R.id.selfmail));
		assertEquals("http://www.vendor.example/intro/?emtype=android", url);
		// the stand-in serves the vendor's static pages under the same path
		String page = Web.get("http://127.0.0.1:" + server.httpPort() + "/intro/?emtype=android");
		// Web.get puts the status code first, so the page must answer 200 and its body must
		// mention Functions.
		assertTrue(page, page.startsWith("200") && page.contains("Functions"));
	}
}
