/*
 * Downloads an enterprise app's avatar over HTTP as a 140×140 image and returns its bytes
 * Base64-encoded. It returns null when the server answers with anything but 200 or when the
 * request fails.
 */
package com.em.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.util.StringUtils;

public class EmImageUitls {

	/**
	 * 从服务器下载企业App头像，返回Base64编码的字符串
	 */
	public static String getCompanyAppHeadPhoto(String ip, String appId) {
		// Only the part before the first "@" is kept, with "#" turned into "@", so "a#b@host"
		// becomes "a@b". If that part is empty, the original appId is sent unchanged.
		String[] str=appId.split("@");
		String app_name=str[0];
		String photo = null;
		if (app_name != null && !app_name.equals(""))
			appId = app_name.replace("#","@");
		String url = "http://" + ip + "/img/ImageDownload?usr="
				+ appId + "&w=140&h=140";
		HttpResponse response;
		HttpGet request = new HttpGet(url);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int len = 0;
				while ((len = is.read(b)) != -1)
					bos.write(b, 0, len);
				photo = StringUtils.encodeBase64(bos.toByteArray());
				bos.close();
				is.close();
				return photo;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// This runs on every path and releases the client's connections whether or not the
			// download succeeded.
			httpClient.getConnectionManager().shutdown();
		}
		return photo;
	}

}
