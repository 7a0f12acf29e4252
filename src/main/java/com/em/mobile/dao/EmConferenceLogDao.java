/*
 * Reads and deletes conference-call log rows in the conferencecalllog table of the shared
 * chat-history database, always limited to the current user by matching the jid column against
 * EmApplication's getUserId_2. Each row read becomes a ConferenceLog whose members column, stored
 * as one '|'-separated string, is split into an array. The database handle is taken once in the
 * constructor from the EmChatHistoryDbAdapter singleton, so that adapter must be ready before a
 * DAO is built.
 */
package com.em.mobile.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.em.mobile.comference.bean.ConferenceLog;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class EmConferenceLogDao {
	private SQLiteDatabase dbOperator = null;

	public EmConferenceLogDao(Context context) {
		dbOperator = EmChatHistoryDbAdapter.getInstance().getDB();
	}
	/**
	 * Returns every log of the current user, newest first by time; with no rows, moveToFirst
	 * leaves the cursor after the last row, the loop never runs and an empty list is returned.
	 */
	public List<ConferenceLog> queryAllConferenceLog(){
		List<ConferenceLog> conferenceLogs = new ArrayList<ConferenceLog>();
		String sql = "select * from conferencecalllog where jid = ? order by time desc";
		Cursor cursor = dbOperator.rawQuery(sql,
				new String[] {String.valueOf(EmApplication.getInstance().getUserId_2())});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ConferenceLog conferenceLog = new ConferenceLog();
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String back_jid = cursor.getString(cursor.getColumnIndex("backer_jid"));
			String back_name = cursor.getString(cursor.getColumnIndex("backer_name"));
			String back_number = cursor.getString(cursor.getColumnIndex("backer_number"));
			int conference_size = cursor.getInt(cursor.getColumnIndex("conference_size"));
			String member_describe = cursor.getString(cursor.getColumnIndex("conference_memeber_describe"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String guid = cursor.getString(cursor.getColumnIndex("guid"));
			String members_jids = cursor.getString(cursor.getColumnIndex("members"));

			conferenceLog.setBackerJid(back_jid);
			conferenceLog.setBackerName(back_name);
			conferenceLog.setBackerNumber(back_number);
			conferenceLog.setConferenceSize(conference_size);
			conferenceLog.setConferenceMemeberDescription(member_describe);
			conferenceLog.setTime(time);
			conferenceLog.setGuid(guid);
			String[] members;
				// The pipe is escaped because split takes a regex in which a bare '|' matches the
				// empty string; "a|b|c" gives three members and "a" gives one.
				members = members_jids.split("\\|");

			conferenceLog.setMembers(members);
			conferenceLogs.add(conferenceLog);
			cursor.moveToNext();
		}
		cursor.close();
		return conferenceLogs;
	}

	/**
	 * Looks up one log by guid for the current user and returns null when no row matches; if
	 * several rows match, only the first is read.
	 */
	public ConferenceLog queryConferenceLogItem(String guid) {
		ConferenceLog conferenceLog = null;
		List<ConferenceLog> conferenceLogs = new ArrayList<ConferenceLog>();
		String sql = "select * from conferencecalllog where jid = ? and guid = ?";
		Cursor cursor = dbOperator.rawQuery(sql, new String[] {
				String.valueOf(EmApplication.getInstance().getUserId_2()),
				String.valueOf(guid)
				});
		if (cursor.moveToFirst()){
			conferenceLog = new ConferenceLog();
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String back_jid = cursor.getString(cursor.getColumnIndex("backer_jid"));
			String back_name = cursor.getString(cursor.getColumnIndex("backer_name"));
			String back_number = cursor.getString(cursor.getColumnIndex("backer_number"));
			int conference_size = cursor.getInt(cursor.getColumnIndex("conference_size"));
			String member_describe = cursor.getString(cursor.getColumnIndex("conference_memeber_describe"));
			long time = cursor.getLong(cursor.getColumnIndex("time"));
			String members_jids = cursor.getString(cursor.getColumnIndex("members"));

			conferenceLog.setBackerJid(back_jid);
			conferenceLog.setBackerName(back_name);
			conferenceLog.setBackerNumber(back_number);
			conferenceLog.setConferenceSize(conference_size);
			conferenceLog.setConferenceMemeberDescription(member_describe);
			conferenceLog.setTime(time);
			conferenceLog.setGuid(guid);
			String[] members;
			// Gives the same single-element array that split would return for a string without a
			// pipe.
			if(!members_jids.contains("|")){
				members = new String[] {members_jids};
			}else{
				members = members_jids.split("\\|");
			}

			conferenceLog.setMembers(members);
		}
		cursor.close();
		return conferenceLog;
	}
	public void inserteConferenceLog(){

	}


	/**
	 * Removes the current user's rows with this guid; String.valueOf turns a null guid into the
	 * text "null", which then matches only rows holding that literal text.
	 */
	public void deleteConferenceLog(String guid){
        String sql = "delete from conferencecalllog where jid = ? and guid = ? ";
		dbOperator.execSQL(sql, new Object[] {
				String.valueOf(EmApplication.getInstance().getUserId_2()),
				String.valueOf(guid)
				});
	}

}
