/*
 * Uploads local files by HTTP POST to the offline file server named in IndividualSetting, and
 * builds download URLs for stored files. uploadFile runs upload on a background thread and records
 * the task in a shared map keyed by absolute path, which blocks a second upload of the same path
 * and lets cancelUpload interrupt it. upload tries candidate servers in turn until one answers
 * 200, then reports through UploadProgressListener. Each URL carries a check value, the MD5 hex of
 * the file name joined with the current password.
 */
package com.em.mobile.file;

import android.util.Log;

import com.em.mobile.common.IndividualSetting;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Future;

public class FileUpload
{

	private final String TAG = this.getClass().getSimpleName();

	private static final int MAX_BUFFER_SIZE = 5 * 1024;

	/**
	 * 4001 and 5000 lie outside the HTTP status range that transferFailed can also carry.
	 */
	private static final int UNKNOWN = 4001;

	private static final int NO_ERROR = 5000;

	/**
	 * Placeholders in order are host, port, check, fid and size; range is fixed at 0, so each
	 * upload starts from the first byte.
	 */
	private static final String FILE_UPLOAD_URL1 = "http://%s:%s/?ver=1&check=%s&fid=%s&fsize=%d&range=0";

	public static final String FILE_DOWN_LOAD_URL = "http://%s/?ver=1&check=%s&fid=%s";

    /** 上传图片的地址 */
    private static final String FILE_UPLOAD_URL2 = "http://%s:%s/?ver=1&check=%s&fid=%s&fsize=%d&range=0&uploader=%s&suffix=jpeg&small=true";

	private static FileUpload _sharedUploader;

	private final String extIP = "203.0.113.10";

	/**
	 * Absolute path to running upload task; every access synchronizes on the map itself.
	 */
	private static final HashMap<String, Future<?>> _uploadTaskHashMap = new HashMap<String, Future<?>>();

	public static FileUpload getInstance()
	{
		if (_sharedUploader == null)
		{
			_sharedUploader = new FileUpload();
		}
		return _sharedUploader;
	}

	FileUpload()
	{

	}

	/**
	 * Returns false when no upload is recorded for the path or the task already completed.
	 */
	public boolean cancelUpload(String filePath)
	{
		Future task;
		synchronized (_uploadTaskHashMap)
		{
			task = _uploadTaskHashMap.remove(filePath);
		}
		if (task != null)
		{
			Log.i(TAG, "FileUpload: Cancel upload task -- " + filePath);
			return task.cancel(true);
		}
		return false;
	}

