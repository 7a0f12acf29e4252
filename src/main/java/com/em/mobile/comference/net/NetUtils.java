package com.em.mobile.comference.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP requests of the tele-conference interface: the parameters go into the query string
 * (GET) or a form body (POST), and the answer comes back as text.
 */
public class NetUtils {
	private static final String TAG = "NetUtils";

	private static final int TIMEOUT = 30000;

	/**
	 * host?k1=v1&k2=v2 with URL-encoded (UTF-8) values; host alone when there are no parameters.
	 */
	public static String mapParamsToUrl(String host, Map<String, Object> params) {
		String query = encodeParams(params);
		if (query.length() == 0) {
			return host;
		}
		return host + (host.contains("?") ? "&" : "?") + query;
	}

	/**
	 * Sends the request and returns the body of a 200 answer (read as UTF-8), or null on any other
	 * status or a network error. headers, when not null, are added to the request. method is "GET"
	 * or "POST".
	 */
	public static String requestString(String host, Map<String, Object> params,
			Map<String, String> headers, String method) {
		HttpURLConnection conn = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			URL url = new URL(post ? host : mapParamsToUrl(host, params));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					conn.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			if (post) {
				byte[] body = encodeParams(params).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "requestString status " + code);
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "requestString failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				if (e.getValue() != null) {
					sb.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return sb.toString();
	}
}
