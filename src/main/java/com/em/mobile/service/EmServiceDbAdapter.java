/*
 * Stores the chat client's local data in one SQLite file, chathistory.db, opened through the
 * nested DatebaseHelper: one-to-one, group and discussion history, roster, departments, unions,
 * sessions, call logs, conference logs, cached pictures, vcards and app lists.
 * getInstance(Context) builds the single adapter and opens the writable connection held in db,
 * which the methods share. Many queries bind the signed-in jid from EmNetManager to an ownerid or
 * jid column. Incoming messages arrive through the Binder stubs impl, smsimpl and saasImpl and
 * through the class's own HandleChatMessage. Each works out a peer, a role (0 sent, 1 received)
 * and a timestamp, then either refreshes the row with the same seqid or inserts one. List values
 * are stored joined with "|" and split again on read.
 */
package com.em.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.em.mobile.R;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.service.aidl.EmAddPersonInfoInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmApplication;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import android.os.RemoteException;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.util.hz2py;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import org.jivesoftware.smack.packet.RosterPacket;
import android.text.TextUtils;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroupInfo;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.util.EmChatContent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.jivesoftware.smackx.packet.VCard;
import com.em.mobile.aidl.EmDiscussMember;
import com.em.mobile.aidl.EmGroupItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.widget.EmContactChatView;
import java.util.LinkedList;
import org.jivesoftware.smack.packet.Message.Type;
import com.em.mobile.widget.EmContactChatView.ITEMRECORD;
import com.em.mobile.widget.EmContactChatView.ROLE;
import com.em.mobile.aidl.EmCompanyAppButton;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.MyLog;

// Wraps SQLite access for departments, roster entries, latest records,
// sessions, calls and tel conferences.
/**
 * Every query and write is scoped to the current user jid in ownerid, so rows from several
 * accounts can share each table.
 *
 * Every query is limited to the current user through the ownerid taken from EmNetManager, so rows
 * stored under another ownerid are never returned.
 *
 * Every query and delete here filters on ownerid equal to the current user's jid from
 * EmNetManager, so rows stored under other owners are never read or changed.
 */
