package com.em.mobile.account;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.stub.server.EmServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The login menu's check finds a newer version on the update host, shows its notes, and
 * "update now" downloads the package from the download host, checks that it is signed like this
 * app and hands it to the installer. The two hosts (port 80) are the server stand-in on this machine.
 */
@Config(shadows = { UpdateDownloadTest.UpdateHosts.class, UpdateDownloadTest.ArchiveSigner.class },
		instrumentedPackages = "org.apache.http.impl.conn")
public class UpdateDownloadTest extends JobTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newerVersionIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
		// The maker publishes version 1.1 (this is 1.0), signed with the key this app was signed with.
		Path data = tmp.getRoot().toPath();
		Files.copy(Paths.get("stubs/em-server/users.txt"), data.resolve("users.txt"));
		Files.createDirectories(data.resolve("update"));
		Files.write(data.resolve("update/em_android_version.txt"), "1.1".getBytes(UTF_8));
		Files.write(data.resolve("update/em_android_show.txt"), "Version 1.1*- Faster login".getBytes(UTF_8));
		Path apk = data.resolve("update/app.apk");
		Files.copy(Paths.get("target/resources.ap_"), apk);
		Signature maker = sign(apk, data.resolve("maker.p12"));
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures =
				new Signature[] { maker };
		EmServer updateHosts = null;
		// port 80 is one per machine: a suite running beside this one may hold it for a while
		for (long end = System.currentTimeMillis() + 180000; updateHosts == null;) {
			try {
				updateHosts = new EmServer(0, 80, data.resolve("users.txt")).start();
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
		try {
			EmLoginActivity login = openLogin();
			RoboMenu menu = new RoboMenu(login);
			login.onPrepareOptionsMenu(menu);
			MenuItem check = menu.getItem(0);
			assertEquals(login.getString(R.string.isearch), check.getTitle().toString());
			login.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, check);

			host.runUntil(10000, () -> Screens.dialogMessage() != null);
			assertEquals("Version 1.1\n- Faster login", Screens.dialogMessage());
			assertEquals(login.getString(R.string.updatenow), ((TextView) Screens.dialog().findViewById(R.id.btn_left)).getText().toString());
			Screens.tap(R.id.btn_left);

			assertTrue("handed to the installer", host.runUntil(10000, () -> !host.handedOver.isEmpty()));
			Intent install = host.handedOver.get(0);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(Files.readAllBytes(apk), Files.readAllBytes(Paths.get(install.getData().getPath())));
		} finally {
			updateHosts.stop();
		}
	}

	/** Signs the package as its maker does (JDK keytool and jarsigner); returns the maker's certificate. */
	static Signature sign(Path apk, Path keystore) throws Exception {
		String bin = System.getProperty("java.home") + "/bin/";
		run(bin + "keytool", "-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "maker1",
				"-alias", "maker", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EM maker", "-validity", "365");
		run(bin + "jarsigner", "-keystore", keystore.toString(), "-storepass", "maker1", apk.toString(), "maker");
		KeyStore ks = KeyStore.getInstance(keystore.toFile(), "maker1".toCharArray());
		return new Signature(ks.getCertificate("maker").getEncoded());
	}

	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(String.join(" ", command), 0, p.waitFor());
	}

	/** The network's name service for the two update hosts: both are this machine. */
	@Implements(className = "org.apache.http.impl.conn.SystemDefaultDnsResolver", isInAndroidSdk = false)
	public static class UpdateHosts {
		@Implementation
		protected InetAddress[] resolve(String host) throws UnknownHostException {
			if (host.equals("android.update.vendor-em.example") || host.equals("android.update.chat.example")) {
				return new InetAddress[] { InetAddress.getByAddress(host, new byte[] { 127, 0, 0, 1 }) };
			}
			return InetAddress.getAllByName(host);
		}
	}

	/**
	 * The package manager's reading of an archive's signer, which Robolectric does not do: the
	 * certificate of the JAR signature that every entry of the archive verifies against.
	 */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class ArchiveSigner extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
			if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
				info.signatures = signers(path);
			}
			return info;
		}

		static Signature[] signers(String path) {
			Certificate[] signer = null;
			try (JarFile jar = new JarFile(path, true)) {
				for (JarEntry e : Collections.list(jar.entries())) {
					if (e.isDirectory() || e.getName().startsWith("META-INF/")) {
						continue;
					}
					try (InputStream in = jar.getInputStream(e)) {
						in.readAllBytes();
					}
					if (e.getCertificates() == null || signer != null && !Arrays.equals(signer, e.getCertificates())) {
						return null;
					}
					signer = e.getCertificates();
				}
				return signer == null ? null : new Signature[] { new Signature(signer[0].getEncoded()) };
			} catch (IOException | SecurityException | CertificateEncodingException e) {
				return null;
			}
		}
	}
}
