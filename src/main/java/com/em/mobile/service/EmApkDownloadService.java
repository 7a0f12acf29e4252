/*
 * Downloads an application package through the system DownloadManager and, once that download
 * finishes, opens it in the system installer if its package name and signatures match the running
 * app. onStartCommand replaces any earlier completion receiver, registers a new one and then
 * enqueues the request. startDownload stores the DownloadManager and the enqueued id in fields
 * that the receiver reads later, so the receiver is in place before the download can complete. The
 * service stops itself after it has handled a completion for its own download.
 */
package com.em.mobile.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;

public class EmApkDownloadService extends Service {

  /**
   * Set in startDownload and read by downloadedFile; it stays null until the first start command
   * has run.
   */
  private DownloadManager dm;
  /**
   * Id returned by enqueue for the current request; completion broadcasts with any other id are
   * ignored.
   */
  private long enqueue;
  private BroadcastReceiver receiver;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start command registers a fresh receiver, so the previous one is unregistered first
    // and a completion is not handled twice.
    if (receiver != null) {
      unregisterReceiver(receiver);
    }
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
          if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            String packagename = intent.getPackage();
            // Only broadcasts addressed to this package name are handled; any other broadcast
            // returns without stopping the service.
            if (!TextUtils.isEmpty(packagename) && packagename.equals("com.em.mobile")) {
              // A missing extra gives -1, which is then compared with the stored id like any other
              // value.
              long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
              if (id != enqueue) {
                return;
              }
              // open the downloaded package with the system installer
              File apk = downloadedFile(id);
              // The installer opens only when the download is recorded as successful with a local
              // file and that file passes the package-name and signature check; in every other
              // case nothing is shown, but the service still stops below.
              if (apk != null && isSignedLikeThisApp(apk)) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                // A service has no task of its own, so an activity started from it needs NEW_TASK.
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(Uri.fromFile(apk),
                    "application/vnd.android.package-archive");
                startActivity(install);
              }
              // Reached for every completion of the tracked id, whether or not the installer was
              // started.
              stopSelf();
            }
          }
        }
      }
    };
    registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    startDownload();
    // START_STICKY lets the system recreate the service after it is killed, and the next start
    // command enqueues a new download.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    unregisterReceiver(receiver);
    super.onDestroy();
  }

  /**
   * Queries the download table by id and returns the local file only when a row exists, its status
   * is SUCCESSFUL and a local URI is recorded. A null cursor, no row, any other status or no URI
   * all give null. The cursor is closed in finally on every path after it was obtained.
   */
  private File downloadedFile(long id) {
    Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
    if (c == null) {
      return null;
    }
    try {
      if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
          == DownloadManager.STATUS_SUCCESSFUL) {
        String local = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        if (local != null) {
          return new File(Uri.parse(local).getPath());
        }
      }
      return null;
    } finally {
      c.close();
    }
  }

  /**
   * Accepts the archive only when it can be parsed, carries at least one signature and declares
   * this app's package name. Its signature array must also equal this app's installed array
   * element by element and in the same order. If this app's own package info cannot be found, the
   * result is false.
   */
  private boolean isSignedLikeThisApp(File apk) {
    PackageManager pm = getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archive == null || archive.signatures == null || archive.signatures.length == 0
        || !getPackageName().equals(archive.packageName)) {
      return false;
    }
    try {
      PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
      return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void startDownload() {
    dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://android.update.chat.example/app.apk"));
    request.setMimeType("application/vnd.android.package-archive");
    // The file is saved in the public Downloads directory under a fixed file name.
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "263EM.apk");
    // The id has to be stored here so the receiver can match the completion broadcast to this
    // request.
    enqueue = dm.enqueue(request);
  }

}
