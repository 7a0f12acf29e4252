package com.em.mobile.conference;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.em.mobile.AppHost;
import com.em.stub.server.EmServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.robolectric.shadows.ShadowDialog;

/** Small helpers of the conference tests: dialogs the screens show, and the stand-in's view of a conference. */
final class ConfScreens {

	private ConfScreens() {
	}

	/** The view under root whose text is exactly text (a dialog's button or menu item). */
	static View withText(View root, String text) {
		if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = withText(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The first view of the given type under root. */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T v = find(g.getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Taps the entry labelled text in the dialog shown last. */
	static void tapInDialog(AppHost host, String text) {
		Dialog d = latestDialog();
		assertNotNull("a dialog is showing", d);
		View v = withText(d.getWindow().getDecorView(), text);
		assertNotNull("'" + text + "' in the dialog", v);
		v.performClick();
		host.pump();
	}

	/** The conference as the stand-in's MIS side reports it to a poll (msgId 1301) of this session. */
	static String poll(EmServer server, String sessionId) throws Exception {
		return get("http://127.0.0.1:" + server.httpPort() + "/mis?msgId=1301&lastActive=0&sessionId="
				+ URLEncoder.encode(sessionId, "UTF-8"));
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				b.write(buf, 0, n);
			}
			return b.toString("UTF-8");
		} finally {
			c.disconnect();
		}
	}
}
