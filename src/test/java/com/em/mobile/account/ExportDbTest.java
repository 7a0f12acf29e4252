package com.em.mobile.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The support user name typed on the login screen copies the chat database and the web cookies to storage. */
public class ExportDbTest extends JobTestBase {

	@Test
	public void supportNameCopiesDatabaseToStorage() throws Exception {
		// The device's shared storage is mounted (as the app expects; otherwise it writes under /data).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmLoginActivity login = openLogin();
		// Cookies of the app's web pages, where the web view keeps them.
		File cookies = new File(login.getCacheDir().getParent() + "/app_webview/Cookies");
		cookies.getParentFile().mkdirs();
		Files.write(cookies.toPath(), new byte[] { 1, 2, 3 });

		typeLogin(login, "263getDB", "");
		host.pump();
		File dir = new File(Environment.getExternalStorageDirectory(), "263EM");
		File db = new File(dir, "chathistory.db");
		assertTrue(db.getPath(), db.isFile());
		assertArrayEquals(Files.readAllBytes(login.getDatabasePath("chathistory.db").toPath()), Files.readAllBytes(db.toPath()));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "Cookies.db").toPath()));
		assertEquals("no login tried", login, host.top());
		assertEquals(null, Screens.dialogMessage());
	}
}
