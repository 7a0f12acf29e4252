package com.em.mobile.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmWorkActivity;
import com.em.mobile.main.EmWorkFragment;
import com.em.stub.server.Store;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The work tab shows one tab per work app of net263:saas:list, opens the first app's page
 * with an SSO session the stand-in accepts, answers the page's jsObj calls, and shows / clears
 * the unread dot of an app that sent a notification, downloads a file the page links and hands
 * the page the file the user picks.
 */
public class WorkTabTest extends JobTestBase {

	@Test
	public void workTabOpensAppPagesWithSessionAndTracksUnreadDots() throws Exception {
		Store.App tasks = new Store.App();
		tasks.appid = "tasks";
		tasks.name = "Task Board";
		tasks.url = "/webapp/tasks";
		tasks.apppwd = "tasks-pw";
		tasks.work = true;
		tasks.sort = 9;
		server.store().apps.put(tasks.appid, tasks);
		server.store().files.put("plan.txt", "plan".getBytes(StandardCharsets.UTF_8));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_work).performClick();
		host.runUntil(10000, () -> page(main) != null && tabs(page(main)).getChildCount() == 2);
		Activity work = page(main);
		ViewGroup tabs = tabs(work);
		assertEquals(2, tabs.getChildCount());
		assertEquals("Office Automation", ((TextView) tabs.getChildAt(0).findViewById(R.id.tab_txt)).getText().toString());
		assertEquals("Task Board", ((TextView) tabs.getChildAt(1).findViewById(R.id.tab_txt)).getText().toString());

		// The first app needs an SSO session: its page is loaded with the key the stand-in issued.
		WebView web = (WebView) work.findViewById(R.id.selfmail);
		host.runUntil(10000, () -> Web.lastUrl(web) != null);
		String url = Web.lastUrl(web);
		assertNotNull("work app page loaded", url);
		assertTrue(url, url.startsWith("http://127.0.0.1:" + server.httpPort() + "/webapp/oa?sessionkey="));
		assertTrue(url, url.contains("&user=alice@corp.example&") && url.contains("emtype=android"));
		String page = Web.get(url);
		assertTrue(page, page.startsWith("200") && page.contains("Office Automation"));
		assertEquals("oa@chat.example", Web.js(web, "getAppId"));

		// A link to another site opens in the system browser; a link within the app's site opens in place.
		WebViewClient client = shadowOf(web).getWebViewClient();
		host.handedOver.clear();
		client.shouldOverrideUrlLoading(web, "http://news.example/today");
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		assertEquals("http://news.example/today", host.handedOver.get(0).getDataString());
		assertEquals(url, Web.lastUrl(web));
		client.shouldOverrideUrlLoading(web, url + "&page=2");
		assertEquals(url + "&page=2", Web.lastUrl(web));

		// A notification of the second app lights its dot; the page's clearAPPMsg puts it out.
		View dot = tabs.getChildAt(1).findViewById(R.id.tab_unread_tip);
		assertEquals(View.GONE, dot.getVisibility());
		String sent = Web.get("http://127.0.0.1:" + server.httpPort() + "/app/notify?user=alice@corp.example&appid=tasks&title=Due&body=Report+due");
		assertTrue(sent, sent.startsWith("200"));
		host.runUntil(10000, () -> dot.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, dot.getVisibility());
		Web.js(web, "clearAPPMsg", "tasks@chat.example");
		host.runUntil(10000, () -> dot.getVisibility() == View.GONE);
		assertEquals(View.GONE, dot.getVisibility());

		// A file the page links is downloaded to storage and handed to a viewer.
		EmWorkFragment fragment = (EmWorkFragment) work.getFragmentManager().findFragmentById(R.id.work_fragment);
		host.handedOver.clear();
		fragment.onDownloadStart(url + "&download=plan.txt", "agent", "attachment", "text/plain", 4);
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		File saved = new File(Environment.getExternalStorageDirectory(), "263EM/plan.txt");
		assertEquals("plan", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertEquals(Uri.fromFile(saved), host.handedOver.get(0).getData());

		// A file linked on another site is fetched without the work app's session cookie.
		List<String> cookies = new CopyOnWriteArrayList<>();
		HttpServer other = HttpServer.create(new InetSocketAddress(0), 0);
		other.createContext("/", x -> {
			cookies.add(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		other.start();
		fragment.onDownloadStart("http://localhost:" + other.getAddress().getPort() + "/memo.txt", "agent", "attachment", "text/plain", 4);
		host.runUntil(10000, () -> !cookies.isEmpty());
		other.stop(0);
		assertEquals("[null]", cookies.toString());

		// The page's file input: the picked file goes back to the page through the work tab.
		AtomicReference<Uri> picked = new AtomicReference<>();
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		Method open = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
		open.setAccessible(true);
		open.invoke(chrome, (ValueCallback<Uri>) picked::set);
		Uri doc = Uri.parse("content://docs/sheet.xls");
		ReflectionHelpers.callInstanceMethod(work, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(doc)));
		assertEquals(doc, picked.get());
	}

	static Activity page(EmMainActivity main) {
		Activity a = main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_WORK);
		return a instanceof EmWorkActivity ? a : null;
	}

	static ViewGroup tabs(Activity work) {
		return (ViewGroup) work.findViewById(R.id.work_radioGroup);
	}
}
