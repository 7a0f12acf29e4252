package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.em.mobile.service.EmApkDownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 9, the part after "update now": the download service asks the system to fetch the package,
 * and when the download is complete it hands it to the installer only if it is signed like this app.
 * (The check for a new version reads a fixed host that no setting points elsewhere: see the report.)
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest {

	@Test
	public void downloadNotSignedLikeTheAppIsNotInstalled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<EmApkDownloadService> c = Robolectric.buildService(EmApkDownloadService.class).create();
		c.startCommand(0, 1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request req = shadowOf(dm).getRequest((Long) ReflectionHelpers.getField(c.get(), "enqueue"));
		assertEquals("/app.apk", shadowOf(req).getUri().getPath());
		assertEquals("application/vnd.android.package-archive", shadowOf(req).getMimeType().toString());

		// The system finished the download: a file that is no package of this app's signer.
		File apk = new File(Environment.getExternalStorageDirectory() + "/download/263EM.apk");
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "not a package".getBytes());
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()));
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertNull("nothing handed to the installer", shadowOf(app).getNextStartedActivity());
		assertTrue("the service ends", shadowOf(c.get()).isStoppedBySelf());
	}
}
