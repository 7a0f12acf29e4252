/*
 * Exposes call logs and conference logs stored in the chat-history SQLite database, plus one jid
 * value kept in shared preferences, through content URIs. Every operation maps the URI to a code
 * with URI_MATCHER and fetches the database from the EmChatHistoryDbAdapter singleton on each
 * call, since onCreate opens nothing. Writes that change rows call notifyChange, and query
 * registers its cursor for notices; bulkInsert wraps repeated insert calls in one transaction.
 */
package com.em.mobile.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.ArrayList;

public class DBProvider extends ContentProvider{
	private static final String TAG = "ContentProvider_EM";
	/**
	 * Authority shared by every URI and matcher entry below; it has to equal the authority this
	 * provider is registered under, or resolvers never reach it.
	 */
	public static final String AUTHORITY = "chathistory.db";
	
	public static final String CALL95040LOG_TABLE_NAME = "call95040log";
	/**
	 * MIME type returned by getType for the call log table; CALL95040_LOG below holds the same
	 * string.
	 */
	public static String CALL95040LOG_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.em.mobile.call95040log";
	/**
	 * Matcher codes 0 to 3 stay clear of UriMatcher.NO_MATCH, which is -1, so an unknown URI never
	 * selects the call log case.
	 */
	private static final int CALL95040LOG = 0;
	public static final Uri CALL95040LOG_URI = Uri.parse("content://"+AUTHORITY+"/"+CALL95040LOG_TABLE_NAME);
	/**
	 * Notification target for insert, delete and update on the call log; it differs from
	 * CALL95040LOG_URI only by the trailing slash.
	 */
	public static final Uri CALL95040LOG_ID_URI_BASE = Uri.parse("content://"+AUTHORITY+"/"+CALL95040LOG_TABLE_NAME+"/");
	
	public static String CALL95040_LOG = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.em.mobile.call95040log";
	
	public static final String CALL95040JID_TABLE_NAME = "call95040jid";
	public static String CALL95040JID_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.em.mobile.call95040jid";
	private static final int CALL95040JID = 1;
	public static final Uri CALL95040JID_URI = Uri.parse("content://"+AUTHORITY+"/"+CALL95040JID_TABLE_NAME);
	public static final Uri CALL95040LOG_JID_URI_BASE = Uri.parse("content://"+AUTHORITY+"/"+CALL95040JID_TABLE_NAME+"/");
	
	
	public static final String CONFERENCELOG_TABLE_NAME = "conferencecalllog";
	public static String CONFERENCELOG_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.em.mobile.conferencecalllog";
	private static final int CONFERENCELOG = 2;
	/**
	 * Conference inserts notify on this URI, while conference deletes notify on
	 * CONFERENCELOG_URI_BASE.
	 */
	public static final Uri CONFERENCELOG_URI = Uri.parse("content://"+AUTHORITY+"/"+CONFERENCELOG_TABLE_NAME);
	public static final Uri CONFERENCELOG_URI_BASE = Uri.parse("content://"+AUTHORITY+"/"+CONFERENCELOG_TABLE_NAME+"/");
	
