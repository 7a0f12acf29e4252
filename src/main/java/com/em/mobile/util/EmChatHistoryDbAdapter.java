package com.em.mobile.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.EmChatInterface;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.widget.EmContactChatView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The UI side's store over chathistory.db. It shares the connection, the schema and every method
 * that is the same with service.EmServiceDbAdapter, and adds the user settings, drafts,
 * @-mentions, unread and failed messages, friend requests and work apps that the screens read.
 *
 * Rows written here are scoped to EmApplication.getUserId_2() in their owner column; the methods
 * handed on to EmServiceDbAdapter keep its owner, the jid of service.EmNetManager.
 */
public class EmChatHistoryDbAdapter implements EmChatInterface {

	/**
	 * Rows per page of getPageCHBy*AndDate, as the chat screen counts them (20 * (page - 1)).
	 */
	private static final int PAGE_SIZE = 20;

	private static EmChatHistoryDbAdapter instance;
	private Context mCtx;

	/**
	 * EmServiceDbAdapter's own result handlers, so a message stored through them lands in the same
	 * tables. They are set once a context is known; getInstance() runs before every use.
	 */
	public EmServiceDbAdapter.EmChatResultImpl impl;
	public EmSmsChatInterface.Stub smsimpl;

	/**
	 * Same fields as EmServiceDbAdapter.DBDEPARTMENT, under the name the screens use.
	 */
	public static class DBDEPARTMENT extends EmServiceDbAdapter.DBDEPARTMENT {
	}

	private EmChatHistoryDbAdapter() {
	}

	/**
	 * Uses the application as context, so it can run in static initialisers and on any thread.
	 */
	public static EmChatHistoryDbAdapter getInstance() {
		return getInstance(EmApplication.instance);
	}

	/**
	 * The first non-null context is kept (as its application context); the database opens on the
	 * first call that has one.
	 */
	public static EmChatHistoryDbAdapter getInstance(Context ctx) {
		EmChatHistoryDbAdapter adapter;
		synchronized (EmChatHistoryDbAdapter.class) {
			if (instance == null) {
				instance = new EmChatHistoryDbAdapter();
			}
			if (instance.mCtx == null && ctx != null) {
				instance.mCtx = ctx.getApplicationContext();
			}
			adapter = instance;
		}
		if (adapter.impl == null && adapter.mCtx != null) {
			EmServiceDbAdapter service = adapter.service();
			adapter.smsimpl = service.smsimpl;
			adapter.impl = service.impl;
		}
		return adapter;
	}

	/**
	 * Looked up on every call, so a reset of EmServiceDbAdapter is followed.
	 */
	private EmServiceDbAdapter service() {
		return EmServiceDbAdapter.getInstance(mCtx != null ? mCtx : EmApplication.instance);
	}

	public SQLiteDatabase getDB() {
		return service().getDB();
	}

	private static String owner() {
		return String.valueOf(EmApplication.getInstance().getUserId_2());
	}

	/**
	 * Stores a message of the older net.EmNetManager through the same handler as the binder path.
	 */
	@Override
	public void HandleChatMessage(Message message) {
		EmMessage msg = new EmMessage();
		msg.from = message.getFrom();
		msg.to = message.getTo();
		msg.body = message.getBody();
		msg.subject = message.getSubject();
		msg.msgtype = message.getType().ordinal();
		msg.seqid = message.getSeqId();
		msg.date = message.getDate();
		msg.guid = message.getGuid();
		msg.fromnick = message.getFromnick();
		msg.setTimeMillisecond(message.getTimeMillisecond());
		service().impl.HandleChatMessage(msg);
	}

	// ---- user settings: one value per setting name, either global (jid "") or per user jid ----

	public String getUserSettings(String setting, String def) {
		return getUserSettings(setting, "", def);
	}

