package com.em.mobile.apps;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

/** Small helpers of the apps tests: what a page would do in a WebView, and fetching a page. */
final class Web {

	private Web() {
	}

	/** Calls a method of the object the app exposed to pages as "jsObj", as the page's script would. */
	static Object js(WebView view, String method, Object... args) throws Exception {
		Object obj = shadowOf(view).getJavascriptInterface("jsObj");
		for (Method m : obj.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(obj, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	static String lastUrl(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/** GET of a URL: status code, then a blank line, then the body. */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while (in != null && (n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return code + "\n\n" + b.toString("UTF-8");
	}

	/** The value of a query parameter of a URL, or null. */
	static String param(String url, String name) {
		String q = url.substring(url.indexOf('?') + 1);
		for (String kv : q.split("&")) {
			if (kv.startsWith(name + "=")) {
				return kv.substring(name.length() + 1);
			}
		}
		return null;
	}
}
