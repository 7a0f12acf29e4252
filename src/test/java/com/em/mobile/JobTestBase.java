package com.em.mobile;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.em.mobile.service.EmServiceSetting;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.stub.server.EmServer;

import java.nio.file.Paths;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the job tests: the IM server stand-in in-process on free ports, the app under the host,
 * the server setting pointed at it, and a login as a user would do it. Every test class runs in a
 * JVM of its own (the app keeps its state in statics, as one process on a device would), so a
 * test class that logs in holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected EmServer server;
	protected AppHost host;

	@Before
	public void startServerAndHost() throws Exception {
		server = new EmServer(0, 0, Paths.get("stubs/em-server/users.txt")).start();
		host = new AppHost();
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance(host.app);
		db.updateUserSettings("SeverAddr", "127.0.0.1");
		db.updateUserSettings("SeverPort", String.valueOf(server.xmppPort()));
		host.app.getSharedPreferences(EmServiceSetting.PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS).edit()
				.putString(EmServiceSetting.BACKUP_IP, "127.0.0.1").commit();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Opens the app from the launcher and stops on the login screen (past the guide). */
	protected EmLoginActivity openLogin() {
		host.launch(EmMobileActivity.class);
		host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null || host.top(EmProductActivity.class) != null);
		if (host.top(EmProductActivity.class) != null) {
			host.top().findViewById(R.id.btn_try).performClick();
			host.runUntil(10000, () -> host.top(EmLoginActivity.class) != null);
		}
		EmLoginActivity login = host.top(EmLoginActivity.class);
		assertNotNull("login screen", login);
		return login;
	}

	/** Types the user and password into the login screen and presses the login button. */
	protected void typeLogin(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.pwd)).setText(password);
		login.findViewById(R.id.btnlogin).performClick();
	}

	/** Logs in from the launcher and waits for the main screen. */
	protected EmMainActivity loginAs(String user, String password) {
		typeLogin(openLogin(), user, password);
		host.runUntil(20000, () -> host.top(EmMainActivity.class) != null);
		EmMainActivity main = host.top(EmMainActivity.class);
		assertNotNull("main screen after login", main);
		return main;
	}

	/** Another user, connected to the stand-in with the Smack stand-in, to talk to the app. */
	protected XMPPConnection peer(String user, String password) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.xmppPort(), "chat.example"));
		c.connect();
		c.login(user, password, "peer");
		return c;
	}
}