	/**
	 * def when nothing (or null) is stored.
	 */
	public String getUserSettings(String setting, String jid, String def) {
		Cursor c = getDB().rawQuery("select value from usersettings where jid = ? and setting = ?",
				new String[] { String.valueOf(jid), String.valueOf(setting) });
		String value = null;
		if (c.moveToFirst()) {
			value = c.getString(0);
		}
		c.close();
		return value != null ? value : def;
	}

	public void updateUserSettings(String setting, String value) {
		updateUserSettings(setting, value, "");
	}

	public void updateUserSettings(String setting, String value, String jid) {
		ContentValues values = new ContentValues();
		values.put("jid", String.valueOf(jid));
		values.put("setting", setting);
		values.put("value", value);
		getDB().replace("usersettings", null, values);
	}

	// ---- chat history read as EmMessage ----

	/**
	 * Table of a chat type: 0 one-to-one, 1 group, 5 discussion; null for any other type.
	 */
	private static String chatTable(int chatType) {
		if (chatType == 0) {
			return "chathistory";
		} else if (chatType == 1) {
			return "groupchathistory";
		} else if (chatType == 5) {
			return "discusschathistory";
		}
		return null;
	}

	private static String chatKey(int chatType) {
		return chatType == 1 ? "gid" : chatType == 5 ? "guid" : "jid";
	}

	/**
	 * Rows of one conversation, newest first, skipping offset rows and reading at most limit (all
	 * when limit < 0). With ascending true the rows come back oldest first.
	 */
	private List<EmMessage> readMessages(int chatType, String key, int limit, int offset, boolean ascending) {
		List<EmMessage> list = new ArrayList<EmMessage>();
		String table = chatTable(chatType);
		if (table == null) {
			return list;
		}
		String sql = "select * from " + table + " where " + chatKey(chatType)
				+ " = ? and ownerid = ? order by date desc, rowid desc";
		String[] args;
		if (limit >= 0) {
			sql += " limit ? offset ?";
			args = new String[] { String.valueOf(key), owner(), String.valueOf(limit), String.valueOf(offset) };
		} else {
			args = new String[] { String.valueOf(key), owner() };
		}
		Cursor c = getDB().rawQuery(sql, args);
		if (ascending) {
			for (boolean row = c.moveToLast(); row; row = c.moveToPrevious()) {
				addRowMessages(c, chatType, list);
			}
		} else {
			while (c.moveToNext()) {
				addRowMessages(c, chatType, list);
			}
		}
		c.close();
		return list;
	}

	/**
	 * A row becomes one message per text or picture part, as EmContactChatActivity splits a
	 * message that arrives; a row without parts stays one message.
	 */
	private static void addRowMessages(Cursor c, int chatType, List<EmMessage> list) {
		String content = c.getString(c.getColumnIndex("content"));
		List<EmChatContent.EMCHATNODE> nodes = content == null ? new ArrayList<EmChatContent.EMCHATNODE>()
				: EmChatContent.getChatContent(EmChatContent.convertXmlStr(content));
		if (nodes.isEmpty()) {
			EmMessage msg = readMessage(c, chatType);
			msg.body = content;
			list.add(msg);
			return;
		}
		for (EmChatContent.EMCHATNODE node : nodes) {
			EmMessage msg = readMessage(c, chatType);
			msg.body = node.content;
			msg.isPic = node.ispic;
			list.add(msg);
		}
	}

