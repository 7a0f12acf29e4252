/*
 * Callbacks through which FileDownload reports start, running byte totals, failure codes and
 * completion.
 */
package com.em.mobile.file;

public interface DownloadProgressListener
{
	void transferStarted(String localPath, long length);

	void transferred(long num);

	void transferFailed(int result, String localPath);

	void transferFinished(int result, String url, String localPath, String msgIdString, String file_sender);
}
