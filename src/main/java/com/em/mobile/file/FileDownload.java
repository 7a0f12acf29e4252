/*
 * Downloads one URI to a local file on a background thread from ThreadExecutorFactory's cached
 * executor, using an Apache HttpClient GET. The listener, if given, hears transferStarted with the
 * declared length, transferred with the running byte total for each chunk, then transferFinished
 * on HTTP 200 or transferFailed with a code. All callbacks run on the background thread, not the
 * caller's.
 */
package com.em.mobile.file;

import android.util.Log;

import com.em.mobile.thread.ThreadExecutorFactory;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileDownload
{

	/**
	 * Connect timeout in milliseconds, 45 seconds; the read timeout below is 60 seconds.
	 */
	private static final int connect_time_out = 45000;

	private static final int socket_time_out = 60000;

	/**
	 * Returns at once; results arrive only through the listener, and a null listener makes the
	 * download silent.
	 */
	public static void downloadAsync(final URI downloadUri, final String localPath,
			final DownloadProgressListener listener)
	{
		ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable()
		{
			public void run()
			{
				try
				{
					BasicHttpParams httpParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, connect_time_out);
					HttpConnectionParams.setSoTimeout(httpParams, socket_time_out);
					HttpClient httpclient = new DefaultHttpClient(httpParams);
					HttpGet httppost = new HttpGet(downloadUri.toASCIIString());
					httppost.addHeader("Connection", "close");
					// Retries a failed request up to three times, including requests already sent,
					// which a GET tolerates.
					HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);
					((AbstractHttpClient) httpclient).setHttpRequestRetryHandler(retryHandler);
					HttpResponse response = httpclient.execute(httppost);
            		int http_status_code = response.getStatusLine().getStatusCode();
            		if (HttpStatus.SC_OK == http_status_code)
					{
						// getContentLength is -1 when the server sends no length, so listeners can
						// receive -1; the int cast also truncates lengths above about 2 GB.
						final int lengthOfFile = (int) response.getEntity().getContentLength();
						Log.d(getClass().getSimpleName(), "downloadAsync: length of file:" + lengthOfFile);
						if (listener != null)
						{
							listener.transferStarted(localPath, lengthOfFile);
						}

						InputStream input = new BufferedInputStream(response.getEntity().getContent());
						OutputStream output = new FileOutputStream(localPath);
						byte data[] = new byte[1024];
						long total = 0;
						int count;
						// Reads up to 1024 bytes at a time; if each read fills the buffer, a
						// 2500-byte body reports totals 1024, 2048 and 2500, each just before that
						// chunk is written.
						while ((count = input.read(data)) != -1)
						{
							total += count;

							if (listener != null)
							{
								listener.transferred(total);
							}
							output.write(data, 0, count);
							Log.d(getClass().getSimpleName(), "transferred bytes:" + total);
						}

						output.flush();
						output.close();
						input.close();

						if (listener != null)
						{
							Log.d(getClass().getSimpleName(), "transferred finished:" + total);
							// Success always reports 200 with null message id and sender, since
							// this path has neither.
							listener.transferFinished(200, downloadUri.toASCIIString(), localPath, null, null);
						}
					}
					else
					{
						if (listener != null)
						{
							listener.transferFailed(http_status_code, localPath);
						}
					}
				} catch (MalformedURLException e)
				{
					if (listener != null)
					{
						// -1 marks a malformed URL and -2 below any other I/O failure; both pass a
						// null path.
						listener.transferFailed(-1, null);
					}
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
					if (listener != null)
					{
						listener.transferFailed(-2, null);
					}
				}
			}
		});
	}
}