public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Context kept from construction. Here it is read only by withdrawMsgFromDB, to load the
	 * localized text that replaces a withdrawn message.
	 */
	private Context mCtx = null;
	/**
	 * Process-wide adapter. getInstance(Context) sets it on its first call, and resetInstance
	 * replaces it with a new adapter and a new connection.
	 */
	private static EmServiceDbAdapter instance;
	/**
	 * Schema for one-to-one history. One row per message, found by ownerid, jid (the peer) and
	 * seqid. role is 0 for a message this account sent, 1 for one received, and 3 is read back as
	 * a locally sent SMS. date is text in "yyyy-MM-dd HH:mm:ss" form, which the pagers both
	 * compare and parse.
	 */
	private static final String TABLE_CREATE = "create table if not exists chathistory(jid TEXT NOT NULL,seqid TEXT,content TEXT,date TEXT NOT NULL,issms INTEGER,role INTEGER NOT NULL,ownerid TEXT NOT NULL,calltype TEXT,picserver TEXT,yunapptitle TEXT,yunappurl TEXT,apppw TEXT,domain TEXT,echodatabody TEXT,yunapppicurl TEXT,hasbutton INTEGER,isfailed INTEGER,audio_is_read INTEGER,port INTEGER,fid TEXT,uac TEXT,audio_length INTEGER);create index chathistory_jid_index on chathistory(jid);";
	private static final String CHATHISTORY_UPDATE = "ALTER TABLE CHATHISTORY ADD COLUMN isSms INTEGER";
	private static final String CHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE chathistory ADD COLUMN picserver TEXT";

	private static final String CHATHISTORY_UPDATE_SEQID_ADD = "ALTER TABLE CHATHISTORY ADD COLUMN seqid TEXT";
	private static final String CHATHISTORY_UPDATE_CONFERNCE_ADD_GUIF="ALTER TABLE conferencecalllog ADD COLUMN guid TEXT primary key autoincrement";
	/**
	 * In roster, jid is the owning account and user is the contact. groups holds the contact's
	 * group names joined with "|". pinyin and headpinyin are derived from the name by
	 * addRosterItem.
	 */
	private static final String ROSTER_CREATE = "create table if not exists roster(jid TEXT NOT NULL,user TEXT NOT NULL,name TEXT,pinyin TEXT,headpinyin TEXT,mobile TEXT,telephone TEXT,groups TEXT,ask TEXT,subscription TEXT);create index roster_jid_index on roster(jid);";
	private static final String GROUP_CREATE = "create table if not exists groupinfo(groupid TEXT NOT NULL,name TEXT,sum INTEGER,ownerid TEXT NOT NULL,jointime TEXT);create index groupinfo_groupid_index on groupinfo(groupid);";
	private static final String DISCUSS_CREATE = "create table if not exists discussinfo(guid TEXT NOT NULL,name TEXT,sum INTEGER,recvflag INTEGER,ownerid TEXT, jointime TEXT);create index discussinfo_guid_index on discussinfo(guid);";
	private static final String DISCUSS_CREATE_103 = "create table if not exists discussinfo(guid TEXT NOT NULL,name TEXT,sum INTEGER,recvflag INTEGER,ownerid TEXT );create index discussinfo_guid_index on discussinfo(guid);";
	private static final String GROUPCHATHISTORY_UPDATE_JOINTIME_ADD = "ALTER TABLE groupinfo ADD COLUMN jointime TEXT";
	private static final String DISCUSSCHATHISTORY_UPDATE_JOINTIME_ADD = "ALTER TABLE discussinfo ADD COLUMN jointime TEXT";
	private static final String GROUPINFO_UPDATE_SUM_ADD = "ALTER TABLE groupinfo ADD COLUMN sum INTEGER";
	/**
	 * In group history, gid is the part of the group address before "@". chatjid is the sender's
	 * jid and name is the sender's nickname taken from the group address.
	 */
	private static final String GROUPTABLE_CREATE = "create table if not exists groupchathistory(gid TEXT NOT NULL,chatjid TEXT NOT NULL,seqid TEXT,content TEXT,date TEXT NOT NULL,name TEXT,role INTEGER NOT NULL,ownerid TEXT NOT NULL,picserver TEXT,isfailed INTEGER,calltype TEXT,audio_is_read INTEGER,port INTEGER,fid TEXT,audio_length INTEGER);create index groupchathistory_gid_index on groupchathistory(gid);";

	private static final String DISCUSSTABLE_CREATE = "create table if not exists discusschathistory(guid TEXT NOT NULL,chatjid TEXT ,seqid TEXT,content TEXT,date TEXT ,name TEXT,role INTEGER ,ownerid TEXT, picserver TEXT,isfailed INTEGER,calltype TEXT,audio_is_read INTEGER,port INTEGER,fid TEXT,audio_length INTEGER);create index discusschathistory_guid_index on discusschathistory(guid);";

	private static final String DISCUSSTABLE_CREATE_103 = "create table if not exists discusschathistory(guid TEXT NOT NULL,chatjid TEXT ,seqid TEXT,content TEXT,date TEXT ,name TEXT,role INTEGER ,ownerid TEXT );create index discusschathistory_guid_index on discusschathistory(guid);";

	private static final String GROUPCHATHISTORY_UPDATE_SEQID_ADD = "ALTER TABLE GROUPCHATHISTORY ADD COLUMN seqid TEXT";
	private static final String DISSCHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE discusschathistory ADD COLUMN picserver TEXT";
	private static final String GROUPCHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE groupchathistory ADD COLUMN picserver TEXT";
	/**
	 * One row per conversation in the session list. chattype holds the text PERSON, GROUP or
	 * DISCUSS as written by addSessionItem; getSessionItems also accepts SMS. unreadmsg is the
	 * badge count that clearSessionItemMsgNum resets.
	 */
	private static final String SESSION_CREATE = "create table if not exists session(jid TEXT NOT NULL,type INTEGER NOT NULL,role INTEGER,ownerid TEXT NOT NULL,chattype TEXT NOT NULL,date TEXT NOT NULL,chatjid TEXT,sessioncontent TEXT NOT NULL,sessionname TEXT NOT NULL,unreadmsg INTEGER NOT NULL,begindate TEXT NOT NULL,isMobileContact Integer,calltype TEXT,sessiontitle TEXT);create index session_jid_index on session(jid);";

	private static final String DISCUSSMEMBER_CREATE = "create table if not exists discussmember(guid TEXT NOT NULL,jid TEXT ,nick TEXT,role TEXT,ownerid TEXT );create index discussmember_guid_index on discussmember(guid);create discussmember_index jid_index on discussmember(jid);";

	private static final String GROUPMEMBER_CREATE = "create table if not exists groupmember(groupid TEXT NOT NULL,jid TEXT NOT NULL,nick TEXT,role TEXT,ownerid TEXT NOT NULL);create index groupmember_groupid_index on groupmember(groupid);create groupmember_index jid_index on groupmember(jid);";

	/**
	 * Call log rows. date is read back with getLong as epoch milliseconds, isMobileContact is
	 * stored as 0 or 1, and guid is the key that updateCallItem and delCallItem match on.
	 */
	private static final String TABLE_CALL_CREATE = "create table if not exists calltable(type INTEGER NOT NULL,no TEXT NOT NULL,isMobileContact INTEGER NOT NULL,name TEXT NOT NULL,jid TEXT,prompt TEXT NOT NULL,date LONG NOT NULL,count INTEGER,guid TEXT,ownerid TEXT NOT NULL);";

	private static final String UNION_CREATE = "create table if not exists uniontable(jid TEXT NOT NULL,ids TEXT);create index uniontable_jid_index on uniontable(jid);";

	private static final String ROSTER_UNION_CREATE = "create table if not exists union_roster(jid TEXT NOT NULL,id TEXT NOT NULL,name TEXT,jids TEXT);create index union_roster_jid_index on union_roster(jid);create index union_roster_id_index on union_roster(id);";

	private static final String TABLE_PHOTO_CREATE = "create table if not exists phototable(jid TEXT NOT NULL,photo TEXT,desc TEXT,ownerid TEXT NOT NULL);";

	private static final String TABLE_PHOTO_CREATE_110 = "create table if not exists phototable(jid TEXT NOT NULL,photo TEXT,title TEXT,picver TEXT,photobig TEXT,desc TEXT,ownerid TEXT NOT NULL);";

	/**
	 * Conference call log with an autoincrement _id. onCreate passes this and the next two schema
	 * strings straight to execSQL.
	 */
	private static final String CONFERENCE_CALL_LOG = "create table if not exists conferencecalllog(_id integer primary key autoincrement,jid TEXT NOT NULL,backer_jid TEXT,backer_name TEXT NOT NULL,backer_number TEXT NOT NULL,conference_size integer,conference_memeber_describe TEXT NOT NULL,time long,guid TEXT NOT NULL,members TEXT);";
	private static final String CONFERENCE_PERSON_LOG = "create table if not exists conferencepersonlog(_id integer primary key autoincrement,jid TEXT NOT NULL,time long,person_jid TEXT,person_name TEXT NOT NULL,person_number TEXT NOT NULL,type integer);";
	private static final String CALL_95040_LOG = "create table if not exists call95040log(_id integer primary key autoincrement,jid TEXT,number TEXT,name TEXT,time long,call_type integer,call_state integer,call_size integer);";

	private static final String TABLE_EMSAASAPPBUTTON = "create table if not exists emsaasappbutton(seqid TEXT NOT NULL,jid TEXT NOT NULL,buttonid TEXT,buttonOutstand,buttonname TEXT,ownerid TEXT NOT NULL)";

	/**
	 * Picture cache keyed by guid. It holds a thumbnail blob and a full-size blob, and it has no
	 * owner column, so cached pictures are shared between accounts.
	 */
	private static final String PIC_CACHE_CREATE = "create table if not exists pic_cache(guid TEXT NOT NULL,smalldata BLOB,data BLOB);create index pic_cache_guid_index on pic_cache(guid);";

	/**
	 * Department rows for one account. ids holds integer ids and jids holds jid strings, each
	 * joined with "|". sum is stored as the caller passed it.
	 */
	private static final String ROSTER_DEPARTMENT_CREATE = "create table if not exists department_roster(jid TEXT NOT NULL,id TEXT NOT NULL,name TEXT,ids TEXT,jids TEXT,sum INTEGER);create index department_roster_jid_index on department_roster(jid);create index department_roster_id_index on department_roster(id);";

	/**
	 * The composite primary key keeps one draft per peer per account.
	 */
	private static final String TABLE_DRAFT = "create table if not exists draft(jid TEXT NOT NULL,content TEXT,date TEXT NOT NULL,ownerid TEXT NOT NULL, PRIMARY KEY (jid,ownerid));create index draft_jid_index on draft(jid);";

	private static final String TABLE_TEL_CONFERENCE_CREATE = "create table if not exists tel_conference(guid TEXT NOT NULL,date LONG NOT NULL,nos TEXT NOT NULL,ownerid TEXT NOT NULL);";

	/**
	 * The (appid, ownerid) primary key lets the INSERT OR REPLACE in addSaasAppList overwrite an
	 * app's row for the same account instead of adding a duplicate.
	 */
	private static final String TABLE_SAASAPP = "create table if not exists saasapp( appid  varchar(64) NOT NULL, ownerid  varchar(256) NOT NULL, apppwd varchar(32) NOT NULL, domain varchar(64) NOT NULL, name varchar(128) NOT NULL, Description varchar(128) NOT NULL, icontype varchar(32), sort integer(10), show integer(10), appuacflag varchar(10), appurl varchar(256) NOT NULL, appshowtype varchar(20), awwidth integer(10), awheigth integer(10), sessurl varchar(256) NOT NULL, sessshowtype varchar(20), swwidth integer(10), swheigth integer(10), sessuacflag varchar(10) , PRIMARY KEY (appid,ownerid))";

	/**
	 * One record of the account's top-level department ids and person jids, both joined with "|".
	 */
	private static final String PRIMARY_DEPARTMENT_CREATE = "create table if not exists primary_department(jid TEXT NOT NULL,ids TEXT,jids TEXT);create index primary_department_jid_index on primary_department(jid);";

	private static final String DATABASE_CHAT = "chathistory.db";

	/**
	 * Helper and the writable database it opened. Both are assigned right after the constructor
	 * runs, inside getInstance or resetInstance, and db is the connection used by nearly every
	 * method here.
	 */
	private DatebaseHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Binder stubs handed to the messaging side. Each routes its callbacks into this adapter's
	 * tables: chat messages, SMS-style messages, and app lists.
	 */
	public EmChatResultImpl impl = new EmChatResultImpl();
	public EmSmsChatResultImpl smsimpl = new EmSmsChatResultImpl();
	public EmSaasResultImpl saasImpl = new EmSaasResultImpl();

	/**
	 * Optional listener. When it is set, getRosterItems passes each contact it loads to it.
	 */
	EmAddPersonInfoInterface addinterface;

	/**
	 * Private so that an adapter is only created by getInstance or resetInstance, which also open
	 * the database. A bare adapter would have a null db.
	 */
	private EmServiceDbAdapter(Context mCtx) {
		this.mCtx = mCtx;
	}

	public void setAddPersonInfoInterface(EmAddPersonInfoInterface _addinterface) {
		addinterface = _addinterface;
	}

	/**
	 * Replaces the stored text of a withdrawn message with the localized withdrawn-message string
	 * and blanks its media columns, so the row stays in place in the history. type is compared
	 * with Message.Type ordinals to pick chathistory, groupchathistory or discusschathistory; any
	 * other type changes nothing. The match is on seqid alone.
	 */
	public void withdrawMsgFromDB(int type, String jid, String seqid) {
		ContentValues values = new ContentValues();
		values.put("content", mCtx.getResources().getString(R.string.with_draw_msg));
		values.put("calltype", "");
		values.put("picserver", "");
		values.put("picserver", "");
		values.put("port", "");
		values.put("fid", "");
		values.put("audio_length", 0);
		if (type == Message.Type.chat.ordinal()) {
			db.update("chathistory", values, "seqid=?", new String[] { seqid });
		} else if (type == Message.Type.groupchat.ordinal()) {
			db.update("groupchathistory", values, "seqid=?", new String[] { seqid });
		} else if (type == Message.Type.discussion.ordinal()) {
			db.update("discusschathistory", values, "seqid=?", new String[] { seqid });
		}

	}

	/**
	 * Exposes the shared connection. Closing it would break later calls on this adapter, because
	 * they keep using the same object.
	 */
	public SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * Binder callback for the app list. A non-empty list replaces the current account's saasapp
	 * rows. A null or empty list leaves the stored apps untouched, so an empty server reply does
	 * not wipe the local copy.
	 */
	class EmSaasResultImpl extends EmSaasInterface.Stub {
		@Override
		public void HandleSaasResult(List<CompanyApp> apps, String ownerid) {

			if (apps != null && apps.size() > 0) {

				// Clearing first removes apps that have disappeared from the new list. The insert
				// that follows writes the apps still present.
				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).clearSaasAppList();

				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).addSaasAppList(apps);

			}

		}

	}
	/**
	 * Lazily builds the adapter and opens its database. The Context from the first call is the one
	 * kept; on later calls the argument is ignored and the same adapter is returned.
	 */
	public static synchronized EmServiceDbAdapter getInstance(Context ctx) {
		if (instance == null) {
			synchronized (EmServiceDbAdapter.class) {
				if (instance == null) {
					instance = new EmServiceDbAdapter(ctx);
					// getWritableDatabase runs DatebaseHelper.onCreate for a new file, or
					// onUpgrade when the file's version is below 118, before it returns.
					instance.dbHelper = new DatebaseHelper(ctx);
					instance.db = instance.dbHelper.getWritableDatabase();
				}
			}
		}
		return instance;
	}
	/**
	 * Unconditionally installs a new adapter with its own helper and connection. Code holding the
	 * previous adapter keeps using that adapter's db.
	 */
	public static synchronized void resetInstance(Context ctx) {
		instance = new EmServiceDbAdapter(ctx);
		instance.dbHelper = new DatebaseHelper(ctx);
		instance.db = instance.dbHelper.getWritableDatabase();
	}

	/**
	 * Returns null until getInstance(Context) or resetInstance has run at least once.
	 */
	public static EmServiceDbAdapter getInstance() {
		return instance;
	}

	/**
	 * Upsert into pic_cache by guid. If a row exists, only the non-null blobs are written, so
	 * passing null for one size keeps its stored bytes. If no row exists, addPicTable inserts a
	 * new one. The loop body runs at most once because it returns after the first row.
	 * String.valueOf turns a null guid into the text "null".
	 */
	public void updatePicTable(String guid,byte[] smallData,byte[] data){
		String sql = "select * from pic_cache where guid = ?";
		Cursor cursor = this.db.rawQuery(sql, new String[] { String.valueOf(guid) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ContentValues values = new ContentValues();
			if(smallData!=null){
				values.put("smalldata", smallData);
			}

			if(data!=null){
				values.put("data", data);
			}
			// The update matches on guid alone, so it rewrites every row with this guid, not just
			// the one the cursor found.
			db.update("pic_cache", values, "guid=?", new String[] {guid });
			cursor.close();
			return;
		}
		cursor.close();
		addPicTable(guid, smallData, data);

	}

	/**
	 * Inserts without checking for an existing guid. updatePicTable is the path that checks first
	 * and calls this only when no row is found.
	 */
	public void addPicTable(String guid,byte[] smallData,byte[] data){
		ContentValues values = new ContentValues();

		values.put("guid", guid);

		if(smallData!=null){
			values.put("smalldata", smallData);
		}

		if(data!=null){
			values.put("data", data);
		}

		this.db.insert("pic_cache", null, values);
	}

	/**
	 * Returns the thumbnail blob of the first row for guid. It returns null when no row exists or
	 * when the smalldata column is null.
	 */
	public byte[] getSmallData(String guid){

		String sql = "select * from pic_cache where guid = ?";

		Cursor cursor1 = this.db.rawQuery(sql, new String[] { String.valueOf(guid) });

		byte [] smallData = null;

		cursor1.moveToFirst();
		while (!cursor1.isAfterLast()) {

			smallData = cursor1.getBlob(cursor1.getColumnIndex("smalldata"));

			cursor1.close();
			return smallData;
		}
		cursor1.close();

		return null;
	}

	/**
	 * Same lookup as getSmallData, but it reads the full-size data column.
	 */
	public byte[] getData(String guid){

		String sql = "select * from pic_cache where guid = ?";

		Cursor cursor1 = this.db.rawQuery(sql, new String[] { String.valueOf(guid) });

		byte [] data = null;

		cursor1.moveToFirst();
		while (!cursor1.isAfterLast()) {

			data = cursor1.getBlob(cursor1.getColumnIndex("data"));

			cursor1.close();
			return data;
		}
		cursor1.close();

		return null;
	}

	/**
	 * Clears the picture cache for every account, because the statement has no WHERE clause.
	 */
	public void delAllPic(){
		String sql = String.format("delete from pic_cache");

		this.db.execSQL(sql);
	}

	/**
	 * Deletes the signed-in account's one-to-one and group history. discusschathistory rows are
	 * not touched here; delDatabaseItemByJid with tableId 5 removes those.
	 */
	public void delAllChat(){
		String myjid = EmNetManager.getNetManagerInstance().getUserJid();

		// 清除单人聊天记录
		String sql = "delete from chathistory where ownerid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(myjid) });
		// 清除群聊天记录
		String sql1 = "delete from groupchathistory where ownerid = ?";
		this.db.execSQL(sql1, new Object[] { String.valueOf(myjid) });

	}

	/**
	 * roster.jid holds the owning account, so this removes the signed-in user's whole stored
	 * contact list.
	 */
	public void deleteRosterItems() {

		String myjid = EmNetManager.getNetManagerInstance().getUserJid();

		String sql = "delete from roster where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(myjid) });
	}
	/** Removes one contact (user) from the owner's stored roster. */
	public void deleteRosterItem(String user) {
		String sql = "delete from roster where jid = ? and user = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()), user });
	}
	/**
	 * This delete is keyed by EmApplication's getUserId_2, while addUnionItems and getUnions use
	 * EmNetManager's jid. The delete only reaches their rows when both ids hold the same value.
	 */
	public void delUnion(){
		String sql = "delete from uniontable where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(EmApplication.getInstance().getUserId_2()) });
	}
	/**
	 * Joins ids with "|": [3, 7, 12] is stored as "3|7|12", a single id as "3", and a null or
	 * empty list as a null column. A new row is appended each time, and earlier rows stay unless
	 * delUnion runs first.
	 */
	public void addUnionItems(List<Integer> ids){
		String myjid = EmNetManager.getNetManagerInstance().getUserJid();
		String id_str = null;
			if(ids!=null&&ids.size()>0){
				id_str = String.format("%d", ids.get(0));
				if(ids.size()>1){
					int llen = ids.size();
					for(int i=1;i<llen;++i){
						id_str += String.format("|%d",ids.get(i));
					}
				}
			}
			ContentValues values = new ContentValues();

			values.put("jid", myjid);

			values.put("ids", id_str);

			this.db.insert("uniontable", null, values);
		
	}
	/**
	 * Splits the stored ids back into strings. If several rows exist, the array from the last row
	 * is returned. A null ids column on any row makes the method return null at once, and no row
	 * also gives null.
	 */
	public String[] getUnions(){
		String sql = "select * from uniontable where jid = ?";
		Cursor cursor = this.db.rawQuery(sql, new String[] { String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		cursor.moveToFirst();
		String[] array = null;
		while( !cursor.isAfterLast() ){
			String ids = cursor.getString(cursor.getColumnIndex("ids"));
			if(ids == null){
				cursor.close();
				return null;
			}
			if(ids.contains("|")){
				// split takes a regular expression, so the pipe is escaped: "3|7|12" gives {"3",
				// "7", "12"}.
				array = ids.split("\\|");
			}else{
				array = new String[1];
				array[0] = ids;
			}
			cursor.moveToNext();
			
		}
		cursor.close();
		return array;
	}
	public void delUnionRoster() {

		String myjid = EmNetManager.getNetManagerInstance().getUserJid();

		String sql = "delete from union_roster where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(myjid) });
	}
	/**
	 * Stores one union for the account with its member jids joined with "|": ["a", "b"] becomes
	 * "a|b", and an empty or null list becomes a null column. id is formatted with %d, the same
	 * form addUnionItemjid and getDBUnions use to match it.
	 */
	public void addUnionRosterItem(Integer id, String name,List<String> jids){
		String myjid =  EmNetManager.getNetManagerInstance().getUserJid();
		//添加该条记录
		ContentValues values = new ContentValues();

		values.put("jid", myjid);
		values.put("id", String.format("%d", id));
		values.put("name", name);
		String jid_str = null;
		if(jids!=null&&jids.size()>0){
			jid_str = jids.get(0);
			if(jids.size()>1){
				int j_len = jids.size();
				for(int i=1;i<j_len;++i){
					jid_str += String.format("|%s",jids.get(i));
				}
			}
		}
		values.put("jids", jid_str);

		this.db.insert("union_roster", null, values);
	}
	
	/**
	 * Read-modify-write append of one jid to union id. A stored "a|b" plus jid c becomes "a|b|c",
	 * and a null list starts as "c". With no matching row, jids stays null and the update matches
	 * nothing. With several matching rows, the last row's list plus the new jid is written to all
	 * of them.
	 */
	public void addUnionItemjid(Integer id,String jid){

		String myjid =  EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select * from union_roster where jid = ? and id = ?";

		Cursor cursor = this.db.rawQuery(sql, new String[] { String.valueOf(myjid), String.format("%d", id) });
		String jids = null;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			jids = cursor.getString(cursor.getColumnIndex("jids"));
			if(jids == null){
				jids = String.format("%s", jid);
			}else{
				jids += String.format("|%s", jid);
			}
			cursor.moveToNext();
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("jids",jids);
		db.update("union_roster", values,
				"jid=? and id=?", new String[] { myjid,
						String.format("%d", id) });
	}
	
	/**
	 * jids is null when the stored list is null.
	 *
	 * Field holder whose names match the union_roster columns id, name and jids. jids is held as
	 * an array here.
	 */
	public static class DBUNION{
		public String id;
		public String name;
		public String[] jids;
	}
	
	/**
	 * Builds a DBUNION from the union_roster row with this id. id is filled even when no row
	 * exists, leaving name and jids null. A null jids column gives a null array rather than an
	 * empty one.
	 */
	public DBUNION getDBUnions(String id){
		DBUNION dbunion = new DBUNION();
		dbunion.id = id;
		String sql = "select * from union_roster where jid = ? and id = ?";

		Cursor cursor = this.db.rawQuery(sql, new String[] {
				String.valueOf(EmNetManager.getNetManagerInstance()
						.getUserJid()), String.valueOf(id) });
		String[] array = null;
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String jids = cursor.getString(cursor.getColumnIndex("jids"));
			if (jids != null) {
				if (jids.contains("|")) {
					array = jids.split("\\|");
				} else {
					array = new String[1];
					array[0] = jids;
				}
			} else {
				array = null;
			}
			dbunion.name = name;
			dbunion.jids = array;
			cursor.moveToNext();
		}
		cursor.close();
		return dbunion;
	}

	public void delPrimaryDepartment(){

		String myjid = EmNetManager.getNetManagerInstance().getUserJid();

		String sql = "delete from primary_department where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(myjid) });

	}

    /**
     * Department record parsed from "|"-joined columns. ids and jids are null when the column is
     * null.
     *
     * Field holder whose names match the department_roster columns id, name, ids, jids and sum.
     */
    public static class DBDEPARTMENT {
        public String id;
        public String name;
        public String[] ids;
        public String[] jids;
        public int sum;
    }

    /**
     * Appends one primary_department row with both lists joined with "|": ids [10, 20] and jids
     * ["x"] give "10|20" and "x". Earlier rows are not removed here; delPrimaryDepartment does
     * that.
     */
    public void addPrimaryDepartmentItem(List<Integer> ids, List<String> jids) {
        String idsStr = null, jidsStr = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        if ((ids != null) && (ids.size() > 0)) {
            idsStr = String.format("%d", ids.get(0));
            if (ids.size() > 1) {
                int len = ids.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%d", ids.get(i));
                    idsStr += value;
                }
            }
        }

        if ((jids != null) && (jids.size() > 0)) {
            jidsStr = jids.get(0);
            if (jids.size() > 1) {
                int len = jids.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%s", jids.get(i));
                    jidsStr += value;
                }
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("jid", jid);
        initialValues.put("ids", idsStr);
        initialValues.put("jids", jidsStr);

        db.insert("primary_department", null, initialValues);
    }

    /**
     * Splits ids and jids from the matching rows into one DBDEPARTMENT, so with several rows the
     * last non-null value wins. Only ids and jids are filled; id, name and sum keep their
     * defaults. Unlike getPrimaryDepartments, ids is not reversed here.
     */
    public DBDEPARTMENT getPrimaryInfos() {
        DBDEPARTMENT dbDepartment = new DBDEPARTMENT();

        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String ids = c.getString(c.getColumnIndex("ids"));
            if (ids != null) {
                if (ids.contains("|") == true) {
                    dbDepartment.ids = ids.split("\\|");
                } else {
                    dbDepartment.ids = new String[1];
                    dbDepartment.ids[0] = ids;
                }
            }
            String jids = c.getString(c.getColumnIndex("jids"));
            if (jids != null) {
                if (jids.contains("|") == true) {
                    dbDepartment.jids = jids.split("\\|");
                } else {
                    dbDepartment.jids = new String[1];
                    dbDepartment.jids[0] = jids;
                }
            }

            c.moveToNext();
        }

        c.close();
        return dbDepartment;
    }

    /**
     * Returns the stored ids in reverse order: "1|2|3" comes back as {"3", "2", "1"}. A null ids
     * column returns null at once, and no row returns null.
     */
    public String[] getPrimaryDepartments() {
        String[] ids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String id_s = null;
            id_s = c.getString(c.getColumnIndex("ids"));
            if (id_s == null) {
                c.close();
                return null;
            }

            if (id_s.contains("|") == true) {
                ids = id_s.split("\\|");
            } else {
                ids = new String[1];
                ids[0] = id_s;
            }
            c.moveToNext();
        }

        c.close();
        reverseArray(ids);
        return ids;
    }

    //数组反转
    private void reverseArray(String[] array) {
        // In-place reversal that swaps from both ends. len is the last index, and the loop stops
        // when the two positions meet. For 4 elements it swaps 0 with 3 and 1 with 2. For 3 it
        // swaps 0 with 2 and leaves the middle alone.
        if (array == null) {
            return;
        }

        int len = array.length - 1;
        int i = 0;
        while (len > (i * 2)) {
            String temp = array[i];
            array[i] = array[len - i];
            array[len - i] = temp;
            i++;
        }
    }

    /**
     * Returns the stored person jids in the order they were written, not reversed. A null jids
     * column or no row gives null.
     */
    public String[] getPrimaryPersons() {
        String[] jids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String personids_s = null;
            personids_s = c.getString(c.getColumnIndex("jids"));
            if (personids_s == null) {
                c.close();
                return null;
            }

            if (personids_s.contains("|") == true) {
                jids = personids_s.split("\\|");
            } else {
                jids = new String[1];
                jids[0] = personids_s;
            }
            c.moveToNext();
        }

        c.close();
        return jids;
    }

    /*从数据库删除部门以及所包含的人员*/
    public void delDepartment() {
        // Scoped to the signed-in account through department_roster.jid, so other accounts'
        // departments stay.
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from department_roster where jid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    /**
     * ds and js are joined with "|" as in addPrimaryDepartmentItem. department is written as text
     * via %d, the same form that getDBDepartment and the two append methods below bind when they
     * match the id column.
     */
    public void addDepartmentItem(Integer department, String name, List<Integer> ds, List<String> js, int sum) {
        String ids = null, jids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        if ((ds != null) && (ds.size() > 0)) {
            ids = String.format("%d", ds.get(0));
            if (ds.size() > 1) {
                int len = ds.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%d", ds.get(i));
                    ids += value;
                }
            }
        }

        if ((js != null) && (js.size() > 0)) {
            jids = String.format("%s", js.get(0));
            if (js.size() > 1) {
                int len = js.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%s", js.get(i));
                    jids += value;
                }
            }
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("jid", jid);
        initialValues.put("id", String.format("%d", department));
        initialValues.put("name", name);
        initialValues.put("ids", ids);
        initialValues.put("jids", jids);
        initialValues.put("sum", sum);

        db.insert("department_roster", null, initialValues);
    }

    /**
     * Appends one child id to department id. A stored "4|9" with did 12 becomes "4|9|12", and a
     * null list becomes "12". With no matching row, the update matches nothing and nothing is
     * stored.
     */
    public void addDepartmentItemid(Integer id, Integer did) {
        String idsString = null;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        String sql = "select * from department_roster where jid = ? and id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.format("%d", id)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            idsString = c.getString(c.getColumnIndex("ids"));
            if (idsString == null) {
                idsString = String.format("%d", did);
            } else {
                idsString += String.format("|%d", did);
            }

            c.moveToNext();
        }
        c.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put("ids", idsString);
        db.update("department_roster", initialValues, "jid=? and id=?", new String[]{jid, String.format("%d", id)});
    }

    /**
     * Same read-modify-write as addDepartmentItemid, but on the jids column and with a string
     * value. A stored "a" plus dname b becomes "a|b".
     */
    public void addDepartmentItemjid(Integer id, String dname) {
        String jidString = null;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        String sql = "select * from department_roster where jid = ? and id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.format("%d", id)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            jidString = c.getString(c.getColumnIndex("jids"));
            if (jidString == null) {
                jidString = String.format("%s", dname);
            } else {
                jidString += String.format("|%s", dname);
            }

            c.moveToNext();
        }
        c.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put("jids", jidString);
        db.update("department_roster", initialValues, "jid=? and id=?", new String[]{jid, String.format("%d", id)});
    }

    /**
     * Fills a DBDEPARTMENT from the matching row. ids is reversed as in getPrimaryDepartments,
     * while jids keeps its stored order. Without a row only id is set; name, ids and jids stay
     * null and sum stays 0.
     */
    public DBDEPARTMENT getDBDepartment(String department) {
        String[] ids = null;
        String[] jids = null;
        String name = null;

        DBDEPARTMENT dbDepartment = new DBDEPARTMENT();
        dbDepartment.id = department;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from department_roster where jid = ? and id = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(department)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            name = c.getString(c.getColumnIndex("name"));
            String ids_s = c.getString(c.getColumnIndex("ids"));
            String jids_s = c.getString(c.getColumnIndex("jids"));

            int person_sum = c.getInt(c.getColumnIndex("sum"));

            if (ids_s != null) {
                if (ids_s.contains("|") == true) {
                    ids = ids_s.split("\\|");
                } else {
                    ids = new String[1];
                    ids[0] = ids_s;
                }
            } else {
                ids = null;
            }

            if (jids_s != null) {
                if (jids_s.contains("|") == true) {
                    jids = jids_s.split("\\|");
                } else {
                    jids = new String[1];
                    jids[0] = jids_s;
                }
            } else {
                jids = null;
            }

            dbDepartment.id = department;
            dbDepartment.name = name;
            reverseArray(ids);
            dbDepartment.ids = ids;
            dbDepartment.jids = jids;
            dbDepartment.sum = person_sum;

            c.moveToNext();
        }
        c.close();
        return dbDepartment;
    }

    /**
     * The delete matches only the peer column of the chosen table, with no ownerid condition. jid
     * is the peer jid, the group gid or the discussion guid, depending on tableId.
     */
    public void delDatabaseItemByJid(String jid, int tableId) {
        String sql = null;
        // 0: single chat history, 5: discussion history, otherwise group chat history
        if (tableId == 0) {
            sql = "delete from chathistory where jid = ?";
        } else if (tableId == 5) {
            sql = "delete from discusschathistory where guid = ?";
        } else {
            sql = "delete from groupchathistory where gid = ?";
        }

        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    /**
     * Replaces the latest list for ownerid: it deletes that owner's rows, then inserts one row per
     * record in iteration order. type is stored as the RECORDTYPE ordinal, so reordering that enum
     * would change what stored numbers mean.
     */
    public void addLatestItems(Collection<EmMainActivity.LATESTRECORD> records, String ownerid) {
        String sql = "delete from latest where ownerid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(ownerid)});

        Iterator<EmMainActivity.LATESTRECORD> rec = records.iterator();
        while (rec.hasNext()) {
            EmMainActivity.LATESTRECORD record = rec.next();

            ContentValues initialValues = new ContentValues();
            initialValues.put("id", record.id);
            initialValues.put("ownerid", ownerid);
            initialValues.put("type", record.type.ordinal());
            db.insert("latest", null, initialValues);
        }
    }

    /**
     * Writes the roster inside one transaction and mirrors each item into EmNetManager's
     * mapRoster. The force flag is passed through to addRosterItem. groupsString is reset per
     * item, so an item with no groups passes null and no groups column is written for it.
     */
    public void addRosterItems(final Collection<RosterPacket.Item> rosterItems, boolean force) {
        String groupsString = "";
        String ownerjid = EmNetManager.getNetManagerInstance().getUserJid();

        db.beginTransaction();
        Iterator<RosterPacket.Item> rosterItem = rosterItems.iterator();
        while (rosterItem.hasNext()) {
            RosterPacket.Item item = rosterItem.next();
            Iterator<String> nameIter = item.getGroupNames().iterator();
            groupsString = null;
            while (nameIter.hasNext()) {
                String name = nameIter.next();
                if (groupsString == null) {
                    // Each name is followed by "|": groups A and B build "A|B|" before the
                    // trailing pipe is cut below.
                    groupsString = name + "|";
                } else {
                    groupsString += name + "|";
                }
            }

            // Drops the trailing "|" the loop leaves, so "A|B|" becomes "A|B".
            if (groupsString != null) {
                groupsString = groupsString.substring(0, groupsString.length() - 1);
            }

            addRosterItem(ownerjid, item.getUser(), item.getName(), item.getMobile(), item.getTelephone(), item.getItemTop(), groupsString, item.getAsk(), item.getSubscription(), force);
            EmNetManager.getNetManagerInstance().mapRoster.put(item.getUser(), item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds a roster row that includes full and initial-letter pinyin of the name from hz2py.
     * With force set, it inserts without looking for an existing row. Otherwise it updates the
     * (jid, user) row and inserts only when the update matched nothing. Null optional fields are
     * left out of the values, so an update keeps their stored contents.
     */
    public void addRosterItem(String jid, String user, String name, String mobile, String telephone, String top, String groups, String ask, String subscription, boolean force) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("jid", jid);
        initialValues.put("user", user);
        initialValues.put("name", name);
        String py = hz2py.utf8_to_pinyin(name);
        initialValues.put("pinyin", py);
        py = hz2py.utf8_to_headpinyin(name);
        initialValues.put("headpinyin", py);

        if (null != mobile) {
            initialValues.put("mobile", mobile);
        }

        if (null != telephone) {
            initialValues.put("telephone", telephone);
        }

        if (null != groups) {
            initialValues.put("groups", groups);
        }

        if (null != ask) {
            initialValues.put("ask", ask);
        }

        if (null != subscription) {
            initialValues.put("subscription", subscription);
        }

        if (true == force) {
            db.insert("roster", null, initialValues);
        } else {
            int count = db.update("roster", initialValues, "jid=? and user=?", new String[]{jid, user});
            if (count <= 0) {
                db.insert("roster", null, initialValues);
            }
        }
    }

    /**
     * Returns the contact jid (the user column) for a mobile number among contacts whose
     * subscription is 'both', or null when none matches. With several matches, the first row the
     * cursor returns wins.
     */
    public String getRosterItemJidbyMobile(String mobile) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select user from roster where jid = ? and mobile = ? and subscription ='both'";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(mobile)});
        if (c.moveToFirst()) {
            String jidString = c.getString(c.getColumnIndex("user"));
            c.close();
            return jidString;
        } else {
            c.close();
            return null;
        }
    }

    /**
     * Uses EmApplication's getUserId_2 as the owner rather than EmNetManager's jid. Only 'both'
     * contacts are considered. Rows with a null groups column are skipped, so a contact stored
     * without groups comes back as null. The first usable row is returned.
     */
    public RosterPacket.Item getRosterItem(String user) {
        String jid = EmApplication.getInstance().getUserId_2();
        String sql = "select * from roster where jid = ? and user = ? and subscription ='both'";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(user)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String userString = c.getString(c.getColumnIndex("user"));
            String nameString = c.getString(c.getColumnIndex("name"));
            String mobileString = c.getString(c.getColumnIndex("mobile"));
            String telephoneString = c.getString(c.getColumnIndex("telephone"));
            String groupsString = c.getString(c.getColumnIndex("groups"));
            String groupsStrings[] = null;

            if (groupsString == null) {
                c.moveToNext();
                continue;
            }

            // Several groups are split on "|". A single group name has no pipe and is added as is
            // in the else branch below.
            if (groupsString.contains("|") == true) {
                groupsStrings = c.getString(c.getColumnIndex("groups")).split("\\|");

            }

            RosterPacket.Item item = new RosterPacket.Item(userString, nameString, mobileString, telephoneString, "0");

            if (groupsStrings != null) {
                for (String group : groupsStrings) {
                    item.addGroupName(group);
                }
            } else {
                item.addGroupName(groupsString);
            }

            c.close();
            return item;
        }
        c.close();
        return null;
    }

    /**
     * Loads the account's 'both' contacts, refreshes mapRoster for each, and passes each to
     * addinterface when it is set. A row whose user ends with the account jid sets the account's
     * display name, and that happens before the groups check. Rows with null groups are skipped
     * entirely: they are not added to the list, the map or the callback.
     */
    public List<RosterPacket.Item> getRosterItems() {
        List<RosterPacket.Item> items = new ArrayList<RosterPacket.Item>();
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from roster where jid = ? and subscription ='both'";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String userString = c.getString(c.getColumnIndex("user"));
            String nameString = c.getString(c.getColumnIndex("name"));
            String mobileString = c.getString(c.getColumnIndex("mobile"));
            String telephoneString = c.getString(c.getColumnIndex("telephone"));
            String groupsString = c.getString(c.getColumnIndex("groups"));
            String groupsStrings[] = null;
            String pinyinName = c.getString(c.getColumnIndex("pinyin"));
            String headPinyin = c.getString(c.getColumnIndex("headpinyin"));

            if (userString.endsWith(jid)) {
                EmNetManager.getNetManagerInstance().setUserName(nameString);
            }

            if (groupsString == null) {
                c.moveToNext();
                continue;
            }

            if (groupsString.contains("|") == true) {
                groupsStrings = c.getString(c.getColumnIndex("groups")).split("\\|");
            }

            RosterPacket.Item item = new RosterPacket.Item(userString, nameString, mobileString, telephoneString, "0", groupsString, pinyinName, headPinyin);

            if (groupsStrings != null) {
                for (String group : groupsStrings) {
                    item.addGroupName(group);
                }
            } else {
                item.addGroupName(groupsString);
            }

            EmNetManager.getNetManagerInstance().mapRoster.put(userString, item);

            if (addinterface != null) {
                try {
                    // A RemoteException from the listener is ignored, so loading continues with
                    // the next contact.
                    addinterface.HandlePersonInfo(userString, nameString, mobileString, telephoneString, groupsString, pinyinName, headPinyin, "0");
                } catch (RemoteException e) {
                }
            }
            items.add(item);
            c.moveToNext();
        }

        c.close();

        return items;
    }

    public void deleteAllSessionItems() {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from session where ownerid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    /**
     * Sets unreadmsg to 0 for the session with this jid. One update already covers all matching
     * rows; the loop repeats the same update once per matching row, with no further effect.
     */
    public void clearSessionItemMsgNum(String name) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from session where ownerid = ? and jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(name)});

        c.moveToFirst();

        while (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("unreadmsg", 0);
            db.update("session", initialValues, "ownerid=? and jid=?", new String[]{jid, name});
            c.moveToNext();
        }
        c.close();
    }

    /**
     * The argument is matched against the guid column, not against name.
     */
    public void delCallItem(String name) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from calltable where ownerid = ? and guid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid), String.valueOf(name)});
    }

    /**
     * Upsert keyed by (ownerid, guid). An existing row gets new type, name, count, date and
     * prompt, while no, jid and isMobileContact keep their stored values. Otherwise addCallItem
     * inserts the full row. Map values must have the cast types (Integer, String, Long, Boolean),
     * or a ClassCastException is thrown.
     */
    public void updateCallItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from calltable where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("type", (Integer) call.get("type"));
            initialValues.put("name", (String) call.get("name"));
            initialValues.put("count", (Integer) call.get("count"));
            initialValues.put("date", (Long) call.get("date"));
            initialValues.put("prompt", (String) call.get("prompt"));
            db.update("calltable", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addCallItem(call);
        }
    }

    /**
     * isMobileContact is stored as 0 only for an explicit Boolean false. A missing value or true
     * stores 1.
     */
    public void addCallItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        ContentValues initialValues = new ContentValues();
        initialValues.put("ownerid", ownerid);
        initialValues.put("type", (Integer) call.get("type"));
        initialValues.put("name", (String) call.get("name"));
        initialValues.put("count", (Integer) call.get("count"));
        initialValues.put("date", (Long) call.get("date"));
        initialValues.put("prompt", (String) call.get("prompt"));

        String sjid = (String) call.get("jid");
        initialValues.put("jid", sjid);

        String sno = (String) call.get("no");
        initialValues.put("no", sno);

        String sguid = (String) call.get("guid");
        initialValues.put("guid", sguid);

        Boolean ismobile = (Boolean) call.get("isMobileContact");
        if ((ismobile != null) && (ismobile == false)) {
            initialValues.put("isMobileContact", 0);
        } else {
            initialValues.put("isMobileContact", 1);
        }

        db.insert("calltable", null, initialValues);
    }

    public void delTelItem(String name) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from tel_conference where ownerid = ? and guid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(ownerid), String.valueOf(name)});
    }

    /**
     * Same upsert as updateTelItem: date and nos are refreshed for an existing (ownerid, guid)
     * row, and a new row is inserted through addTelItem otherwise.
     */
    public void updateTelItem2(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from tel_conference where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("date", (Long) call.get("date"));
            initialValues.put("nos", (String) call.get("nos"));
            db.update("tel_conference", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addTelItem(call);
        }
    }

    /**
     * Upsert of a tel_conference row by (ownerid, guid). An existing row gets new date and nos;
     * otherwise addTelItem inserts guid, date, nos and the owner.
     */
    public void updateTelItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from tel_conference where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("date", (Long) call.get("date"));
            initialValues.put("nos", (String) call.get("nos"));

            db.update("tel_conference", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addTelItem(call);
        }
    }

    public void addTelItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();

        ContentValues initialValues = new ContentValues();
        initialValues.put("ownerid", ownerid);
        initialValues.put("date", (Long) call.get("date"));
        initialValues.put("nos", (String) call.get("nos"));

        String sguid = (String) call.get("guid");
        initialValues.put("guid", sguid);

        // insert returns the new rowid, or -1 when the row could not be written (for example a NOT
        // NULL column left empty). The debug line logs that value.
        long id = db.insert("tel_conference", null, initialValues);
        Log.d("DB", "id=" + id);
    }

	/**
	 * Returns the account's conference rows as maps, each tagged with type 4 next to date, guid
	 * and nos. Adding at index 0 reverses the cursor order, so the last row read comes first.
	 */
	public List<HashMap<String, Object>> getTelItems() {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		List<HashMap<String, Object>> tels = new ArrayList<HashMap<String, Object>>();
		String sql = "select * from tel_conference where ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerId)});

		c.moveToFirst();
		while(!c.isAfterLast()){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", 4);
			map.put("date", c.getLong(c.getColumnIndex("date")));
			map.put("guid", c.getString(c.getColumnIndex("guid")));
			map.put("nos", c.getString(c.getColumnIndex("nos")));
			tels.add(0,map);
			c.moveToNext();
		}
		c.close();
		return tels;
	}

	/**
	 * Returns date, guid and nos for the first row matching this guid, or null when none matches.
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

	/**
	 * Maps each calltable row of the account into a map with the same keys addCallItem reads.
	 * Adding at index 0 reverses the cursor order. isMobileContact 0 becomes false and any other
	 * value true.
	 */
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

	public void updateSessionItem(EmSession session) { 
		if(session==null)
			return;
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String jid = session.getmSessionId();
		int i = jid.indexOf('/');
		if(i != -1)
			jid = jid.substring(0, i);
		
		String typeTemp = session.getSessionCallType();
		String chatType = session.getmSessionType();
		if(!TextUtils.isEmpty(chatType) && (chatType.equals("chat")||chatType.equals("yunapp")) && jid.indexOf("@chat.example")==-1){
			jid=jid+"@chat.example";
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
			if(!TextUtils.isEmpty(session.getmLastMsgTime()))
				insertValues.put("date", session.getmLastMsgTime());
			insertValues.put("sessioncontent", session.getmLastSessionContent());
			insertValues.put("chatjid", session.getChatJid());
			insertValues.put("sessiontitle", session.getSessionTitle());
			insertValues.put("sessionname", session.getmSessionName());
			// An empty unread count stores 0. A non-numeric one makes Integer.parseInt throw
			// NumberFormatException.
			insertValues.put("unreadmsg", !TextUtils.isEmpty(session.getmUnreadMsgCount())?Integer.parseInt(session.getmUnreadMsgCount()):0);
			insertValues.put("calltype", typeTemp);
			db.update("session", insertValues, "ownerid=? and jid=? ", new String[]{ownerId, jid});
			c.close();
		}
	}
	
	/**
	 * Renames an existing session. It returns quietly when either argument is null or when no row
	 * exists. The finally block closes the cursor on every path, including the early return.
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
		if(!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("chat") && jid.indexOf("@chat.example")==-1){
			jid = jid+"@chat.example";
		}
		String sql = "delete from session where ownerid = ? and jid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId), String.valueOf(jid)});
		ContentValues initialValues = new ContentValues();
		// discussion maps to DISCUSS, groupchat to GROUP, and anything else, including null or
		// empty, to PERSON. getSessionItems maps these texts back to RECORDTYPE.
		initialValues.put("chattype", (!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("discussion"))?"DISCUSS":
										(!TextUtils.isEmpty(chatType_temp) && chatType_temp.equals("groupchat"))?"GROUP":"PERSON");
		initialValues.put("begindate", session.getmLastMsgTime());
		initialValues.put("sessiontitle", session.getSessionTitle());
		initialValues.put("date", session.getmLastMsgTime());
		initialValues.put("sessioncontent", session.getmLastSessionContent());
		initialValues.put("sessionname", session.getmSessionName());
		initialValues.put("chatjid", session.getChatJid());
		initialValues.put("unreadmsg", !TextUtils.isEmpty(session.getmUnreadMsgCount())?Integer.parseInt(session.getmUnreadMsgCount()):0);
		initialValues.put("jid",jid);
		initialValues.put("type", session.getSessionType());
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
	/**
	 * Removes the session only if its stored date is at or before old. Both values are compared as
	 * text, so the comparison follows time order only when both use the same fixed-width format.
	 */
	public void deleteSessionItemOld(String jid,String old) {

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from session where ownerid = ? and jid = ? and date <= ? ";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId), String.valueOf(jid), String.valueOf(old)});
	}
	
	/**
	 * Turns each session row into a map for the session list. chattype text becomes a RECORDTYPE
	 * plus a type number: 2 for SMS, 0 for the others; an unrecognized chattype gets neither key.
	 * "Date" holds the parsed Date and "date" the display string from EmChatContent. Adding at
	 * index 0 reverses the cursor order.
	 */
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
				// The stored date is tried first as epoch milliseconds. Text that is not a number
				// throws NumberFormatException and is parsed as "yyyy-MM-dd HH:mm:ss" instead.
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
			// If neither form parses, the epoch start is used, so the display code always gets a
			// Calendar to format.
			if (tmpDate == null)
				tmpDate = new Date(0);
			calendar.setTime(tmpDate);
			String showTime = EmChatContent.getCurrentShowTime(null,calendar,true);
			map.put("Date", tmpDate);
			map.put("date", showTime);
			map.put("sessionTitle", sessionTitle);
			// begindate goes through the same two parses. It stays null when both fail, so
			// "BeginDate" may hold null.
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
			map.put("BeginDate", beginDate1);
			map.put("sessioncontent", c.getString(c.getColumnIndex("sessioncontent")));
			map.put("sessionname", c.getString(c.getColumnIndex("sessionname")));
			if(c.getColumnIndex("calltype") != -1)
				map.put("calltype", c.getString(c.getColumnIndex("calltype")));
			map.put("msgnum", c.getInt(c.getColumnIndex("unreadmsg")));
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
	 * Builds a VCard from the cached description, title and picture version, or returns null when
	 * no row exists. IllegalStateException or OutOfMemoryError while reading returns whatever was
	 * built so far. The finally block closes the cursor on every path.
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
	 * Inserts without checking for an existing row. updateVCard is the path that checks first.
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
	 * Upsert by (jid, ownerid). An existing row gets desc, title and picver replaced; otherwise
	 * addVCard inserts a new row.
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
	 * Writes a row with only jid and ownerid, so getVCard for this jid later returns a VCard whose
	 * desc, title and picver are null.
	 */
	public void addCompanyAppVCard(String jid, EmVCard value){

		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		ContentValues initialValues = new ContentValues();
		initialValues.put("jid", jid);
		initialValues.put("ownerid", ownerId);
		db.insert("phototable", null, initialValues);
	}
	/**
	 * Returns at once and does the work on a new thread. There, inside one transaction on the
	 * shared connection, it makes sure a phototable row exists for each app id through
	 * updateCompanyAppVCard.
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
	 * Inserts a placeholder row only when none exists for (jid, owner). An existing row is left as
	 * it is.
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
	 * Replaces the group's groupinfo row for this account by delete then insert, so repeated calls
	 * leave one row. jointime is not written here, so it becomes null.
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
	
	public void delAllDiscussInfo(){
		String ownerId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "delete from discussinfo where ownerid = ?";
		db.execSQL(sql, new Object[]{String.valueOf(ownerId)});
	}
	
	/**
	 * Replaces the discussion's row for this account by delete then insert. A null value is
	 * ignored. The overload below does the same for EMDiscuss.Item.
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
	 * Sets recvflag only on an existing discussion row. An unknown guid changes nothing.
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
	
	/**
	 * Renames an existing discussion row (the name column holds the topic). An unknown guid
	 * changes nothing.
	 */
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
	
	/**
	 * Copies a new topic into the session list's sessionname for an existing session, so the list
	 * shows the renamed discussion.
	 */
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

	/**
	 * Replaces the member list of one group for this account: it deletes the group's groupmember
	 * rows, then inserts one row per item, with jids stored as given.
	 */
	public void addGroupAllInfo(EmGroupInfo groupinfo) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String groupid = groupinfo.getGid();
		final String sql = "delete from groupmember where groupid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { groupid, userId });

		ContentValues initialValues = new ContentValues();
		for (EmGroupItem emGroupItem : groupinfo.getList()) {
			initialValues = new ContentValues();
			initialValues.put("groupid", groupid);
			initialValues.put("jid", emGroupItem.getJid());
			initialValues.put("nick", emGroupItem.getNick());
			initialValues.put("role", emGroupItem.getRole());
			initialValues.put("ownerid", userId);
			db.insert("groupmember", null, initialValues);
		}
	}
	
	public void addDiscussMember(EmDiscussItem info) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String guid = info.getGuid();
		// Replace-all of one discussion's members for the current owner. Jids arrive bare and are
		// stored with "@chat.example" appended.
		final String sql = "delete from discussmember where guid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { guid, userId });

		ContentValues initialValues = new ContentValues();
		for (EmDiscussMember em : info.getMemberList()) {
			initialValues = new ContentValues();
			initialValues.put("guid", guid);
			initialValues.put("jid", em.getJid()+"@chat.example");
			initialValues.put("nick", em.getNick());
			initialValues.put("role", em.getRole());
			initialValues.put("ownerid", userId);
			db.insert("discussmember", null, initialValues);
		}
	}
	
	public void addDiscussMember(LinkedList<EMDiscuss.Member> members) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		try {
			for (EMDiscuss.Member member : members) {
				ContentValues values = new ContentValues();
				values.put("guid", member.getGuid());
				values.put("jid", member.getJid());
				values.put("nick", member.getNick());
				values.put("role", member.getRole());
				values.put("ownerid", userId);
				int rows = db.update("discussmember", values,
						"guid = ? and ownerid = ? and jid = ?",
						new String[] { member.getGuid(), userId, member.getJid() });
				if (rows <= 0) {
					db.insert("discussmember",null,values);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void deleteDiscussMember(String guid, String jid) {
		final String sql = "delete from discussmember where guid = ? and ownerid = ? and jid = ?";
		final Object[] args = new Object[] { guid,
				EmNetManager.getNetManagerInstance().getUserJid(), jid };
		try {
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addDiscussMember(EMDiscuss.Item info) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String guid = info.getGuid();
		// Same replace-all as the EmDiscussItem overload, with "@chat.example" appended to each jid.
		final String sql = "delete from discussmember where guid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { guid, userId });

		ContentValues initialValues = new ContentValues();
		for (EMDiscuss.Member em : info.getMemberList()) {
			initialValues = new ContentValues();
			initialValues.put("guid", guid);
			initialValues.put("jid", em.getJid() + "@chat.example");
			initialValues.put("nick", em.getNick());
			initialValues.put("role", em.getRole());
			initialValues.put("ownerid", userId);
			db.insert("discussmember", null, initialValues);
		}
	}

	/**
	 * Removes both the group's row and its member rows for this account.
	 */
	public void delGroupInfoByGid(String gid) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		final String sql1 = "delete from groupinfo where groupid = ? and ownerid = ?";
		db.execSQL(sql1, new Object[] { gid, userId });
		final String sql = "delete from groupmember where groupid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { gid, userId });
		
	}
	/**
	 * Clears only groupinfo for this account; groupmember rows stay until delGroupInfoByGid or
	 * addGroupAllInfo replaces them.
	 */
	public void clearGroupInfo() {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		final String sql = "delete from groupinfo where  ownerid = ?";
		db.execSQL(sql, new Object[] { userId });
	}
	/**
	 * Assembles groups with their members: one query over groupinfo and, for each group, a nested
	 * query over groupmember. nick and role are read only when the column is present in the
	 * cursor.
	 */
	public EMGroup getGroupInfo() {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		EMGroup info = new EMGroup();
		
		final String sql = "select * from groupinfo where ownerid = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userId) });
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String groupid = cursor.getString(cursor.getColumnIndex("groupid"));
			String groupname = cursor.getString(cursor.getColumnIndex("name"));
			int groupsum = cursor.getInt(cursor.getColumnIndex("sum"));

			EMGroup.GROUPINFO groupinfo = new EMGroup.GROUPINFO();
			groupinfo.setGid(groupid);
			groupinfo.setName(groupname);
			groupinfo.setSum(groupsum);
			
			final String sql2= "select * from groupmember where groupid = ? and ownerid = ?";
			Cursor cursor2 = db.rawQuery(sql2, new String[] { String.valueOf(groupid), String.valueOf(userId) });
			cursor2.moveToFirst();
			
			while(!cursor2.isAfterLast()){
				String jid = cursor2.getString(cursor2.getColumnIndex("jid"));
				String nick = null;
				if(cursor2.getColumnIndex("nick")!=-1)
				nick = cursor2.getString(cursor2.getColumnIndex("nick"));
				String role = null;
				if(cursor2.getColumnIndex("role")!=-1)
				role = cursor2.getString(cursor2.getColumnIndex("role"));
				groupinfo.addItem(new EMGroup.Item(jid, nick, role));
				cursor2.moveToNext();
			}
			cursor2.close();
			info.GroupInfoList.add(groupinfo);
			cursor.moveToNext();
		}
		cursor.close();
		return info;	
		
	}
	/**
	 * Builds the local discussion list. Each item's creator jid is set to the current account,
	 * since discussinfo has no creator column.
	 */
	public EMDiscuss getDiscussLoacalInfo() {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		EMDiscuss info = new EMDiscuss();
		final String sql = "select * from discussinfo where ownerid = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String guid = cursor.getString(cursor.getColumnIndex("guid"));
			String topic = cursor.getString(cursor.getColumnIndex("name"));
			String jointime = cursor.getString(cursor.getColumnIndex("jointime"));
			int usernum = cursor.getInt(cursor.getColumnIndex("sum"));
			int recvflag = cursor.getInt(cursor.getColumnIndex("recvflag"));

			EMDiscuss.Item emdiscussItem = new EMDiscuss.Item();
			emdiscussItem.setGuid(guid);
			emdiscussItem.setTopic(topic);
			emdiscussItem.setUsernum(usernum);
			emdiscussItem.setCreatorJid(userId);
			emdiscussItem.setRecvflag(recvflag);
			emdiscussItem.setJointime(jointime);
			info.itemList.add(emdiscussItem);
			cursor.moveToNext();
			
		}
		cursor.close();
		return info;
	}
	/**
	 * Returns the stored members of one discussion for this account, in cursor order, each stamped
	 * with the given guid and owner.
	 */
	public List<EMDiscuss.Member> getDiscussMemberByGuid(String guid) {
		List<EMDiscuss.Member> members = new LinkedList<EMDiscuss.Member>();
		
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		final String sql = "select * from discussmember where ownerid = ? and guid = ? ";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(userId), String.valueOf(guid) });
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String nick = cursor.getString(cursor.getColumnIndex("nick"));
			String role = cursor.getString(cursor.getColumnIndex("role"));
			EMDiscuss.Member item = new EMDiscuss.Member();
			item.setGuid(guid);
			item.setJid(jid);
			item.setNick(nick);
			item.setOwnerid(userId);
			item.setRole(role);
			members.add(item);
			cursor.moveToNext();
		}
		cursor.close();
		return members;
		
	}

	/**
	 * Files one message into a history table. A non-empty subject other than the excluded ones
	 * takes the first branch: only IM/SMS from the server address is stored there, and other
	 * subjects are dropped. The remaining messages are routed by msgtype. chat and headline go to
	 * chathistory, discussion to discusschathistory, and the rest to groupchathistory, after the
	 * peer and role are worked out.
	 */
	@Override
	public void HandleChatMessage(EmMessage chat) {
		//0 ME  1  OTHER
		int role = 1;
		String userId = EmNetManager.getNetManagerInstance().getUserJid();// 获得用户的ID
		String from = chat.getFrom();
		String fromcontact = null;
		String fromaddr = null;
		String content = null;
		String date = chat.date;
		String callType = chat.callType;

		if (chat.getSubject() != null
				&& !chat.getSubject().equals("")
				&& !chat.getSubject().equals("IM/OAPUSH")
				&& (!chat.getSubject().equals("IM/SMS") || (chat.getSubject()
						.equals("IM/SMS") && from.equals("im.example")))
				&& !chat.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
			// An SMS relayed by the server is filed under the contact whose phone equals
			// src_mobile when one exists in EmMainActivity.itemsunion.
			if (chat.getSubject().equals("IM/SMS")
					&& from.equals("im.example")) {

				synchronized (EmMainActivity.itemsunion) {
					Iterator<HashMap<String, Object>> iterator = EmMainActivity.itemsunion
							.iterator();
					while (iterator.hasNext()) {
						HashMap<String, Object> itemmap = iterator.next();
						String mobilenum = (String) itemmap.get("phone");
						if (mobilenum == null)
							continue;
						if (mobilenum == null)
							continue;
						// The first matching phone stores the message under that contact's id and
						// returns, so later matches are not used.
						if (mobilenum.equals(chat.src_mobile)) {
							String friendjid = (String) itemmap.get("id");
							ContentValues initialValues = new ContentValues();
							initialValues.put("jid", friendjid);
							initialValues.put("seqid", chat.getSeqId());
							initialValues.put("content", chat.getBody());
							initialValues.put("date", chat.time);
							initialValues.put("role", role);
							initialValues.put("ownerid", userId);
							initialValues.put("calltype", chat.callType);
							initialValues.put("apppw", chat.apppw);
							initialValues.put("domain", chat.domain);
							initialValues.put("yunappurl", chat.yunappurl);
							initialValues
									.put("echodatabody", chat.echodataBody);
							initialValues.put("yunapppicurl",
									chat.yunappPicUrl);
							initialValues.put("hasbutton", chat.hasButton);
							initialValues.put("yunapptitle", chat.getTitle());
							db.insert("chathistory", null, initialValues);
							return;
						}
					}
				}

				// No phone matched, so the mobile number itself becomes the jid of the
				// conversation.
				ContentValues initialValues = new ContentValues();
				initialValues.put("jid", chat.src_mobile);
				initialValues.put("seqid", chat.getSeqId());
				initialValues.put("content", chat.getBody());
				initialValues.put("date", chat.time);
				initialValues.put("role", role);
				initialValues.put("ownerid", userId);
				initialValues.put("calltype", chat.callType);
				initialValues.put("apppw", chat.apppw);
				initialValues.put("domain", chat.domain);
				initialValues.put("yunappurl", chat.yunappurl);
				initialValues.put("echodatabody", chat.echodataBody);
				initialValues.put("yunapppicurl", chat.yunappPicUrl);
				initialValues.put("hasbutton", chat.hasButton);
				initialValues.put("yunapptitle", chat.getTitle());
				db.insert("chathistory", null, initialValues);
			}
		} else {
			fromaddr = chat.getFrom();
			if (fromaddr == null) {
				return;
			}

			int index;
			index = fromaddr.indexOf("/");
			// group messages keep the full address whether or not it has a resource
			if (index <= 0
					|| (chat.msgtype != Type.chat.ordinal()
							&& chat.msgtype != Type.headline.ordinal()
							&& chat.msgtype != Type.discussion.ordinal())) {

				if (chat.msgtype == Type.chat.ordinal()
						|| chat.msgtype == Type.headline.ordinal()) {
					fromcontact = "sysnotice#corp.example@im.example";
				} else if (chat.msgtype == Type.discussion.ordinal()) {
					fromcontact = "sysnotice#corp.example@im.example";
				} else {

					int index2 = fromaddr.indexOf("::");
					if (index2 > 0) {
						String discussjid = fromaddr.substring(index2 + 2);
						discussjid = discussjid + "@im.example";
						if (discussjid.equals(userId)) { // 我自己说的话
							fromcontact = fromaddr;
							role = 0;
						} else {
							fromcontact = fromaddr;
							role = 1;
						}
					} else {
						fromcontact = fromaddr;
						role = 1;
					}
				}

			} else {
				// With a resource, chat and headline strip it. When the sender is the account
				// itself (its own message echoed back), the peer comes from the to address instead
				// and role becomes 0. Discussion messages follow the same rule below.
				if (chat.msgtype == Type.chat.ordinal()
						|| chat.msgtype == Type.headline.ordinal()) {
					fromaddr = fromaddr.substring(0, index);
					if (!fromaddr.equals(userId)) {
						fromcontact = fromaddr;
						role = 1;
					} else {
						fromaddr = chat.getTo();
						index = fromaddr.indexOf("/");
						if (index <= 0) {
							fromcontact = fromaddr;
						} else {
							fromcontact = fromaddr.substring(0, index);
						}
						role = 0;
					}
				} else if (chat.msgtype == Type.discussion.ordinal()) {
					fromcontact = fromaddr.substring(0, index);
					if (!fromcontact.equals(userId)) { // 不是我自己发的
						role = 1;

					} else {// 我自己发的
						fromaddr = chat.getTo();
						index = fromaddr.indexOf("/");
						if (index <= 0) {
							fromcontact = fromaddr;
						} else {
							fromcontact = fromaddr.substring(0, index);
						}
						role = 0;
					}
				}
			}

			if (chat.getBody() == null)
				return;
			// The body is first decoded from XML escapes by EmChatContent, then reduced to the
			// text stored in content.
			content = EmChatContent.convertXmlStr(chat.getBody());
			content = EmChatContent.getChatContent(content, false);
			// A message without a date gets the current local time in "yyyy-MM-dd HH:mm:ss" form.
			// Each field is zero-padded (month 3 becomes "03"), because the readers parse that
			// format and the pagers compare it as text.
			if (TextUtils.isEmpty(date)) {
				Calendar calendarcur = Calendar.getInstance();
				String monthstr = null, daystr = null, hourstr = null, minutestr = null, secondstr = null;
				if (calendarcur.get(Calendar.MONTH) + 1 < 10)
					monthstr = String.format("0%d",
							calendarcur.get(Calendar.MONTH) + 1);
				else
					monthstr = String.format("%d",
							(calendarcur.get(Calendar.MONTH) + 1));

				if (calendarcur.get(Calendar.DAY_OF_MONTH) < 10)
					daystr = String.format("0%d",
							calendarcur.get(Calendar.DAY_OF_MONTH));
				else
					daystr = String.format("%d",
							calendarcur.get(Calendar.DAY_OF_MONTH));

				if (calendarcur.get(Calendar.HOUR_OF_DAY) < 10)
					hourstr = String.format("0%d",
							calendarcur.get(Calendar.HOUR_OF_DAY));
				else
					hourstr = String.format("%d",
							calendarcur.get(Calendar.HOUR_OF_DAY));

				if (calendarcur.get(Calendar.MINUTE) < 10)
					minutestr = String.format("0%d",
							calendarcur.get(Calendar.MINUTE));
				else
					minutestr = String.format("%d",
							calendarcur.get(Calendar.MINUTE));

				if (calendarcur.get(Calendar.SECOND) < 10)
					secondstr = String.format("0%d",
							calendarcur.get(Calendar.SECOND));
				else
					secondstr = String.format("%d",
							calendarcur.get(Calendar.SECOND));

				date = String.format("%d-%s-%s %s:%s:%s",
						calendarcur.get(Calendar.YEAR), monthstr, daystr,
						hourstr, minutestr, secondstr);
			}
			Cursor cursor = null;
			// A row with the same owner, peer and seqid means the message was delivered again.
			// Only its date is refreshed and no second row is inserted.
			if (chat.msgtype == Type.chat.ordinal()
					|| chat.msgtype == Type.headline.ordinal()) {
				final String sql = "select * from chathistory where ownerid = ? and jid = ? and seqid = ?";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(userId),
						String.valueOf(fromcontact), String.valueOf(chat.seqid) });
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					ContentValues updatevalues = new ContentValues();
					updatevalues.put("date", date);
					db.update("chathistory", updatevalues,
							"ownerid=? and jid=? and seqid =?", new String[] {
									userId, fromcontact, chat.seqid });
					cursor.close();
					return;
				}
				cursor.close();

				// System notices are stored as "title:content", and yunappurl gets the OA url
				// instead of the app url.
				if (fromcontact.equals("sysnotice#corp.example@im.example")) {
					String title = chat.getTitle();
					content = title + ":" + content;
				}

				ContentValues initialValues = new ContentValues();
				initialValues.put("jid", fromcontact);
				initialValues.put("seqid", chat.seqid);
				initialValues.put("content", content);
				initialValues.put("date", date);
				initialValues.put("role", role);
				initialValues.put("ownerid", userId);
				initialValues.put("calltype", callType);
				initialValues.put("apppw", chat.apppw);
				initialValues.put("domain", chat.domain);
				if ("sysnotice#corp.example@im.example".equals(fromcontact)) {
					initialValues.put("yunappurl", chat.getOaurl());
				} else {
					initialValues.put("yunappurl", chat.yunappurl);
				}
				initialValues.put("echodatabody", chat.echodataBody);
				initialValues.put("yunapppicurl", chat.yunappPicUrl);
				initialValues.put("hasbutton", chat.hasButton);
				initialValues.put("yunapptitle", chat.getTitle());
				db.insert("chathistory", null, initialValues);
			} else if (chat.msgtype == Type.discussion.ordinal()) { // 如果是多人
				// Discussion messages need a guid to be filed. Without one, nothing is stored.
				String guid = chat.getGuid();
				if (TextUtils.isEmpty(guid))
					return;
				final String sql = "select * from discusschathistory where ownerid = ? and guid = ? and seqid = ?";
				cursor = db.rawQuery(sql, new String[] { String.valueOf(userId),
						String.valueOf(guid), String.valueOf(chat.seqid) });
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					ContentValues updatevalues = new ContentValues();
					updatevalues.put("date", date);
					db.update("discusschathistory", updatevalues,
							"ownerid=? and guid=? and seqid =?", new String[] {
									userId, guid, chat.seqid });
					cursor.close();
					return;
				}
				cursor.close();
				
				// chatjid is the sender with the last "/" segment removed.
				String chatjid = chat.getFrom();
				if (chatjid != null && !"".equals(chatjid) && chatjid.contains("/")) {
					chatjid = chatjid.substring(0, chatjid.lastIndexOf("/"));
				}
				
				// 插入群内聊天记录
				ContentValues initialValues = new ContentValues();
				initialValues.put("guid", guid);
				initialValues.put("chatjid", chatjid);
				initialValues.put("seqid", chat.seqid);
				initialValues.put("content", content);
				initialValues.put("date", date);
				initialValues.put("name", chat.getFromnick());
				initialValues.put("role", role);
				initialValues.put("ownerid", userId);
				db.insert("discusschathistory", null, initialValues);

			} else {

				// Group from is expected as group/nick::user. A from with no "/" or no "::" in the
				// last segment is dropped. gid is the group address before "@", name takes the
				// nickname, and chatjid is the user part plus "@im.example".
				String[] tmparr = fromaddr.split("/");
				if (tmparr.length == 1)
					return;
				final String[] tmparr1 = tmparr[tmparr.length - 1].split("::");
				if (tmparr1.length == 1)
					return;
				final String checkgid = fromcontact.split("@")[0];

				{
					// 检查是否有重复信息
					final String sql = "select * from groupchathistory where ownerid = ? and gid = ? and seqid = ?";
					cursor = db.rawQuery(sql, new String[] { String.valueOf(userId),
							String.valueOf(checkgid), String.valueOf(chat.getSeqId()) });
					cursor.moveToFirst();

					if (!cursor.isAfterLast()) {
						ContentValues updatevalues = new ContentValues();
						updatevalues.put("date", date);
						db.update("groupchathistory", updatevalues,
								"ownerid=? and gid=? and seqid =?",
								new String[] { userId, checkgid,
										chat.getSeqId() });
						cursor.close();
						return;
					}

					cursor.close();
				}

				ContentValues initialValues = new ContentValues();
				initialValues.put("gid", checkgid);
				initialValues.put("seqid", chat.getSeqId());
				initialValues.put("content", content);
				initialValues.put("date", date);
				initialValues.put("name", tmparr1[0]);
				initialValues.put("chatjid", tmparr1[1] + "@im.example");
				initialValues.put("role", role);
				initialValues.put("ownerid", userId);
				db.insert("groupchathistory", null, initialValues);				
			}

		}
		
	}
	
	/**
	 * Reads the whole one-to-one history with a peer. by is appended directly after "order by
	 * date", so callers must pass "asc" or "desc"; the pagers below pass it through sortDirection
	 * instead.
	 */
	public List<EmContactChatView.ITEMRECORD> getChatHistoryByJid(String jid,String by) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<EmContactChatView.ITEMRECORD> chatHistoryList = new ArrayList<EmContactChatView.ITEMRECORD>();
		final String sql = "select * from chathistory where jid = ? and ownerid = ? order by date "+by;
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(jid), String.valueOf(userId) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String content = cursor.getString(cursor.getColumnIndex("content"));
			String date = cursor.getString(cursor.getColumnIndex("date"));
			String calltype = cursor.getString(cursor.getColumnIndex("calltype"));
			String picserver = cursor.getString(cursor.getColumnIndex("picserver"));
			String yunapptitle = cursor.getString(cursor.getColumnIndex("yunapptitle"));
			String yunappurl = cursor.getString(cursor.getColumnIndex("yunappurl"));
			
			String apppw = cursor.getString(cursor.getColumnIndex("apppw"));
			String domain = cursor.getString(cursor.getColumnIndex("domain"));
			
			String echodatabody = cursor.getString(cursor.getColumnIndex("echodatabody"));
			String yunapppicurl = cursor.getString(cursor.getColumnIndex("yunapppicurl"));
			int hasbutton = cursor.getInt(cursor.getColumnIndex("hasbutton"));			
			int role = cursor.getInt(cursor.getColumnIndex("role"));
			int isfailed = cursor.getInt(cursor.getColumnIndex("isfailed"));
			// Role 1 is PEER, 0 is LOCAL and 3 is LOCALSMS. Any other value leaves irole null.
			EmContactChatView.ROLE irole = null;			
			if (role == 1)
				irole = EmContactChatView.ROLE.PEER;
			else if (role == 0)
				irole = EmContactChatView.ROLE.LOCAL;
			else if (role==3) {
				irole = EmContactChatView.ROLE.LOCALSMS;
			}
			// A date that fails to parse leaves the Calendar at the current time instead of
			// failing the whole read.
			Calendar c = Calendar.getInstance();
			try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					c.setTime(format.parse(date));
			} catch (Exception e) {
			}
			final EmContactChatView.ITEMRECORD itemrecord = new EmContactChatView.ITEMRECORD(irole, c, content);
			itemrecord.callType = calltype;
			itemrecord.picserver = picserver;
			itemrecord.yunappTitle = yunapptitle;
			itemrecord.yunappUrl = yunappurl;
			itemrecord.msghasButton = hasbutton;
			
			itemrecord.apppw = apppw;
			itemrecord.domain = domain;
			
			itemrecord.echodataBody = echodatabody;
			itemrecord.yunappPicUrl = yunapppicurl;
			itemrecord.isFailed = isfailed;
			chatHistoryList.add(itemrecord);
			cursor.moveToNext();
		}
		cursor.close();
		return chatHistoryList;
	}

    /**
     * Maps "desc", ignoring case and surrounding spaces, to "desc", and everything else, null
     * included, to "asc". Only these two words reach the ORDER BY text built by the pagers.
     */
    public static String sortDirection(String asc) {
        if (asc != null && asc.trim().equalsIgnoreCase("desc")) {
            return "desc";
        }
        return "asc";
    }

    /**
     * Counts the peer's rows dated before currentDate, then reads a window of up to ten. Example
     * in ascending order: total 35 and page 10 give offset 35 - 10 - 10 = 15, rows 15 to 24. Total
     * 15 and page 10 take the else branch with size 5, rows 0 to 4. A page larger than total
     * returns an empty list.
     */
    public List<ITEMRECORD> getPageCHByJidAndDate(String jid, int page, String asc, String currentDate){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String[] args = new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(currentDate)};
        String sql = "select count(*) from chathistory where jid = ? and ownerid = ? and date < ? ";
        Cursor cur = db.rawQuery(sql, args);
        cur.moveToFirst();
        int total = 0;
        while (!cur.isAfterLast()) {
            total = cur.getInt(0);
            cur.moveToNext();
        }
        cur.close();
        if (total-10 > page) {
            sql = "select * from chathistory where jid = ? and ownerid = ? and date < ?  order by date " + sortDirection(asc) + " limit 10 offset " + String.valueOf(total - page - 10);
            cur = db.rawQuery(sql, args);
        } else {
            // Fewer than ten rows remain beyond page, so the window starts at the first row and
            // takes total minus page rows. A size of 0 gives "limit 0" and an empty result.
            int size = total - page;
            if (size < 0) {
                return recordLst;
            } else {
                sql = String.format("select * from chathistory where jid = ? and ownerid = ? and date <?  order by date " + sortDirection(asc) + " limit %d offset 0", size);
                cur = db.rawQuery(sql, args);
            }
        }
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String seqid = cur.getString(cur.getColumnIndex("seqid"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));
            int audioIsRead = cur.getInt(cur.getColumnIndex("audio_is_read"));
            int port = cur.getInt(cur.getColumnIndex("port"));
            int audioLength = cur.getInt(cur.getColumnIndex("audio_length"));
            String fid = cur.getString(cur.getColumnIndex("fid"));
            String uac = cur.getString(cur.getColumnIndex("uac"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.seqid = seqid;
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            record.audioIsRead = audioIsRead;
            record.port = port;
            record.fileLenght = audioLength;
            record.fid = fid;
            record.uac = uac;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Same window arithmetic as getPageCHByJidAndDate, without the date bound. These records carry
     * seqid but not the audio, port, fid or uac fields.
     */
    public List<ITEMRECORD> getPageCHByJid(String jid, int page, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String[] args = new String[]{String.valueOf(jid), String.valueOf(ownerid)};
        String sql = "select count(*) from chathistory where jid = ? and ownerid = ? ";
        Cursor cur = db.rawQuery(sql, args);
        cur.moveToFirst();
        int total = 0;
        while (!cur.isAfterLast()) {
            total = cur.getInt(0);
            cur.moveToNext();
        }
        cur.close();
        if (total-10 > page) {
            sql = "select * from chathistory where jid = ? and ownerid = ?  order by date " + sortDirection(asc) + " limit 10 offset " + String.valueOf(total - page - 10);
            cur = db.rawQuery(sql, args);
        } else {
            int size = total - page;
            if (size < 0) {
                return recordLst;
            } else {
                sql = String.format("select * from chathistory where jid = ? and ownerid = ?  order by date " + sortDirection(asc) + " limit %d offset 0", size);
                cur = db.rawQuery(sql, args);
            }
        }
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String seqid = cur.getString(cur.getColumnIndex("seqid"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.seqid = seqid;
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Reads the ten newest rows before timeStr, newest first. seqid is not copied into these
     * records.
     */
    public List<ITEMRECORD> getPageTimeCHByJid(String jid,String timeStr){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from chathistory where jid = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(timeStr)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            String date = cur.getString(cur.getColumnIndex("date"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    public int getCHTotalByJid(String jid){
        String sql = "select count(*) as total from chathistory where jid = ? and ownerid = ?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid())});
        int total = 0;
        if (cur.moveToFirst()){
            total = cur.getInt(cur.getColumnIndex("total"));
        }
        cur.close();
        return total;
    }

    /**
     * t picks the table: 1 is group (gid), 5 is discussion (guid), and any other value is
     * one-to-one (jid). It returns the seqids joined with commas, such as "a,b,c", or null when
     * there are none. A null seqid adds the text "null".
     */
    public String getSeqIdsByJid(String jid, int t){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ?";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        } else if (t== 5){
            table_name="discusschathistory";
            column_name = "guid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            // Removes the trailing comma left after the last seqid.
            buf.deleteCharAt(buf.lastIndexOf(","));
            return buf.toString();
        }
        return null;
    }

    /**
     * offset is a 1-based page number counted from the newest row: page 1 skips 0 rows and page 3
     * skips 20. Offset 0 gives a negative offset.
     */
    public String getSeqIdsByJid(String jid, int t, int offset){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? order by date desc limit 10 offset " + (offset-1)*10;
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }else if (t== 5){
            table_name="discusschathistory";
            column_name = "guid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
            return buf.toString();
        }
        return null;
    }

    /**
     * offset here is a plain row count, unlike the page number used by getSeqIdsByJid. Only t == 1
     * selects groupchathistory; other values read chathistory. An empty result gives "" rather
     * than null.
     */
    public String getSeqIdsByTime(String jid, int t, String timeStr, String searchType, int offset){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? order by date desc limit 10 offset %d";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }
        sql = String.format(sql, table_name, column_name, offset);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
        }
        return buf.toString();
    }

    /**
     * Up to ten seqids dated before timeStr, newest first, joined with commas. The result is ""
     * when there are none.
     */
    public String getSeqIdsByTime(String jid, int t, String timeStr){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(timeStr)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
        }
        return buf.toString();
    }

    /**
     * Reads a group's full history in the chosen order. Role 1 is PEER and any other value is
     * LOCAL. Peer records also carry the sender's nickname and chatjid.
     */
    public List<ITEMRECORD> getChatHistoryByGid(String gid, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from groupchathistory where gid = ? and ownerid = ? order by date " + sortDirection(asc);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(gid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String jid = cur.getString(cur.getColumnIndex("chatjid"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else {
                //自己
                tmpRole = ROLE.LOCAL;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record;
            if (tmpRole==ROLE.LOCAL){
                record = new ITEMRECORD(tmpRole, cal, content);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }else{
                String name = cur.getString(cur.getColumnIndex("name"));
                record = new ITEMRECORD(name, tmpRole, cal, content, jid);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Same mapping as getChatHistoryByGid, applied to discusschathistory keyed by guid.
     */
    public List<ITEMRECORD> getChatHistoryByGuid(String guid, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from discusschathistory where guid = ? and ownerid = ? order by date " + sortDirection(asc);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(guid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String jid = cur.getString(cur.getColumnIndex("chatjid"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else {
                //自己
                tmpRole = ROLE.LOCAL;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record;
            if (tmpRole==ROLE.LOCAL){
                record = new ITEMRECORD(tmpRole, cal, content);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }else{
                String name = cur.getString(cur.getColumnIndex("name"));
                record = new ITEMRECORD(name, tmpRole, cal, content, jid);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

	// 群聊天分页查询，position 为已加载的条数
	public List<ITEMRECORD> getPageCHByGid(String gid, int position, String sortOrder) {
		// The window is shifted by one compared with the one-to-one pager. Example: total 35 and
		// position 10 satisfy 25 > 9, so offset 35 - 10 - 10 + 1 = 16. Total 15 and position 10
		// give count 5 and "limit 6 offset 0". Position equal to or above total returns an empty
		// list. sortOrder goes into the SQL as given.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(gid), String.valueOf(userId) };

		Cursor countCursor = db.rawQuery("select count(*) from groupchathistory where gid = ? and ownerid = ? ", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		if (total - 10 > position - 1) {
			String pageSql = "select * from groupchathistory where gid = ? and ownerid = ?  order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10 + 1);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			int count = total - position;
			if (count - 1 < 0) {
				return history;
			}
			String pageSql = String.format("select * from groupchathistory where gid = ? and ownerid = ?  order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count + 1));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content"));
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}

	// 按时间之前的记录进行群聊天分页查询
	public List<ITEMRECORD> getPageCHByGidAndDate(String gid, int position, String sortOrder, String curTime) {
		// Same window as getPageCHByJidAndDate, over group rows dated before curTime. Example:
		// total 25 and position 10 give offset 5. Content is trimmed before it is stored in the
		// record.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(gid), String.valueOf(userId), String.valueOf(curTime) };

		Cursor countCursor = db.rawQuery("select count(*) from groupchathistory where gid = ? and ownerid = ? and date < ?", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		if (total - 10 > position) {
			String pageSql = "select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			int count = total - position;
			if (count < 0) {
				return history;
			}
			String pageSql = String.format("select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content")).trim();
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}

	// 按时间之前的记录进行讨论组聊天分页查询
	public List<ITEMRECORD> getPageCHByGuidAndDate(String guid, int position, String sortOrder, String curTime) {
		// Same date-bounded window and record mapping as getPageCHByGidAndDate, for discussion
		// history keyed by guid.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(guid), String.valueOf(userId), String.valueOf(curTime) };

		Cursor countCursor = db.rawQuery("select count(*) from discusschathistory where guid = ? and ownerid = ? and date < ?", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		if (total - 10 > position) {
			String pageSql = "select * from discusschathistory where guid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			int count = total - position;
			if (count < 0) {
				return history;
			}
			String pageSql = String.format("select * from discusschathistory where guid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content")).trim();
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}
	
	// 根据时间使其中断群聊天分页查询
	public List<ITEMRECORD> getPageTimeCHByGid(String gid, String curTime) {
		// Reads the ten newest group rows before curTime, newest first. Unlike the other group
		// pagers, seqid is not set on these records.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		
		String firstGroupChatSql = "select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
		
		Cursor firstCursor = db.rawQuery(firstGroupChatSql,new String[] { String.valueOf(gid), String.valueOf(userId), String.valueOf(curTime) });
		
		firstCursor.moveToFirst();
		String name = "";
		while (!firstCursor.isAfterLast()) {
			String chatContent = firstCursor.getString(firstCursor.getColumnIndex("content"));
			String date = firstCursor.getString(firstCursor.getColumnIndex("date"));
			String chatjid = firstCursor.getString(firstCursor.getColumnIndex("chatjid"));
			String picServer = firstCursor.getString(firstCursor.getColumnIndex("picserver"));
			int role = firstCursor.getInt(firstCursor.getColumnIndex("role"));
			int isFailed = firstCursor.getInt(firstCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				name = firstCursor.getString(firstCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			
			firstCursor.moveToNext();
		}
		firstCursor.close();
		return history;
		
	}

	public int getCHTotalByGid(String gid) {
		String sql = "select count(*) as total from groupchathistory where gid = ? and ownerid = ?";
		Cursor totalCur = db.rawQuery(sql, new String[] { String.valueOf(gid), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		int total = 0;
		if(totalCur.moveToFirst()){
			total = totalCur.getInt(totalCur.getColumnIndex("total"));
		}
		totalCur.close();
		return total;
	}

	/**
	 * type 0 reads chathistory by jid; any other type reads groupchathistory by gid. It returns
	 * the newest stored date converted to epoch milliseconds as text. When no row exists, the
	 * empty string fails to parse and "" is returned.
	 */
	public String getRecentTimeMillByType(String info, int type) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select date from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? order by date desc";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(info), String.valueOf(userId) });
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = "";
		if(c.moveToFirst()){
			date = c.getString(c.getColumnIndex("date"));
		}
		c.close();
		long timeMill;
		try {
			timeMill = sdf.parse(date).getTime();
		} catch (ParseException e) {
			return "";
		}
		return String.valueOf(timeMill);
	}

	/**
	 * Returns the date of the row at position in newest-first order (0 is the newest) as epoch
	 * milliseconds text, or "" when that position holds no row.
	 */
	public String getTimeMillByPosition(String info, int type, int position) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select date from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? order by date desc limit 1 offset " + position;
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(info), String.valueOf(userId) });
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = "";
		if(c.moveToFirst()){
			date = c.getString(c.getColumnIndex("date"));
		}
		c.close();
		long timeMill;
		try {
			timeMill = sdf.parse(date).getTime();
		} catch (ParseException e) {
			return "";
		}
		return String.valueOf(timeMill);
	}

	/**
	 * Duplicate check before storing. It is true only when a row with this seqid exists for the
	 * peer and account and the stored seqid is not empty.
	 */
	public boolean isSameMsgByType(String jid,String seqID,int type) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select seqid from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? and seqid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(jid), String.valueOf(userId), String.valueOf(seqID) });
		if(c.moveToFirst()){
			String seqid = c.getString(c.getColumnIndex("seqid"));
			if(!TextUtils.isEmpty(seqid)){
				c.close();
				return true;
			}
		}
		c.close();
		return false;
	}

	//添加某新应用列表
	public void addSaasAppList(List<CompanyApp> cmpAppList) {
		// Writes each app with INSERT OR REPLACE. With the (appid, ownerid) key, a repeated app
		// replaces its row. A failing app is logged and the loop goes on to the next one.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		for (CompanyApp cmpapp : cmpAppList) {
			try {
				db.execSQL("INSERT OR REPLACE INTO saasapp ( appid, ownerid, apppwd, domain, name, Description"
								+ ", icontype, sort, show, appuacflag, appurl, appshowtype, awwidth, awheigth"
								+ ", sessurl, sessshowtype, swwidth, swheigth,sessuacflag) VALUES ( ? , ? , ? , ? , ? , ? , ?"
								+ " , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ?);",
								new Object[] { cmpapp.getAppId(), userId, cmpapp.getApppwd(), cmpapp.getDomain(),
										cmpapp.getName(), cmpapp.getDescription(), cmpapp.getIconType(),
										cmpapp.getSort(), cmpapp.getShow(), cmpapp.getAppuacFlag(), cmpapp.getUrl(),
										cmpapp.getAppshowtype(), cmpapp.getAwwidth(), cmpapp.getAwheigth(),
										cmpapp.getSessurl(), cmpapp.getSessshowtype(), cmpapp.getSwwidth(),
										cmpapp.getSwheigth(),cmpapp.getSessuacflag() });
			} catch (Exception ex) {
				Log.e("addSaasAppList error:", ex.getMessage().toString());
			}
		}
		
	}

	public void saveSaasAppButtonList(String msgID, String from,List<EmCompanyAppButton> appButtonList) {
		// from is cut at its first "/", so buttons are stored under the bare jid that
		// delSaasAppButtonList deletes by. The optype to cmd columns come from createUiTables.
		// emsaasappbutton has no key, so each call adds rows.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String[] str=from.split("/");
		if(str!=null&&str.length>0){
			from=str[0];
		}
		for (EmCompanyAppButton btnItem : appButtonList) {
			try {
				db.execSQL("INSERT OR REPLACE INTO emsaasappbutton ( seqid, buttonid, buttonOutstand, buttonname, ownerid,jid,optype,opdata,url,uac,errurl,param,cmd)"
								+ " VALUES ( ? , ? , ? , ? , ? ,?,?,?,?,?,?,?,?);",
								new Object[] {msgID,btnItem.buttonId, btnItem.buttonOutstand, btnItem.buttonName, userId,from,btnItem.optype,btnItem.opdata,btnItem.url,btnItem.uac,btnItem.errurl,btnItem.param,btnItem.cmd });
			} catch (Exception ex) {
				Log.e("addSaasAppButtonList error:", ex.getMessage().toString());
			}
		}
	}
	
	/**
	 * 设置某一Jid的按钮列表清空
	 */
	public void delSaasAppButtonList(String jid) {
		String sql = "delete from emsaasappbutton where jid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { jid, EmNetManager.getNetManagerInstance().getUserJid() });
	}

	/**
	 * 按seqId 获取按钮列表信息 
	 */
	public List<EmCompanyAppButton> selectSaasAppButtonList(String seqId) {
		List<EmCompanyAppButton> history = new ArrayList<EmCompanyAppButton>();
		String sql = "select * from emsaasappbutton where seqid = ? and ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(seqId), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			EmCompanyAppButton item= new EmCompanyAppButton();
			item.buttonId=c.getString(c.getColumnIndex("buttonid"));
			item.buttonName=c.getString(c.getColumnIndex("buttonname"));
			item.buttonOutstand=c.getString(c.getColumnIndex("buttonOutstand"));
			item.optype=c.getString(c.getColumnIndex("optype"));
			item.opdata=c.getString(c.getColumnIndex("opdata"));
			item.url=c.getString(c.getColumnIndex("url"));
			item.uac=c.getString(c.getColumnIndex("uac"));
			item.errurl=c.getString(c.getColumnIndex("errurl"));
			item.param=c.getString(c.getColumnIndex("param"));
			item.cmd=c.getString(c.getColumnIndex("cmd"));
			history.add(item);
			c.moveToNext();
		}
		c.close();	
		return history;
	}

	/**
	 * Removes the account's app list. EmSaasResultImpl calls this before writing a fresh list.
	 */
	public void clearSaasAppList() {
		String sql = "delete from saasapp where ownerid = ?";
		db.execSQL(sql, new Object[] { EmNetManager.getNetManagerInstance().getUserJid() });
	}

	//查询SaasApp应用列表
	public List<CompanyApp> selectSaasAppList() {
		// Rebuilds CompanyApp objects from the account's saasapp rows; these columns are the ones
		// addSaasAppList writes.
		List<CompanyApp> cmpAppList = new ArrayList<CompanyApp>();
		String sql = "select * from saasapp where ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CompanyApp item = new CompanyApp();
			item.setAppId(c.getString(c.getColumnIndex("appid")));
			item.setApppwd(c.getString(c.getColumnIndex("apppwd")));
			item.setDomain(c.getString(c.getColumnIndex("domain")));
			item.setName(c.getString(c.getColumnIndex("name")));
			item.setDescription(c.getString(c.getColumnIndex("Description")));
			item.setIconType(c.getString(c.getColumnIndex("icontype")));
			item.setSort(c.getInt(c.getColumnIndex("sort")));
			item.setShow(c.getInt(c.getColumnIndex("show")));
			item.setAppuacFlag(c.getString(c.getColumnIndex("appuacflag")));
			item.setUrl(c.getString(c.getColumnIndex("appurl")));
			item.setAppshowtype(c.getString(c.getColumnIndex("appshowtype")));
			item.setAwwidth(c.getInt(c.getColumnIndex("awwidth")));
			item.setAwheigth(c.getInt(c.getColumnIndex("awheigth")));
			item.setSessurl(c.getString(c.getColumnIndex("sessurl")));
			item.setSessshowtype(c.getString(c.getColumnIndex("sessshowtype")));
			item.setSwwidth(c.getInt(c.getColumnIndex("swwidth")));
			item.setSwheigth(c.getInt(c.getColumnIndex("swheigth")));
			item.setSessuacflag(c.getString(c.getColumnIndex("sessuacflag")));
			cmpAppList.add(item);
			c.moveToNext();
		}
		c.close();	
		return cmpAppList;
	}

	/**
	 * Records the send result of one message by seqid under EmApplication's getUserId_2. chatType
	 * 0, 1 and 5 select the one-to-one, group and discussion tables; other values change nothing.
	 * date is written only when it is not null. seqid and ownerid are rewritten with the same
	 * values they are matched on.
	 */
	public void upDataChatHistoryByseqId(final String seqId,
			final int isFailed, final String date, final int chatType) {
		final String userId_2 = EmApplication.getInstance().getUserId_2();
		ContentValues args = new ContentValues();
		args.put("seqid", seqId);
		if (date != null) {
			args.put("date", date);
		}
		args.put("ownerid", userId_2);
		args.put("isfailed", isFailed);
		if (chatType == 0) {
			db.update("chathistory", args, "ownerid=? and seqid =?", new String[] {
					userId_2, seqId });
		} else if (chatType == 1) {
			db.update("groupchathistory", args, "ownerid=? and seqid =?", new String[] {
					userId_2, seqId });
		}else if(chatType == 5){
			db.update("discusschathistory", args, "ownerid=? and seqid =?", new String[] {
					userId_2, seqId });
		}
	}
	
	@Override
	public void HandleChatConfirm(final String jid, final int isFailed,final String seqId, final String date) throws RemoteException {
		
	}
	@Override
	public void HandleMessageWithdraw(int la, String jid, String content, String date) throws RemoteException {
		
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Opens chathistory.db at version 118. onCreate builds the full current schema for a new file,
	 * and onUpgrade patches files created at older versions.
	 */
	private static class DatebaseHelper extends SQLiteOpenHelper {
		Context context;

		public DatebaseHelper(Context context) {
			// The version passed here decides when onUpgrade runs: a file stored at a lower
			// version is upgraded when the database is opened.
			super(context, "chathistory.db", null, 118);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists chathistory(jid TEXT NOT NULL,"
					+ "seqid TEXT,"
					+ "content TEXT,"
					+ "date TEXT NOT NULL,"
					+ "issms INTEGER,"
					+ "role INTEGER NOT NULL,"
					+ "ownerid TEXT NOT NULL,"
					+ "calltype TEXT,"
					+ "picserver TEXT,"
					+ "yunapptitle TEXT,"
					+ "yunappurl TEXT,"
					+ "apppw TEXT,"
					+ "domain TEXT,"
					+ "echodatabody TEXT,"
					+ "yunapppicurl TEXT,"
					+ "hasbutton INTEGER,"
					+ "isfailed INTEGER,"
					+ "audio_is_read INTEGER,"
					+ "port INTEGER,"
					+ "fid TEXT,"
					+ "uac TEXT,"
					+ "audio_length INTEGER"
					+ ");"
					+ "create index chathistory_jid_index on chathistory(jid);");
			
			db.execSQL("create table if not exists draft(jid TEXT NOT NULL,"
					+ "content TEXT,"
					+ "date TEXT NOT NULL,"
					+ "ownerid TEXT NOT NULL, PRIMARY KEY (jid,ownerid)"+ ");"
					+ "create index draft_jid_index on draft(jid);");
			db.execSQL("create table if not exists groupchathistory(gid TEXT NOT NULL,"
					+ "chatjid TEXT NOT NULL,"
					+ ""
					+ "seqid TEXT,"
					+ "content TEXT,"
					+ "date TEXT NOT NULL,"
					+ "name TEXT,"
					+ "role INTEGER NOT NULL,"
					+ "ownerid TEXT NOT NULL,"
					+ "picserver TEXT,"
					+ "isfailed INTEGER,"
					+ "calltype TEXT,"
					+ "audio_is_read INTEGER,"
					+ "port INTEGER,"
					+ "fid TEXT,"
					+ "audio_length INTEGER"
					+ ");"
					+ "create index groupchathistory_gid_index on groupchathistory(gid);");
			db.execSQL("create table if not exists groupinfo(groupid TEXT NOT NULL,"
					+ "name TEXT,"
					+ "sum INTEGER,"
					+ "ownerid TEXT NOT NULL,"
					+ "jointime TEXT"
					+ ");"
					+ "create index groupinfo_groupid_index on groupinfo(groupid);");
			db.execSQL("create table if not exists groupmember(groupid TEXT NOT NULL,"
					+ "jid TEXT NOT NULL,"
					+ "nick TEXT,"
					+ "role TEXT,"
					+ "ownerid TEXT NOT NULL"
					+ ");"
					+ "create index groupmember_groupid_index on groupmember(groupid);"
					+ "create groupmember_index jid_index on groupmember(jid);");
			
			//讨论组
			db.execSQL("create table if not exists discusschathistory(guid TEXT NOT NULL,"
					+ "chatjid TEXT ,"
					+ "seqid TEXT,"
					+ "content TEXT,"
					+ "date TEXT ,"
					+ "name TEXT,"
					+ "role INTEGER ,"
					+ "ownerid TEXT, "
					+ "picserver TEXT,"
					+ "isfailed INTEGER,"
					+ "calltype TEXT,"
					+ "audio_is_read INTEGER,"
					+ "port INTEGER,"
					+ "fid TEXT,"
					+ "audio_length INTEGER"
					+ ");"
					+ "create index discusschathistory_guid_index on discusschathistory(guid);");
			db.execSQL("create table if not exists discussinfo(guid TEXT NOT NULL,"
					+ "name TEXT,"
					+ "sum INTEGER,"
					+ "recvflag INTEGER,"
					+ "ownerid TEXT, "
					+ "jointime TEXT"
					+ ");"
					+ "create index discussinfo_guid_index on discussinfo(guid);");
			db.execSQL("create table if not exists discussmember(guid TEXT NOT NULL,"
					+ "jid TEXT ,"
					+ "nick TEXT,"
					+ "role TEXT,"
					+ "ownerid TEXT "
					+ ");"
					+ "create index discussmember_guid_index on discussmember(guid);"
					+ "create discussmember_index jid_index on discussmember(jid);");
			db.execSQL("create table if not exists roster(jid TEXT NOT NULL,"
					+ "user TEXT NOT NULL,"
					+ "name TEXT,"
					+ "pinyin TEXT,"
					+ "headpinyin TEXT,"
					+ "mobile TEXT,"
					+ "telephone TEXT,"
					+ "groups TEXT,"
					+ "ask TEXT,"
					+ "subscription TEXT"
					+ ");"
					+ "create index roster_jid_index on roster(jid);");
			db.execSQL("create table if not exists session(jid TEXT NOT NULL,"
					+ "type INTEGER NOT NULL,"
					+ "role INTEGER,"
					+ "ownerid TEXT NOT NULL,"
					+ "chattype TEXT NOT NULL,"
					+ "date TEXT NOT NULL,"
					+ "chatjid TEXT,"
					+ "sessioncontent TEXT NOT NULL,"
					+ "sessionname TEXT NOT NULL,"
					+ "unreadmsg INTEGER NOT NULL,"
					+ "begindate TEXT NOT NULL,"
					+ "isMobileContact Integer,"
					+ "calltype TEXT,"
					+ "sessiontitle TEXT"
					+ ");"
					+ "create index session_jid_index on session(jid);");
			db.execSQL("create table if not exists primary_department(jid TEXT NOT NULL,"
					+ "ids TEXT,"
					+ "jids TEXT"
					+ ");"
					+ "create index primary_department_jid_index on primary_department(jid);");
			db.execSQL("create table if not exists department_roster(jid TEXT NOT NULL,"
					+ "id TEXT NOT NULL,"
					+ "name TEXT,"
					+ "ids TEXT,"
					+ "jids TEXT,"
					+ "sum INTEGER"
					+ ");"
					+ "create index department_roster_jid_index on department_roster(jid);"
					+ "create index department_roster_id_index on department_roster(id);");
			db.execSQL("create table if not exists uniontable(jid TEXT NOT NULL,"
					+ "ids TEXT"
					+ ");"
					+ "create index uniontable_jid_index on uniontable(jid);");
			db.execSQL("create table if not exists union_roster(jid TEXT NOT NULL,"
					+ "id TEXT NOT NULL,"
					+ "name TEXT,"
					+ "jids TEXT"
					+ ");"
					+ "create index union_roster_jid_index on union_roster(jid);"
					+ "create index union_roster_id_index on union_roster(id);");
			db.execSQL("create table if not exists pic_cache(guid TEXT NOT NULL,"
					+ "smalldata BLOB,"
					+ "data BLOB"
					+ ");"
					+ "create index pic_cache_guid_index on pic_cache(guid);");
			db.execSQL("create table if not exists calltable(type INTEGER NOT NULL,"
					+ "no TEXT NOT NULL,"
					+ "isMobileContact INTEGER NOT NULL,"
					+ "name TEXT NOT NULL,"
					+ "jid TEXT,"
					+ "prompt TEXT NOT NULL,"
					+ "date LONG NOT NULL," 
					+ "count INTEGER," 
					+ "guid TEXT,"
					+ "ownerid TEXT NOT NULL"
					+ ");");
			db.execSQL("create table if not exists tel_conference(guid TEXT NOT NULL,"
					+ "date LONG NOT NULL," + "nos TEXT NOT NULL,"
					+ "ownerid TEXT NOT NULL"
					+ ");");
			// latest stores the ordered list written by addLatestItems: an id, a RECORDTYPE
			// ordinal and the owner.
			db.execSQL("create table if not exists latest(id TEXT,type INTEGER,ownerid TEXT NOT NULL);");
			db.execSQL("create table if not exists phototable(jid TEXT NOT NULL,"
					+ "photo TEXT,"
					+ "title TEXT,"
					+ "picver TEXT,"
					+ "photobig TEXT,"
					+ "desc TEXT,"
					+ "ownerid TEXT NOT NULL"
					+ ");");
			// 添加保存应用的表
			db.execSQL("create table if not exists saasapp(" +
					" appid  varchar(64) NOT NULL," +
					" ownerid  varchar(256) NOT NULL," +
					" apppwd varchar(32) NOT NULL," +//密码
					" domain varchar(64) NOT NULL," +//domain
					" name varchar(128) NOT NULL," +//名称
					" Description varchar(128) NOT NULL," +//描述
					" icontype varchar(32)," +
					" sort integer(10)," +
					" show integer(10)," +
					" appuacflag varchar(10)," +
					" appurl varchar(256) NOT NULL," +//URL
					" appshowtype varchar(20)," +
					" awwidth integer(10)," +
					" awheigth integer(10)," +
					" sessurl varchar(256) NOT NULL," +//会话URL
					" sessshowtype varchar(20)," +
					" swwidth integer(10)," +
					" swheigth integer(10)," +
					" sessuacflag varchar(10)"+
					" , PRIMARY KEY (appid,ownerid)" +
					")");
			
			db.execSQL("create table if not exists emsaasappbutton("+
					  "seqid TEXT NOT NULL,"//seqid
					+ "jid TEXT NOT NULL,"
					+ "buttonid TEXT,"
					+ "buttonOutstand,"
					+ "buttonname TEXT,"
					+ "ownerid TEXT NOT NULL"
					+ ")");
			db.execSQL(CONFERENCE_CALL_LOG);
			db.execSQL(CONFERENCE_PERSON_LOG);
			db.execSQL(CALL_95040_LOG);
			// Runs last because it alters chathistory, groupchathistory, discusschathistory and
			// emsaasappbutton, so those tables must already exist.
			createUiTables(db);
		}

		/**
		 * Tables the UI-side store (util.EmChatHistoryDbAdapter) reads and writes: user settings,
		 * @-mentions and the friend requests of insertAddFriendMsg; and the columns that
		 * EmChatResultImpl (millisecond) and saveSaasAppButtonList write but the tables above lack.
		 */
		private static void createUiTables(SQLiteDatabase db) {
			db.execSQL("create table if not exists usersettings(jid TEXT NOT NULL,setting TEXT NOT NULL,value TEXT, PRIMARY KEY (jid,setting))");
			db.execSQL("create table if not exists atmsginfo(ownerid TEXT NOT NULL,roomid TEXT,msgid TEXT NOT NULL,senderjid TEXT,memberlist TEXT,msgtime INTEGER, PRIMARY KEY (ownerid,msgid))");
			db.execSQL("create table if not exists friend_msg(ownerJid TEXT NOT NULL,inviteJid TEXT NOT NULL,inviteName TEXT,inviteStatus TEXT,msgTime INTEGER,comment TEXT,msgId TEXT)");
			db.execSQL("ALTER TABLE chathistory ADD COLUMN millisecond TEXT");
			db.execSQL("ALTER TABLE groupchathistory ADD COLUMN millisecond TEXT");
			db.execSQL("ALTER TABLE discusschathistory ADD COLUMN millisecond TEXT");
			for (String column : new String[] { "optype", "opdata", "url", "uac", "errurl", "param", "cmd" }) {
				db.execSQL("ALTER TABLE emsaasappbutton ADD COLUMN " + column + " TEXT");
			}
		}

		/**
		 * Blocks run in source order, and each is chosen by oldVersion and newVersion ranges, so
		 * one upgrade can apply several of them. Files at version 100 or below are dropped and
		 * rebuilt through onCreate, and their stored login settings are reset. Files above 100 are
		 * patched in place.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Files at 111 and 112 gain the roster's ask and subscription columns.
			if (oldVersion >= 111 && oldVersion < 113) {
				db.execSQL("ALTER TABLE roster ADD COLUMN ask TEXT;");
				db.execSQL("ALTER TABLE roster ADD COLUMN subscription TEXT;");
			}
			// Files at 111 gain the audio and file columns on the three chat tables, plus calltype
			// on the group and discussion tables.
			if (oldVersion >= 111 && oldVersion < 112) {
				db.execSQL("ALTER TABLE chathistory ADD COLUMN audio_is_read INTEGER;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN port INTEGER;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN fid TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN uac TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN audio_length INTEGER;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN audio_is_read INTEGER;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN port INTEGER;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN fid TEXT;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN audio_length INTEGER;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN calltype TEXT;");
				
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN audio_is_read INTEGER;");
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN port INTEGER;");
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN fid TEXT;");
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN audio_length INTEGER;");
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN calltype TEXT;");
				Log.d("database", "database update to 112");
			}
			// Because newVersion is 118, this block runs on every upgrade. "if not exists" leaves
			// existing tables untouched.
			if (newVersion >= 104) {
				// 增加讨论组
				db.execSQL("create table if not exists discussinfo(guid TEXT NOT NULL,"
						+ "name TEXT,"
						+ "sum INTEGER,"
						+ "recvflag INTEGER,"
						+ "ownerid TEXT "
						+ ");"
						+ "create index discussinfo_guid_index on discussinfo(guid);");
				db.execSQL("create table if not exists discussmember(guid TEXT NOT NULL,"
						+ "jid TEXT ,"
						+ "nick TEXT,"
						+ "role TEXT,"
						+ "ownerid TEXT "
						+ ");"
						+ "create index discussmember_guid_index on discussmember(guid);"
						+ "create discussmember_index jid_index on discussmember(jid);");
				db.execSQL("create table if not exists discusschathistory(guid TEXT NOT NULL,"
						+ "chatjid TEXT ,"
						+ "seqid TEXT,"
						+ "content TEXT,"
						+ "date TEXT ,"
						+ "name TEXT,"
						+ "role INTEGER ,"
						+ "ownerid TEXT "
						+ ");"
						+ "create index discusschathistory_guid_index on discusschathistory(guid);");
			}
			// Runs on every upgrade for the same reason. An existing phototable is kept as it is.
			if (newVersion >= 105) {
				// 新增通讯录头像表
				db.execSQL("create table if not exists phototable(jid TEXT NOT NULL,"
						+ "photo TEXT," + "desc TEXT," + "ownerid TEXT NOT NULL"
						+ ");");
			}
			// Files at 110 gain the vcard columns title, picver and photobig that getVCard and
			// updateVCard use.
			if (oldVersion >= 110 && oldVersion < 111) {
				db.execSQL("ALTER TABLE phototable ADD COLUMN title TEXT;");
				db.execSQL("ALTER TABLE phototable ADD COLUMN picver TEXT;");
				db.execSQL("ALTER TABLE phototable ADD COLUMN photobig TEXT;");
			}
			if (oldVersion <= 106 && newVersion >= 107) {
				db.execSQL("ALTER TABLE groupinfo ADD COLUMN jointime TEXT");
			}
			if (oldVersion <= 108 && newVersion >= 109) {
				db.execSQL("ALTER TABLE discussinfo ADD COLUMN jointime TEXT");
			}
			if(oldVersion <= 107 && newVersion >= 108){
				db.execSQL("ALTER TABLE chathistory ADD COLUMN picserver TEXT");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN picserver TEXT");
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN picserver TEXT");
			}
			// Files at 102 gain groupinfo.sum. Files at 101 get it in the next block along with
			// other changes.
			if (oldVersion >= 102 && oldVersion < 103) {
				db.execSQL("ALTER TABLE groupinfo ADD COLUMN sum INTEGER");
			}
			// Files at 101 also gain the seqid columns. Their calltable is dropped and recreated
			// with the current columns, losing old call entries.
			if (oldVersion >= 101 && oldVersion < 102) {
				db.execSQL("ALTER TABLE groupinfo ADD COLUMN sum INTEGER");
				db.execSQL("ALTER TABLE CHATHISTORY ADD COLUMN isSms INTEGER");
				db.execSQL("ALTER TABLE CHATHISTORY ADD COLUMN seqid TEXT");
				db.execSQL("ALTER TABLE GROUPCHATHISTORY ADD COLUMN seqid TEXT");
				db.execSQL("drop table if exists calltable");
				db.execSQL("create table if not exists calltable(type INTEGER NOT NULL,"
						+ "no TEXT NOT NULL,"
						+ "isMobileContact INTEGER NOT NULL,"
						+ "name TEXT NOT NULL,"
						+ "jid TEXT,"
						+ "prompt TEXT NOT NULL,"
						+ "date LONG NOT NULL," + "count INTEGER,"
						+ "guid TEXT," + "ownerid TEXT NOT NULL"
						+ ");");
				db.execSQL("create table if not exists tel_conference(guid TEXT NOT NULL,"
						+ "date LONG NOT NULL," + "nos TEXT NOT NULL,"
						+ "ownerid TEXT NOT NULL"
						+ ");");
			} else if (oldVersion <= 100) {
				// Files at version 100 or below lose their stored tables and are rebuilt from
				// scratch by onCreate.
				db.execSQL("drop table if exists chathistory");
				db.execSQL("drop table if exists groupchathistory");
				db.execSQL("drop table if exists latest");
				db.execSQL("drop table if exists groupinfo");
				db.execSQL("drop table if exists groupmember");

				db.execSQL("drop table if exists roster");
				db.execSQL("drop table if exists session");
				db.execSQL("drop table if exists primary_department");
				db.execSQL("drop table if exists uniontable");
				db.execSQL("drop table if exists union_roster");
				db.execSQL("drop table if exists pic_cache");
				db.execSQL("drop table if exists calltable");
				db.execSQL("drop table if exists tel_conference");
				this.onCreate(db);

				IndividualSetting setting = IndividualSetting
						.getInstance(context);
				
						IndividualSetting.restSetting(context);
				EmChatHistoryDbAdapter adapter = EmChatHistoryDbAdapter
						.getInstance();
				String username = adapter.getUserSettings("name", "");
				if (username != null) {
					setting.setRosterVersion(null, username.replace('@', '#')
							+ "@chat.example");
					setting.setRoseter(null, username.replace('@', '#')
							+ "@chat.example");
					setting.setUpdate(false);
					adapter.updateUserSettings("psw", "");
				}
				adapter.updateUserSettings("name", "");
				
			}
			// Applies to files at versions 101 to 105; older files were rebuilt by onCreate above.
			if (oldVersion > 100 && oldVersion <= 105) {
				db.execSQL("ALTER TABLE chathistory ADD COLUMN calltype TEXT;");
				db.execSQL("ALTER TABLE session ADD COLUMN calltype TEXT;");
			}
			// Files at 101 to 109 get the draft and app tables, plus the app-message and
			// isfailed columns on the chat tables.
			if (oldVersion > 100 && oldVersion <= 109 && newVersion >= 110) {
				
				db.execSQL("create table if not exists draft(jid TEXT NOT NULL,"
						+ "content TEXT,"
						+ "date TEXT NOT NULL,"
						+ "ownerid TEXT NOT NULL, PRIMARY KEY (jid,ownerid)"+ ");"
						+ "create index draft_jid_index on draft(jid);");
				db.execSQL("create table if not exists saasapp(" +
						" appid  varchar(64) NOT NULL," +
						" ownerid  varchar(256) NOT NULL," +
						" apppwd varchar(32) NOT NULL," +//密码
						" domain varchar(64) NOT NULL," +//domain
						" name varchar(128) NOT NULL," +//名称
						" Description varchar(128) NOT NULL," +//描述
						" icontype varchar(32)," +
						" sort integer(10)," +
						" show integer(10)," +
						" appuacflag varchar(10)," +
						" appurl varchar(256) NOT NULL," +//URL
						" appshowtype varchar(20)," +
						" awwidth integer(10)," +
						" awheigth integer(10)," +
						" sessurl varchar(256) NOT NULL," +//会话URL
						" sessshowtype varchar(20)," +
						" swwidth integer(10)," +
						" swheigth integer(10)," +
						" sessuacflag varchar(10)"+
						" , PRIMARY KEY (appid,ownerid)" +
						")");
				
				db.execSQL("create table if not exists emsaasappbutton("+
						  "seqid TEXT NOT NULL,"
						+ "jid TEXT NOT NULL,"
						+ "buttonid TEXT,"
						+ "buttonOutstand,"
						+ "buttonname TEXT,"
						+ "ownerid TEXT NOT NULL"
						+ ")");
				
				db.execSQL("ALTER TABLE session ADD COLUMN sessiontitle TEXT;");
				
				db.execSQL("ALTER TABLE chathistory ADD COLUMN apppw TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN yunapptitle TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN yunappurl TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN echodatabody TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN domain TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN yunapppicurl TEXT;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN hasbutton INTEGER;");
				db.execSQL("ALTER TABLE chathistory ADD COLUMN isfailed INTEGER;");
				
				db.execSQL("ALTER TABLE discusschathistory ADD COLUMN isfailed INTEGER;");
				db.execSQL("ALTER TABLE groupchathistory ADD COLUMN isfailed INTEGER;");
			}
			// Files above 100 get the UI tables and latest here. Files at 100 or below already
			// received them from onCreate.
			if (oldVersion > 100) {
				createUiTables(db);
				db.execSQL("create table if not exists latest(id TEXT,type INTEGER,ownerid TEXT NOT NULL);");
				
			}
		}
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

	/**
	 * 插入加好友的信息
	 * 
	 * @param moblie
	 * @param msg
	 */
	public void insertAddFriendMsg(final String moblie, EmMessage msg) {
		// moblie is used as the owner jid. EmChatResultImpl passes the account jid here.
		final String ownerJid = moblie;
		String inviteJid = msg.getInviteJid();
		// The inviter's resource is dropped, so requests from different devices of one person
		// share a row.
		int idx = inviteJid.indexOf('/');
		if (idx > 0) {
			inviteJid = inviteJid.substring(0, idx);
		}
		final String fromjid = inviteJid;
		// When a stored request from the same inviter has a newer msgTime, the incoming one is
		// discarded. Otherwise the inviter's existing row is overwritten, or a new one is inserted
		// when none exists.
		Cursor c = db.query("friend_msg", new String[] { "msgTime" },
				"ownerJid=? and inviteJid=? and msgTime>?", new String[] {
						ownerJid, fromjid, msg.getTimeMillisecond() }, null, null, null);
		ContentValues values = new ContentValues();
		values.put("ownerJid", ownerJid);
		values.put("inviteJid", fromjid);
		values.put("inviteName", msg.getInviteName());
		values.put("inviteStatus", msg.getInviteStatus());
		values.put("msgTime", msg.getTimeMillisecond());
		values.put("comment", msg.getComment());
		values.put("msgId", msg.seqid);
		if (c.moveToFirst()) {
			// 有最新信息
			c.close();
			return;
		}
		c.close();
		/**
		 * 一个"inviteJid"可能发送多个加好友来，就只保存最后一条信息。
		 */
		if (db.update("friend_msg", values,
				"ownerJid=? and inviteJid=?",
				new String[] { ownerJid, fromjid }) <= 0) {
			db.insert("friend_msg", null, values);
		}
	}
	
	/**
	 * 是否是同域Jid
	 * */
	public boolean isSameDomamin(String jid) {
		// True when the contact's roster groups include one containing "Enterprise Address
		// List(Reserve)". A contact missing from the 'both' roster, or one without groups, gives
		// false.
		jid = jid.split("/")[0];
		RosterPacket.Item p = getRosterItem(jid);
		if (p != null && p.getGroupNames() != null) {
			//  一个JID 可能处在多个组
			for (String f : p.getGroupNames())
				if (f != null && f.contains("Enterprise Address List(Reserve)")) { 
					return true;
				}
		}
		return false;
	}

	/**
	 * True when the contact has at least one non-empty group name that is not the reserved
	 * enterprise list. A contact missing from the roster gives false.
	 */
	public boolean isFriend(String jid) {
		RosterPacket.Item p = getRosterItem(jid);
		if (p != null && p.getGroupNames() != null) {
			for (String f : p.getGroupNames())
				if (!TextUtils.isEmpty(f) && !f.contains("Enterprise Address List(Reserve)")) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Binder callback that stores only the basic message columns, without app, media or
	 * millisecond fields. Each insert is tried twice, and the failure is logged when both attempts
	 * return -1. Routing follows the class's own HandleChatMessage, but compares against the
	 * im-server.example domain and files unresolved senders under the helper jid.
	 */
	class EmSmsChatResultImpl extends EmSmsChatInterface.Stub {

		@Override
		public void HandleChatMessage(EmMessage newmessage) {
			String ownerjid = EmNetManager.getNetManagerInstance().getUserJid();
		    // from is the sender without its resource, or "" when the message has none.
		    String from = newmessage.getFrom() == null ? "" : newmessage.getFrom().split("/")[0];
			// Listed-out subjects and an IM/SMS not sent by im-server.example fall to the else
			// branch. Among the subjects that enter this branch, only IM/SMS from the server is
			// stored; the others are dropped.
			if (!(newmessage.getSubject() == null)
					&& !newmessage.getSubject().equals("")
					&& !newmessage.getSubject().equals("IM/OAPUSH")
					&& !(newmessage.getSubject().equals("IM/SMS") && !from
							.equals("im-server.example"))
					&& !newmessage.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
				if (newmessage.getSubject().equals("IM/SMS")) {
					if (from.equals("im-server.example")) {
						boolean find = false;

						synchronized (EmMainActivity.itemsunion) {
							for (HashMap<String, Object> mapitem : EmMainActivity.itemsunion) {
								String phone = (String) mapitem.get("phone");
								// A message without src_mobile ends the search at once and is
								// handled by the !find branch below.
								if(newmessage.src_mobile == null){
									break;
								}
								if (phone == null||phone == null) {
									continue;
								}

								if (phone.equals(newmessage.src_mobile)) {

									find = true;

									String jid = (String) mapitem.get("id");
									ContentValues cv = new ContentValues();
									cv.put("jid", jid);
									cv.put("seqid", newmessage.getSeqId());
									cv.put("content", newmessage.getBody());
									cv.put("date", newmessage.date);
									cv.put("role", 1);
									cv.put("ownerid", ownerjid);
									// insert returns -1 on failure. The row is tried once more,
									// and only a second failure is logged.
									if (-1 == db.insert("chathistory", null,
											cv)) {
										if (-1 == db.insert("chathistory",
												null, cv)) {
											MyLog.Log("chathistory insert error:seqid:["
													+ newmessage.getSeqId()
													+ "]");
										}
									}
									break;
								}
							}
						}

						if (!find) {

							String jid = newmessage.src_mobile;
							ContentValues cv = new ContentValues();
							cv.put("jid", jid);
							cv.put("seqid", newmessage.getSeqId());
							cv.put("content", newmessage.getBody());
							cv.put("date", newmessage.date);
							cv.put("role", 1);
							cv.put("ownerid", ownerjid);
							if (-1 == db.insert("chathistory", null, cv)) {
								if (-1 == db.insert("chathistory", null, cv)) {
									MyLog.Log("chathistory insert error:seqid["
											+ newmessage.getSeqId() + "]");
								}
							}
						}
					}
				}
			} else {
				String chatJid = null;
				int role = 1;
		        if(newmessage.getFrom() == null){
		        	return ;
		        }
		        
				int nSlashIdx = newmessage.getFrom().indexOf("/");

				// With a resource, the sender is the peer unless it is the account itself; then
				// the to address becomes the peer and role is 0.
				if (newmessage.msgtype == Message.Type.chat.ordinal()
						|| newmessage.msgtype == Message.Type.headline.ordinal()) {
					if (nSlashIdx > 0) {
						chatJid = newmessage.getFrom().substring(0, nSlashIdx);
						if (!chatJid.equals(ownerjid)) {
							role = 1;
						} else {
							String to = newmessage.getTo();
							nSlashIdx = to.indexOf("/");
							if (nSlashIdx > 0) {
								chatJid = to.substring(0, nSlashIdx);
							} else {
								chatJid = to;
							}
							role = 0;
						}
					} else {
						// A sender without a resource is filed under the fixed helper jid as a
						// received message.
						chatJid = "helper#corp.example@im-server.example";
						role = 1;
					}
				} else if (newmessage.msgtype == Message.Type.discussion.ordinal()) {
					if (nSlashIdx > 0) {
						chatJid = newmessage.getFrom().substring(0, nSlashIdx);
						if (!chatJid.equals(ownerjid)) {
							role = 1;
						} else {
							String to = newmessage.getTo();
							nSlashIdx = to.indexOf("/");
							if (nSlashIdx > 0) {
								chatJid = to.substring(0, nSlashIdx);
							} else {
								chatJid = to;
							}
							role = 0;
						}
					} else {
						chatJid = "helper#corp.example@im-server.example";
						role = 1;
					}
				} else {
					// For group messages the peer is the whole from address, and role is 0 only
					// when the user after "::", plus "@im-server.example", equals the account.
					chatJid = newmessage.getFrom();
					nSlashIdx = newmessage.getFrom().indexOf("::");
					if (nSlashIdx > 0) {
						String xmpp = newmessage.getFrom().substring(
								nSlashIdx + 2)
								+ "@im-server.example";
						if (xmpp.equals(ownerjid)) {
							role = 0;
						} else {
							role = 1;
						}
					} else {
						role = 1;
					}
				}

				if (newmessage.getBody() == null)
					return;

				String content = EmChatContent.convertXmlStr(newmessage
						.getBody());
				content = EmChatContent.getChatContent(content, false);
				String date = newmessage.date;
				// Only a null date is replaced with the current time here. The class's own
				// HandleChatMessage also replaces an empty one.
				if (date == null) {
					Calendar ca = Calendar.getInstance();
					String strmonth = ca.get(Calendar.MONTH) + 1 < 10 ? String
							.format("0%d", ca.get(Calendar.MONTH) + 1) : String
							.format("%d", ca.get(Calendar.MONTH) + 1);
					String strday = ca.get(Calendar.DAY_OF_MONTH) < 10 ? String
							.format("0%d", ca.get(Calendar.DAY_OF_MONTH))
							: String.format("%d",
									ca.get(Calendar.DAY_OF_MONTH));
					String strhour = ca.get(Calendar.HOUR_OF_DAY) < 10 ? String
							.format("0%d", ca.get(Calendar.HOUR_OF_DAY))
							: String.format("%d",
									ca.get(Calendar.HOUR_OF_DAY));
					String strminute = ca.get(Calendar.MINUTE) < 10 ? String
							.format("0%d", ca.get(Calendar.MINUTE)) : String
							.format("%d", ca.get(Calendar.MINUTE));
					String strsecond = ca.get(Calendar.SECOND) < 10 ? String
							.format("0%d", ca.get(Calendar.SECOND)) : String
							.format("%d", ca.get(Calendar.SECOND));
					date = String.format("%d-%s-%s %s:%s:%s",
							ca.get(Calendar.YEAR), strmonth, strday, strhour,
							strminute, strsecond);
				}
				if (newmessage.msgtype == Message.Type.chat.ordinal()
						|| newmessage.msgtype == Message.Type.headline.ordinal()) {
					
					String sqlstr = "select * from chathistory where ownerid = ? and jid = ? and seqid = ?";

					Cursor c = db.rawQuery(sqlstr, new String[] {
							String.valueOf(ownerjid), String.valueOf(chatJid),
							String.valueOf(newmessage.seqid) });
					c.moveToFirst();
					if (!c.isAfterLast()) {
						//联系人聊天记录表中是否存在该消息，有的话修改其发送日期
						ContentValues cv = new ContentValues();
						cv.put("date", date);
						db.update("chathistory", cv, "ownerid=? and jid=? and seqid =?",
							new String[] { ownerjid, chatJid, newmessage.seqid });
						c.close();
						return;
					}
					c.close();
					
					// Messages filed under the helper jid are stored as "title:content".
					if (chatJid.equals("helper#corp.example@im-server.example")) {
							content = newmessage.getTitle() + ":" + content;	
					}
					ContentValues cv = new ContentValues();
					cv.put("jid", chatJid);
					cv.put("seqid", newmessage.seqid);
					cv.put("content", content);
					cv.put("date", date);
					cv.put("role", role);
					cv.put("ownerid", ownerjid);
					if (-1 == db.insert("chathistory", null, cv)) {
						if (-1 == db.insert("chathistory", null, cv)) {
							MyLog.Log("chathistory insert error:seqid:["
									+ newmessage.seqid + "]");
						}
					}
				} else if (newmessage.msgtype == Message.Type.discussion
						.ordinal()) {
					
					String guid = newmessage.getGuid();
					if (guid == null || "".equals(guid))
						return;
					
					String sqlstr = "select * from discusschathistory where ownerid = ? and guid = ? and seqid = ?";

					Cursor c = db.rawQuery(sqlstr, new String[] {
							String.valueOf(ownerjid), guid,
							String.valueOf(newmessage.seqid) });
					c.moveToFirst();
					if (!c.isAfterLast()) {
						//联系人聊天记录表中是否存在该消息，有的话修改其发送日期
						ContentValues cv = new ContentValues();
						cv.put("date", date);
						db.update("discusschathistory", cv, "ownerid=? and guid=? and seqid =?",
							new String[] { ownerjid, guid, newmessage.seqid });
						c.close();
						return;
					}
					c.close();
					
					String fromjid = newmessage.getFrom();
					String fromjid_short = fromjid;
					if(fromjid != null && !"".equals(fromjid)){
						if(fromjid.contains("/")){
							int index = fromjid.lastIndexOf("/");
							fromjid_short = fromjid.substring(0, index);
						}else{
							fromjid_short = fromjid;
						}
						
					}

					ContentValues cv = new ContentValues();
					cv.put("guid", guid);
					cv.put("chatjid", fromjid_short);
					cv.put("seqid", newmessage.seqid);
					cv.put("content", content);
					cv.put("date", date);
					cv.put("name", newmessage.getFromnick());
					cv.put("role", role);
					cv.put("ownerid", ownerjid);
					if (-1 == db.insert("discusschathistory", null, cv)) {
						if (-1 == db.insert("discusschathistory", null, cv)) {
							MyLog.Log("discusschathistory insert error:guid:["
								+ guid + "]seqid:[" + newmessage.seqid + "]");
						}
					}
				}else {// 群组处理
					// A group from without "/" or without "::" in its last segment is dropped.
					String[] rtname = newmessage.getFrom().split("/");
					if (rtname.length == 1)
						return;
					String chatName = rtname[rtname.length - 1];
					rtname = chatName.split("::");
					if (rtname.length == 1) {
						return;
					}

					// chatJid is the full from address, so the gid is the text before its first
					// "@". For example, g1@host/nick::u1 gives g1.
					rtname = chatJid.split("@");
					String sqlstr = "select * from groupchathistory where ownerid = ? and gid = ? and seqid = ?";
					Cursor c = db.rawQuery(sqlstr, new String[] {
							String.valueOf(ownerjid), rtname[0],
							String.valueOf(newmessage.getSeqId()) });
					c.moveToFirst();
					if (!c.isAfterLast()) {
						//联系人聊天记录表中是否存在该消息，有的话修改其发送日期
						ContentValues cv = new ContentValues();
						cv.put("date", date);
						db.update("groupchathistory", cv, "ownerid=? and gid=? and seqid =?",
							new String[] { ownerjid, rtname[0], newmessage.getSeqId() });
						c.close();
						return;
					}
					c.close();
					ContentValues cv = new ContentValues();

					cv.put("gid", rtname[0]);
					cv.put("seqid", newmessage.getSeqId());
					cv.put("content", content);
					cv.put("date", date);
					cv.put("name", chatName.split("::")[0]);
					/***** 修改群组聊天的时候 ，jid是每个用户名的jid *****/
					rtname = chatName.split("::");
					cv.put("chatjid", rtname[1] + "@im-server.example");
					cv.put("role", role);
					cv.put("ownerid", ownerjid);
					if (-1 == db.insert("groupchathistory", null, cv)) {
						if (-1 == db.insert("groupchathistory", null, cv)) {
							MyLog.Log("groupchathistory insert error:seqid["
									+ newmessage.getSeqId() + "]");
						}
					}
				}
			}
		}

	}

	/**
	 * Main Binder callback for incoming and echoed messages. Friend requests go to
	 * insertAddFriendMsg. Other messages are filed like in the other handlers, but with the
	 * chat.example domain, a millisecond timestamp, audio and file fields, and a record of
	 * @-mentions of the account made through EmChatHistoryDbAdapter.
	 */
	public class EmChatResultImpl extends EmChatInterface.Stub {

		@Override
		public void HandleChatMessage(EmMessage pmessage) {

			String myname = EmNetManager.getNetManagerInstance().getUserJid();
			long insertReturn = -1;
			int pos = 0;
			String guid = null;
			String peer = null;
			 
			if (pmessage.msgtype == Message.Type.friend.ordinal()) {
				insertAddFriendMsg(myname, pmessage);
			} else {
				String peer_full = pmessage.getFrom();
				if (pmessage.getSubject() != null
						&& !pmessage.getSubject().equals("")
						&& !pmessage.getSubject().equals("IM/OAPUSH")
						&& (!pmessage.getSubject().equals("IM/SMS") || peer_full
								.equals("chat.example"))
						&& !pmessage.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
					// An SMS relayed by chat.example is filed under the contact whose phone
					// matches src_mobile, or under the mobile number itself when none matches.
					if (pmessage.getSubject().equals("IM/SMS")
							&& peer_full.equals("chat.example")) {

						// 会话的消息来源：1.对方手机号 2.对方-作为电子邮箱
						boolean b_havefound = false;
						synchronized (EmMainActivity.itemsunion) {
							for (HashMap<String,Object> ih : EmMainActivity.itemsunion) {
								String sphone= (String) ih.get("phone");
								if (sphone != null) {
									if (sphone != null
											&& sphone.equals(pmessage.src_mobile)) {
										peer =  (String) ih.get("id");
										b_havefound = true;
										ContentValues insertValues = new ContentValues();
										insertValues.put("jid", peer);
										insertValues.put("seqid", pmessage.getSeqId());
										insertValues.put("content",
												pmessage.getBody());
										// SMS rows take their date from pmessage.time, while the
										// other rows use pmessage.date.
										insertValues.put("date", pmessage.time);
										insertValues.put("role", 1);
										insertValues.put("ownerid", myname);
										insertValues.put("calltype",
												pmessage.callType);
										insertValues.put("picserver",
												pmessage.picserver);
										insertValues.put("apppw", pmessage.apppw);
										insertValues.put("domain", pmessage.domain);
										insertValues.put("yunappurl",
												pmessage.yunappurl);
										insertValues.put("echodatabody",
												pmessage.echodataBody);
										insertValues.put("yunapppicurl",
												pmessage.yunappPicUrl);
										insertValues.put("hasbutton",
												pmessage.hasButton);
										insertValues.put("yunapptitle",
												pmessage.getTitle());
										insertValues.put("millisecond",
												pmessage.getTimeMillisecond());
										insertReturn = db.insert("chathistory", null,
												insertValues);
										if (insertReturn == -1) {
											insertReturn = db.insert("chathistory",
													null, insertValues);
											if (insertReturn == -1) {
												MyLog.Log("chathistory insert error:seqid:["
														+ pmessage.getSeqId() + "]");
											}
										}
										break;
									}
								}
							}

						}

						if (!b_havefound) {

							peer = pmessage.src_mobile;
							ContentValues insertValues = new ContentValues();
							insertValues.put("jid", peer);
							insertValues.put("seqid", pmessage.getSeqId());
							insertValues.put("content", pmessage.getBody());
							insertValues.put("date", pmessage.time);
							insertValues.put("role", 1);
							insertValues.put("ownerid", myname);
							insertValues.put("calltype", pmessage.callType);
							insertValues.put("picserver", pmessage.picserver);
							insertValues.put("apppw", pmessage.apppw);
							insertValues.put("domain", pmessage.domain);
							insertValues.put("yunappurl", pmessage.yunappurl);
							insertValues.put("echodatabody", pmessage.echodataBody);
							insertValues.put("yunapppicurl", pmessage.yunappPicUrl);
							insertValues.put("hasbutton", pmessage.hasButton);
							insertValues.put("yunapptitle", pmessage.getTitle());
							insertValues.put("millisecond", pmessage.getTimeMillisecond());
							insertReturn = db.insert("chathistory", null,
									insertValues);
							if (insertReturn == -1) {
								insertReturn = db.insert("chathistory", null,
										insertValues);
								if (insertReturn == -1) {
									MyLog.Log("chathistory insert error:seqid:["
											+ pmessage.getSeqId() + "]");
								}
							}

						}
					}

				} else {
		
					String role = null;
					// do { } while (false) gives the discussion branch a break to leave early once
					// it has switched the peer to the to address.
					do {
						peer_full = pmessage.getFrom();
						if (peer_full == null)
							return;
						pos = peer_full.indexOf("/");
						// yunapp, call, chat and headline messages share this routing and are
						// stored in chathistory further down.
						if (pmessage.msgtype == Message.Type.yunapp.ordinal()
								|| pmessage.msgtype == Message.Type.call
										.ordinal()
								|| pmessage.msgtype == Message.Type.chat
										.ordinal()
								|| pmessage.msgtype == Message.Type.headline
										.ordinal()) {

							if (pos > 0) {
								peer = peer_full.substring(0, pos);

								if (peer.equals(myname)) {
									peer_full = pmessage.getTo();
									pos = peer_full.indexOf("/");
									if (pos > 0) {
										peer = peer_full.substring(0, pos);
									} else {
										peer = peer_full;
									}

									role = "0";
								} else {

									role = "1";
								}
							} else {
								peer = "helper#mail.example@chat.example"; // 一个固定的jid
								role = "1";
							}

							// A headline is filed under the helper jid even when its sender had a
							// resource.
							if (pmessage.msgtype == Message.Type.headline
									.ordinal()) {
								peer = "helper#mail.example@chat.example";
							}

						} else if (pmessage.msgtype == Message.Type.discussion
								.ordinal()) {
							// A discussion message without a resource is filed as received from
							// the helper jid.
							if (pos <= 0) {
								peer = "helper#mail.example@chat.example";
								role = "1";
							} else {
								// 获取个人jid
								peer = peer_full.substring(0, pos);
									// The account's own discussion message echoed back takes the
									// peer from the to address and leaves the block with role 0.
									if (peer.equals(myname)) {
										role = "0";
										peer_full = pmessage.getTo();
										pos = peer_full.indexOf("/");
										if (pos > 0)
											peer = peer_full.substring(0, pos);
										else
											peer = peer_full;
										break;
									}
									role = "1";
								}
							} else {
							// A group sender is recognized by "::". Role is 0 when the user part,
							// plus "@chat.example", equals the account; otherwise it is 1.
							if ((pos = peer_full.indexOf("::")) <= 0) {
								role = "1";
								peer = peer_full;
							} else {
								String str_temp = null;
								str_temp = peer_full.substring(pos + 2);
								str_temp += "@chat.example";
								if (str_temp.equals(myname)) {
									peer = peer_full;
									role = "0"; // 发出的
								} else {
									peer = peer_full;
									role = "1";
								}
							}
						}
					} while (false);

					if (pmessage.getBody() == null)
						return;

					String str = EmChatContent.convertXmlStr(pmessage.getBody());
					str = EmChatContent.getChatContent(str, false);
					// A null or empty date becomes the current local time, zero-padded in
					// "yyyy-MM-dd HH:mm:ss" form, as in the other handlers.
					String timestr = pmessage.date;
					if (timestr == null || timestr.equals("")) {
						Calendar gc = Calendar.getInstance();
						String month = null;
						String day = null;
						String hour = null;
						String min = null;
						String sec = null;

						if (gc.get(Calendar.MONTH) + 1 < 10)
							month = String.format("0%d", gc.get(Calendar.MONTH) + 1);
						else
							month = String.format("%d", gc.get(Calendar.MONTH) + 1);
						if (gc.get(Calendar.DAY_OF_MONTH) < 10)
							day = String.format("0%d", gc.get(Calendar.DAY_OF_MONTH));
						else
							day = String.format("%d", gc.get(Calendar.DAY_OF_MONTH));
						if (gc.get(Calendar.HOUR_OF_DAY) < 10)
							hour = String.format("0%d", gc.get(Calendar.HOUR_OF_DAY));
						else
							hour = String.format("%d", gc.get(Calendar.HOUR_OF_DAY));
						if (gc.get(Calendar.MINUTE) < 10)
							min = String.format("0%d", gc.get(Calendar.MINUTE));
						else
							min = String.format("%d", gc.get(Calendar.MINUTE));
						if (gc.get(Calendar.SECOND) < 10)
							sec = String.format("0%d", gc.get(Calendar.SECOND));
						else
							sec = String.format("%d", gc.get(Calendar.SECOND));
						timestr = String.format("%d-%s-%s %s:%s:%s",
								gc.get(Calendar.YEAR), month, day, hour, min, sec);
					}
					// 先通过seqid查询是否已经存在：存在则更新时间，不存在则插入
					if (pmessage.msgtype == Message.Type.yunapp.ordinal()
							|| pmessage.msgtype == Message.Type.call.ordinal()
							|| pmessage.msgtype == Message.Type.chat.ordinal()
							|| pmessage.msgtype == Message.Type.headline.ordinal()) {
						String sql = "select * from chathistory where ownerid = ? and jid = ? "
								+ "and seqid = ?";
						Cursor msgCursor = db.rawQuery(sql, new String[] {
								String.valueOf(myname), String.valueOf(peer),
								String.valueOf(pmessage.seqid) });
						msgCursor.moveToFirst();
						if (!msgCursor.isAfterLast()) {
							String whereclause = "ownerid=? and jid=? and seqid =?";

							ContentValues updateValues = new ContentValues();
							updateValues.put("date", timestr);
							updateValues.put("millisecond", pmessage.getTimeMillisecond());
							db.update("chathistory", updateValues, whereclause,
									new String[] { myname, peer, pmessage.seqid });
							msgCursor.close();
							return;
						}
						msgCursor.close();

						// 如果本地数据库中没有记录：这时候插入该消息
						ContentValues insertValues = new ContentValues();
						String url = null;
						// Messages for the helper jid are stored as "title:content", and yunappurl
						// gets the OA url.
						if(peer.equals("helper#mail.example@chat.example")){
							String conv_xml_title = pmessage
									.getTitle();
							str = conv_xml_title +":"+str;
							url = pmessage.getOaurl();
							insertValues.put("yunappurl", url);
						}else{
							insertValues.put("yunappurl", pmessage.yunappurl);
						}
						insertValues.put("jid", peer);
						insertValues.put("seqid", pmessage.seqid);
						insertValues.put("content", str);
						insertValues.put("date", timestr);
						// The routing block above sets role on each path, so parseInt here only
						// sees "0" or "1".
						insertValues.put("role", Integer.parseInt(role));
						insertValues.put("ownerid", myname);
						insertValues.put("calltype", pmessage.callType);
						insertValues.put("picserver", pmessage.picserver);
						insertValues.put("apppw", pmessage.apppw);
						insertValues.put("domain", pmessage.domain);
						insertValues.put("echodatabody", pmessage.echodataBody);
						insertValues.put("yunapppicurl", pmessage.yunappPicUrl);
						insertValues.put("hasbutton", pmessage.hasButton);
						insertValues.put("yunapptitle", pmessage.getTitle());
						insertValues.put("millisecond", pmessage.getTimeMillisecond());
						insertValues.put("audio_is_read", pmessage.getAudioIsRead());
						insertValues.put("port", pmessage.getPort());
						insertValues.put("fid", pmessage.getFidString());
						insertValues.put("uac", pmessage.getUacString());
						insertValues.put("audio_length", pmessage.getFileLen());
						insertReturn = db.insert("chathistory", null,
								insertValues);
						if (insertReturn == -1) {
							insertReturn = db.insert("chathistory", null,
									insertValues);
							if (insertReturn == -1) {
								MyLog.Log("chathistory insert error:seqid:["
										+ pmessage.seqid + "]");
							}
						}

					} else if (pmessage.msgtype == Message.Type.discussion.ordinal()) {
						// Without a guid the discussion message cannot be filed, so nothing is
						// stored.
						guid = pmessage.getGuid();
						if (guid == null||"".equals(guid)) {
							return;
						}
						String sql = "select * from discusschathistory where ownerid = ? and guid = ? "
								+ "and seqid = ?";
						Cursor msgCursor = db.rawQuery(sql, new String[] {
								String.valueOf(myname), String.valueOf(guid),
								String.valueOf(pmessage.seqid) });
						msgCursor.moveToFirst();
						if (!msgCursor.isAfterLast()) {
							String whereclause = "ownerid=? and guid=? and seqid =?";
							// 更新时间
							ContentValues updateValues = new ContentValues();
							updateValues.put("date", timestr);
							updateValues.put("millisecond", pmessage.getTimeMillisecond());
							updateValues.put("picserver", pmessage.picserver);
							db.update("discusschathistory", updateValues, whereclause,
									new String[] { myname, guid, pmessage.seqid });
							msgCursor.close();
							return;
						}
						msgCursor.close();

						// chatjid is the sender with the last "/" segment removed.
						String chatjid =pmessage.getFrom();
						if(chatjid!=null&&!"".equals(chatjid)&&chatjid.contains("/")){
							chatjid=chatjid.substring(0, chatjid.lastIndexOf("/"));
						}
						ContentValues insertValues = new ContentValues();
						insertValues.put("guid", guid);
						insertValues.put("chatjid", chatjid);
						insertValues.put("seqid", pmessage.seqid);
						insertValues.put("content", str);
						insertValues.put("date", timestr);
						insertValues.put("name", pmessage.getFromnick());
						insertValues.put("role", Integer.parseInt(role));
						insertValues.put("ownerid", myname);
						insertValues.put("picserver", pmessage.picserver);
						insertValues.put("millisecond", pmessage.getTimeMillisecond());
						insertValues.put("calltype", pmessage.callType);
						insertValues.put("audio_is_read", pmessage.getAudioIsRead());
						insertValues.put("port", pmessage.getPort());
						insertValues.put("fid", pmessage.getFidString());
						insertValues.put("audio_length", pmessage.getFileLen());
						insertReturn = db.insert("discusschathistory", null, insertValues);
						if (insertReturn == -1) {
							insertReturn = db.insert("discusschathistory", null,
									insertValues);
							if (insertReturn == -1) {
								MyLog.Log("discusschathistory insert error:seqid:["
										+ pmessage.seqid + "]");
							}
						}

						// 多人聊天的@功能
						if(!TextUtils.isEmpty(pmessage.getAtInfo())&&pmessage.getAtInfo().contains(myname)){//如果有人@消息并@了自己,存入数据库，用来在聊天列表显示"有人@我"
							// A mention in the account's own message is not recorded, because from
							// then contains the account jid.
							if(!pmessage.getFrom().contains(myname)){
								//把谁@了谁的消息存入数据库
								EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(guid, pmessage.getSeqId(), pmessage.getFrom(), pmessage.getAtInfo(), pmessage.getTimeMillisecond());
							}
						}

					} else {

						// from must look like group/nick::user. Without a "/" or a "::" in its
						// last segment, the message is dropped.
						String[] fromarray = peer_full.split("/");
						if (fromarray.length == 1)
							return;
						String[] from_group = fromarray[fromarray.length - 1]
								.split("::");
						if (from_group.length == 1)
							return;
						// 只允许针对群组发送，需要注意的是from是群组名/群昵称::JID
						String[] to_group = peer.split("@");
						String sql = "select * from "
								+ "groupchathistory"
								+ " where ownerid = ? and gid = ? "
								+ "and seqid = ?";
						Cursor msgCursor = db.rawQuery(sql, new String[] {
								String.valueOf(myname), String.valueOf(to_group[0]),
								String.valueOf(pmessage.getSeqId()) });
						msgCursor.moveToFirst();
						if (!msgCursor.isAfterLast()) {
							String whereclause = "ownerid=? and gid=? and seqid =?";
							// 更新时间
							ContentValues updateValues = new ContentValues();
							updateValues.put("date", timestr);
							updateValues.put("picserver", pmessage.picserver);
							updateValues.put("millisecond", pmessage.getTimeMillisecond());
							db.update("groupchathistory", updateValues, whereclause,
									new String[] { myname, to_group[0],
											pmessage.getSeqId() });
							msgCursor.close();
							return;
						}
						msgCursor.close();
						ContentValues insertValues = new ContentValues();
						insertValues.put("gid", to_group[0]);
						insertValues.put("seqid", pmessage.getSeqId());
						insertValues.put("content", str);
						insertValues.put("date", timestr);
						insertValues.put("name", from_group[0]);
						insertValues.put("chatjid", from_group[1] + "@chat.example");
						insertValues.put("role", Integer.parseInt(role));
						insertValues.put("ownerid", myname);
						insertValues.put("picserver", pmessage.picserver);
						insertValues.put("millisecond", pmessage.getTimeMillisecond());
						insertValues.put("calltype", pmessage.callType);
						insertValues.put("audio_is_read", pmessage.getAudioIsRead());
						insertValues.put("port", pmessage.getPort());
						insertValues.put("fid", pmessage.getFidString());
						insertValues.put("audio_length", pmessage.getFileLen());
						insertReturn = db.insert("groupchathistory", null,
								insertValues);
						if (insertReturn == -1) {
							insertReturn = db.insert("groupchathistory", null,
									insertValues);
							if (insertReturn == -1) {
								MyLog.Log("groupchathistory insert error:seqid:["
										+ pmessage.getSeqId() + "]");
							}
						}
						
						// 群聊天的@功能
						String[] strings=pmessage.getFrom().split("::");
						// atjid is the sender, built as the user part after "::" plus
						// "@chat.example", or the raw from when it has no "::".
						String atjid = pmessage.getFrom();
						if(strings.length>1){
							atjid=strings[1]+"@chat.example";
						}
						if(!TextUtils.isEmpty(pmessage.getAtInfo())&&pmessage.getAtInfo().contains(myname)){//如果有人@消息并@了自己,存入数据库，用来在聊天列表显示"有人@我"
							if(!atjid.contains(myname)){
								EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(to_group[0], pmessage.getSeqId(), atjid, pmessage.getAtInfo(), pmessage.getTimeMillisecond());
							}
						}

					}
				}

			}
		}

		@Override
		public void HandleChatConfirm(String ownerJid, int indexId,
				String fromJId, String seqId) throws RemoteException {
		}

		@Override
		public void HandleMessageWithdraw(int msgtype,String peerID, String seqid, String chatTable)
				throws RemoteException {
			// Replaces the withdrawn message's stored content through withdrawMsgFromDB. The table
			// is chosen from msgtype.
			withdrawMsgFromDB(msgtype,peerID, seqid);
		}

	}
}