	private static EmMessage readMessage(Cursor c, int chatType) {
		EmMessage msg = new EmMessage();
		msg.seqid = c.getString(c.getColumnIndex("seqid"));
		msg.date = c.getString(c.getColumnIndex("date"));
		msg.callType = c.getString(c.getColumnIndex("calltype"));
		msg.picserver = c.getString(c.getColumnIndex("picserver"));
		msg.isFailed = c.getInt(c.getColumnIndex("isfailed"));
		msg.setRoleType(c.getInt(c.getColumnIndex("role")));
		msg.setAudioIsRead(c.getInt(c.getColumnIndex("audio_is_read")));
		msg.setPort(c.getInt(c.getColumnIndex("port")));
		msg.setFidString(c.getString(c.getColumnIndex("fid")));
		msg.setFileLen(c.getInt(c.getColumnIndex("audio_length")));
		msg.setTimeMillisecond(toMillis(c.getString(c.getColumnIndex("millisecond")), msg.date));
		if (chatType == 1 || chatType == 5) {
			msg.setChatjid(c.getString(c.getColumnIndex("chatjid")));
			msg.name = c.getString(c.getColumnIndex("name"));
			if (chatType == 5) {
				msg.guid = c.getString(c.getColumnIndex("guid"));
			}
		} else {
			msg.setChatjid(c.getString(c.getColumnIndex("jid")));
			msg.title = c.getString(c.getColumnIndex("yunapptitle"));
			msg.yunappurl = c.getString(c.getColumnIndex("yunappurl"));
			msg.apppw = c.getString(c.getColumnIndex("apppw"));
			msg.domain = c.getString(c.getColumnIndex("domain"));
			msg.echodataBody = c.getString(c.getColumnIndex("echodatabody"));
			msg.yunappPicUrl = c.getString(c.getColumnIndex("yunapppicurl"));
			msg.hasButton = c.getInt(c.getColumnIndex("hasbutton"));
			msg.setUacString(c.getString(c.getColumnIndex("uac")));
		}
		return msg;
	}

