package com.em.mobile.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.main.EmAppActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An app opened from the apps grid loads in the in-app browser
 * with its SSO session; a file the page offers is downloaded to storage and handed to a viewer;
 * the page's file input gets the file the user picks.
 */
public class SelfBrowserTest extends JobTestBase {

	@Test
	public void appPageDownloadsFilesAndPicksUploads() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		byte[] report = "quarterly figures".getBytes(StandardCharsets.UTF_8);
		server.store().files.put("report.txt", report);

		loginAs("alice@corp.example", "alice123");
		host.app.startActivity(new Intent(host.app, EmAppActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.runUntil(10000, () -> host.top(EmAppActivity.class) != null);
		GridView grid = (GridView) host.top().findViewById(R.id.apps_grid);
		host.runUntil(10000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
		int wiki = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("Team Wiki".equals(((CompanyApp) grid.getAdapter().getItem(i)).getName())) {
				wiki = i;
			}
		}
		assertTrue("Team Wiki in the grid", wiki >= 0);
		// the cell stays referenced, as the grid would hold it, while its icon loads
		android.view.View cell = grid.getAdapter().getView(wiki, null, grid);
		grid.performItemClick(cell, wiki, wiki);
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		EmSelfBrowserActivity browser = host.top(EmSelfBrowserActivity.class);
		assertNotNull(browser);
		WebView web = (WebView) browser.findViewById(R.id.selfmail);
		host.runUntil(10000, () -> Web.lastUrl(web) != null);
		String url = Web.lastUrl(web);
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/webapp/wiki?sessionkey=") && url.contains("emtype=android"));
		assertEquals("wiki@chat.example", server.store().sso.get(Web.param(url, "sessionkey")).appid);

		// A link within the app's site opens in place; a link to another site opens in the system browser.
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(web, url + "&page=2"));
		host.handedOver.clear();
		assertTrue(client.shouldOverrideUrlLoading(web, "http://news.example/today"));
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		assertEquals("http://news.example/today", host.handedOver.get(0).getDataString());

		// The page links the file; the WebView hands the link to the app's download listener.
		// A file of that name at the root of the storage is the user's own and stays.
		File own = new File(Environment.getExternalStorageDirectory(), "report.txt");
		Files.write(own.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
		host.handedOver.clear();
		browser.onDownloadStart(url + "&download=report.txt", "agent", "attachment", "application/octet-stream", report.length);
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		File saved = new File(Environment.getExternalStorageDirectory(), "263EM/report.txt");
		assertArrayEquals(report, Files.readAllBytes(saved.toPath()));
		assertTrue("own file kept", own.exists());
		Intent view = host.handedOver.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("text/plain", view.getType());

		// The page's file input: a chooser goes to the picker, and the picked file returns to the page.
		host.handedOver.clear();
		AtomicReference<Uri[]> picked = new AtomicReference<>();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		chrome.onShowFileChooser(web, picked::set, null);
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		assertEquals(Intent.ACTION_CHOOSER, host.handedOver.get(0).getAction());
		Uri doc = Uri.parse("content://docs/photo.jpg");
		ReflectionHelpers.callInstanceMethod(browser, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(doc)));
		assertArrayEquals(new Uri[] { doc }, picked.get());
		java.lang.ref.Reference.reachabilityFence(cell);
	}
}
