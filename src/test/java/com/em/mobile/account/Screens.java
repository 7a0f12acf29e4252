package com.em.mobile.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.em.mobile.R;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** What the user reads and taps on the app's own dialogs (CustomDialogFactory layouts). */
final class Screens {

	private Screens() {
	}

	/** The dialog shown last, if it is still on the screen. */
	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The message of the dialog on the screen, or null. */
	static String dialogMessage() {
		Dialog d = dialog();
		if (d == null) {
			return null;
		}
		TextView t = (TextView) d.findViewById(R.id.tv_msg);
		return t == null ? null : t.getText().toString();
	}

	/** Taps a button (btn_ok, btn_left, btn_right) of the dialog on the screen. */
	static void tap(int buttonId) {
		dialog().findViewById(buttonId).performClick();
	}

	/** The view on the screen that shows exactly this text (a label the user taps). */
	static View withText(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** A page of the server stand-in, fetched as the in-app browser would (the user filling a form). */
	static String page(int httpPort, String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The web view an activity shows as its whole content. */
	static WebView webView(Activity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The URL the web view was told to load. */
	static String loadedUrl(Activity a) {
		return Shadows.shadowOf(webView(a)).getLastLoadedUrl();
	}

	/** Calls the app's JavaScript interface "jsObj" as a script of the page would. */
	static void js(Activity a, String method, String... args) throws Exception {
		Object jsObj = Shadows.shadowOf(webView(a)).getJavascriptInterface("jsObj");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = jsObj.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(jsObj, (Object[]) args);
	}
}
