package com.em.mobile.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmDiscussMember;
import com.em.mobile.aidl.EmGroupInfo;
import com.em.mobile.aidl.EmGroupItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.widget.EmContactChatView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.Message.Type;

public class EmServiceDbAdapter implements EmChatInterface,EmSmsChatInterface{
	
	private static EmServiceDbAdapter instance;
	private SQLiteDatabase db;
	
	
	public void addGroupAllInfo(EmGroupInfo groupinfo) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String groupid = groupinfo.getGid();
		// Replace-all: every stored member of this group for the current owner is removed, then
		// the given list is inserted. An empty list leaves the group with no members. Each insert
		// runs on its own.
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
		// stored with "@im.example" appended.
		final String sql = "delete from discussmember where guid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { guid, userId });
		
		
		ContentValues initialValues = new ContentValues();
		for (EmDiscussMember em : info.getMemberList()) {
			initialValues = new ContentValues();
			initialValues.put("guid", guid);
			initialValues.put("jid", em.getJid()+"@im.example");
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
				// Upsert keyed on guid, owner and jid: insert only when the update matched no row.
				// Jids are stored as given, with no suffix added. An exception skips every member
				// after the failing one.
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
			// A failed delete is printed and otherwise ignored.
			db.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addDiscussMember(EMDiscuss.Item info) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String guid = info.getGuid();
		// Same replace-all as the EmDiscussItem overload, with "@im.example" appended to each jid.
		final String sql = "delete from discussmember where guid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { guid, userId });

		ContentValues initialValues = new ContentValues();
		for (EMDiscuss.Member em : info.getMemberList()) {
			initialValues = new ContentValues();
			initialValues.put("guid", guid);
			initialValues.put("jid", em.getJid() + "@im.example");
			initialValues.put("nick", em.getNick());
			initialValues.put("role", em.getRole());
			initialValues.put("ownerid", userId);
			db.insert("discussmember", null, initialValues);
		}
	}

	/**
	 * Removes both the group entry and its members, for the current owner only.
	 */
	public void delGroupInfoByGid(String gid) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		final String sql1 = "delete from groupinfo where groupid = ? and ownerid = ?";
		db.execSQL(sql1, new Object[] { gid, userId });
		final String sql = "delete from groupmember where groupid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { gid, userId });
		
	}
	/**
	 * Clears group entries only; groupmember rows are left in place.
	 */
	public void clearGroupInfo() {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		final String sql = "delete from groupinfo where  ownerid = ?";
		db.execSQL(sql, new Object[] { userId });
	}
	/**
	 * Builds one GROUPINFO per stored group, reading its members with a second query per group. An
	 * owner with no groups yields an empty list.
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
				if(cursor2.getColumnIndex("nick")!=-1)
				role = cursor2.getString(cursor2.getColumnIndex("nick"));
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
			// The creator is always set to the current user, not read from the row.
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
	 * Returns members in query order, or an empty list when the discussion has none.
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

	@Override
	public void HandleChatMessage(EmMessage chat) {
		//0 ME  1  OTHER
		int role = 1;
		// All tables are scoped by ownerid, so rows of different logged-in users stay apart.
		String userId = EmNetManager.getNetManagerInstance().getUserJid();// 获得用户的ID
		String from = chat.getFrom();
		String fromcontact = null;
		String fromaddr = null;
		String content = null;
		String date = chat.date;
		String callType = chat.callType;

		// This branch is taken only for a non-empty subject other than IM/OAPUSH and the group
		// subject, and for IM/SMS only when the sender is exactly "im.example". Of these, only
		// IM/SMS stores anything; other subjects are dropped. IM/SMS from any other sender goes to
		// the else branch.
		if (chat.getSubject() != null
				&& !chat.getSubject().equals("")
				&& !chat.getSubject().equals("IM/OAPUSH")
				&& (!chat.getSubject().equals("IM/SMS") || (chat.getSubject()
						.equals("IM/SMS") && from.equals("im.example")))
				&& !chat.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
			if (chat.getSubject().equals("IM/SMS")
					&& from.equals("im.example")) {

				// The loop holds the list's own monitor, so code that also synchronizes on it
				// cannot change the list mid-iteration. The first contact whose phone equals
				// src_mobile gets the row under that contact's id, and the method returns.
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

				// No contact matched the phone number, so the SMS is stored with the raw
				// src_mobile as its jid.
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

				// Chat, headline or discussion messages without a resource are all filed under the
				// fixed sysnotice address.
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
				if (chat.msgtype == Type.chat.ordinal()
						|| chat.msgtype == Type.headline.ordinal()) {
					// With the resource stripped, a sender equal to our own jid means this is our
					// own outgoing message. The conversation is then keyed by the bare "to"
					// address instead.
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

			// A null body stores nothing, even though the contact was already resolved.
			if (chat.getBody() == null)
				return;
			content = EmChatContent.convertXmlStr(chat.getBody());
			content = EmChatContent.getChatContent(content, false);
			// When no date came with the message, the local time is used. Every field is
			// zero-padded, e.g. minute 5 becomes "05". Calendar.MONTH is zero-based, so March (2)
			// becomes "03".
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

				// The fixed-width "yyyy-MM-dd HH:mm:ss" layout is what getChatHistoryByJid parses.
				// Its text order also equals time order, which the "order by date" query relies
				// on.
				date = String.format("%d-%s-%s %s:%s:%s",
						calendarcur.get(Calendar.YEAR), monthstr, daystr,
						hourstr, minutestr, secondstr);
			}
			Cursor cursor = null;
			if (chat.msgtype == Type.chat.ordinal()
					|| chat.msgtype == Type.headline.ordinal()) {
				// (ownerid, jid, seqid) identifies a message. A repeat only refreshes the date,
				// and no second row is added.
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

				// Notice rows are stored as "title:content". A null title yields "null:content"
				// through string concatenation.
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
				// For sysnotice rows the yunappurl column holds the oaurl instead.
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
				String guid = chat.getGuid();
				// Discussion messages without a guid are not stored.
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
	 * by is appended verbatim after "order by date", so callers pass a sort direction such as asc
	 * or desc.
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
			EmContactChatView.ROLE irole = null;			
			// Role codes: 1 peer, 0 local, 3 local SMS. Any other value leaves irole null.
			if (role == 1)
				irole = EmContactChatView.ROLE.PEER;
			else if (role == 0)
				irole = EmContactChatView.ROLE.LOCAL;
			else if (role==3) {
				irole = EmContactChatView.ROLE.LOCALSMS;
			}
			Calendar c = Calendar.getInstance();
			// A null or unparseable date is swallowed, leaving c at the current time.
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
	
}
