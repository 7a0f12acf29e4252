/*
 * Runs as a bound Android service that turns incoming chat and mail pushes into session-list
 * updates and status-bar notifications, and keeps a repeating wake-up broadcast alarm scheduled.
 * HandleChatMessage filters messages by subject and packs sender, date, type ordinal, guid and
 * body into a Bundle posted to uiHandler. handlenewmessage then resolves names through
 * EmMainActivity's shared maps, merges the message into the shared itemsseesion list under its
 * lock, persists the session, vibrates or plays a sound, and posts a notification. HandlePushMail
 * feeds the mail overload of AddNotification. Both overloads total their counts from static maps,
 * so those maps are updated before each call.
 */
package com.em.mobile.net;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.SpannableString;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.CHATITEM;
import com.em.mobile.EmMainActivity.NOTIFICATION_INFO;
import com.em.mobile.EmMainActivity.NOTIFICATION_MAIL;
import com.em.mobile.EmMobileActivity;
import com.em.mobile.R;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmChatInterface;
import com.em.mobile.common.EmLoginResultInterface;
import com.em.mobile.common.EmMailInterface;
import com.em.mobile.common.EmNetStatusInterface;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmPingManager;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;

import org.jivesoftware.smack.packet.Message.Type;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EmPingService extends Service implements EmLoginResultInterface,
		EmNetStatusInterface, EmChatInterface, EmMailInterface {
	/**
	 * Returned by onBind so clients in the same process can reach this service instance directly.
	 */
	public class EmBinder extends Binder {
		public EmPingService getService() {
			return EmPingService.this;
		}
	}

	private EmBinder binder = new EmBinder();
	PendingIntent alarmpi;
	ExecutorService pingExecutor;
	Handler uiHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		if (pingExecutor != null) {
			pingExecutor.shutdown();
			pingExecutor = null;
		}
		// Threads are marked daemon so work on this executor does not keep the VM from exiting.
		pingExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread th = new Thread(r);
				th.setDaemon(true);
				return th;
			}
		});

		// Scheduled at creation, so every new instance restarts the keep-alive repetition from the
		// current time.
		this.setKeepAliveAlarmpi();
		// Built without an explicit Looper, so the handler binds to the thread running onCreate
		// and chat messages are processed one at a time there; messages posted before this point
		// are dropped by HandleChatMessage.
		uiHandler = new Handler() {
			public synchronized void handleMessage(Message msg) {
				switch (msg.what) {
				case NEWSESSION:
					Bundle bundle = msg.getData();
					handlenewmessage(bundle);
					break;
				}
			}
		};
	}

	/**
	 * Builds an incoming CHATITEM from the bundle, derives the session name per chat type, then
	 * updates or creates the matching session map, and finally raises the alert and notification;
	 * malformed senders return before any shared state is touched.
	 */
	void handlenewmessage(Bundle bundle) {
		EmMainActivity.CHATITEM chatitem = new EmMainActivity.CHATITEM();
		chatitem.role = 1;
		String msgdate = bundle.getString("date");
		int msgtype = bundle.getInt("msgtype");
		String userid = bundle.getString("userid");
		String guid = bundle.getString("guid");
		if (userid == null) {
			return;
		}
		// The sender must be "bare/resource"; for "a@host/android" the bare jid "a@host" becomes
		// peerjid, and a sender without a slash is ignored.
		int index = userid.indexOf("/");
		if (index < 0) {
			return;
		}
		String peerjid = userid.substring(0, index);
		String msgbody = bundle.getString("msgbody");
		String dateString = msgdate;
		Calendar c = null;
		Date curDate = null;
		// A null or unparsable date leaves c at the current time and curDate null; "2020-01-02
		// 03:04:05" sets c to that instant.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		c = Calendar.getInstance();
		if (dateString != null) {
			try {
				curDate = sdf.parse(dateString);
				c.setTime(curDate);
			} catch (Exception e) {

			}
		}
		String showtime;
		showtime = EmChatContent.getCurrentShowTime(null, c, true);
		String sessionname = null;
		// The bundle carries the Type ordinal, so types are compared by ordinal rather than by
		// enum value.
		if (Type.groupchat.ordinal() == msgtype) {
			String[] jidparts = peerjid.split("@");
			if (jidparts.length < 2) {
				return;
			}
			String[] gids = jidparts[1].split("\\.");
			GroupInfo groupinfo;
			PersonInfo pinfo;
			int rangeBegin = index + 1;
			int rangeEnd = userid.length();
			String content = userid.substring(rangeBegin, rangeEnd);
			// The resource is expected as "nick::memberid"; for "Ann::ann" the member's chat jid
			// becomes "ann" on the chat host and "Ann" serves as the conference display name.
			String[] membertype = content.split("::");
			if (membertype.length < 2) {
				return;
			}
			chatitem.chatjid = membertype[1] + "@chathost.example";
			if (gids[0].equals("group")) {
				gids = peerjid.split("@");
				chatitem.jid = gids[0];
				groupinfo = EmMainActivity.mapGroup.get(gids[0]);
				if (groupinfo == null) {
					return;
				}
				// Member names fall back from the group's nickname map to the roster and then to a
				// generic unknown-member string.
				chatitem.name = groupinfo.mapNickname.get(chatitem.chatjid);
				if (chatitem.name == null) {
					pinfo = EmMainActivity.mapRoster.get(chatitem.chatjid);
					if (pinfo != null) {
						chatitem.name = pinfo.getName();
					} else {
						chatitem.name = this.getResources().getString(
								R.string.unkown_group_member);
					}
				}
				sessionname = groupinfo.getName();
			} else if (gids[0].equals("conference")) {
				chatitem.jid = peerjid;
				chatitem.name = membertype[0];
				sessionname = this.getString(R.string.conference).toString();
			}
		} else if (Type.discussion.ordinal() == msgtype) {
			// Discussions are looked up by guid rather than by jid; an unknown guid leaves the
			// session name null.
			DiscussItem discussItem = EmMainActivity.mapDiscuss.get(guid);
			if (null != discussItem) {
				sessionname = discussItem.getTopic();
				chatitem.type = EmMainActivity.RECORDTYPE.DISCUSS;
				chatitem.guid = discussItem.getGuid();
				PersonInfo pinfo;
				if (chatitem.name == null) {
					pinfo = EmMainActivity.mapRoster.get(peerjid);
					if (pinfo != null) {
						chatitem.name = pinfo.getName();
					} else {
						chatitem.name = this.getResources().getString(
								R.string.unkown_discuss_member);
					}
				}
			}
		} else {
			// One-to-one chats key the session by bare jid and fall back to that jid as the name
			// when the roster has no entry.
			chatitem.chatjid = peerjid;
			chatitem.jid = peerjid;
			PersonInfo pinfo = EmMainActivity.mapRoster.get(peerjid);
			if (pinfo != null) {
				sessionname = pinfo.getName();
			} else {
				sessionname = peerjid;
			}
		}

		// Matching, insertion, sorting, trimming and persistence all happen under this lock so the
		// list is never seen half-updated by other code locking it.
		synchronized (EmMainActivity.itemsseesion) {
			boolean findsssion = false;
			List<CHATITEM> chatitems = null;
			HashMap<String, Object> mapthis = null;
			String mguid = null;
			// A session matches first by a non-empty guid equal to the item's guid, then by jid
			// equal to the item's jid or guid; a matching map with no chatitems list is reused and
			// rebuilt in place instead of being added twice.
			for (HashMap<String, Object> map : EmMainActivity.itemsseesion) {
				mguid = (String) map.get("guid");
				if (mguid != null && !"".equals(mguid)
						&& mguid.equals(chatitem.guid)) {
					chatitems = (List<CHATITEM>) map.get("chatitems");
					mapthis = map;
					break;
				}

				String jid = (String) map.get("jid");
				if (jid != null
						&& (jid.equals(chatitem.jid) || jid
								.equals(chatitem.guid))) {
					chatitems = (List<CHATITEM>) map.get("chatitems");
					mapthis = map;
					break;
				}
			}
			if (chatitems != null) {
				findsssion = true;
			} else {
				boolean newmap = mapthis == null;
				if (mapthis == null) {
					mapthis = new HashMap<String, Object>();
				}

				mapthis.put("chatjid", chatitem.chatjid);
				mapthis.put("date", showtime);
				mapthis.put("init", true);
				// Unknown one-to-one senders other than the notifier are added to the roster as an
				// outside contact, so later lookups for that jid find a name.
				if (org.jivesoftware.smack.packet.Message.Type.chat.ordinal() == msgtype
						|| org.jivesoftware.smack.packet.Message.Type.headline
								.ordinal() == msgtype) {
					PersonInfo pinfo = EmMainActivity.mapRoster.get(peerjid);
					chatitem.type = EmMainActivity.RECORDTYPE.PERSON;
					if (pinfo != null) {
						mapthis.put("sessionname", pinfo.getName());
					} else {
						if (peerjid.equals("notifier#corp.example@chathost.example")) {
							mapthis.put("sessionname", this.getResources()
									.getString(R.string.enterprise_notify));
						} else {
							pinfo = new PersonInfo(peerjid, this.getResources()
									.getString(R.string.outland_contact), "",
									PersonInfo.STATETYPE.ONLINE, "0");
							EmMainActivity.mapRoster.put(peerjid, pinfo);
							mapthis.put("sessionname", this.getResources()
									.getString(R.string.outland_contact));
						}
					}
				} else if (org.jivesoftware.smack.packet.Message.Type.discussion
						.ordinal() == msgtype) {
					DiscussItem discussItem = EmMainActivity.mapDiscuss
							.get(guid);
					if (null != discussItem) {
						chatitem.type = EmMainActivity.RECORDTYPE.DISCUSS;
						mapthis.put("sessionname", discussItem.getTopic());
						mapthis.put("guid", discussItem.getGuid());
						mapthis.put("jid", guid);
						mapthis.put("type", "discussion");
					}
				} else {
					String[] gids = peerjid.split("@");
					if (gids.length < 2) {
						return;
					}
					String[] gtype = gids[1].split("\\.");
					GroupInfo groupinfo = EmMainActivity.mapGroup
							.get(gids[0]);
					if (gtype[0].equals("group")) {
						chatitem.type = EmMainActivity.RECORDTYPE.GROUP;
						mapthis.put("sessionname", groupinfo.getName());
					} else if (gtype[0].equals("conference")) {
						chatitem.type = EmMainActivity.RECORDTYPE.MULT;
						String session = this.getString(R.string.conference)
								.toString();
						mapthis.put("sessionname", session);
					}
				}
				// Discussion sessions keep the guid as their jid; all other types store type 0 and
				// the item's jid.
				if (chatitem.type != EmMainActivity.RECORDTYPE.DISCUSS) {
					mapthis.put("type", 0);
					mapthis.put("jid", chatitem.jid);
				}
				String content = EmChatContent.getChatContent(
						EmChatContent.convertXmlStr(msgbody), true);
				String sessioncontent;
				// Group and discussion previews prefix the sender's name ("Ann: hi"); one-to-one
				// previews show only the text.
				if (msgtype == Type.groupchat.ordinal()
						|| msgtype == Type.discussion.ordinal()) {
					sessioncontent = String.format("%s: %s", chatitem.name,
							content);
				} else {
					sessioncontent = String.format("%s", content);
				}
				mapthis.put("chattype", chatitem.type);
				mapthis.put("sessioncontent", sessioncontent);
				// A new session starts with one unread message and counts as one more session with
				// unread content.
				mapthis.put("msgnum", 1);
				EmMainActivity.newsession++;
				mapthis.put("realdate", msgdate);
				mapthis.put("role", chatitem.role);
				chatitem.c = c;
				chatitem.msg = msgbody;
				chatitems = new ArrayList<EmMainActivity.CHATITEM>();
				chatitems.add(chatitem);
				mapthis.put("chatitems", chatitems);
				mapthis.put("Date", curDate);
				if (newmap) {
					EmMainActivity.itemsseesion.add(mapthis);
				}
			}
			if (findsssion) {
				chatitem.c = c;
				chatitem.type = (EmMainActivity.RECORDTYPE) mapthis
						.get("chattype");
				// Per-session history is capped: oldest items are removed until fewer than 20
				// remain, so after the add it holds at most 20.
				while (chatitems.size() >= 20) {
					chatitems.remove(0);
				}
				chatitems.add(chatitem);
				int unreadmsgnum = (Integer) mapthis.get("msgnum");
				unreadmsgnum++;
				mapthis.put("msgnum", unreadmsgnum);
				// The new-session counter grows only when the unread count goes from 0 to 1, i.e.
				// a session that had been fully read becomes unread again.
				if (unreadmsgnum == 1) {
					EmMainActivity.newsession++;
				}
				String content = EmChatContent.getChatContent(
						EmChatContent.convertXmlStr(msgbody), true);
				String sessioncontent;
				if (msgtype == Type.groupchat.ordinal()
						|| msgtype == Type.discussion.ordinal()) {
					sessioncontent = String.format("%s: %s", chatitem.name,
							content);
				} else {
					sessioncontent = String.format("%s", content);
				}

				chatitem.msg = msgbody;
				mapthis.put("sessioncontent", sessioncontent);
				mapthis.put("date", showtime);
				mapthis.put("realdate", msgdate);
				mapthis.put("chatjid", chatitem.chatjid);
				mapthis.put("role", chatitem.role);
				// mguid holds the matched map's guid, so a discussion session keeps its guid as
				// key; otherwise the item's jid is used.
				mapthis.put("jid", mguid != null ? mguid : chatitem.jid);
				mapthis.put("guid", chatitem.guid);
				mapthis.put("Date", curDate);
			}
			// Sorting with SessionCompare decides which session sits last and is therefore evicted
			// below.
			EmMainActivity.SessionCompare comp = new EmMainActivity.SessionCompare();
			Collections.sort(EmMainActivity.itemsseesion, comp);
			// drop the last session once the list grows past its limit
			if (EmMainActivity.itemsseesion.size() > 20) {
				// At most one session is added per call, so removing a single entry keeps the list
				// at 20; its stored row is deleted by jid before the in-memory entry goes.
				HashMap<String, Object> lastmap = EmMainActivity.itemsseesion
						.get(EmMainActivity.itemsseesion.size() - 1);
				String deljid = (String) lastmap.get("jid");
				EmChatHistoryDbAdapter.getInstance().deleteSessionItem(deljid);
				EmMainActivity.itemsseesion.remove(EmMainActivity.itemsseesion
						.size() - 1);
			}
			// The touched session is written after eviction, so the stored rows match the trimmed
			// list.
			EmChatHistoryDbAdapter.getInstance().updateSessionItem(mapthis);
		}

		// Vibration follows only the user setting, while the sound is also suppressed when the
		// ringer is silent.
		AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int ringmode = manager.getRingerMode();
		if (IndividualSetting.getInstance().getMsgShake()) {
			EmPlatFormFunction.Vibrate();
		}
		if (IndividualSetting.getInstance().getMsgVoice()
				&& ringmode != AudioManager.RINGER_MODE_SILENT) {
			EmPlatFormFunction.playMsgVoice();
		}
		NOTIFICATION_INFO ninfo;
		// Notification state is kept per bare jid, so repeated messages from one peer raise its
		// count and replace its content; new entries take the current EmMainActivity.notifycode.
		ninfo = mapNotify.get(peerjid);
		if (ninfo != null) {
			ninfo.content = EmChatContent.getChatContent(
					EmChatContent.convertXmlStr(msgbody), true);
			ninfo.msgnum++;
		} else {
			ninfo = new NOTIFICATION_INFO();
			ninfo.jid = peerjid;
			ninfo.content = EmChatContent.getChatContent(
					EmChatContent.convertXmlStr(msgbody), true);
			ninfo.notifycode = EmMainActivity.notifycode;
			ninfo.msgnum = 1;
		}
		ninfo.member = chatitem.name;
		ninfo.chattype = chatitem.type;
		ninfo.name = sessionname;
		if (ninfo.chattype != EmMainActivity.RECORDTYPE.PERSON) {
			String[] jidparts = peerjid.split("@");
			if (jidparts.length > 0) {
				ninfo.jid = jidparts[0];
			}
		}
		mapNotify.put(peerjid, ninfo);
		AddNotification(ninfo);
	}

	public void KeepAlive(Context context) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the PendingIntent stops the repeating keep-alive broadcasts once the service
		// is destroyed.
		if (alarmpi != null) {
			AlarmManager alarmmgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmmgr.cancel(alarmpi);
			alarmpi = null;
		}
	}

	@Override
	public void HandleLoginConflict() {

	}

	@Override
	public void HandleConnectionClosed() {

	}

	@Override
	public void HandleUnReadMailCount(int mailcount) {

	}

	/**
	 * Mail notices are keyed by sender address; the roster key turns "a@b" into "a#b" on the chat
	 * host to find a display name, falling back to the raw address.
	 */
	@Override
	public void HandlePushMail(String mailsubject, String from) {
		NOTIFICATION_MAIL ninfo;
		ninfo = EmMainActivity.mapMailNotify.get(from);
		if (ninfo == null) {
			ninfo = new NOTIFICATION_MAIL();
			String rosterjid = from.replace('@', '#');
			rosterjid = rosterjid + "@chathost.example";
			PersonInfo pinfo;
			String fromname;
			pinfo = EmMainActivity.mapRoster.get(rosterjid);
			if (pinfo != null) {
				fromname = pinfo.getName();
			} else {
				fromname = from;
			}
			ninfo.fromname = fromname;
			ninfo.subject = mailsubject;
			ninfo.mailcount = 1;
			ninfo.notifycode = EmMainActivity.mailnotifycode;
		} else {
			ninfo.subject = mailsubject;
			ninfo.mailcount++;
		}
		EmMainActivity.mapMailNotify.put(from, ninfo);
		AddNotification(ninfo);
	}

	/**
	 * Sums unread mail over every sender in mapMailNotify, so two senders with 2 and 3 mails show
	 * "5", while the title names only this call's subject.
	 */
	void AddNotification(NOTIFICATION_MAIL info) {
		String jid;
		int msgnum = 0;
		NOTIFICATION_MAIL ninfo;
		Iterator iter = EmMainActivity.mapMailNotify.keySet().iterator();
		while (iter.hasNext()) {
			jid = (String) iter.next();
			ninfo = EmMainActivity.mapMailNotify.get(jid);
			msgnum += ninfo.mailcount;
		}
		jid = info.subject;
		String title = this.getString(R.string.mailfromtitle).toString() + jid;
		String name = info.fromname;
		String notifycontent;
		String count = String.valueOf(msgnum);
		notifycontent = this.getString(R.string.receive).toString() + count
				+ this.getString(R.string.unreadmail).toString() + name;
		NotificationManager notificationMgr = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.stateicon,
				title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent();
		i.setClass(EmPingService.this, EmMobileActivity.class);
		// The request code and notification id are both notifycode, so a later notice with the
		// same code replaces the earlier one and its PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				info.notifycode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(EmPingService.this, notifycontent,
				title, contentIntent);
		notificationMgr.notify(info.notifycode, notification);
	}

	/**
	 * Sums unread messages over all peers in mapNotify for the headline and shows this peer's
	 * latest message as the text.
	 */
	void AddNotification(NOTIFICATION_INFO info) {
		String jid;
		int msgnum = 0;
		NOTIFICATION_INFO ninfo;
		Iterator iter = mapNotify.keySet().iterator();
		while (iter.hasNext()) {
			jid = (String) iter.next();
			ninfo = mapNotify.get(jid);
			msgnum += ninfo.msgnum;
		}
		jid = info.jid;
		String content = info.content;
		String notifycontent;
		// One-to-one notices read "name : text"; others add the member as "name(member) : text".
		if (info.chattype == EmMainActivity.RECORDTYPE.PERSON) {
			notifycontent = info.name + " : " + content;
		} else {
			notifycontent = info.name + "(" + info.member + ")" + " : "
					+ content;
		}
		// Text longer than 30 characters is cut to its first 29 plus "...", so a 40-character line
		// becomes 32 characters.
		if (notifycontent.length() > 30) {
			notifycontent = notifycontent.substring(0, 29) + "...";
		}
		SpannableString ss = EmChatContent.CommonString2SpannableString(28,
				notifycontent);
		String msgnumstr = String.format("%d%s", msgnum,
				this.getString(R.string.unreadmsg).toString());
		String title;
		title = notifycontent;
		NotificationManager notificationMgr = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.stateicon,
				title, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent i = new Intent();
		i.setClass(EmPingService.this, EmMobileActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				info.notifycode, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// The notification's title slot shows the total unread count and its text slot the
		// truncated message.
		notification.setLatestEventInfo(EmPingService.this, msgnumstr, ss,
				contentIntent);
		notificationMgr.notify(info.notifycode, notification);
	}

	@Override
	public void HandleChatMessage(org.jivesoftware.smack.packet.Message message) {
		String from = message.getFrom();
		// Accepted subjects are none or empty, the OA push subject, the group form subject, and
		// SMS from any sender other than the chat host itself; other subjects produce no session
		// update.
		if ((message.getSubject() == null)
				|| message.getSubject().equals("")
				|| message.getSubject().equals("IM/OAPUSH")
				|| message.getSubject().equals("GLOOX2008/GROUP/FORGROUP/")
				|| (message.getSubject().equals("IM/SMS") && !from
						.equals("chathost.example"))) {

			String userid = message.getFrom();
			int index = userid.indexOf("/");
			String msg = message.getBody();
			if (message.getSubject() != null
					&& message.getSubject().equals("IM/OAPUSH")) {
				// An OA push with no resource is attributed to the fixed notifier jid, and the
				// notifier's messages get their title prefixed to the body.
				if (index < 0) {
					userid = "notifier#corp.example@chathost.example/android";
				}

				if (userid.equals("notifier#corp.example@chathost.example/android")) {
					msg = message.getTitle() + ":" + msg;
				}
			}
			// Messages with no body, such as state-only packets, are not turned into sessions.
			if (msg == null)
				return;
			Bundle bundle = new Bundle();
			bundle.putString("userid", userid);
			bundle.putString("date", message.getDate());
			bundle.putInt("msgtype", message.getType().ordinal());
			bundle.putString("guid", message.getGuid());
			bundle.putString("msgbody", msg);
			Message sendmsg = new Message();
			sendmsg.setData(bundle);
			sendmsg.what = EmPingService.NEWSESSION;
			// Before onCreate has built the handler, incoming messages are dropped rather than
			// queued.
			if (uiHandler != null) {
				uiHandler.sendMessage(sendmsg);
			}
		} else if (message.getSubject().equals("IM/SMS")) {
		}

	}

	@Override
	public void HandleLogin(int status, String info) {

	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);

	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Delegates to onStart and returns START_NOT_STICKY, so the system does not recreate the
	 * service after killing it unless it is started again.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		onStart(intent, startId);
		return START_NOT_STICKY;
	}

	/**
	 * Cancels any earlier alarm, then fires a "keepalive" broadcast to EmPingManager immediately
	 * and every 110 seconds, waking the device if needed.
	 */
	void setKeepAliveAlarmpi() {
		if (alarmpi != null) {
			AlarmManager alarmmgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmmgr.cancel(alarmpi);
			alarmpi = null;
		}
		if (alarmpi == null) {
			Intent intent = new Intent(
					"keepalive",
					null,
					EmPingService.this,
					com.em.mobile.service.EmPingManager.class);
			alarmpi = PendingIntent.getBroadcast(EmPingService.this, 0, intent,
					0);
			AlarmManager alarmmgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmmgr.setRepeating(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis(), 110 * 1000, alarmpi);
		}
	}

	/**
	 * Message.what code that routes a bundle from HandleChatMessage to handlenewmessage.
	 */
	protected static final int NEWSESSION = 256;
	/**
	 * Static, so per-peer unread counts outlive any one service instance and are shared with other
	 * code in the process.
	 */
	public static Map<String, EmMainActivity.NOTIFICATION_INFO> mapNotify = new HashMap<String, EmMainActivity.NOTIFICATION_INFO>();
}
