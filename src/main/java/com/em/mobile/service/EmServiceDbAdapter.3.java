package com.em.mobile.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroupInfo;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmChatContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Every query and write is scoped to the current user jid in ownerid, so rows from several
 * accounts can share each table.
 */
public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface{
	private SQLiteDatabase db;

	public List<HashMap<String, Object>> getTelItems() {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		List<HashMap<String, Object>> tels = new ArrayList<HashMap<String, Object>>();
		String sql = "select * from tel_conference where ownerid = ?";
		// String.valueOf turns a null user jid into the text "null", so the query matches no owner
		// instead of binding a null argument.
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId)});

		c.moveToFirst();
		while(!c.isAfterLast()){
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Conference rows get a fixed type of 4. Call rows take their type from the stored
			// column, and session rows use 0 or 2.
			map.put("type", 4);
			map.put("date", c.getLong(c.getColumnIndex("date")));
			map.put("guid", c.getString(c.getColumnIndex("guid")));
			map.put("nos", c.getString(c.getColumnIndex("nos")));
			// Inserting at index 0 reverses the cursor order, so the list comes back in the
			// reverse of the order the query returned.
			tels.add(0,map);
			c.moveToNext();
		}
		c.close();
		return tels;
	}

	/**
	 * Returns null when no row matches. Unlike getTelItems, the map has no "type" key.
	 */
	public HashMap<String, Object> getTelItem(String event) {

		String sql = "select * from tel_conference where ownerid = ? and guid = ? ";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()), String.valueOf(event)});
		HashMap<String, Object> map = null;
		if(c.moveToFirst())
		{
			map = new HashMap<String, Object>();
			map.put("date", c.getLong(c.getColumnIndex("date")));
			map.put("guid", c.getString(c.getColumnIndex("guid")));
			map.put("nos", c.getString(c.getColumnIndex("nos")));
		}
		c.close();
		return map;
	}
	
	
	public List<HashMap<String, Object>> getCallItems(){

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		List<HashMap<String, Object>> calls = new ArrayList<HashMap<String, Object>>();
		String sql = "select * from calltable where ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId)});
		Calendar calendar = Calendar.getInstance();
		c.moveToFirst();
		while(!c.isAfterLast()){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", c.getInt(c.getColumnIndex("type")));
			map.put("count", c.getInt(c.getColumnIndex("count")));
			map.put("name", c.getString(c.getColumnIndex("name")));
			map.put("date", c.getLong(c.getColumnIndex("date")));
			map.put("prompt", c.getString(c.getColumnIndex("prompt")));
			map.put("jid", c.getString(c.getColumnIndex("jid")));
			map.put("no", c.getString(c.getColumnIndex("no")));
			map.put("guid", c.getString(c.getColumnIndex("guid")));
			Integer isMobileContact = c.getInt(c.getColumnIndex("isMobileContact"));
			if(isMobileContact != null && isMobileContact==0)
				map.put("isMobileContact", false);
			else
				map.put("isMobileContact", true);
			calls.add(0,map);
			c.moveToNext();
		}
		c.close();
		
		return calls;
	}

	/**
	 * A session with no stored row is handed to addSessionItem. An existing row is updated in
	 * place.
	 */
	public void updateSessionItem(EmSession session) { 
		if(session==null)
			return;
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String jid = session.getmSessionId();
		// Drops the resource part after '/', so "a@b/phone" and "a@b" map to the same session row.
		int i = jid.indexOf('/');
		if(i != -1)
			jid = jid.substring(0, i);
		
		String typeTemp = session.getSessionCallType();
		String chatType = session.getmSessionType();
		// For "chat" and "yunapp" sessions the server domain is appended when missing. The
		// normalized id is written back to the session, so addSessionItem and the caller both see
		// it.
		if(!TextUtils.isEmpty(chatType) && (chatType.equals("chat")||chatType.equals("yunapp")) && jid.indexOf("@263em.com")==-1){
			jid=jid+"@263em.com";
			session.setmSessionId(jid);
		}
		
		String sql = "select * from session where ownerid = ? and jid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId), String.valueOf(jid)}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
			addSessionItem(session);
		}
		else 
		{
			ContentValues insertValues = new ContentValues();
			// An empty last-message time leaves the stored date unchanged rather than blanking it.
			if(!TextUtils.isEmpty(session.getmLastMsgTime()))
				insertValues.put("date", session.getmLastMsgTime());
			insertValues.put("sessioncontent", session.getmLastSessionContent());
			insertValues.put("chatjid", session.getChatJid());
			insertValues.put("sessiontitle", session.getSessionTitle());
			insertValues.put("sessionname", session.getmSessionName());
			// An empty unread count is stored as 0. Any other text must be a decimal integer or
			// parseInt throws.
			insertValues.put("unreadmsg", !TextUtils.isEmpty(session.getmUnreadMsgCount())?Integer.parseInt(session.getmUnreadMsgCount()):0);
			insertValues.put("calltype", typeTemp);
			// Only these columns change. The chattype, begindate, type, role and ownerid values
			// set at insert are kept.
			db.update("session", insertValues, "ownerid=? and jid=? ", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	/**
	 * Renames only an existing row and never inserts one.
	 */
	public void updateSessionItemName(String jid, String snamePinyin) {
		
		if(snamePinyin==null || jid==null)
			return;
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from session where ownerid = ? and jid = ?";
		 Cursor c = null;
		try{
			c = db.rawQuery(sql, new String[]{String.valueOf(ownerId), jid});
			c.moveToFirst();
			// Returning here still closes the cursor through the finally block.
			if(c.isAfterLast() == true)
				return;
			else
			{
				ContentValues insertValues = new ContentValues();
				insertValues.put("sessionname", snamePinyin);
				db.update("session", insertValues, "ownerid=? and jid=? ", new String[]{ownerId, jid});
				c.close();
			}
		}finally{
			if(c!=null)
				c.close();
		}
	}

	public void addSessionItem(EmSession session) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		if(session==null)
			return;
		String jid = session.getmSessionId();
		int i = jid.indexOf('/');
		if(i != -1)
			jid = jid.substring(0, i);
		String chatType_temp = session.getmSessionType();
		// Only "chat" gets the domain suffix here. A "yunapp" id is normalized only when it
		// arrives through updateSessionItem.
		if(!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("chat") && jid.indexOf("@263em.com")==-1){
			jid = jid+"@263em.com";
		}
		// The delete and insert together act as a replace, keeping at most one session row per
		// owner and jid.
		String sql = "delete from session where ownerid = ? and jid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId), String.valueOf(jid)});
		ContentValues initialValues = new ContentValues();
		// "discussion" becomes DISCUSS and "groupchat" becomes GROUP. Anything else, including an
		// empty type, becomes PERSON, so SMS rows are never written here.
		initialValues.put("chattype", (!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("discussion"))?"DISCUSS":
										(!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("groupchat"))?"GROUP":"PERSON");
		// begindate and date both start as the last message time, and later updates change only
		// date.
		initialValues.put("begindate", session.getmLastMsgTime());
		initialValues.put("sessiontitle", session.getSessionTitle());
		initialValues.put("date", session.getmLastMsgTime());
		initialValues.put("sessioncontent", session.getmLastSessionContent());
		initialValues.put("sessionname", session.getmSessionName());
		initialValues.put("chatjid", session.getChatJid());
		initialValues.put("unreadmsg", !TextUtils.isEmpty(session.getmUnreadMsgCount())?Integer.parseInt(session.getmUnreadMsgCount()):0);
		initialValues.put("jid",jid);
		initialValues.put("type", session.getSessionType());
		// A new session always starts with role 0.
		initialValues.put("role", 0);
		initialValues.put("ownerid", ownerId);
		initialValues.put("calltype", session.getSessionCallType());
		db.insert("session", null, initialValues);
	}
	
	
	public void deleteSessionItem(String jid) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from session where ownerid = ? and jid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId), String.valueOf(jid)});
	}
	public void deleteSessionItemOld(String jid,String old) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from session where ownerid = ? and jid = ? and date <= ? ";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId), String.valueOf(jid), String.valueOf(old)});
	}
	
	public List<HashMap<String, Object>> getSessionItems() {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		List<HashMap<String, Object>> sessions = new ArrayList<HashMap<String, Object>>();
		String sql = "select * from session where ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId)});
		Calendar calendar = Calendar.getInstance();
		c.moveToFirst();
		while(!c.isAfterLast()){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("jid", c.getString(c.getColumnIndex("jid")));
			String chattype = c.getString(c.getColumnIndex("chattype"));
			// Only these four stored types set chattype and type. SMS rows get type 2 and the
			// others get type 0. Any other value leaves both keys absent.
			if(chattype.equals("PERSON"))
			{
				map.put("chattype", EmMainActivity.RECORDTYPE.PERSON);
				map.put("type", 0);
			}
			else if(chattype.equals("GROUP"))
			{
				map.put("chattype", EmMainActivity.RECORDTYPE.GROUP);
				map.put("type", 0);
			}
			else if(chattype.equals("SMS"))
			{
				map.put("chattype", EmMainActivity.RECORDTYPE.SMS);
				map.put("type", 2);
			}
			else if(chattype.equals("DISCUSS"))
			{
				map.put("chattype", EmMainActivity.RECORDTYPE.DISCUSS);
				map.put("type", 0);
			}
			map.put("role", c.getInt(c.getColumnIndex("role")));
			map.put("ownerid", c.getString(c.getColumnIndex("ownerid")));
			String date = c.getString(c.getColumnIndex("date"));
			Date tmpDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			// dates are stored either as epoch millis or as formatted text
			try{
				tmpDate = new Date(Long.parseLong(date));
			}
			catch(NumberFormatException e){
				try {
					tmpDate = sdf.parse(date);
				} catch (Exception e1) {
					e.printStackTrace();
				}
			}
			String sessionTitle = c.getString(c.getColumnIndex("sessiontitle"));
			String beginDate = c.getString(c.getColumnIndex("begindate"));
			// One Calendar is reused for every row, and setTime overwrites it before each display
			// string is built.
			calendar.setTime(tmpDate);
			String showTime = EmChatContent.getCurrentShowTime(null,calendar,true);
			// "Date" holds the parsed Date, while "date" holds the display text built from it.
			map.put("Date", tmpDate);
			map.put("date", showTime);
			map.put("sessionTitle", sessionTitle);
			Date beginDate1 = null;
			try{
				long l = Long.parseLong(beginDate);
				beginDate1 = new Date(l);
			}
			catch(Exception e1){
				e1.printStackTrace();
				try {
					beginDate1 = sdf.parse(beginDate);
				} catch (ParseException e2) {
					e2.printStackTrace();
				}
			}
			// BeginDate stays null when begindate is neither epoch millis nor "yyyy-MM-dd
			// HH:mm:ss" text.
			map.put("BeginDate", beginDate1);
			map.put("sessioncontent", c.getString(c.getColumnIndex("sessioncontent")));
			map.put("sessionname", c.getString(c.getColumnIndex("sessionname")));
			// calltype is copied only when the table has that column, otherwise the key is absent
			// from the map.
			if(c.getColumnIndex("calltype") != -1)
				map.put("calltype", c.getString(c.getColumnIndex("calltype")));
			map.put("msgnum", c.getInt(c.getColumnIndex("unreadmsg")));
			// getInt returns a primitive that is autoboxed, so the null check always passes; a
			// stored 0 maps to false and every other value maps to true.
			Integer isMobileContact = c.getInt(c.getColumnIndex("isMobileContact"));
			if(isMobileContact != null && isMobileContact==0)
				map.put("isMobileContact", false);
			else
				map.put("isMobileContact", true);
			sessions.add(0,map);
			c.moveToNext();
		}
		c.close();
		return sessions;
	}
	
	/**
	 * Returns null when no row exists, or when reading fails with IllegalStateException or
	 * OutOfMemoryError. The cursor is closed on every path.
	 */
	public VCard getVCard(String jid){

		String sql = "select * from phototable where ownerid = ? and jid = ? ";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()), String.valueOf(jid)});
		VCard vcard = null;
		try {
			if(c.moveToFirst())
			{
				String desc = c.getString(c.getColumnIndex("desc"));
				String title = c.getString(c.getColumnIndex("title"));
				String picver = c.getString(c.getColumnIndex("picver"));
				vcard = new VCard();
				vcard.setDescription(desc);
				vcard.setTitle(title);
				vcard.setPic_ver(picver);
				vcard.setFrom(jid);
			}
		} catch (IllegalStateException e) {
			return vcard;
		} catch(OutOfMemoryError e){
			return vcard;
		}finally{
			c.close();
		}
		return vcard;
	}

	/**
	 * This is a plain insert with no delete first. updateVCard checks for an existing row before
	 * calling it.
	 */
	public void addVCard(String jid, VCard vcard) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		ContentValues initialValues = new ContentValues();
		initialValues.put("jid", jid);
		initialValues.put("desc", vcard.getDescription());
		initialValues.put("ownerid", ownerId);
		initialValues.put("title", vcard.getTitle());
		initialValues.put("picver", vcard.getPic_ver());
		db.insert("phototable", null, initialValues);
	}
	
	
	/**
	 * Updates the owner's existing row for this jid, or inserts one when none exists.
	 */
	public void updateVCard(String jid, VCard vcard) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from phototable where jid = ? and ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerId)}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
			addVCard(jid, vcard);
		}
		else 
		{
			ContentValues insertValues = new ContentValues();
			insertValues.put("desc", vcard.getDescription());
			insertValues.put("title", vcard.getTitle());
			insertValues.put("picver", vcard.getPic_ver());
			db.update("phototable", insertValues, "ownerid=? and jid=?", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	/**
	 * Only jid and ownerid are stored. None of the fields of value are written.
	 */
	public void addCompanyAppVCard(String jid, EmVCard value){

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		ContentValues initialValues = new ContentValues();
		initialValues.put("jid", jid);
		initialValues.put("ownerid", ownerId);
		db.insert("phototable", null, initialValues);
	}
	/**
	 * The work runs on a new thread and this method returns at once. All inserts share one
	 * transaction, and the owner jid is read when each row is handled.
	 */
	public void updateCompanyAppVcardList(final List<CompanyApp> appList){
		new Thread(new Runnable() {
			public void run() {
				Log.i("updateCompanyAppVcardList", "updateCompanyAppVcardList---start");
				db.beginTransaction();
				for(CompanyApp app : appList){
					String appId = app.getAppId();
					EmVCard vcard = new EmVCard();
					vcard.userid = app.getAppId();
					vcard.name = app.getName();
					vcard.desc = app.getDescription();
					updateCompanyAppVCard(app.getAppId(), vcard);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				Log.i("updateCompanyAppVcardList", "updateCompanyAppVcardList---end");				
			}
		}).start();
		
	}
	/**
	 * Inserts only when no row exists for this jid and owner. An existing row is left as it is.
	 */
	public void updateCompanyAppVCard(String jid, EmVCard vcard){
		String sql = "select * from phototable where jid = ? and ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid())}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
			addCompanyAppVCard(jid, vcard);
		}
		else {
			c.close();
		}
	}
	
	/**
	 * The delete and insert replace the group row, keeping one per group id and owner.
	 */
	public void addGroupInfo(EmGroupInfo value) {
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String gid = value.getGid();
		String sql = "delete from groupinfo where groupid = ? and ownerid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(gid), String.valueOf(ownerId)});
		ContentValues initialValues = new ContentValues();
		initialValues.put("groupid", gid);
		initialValues.put("ownerid", ownerId);
		initialValues.put("sum", value.getSum());
		initialValues.put("name", value.getName());
		db.insert("groupinfo", null, initialValues);		
		
	}
	
	/**
	 * Removes discussion rows for the current user only, and leaves other owners' rows in place.
	 */
	public void delAllDiscussInfo(){
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from discussinfo where ownerid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId)});
	}
	
	/**
	 * This writes the same columns as the EMDiscuss.Item overload, replacing any row with this
	 * guid. A null value writes nothing.
	 */
	public void addDiscussInfo(EmDiscussItem value) {
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		if(value != null) {
			String gid = value.getGuid();
			String sql = "delete from discussinfo where guid = ? and ownerid = ?";
			db.execSQL(sql, new Object[]{String.valueOf(gid), String.valueOf(ownerId)});
			ContentValues initialValues = new ContentValues();
			initialValues.put("guid", gid);
			initialValues.put("ownerid", ownerId);
			initialValues.put("sum", value.getUsernum());
			initialValues.put("name", value.getTopic());
			initialValues.put("recvflag", value.getRecvflag());
			initialValues.put("jointime", value.getJointime());
			db.insert("discussinfo", null, initialValues);
		}
	}
	public void addDiscussInfo(EMDiscuss.Item value) {
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		if(value != null) {
			String gid = value.getGuid();
			String sql = "delete from discussinfo where guid = ? and ownerid = ?";
			db.execSQL(sql, new Object[]{String.valueOf(gid), String.valueOf(ownerId)});
			ContentValues initialValues = new ContentValues();
			initialValues.put("guid", gid);
			initialValues.put("ownerid", ownerId);
			initialValues.put("sum", value.getUsernum());
			initialValues.put("name", value.getTopic());
			initialValues.put("recvflag", value.getRecvflag());
			initialValues.put("jointime", value.getJointime());
			db.insert("discussinfo", null, initialValues);
		}
	}
	
	/**
	 * Changes recvflag only when the discussion row exists, and never inserts one.
	 */
	public void updateDiscussInfo(String jid, Integer recvflag) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from discussinfo where ownerid = ? and guid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId), String.valueOf(jid)}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
		}
		else 
		{
			ContentValues insertValues = new ContentValues();
			insertValues.put("recvflag", recvflag);
			db.update("discussinfo", insertValues, "ownerid=? and guid=?", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	public void updateDiscussInfoTopic(String jid,String newTopic) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from discussinfo where ownerid = ? and guid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId), String.valueOf(jid)}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
		}
		else 
		{
			ContentValues insertValues = new ContentValues();
			insertValues.put("name", newTopic);
			db.update("discussinfo", insertValues, "ownerid=? and guid=?", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	public void updateSessionTopic(String jid,String newTopic) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from session where ownerid = ? and jid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId), String.valueOf(jid)}); 
		c.moveToFirst();
		if(c.isAfterLast() == true){
			c.close();
		}
		else 
		{
			ContentValues insertValues = new ContentValues();
			insertValues.put("sessionname", newTopic);
			db.update("session", insertValues, "ownerid=? and jid=?", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	public void delDiscussInfo(String guid){
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from discussinfo where guid = ? and ownerid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(guid), String.valueOf(ownerId)});
	}
	

}