	public static final String CONFERENCEPERSONLOG_TABLE_NAME = "conferencepersonlog";
	public static String CONFERENCEPERSONLOG_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/vnd.em.mobile.conferencepersonlog";
	private static final int CONFERENCEPERSONLOG = 3;
	public static final Uri CONFERENCEPERSONLOG_URI = Uri.parse("content://"+AUTHORITY+"/"+CONFERENCEPERSONLOG_TABLE_NAME);
	public static final Uri CONFERENCEPERSONLOG_URI_BASE = Uri.parse("content://"+AUTHORITY+"/"+CONFERENCEPERSONLOG_TABLE_NAME+"/");

	
	public static final String BASE_DIR_TYPE = "vnd.android.cursor.dir/vnd.em.mobile";
	public static final String BASE_ITEM_TYPE = "vnd.android.cursor.item/vnd.em.mobile";
	private static final UriMatcher URI_MATCHER;
	
	
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Each table is registered twice, bare and with one extra segment, and both give the same
		// code, so a URI such as call95040log/7 reaches the whole table and only the selection
		// decides which rows are touched.
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CALL95040LOG_TABLE_NAME, CALL95040LOG);
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CALL95040LOG_TABLE_NAME+"/*", CALL95040LOG);
		
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CALL95040JID_TABLE_NAME, CALL95040JID);
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CALL95040JID_TABLE_NAME+"/*", CALL95040JID);
		
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CONFERENCELOG_TABLE_NAME, CONFERENCELOG);
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CONFERENCELOG_TABLE_NAME+"/*", CONFERENCELOG);
		
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CONFERENCEPERSONLOG_TABLE_NAME, CONFERENCEPERSONLOG);
		URI_MATCHER.addURI(AUTHORITY, DBProvider.CONFERENCEPERSONLOG_TABLE_NAME+"/*", CONFERENCEPERSONLOG);
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Unlike the other operations, an unknown URI here throws IllegalArgumentException instead
		// of returning null or 0.
		int mached = URI_MATCHER.match(uri);
		switch (mached) {
		case CALL95040LOG:
			return CALL95040LOG_CONTENT_TYPE;
		case CALL95040JID:
			return CALL95040JID_CONTENT_TYPE;
		case CONFERENCELOG:
			return CONFERENCELOG_CONTENT_TYPE;
		case CONFERENCEPERSONLOG:
			return CONFERENCEPERSONLOG_CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("UNKNOWN_URI_LOG"+ uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initValues) {
		int matched = URI_MATCHER.match(uri);
		Log.d(TAG,"matched="+matched);
		switch (matched) {
		case CALL95040LOG:
			Log.d(TAG,"insert CALL95040LOG");
			Uri notifyUri = CALL95040LOG_ID_URI_BASE;
			ContentValues values;
			// A null argument becomes an empty set; SQLiteDatabase.insert then has no column to
			// write and returns -1, so nothing is notified.
			if (initValues != null) {
				values = new ContentValues(initValues);
			} else {
				values = new ContentValues();
			}
			EmChatHistoryDbAdapter mDBAdapter = EmChatHistoryDbAdapter
					.getInstance();
			SQLiteDatabase db = mDBAdapter.getDB();
			long rowId = db.insert(DBProvider.CALL95040LOG_TABLE_NAME, null,
					values);
			Log.d(TAG,"rowId="+rowId);
			// insert returns -1 on failure, so only a stored row triggers a change notice; the
			// request URI is returned either way, not a URI for the new row.
			if (rowId > 0) {
				getContext().getContentResolver().notifyChange(notifyUri,null);
			}
			return uri;
		case CALL95040JID:
			ContentValues values2;
			if (initValues != null) {
				values2 = new ContentValues(initValues);
			} else {
				values2 = new ContentValues();
			}
			// the jid is kept in shared preferences rather than in the database
			String jid = (String) values2.get("jid");
			// MODE_MULTI_PROCESS lets other processes see the new value, and commit writes it
			// before returning. A missing jid puts null, which removes the key, so a later query
			// returns an empty string; a non-String value makes the cast throw.
			getContext().getSharedPreferences("95040_JID",getContext().MODE_MULTI_PROCESS).edit().putString("jid", jid).commit();
			return uri;
		case CONFERENCELOG:
			Uri notifyUri3 = CONFERENCELOG_URI;
			
			ContentValues values3;
			if (initValues != null) {
				values3 = new ContentValues(initValues);
			} else {
				values3 = new ContentValues();
			}
			EmChatHistoryDbAdapter mDBAdapter3 = EmChatHistoryDbAdapter
					.getInstance();
			SQLiteDatabase db3 = mDBAdapter3.getDB();
			long rowId3 = db3.insert(DBProvider.CONFERENCELOG_TABLE_NAME, null,
					values3);
			if (rowId3 > 0) {
				getContext().getContentResolver().notifyChange(notifyUri3,null);
			}
			return uri;
		case CONFERENCEPERSONLOG:
			Uri notifyUri4 = CONFERENCEPERSONLOG_URI;
			
			ContentValues values4;
			if (initValues != null) {
				values4 = new ContentValues(initValues);
			} else {
				values4 = new ContentValues();
			}
			EmChatHistoryDbAdapter mDBAdapter4 = EmChatHistoryDbAdapter
					.getInstance();
			SQLiteDatabase db4 = mDBAdapter4.getDB();
			long rowId4 = db4.insert(DBProvider.CONFERENCEPERSONLOG_TABLE_NAME, null,
					values4);
			if (rowId4 > 0) {
				getContext().getContentResolver().notifyChange(notifyUri4,null);
			}
			return uri;
		default:
			return null;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG,"delete");
		EmChatHistoryDbAdapter mDBAdapter = EmChatHistoryDbAdapter
				.getInstance();
		SQLiteDatabase db = mDBAdapter.getDB();

		// A null selection deletes every row of the chosen table; the jid code has no case here,
		// so deleting it returns 0 and the stored value stays.
		switch (URI_MATCHER.match(uri)) {
		case CALL95040LOG:
			uri = CALL95040LOG_ID_URI_BASE;
			int result = db.delete(CALL95040LOG_TABLE_NAME, selection,
					selectionArgs);
			Log.d(TAG,"delete result=" +result);
			if (result > 0) {
				getContext().getContentResolver().notifyChange(uri,null);
			}
			return result;
		case CONFERENCELOG:
			uri = CONFERENCELOG_URI_BASE;
			int result3 = db.delete(CONFERENCELOG_TABLE_NAME, selection,
					selectionArgs);
			Log.d(TAG,"delete result=" +result3);
			if (result3 > 0) {
				getContext().getContentResolver().notifyChange(uri,null);
			}
			return result3;
		case CONFERENCEPERSONLOG:
			uri = CONFERENCEPERSONLOG_URI_BASE;
			int result4 = db.delete(CONFERENCEPERSONLOG_TABLE_NAME, selection,
					selectionArgs);
			Log.d(TAG,"delete result=" +result4);
			if (result4 > 0) {
				getContext().getContentResolver().notifyChange(uri,null);
			}
			return result4;

		default:
			break;
		}
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int mached = URI_MATCHER.match(uri);
		Cursor c = null;
		SQLiteQueryBuilder builder;
		SQLiteDatabase db;
		switch (mached) {
		case CALL95040LOG:
			Log.d(TAG,"CALL95040LOG query");
			builder = new SQLiteQueryBuilder();
			builder.setTables(CALL95040LOG_TABLE_NAME);
			// Each table case returns this fixed column set whatever projection is passed;
			// selection, arguments and sortOrder go to SQLite, with no grouping.
			String[] columnName = { "_id",
					"jid", "number",
					"name", "time",
					"call_type", "call_state",
					"call_size", };

			db = EmChatHistoryDbAdapter.getInstance().getDB();
			c = builder.query(db, columnName, selection, selectionArgs, null,
					null, sortOrder);
			// The cursor is registered for change notices on the request URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		case CALL95040JID:
			Log.d(TAG,"CALL95040JID query");
			// Always one row with one jid column, holding an empty string when nothing was stored;
			// no notification URI is set, and insert sends no notice for the jid.
			String jid= getContext().getSharedPreferences("95040_JID",getContext().MODE_MULTI_PROCESS).getString("jid", "");
			MatrixCursor matrixCursor = new MatrixCursor(new String[]{"jid"});
            matrixCursor.addRow(new String[]{jid});
			return matrixCursor;
		case CONFERENCELOG:
			builder = new SQLiteQueryBuilder();
			builder.setTables(CONFERENCELOG_TABLE_NAME);
			String[] columnName3 = { "_id",
					"jid", "backer_jid",
					"backer_name", "backer_number",
					"conference_size", "conference_memeber_describe",
					"time", "guid", "members",};

			db = EmChatHistoryDbAdapter.getInstance().getDB();
			c = builder.query(db, columnName3, selection, selectionArgs, null,
					null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		case CONFERENCEPERSONLOG:
			builder = new SQLiteQueryBuilder();
			builder.setTables(CONFERENCEPERSONLOG_TABLE_NAME);
			String[] columnName4 = { "_id",
					"jid", "time",
					"person_jid", "person_name",
					"person_number", "type", };

			db = EmChatHistoryDbAdapter.getInstance().getDB();
			c = builder.query(db, columnName4, selection, selectionArgs, null,
					null, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		default:
			break;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		Log.d(TAG,"update()");
		int result;
		EmChatHistoryDbAdapter mDBAdapter = EmChatHistoryDbAdapter
				.getInstance();
		SQLiteDatabase db = mDBAdapter.getDB();
		// Only the call log can be updated; it notifies on every call, even when no row matched,
		// and returns the changed-row count.
		switch (URI_MATCHER.match(uri)) {
		case CALL95040LOG:
			result = db.update(CALL95040LOG_TABLE_NAME, values, selection,
					selectionArgs);
			getContext().getContentResolver()
					.notifyChange(CALL95040LOG_ID_URI_BASE,null);
			return result;
		default:
			db.insert(null,null,values);
			break;
		}
		return 0;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		Log.d(TAG,"applyBatch()");
		// The inherited applyBatch applies the operations one by one through this provider's
		// methods; no transaction is opened here.
		return super.applyBatch(operations);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		Log.d(TAG, "bulkInsert() uri="+uri);
		int mached = URI_MATCHER.match(uri);
		EmChatHistoryDbAdapter mDBAdapter = EmChatHistoryDbAdapter.getInstance();
		SQLiteDatabase db = mDBAdapter.getDB();
		// Each row goes through insert, which fetches the database from the same adapter
		// singleton; the transaction makes the rows commit together, and an exception skips
		// setTransactionSuccessful so endTransaction rolls them back.
		db.beginTransaction();
		try {
			// The count is values.length whatever each insert did: a failed row or an unmatched
			// URI still counts, and with the jid code the last row's value wins. A null array
			// throws here, after beginTransaction, and finally still ends the transaction.
			int result = values.length;
			for (int i = 0; i < result; i++) {
				insert(uri,values[i]);
			}
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}
}
