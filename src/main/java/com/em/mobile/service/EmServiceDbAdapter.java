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

public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {

	private final String TAG = this.getClass().getSimpleName();
	private Context mCtx = null;
	private static EmServiceDbAdapter instance;
	private static final String TABLE_CREATE = "create table if not exists chathistory(jid TEXT NOT NULL,seqid TEXT,content TEXT,date TEXT NOT NULL,issms INTEGER,role INTEGER NOT NULL,ownerid TEXT NOT NULL,calltype TEXT,picserver TEXT,yunapptitle TEXT,yunappurl TEXT,apppw TEXT,domain TEXT,echodatabody TEXT,yunapppicurl TEXT,hasbutton INTEGER,isfailed INTEGER,audio_is_read INTEGER,port INTEGER,fid TEXT,uac TEXT,audio_length INTEGER);create index chathistory_jid_index on chathistory(jid);";
	/**
	 * SQLite table and column names ignore case, so this adds issms to chathistory; it fails with
	 * a duplicate column on a table already created from TABLE_CREATE.
	 */
	private static final String CHATHISTORY_UPDATE = "ALTER TABLE CHATHISTORY ADD COLUMN isSms INTEGER";
	private static final String CHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE chathistory ADD COLUMN picserver TEXT";

	/**
	 * Same table as chathistory; only valid on tables created before seqid was in the schema.
	 */
	private static final String CHATHISTORY_UPDATE_SEQID_ADD = "ALTER TABLE CHATHISTORY ADD COLUMN seqid TEXT";
	private static final String CHATHISTORY_UPDATE_CONFERNCE_ADD_GUIF="ALTER TABLE conferencecalllog ADD COLUMN guid TEXT primary key autoincrement";
	private static final String ROSTER_CREATE = "create table if not exists roster(jid TEXT NOT NULL,user TEXT NOT NULL,name TEXT,pinyin TEXT,headpinyin TEXT,mobile TEXT,telephone TEXT,groups TEXT,ask TEXT,subscription TEXT);create index roster_jid_index on roster(jid);";
	private static final String GROUP_CREATE = "create table if not exists groupinfo(groupid TEXT NOT NULL,name TEXT,sum INTEGER,ownerid TEXT NOT NULL,jointime TEXT);create index groupinfo_groupid_index on groupinfo(groupid);";
	private static final String DISCUSS_CREATE = "create table if not exists discussinfo(guid TEXT NOT NULL,name TEXT,sum INTEGER,recvflag INTEGER,ownerid TEXT, jointime TEXT);create index discussinfo_guid_index on discussinfo(guid);";
	/**
	 * Variant without jointime; the ALTER in DISCUSSCHATHISTORY_UPDATE_JOINTIME_ADD brings a table
	 * made from it up to DISCUSS_CREATE.
	 */
	private static final String DISCUSS_CREATE_103 = "create table if not exists discussinfo(guid TEXT NOT NULL,name TEXT,sum INTEGER,recvflag INTEGER,ownerid TEXT );create index discussinfo_guid_index on discussinfo(guid);";
	private static final String GROUPCHATHISTORY_UPDATE_JOINTIME_ADD = "ALTER TABLE groupinfo ADD COLUMN jointime TEXT";
	private static final String DISCUSSCHATHISTORY_UPDATE_JOINTIME_ADD = "ALTER TABLE discussinfo ADD COLUMN jointime TEXT";
	private static final String GROUPINFO_UPDATE_SUM_ADD = "ALTER TABLE groupinfo ADD COLUMN sum INTEGER";
	private static final String GROUPTABLE_CREATE = "create table if not exists groupchathistory(gid TEXT NOT NULL,chatjid TEXT NOT NULL,seqid TEXT,content TEXT,date TEXT NOT NULL,name TEXT,role INTEGER NOT NULL,ownerid TEXT NOT NULL,picserver TEXT,isfailed INTEGER,calltype TEXT,audio_is_read INTEGER,port INTEGER,fid TEXT,audio_length INTEGER);create index groupchathistory_gid_index on groupchathistory(gid);";

	private static final String DISCUSSTABLE_CREATE = "create table if not exists discusschathistory(guid TEXT NOT NULL,chatjid TEXT ,seqid TEXT,content TEXT,date TEXT ,name TEXT,role INTEGER ,ownerid TEXT, picserver TEXT,isfailed INTEGER,calltype TEXT,audio_is_read INTEGER,port INTEGER,fid TEXT,audio_length INTEGER);create index discusschathistory_guid_index on discusschathistory(guid);";

	private static final String DISCUSSTABLE_CREATE_103 = "create table if not exists discusschathistory(guid TEXT NOT NULL,chatjid TEXT ,seqid TEXT,content TEXT,date TEXT ,name TEXT,role INTEGER ,ownerid TEXT );create index discusschathistory_guid_index on discusschathistory(guid);";

	private static final String GROUPCHATHISTORY_UPDATE_SEQID_ADD = "ALTER TABLE GROUPCHATHISTORY ADD COLUMN seqid TEXT";
	private static final String DISSCHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE discusschathistory ADD COLUMN picserver TEXT";
	private static final String GROUPCHATHISTORY_UPDATE_PICSERVER_ADD = "ALTER TABLE groupchathistory ADD COLUMN picserver TEXT";
	private static final String SESSION_CREATE = "create table if not exists session(jid TEXT NOT NULL,type INTEGER NOT NULL,role INTEGER,ownerid TEXT NOT NULL,chattype TEXT NOT NULL,date TEXT NOT NULL,chatjid TEXT,sessioncontent TEXT NOT NULL,sessionname TEXT NOT NULL,unreadmsg INTEGER NOT NULL,begindate TEXT NOT NULL,isMobileContact Integer,calltype TEXT,sessiontitle TEXT);create index session_jid_index on session(jid);";

	private static final String DISCUSSMEMBER_CREATE = "create table if not exists discussmember(guid TEXT NOT NULL,jid TEXT ,nick TEXT,role TEXT,ownerid TEXT );create index discussmember_guid_index on discussmember(guid);create discussmember_index jid_index on discussmember(jid);";

	private static final String GROUPMEMBER_CREATE = "create table if not exists groupmember(groupid TEXT NOT NULL,jid TEXT NOT NULL,nick TEXT,role TEXT,ownerid TEXT NOT NULL);create index groupmember_groupid_index on groupmember(groupid);create groupmember_index jid_index on groupmember(jid);";

	/**
	 * LONG gets NUMERIC affinity in SQLite, so date is stored as a number, not text.
	 */
	private static final String TABLE_CALL_CREATE = "create table if not exists calltable(type INTEGER NOT NULL,no TEXT NOT NULL,isMobileContact INTEGER NOT NULL,name TEXT NOT NULL,jid TEXT,prompt TEXT NOT NULL,date LONG NOT NULL,count INTEGER,guid TEXT,ownerid TEXT NOT NULL);";

	private static final String UNION_CREATE = "create table if not exists uniontable(jid TEXT NOT NULL,ids TEXT);create index uniontable_jid_index on uniontable(jid);";

	private static final String ROSTER_UNION_CREATE = "create table if not exists union_roster(jid TEXT NOT NULL,id TEXT NOT NULL,name TEXT,jids TEXT);create index union_roster_jid_index on union_roster(jid);create index union_roster_id_index on union_roster(id);";

	private static final String TABLE_PHOTO_CREATE = "create table if not exists phototable(jid TEXT NOT NULL,photo TEXT,desc TEXT,ownerid TEXT NOT NULL);";

	private static final String TABLE_PHOTO_CREATE_110 = "create table if not exists phototable(jid TEXT NOT NULL,photo TEXT,title TEXT,picver TEXT,photobig TEXT,desc TEXT,ownerid TEXT NOT NULL);";

	private static final String CONFERENCE_CALL_LOG = "create table if not exists conferencecalllog(_id integer primary key autoincrement,jid TEXT NOT NULL,backer_jid TEXT,backer_name TEXT NOT NULL,backer_number TEXT NOT NULL,conference_size integer,conference_memeber_describe TEXT NOT NULL,time long,guid TEXT NOT NULL,members TEXT);";
	private static final String CONFERENCE_PERSON_LOG = "create table if not exists conferencepersonlog(_id integer primary key autoincrement,jid TEXT NOT NULL,time long,person_jid TEXT,person_name TEXT NOT NULL,person_number TEXT NOT NULL,type integer);";

	/**
	 * buttonOutstand has no declared type, so SQLite stores whatever value it is given unchanged.
	 */
	private static final String TABLE_EMSAASAPPBUTTON = "create table if not exists emsaasappbutton(seqid TEXT NOT NULL,jid TEXT NOT NULL,buttonid TEXT,buttonOutstand,buttonname TEXT,ownerid TEXT NOT NULL)";

	private static final String PIC_CACHE_CREATE = "create table if not exists pic_cache(guid TEXT NOT NULL,smalldata BLOB,data BLOB);create index pic_cache_guid_index on pic_cache(guid);";

	private static final String ROSTER_DEPARTMENT_CREATE = "create table if not exists department_roster(jid TEXT NOT NULL,id TEXT NOT NULL,name TEXT,ids TEXT,jids TEXT,sum INTEGER);create index department_roster_jid_index on department_roster(jid);create index department_roster_id_index on department_roster(id);";

	/**
	 * The key (jid, ownerid) allows one draft per conversation per owner; a second plain insert
	 * for the same pair is rejected.
	 */
	private static final String TABLE_DRAFT = "create table if not exists draft(jid TEXT NOT NULL,content TEXT,date TEXT NOT NULL,ownerid TEXT NOT NULL, PRIMARY KEY (jid,ownerid));create index draft_jid_index on draft(jid);";

	private static final String TABLE_TEL_CONFERENCE_CREATE = "create table if not exists tel_conference(guid TEXT NOT NULL,date LONG NOT NULL,nos TEXT NOT NULL,ownerid TEXT NOT NULL);";

	/**
	 * SQLite does not enforce varchar lengths; the key (appid, ownerid) keeps one row per app per
	 * owner.
	 */
	private static final String TABLE_SAASAPP = "create table if not exists saasapp( appid  varchar(64) NOT NULL, ownerid  varchar(256) NOT NULL, apppwd varchar(32) NOT NULL, domain varchar(64) NOT NULL, name varchar(128) NOT NULL, Description varchar(128) NOT NULL, icontype varchar(32), sort integer(10), show integer(10), appuacflag varchar(10), appurl varchar(256) NOT NULL, appshowtype varchar(20), awwidth integer(10), awheigth integer(10), sessurl varchar(256) NOT NULL, sessshowtype varchar(20), swwidth integer(10), swheigth integer(10), sessuacflag varchar(10) , PRIMARY KEY (appid,ownerid))";

	private static final String PRIMARY_DEPARTMENT_CREATE = "create table if not exists primary_department(jid TEXT NOT NULL,ids TEXT,jids TEXT);create index primary_department_jid_index on primary_department(jid);";

	private static final String DATABASE_CHAT = "chathistory.db";

	private DatebaseHelper dbHelper;
	private SQLiteDatabase db;
	public EmChatResultImpl impl = new EmChatResultImpl();
	public EmSmsChatResultImpl smsimpl = new EmSmsChatResultImpl();
	public EmSaasResultImpl saasImpl = new EmSaasResultImpl();

	EmAddPersonInfoInterface addinterface;

	/**
	 * Instances are made only through getInstance and resetInstance, which also open the database.
	 */
	private EmServiceDbAdapter(Context mCtx) {
		this.mCtx = mCtx;
	}

	public void setAddPersonInfoInterface(EmAddPersonInfoInterface _addinterface) {
		addinterface = _addinterface;
	}



	/**
	 * Replaces a recalled message's text with the localized notice and blanks the media columns.
	 * The match is on seqid alone, across all owners. Unknown type values, or a seqid with no row,
	 * change nothing.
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
		// type is compared with enum ordinals, so reordering Message.Type changes which table is
		// hit.
		if (type == Message.Type.chat.ordinal()) {
			db.update("chathistory", values, "seqid=?", new String[] { seqid });
		} else if (type == Message.Type.groupchat.ordinal()) {
			db.update("groupchathistory", values, "seqid=?", new String[] { seqid });
		} else if (type == Message.Type.discussion.ordinal()) {
			db.update("discusschathistory", values, "seqid=?", new String[] { seqid });
		}

	}

	/**
	 * Shared connection used by every method here; closing it makes them all fail.
	 */
	public SQLiteDatabase getDB() {
		return db;
	}

	class EmSaasResultImpl extends EmSaasInterface.Stub {
		@Override
		public void HandleSaasResult(List<CompanyApp> apps, String ownerid) {

			// A null or empty list leaves the stored apps as they are; otherwise the whole list is
			// replaced.
			if (apps != null && apps.size() > 0) {

				// Clearing first drops apps the server no longer sends.
				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).clearSaasAppList();

				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).addSaasAppList(apps);

			}

		}

	}
	/**
	 * ctx is used only on the first call; later calls return the existing adapter and ignore it.
	 * The first call opens the writable database, which runs any create or upgrade.
	 */
	public static synchronized EmServiceDbAdapter getInstance(Context ctx) {
		if (instance == null) {
			synchronized (EmServiceDbAdapter.class) {
				if (instance == null) {
					instance = new EmServiceDbAdapter(ctx);
					instance.dbHelper = new DatebaseHelper(ctx);
					instance.db = instance.dbHelper.getWritableDatabase();
				}
			}
		}
		return instance;
	}
	/**
	 * Installs a fresh adapter and connection. Code that kept the old instance goes on using the
	 * old connection.
	 */
	public static synchronized void resetInstance(Context ctx) {
		instance = new EmServiceDbAdapter(ctx);
		instance.dbHelper = new DatebaseHelper(ctx);
		instance.db = instance.dbHelper.getWritableDatabase();
	}

	/**
	 * Returns null until one of the Context overloads has run.
	 */
	public static EmServiceDbAdapter getInstance() {
		return instance;
	}


	/**
	 * Upsert by guid: an existing row gets only the non-null arrays, and a null argument keeps the
	 * stored blob. When the row exists, pass at least one non-null array, because update rejects
	 * empty values.
	 */
	public void updatePicTable(String guid,byte[] smallData,byte[] data){
		String sql = "select * from pic_cache where guid = ?";
		// String.valueOf turns a null guid into "null", which matches only a row holding that
		// literal text.
		Cursor cursor = this.db.rawQuery(sql, new String[] { String.valueOf(guid) });
		cursor.moveToFirst();
		// The body returns on the first row, so this loop acts as an if.
		while (!cursor.isAfterLast()) {
			ContentValues values = new ContentValues();
			if(smallData!=null){
				values.put("smalldata", smallData);
			}

			if(data!=null){
				values.put("data", data);
			}
			// Updates every row sharing the guid, not just the first one read.
			db.update("pic_cache", values, "guid=?", new String[] {guid });
			cursor.close();
			return;
		}
		cursor.close();
		addPicTable(guid, smallData, data);

	}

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
	 * First matching row's small blob; null when there is no row or the column is null.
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
	 * First matching row's full blob; null when there is no row or the column is null.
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


	public void delAllPic(){
		String sql = String.format("delete from pic_cache");

		this.db.execSQL(sql);
	}


	/**
	 * Removes one-to-one and group history for the current user only; other owners' rows and
	 * discusschathistory are kept.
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
	 * Roster rows are keyed by the owner's own jid in the jid column, so this clears the whole
	 * roster of the current user.
	 */
	public void deleteRosterItems() {

		String myjid = EmNetManager.getNetManagerInstance().getUserJid();

		String sql = "delete from roster where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(myjid) });
	}
	public void delUnion(){
		String sql = "delete from uniontable where jid = ?";
		this.db.execSQL(sql, new Object[] { String.valueOf(EmApplication.getInstance().getUserId_2()) });
	}
	/**
	 * Stores ids joined by '|', e.g. [3, 17, 42] becomes "3|17|42"; a null or empty list stores
	 * null. Each call inserts a new row.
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
	 * Splits the stored ids, e.g. "3|17|42" becomes {"3","17","42"}. With several rows, the last
	 * row's array is returned. A null ids value in any row returns null at once.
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
				// split takes a regex, so the pipe is escaped; an unescaped "|" would split
				// between every character.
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
	 * id is stored as decimal text and jids joined by '|', e.g. ["a","b"] becomes "a|b"; a null or
	 * empty list stores null.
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
	 * Appends jid to the stored list, e.g. "a|b" becomes "a|b|c", with no duplicate check. When no
	 * row matches, jids stays null and the update touches nothing, so no union is created here.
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
	 */
	public static class DBUNION{
		public String id;
		public String name;
		public String[] jids;
	}
	
	/**
	 * Always returns an object with id set. name and jids stay null when nothing matches, and the
	 * last matching row wins.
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


}
