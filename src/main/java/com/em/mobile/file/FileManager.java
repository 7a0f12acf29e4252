/*
 * Manages a per-user storage folder at the app files directory, then the user name, then filebox,
 * through one shared instance made by init or getInstance. The constructor builds the folders,
 * getFileBox rebuilds them if that failed, genLocalPathForIncomingImage creates empty time-stamped
 * files in the folder and clearAll deletes its contents. Once an instance exists, later context
 * and name arguments are ignored until release clears it.
 */
package com.em.mobile.file;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileManager {

	private final String TAG = this.getClass().getSimpleName();
	private Context mContext = null;
	private static FileManager _sharedManager;
	private String filebox = "filebox";
	private File fileBox = null;
	private String userName = null;

	
	/**
	 * Folder errors are logged, not thrown, so the instance can exist with fileBox still null.
	 */
	FileManager(Context context, String uName) {
		try {
			mContext = context;
			userName = uName;
			createCacheFileBox(context, uName);
		}catch(Exception e){
			Log.e(TAG,e.getMessage());
		}
	}
	public File getFileBox() {
		if(fileBox == null){
			// Rebuilds the folders when construction left fileBox null; it stays null if the
			// stored context is null.
			createCacheFileBox(mContext,userName);
		}
		return fileBox;
	}

	public void setFileBox(File fileBox) {
		this.fileBox = fileBox;
	}

	private void createCacheFileBox(Context context, String uName) {
		if (context != null) {
			File file = context.getFilesDir();
			Log.d(TAG, "cacheDir = " + file);
			File userDir= new File(file, uName);
			if(!userDir.exists()){
				userDir.mkdir();
			}
			fileBox = new File(userDir,filebox);
			if (!fileBox.exists()) {
				fileBox.mkdirs();
			}
			Log.d("fileManager", "fileBox = " + fileBox.getAbsolutePath());
		}
	}

	/**
	 * Double-checked creation; a later init with another user name keeps the first instance.
	 */
	public static void init(Context context, String uName) {
		if (_sharedManager == null) {
			synchronized (FileManager.class) {
				if (_sharedManager == null) {
					_sharedManager = new FileManager(context, uName);
				}
			}
		}
	}

	public static FileManager getInstance(Context context, String uName) {
		synchronized (FileManager.class) {
			if (_sharedManager == null) {
				_sharedManager = new FileManager(context, uName);
			}
		}
		return _sharedManager;
	}

	/**
	 * Clears the shared instance so the next init or getInstance builds a new one; callers still
	 * holding this object can keep using it.
	 */
	public void release() {
		_sharedManager = null;
	}

	/**
	 * Joins prefix and timestamp, creates the empty file and returns its path; a failed create is
	 * only logged, so the path may not exist. It reads fileBox directly, without getFileBox's
	 * rebuild.
	 */
	public String genLocalPathForIncomingImage(String fileNamePre) {
		String fileName = fileNamePre + genFileName();
		File file = new File(fileBox.getAbsoluteFile(), fileName);
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return file.getAbsolutePath();
	}

	/*
	 * 获得文件名
	 */
	public String genFileName() {
		Date date = new Date();
		// Gives 18 digits, with SSSS padding milliseconds to four, so 7 ms becomes 0007; two calls
		// in the same millisecond give the same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSSS");
		String fileName = sdf.format(date);
		return fileName;
	}

	/*
	 * 清空文件目录
	 */
	public void clearAll() {
		clearDir(fileBox);
	}

	/**
	 * Deletes each direct child; a failure on one entry is logged and the rest are still tried.
	 */
	private void clearDir(File file) {
		String[] filenames = file.list();
		for (int i = 0; i < filenames.length; i++) {
			File f = new File(file, filenames[i]);
			try {
				deleteFile(f);
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			}
		}
	}

	private void deleteFile(File file) {
		if (!file.exists()) {
			throw new IllegalArgumentException(
					"Delete: no such file or directory: ");
		}
		if (!file.canWrite()) {
			throw new IllegalArgumentException("Delete: write protected: ");
		}
		// Directories are deleted only when empty, so a subfolder with contents survives clearAll.
		if (file.isDirectory()) {
			String[] children = file.list();
			if (children.length > 0) {
				throw new IllegalArgumentException(
						"Delete: directory not empty: ");
			}
		}
		boolean suc = file.delete();
		if (!suc) {
			throw new IllegalArgumentException("Delete: deletion failed");
		}
		Log.d(TAG, "delete ok : " + file.getName());
	}
}
