package com.em.mobile.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import org.jivesoftware.smack.packet.RosterPacket;

public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {

	private static EmServiceDbAdapter instance;
	private SQLiteDatabase db;

	/**
	 * Marks the failed state, and optionally the date, of the message with this seqId for the
	 * current owner. The table follows chatType: 0 is one-to-one, 1 is group and 5 is discussion.
	 * Any other value writes nothing.
	 */
	public void upDataChatHistoryByseqId(final String seqId,
			final int isFailed, final String date, final int chatType) {
		// Read once, so the written ownerid and the where clause use the same value; the ownerid
		// column therefore never changes.
		final String userId_2 = EmApplication.getInstance().getUserId_2();
		ContentValues args = new ContentValues();
		args.put("seqid", seqId);
		// A null date is left out of the values, so the stored date is kept rather than
		// overwritten with null.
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
	 * Opens chathistory.db. onCreate builds the current layout for new installs, and onUpgrade
	 * patches existing files.
	 */
	private static class DatebaseHelper extends SQLiteOpenHelper {
		Context context;

		public DatebaseHelper(Context context) {
			// Version 118. Raising this number makes SQLiteOpenHelper call onUpgrade on existing
			// files, and every range check in onUpgrade is written against it.
			super(context, "chathistory.db", null, 118);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// "if not exists" lets the oldVersion <= 100 upgrade call onCreate after dropping only
			// some tables; tables that were kept, such as draft, phototable and saasapp, are
			// skipped instead of raising an error.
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
		}

		/**
		 * This is not a step-by-step chain: each block tests its own version range and the blocks
		 * run in source order, not version order, so one upgrade can run several blocks. Any new
		 * block must state both bounds if it is meant for only some old files.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies to files at version 111 or 112.
			if (oldVersion >= 111 && oldVersion < 113) {
				db.execSQL("ALTER TABLE roster ADD COLUMN ask TEXT;");
				db.execSQL("ALTER TABLE roster ADD COLUMN subscription TEXT;");
			}
			// Applies only to files at version 111.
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
			// newVersion is always 118 here, so this block and the one below run on every upgrade;
			// "if not exists" is what keeps them from failing on files that already have these
			// tables.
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
			if (newVersion >= 105) {
				// 新增通讯录头像表
				db.execSQL("create table if not exists phototable(jid TEXT NOT NULL,"
						+ "photo TEXT," + "desc TEXT," + "ownerid TEXT NOT NULL"
						+ ");");
			}
			// Applies only to files at version 110.
			if (oldVersion >= 110 && oldVersion < 111) {
				db.execSQL("ALTER TABLE phototable ADD COLUMN title TEXT;");
				db.execSQL("ALTER TABLE phototable ADD COLUMN picver TEXT;");
				db.execSQL("ALTER TABLE phototable ADD COLUMN photobig TEXT;");
			}
			// The newVersion tests here always pass at 118, so each block effectively applies to
			// every file at or below its oldVersion bound.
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
			// Applies only to files at version 102. Version 101 gets the same column in the next
			// block.
			if (oldVersion >= 102 && oldVersion < 103) {
				db.execSQL("ALTER TABLE groupinfo ADD COLUMN sum INTEGER");
			}
			// Version 101 also gets calltable rebuilt empty, so its call records are lost.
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
				// Files at version 100 or below are rebuilt. The listed tables and their rows are
				// discarded, then recreated empty by onCreate. This path is only reached when
				// oldVersion is not 101, because of the else.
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
				// The null check only covers a null return. An empty name still passes it and
				// yields "@chat.example".
				String username = adapter.getUserSettings("name", "");
				if (username != null) {
					setting.setRosterVersion(null, username.replace('@', '#')
							+ "@chat.example");
					setting.setRoseter(null, username.replace('@', '#')
							+ "@chat.example");
					setting.setUpdate(false);
					adapter.updateUserSettings("psw", "");
				}
				// The saved name is cleared whether or not it was present.
				adapter.updateUserSettings("name", "");
				
			}
			// This test has no newVersion bound, so it applies to every file at version 105 or
			// below.
			if (oldVersion <= 105) {
				db.execSQL("ALTER TABLE chathistory ADD COLUMN calltype TEXT;");
				db.execSQL("ALTER TABLE session ADD COLUMN calltype TEXT;");
			}
			// Files at 109 or below get the draft and app tables, plus the app-message and
			// isfailed columns on the chat tables.
			if (oldVersion <= 109 && newVersion >= 110) {
				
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
		}
	}

	/**
	 * Field holder whose names match the union_roster columns id, name and jids. jids is held as
	 * an array here.
	 */
	public static class DBUNION {
		public String[] jids;
		public String id;
		public String name;
	}
	/**
	 * Field holder whose names match the department_roster columns id, name, ids, jids and sum.
	 */
	public static class DBDEPARTMENT {
		public String id;
		public int sum;
		public String name;
		public String[] ids;
		public String[] jids;
	}
	
	@Override
	public IBinder asBinder() {
		// Always null, so callers get no Binder from this object.
		return null;
	}

	/**
	 * 插入加好友的信息
	 * 
	 * @param moblie
	 * @param msg
	 */
	public void insertAddFriendMsg(final String moblie, EmMessage msg) {
		final String ownerJid = moblie;
		String inviteJid = msg.getInviteJid();
		// Drops the resource part, so requests from different resources of one account share a
		// row. For example "a@host/phone" becomes "a@host". idx > 0 leaves a string that starts
		// with '/' unchanged.
		int idx = inviteJid.indexOf('/');
		if (idx > 0) {
			inviteJid = inviteJid.substring(0, idx);
		}
		final String fromjid = inviteJid;
		// If a stored request for this pair is newer than the incoming one, the incoming one is
		// discarded and nothing is written.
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
		// Removes any resource part. For example "a@host/pc" becomes "a@host". A string without
		// '/' passes through unchanged.
		jid = jid.split("/")[0];
		RosterPacket.Item p = getRosterItem(jid);
		// "Same domain" means the roster item sits in at least one group whose name contains the
		// reserved address-list marker. A contact in several groups needs only one match.
		if (p != null && p.getGroupNames() != null) {
			//  一个JID 可能处在多个组
			for (String f : p.getGroupNames())
				if (f != null && f.contains("Enterprise Address List(Reserve)")) { 
					return true;
				}
		}
		return false;
	}

	public boolean isFriend(String jid) {
		// Unlike isSameDomamin, the jid is looked up as given, with any resource part left in
		// place.
		RosterPacket.Item p = getRosterItem(jid);
		if (p != null && p.getGroupNames() != null) {
			for (String f : p.getGroupNames())
				if (!TextUtils.isEmpty(f) && !f.contains("Enterprise Address List(Reserve)")) {
					return true;
				}
		}
		return false;
	}

}
