/*
 * Exposes a content provider whose only working operation is query: querying it makes the net
 * manager send the user's presence as true. Every other operation returns 0 or null, and onCreate
 * returns false. The URI matcher registers the authority with a null path under code 1, but no
 * method reads it.
 */
package com.em.mobile.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class EmSendUserPresenceLessParamtContentProvider extends ContentProvider {
	   private static final String AUTHORITY = "com.em.mobile.service.EmSendUserPresenceLessParamtContentProvider";  
	   private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);  

	   static  {  
	       uriMatcher.addURI(AUTHORITY, null, 1);  
	   }  
	   
	   public EmSendUserPresenceLessParamtContentProvider(){
		   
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

	// A query is used only as a trigger to send the user's presence; no data is returned.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The manager instance and its connection are both checked for null, so when either is
		// missing nothing is sent and query still returns null.
		if( EmNetManager.getNetManagerInstance() != null && EmNetManager.getNetManagerInstance().getConnection() != null ) {
			EmNetManager.getNetManagerInstance().sendUserPresence(true); 			
		}
		
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
