package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmRegisterActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/**
 * The register button opens the register page; the page creates the account and hands the
 * new credentials back through jsObj.loginApp, and the app logs in with them.
 */
public class RegisterTest extends JobTestBase {

	@Test
	public void registeredAccountLogsIn() throws Exception {
		EmLoginActivity login = openLogin();
		login.findViewById(R.id.btnRegisterOption).performClick();
		host.runUntil(10000, () -> host.top(EmRegisterActivity.class) != null);
		EmRegisterActivity page = host.top(EmRegisterActivity.class);
		assertNotNull("register page", page);
		assertTrue(Screens.loadedUrl(page), Screens.loadedUrl(page).endsWith("/internetstore/mregister/step1.html"));

		// A link to another site opens in the system browser, not in the page that can log the app in.
		host.handedOver.clear();
		shadowOf(Screens.webView(page)).getWebViewClient().shouldOverrideUrlLoading(Screens.webView(page), "https://news.example/today");
		host.runUntil(10000, () -> !host.handedOver.isEmpty());
		assertEquals("https://news.example/today", host.handedOver.get(0).getDataString());
		assertTrue(Screens.loadedUrl(page), Screens.loadedUrl(page).endsWith("/internetstore/mregister/step1.html"));

		// The user fills the page's form (the stand-in creates the account); the page's script answers.
		Screens.page(server.httpPort(), "/internetstore/mregister/step1.html?login=gina@corp.example&name=Gina&pwd=gina123");
		assertNotNull(server.store().user("gina@corp.example"));
		Screens.js(page, "loginApp", "gina@corp.example", "gina123");

		host.runUntil(20000, () -> host.top(EmMainActivity.class) != null);
		assertNotNull("main screen with the new account", host.top(EmMainActivity.class));
		assertTrue(host.runUntil(10000, () -> server.isOnline("gina@corp.example")));
		assertEquals("gina@corp.example", com.em.mobile.util.EmChatHistoryDbAdapter.getInstance().getUserSettings("name", ""));
	}
}
