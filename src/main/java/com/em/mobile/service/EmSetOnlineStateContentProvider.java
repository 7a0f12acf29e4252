/*
 * Exposes a content provider whose query call works as a command. A number from 0 to 4 in the
 * first selection argument becomes an IndividualSetting.IndividualState that is passed to
 * EmNetManager.setOnlineState, and the caller gets back an empty one-column cursor. Insert,
 * update, delete and getType do nothing and return 0 or null.
 */
package com.em.mobile.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.em.mobile.common.IndividualSetting;

/**
 * 设置在线状态
 */
public class EmSetOnlineStateContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.em.mobile.service.EmSetOnlineStateContentProvider";
	private static UriMatcher uriMatcher;

    static {
        // Registers the bare authority with no path under match code 1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher
                .addURI(AUTHORITY, null,
                        1);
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
		// onCreate does no setup and returns false.
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {

        // Missing or empty arguments, or no net manager instance, skip the state change and still
        // return the empty cursor.
        if(selectionArgs != null && selectionArgs.length>0) {
            String selArgs = selectionArgs[0];
            if(selArgs != null && !selArgs.equals("")){
                if(EmNetManager.getNetManagerInstance() != null){
                    // Text that is not a number makes parseInt throw NumberFormatException, which
                    // reaches the caller.
                    int index = Integer.parseInt(selArgs);
                    // Starts as OFFLINE, so a number outside 0 to 4, such as 7, sets the state to
                    // OFFLINE.
                    IndividualSetting.IndividualState currentState = IndividualSetting.IndividualState.OFFLINE;
                    if(index == 0) { //在线
                        currentState = IndividualSetting.IndividualState.ONLINE;
                    }else if(index == 1) {//隐身
                        currentState = IndividualSetting.IndividualState.HIDE;
                    }else if (index == 2) { //忙碌
                        currentState = IndividualSetting.IndividualState.BUSY;
                    }else if(index ==3){//离线
                        currentState = IndividualSetting.IndividualState.OFFLINE;
                    }else if(index == 4) {
                        currentState = IndividualSetting.IndividualState.NONELOGIN;
                    }
                    EmNetManager.getNetManagerInstance().setOnlineState(currentState);
                }
            }
        }
        String[] columns = { "state" };
        // The cursor has one "state" column and no rows, so the caller sees only the side effect.
        MatrixCursor ret = new MatrixCursor(columns);
        return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
