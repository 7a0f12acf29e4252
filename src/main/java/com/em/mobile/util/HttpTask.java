/*
 * Runs an HTTP request on a background thread and passes the status code and response text to a
 * callback. The constructor only stores the URL and method. Each run() call submits a new Runnable
 * to the cache executor, which opens the connection, reads the whole normal or error stream into
 * memory, and reports the result. Any exception is reported as code -1 with the exception message.
 * The connection is disconnected afterwards whenever it was opened.
 */
package com.em.mobile.util;

import com.em.mobile.thread.ThreadExecutorFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask {

	public interface HttpTaskCallBack {
		public void onResult(int responseCode, String response);
	}

	String urlString = null;
	String methed = null;

	public HttpTask(String url, String method) {
		urlString = url;
		methed = method;
	}

	public void run(final HttpTaskCallBack callBack) {
		ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(
				new Runnable() {

					@Override
					public void run() {
						HttpURLConnection httpUrlConnection = null;
						try {
							URL url = new URL(urlString);
							httpUrlConnection = (HttpURLConnection) url
									.openConnection();
							httpUrlConnection.setRequestMethod(methed);
							// Output is enabled for every method except GET, compared
							// case-insensitively.
							httpUrlConnection.setDoOutput(!"GET".equalsIgnoreCase(methed));
							httpUrlConnection.setDoInput(true);
							httpUrlConnection.setUseCaches(false);
							httpUrlConnection.connect();
							int responseCode = httpUrlConnection.getResponseCode();
							// Codes of 400 and above are read from the error stream, because
							// getInputStream throws for them; getErrorStream can return null,
							// which leaves the body empty below.
							InputStream inputStream = responseCode >= 400
									? httpUrlConnection.getErrorStream()
									: httpUrlConnection.getInputStream();
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							if (inputStream != null) {
								try {
									byte[] buff = new byte[1024];
									int len;
									while ((len = inputStream.read(buff)) != -1)
										out.write(buff, 0, len);
								} finally {
									inputStream.close();
								}
							}
							// The bytes are decoded with the platform default charset.
							String receive = new String(out.toByteArray());
							if (callBack != null)
								callBack.onResult(responseCode, receive);
						} catch (Exception e) {
							e.printStackTrace();
							// The callback runs on the background thread, not on the caller's
							// thread.
							if (callBack != null)
								callBack.onResult(-1, e.getMessage());
						} finally {
							if (httpUrlConnection != null)
								httpUrlConnection.disconnect();
						}
					}
				});
	}

}
