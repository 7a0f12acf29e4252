/*
 * Callbacks through which FileUpload reports an upload's failure code or its FileResult.
 */
package com.em.mobile.file;

public interface UploadProgressListener
{
	void transferStarted(String localPath, long length);

	void transferred(long num);

	void transferFailed(int reason, String localPath);

	void transferFinished(int reason, FileResult fileResult);
}
