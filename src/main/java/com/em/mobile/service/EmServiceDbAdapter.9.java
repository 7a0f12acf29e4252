package com.em.mobile.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.text.TextUtils;

import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.MyLog;
import java.util.Calendar;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;

public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {
	private SQLiteDatabase db;
	private static EmServiceDbAdapter instance = null;

	/**
	 * Stores each incoming message in chathistory, discusschathistory or groupchathistory, chosen
	 * by msgtype and subject; friend requests are handed off separately.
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
				// Only SMS gateway messages from chat.example are stored in this branch; any other
				// non-empty subject not excluded here reaches it and is dropped. A null or empty
				// subject, OAPUSH, the group subject, or IM/SMS from another sender goes to the
				// else branch.
				if (pmessage.getSubject() != null
						&& !pmessage.getSubject().equals("")
						&& !pmessage.getSubject().equals("IM/OAPUSH")
						&& (!pmessage.getSubject().equals("IM/SMS") || peer_full
								.equals("chat.example"))
						&& !pmessage.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")) {
					if (pmessage.getSubject().equals("IM/SMS")
							&& peer_full.equals("chat.example")) {

						// 会话的消息来源：1.对方手机号 2.对方-作为电子邮箱
						boolean b_havefound = false;
						// The contact list is locked for the whole scan including the insert. Only
						// the first contact whose phone matches is used, because of the break.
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
										// A failed insert is retried once; if that also fails the
										// row is only logged and the message is lost.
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

						// No contact owns this number, so the raw mobile number becomes the
						// conversation jid.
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
					// The do/while(false) exists only so the break inside the discussion branch
					// can skip the role = "1" that follows it; removing the loop changes the role
					// of outgoing discussion echoes.
					do {
						peer_full = pmessage.getFrom();
						if (peer_full == null)
							return;
						pos = peer_full.indexOf("/");
						if (pmessage.msgtype == Message.Type.yunapp.ordinal()
								|| pmessage.msgtype == Message.Type.call
										.ordinal()
								|| pmessage.msgtype == Message.Type.chat
										.ordinal()
								|| pmessage.msgtype == Message.Type.headline
										.ordinal()) {

							// A from with no resource part is treated as a system notice and filed
							// under the fixed helper jid.
							if (pos > 0) {
								peer = peer_full.substring(0, pos);

								// The server echoes our own outgoing message; file it under the
								// recipient's bare jid with role 0 so it lands in the same
								// conversation.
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

							// Headlines always go to the helper conversation, whatever peer and
							// role were worked out above.
							if (pmessage.msgtype == Message.Type.headline
									.ordinal()) {
								peer = "helper#mail.example@chat.example";
							}

						} else if (pmessage.msgtype == Message.Type.discussion
								.ordinal()) {
							if (pos <= 0) {
								peer = "helper#mail.example@chat.example";
								role = "1";
							} else {
								// 获取个人jid
								peer = peer_full.substring(0, pos);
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

					// A message without a body is not stored in any of the three tables.
					if (pmessage.getBody() == null)
						return;

					String str = EmChatContent.convertXmlStr(pmessage.getBody());
					str = EmChatContent.getChatContent(str, false);
					// With no server date, local time is formatted as "yyyy-MM-dd HH:mm:ss" with
					// zero padding, so month 3 and hour 9 give "03" and "09".
					String timestr = pmessage.date;
					if (timestr == null || timestr.equals("")) {
						Calendar gc = Calendar.getInstance();
						String month = null;
						String day = null;
						String hour = null;
						String min = null;
						String sec = null;

						// Calendar.MONTH is zero-based, hence the +1.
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
						// De-duplication key is (ownerid, jid, seqid). A repeat only refreshes
						// date and millisecond and then returns, so content and other columns keep
						// their first values.
						String sql = "select * from chathistory where ownerid = ? and jid = ? "
								+ "and seqid = ?";
						Cursor msgCursor = db.rawQuery(sql, new String[] {
								String.valueOf(myname), String.valueOf(peer),
								String.valueOf(pmessage.seqid) });
						// moveToFirst followed by isAfterLast is the empty-result test; a
						// non-empty cursor means the seqid is already stored.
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
						// Helper conversation rows show the title as a prefix, "title:body", and
						// store the OA url in place of yunappurl.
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
						// Every path through the loop above sets role to "0" or "1" before
						// reaching here, so parseInt gets one of those two values.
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
						// Discussion rows are keyed by guid; without one the message is not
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
							// Unlike one-to-one chat, a repeated discussion message also refreshes
							// picserver.
							updateValues.put("picserver", pmessage.picserver);
							db.update("discusschathistory", updateValues, whereclause,
									new String[] { myname, guid, pmessage.seqid });
							msgCursor.close();
							return;
						}
						msgCursor.close();

						// chatjid keeps the from address up to its last "/", dropping the
						// resource.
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
							if(!pmessage.getFrom().contains(myname)){
								//把谁@了谁的消息存入数据库
								EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(guid, pmessage.getSeqId(), pmessage.getFrom(), pmessage.getAtInfo(), pmessage.getTimeMillisecond());
							}
						}

					} else {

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
						// The sender for a group mention is the jid after "::"; without "::" the
						// whole from is used.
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

		/**
		 * Confirmations are accepted and ignored here.
		 */
		@Override
		public void HandleChatConfirm(String ownerJid, int indexId,
				String fromJId, String seqId) throws RemoteException {
		}

		@Override
		public void HandleMessageWithdraw(int msgtype,String peerID, String seqid, String chatTable)
				throws RemoteException {
			withdrawMsgFromDB(msgtype,peerID, seqid);
		}

	}

}