	/**
	 * Returns UNKNOWN when the file is null, missing or already uploading, and NO_ERROR otherwise,
	 * even if scheduling threw; the upload's own outcome comes only through the listener.
	 */
	public int uploadFile(final File file, final UploadProgressListener listener, final boolean isImage)
	{
		Log.d(TAG," uploadFile!!!! ");
		synchronized (_uploadTaskHashMap)
		{
		if (file == null || !file.exists() || _uploadTaskHashMap.containsKey(file.getAbsolutePath()))
		{
			Log.w(TAG,"file is not exit or file is uploading");
			return UNKNOWN;
		}
		final String filepath = file.getAbsolutePath();
		try
		{
			// The lock is held from submission to the put below, so the task's final remove, which
			// needs the same lock, cannot run first and leave a stale entry.
			Future<?> task = ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Exceptions escaping upload become transferFailed(UNKNOWN); the entry is
						// removed either way, so the path can be uploaded again.
						upload(file, listener, isImage);
					} catch (Exception e)
					{
						Log.e(TAG, "file upload exception :");
						e.printStackTrace();
						if (listener != null)
						{
							listener.transferFailed(UNKNOWN, filepath);
						}

					}

					Log.d(TAG, "FileUpload removed upload task from list -- " + filepath);
					synchronized (_uploadTaskHashMap)
					{
						_uploadTaskHashMap.remove(filepath);
					}
				}
			});
			Log.d(TAG, "FileUpload added upload task in list -- " + filepath);
			_uploadTaskHashMap.put(filepath, task);
		} catch (Exception e)
		{
			Log.e(TAG, "file upload completed exception:", e);
		}
		}

		return NO_ERROR;
	}

	/**
	 * Tries each resolved address of the offline server, then the external address, until one accepts the upload.
	 */
	public void upload(File file, UploadProgressListener uploadListener, boolean isImage)
	{
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		FileInputStream fileInputStream = null;
		int bytesRead, bufferSize;
		byte[] buffer;
		int maxBufferSize = MAX_BUFFER_SIZE;

		try
		{
			String[] servers;
			String offlineServer = IndividualSetting.getOfflineServer();
			String[] ipinfo = offlineServer.split("\\.");
			if (ipinfo != null && ipinfo.length == 4){
				servers = new String[]{offlineServer,extIP};
			}else {
				// Otherwise each resolved address is tried, fallback last, so three addresses give
				// four entries; an unresolvable name throws UnknownHostException, caught at the
				// end.
				InetAddress[] servs = InetAddress.getAllByName(IndividualSetting.getOfflineServer());
                servers = new String[servs == null ? 1 : servs.length +1] ;

                if (servs == null || servs.length == 0)
                {
                    servers[0] = extIP;
                }
                else
                {
                    for (int i = 0; i < servs.length; i++)
                    {
                        servers[i] =  servs[i].getHostAddress();
                    }
                    servers[servs.length] = extIP;
                }
			}


			// Stops at the first 200; a non-200 code or exception moves to the next server, and
			// only the last server's failure reaches the listener.
			for (int j = 0; j < servers.length; j++)
			{
				try{
					String server = servers[j];
					URL url = getUploadServerUrl(file,server, isImage);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");

					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestProperty("User-Agent", "EMClient");
					conn.setRequestProperty("Content-Length",String.valueOf(file.length()));
					// For a 12000-byte file this sends "bytes=0-12000".
					conn.setRequestProperty("Range", "bytes=0-" + file.length());
					conn.connect();
					dos = new DataOutputStream(conn.getOutputStream());

					// Chunks are at most 5120 bytes, so 12000 bytes go as 5120, 5120 and 1760; an
					// empty file gets a zero-length buffer, read returns 0 and no body is written.
					bufferSize = (int) Math.min(file.length(), maxBufferSize);
					buffer = new byte[bufferSize];

					// read file and write it into the request body
					fileInputStream = new FileInputStream(file);
					bytesRead = fileInputStream.read(buffer);
					while (bytesRead > 0)
					{
						dos.write(buffer, 0, bytesRead);

						bytesRead = fileInputStream.read(buffer, 0, bufferSize);
					}
					dos.flush();
					fileInputStream.close();

                    int httpcode;
					if ((httpcode = conn.getResponseCode()) == 200)
					{
						String result = inputStreamToString(conn.getInputStream());
						Log.d(TAG, "file upload success, respons body : " + result);
						if (uploadListener != null)
						{
							uploadListener.transferFinished(httpcode, new FileResult(String.valueOf(file.length()),
									server, Integer.valueOf(IndividualSetting.getOfflineServerPort()), file.getName()));
						}
						break;
					}
					else
					{
						if (j < servers.length - 1)
						{
							Log.e(TAG, String.format("request times %d . result code : %d. then continue", j, httpcode));
						}
						else
						{
							if (uploadListener != null)
							{
								uploadListener.transferFailed(httpcode, file.getAbsolutePath());
							}
						}
					}

				}catch (Exception e){
                    e.printStackTrace();
                    if (j < servers.length - 1)
                    {
                        Log.e(TAG, "request Exception");
                    }else{
                        uploadListener.transferFailed(UNKNOWN, file.getAbsolutePath());
                    }
                }
                finally
                {
                    // Closed after every attempt and reset to null so the next server starts
                    // fresh.
                    if (fileInputStream != null)
                    {
                        try { fileInputStream.close(); } catch (IOException ignored) { }
                        fileInputStream = null;
                    }
                    if (dos != null)
                    {
                        try { dos.close(); } catch (IOException ignored) { }
                        dos = null;
                    }
                    if (conn != null)
                    {
                        conn.disconnect();
                        conn = null;
                    }
                }

			}
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
			uploadListener.transferFailed(UNKNOWN, file.getAbsolutePath());
		}

	}

	/**
	 * Reads all text with the platform default charset in 1024-char chunks, then closes the
	 * stream.
	 */
	protected static String inputStreamToString(InputStream inputStream) throws IOException
	{

		try
		{
			if (inputStream != null)
			{
				Writer writer = new StringWriter();

				char[] buffer = new char[1024];
				Reader reader = new BufferedReader(new InputStreamReader(inputStream));
				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					writer.write(buffer, 0, n);
				}
				return writer.toString();
			}
		} finally
		{
			inputStream.close();
		}
		return null;
	}

	/**
	 * md_pwd fills the host slot; the check is MD5 of the fid joined with the current password,
	 * and no port is added.
	 */
	public static String getDownloadServerUrl(final String aFid, String md_pwd)
	{
		return String.format(FILE_DOWN_LOAD_URL, md_pwd, getMd5Value(aFid + IndividualSetting.getCurrentEmsPwd()), aFid);
	}

	public URL getUploadServerUrl(final File file, String server,boolean isImage) throws Exception
	{
		final String fileName = file.getName();
		Log.d(TAG, "upload file fid : " + fileName);
		final String md5File = getMd5Value(fileName + IndividualSetting.getCurrentEmsPwd());
		Log.d(TAG, "upload file check : " + md5File);
		if (isImage)
		{
            String userId =  EmApplication.getInstance().getUserId_2();
			if(userId.contains("@im.example"))
			{
				userId = userId.substring(0,userId.indexOf("@im.example"));
			}
			userId = userId.replace("#","%23");

			String format = String.format(FILE_UPLOAD_URL2, server, IndividualSetting.getOfflineServerPort(), md5File,
					fileName, file.length(),userId);
			return new URL(format);
		}
		else
		{
			String format = String.format(FILE_UPLOAD_URL1, server, IndividualSetting.getOfflineServerPort(), md5File,
					fileName, file.length());
			return new URL(format);
		}
	}

	public static String getRadomString()
	{
		UUID uuid = UUID.randomUUID();
		String str = uuid.toString();
		return str.toLowerCase();
	}

	/**
	 * Gives 32 lowercase hex digits: negative bytes are shifted into 0-255 and values under 16 get
	 * a leading zero, so -1 gives "ff" and 10 gives "0a"; returns an empty string if MD5 is
	 * unavailable.
	 */
	public static String getMd5Value(String sSecret)
	{
		try
		{
			MessageDigest bmd5 = MessageDigest.getInstance("MD5");
			bmd5.update(sSecret.getBytes());
			int i;
			StringBuffer buf = new StringBuffer();
			byte[] b = bmd5.digest();
			for (int offset = 0; offset < b.length; offset++)
			{
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

}
