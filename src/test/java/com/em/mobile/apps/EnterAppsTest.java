/*
 * Logs in, checks that the Me tab hides its enterprise-apps row, then starts EmMoreActivity
 * directly and taps the same row there to open EmEnterAppsActivity. The test polls until the list
 * adapter holds four apps and finds Customer Records by name. It then builds that row's cell and
 * clicks it. Finally it checks the in-app browser's title and last loaded URL and fetches that
 * page from the stub server.
 */
package com.em.mobile.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmEnterAppsActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.main.EmMoreActivity;

import org.junit.Test;

/**
 * More, "enterprise apps": the list of the company's apps from net263:saas:list; a tap opens
 * the app in the in-app browser with an SSO session that the stand-in accepts. This version's Me tab has no
 * such row.
 */
public class EnterAppsTest extends JobTestBase {

	@Test
	public void appListFromServerOpensAppWithSession() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(10000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		Activity mine = main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE);
		// The row is present in the Me layout, so the check is on its visibility rather than its
		// absence.
		assertEquals("no dead row on this version's Me tab", View.GONE, mine.findViewById(R.id.ienterapps).getVisibility());
		// The start comes from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
		// added.
		host.app.startActivity(new Intent(host.app, EmMoreActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.runUntil(10000, () -> host.top(EmMoreActivity.class) != null);
		host.top().findViewById(R.id.ienterapps).performClick();
		host.runUntil(10000, () -> host.top(EmEnterAppsActivity.class) != null);
		EmEnterAppsActivity list = host.top(EmEnterAppsActivity.class);
		assertNotNull("app list screen", list);
		ListView rows = (ListView) list.findViewById(R.id.lv_apps);
		// The list fills asynchronously; four is the number of apps the test expects from the
		// server, and a different count times out and fails the assert below.
		host.runUntil(10000, () -> rows.getAdapter().getCount() == 4);
		assertEquals(4, rows.getAdapter().getCount());
		// crm stays -1 when no name matches; if names repeat, the last matching row wins.
		int crm = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if ("Customer Records".equals(((CompanyApp) rows.getAdapter().getItem(i)).getName())) {
				crm = i;
			}
		}
		assertTrue("Customer Records listed", crm >= 0);

		// the cell stays referenced, as the list would hold it, while its icon loads
		android.view.View cell = rows.getAdapter().getView(crm, null, rows);
		// The row's position is passed as both position and id.
		rows.performItemClick(cell, crm, crm);
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		EmSelfBrowserActivity browser = host.top(EmSelfBrowserActivity.class);
		assertNotNull("app opens in the in-app browser", browser);
		assertEquals("Customer Records", ((TextView) browser.findViewById(R.id.title)).getText().toString());
		WebView web = (WebView) browser.findViewById(R.id.selfmail);
		host.runUntil(10000, () -> Web.lastUrl(web) != null);
		String url = Web.lastUrl(web);
		assertNotNull("page loaded", url);
		// Only the stub's crm path and a sessionkey parameter are required; the key's value is not
		// checked.
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/webapp/crm?sessionkey="));
		String page = Web.get(url);
		assertTrue(page, page.startsWith("200") && page.contains("Customer Records"));
		// This fence is what keeps the cell reachable through every wait above; removing it would
		// let the cell be collected early.
		java.lang.ref.Reference.reachabilityFence(cell);
	}
}
