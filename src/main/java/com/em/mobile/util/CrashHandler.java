/*
 * Sends uncaught exceptions through this singleton once init has run with a context.
 * uncaughtException builds a text report, logs it, saves it to a file and then passes the same
 * exception on to the previous default handler.
 */
package com.em.mobile.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Default handler for uncaught exceptions: writes the stack trace with the app version and device
 * to a file in the app's "crash" folder, then hands the exception on to the handler that was
 * installed before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";

	private static CrashHandler instance = new CrashHandler();

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		this.context = context;
		// Saved before the replacement so that uncaughtException can pass every crash on to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Catching Throwable means a failed report, such as a full disk or init never having run,
		// still reaches the previous handler.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
			Log.e(TAG, "crash log not written", e);
		}
		// With no previous handler, only this thread ends after the report.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws Exception {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		pw.println("version=" + pi.versionName + " (" + pi.versionCode + ")");
		pw.println("device=" + Build.MANUFACTURER + " " + Build.MODEL + ", android " + Build.VERSION.RELEASE
				+ " (sdk " + Build.VERSION.SDK_INT + ")");
		pw.println("thread=" + thread.getName());
		ex.printStackTrace(pw);
		pw.close();
		String report = sw.toString();
		Log.e(TAG, report);

		// This is null when external storage is unavailable, so the report falls back to internal
		// storage.
		File dir = context.getExternalFilesDir("crash");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "crash");
		}
		dir.mkdirs();
		// The name has one-second resolution, so a second crash in the same second overwrites the
		// first file.
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		FileOutputStream fos = new FileOutputStream(new File(dir, "crash-" + time + ".log"));
		fos.write(report.getBytes("UTF-8"));
		fos.close();
	}
}
