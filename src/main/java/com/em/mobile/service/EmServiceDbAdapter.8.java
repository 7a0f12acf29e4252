package com.em.mobile.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.MyLog;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class EmServiceDbAdapter implements EmChatInterface,
		EmSmsChatInterface {


	class EmSmsChatResultImpl extends EmSmsChatInterface.Stub {


		@Override
		public void HandleChatMessage(EmMessage newmessage) {
			String ownerjid = EmNetManager.getNetManagerInstance().getUserJid();
		    String from = newmessage.getFrom();
			// Only a non-empty subject that is none of the listed values enters the SMS branch. A
			// null or empty subject, OA push, group, or IM/SMS from any sender other than the
			// server falls through to the else branch.
			if (!(newmessage.getSubject() == null)
					&& !newmessage.getSubject().equals("")
					&& !newmessage.getSubject().equals("IM/OAPUSH")
					&& !(newmessage.getSubject().equals("IM/SMS") && !from
							.equals("im-server.example"))
					&& !newmessage.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
				// Inside this branch, only IM/SMS from the server is stored. Any other subject
				// reaching here is dropped.
				if (newmessage.getSubject().equals("IM/SMS")) {
					if (from.equals("im-server.example")) {
						boolean find = false;

						// The shared contact list is iterated while holding its own lock.
						synchronized (EmMainActivity.itemsunion) {
							for (HashMap<String, Object> mapitem : EmMainActivity.itemsunion) {
								String phone = (String) mapitem.get("phone");
								// With no source mobile, the search stops, find stays false, and
								// the row below is stored with a null jid.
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
									// A failed insert is tried once more. A second failure is only
									// logged, and the message is not stored.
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

						// A number with no matching contact is stored under the raw mobile number
						// as jid.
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
		        
				// The part before '/' is the bare jid. For example, "u1@host/res" gives "u1@host".
				// An index of 0 or -1 counts as having no resource.
				int nSlashIdx = newmessage.getFrom().indexOf("/");

				if (newmessage.msgtype == Message.Type.chat.ordinal()
						|| newmessage.msgtype == Message.Type.headline.ordinal()) {
					if (nSlashIdx > 0) {
						chatJid = newmessage.getFrom().substring(0, nSlashIdx);
						// Role 1 means the message came from the other party. Role 0 is the
						// owner's own message, filed under the recipient's bare jid.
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
						// A sender with no usable resource is filed under the helper jid as
						// incoming.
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
					// Other types keep the full From as chatJid. The text after "::" plus the
					// server domain is compared with the owner. For example, "g1@host/nick::u1"
					// gives "u1@im-server.example".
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

				// Without a body nothing is stored, even though chatJid was already worked out.
				if (newmessage.getBody() == null)
					return;

				String content = EmChatContent.convertXmlStr(newmessage
						.getBody());
				content = EmChatContent.getChatContent(content, false);
				String date = newmessage.date;
				// Falls back to local time as "yyyy-MM-dd HH:mm:ss". Calendar.MONTH is zero-based,
				// so index 0 becomes "01".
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
					
					// Rows are unique per owner, jid and seqid. A repeat only refreshes the date
					// and inserts nothing.
					String sqlstr = "select * from chathistory where ownerid = ? and jid = ? and seqid = ?";

					Cursor c = db.rawQuery(sqlstr, new String[] {
							String.valueOf(ownerjid), String.valueOf(chatJid),
							String.valueOf(newmessage.seqid) });
					// An empty result leaves the cursor after the last row, so isAfterLast means
					// no match.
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
					
					// Helper messages carry their title as a prefix, e.g. "title:text".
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
					// A discussion message without a guid cannot be keyed and is dropped.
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
					// Only the text after the last '/' is cut off to give the sender's chatjid.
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
					// A group message needs a '/' and a "::" in the last segment, otherwise it is
					// dropped. For "g1@host/nick::u1", the name is "nick" and the member is "u1".
					String[] rtname = newmessage.getFrom().split("/");
					if (rtname.length == 1)
						return;
					String chatName = rtname[rtname.length - 1];
					rtname = chatName.split("::");
					if (rtname.length == 1) {
						return;
					}

					// chatJid is the full From here, so gid is the text before the first '@', e.g.
					// "g1".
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
					// The length check above guarantees that index 1 exists.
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
	
	class EmSaasResultImpl extends EmSaasInterface.Stub {

		
		@Override
		public void HandleSaasResult(List<CompanyApp> list,
				String detailInfo) {
			// A null or empty result keeps the stored app list. Otherwise the list is cleared
			// first, so the new one replaces it rather than adding duplicates.
			if (list != null && list.size() > 0) {
				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).clearSaasAppList();
				EmServiceDbAdapter.getInstance(EmApplication.getInstance().getApplicationContext()).addSaasAppList(list);
			}
		}		
	}


	private SQLiteDatabase db;

	private static EmServiceDbAdapter instance = null;

}