	/**
	 * The stored millisecond time, else the date column (epoch millis or "yyyy-MM-dd HH:mm:ss"),
	 * else the current time, as EmServiceDbAdapter does for a date it cannot parse.
	 */
	public static String toMillis(String millisecond, String date) {
		if (!TextUtils.isEmpty(millisecond)) {
			return millisecond;
		}
		if (date != null && date.matches("\\d+")) {
			return date;
		}
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
		} catch (Exception e) {
		}
		return String.valueOf(cal.getTimeInMillis());
	}

	private static boolean isAscending(String asc) {
		return !"desc".equals(EmServiceDbAdapter.sortDirection(asc));
	}

	public List<EmMessage> getChatHistoryByJid(String jid, String asc) {
		return readMessages(0, jid, -1, 0, isAscending(asc));
	}

	public List<EmMessage> getChatHistoryByGid(String gid, String asc) {
		return readMessages(1, gid, -1, 0, isAscending(asc));
	}

	public List<EmMessage> getChatHistoryByGuid(String guid, String asc) {
		return readMessages(5, guid, -1, 0, isAscending(asc));
	}

	/**
	 * The next page of 20 rows older than the position newest rows already shown.
	 */
	public List<EmMessage> getPageCHByJidAndDate(String jid, int position, String asc) {
		return readMessages(0, jid, PAGE_SIZE, position, isAscending(asc));
	}

	public List<EmMessage> getPageCHByGidAndDate(String gid, int position, String asc) {
		return readMessages(1, gid, PAGE_SIZE, position, isAscending(asc));
	}

	public List<EmMessage> getPageCHByGuidAndDate(String guid, int position, String asc) {
		return readMessages(5, guid, PAGE_SIZE, position, isAscending(asc));
	}

	/**
	 * The count newest one-to-one rows, newest first.
	 */
	public List<EmMessage> getsingleUnreadMsg(String jid, int count) {
		return readMessages(0, jid, count, 0, false);
	}

	/**
	 * The count newest rows of a group (1) or discussion (5), newest first.
	 */
	public List<EmMessage> getUnreadMsg(String jid, int count, int chatType) {
		return readMessages(chatType, jid, count, 0, false);
	}

	/**
	 * The stored message with this seqid when it is marked failed, else null.
	 */
	public EmContactChatView.ITEMRECORD getFailedItemBySeqId(String seqid, int chatType) {
		String table = chatTable(chatType);
		if (table == null) {
			return null;
		}
		Cursor c = getDB().rawQuery("select * from " + table + " where seqid = ? and ownerid = ? and isfailed = ?",
				new String[] { String.valueOf(seqid), owner(), "1" });
		EmContactChatView.ITEMRECORD item = null;
		if (c.moveToFirst()) {
			int role = c.getInt(c.getColumnIndex("role"));
			EmContactChatView.ROLE irole = role == 1 ? EmContactChatView.ROLE.PEER
					: role == 3 ? EmContactChatView.ROLE.LOCALSMS : EmContactChatView.ROLE.LOCAL;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(Long.parseLong(toMillis(c.getString(c.getColumnIndex("millisecond")),
					c.getString(c.getColumnIndex("date")))));
			item = new EmContactChatView.ITEMRECORD(irole, cal, c.getString(c.getColumnIndex("content")));
			item.seqid = seqid;
			item.callType = c.getString(c.getColumnIndex("calltype"));
			item.picserver = c.getString(c.getColumnIndex("picserver"));
			item.isFailed = c.getInt(c.getColumnIndex("isfailed"));
			item.fid = c.getString(c.getColumnIndex("fid"));
			item.port = c.getInt(c.getColumnIndex("port"));
			item.fileLenght = c.getInt(c.getColumnIndex("audio_length"));
			item.audioIsRead = c.getInt(c.getColumnIndex("audio_is_read"));
		}
		c.close();
		return item;
	}

	/**
	 * Records where an uploaded voice message lives once its upload has finished.
	 */
	public void updateAudioMessageById(String seqid, int chatType, String server, int port, int seconds) {
		String table = chatTable(chatType);
		if (table == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("picserver", server);
		values.put("port", port);
		values.put("audio_length", seconds);
		getDB().update(table, values, "seqid = ? and ownerid = ?", new String[] { String.valueOf(seqid), owner() });
	}

	/**
	 * table is one of chathistory, groupchathistory or discusschathistory.
	 */
	public void updateAudioMessageRead(String table, String seqid) {
		ContentValues values = new ContentValues();
		values.put("audio_is_read", 1);
		getDB().update(table, values, "seqid = ? and ownerid = ?", new String[] { String.valueOf(seqid), owner() });
	}

	/**
	 * Stores the server's millisecond time (and its date when given) on a confirmed message; key
	 * is the chat type, and -1 changes nothing.
	 */
	public void upDatechatHistoryMillisTime(String seqid, String millis, int key, String date) {
		String table = chatTable(key);
		if (table == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("millisecond", millis);
		if (date != null) {
			values.put("date", date);
		}
		getDB().update(table, values, "seqid = ? and ownerid = ?", new String[] { String.valueOf(seqid), owner() });
	}

	public List<EmCompanyAppButton> selectSaasAppButtonList(String seqId) {
		return service().selectSaasAppButtonList(seqId);
	}

	public String getSeqIdsByJid(String jid, int t) {
		return service().getSeqIdsByJid(jid, t);
	}

	public void delDatabaseItemByJid(String jid, int tableId) {
		service().delDatabaseItemByJid(jid, tableId);
	}

	public boolean isSameMsgByType(String jid, String seqID, int type) {
		return service().isSameMsgByType(jid, seqID, type);
	}

	public void upDataChatHistoryByseqId(String seqId, int isFailed, String date, int chatType) {
		service().upDataChatHistoryByseqId(seqId, isFailed, date, chatType);
	}

	public byte[] getData(String guid) {
		return service().getData(guid);
	}

	public void updatePicTable(String guid, byte[] smallData, byte[] data) {
		service().updatePicTable(guid, smallData, data);
	}

	// ---- drafts ----

	/**
	 * One draft per conversation: a second one replaces the first.
	 */
	public void addDraft(String jid, String content, String date) {
		ContentValues values = new ContentValues();
		values.put("jid", jid);
		values.put("content", content);
		values.put("date", date);
		values.put("ownerid", owner());
		getDB().replace("draft", null, values);
	}

	public void delDraftByJid(String jid) {
		getDB().delete("draft", "jid = ? and ownerid = ?", new String[] { String.valueOf(jid), owner() });
	}

	// ---- @-mentions of the user in groups and discussions ----

	/**
	 * One row per message id; a repeat replaces it.
	 */
	public void addAtMsgInfo(String roomId, String msgId, String senderJid, String atInfo, String msgTime) {
		ContentValues values = new ContentValues();
		values.put("ownerid", owner());
		values.put("roomid", roomId);
		values.put("msgid", msgId);
		values.put("senderjid", senderJid);
		values.put("memberlist", atInfo);
		values.put("msgtime", msgTime);
		getDB().replace("atmsginfo", null, values);
	}

	/**
	 * ownerJid of each result holds the room (group or discussion) id.
	 */
	private List<AtMsgInfo> readAtInfos(String selection, String arg) {
		List<AtMsgInfo> list = new ArrayList<AtMsgInfo>();
		Cursor c = getDB().query("atmsginfo", null, "ownerid = ? and " + selection,
				new String[] { owner(), String.valueOf(arg) }, null, null, "msgtime asc");
		while (c.moveToNext()) {
			AtMsgInfo info = new AtMsgInfo();
			info.setOwnerJid(c.getString(c.getColumnIndex("roomid")));
			info.setMsgId(c.getString(c.getColumnIndex("msgid")));
			info.setSenderJid(c.getString(c.getColumnIndex("senderjid")));
			info.setMemberList(c.getString(c.getColumnIndex("memberlist")));
			info.setMsgTime(c.getString(c.getColumnIndex("msgtime")));
			list.add(info);
		}
		c.close();
		return list;
	}

	public AtMsgInfo getAtInfoByMsgId(String msgId) {
		List<AtMsgInfo> list = readAtInfos("msgid = ?", msgId);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Oldest first.
	 */
	public List<AtMsgInfo> getAtInfoByRoomId(String roomId) {
		return readAtInfos("roomid = ?", roomId);
	}

	public void deleteAtInfoByMsgId(String msgId) {
		getDB().delete("atmsginfo", "ownerid = ? and msgid = ?", new String[] { owner(), String.valueOf(msgId) });
	}

	public void deleteAtMsgByRoomId(String roomId) {
		getDB().delete("atmsginfo", "ownerid = ? and roomid = ?", new String[] { owner(), String.valueOf(roomId) });
	}

	// ---- sessions ----

	/**
	 * 0 when the session is not stored.
	 */
	public int getSessionUnreadMsgCount(String sessionJid) {
		Cursor c = getDB().rawQuery("select unreadmsg from session where ownerid = ? and jid = ?",
				new String[] { owner(), String.valueOf(sessionJid) });
		int count = 0;
		if (c.moveToFirst()) {
			count = c.getInt(0);
		}
		c.close();
		return count;
	}

	/**
	 * Sets the session's unread count to 0 and returns the count it had.
	 */
	public int clearUnreadMsgCount(String sessionJid) {
		int count = getSessionUnreadMsgCount(sessionJid);
		if (count > 0) {
			ContentValues values = new ContentValues();
			values.put("unreadmsg", 0);
			getDB().update("session", values, "ownerid = ? and jid = ?", new String[] { owner(), String.valueOf(sessionJid) });
		}
		return count;
	}

	/**
	 * Millisecond time of the newest one-to-one message of the session, or null.
	 */
	public String getMaxMsgTimeBySessionId(String sessionId) {
		Cursor c = getDB().rawQuery("select max(cast(millisecond as integer)) from chathistory where ownerid = ? and jid = ?",
				new String[] { owner(), String.valueOf(sessionId) });
		String time = null;
		if (c.moveToFirst()) {
			time = c.getString(0);
		}
		c.close();
		return time;
	}

	public void deleteSessionItem(String jid) {
		service().deleteSessionItem(jid);
	}

	public void clearSessionItemMsgNum(String name) {
		service().clearSessionItemMsgNum(name);
	}

	/**
	 * Takes a session map of the session list (jid, chattype, sessionname, sessioncontent,
	 * realdate, chatjid, msgnum, calltype) and stores it as EmServiceDbAdapter stores an EmSession.
	 */
	public void updateSessionItem(HashMap<String, Object> map) {
		EmSession session = new EmSession();
		session.setmSessionId((String) map.get("jid"));
		String chattype = String.valueOf(map.get("chattype"));
		// the row's type is the message type of its conversation (the map's "type" is no message type)
		if ("GROUP".equals(chattype)) {
			session.setmSessionType("groupchat");
			session.setSessionType(Message.Type.groupchat.ordinal());
		} else if ("DISCUSS".equals(chattype)) {
			session.setmSessionType("discussion");
			session.setSessionType(Message.Type.discussion.ordinal());
		} else {
			session.setSessionType(Message.Type.chat.ordinal());
		}
		session.setmSessionName((String) map.get("sessionname"));
		session.setmLastSessionContent((String) map.get("sessioncontent"));
		session.setmLastMsgTime((String) map.get("realdate"));
		session.setChatJid((String) map.get("chatjid"));
		session.setSessionCallType((String) map.get("calltype"));
		if (map.get("msgnum") != null) {
			session.setmUnreadMsgCount(String.valueOf(map.get("msgnum")));
		}
		service().updateSessionItem(session);
	}

	// ---- groups and discussions ----

	public void delGroupInfoByGid(String gid) {
		service().delGroupInfoByGid(gid);
	}

	/**
	 * Replaces the stored members of the group with those of info.
	 */
	public void addGroupMember(EMGroup.GROUPINFO info) {
		String ownerId = owner();
		getDB().delete("groupmember", "groupid = ? and ownerid = ?", new String[] { String.valueOf(info.getGid()), ownerId });
		for (EMGroup.Item item : info.getList()) {
			ContentValues values = new ContentValues();
			values.put("groupid", info.getGid());
			values.put("jid", item.getJid());
			values.put("nick", item.getNick());
			values.put("role", item.getRole());
			values.put("ownerid", ownerId);
			getDB().insert("groupmember", null, values);
		}
	}

	/**
	 * Role "owner" and "admin" map to OWNER and ADMIN, any other role to MEMBER.
	 */
	public List<GroupInfo.Member> getGroupMemberlist(String gid) {
		List<GroupInfo.Member> members = new ArrayList<GroupInfo.Member>();
		Cursor c = getDB().rawQuery("select jid, nick, role from groupmember where groupid = ? and ownerid = ?",
				new String[] { String.valueOf(gid), owner() });
		while (c.moveToNext()) {
			GroupInfo.Member member = new GroupInfo.Member();
			member.setJid(c.getString(0));
			member.setNickName(c.getString(1));
			String role = c.getString(2);
			member.setType("owner".equals(role) ? GroupInfo.ROSTERTYPE.OWNER
					: "admin".equals(role) ? GroupInfo.ROSTERTYPE.ADMIN : GroupInfo.ROSTERTYPE.MEMBER);
			members.add(member);
		}
		c.close();
		return members;
	}

	public void deleteGroupMember(String gid, String jid) {
		getDB().delete("groupmember", "groupid = ? and ownerid = ? and jid = ?",
				new String[] { String.valueOf(gid), owner(), String.valueOf(jid) });
	}

	public boolean isGroupHasMember(String gid) {
		return getGroupMemberlist(gid).size() > 0;
	}

	public boolean isDiscussHasMember(String guid) {
		return getDiscussMemberByGuid(guid).size() > 0;
	}

	public EMDiscuss getDiscussLoacalInfo() {
		return service().getDiscussLoacalInfo();
	}

	public List<EMDiscuss.Member> getDiscussMemberByGuid(String guid) {
		return service().getDiscussMemberByGuid(guid);
	}

	public void addDiscussInfo(EmDiscussItem value) {
		service().addDiscussInfo(value);
	}

	public void addDiscussInfo(EMDiscuss.Item value) {
		service().addDiscussInfo(value);
	}

	public void addDiscussMember(EmDiscussItem info) {
		service().addDiscussMember(info);
	}

	public void addDiscussMember(EMDiscuss.Item info) {
		service().addDiscussMember(info);
	}

	public void delAllDiscussInfo() {
		service().delAllDiscussInfo();
	}

	public void delDiscussInfo(String guid) {
		service().delDiscussInfo(guid);
	}

	public void updateDiscussInfo(String jid, Integer recvflag) {
		service().updateDiscussInfo(jid, recvflag);
	}

	// ---- roster and organisation ----

	public RosterPacket.Item getRosterItem(String user) {
		return service().getRosterItem(user);
	}

	public List<RosterPacket.Item> getRosterItems() {
		return service().getRosterItems();
	}

	public void deleteRosterItems() {
		service().deleteRosterItems();
	}

	public void addRosterItems(Collection<RosterPacket.Item> rosterItems) {
		service().addRosterItems(rosterItems, false);
	}

	/**
	 * A contact with a mutual subscription, stored for the current user.
	 */
	public void addRosterItem(String user, String name, String mobile, String telephone, String groups) {
		service().addRosterItem(owner(), user, name, mobile, telephone, null, groups, null, "both", false);
	}

	public DBDEPARTMENT getDBDepartment(String department) {
		EmServiceDbAdapter.DBDEPARTMENT stored = service().getDBDepartment(department);
		DBDEPARTMENT dt = new DBDEPARTMENT();
		dt.id = stored.id;
		dt.name = stored.name;
		dt.ids = stored.ids;
		dt.jids = stored.jids;
		dt.sum = stored.sum;
		return dt;
	}

	public void delPrimaryDepartment() {
		service().delPrimaryDepartment();
	}

	public void addPrimaryDepartmentItem(List<Integer> ids, List<String> jids) {
		service().addPrimaryDepartmentItem(ids, jids);
	}

	public void delDepartment() {
		service().delDepartment();
	}

	public void delUnionRoster() {
		service().delUnionRoster();
	}

	public void delUnion() {
		service().delUnion();
	}

	public void addUnionItems(List<Integer> ids) {
		service().addUnionItems(ids);
	}

	public void addUnionRosterItem(Integer id, String name, List<String> jids) {
		service().addUnionRosterItem(id, name, jids);
	}

	/**
	 * The people of the enterprise address list as a JSON array of {userId, name, pinyin, mobile},
	 * or "" when there are none.
	 */
	public String getOrgData() {
		Cursor c = getDB().rawQuery("select user, name, pinyin, mobile from roster where jid = ? and subscription = ? and groups like ?",
				new String[] { owner(), "both", "%Enterprise Address List(Reserve)%" });
		JSONArray arr = new JSONArray();
		while (c.moveToNext()) {
			JSONObject object = new JSONObject();
			object.put("userId", c.getString(0));
			object.put("name", c.getString(1));
			object.put("pinyin", c.getString(2));
			object.put("mobile", c.getString(3));
			arr.add(object);
		}
		c.close();
		return arr.isEmpty() ? "" : arr.toJSONString();
	}

	// ---- friends ----

	/**
	 * Requests stored by EmServiceDbAdapter.insertAddFriendMsg, newest first.
	 */
	private ArrayList<EmMessage> readFriendMsgs(String selection, String[] args) {
		ArrayList<EmMessage> list = new ArrayList<EmMessage>();
		Cursor c = getDB().query("friend_msg", null, selection, args, null, null, "msgTime desc");
		while (c.moveToNext()) {
			EmMessage msg = new EmMessage();
			msg.setInviteJid(c.getString(c.getColumnIndex("inviteJid")));
			msg.setInviteName(c.getString(c.getColumnIndex("inviteName")));
			msg.setInviteStatus(c.getString(c.getColumnIndex("inviteStatus")));
			msg.setTimeMillisecond(c.getString(c.getColumnIndex("msgTime")));
			msg.setComment(c.getString(c.getColumnIndex("comment")));
			msg.seqid = c.getString(c.getColumnIndex("msgId"));
			list.add(msg);
		}
		c.close();
		return list;
	}

	/**
	 * Every request received by ownerJid, one per sender.
	 */
	public ArrayList<EmMessage> getFriendMsgList(String ownerJid) {
		return readFriendMsgs("ownerJid = ?", new String[] { String.valueOf(ownerJid) });
	}

	/**
	 * The pending ("invite") friend request from jid to ownerJid, or null.
	 */
	public EmMessage checkHasFriendMsgByJid(String ownerJid, String jid) {
		List<EmMessage> list = readFriendMsgs("ownerJid = ? and inviteJid = ? and inviteStatus = ?",
				new String[] { String.valueOf(ownerJid), String.valueOf(jid), "invite" });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * As EmServiceDbAdapter.isFriend, for the roster of ownerJid: a mutual contact in a group other
	 * than the enterprise address list.
	 */
	public boolean checkIsFriend(String ownerJid, String jid) {
		Cursor c = getDB().rawQuery("select groups from roster where jid = ? and user = ? and subscription = ?",
				new String[] { String.valueOf(ownerJid), String.valueOf(jid), "both" });
		boolean friend = false;
		while (!friend && c.moveToNext()) {
			String groups = c.getString(0);
			if (groups == null) {
				continue;
			}
			for (String group : groups.split("\\|")) {
				if (!TextUtils.isEmpty(group) && !group.contains("Enterprise Address List(Reserve)")) {
					friend = true;
					break;
				}
			}
		}
		c.close();
		return friend;
	}

	// ---- apps; work apps are those stored with the description "WORK_APP" ----

	public List<CompanyApp> selectSaasAppList() {
		return service().selectSaasAppList();
	}

	public CompanyApp selectSaasApp(String appId) {
		for (CompanyApp app : selectSaasAppList()) {
			if (app.getAppId() != null && app.getAppId().equals(appId)) {
				return app;
			}
		}
		return null;
	}

	public List<CompanyApp> selectWorkAppList() {
		List<CompanyApp> apps = new ArrayList<CompanyApp>();
		for (CompanyApp app : selectSaasAppList()) {
			if ("WORK_APP".equals(app.getDescription())) {
				apps.add(app);
			}
		}
		return apps;
	}

	public boolean isWorkApp(String appId) {
		CompanyApp app = selectSaasApp(appId);
		return app != null && "WORK_APP".equals(app.getDescription());
	}

	/**
	 * The stored base64 avatar of an app or contact, or null.
	 */
	public String getCompanyAppAvatar(String jid) {
		Cursor c = getDB().rawQuery("select photo from phototable where jid = ? and ownerid = ?",
				new String[] { String.valueOf(jid), owner() });
		String photo = null;
		if (c.moveToFirst()) {
			photo = c.getString(0);
		}
		c.close();
		return photo;
	}

	public void updatePhotoData(String jid, String avatar) {
		ContentValues values = new ContentValues();
		values.put("photo", avatar);
		String ownerId = owner();
		if (getDB().update("phototable", values, "jid = ? and ownerid = ?", new String[] { String.valueOf(jid), ownerId }) <= 0) {
			values.put("jid", jid);
			values.put("ownerid", ownerId);
			getDB().insert("phototable", null, values);
		}
	}

	// ---- vcards, calls and tele-conferences ----

	public VCard getVCard(String jid) {
		return service().getVCard(jid);
	}

	public void updateVCard(String jid, VCard vcard) {
		service().updateVCard(jid, vcard);
	}

	public List<HashMap<String, Object>> getCallItems() {
		return service().getCallItems();
	}

	public void addCallItem(HashMap<String, Object> call) {
		service().addCallItem(call);
	}

	public void delCallItem(String name) {
		service().delCallItem(name);
	}

	public HashMap<String, Object> getTelItem(String event) {
		return service().getTelItem(event);
	}

	public List<HashMap<String, Object>> getTelItems() {
		return service().getTelItems();
	}

	public void addTelItem(HashMap<String, Object> call) {
		service().addTelItem(call);
	}

	public void updateTelItem2(HashMap<String, Object> call) {
		service().updateTelItem2(call);
	}
}
