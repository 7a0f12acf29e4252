package com.em.mobile.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmAddFriendMsgActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.CHATITEM;
import com.em.mobile.EmMainActivity.NOTIFICATION_INFO;
import com.em.mobile.EmMainActivity.NOTIFICATION_MAIL;
import com.em.mobile.EmMainActivity.RECORDTYPE;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.IndividualSetting.IndividualState;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmNetStatusInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.VCard;

public class EmNetManager implements ConnectionListener,
		Roster.LoginConflict, InvitationListener, RosterListener, VCard.GetVCardInfoInterface,
		MessageListener, ChatManagerListener, PacketListener {
	private static XMPPConnection conn;
	/**
	 * Mail notification ids start at 30000 and are reset to 30000 by clearnotify.
	 */
	public static int mailnotifycode = 30000;

	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();
	}

	EmNetStatusInterface netinterface;
	EmLoginResultInterface logininterface;
	EmMultChatInterface defaultMultChatStatusInterface;
	private static final String TAG = EmNetManager.class.getSimpleName();
	String name;
	String username;
	public volatile boolean logining = false;
	HashMap<String, MultiUserChat> mapMultChat = new HashMap<String, MultiUserChat>();
	HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();
	HashMap<String, List<EmMultChatInterface>> mapMultChatInterfaces = new HashMap<String, List<EmMultChatInterface>>();
	volatile IndividualState onlinestate = IndividualState.OFFLINE;
	private boolean isMsgSyncSuccess = false;
	List<HashMap<String, Object>> itemsseesion = new ArrayList<HashMap<String, Object>>();
	public Map<String, NOTIFICATION_INFO> mapNotify = new HashMap<String, NOTIFICATION_INFO>();
	public Map<String, NOTIFICATION_MAIL> mapMailNotify = new HashMap<String, NOTIFICATION_MAIL>();
	Map<String, ParticipantStatusListener> mapStatus = new HashMap<String, ParticipantStatusListener>();
	public static Context context;
	public volatile boolean conflict = false;

	public void addOrUpdateSession(String name, String jid, String subject,
								   String msg, int type, int msgnum, String callType, String innerurl, long ftime, int remain) {

		Date date = null;
		Calendar c = Calendar.getInstance();
		String datestr;
		String realdate;
		String currentjid;
		String myjid = getUserJid();
		CHATITEM item = new CHATITEM();
		item.role = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// realdate comes from the message time ftime, while datestr is built from the current time
		// in c.
		date = new Date(ftime);
		realdate = df.format(date);
		datestr = (EmChatContent.getCurrentShowTime(null, c, true));
		item.chatjid = myjid;

		synchronized (itemsseesion) {
			List<CHATITEM> items = null;
			HashMap<String, Object> item_ = null;
			Iterator<HashMap<String, Object>> iterator = itemsseesion
					.iterator();
			while (iterator.hasNext()) {
				item_ = iterator.next();
				currentjid = (String) item_.get("guid");
				if (null != currentjid && !"".equals(currentjid)
						&& currentjid.equals(item.guid)) {
					items = (List<CHATITEM>) item_.get("chatitems");
					break;
				}
				currentjid = (String) item_.get("jid");
				if (null != currentjid && null != currentjid
						&& !"".equals(currentjid) && currentjid.equals(jid)) {
					items = (List<CHATITEM>) item_.get("chatitems");
					break;
				}
				// no matching session: a new session map is created below
				item_ = null;
			}
			if (items != null) {
				item.c = c;
				item.jid = jid;
				item.msg = msg;
				// An existing session keeps its stored chattype, so the type argument only matters
				// when a session is first created.
				item.type = (RECORDTYPE) item_.get("chattype");
				// Each session keeps at most 50 items, dropping the oldest first. For example, a
				// list of 50 loses index 0 before the new item is added, leaving 50.
				while (items.size() >= 50) {
					items.remove(0);
				}
				items.add(item);
				msg = EmChatContent
						.getChatContent(EmChatContent.convertXmlStr(msg), true);
				item_.put("sessioncontent", msg);
				// Only yunapp sessions get a "sessionTitle", and it is set to the converted
				// message text.
				if (!TextUtils.isEmpty(callType) && callType.equals("yunapp")) {
					item_.put("sessionTitle", msg);
				}
				item_.put("date", datestr);
				item_.put("chatjid", jid);
				item_.put("jid", jid);
				item_.put("realdate", realdate);
				item_.put("Date", date);
				item_.put("sessionname", name);
			} else {
				// item_ is non-null here only when a matched session map held no "chatitems" list.
				// That map is then filled in and added again.
				if (item_ == null) {
					item_ = new HashMap<String, Object>();
				}
				item_.put("Date", date);
				item_.put("date", datestr);
				item_.put("realdate", realdate);
				item_.put("sessionname", name);
				// Both chat and yunapp messages are stored as PERSON sessions. Any type not listed
				// below falls through to MULT.
				if (type == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()
						|| type == org.jivesoftware.smack.packet.Message.Type.yunapp.ordinal()) {
					item.type = RECORDTYPE.PERSON;
				} else if (org.jivesoftware.smack.packet.Message.Type.discussion.ordinal() == type) {
					item.type = RECORDTYPE.DISCUSS;
					// Only discussion sessions also record their jid under "guid".
					item_.put("guid", jid);
				} else if (org.jivesoftware.smack.packet.Message.Type.groupchat.ordinal() == type) {
					item.type = RECORDTYPE.GROUP;
				} else {
					item.type = RECORDTYPE.MULT;
				}
				item_.put("jid", jid);
				item_.put("chatjid", jid);
				String content = EmChatContent.convertXmlStr(String.format("%s", msg));
				content = EmChatContent.getChatContent(content, true);
				item_.put("chattype", item.type);
				item_.put("sessioncontent", content);
				if (!TextUtils.isEmpty(callType) && callType.equals("yunapp")) {
					item_.put("sessionTitle", content);
				}
				item.c = c;
				item.jid = jid;
				item.msg = msg;
				items = new ArrayList<CHATITEM>();
				items.add(item);
				item_.put("chatitems", items);
				itemsseesion.add(item_);
			}
			// The "msgnum" key always receives remain, for both new and existing sessions.
			item_.put("msgnum", remain);
			item_.put("calltype", callType);
			item_.put("type", item.type.ordinal());

		}
	}

	/**
	 * This needs the static context to be set. When the system returns no process list, the app
	 * counts as not in the foreground.
	 */
	public static boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	void AddNotification(NOTIFICATION_MAIL info) {
		int count = 0;

		// The title count sums mailcount over every entry already in mapMailNotify, so the caller
		// must store info in the map first for it to be counted.
		for (String key : mapMailNotify.keySet()) {
			NOTIFICATION_MAIL nf = mapMailNotify.get(key);
			count += nf.mailcount;
		}

		String strMarquee = context.getString(R.string.mailfromtitle)
				.toString() + info.subject;
		String strTitle = context.getString(R.string.receive).toString()
				+ String.valueOf(count)
				+ context.getString(R.string.unreadmail).toString()
				+ info.fromname;

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();
		String CHANNEL_ID = "channel_id";
		createNotificationChannel();
		Notification.Builder builder = new Notification.Builder(context,
				CHANNEL_ID);
		builder.setSmallIcon(R.drawable.stateicon);
		builder.setTicker(strMarquee);
		builder.setWhen(when);
		Intent intent2 = new Intent();
		Bundle b = new Bundle();
		b.putInt("tab", 2);
		b.putString("url", EmMainActivity.mailUrl);
		b.putString("title", context.getString(R.string.main_mail));
		b.putInt("from", 1);
		intent2.putExtras(b);
		intent2.setClass(context, EmSelfBrowserActivity.class);
		PendingIntent pendingIntent2 = PendingIntent.getActivity(context,
				info.notifycode, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(strTitle);
		builder.setContentText(strMarquee);
		builder.setContentIntent(pendingIntent2);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(info.notifycode, notification);
	}

	void AddNotification(NOTIFICATION_INFO info, EmMessage msgItem) {
		String extra = "";
		String callType = "";
		String fromNick = "";
		
		String myid = EmApplication.getInstance().getUserId_2();
		if(!TextUtils.isEmpty(myid)){
			int index1 = myid.indexOf("@chat.example");
			String userid263em = myid;
			 if(index1 != -1){
				 userid263em = myid.substring(0,index1);
			 }
			 
			 // Messages sent by the signed-in user are not notified. The user id is cut at
			 // "@chat.example", so the remaining local part is what gets matched against the
			 // sender address.
			 if(msgItem.getFrom().contains(userid263em))
				 return;
		}
		
	
		int count = 0;

		// The title count sums msgnum over every entry already in mapNotify, so the caller must
		// store info in the map first for it to be counted.
		for (String key : mapNotify.keySet()) {
			NOTIFICATION_INFO nf = mapNotify.get(key);
			count += nf.msgnum;
		}

		String jid = info.jid;
		String content = info.content;
		if (info.chattype == RECORDTYPE.PERSON) {
			extra = info.name + " : " + content;
		} else {
			extra = info.name + "(" + info.member + ") : " + content;
		}
		if (null != msgItem) {
			callType = msgItem.callType;
			if (callType != null && callType.equals("yunapp")) {
				if (msgItem.title != null) {
					extra = msgItem.title;
				}
				fromNick = msgItem.fromnick;
			}
		}
		// Text over 30 characters keeps its first 29 and gains "...". For example, a 40-character
		// line becomes 32 characters.
		if (extra.length() > 30) {
			extra = extra.substring(0, 29) + "...";
		}

		SpannableString ss = EmChatContent.CommonString2SpannableString(28.0F,
				extra, context);
		String strTitle = String.format("%d%s", count, context
				.getString(R.string.unreadmsg).toString());
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		long when = System.currentTimeMillis();

		String CHANNEL_ID = "channel_id";
		createNotificationChannel();
		Notification.Builder builder = new Notification.Builder(context,
				CHANNEL_ID);
		builder.setSmallIcon(R.drawable.stateicon);
		builder.setDefaults(Notification.DEFAULT_LIGHTS);
		builder.setTicker(extra);
		builder.setWhen(when);
		builder.setContentTitle(strTitle);
		builder.setContentText(ss);

		Intent intent = new Intent();
		// Friend requests open EmAddFriendMsgActivity with no extras. All other types open the
		// chat screen.
		if(org.jivesoftware.smack.packet.Message.Type.friend.name().equals(msgItem.callType)){
			intent.setClass(context, EmAddFriendMsgActivity.class);
		}else{
			Bundle b = new Bundle();
			b.putString("who", "notification");
			if (info.chattype == RECORDTYPE.PERSON) {
				b.putString("jid", jid);
				// The "type" extra encodes the chat kind for EmContactChatActivity: 0 for person,
				// 1 for group, 2 for mult and 5 for discuss.
				b.putInt("type", 0);
				b.putString("callType", callType);
				b.putString("name", fromNick);
				intent.putExtras(b);
				intent.setClass(context, EmContactChatActivity.class);
			} else if (info.chattype == RECORDTYPE.GROUP) {
				b.putString("jid", jid);
				b.putInt("type", 1);
				intent.putExtras(b);
				intent.setClass(context, EmContactChatActivity.class);
			} else if (info.chattype == RECORDTYPE.MULT) {
				b.putString("jid", jid);
				b.putInt("type", 2);
				intent.putExtras(b);
				intent.setClass(context, EmContactChatActivity.class);
			} else if (info.chattype == RECORDTYPE.DISCUSS) {
				b.putString("jid", jid);
				b.putInt("type", 5);
				intent.putExtras(b);
				intent.setClass(context, EmContactChatActivity.class);
			}
		}
		

		// notifycode serves as both the request code and the notification id. Reposting with the
		// same code replaces the earlier notification, and FLAG_UPDATE_CURRENT refreshes the
		// intent extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				info.notifycode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 300;
		notification.ledOffMS = 200;

		notificationManager.notify(info.notifycode, notification);
	}
	/**
	 * 创建通知渠道
	 */
	private void createNotificationChannel() {
		// Notification channels exist only from Android O. The id must match the CHANNEL_ID passed
		// to the builders. Re-creating an existing channel leaves its importance unchanged.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "channel_id";
			CharSequence channelName = ((Context) EmNetManager.context).getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = ((Context)EmNetManager.context).getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	public void clearnotify() {
		mapNotify.clear();
		mapMailNotify.clear();
		mailnotifycode = 30000;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only ids 1 and 30000 are cancelled here. mailnotifycode goes back to its starting value.
		notificationManager.cancel(1);
		notificationManager.cancel(30000);
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally, org.jivesoftware.smack.packet.Message message) {
		// Only chats started by the remote side get this listener and a CHATINFO entry.
		if (!createdLocally) {
			chat.addMessageListener((MessageListener) this);
			String jid = message.getFrom();
			int index = jid.indexOf("/");
			// The resource part is stripped from the sender. A bare headline sender is mapped to
			// the fixed mail service jid.
			if (index > 0) {
				jid = jid.substring(0, index);
			} else {
				if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat
						|| message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
				} else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.headline) {
					jid = "service#mail.example@chat.example";
				}
			}
			String guid = message.getGuid();
			// A chat carrying a guid is keyed by that guid, otherwise by the sender jid. An
			// existing entry is never replaced.
			if (null != guid) {
				CHATINFO chatinfo = mapChatinfos.get(guid);
				if (null == chatinfo) {
					createUserChat(chat, guid, null);
				}
			} else {
				CHATINFO chatinfo = mapChatinfos.get(jid);
				if (null == chatinfo) {
					createUserChat(chat, jid, null);
				}
			}
		}
	}

	public void removeMultChatInterface(String room,
			EmMultChatInterface chatinterface) {
		List<EmMultChatInterface> lst = mapMultChatInterfaces.get(room);
		if (lst == null) {
			return;
		}
		lst.remove(chatinterface);
	}

	public void createMultChatInterface(String room,
			EmMultChatInterface chatinterface) {
		List<EmMultChatInterface> lst = mapMultChatInterfaces.get(room);

		if (lst == null) {
			lst = new ArrayList<EmMultChatInterface>();
			mapMultChatInterfaces.put(room, lst);
		}
		// Each interface is registered at most once per room.
		if (!lst.contains(chatinterface))
			lst.add(chatinterface);
	}

	public void leaveMultChat(String room) {
		// The room must be present in mapMultChat. DestroyMultChat accepts absent rooms and also
		// drops the room's interfaces.
		MultiUserChat mchat = mapMultChat.get(room);
		mchat.leave();
		ParticipantStatusListener p = mapStatus.get(room);
		mchat.removeParticipantStatusListener(p);
		mapStatus.remove(room);
		mapMultChat.remove(room);
	}

	public void DestroyMultChat(String room) {
		if (mapMultChat.get(room) == null) {
			return;
		}
		MultiUserChat mchat = mapMultChat.get(room);
		mchat.leave();
		ParticipantStatusListener p = mapStatus.get(room);
		mchat.removeParticipantStatusListener(p);
		mapStatus.remove(room);
		mapMultChat.remove(room);
		mapMultChatInterfaces.remove(room);
	}

	public void setUserName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getUserName() {
		return this.username;
	}

	@Override
	public void invitationReceived(Connection conn, String room,
			String inviter, String reason, String password, org.jivesoftware.smack.packet.Message message) {
		// The invitation is accepted automatically. The status listener and the map entries are
		// registered before join, so they stay in place even when join throws.
		MultiUserChat mchat = new MultiUserChat(EmNetManager.conn, room);
		MultRosterStatus status = new MultRosterStatus(room, mchat);
		mchat.addParticipantStatusListener(status);
		mapStatus.put(room, status);
		try {
			String user = conn.getUser();
			int index = user.indexOf("/");
			user = user.substring(0, index);
			String[] names = user.split("@");
			String nickname = this.name + "::" + names[0];
			mapMultChat.put(room, mchat);
			List<EmMultChatInterface> lst = mapMultChatInterfaces.get(room);
			// The default status interface is added only when the room has no interface list yet.
			if (lst == null) {
				lst = new ArrayList<EmMultChatInterface>();
				mapMultChatInterfaces.put(room, lst);
				lst.add(this.defaultMultChatStatusInterface);
			}

			mchat.join(nickname);
		} catch (Exception e) {
		}

	}

	public String getUserJid() {
		String jid = null;
		// When online with a connection, the bare jid comes from the connection. If the connection
		// has no user yet, the jid is derived from username.
		if(this.getOnlineState() != IndividualState.OFFLINE && conn != null){
			jid = conn.getUser();
			if (null == jid) {
				if (null != username) {
					jid = username.replace('@', '#') + "@chat.example";
				} else {
					jid = null;
				}
				return jid;
			}
			int index = jid.indexOf("/");
			if (index != -1)
				jid = jid.substring(0, index);
			else
				jid = null;
		} else if (null != username) {
			jid = username.replace('@', '#') + "@chat.example";
		} else {
			jid = null;
		}
		return jid;
	}

	@Override
	public void HandleLoginConflict() {
		if (netinterface != null) {
			try {
				// 错误在其他位置登录，您被迫下线
				netinterface.HandleLoginConflict();
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void connectionClosed() {
		Log.w(TAG, "connectionClosed");
		this.setOnlineState(IndividualState.OFFLINE);
		EmPingManager.activeNet = null;
		this.isMsgSyncSuccess = false;
		EmApplication.getInstance().resetUserId(null);
		if (netinterface != null) {
			try {
				netinterface.HandleConnectionClosed();
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		EmPingManager.activeNet = null;
		Log.e(TAG, "connectionClosedOnError, onlinestate : " + onlinestate.ordinal());
		// Errors after the user is already offline or not logged in are ignored, so logout is not
		// reported twice.
		if (onlinestate == IndividualState.OFFLINE
				|| onlinestate == IndividualState.NONELOGIN) {
			Log.e(TAG, "none process");
			return;
		}
		this.setOnlineState(IndividualState.OFFLINE);
		this.isMsgSyncSuccess = false;
		EmApplication.getInstance().resetUserId(null);
		String error;
		if (e != null)
			error = e.getMessage();
		else
			error = null;
		// Only the exact message "stream:error (conflict)" counts as a login from elsewhere. Any
		// other error, or none at all, is reported as a closed connection.
		if (error == null || !error.equals("stream:error (conflict)")) {
			// 链接断开
			Log.e(TAG, "stream:error");
			EmPingManager.activeNet = null;
			if (netinterface != null) {
				try {
					netinterface.HandleConnectionClosed();
				} catch (RemoteException e1) {
				}
			}
			return;
		}
		if (error.equals("stream:error (conflict)")) {
			Log.e(TAG, "stream:error (conflict)");
			// 不允许多点登录，你被迫下线
			conflict = true;
			if (netinterface != null) {
				try {
					netinterface.HandleLoginConflict();
				} catch (RemoteException e1) {
				}
			}
			return;
		}
	}

	@Override
	public void reconnectionSuccessful() {
		logining = false;
		Log.d("reconnectionSuccessful", "reconnectionSuccessful");
		try {
			// Code 1 reports a reconnect. The keep-alive alarm is not set when this callback
			// throws.
			logininterface.HandleLogin(1, null);
			setKeepAliveAlarmpi();
		} catch (RemoteException e) {
		}
	}

	@Override
	public void reconnectionFailed(Exception e) {
		logining = false;
		this.isMsgSyncSuccess = false;
		EmApplication.getInstance().resetUserId(null);
		setOnlineState(IndividualState.OFFLINE);
		try {
			// Code -4 reports a failed reconnect to the login listener.
			logininterface.HandleLogin(-4, null);
		} catch (RemoteException e1) {
		}
	}
}
