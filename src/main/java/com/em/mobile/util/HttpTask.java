package com.em.mobile.util;

import com.em.mobile.thread.ThreadExecutorFactory;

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
						try {
							URL url = new URL(urlString);
							HttpURLConnection httpUrlConnection = (HttpURLConnection) url
									.openConnection();
							httpUrlConnection.setRequestMethod(methed);
							httpUrlConnection.setDoOutput(true);
							httpUrlConnection.setDoInput(true);
							httpUrlConnection.setUseCaches(false);
							httpUrlConnection.connect();
							int responseCode = httpUrlConnection.getResponseCode();
							InputStream inputStream = httpUrlConnection.getInputStream();
							byte[] buff = new byte[1024];
							int len = inputStream.read(buff);
							inputStream.close();
							String receive = new String(buff, 0, len);
							if (callBack != null)
								callBack.onResult(responseCode, receive);
						} catch (Exception e) {
							e.printStackTrace();
							if (callBack != null)
								callBack.onResult(-1, e.getMessage());
						}
					}
				});
	}

}
