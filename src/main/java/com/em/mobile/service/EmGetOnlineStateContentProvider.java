/*
 * Reports the manager's online state as a single-column cursor with one row holding the state's
 * enum ordinal as a decimal string, for example "0" for the first constant. The cursor has no rows
 * when there is no manager or no connection, and the write methods do nothing.
 */
package com.em.mobile.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class EmGetOnlineStateContentProvider extends ContentProvider {

  private static UriMatcher uriMatcher;
  private static final String AUTHORITY = "com.em.mobile.service.EmGetOnlineStateContentProvider";

  static {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI(AUTHORITY, null, 1);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {
    return false;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    String[] columns = new String[] { "state" };
    MatrixCursor mc = new MatrixCursor(columns);
    // The connection only has to exist; whether it is still connected is not checked, so a closed
    // connection object still yields a row.
    if (EmNetManager.getNetManagerInstance() == null || EmNetManager.getNetManagerInstance().getConnection() == null) {
      return mc;
    }
    // The value is an ordinal, so readers must map it back through the enum's declaration order,
    // and reordering that enum changes what they read.
    int state = EmNetManager.getNetManagerInstance().getOnlineState().ordinal();
    String[] Values = { state + "" };
    mc.addRow(Values);
    return mc;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }

}
