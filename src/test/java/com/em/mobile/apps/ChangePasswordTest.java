/*
 * Logs in as alice, opens the Me tab through the main activity's local activity manager and taps
 * the password row. After waiting for the in-app browser, it reads the WebView's last loaded URL
 * and fetches that page directly with Web.get. A second GET with newpwd appended changes the
 * password on the stub, and logging in again with the new password confirms it.
 */
package com.em.mobile.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/**
 * Me, "change password" opens the stand-in's password page (MOD_PASSWD of the global
 * configuration) with an SSO session; the page's form, sent with that session, changes the
 * password, and the new one logs in.
 */
public class ChangePasswordTest extends JobTestBase {

	@Test
	public void passwordPageWithSessionChangesPassword() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		// mine() returns null until the tab's activity exists, so the row is clicked only after
		// this wait.
		host.runUntil(10000, () -> mine(main) != null);
		mine(main).findViewById(R.id.mod_pwd).performClick();
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		EmSelfBrowserActivity browser = host.top(EmSelfBrowserActivity.class);
		assertNotNull("password page opens in the in-app browser", browser);
		assertEquals(browser.getString(R.string.mod_pwd), ((TextView) browser.findViewById(R.id.title)).getText().toString());
		WebView web = (WebView) browser.findViewById(R.id.selfmail);
		host.runUntil(10000, () -> Web.lastUrl(web) != null);
		String url = Web.lastUrl(web);
		assertNotNull("page loaded", url);
		// Only the prefix is checked; the session key's value itself is not compared with
		// anything.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/webapp/MOD_PASSWD?sessionkey="));
		// Web.get returns "status, blank line, body", so startsWith("200") checks the status and
		// the body must contain the newpwd field.
		assertTrue(Web.get(url), Web.get(url).startsWith("200") && Web.get(url).contains("name='newpwd'"));

		String done = Web.get(url + "&newpwd=alice456");
		assertTrue(done, done.contains("Password changed."));
		// The login with alice456 is the proof that the change took effect; the connection is
		// closed right away.
		peer("alice@corp.example", "alice456").disconnect();
	}

	/**
	 * Tab activities are keyed "tab" plus the tab constant; the lookup yields null while that tab
	 * has not been created.
	 */
	static Activity mine(EmMainActivity main) {
		return main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE);
	}
}
