/*
 * Reads the name and value of the cookie named "cid_" plus a normalized account id from the
 * WebView's cookie database. createIntance builds a static singleton once, and getInstance returns
 * it afterwards. getCookie opens the database lazily on its first call and keeps that handle. The
 * database file it opens depends on the device's SDK level.
 */
package com.em.mobile.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class EmWebViewDbAdapter {
	private SQLiteDatabase db;
	private SQLiteOpenHelper dbHelper;
	private static EmWebViewDbAdapter INSTANCE;
	String name;

	public static void createIntance(Context context, String jid) {
		// Only the first call builds the instance; later calls with another jid are ignored until
		// clearInstance resets it.
		if (INSTANCE == null) {
			INSTANCE = new EmWebViewDbAdapter(context, jid);
		}
	}

	public static EmWebViewDbAdapter getInstance() {
		return INSTANCE;
	}

	public static void clearInstance() {
		INSTANCE = null;
	}

	private EmWebViewDbAdapter(Context context, String jid) {
		// For example, " User@Host " becomes "user_host", so getCookie looks up "cid_user_host".
		name = jid.trim().toLowerCase().replace("@", "_");
		if (Build.VERSION.SDK_INT >= 21) {
			// The parent of the cache directory is the app's data directory.
			String path = context.getCacheDir().getParent();
			String fileName = path + "/app_webview/Cookies";
			dbHelper = new DatebaseHelper(context, fileName, null, 19);
		} else if (Build.VERSION.SDK_INT == 19) {
			String path = context.getCacheDir().getParent();
			String fileName = path + "/app_webview/Cookies";
			dbHelper = new DatebaseHelper(context, fileName, null, 19);
		} else if (Build.VERSION.SDK_INT >= 11) {
			dbHelper = new DatebaseHelper(context, "webviewCookiesChromium.db", null, 11);
		} else {
			dbHelper = new DatebaseHelper(context, "webview.db", null, 1);
		}
	}

	private static class DatebaseHelper extends SQLiteOpenHelper {

		private DatebaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * No tables are created, so this helper only reads tables that already exist in the file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public String[] getCookie(){

		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}

		try {
			String sql = "select * from cookies where name = ?";
			Cursor cursor = db.rawQuery(sql, new String[] { "cid_" + name });

			// Only the first matching row is read, and no match returns null.
			if (cursor != null && cursor.moveToFirst()) {
				String[] cookies = new String[2];
				cookies[0] = cursor.getString(cursor.getColumnIndex("name"));
				cookies[1] = cursor.getString(cursor.getColumnIndex("value"));
				cursor.close();
				return cookies;
			}

			cursor.close();
		} catch (Exception e) {
			// A failed query, such as a missing cookies table, is logged and yields null.
			e.printStackTrace();
		}

		return null;

	}
}
