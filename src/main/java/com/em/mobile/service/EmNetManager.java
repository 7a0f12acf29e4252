/*
 * Runs the client side of an XMPP chat service: it builds and logs in one shared connection, sends
 * requests and chat messages, and turns incoming packets, chat messages, roster, presence and
 * vCard events into calls on registered AIDL callback interfaces. Login tries a list of server
 * addresses until one connects, then authenticates and registers IQ providers, chat and invitation
 * listeners and a keepalive alarm. Most request methods first check that the state is not OFFLINE
 * and that a connection exists. Outgoing messages are recorded in sendConfirm and watched by a
 * ConfirmThread that resends them and finally marks them failed, unless processMessage sees the
 * server's confirmation and removes the entry first. Incoming chat messages also update the
 * in-memory session list, the local database and system notifications, while inner IQProvider
 * classes decode the custom query namespaces into the packets that processPacket dispatches.
 */
package com.em.mobile.service;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileActivity;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionManager;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmPresenceManager;
import com.em.mobile.interfaceimpl.modle.EmSessionListManager;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.service.aidl.EMDiscussInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmAudioSessionInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmCompanyNameInterface;
import com.em.mobile.service.aidl.EmConferenceinfoInterface;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmMailInterface;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.service.aidl.EmMessageInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmNetStatusInterface;
import com.em.mobile.service.aidl.EmPresenceInterface;
import com.em.mobile.service.aidl.EmResourceManagementInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.service.aidl.EmRosterInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.service.aidl.EmSessionListInterface;
import com.em.mobile.service.aidl.EmSipRegistrationInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.service.aidl.EmUserInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.service.aidl.INetService;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import android.os.Bundle;
import android.text.TextUtils;
import com.em.mobile.R;
import com.em.mobile.aidl.Em95040AIDL;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmGroupItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.GlobalConfig;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.Em95040;
import com.em.mobile.packet.EmAppSession;
import com.em.mobile.packet.EmAppType;
import com.em.mobile.packet.EmAudioSession;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmConferenceinfo;
import com.em.mobile.packet.EmConfig;
import com.em.mobile.packet.EmMail;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmResourceManagement;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.packet.EmSession;
import com.em.mobile.packet.EmSessionCleanIQ;
import com.em.mobile.packet.EmSessionListIQ;
import com.em.mobile.packet.EmSipRegistration;
import com.em.mobile.packet.EmSyncMessageIQ;
import com.em.mobile.packet.SessionDeleteIQ;
import com.em.mobile.util.EmChatContent;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.EmButton;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.packet.EmCallPolicy;
import com.em.mobile.packet.EmDiscussRecvAllMsg;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.packet.EmGetPresence;
import com.em.mobile.packet.EmGroupMsg;
import com.em.mobile.packet.EmPing;
import com.em.mobile.packet.EmRecvMsgSet;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParserException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.packet.EmExitGroup;
import com.em.mobile.packet.EmFeedBack;
import com.em.mobile.packet.EmPushInfo;
import com.em.mobile.packet.EmStatistics;
import java.util.concurrent.ExecutorService;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.aidl.RosterItem;
import com.em.mobile.file.FileManager;
import com.em.mobile.smack.provider.EmSessionCleanParseProvider;
import com.em.mobile.smack.provider.SessionDeleteProvider;
import com.em.mobile.thread.ThreadExecutorFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import org.jivesoftware.smack.ConnectionConfiguration;
import com.em.mobile.util.EmConfirm;
import com.em.mobile.widget.EmContactChatView;
import com.umeng.analytics.MobclickAgent;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import android.media.AudioManager;
import com.em.mobile.EmMainActivity.CHATITEM;
import com.em.mobile.EmMainActivity.NOTIFICATION_INFO;
import com.em.mobile.EmMainActivity.NOTIFICATION_MAIL;
import com.em.mobile.EmMainActivity.RECORDTYPE;
import com.em.mobile.EmMainActivity.SessionCompare;
import java.text.SimpleDateFormat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.RosterPacket.Item;
import com.em.mobile.smack.filter.DeleteSessionFilter;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import com.em.mobile.EmAddFriendMsgActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.common.IndividualSetting.IndividualState;
import org.jivesoftware.smack.Connection;
import android.app.AlarmManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import com.em.mobile.aidl.EmCreateDiscussItem;
import com.em.mobile.packet.EmDropGroup;
import com.em.mobile.packet.EmFriends;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import com.em.mobile.aidl.EmMtpyInfoAIDL;
import com.em.mobile.packet.EmMtpyInfo;
import com.em.mobile.smack.provider.SessionListParseProvider;
import com.em.mobile.smack.provider.SyncMessageProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCUser;
import com.em.mobile.aidl.EmMessageRoamingAIDL;

/**
 * Receives connection, roster, invitation, vCard, chat and packet events. processPacket sends each
 * incoming packet type to the AIDL callbacks registered on this instance.
 *
 * Bridges the XMPP connection to callers: requests are sent only when online, and replies are
 * either awaited with a collector or decoded by per-namespace IQ providers.
 *
 * Listener for connection, roster, invitation, chat, message, vCard and raw packet callbacks. Most
 * request methods return without sending and without any callback when the state is OFFLINE or
 * there is no connection.
 *
 * Receives connection, roster, presence, chat, invitation and packet events for the single shared
 * XMPP connection, and forwards them to the registered callback interfaces.
 *
 * Connection, roster, invitation, vCard, message, chat-creation and packet callbacks all land on
 * this one object; it keeps per-peer chat state and the pending send confirmations keyed by
 * message id.
 *
 * Receives connection, roster, invitation, vCard, chat and packet callbacks. Incoming messages are
 * routed through saveMessage, and sessions are removed locally or on the server.
 */
public class EmNetManager implements
			ConnectionListener, Roster.LoginConflict,InvitationListener,RosterListener,VCard.GetVCardInfoInterface,MessageListener,ChatManagerListener,PacketListener  {
    /**
     * The value is in milliseconds: 200 * 1000 = 200000.
     *
     * Keepalive period in milliseconds (200 s). It is read when the alarm is set, so a change
     * takes effect on the next setKeepAliveAlarmpi.
     */
    public static int PING_INTERNAL_TIME = 200*1000; //默认200s去ping
    /**
     * Notification channel id. The two AddNotification methods and createNotificationChannel each
     * declare the same literal locally, so every notification posted here goes to this one
     * channel.
     */
    private static final String CHANNEL_ID = "channel_id";
	private static final String TAG = EmNetManager.class.getSimpleName();
	/**
	 * Shared by all instances and by RoamingMsgsParser.
	 *
	 * Shared by all instances; null until a connection is set, so senders check it first.
	 *
	 * Static, so all instances share one connection.
	 *
	 * Static, so all instances share one connection. LogOffAndDestroyConn sets it to null, which
	 * turns every guarded request into a no-op.
	 *
	 * There is one connection shared by all instances. null means none exists, and the failure
	 * paths in login() reset it to null.
	 *
	 * Static, so every instance shares one connection; each send method returns false while it is
	 * null.
	 */
	private static XMPPConnection conn;
	public static final String enterNotifyJid = "notifyuser#mail-host.example@im-server.example";
	/**
	 * Context stored by getRealInstance. Resources, system services, activity starts, alarms and
	 * notifications are all read through it, so every method that touches it needs getRealInstance
	 * to have run first.
	 */
	public static Context context;
	/********************static static********************/
	/**
	 * 聊天业务与企业通讯录管理。
	 */
	public static EmNetManager instance;
	/**
	 * Static copy of the user name passed to setLoginInfo. When it is empty, login() reloads it
	 * from EmServiceSetting before using it as the login name.
	 */
	static String loginUserName;
	// 保存发出后未获回执的消息
	/**
	 * Static and keyed by msgId (smsid for SMS), so the same id from two senders overwrites one
	 * pending confirmation.
	 *
	 * Outgoing messages awaiting server confirmation, keyed by seqid. Values are read as EmConfirm
	 * and removed once confirmed.
	 *
	 * Static and keyed by message id, so entries are shared by every instance and a repeated id
	 * replaces the earlier record.
	 */
	static java.util.HashMap<String,Object > sendConfirm = new java.util.HashMap<String,Object>() {
		// Each of the four overridden operations locks the map itself, so the send methods,
		// ConfirmThread and processMessage cannot interleave inside one call. A containsKey
		// followed by a get is still two separately locked steps, and another thread can remove
		// the entry in between; the readers check the fetched value for null.
		@Override
		public synchronized Object put(String key, Object value) { return super.put(key, value); }
		@Override
		public synchronized Object get(Object key) { return super.get(key); }
		@Override
		public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
		@Override
		public synchronized Object remove(Object key) { return super.remove(key); }
	};
	public static boolean canInit = true;
	/**
	 * Chat-history adapter used here for user settings: the saved login name, password, server
	 * address and port, and the time of the newest synced session.
	 */
	public static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
	/**
	 * Request code and notification id for chat notifications. Each new NOTIFICATION_INFO copies
	 * it; clearnotify cancels ids 1 and 30000, the starting values of this field and
	 * mailnotifycode.
	 */
	public static int notifycode = 1;
	/**
	 * Request code and notification id for mail notifications; clearnotify puts it back to 30000.
	 */
	public static int mailnotifycode = 30000;
	
	/* 从服务器获取发信历史 */
	/**
	 * Hands the whole query body to PacketParserUtils.parseMessages, which reads the embedded
	 * messages with this connection.
	 */
	// Parses roaming (server-stored) messages into an EmMessageRoaming packet
	private class RoamingMsgsParser implements IQProvider{
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmMessageRoaming mroam = new EmMessageRoaming();
			
			// Only the message list is filled in here; the paging and session fields of the
			// returned packet stay at their defaults.
			mroam.setMessageList(PacketParserUtils.parseMessages(parser,EmNetManager.conn));
			return mroam;
		}
	}

	/**
	 * Holds the smack Chat with one primary callback and any further callbacks for the same
	 * conversation.
	 *
	 * Per-peer chat state: the chat, the current callback, and every callback ever attached. The
	 * contains() checks keep the list free of duplicates.
	 *
	 * One cached chat per peer key. ChatInterfaceList holds the listeners told about send results.
	 *
	 * Holds a chat together with the interfaces that should be told about it.
	 */
	public class CHATINFO
	{
		/**
		 * The smack chat that outgoing messages to this peer go through; every send method ends in
		 * chat.sendMessage on it.
		 */
		Chat chat;
		/**
		 * The callback given to the most recent createUserChat call for this peer; each later call
		 * replaces it.
		 */
		EmChatInterface chatinterface;
		/**
		 * removeUserChat can empty this list and put back only defaultChatInterface;
		 * processMessage tells every entry about incoming messages and confirmations.
		 */
		ArrayList<EmChatInterface> ChatInterfaceList = 
			new ArrayList<EmChatInterface>();
	}
	
	/**
	 * Binder proxy for the remote network service. It is set in onServiceConnected, cleared in
	 * onServiceDisconnected, and handed out by both getInstance overloads, which return null in
	 * between.
	 */
	static INetService netService;
	/**
	 * Passed to bindService by createNetService. The connect callback rebuilds the manager inside
	 * the service and then takes one of three paths depending on which activity is alive.
	 */
	static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			netService = INetService.Stub.asInterface(service);
			Log.d("debug", "NetManager onServiceConnected1111");
			// A manager left in this process from an earlier binding is logged off and dropped
			// before the service is asked to create its own.
			if (EmNetManager.instance != null) {
				Log.d("debug", "NetManager onServiceConnected destroy");
				EmNetManager.instance.LogOffAndDestroyConn(false);
				EmNetManager.instance = null;
			}
			Log.d("debug", "NetManager onServiceConnected2222");
			try {
				// Creates the manager on the service side, clears its cached chats and logs it
				// off; false means the keepalive alarm is not cancelled. A RemoteException skips
				// the remaining calls of this block without a report.
				netService.createNetManager();
				EmNetManager.getInstance().clearexistchats();
				netService.LogOffAndDestroyConn(false);
			} catch (RemoteException e) {
			}
			EmApplication.getInstance().setDefaultInterface();
			Log.d("debug", "NetManager onServiceConnected4444");
			// With the startup activity alive, its UI handler is just told to continue. With the
			// main activity alive, every callback is registered again and a saved login is
			// replayed. With neither, the service logs in at once from stored settings.
			if (EmMobileActivity.instance != null) {
				Log.d("debug", "NetManager onServiceConnected5555");
				android.os.Message msg = new android.os.Message();
				msg.what = EmMobileActivity.GOON;
				 EmMobileActivity.instance.uiHandler.sendMessage(msg);
			} else if (EmMainActivity.instance != null) {
				EmAudioSessionManager.getInstance().registerInterface(EmMainActivity.instance);
				try {
					Log.d("debug", "NetManager onServiceConnected6666");
					// Re-registers the main activity's callbacks. clearGroupInterface runs before
					// the two setGroupInterface calls so that after a rebind the group list holds
					// just these two callbacks.
					EmNetManager.getInstance().setLoginInterface(
							EmMainActivity.instance.loginresultimpl);
					EmNetManager.getInstance().clearGroupInterface();
					EmNetManager.getInstance().setGroupInterface(
							EmMainActivity.groupimpl);
					EmNetManager.getInstance().setGroupInterface(
							EmGroupResultManager.getInstance().getImpl());
					EmNetManager.getInstance().setDefaultEmMailInterface(
							EmMainActivity.instance.new EmMailResultImpl());
					EmNetManager.getInstance().setDefaultMultChatInterface(EmMainActivity.instance.new EmMultChatResultImpl());
					EmChatManager.getInstance().registerListenerToNetManager();
					EmPresenceManager.getInstance().registerListenerToNetManager();
					EmSessionListManager.getInstance().registerListenerToNetManager();
					EmGroupStateManager.getInstance();
					EmNetManager.getInstance().setNetStatusInterface(EmMainActivity.instance.netStatusResultImpl);
					EmNetManager.getInstance().addSmsChatInterface(EmMainActivity.instance.new EmSmsChatResultImpl());
					EmNetManager.getInstance().setEmSipRegistrationInterface(new EmMainActivity.EmSipRegistrationImpl());
					EmNetManager.getInstance().addSmsChatInterface(EmChatHistoryDbAdapter.getInstance(EmApplication.instance.getApplicationContext()).smsimpl);
				} catch (RemoteException e) {
				}
				Log.d("debug", "NetManager onServiceConnected777");
				// A saved name and password mean the user had logged in. The server settings are
				// restored, LoginOffline builds a connection object without connecting, and
				// reConnect asks the activity to go online.
				String usernamesave = EmNetManager.db.getUserSettings("name", "");
				if (usernamesave != null && usernamesave.length() > 0) {
					Log.d("debug", "NetManager onServiceConnected888");
					String pwdsave = EmNetManager.db.getUserSettings("psw", "");
					if (pwdsave != null && pwdsave.length() > 0) {
						Log.d("debug", "NetManager onServiceConnected999");
						try {
							// The port setting defaults to 5222 when nothing is stored; a stored
							// value that is not a number makes parseInt throw
							// NumberFormatException, which is not one of the RemoteExceptions this
							// try catches.
							EmNetManager.getNetManagerInstance().setServSetting(EmNetManager.db.getUserSettings("SeverAddr", ""),Integer.parseInt(EmNetManager.db.getUserSettings("SeverPort", "5222")));
							EmNetManager.getInstance().setServerce("im-server.example");
							EmNetManager.getInstance().setLoginInfo(usernamesave,pwdsave,"gloox2008");
							EmNetManager.getInstance().LoginOffline();
						} catch (RemoteException e) {
						}
						if (EmMainActivity.instance != null) {
							EmMainActivity.instance.reConnect();
						}

					}
				}
			} else {
				// Neither activity exists: restore the stored address and port and start a login
				// inside the service straight away.
				try {
					Log.d("debug", "NetManager onServiceConnected00000");
					EmNetManager.getNetManagerInstance().setServSetting(EmNetManager.db.getUserSettings("SeverAddr", ""),Integer.parseInt(EmNetManager.db.getUserSettings("SeverPort", "5222")));
					EmNetManager.getInstance().Login();
				} catch (RemoteException e) {
				}
			}

		}

		// When the service goes away the proxy is dropped, the main activity is told, the local
		// service is started again and an android.intent.login_failed broadcast is sent.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected");
			netService = null;
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.HandleServiceClosed();
			Intent i = new Intent(EmApplication.instance, EmLocalService.class);
			EmApplication.instance.getApplicationContext().startService(i); 
			Intent broadcastIntent = new Intent(
					"android.intent.login_failed");
			EmApplication.instance.sendBroadcast(broadcastIntent);
		}
	};

	/**
	 * Roster.setDefaultSubscriptionMode is static, so this affects every roster created afterwards
	 * in the process, not only the one built for this instance.
	 */
	public EmNetManager() {
		// Subscription requests are handled manually
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	/**
	 * Returns the remote service proxy, which is null before binding completes and after the
	 * service disconnects.
	 */
	public static synchronized INetService getInstance() {
		return netService;
	}

	/**
	 * Creates the in-process manager on first use; the method is synchronized on the class, so
	 * concurrent callers get the same instance.
	 */
	public static synchronized EmNetManager getNetManagerInstance() {
		if (instance == null)
			instance = new EmNetManager();
		return instance;
	}

	public static synchronized boolean ifNetManagerExsit() {
		if (instance == null)
			return false;
		else {
			return true;
		}
	}

	/**
	 * Told about incoming EmSipRegistration packets; processPacket sends the acknowledgement back
	 * only while this is set and the callback returns without a RemoteException.
	 */
	EmSipRegistrationInterface sipRegistrationInterface;
	/**
	 * Volatile so that login progress written on one thread is seen by others.
	 *
	 * volatile so that other threads polling these flags see the login thread's updates.
	 */
	public volatile boolean logining = false;
	/**
	 * Rooms joined through invitationReceived, keyed by room jid. leaveMultChat and
	 * DestroyMultChat remove entries.
	 */
	HashMap<String, MultiUserChat> mapMultChat = new HashMap<String, MultiUserChat>();
	/**
	 * Drops the shared connection without disconnecting it; the lock is this instance, not the
	 * class.
	 */
	public synchronized void clearConnection()
	{
		conn = null;
	}
	/**
	 * Login name. login() may replace it from stored settings, and setRealName overwrites it.
	 */
	String username;
	String userpwd;
	/**
	 * Service name passed to ConnectionConfiguration; login() fills in a default and turns
	 * loadroster off when it is null.
	 */
	String serverce;
	/**
	 * Server address chosen by the user. login() uses a value with four dot-separated parts as a
	 * literal address and resolves any other value through DNS.
	 */
	String userSetservaddr;
	/**
	 * Display name set by setUserName; invitationReceived combines it with the user's local id to
	 * form the room nickname.
	 */
	String name;
	String realname;
	/**
	 * Receives login results: processPacket reports bind outcomes, login() reports connect and
	 * authentication failures with negative codes, and the reconnection callbacks report 1 and -4.
	 */
	EmLoginResultInterface logininterface;
	EmMailInterface mailinterface;
	EmMultChatInterface defaultMultChatStatusInterface;
	/**
	 * Shared by EmAppType and EmAppSession replies; each getAppType or getAppSession call replaces
	 * it, so only the latest caller hears about either reply.
	 */
	EmSessionInterface apptypeinterface;
	EmSessionInterface sessioninterface;
	EmAudioSessionInterface audiosessioninterface;
	EmUserInterface defaultUserInterface;
	/********************Interface********************/
	EmChatInterface defaultChatInterface;
	EmSmsChatInterface defaultSmsChatInterface;
	EmResourceManagementInterface emResourceManagementInterface;
	EmSaasInterface emSaasInterface;
	/**
	 * Callbacks for SMS messages whose sender number matches no contact. removeSmsChatInterface
	 * resets it to two default handlers.
	 */
	public ArrayList<EmSmsChatInterface> SmsChatInterfaceList = new ArrayList<EmSmsChatInterface>();
	/**
	 * Address currently being tried; login() sets it for each candidate and LoginOffline builds
	 * its configuration from it.
	 */
	String servaddr;
	long servport;
	String resource;
	/**
	 * Pending broadcast of the keepalive alarm, or null when no alarm is set.
	 */
	PendingIntent alarmpi;
	//95040用户名
	public String defaultcode;
	//95040登录认证码
	public String authid;
	/**
	 * Refreshed from conn.getRoster() after a connect, in LoginOffline and on roster additions;
	 * login() sets it to null while building a new connection.
	 */
	public Roster roster;
	public String pwd95040;
	//95040绑定usercode
	public String bindcode;
	/**
	 * Latest group callback. Group events are delivered through groupinterfacelist, so this field
	 * only records the most recent registration.
	 */
	EMGroupInterface groupinterface;
	EMDiscussInterface discussInterface;
	/**
	 * Callback from the most recent getGroupConfig call with a callback; told about notice changes
	 * found in configuration replies.
	 */
	EmGroupStateInterface groupinterfaceconfig;
	/**
	 * Receives the parsed company configuration. processPacket calls it without a null check, so
	 * getCompanyNameAsync or getCompanySaas is expected to set it before a reply arrives.
	 */
	EmCompanyNameInterface companyinterface;
	// 处理好友VCard调用接口[AIDL]
	EmVCardInterface vcardinterface;
	/**
	 * Every callback added here is called for each EmConferenceinfo packet; add does not check for
	 * duplicates.
	 */
	public ArrayList<EmConferenceinfoInterface> conferenceinfoInterfaceList = new ArrayList<EmConferenceinfoInterface>();
	public void addConferenceinfoInterface(EmConferenceinfoInterface eci)
	{
		conferenceinfoInterfaceList.add(eci);
	}
	
	public void removeConferenceinfoInterface(EmConferenceinfoInterface eci)
	{
		conferenceinfoInterfaceList.remove(eci);
	}
	public void addSmsChatInterface(EmSmsChatInterface esci)
	{
		SmsChatInterfaceList.add(esci);
	}

	/**
	 * Keeps the latest callback in groupinterface and also appends it to the list without a
	 * duplicate check, so registering the same object twice makes it receive each group event
	 * twice.
	 */
	public void setGroupInterface(EMGroupInterface groupinterface)
	{
		this.groupinterface = groupinterface;
		groupinterfacelist.add(groupinterface);
		
	}
	
	public void setDiscussInterface(EMDiscussInterface discussInterface)
	{
		this.discussInterface = discussInterface;
		discussInterfaceList.add(discussInterface);
	}
	
	/**
	 * Clears the single field even when emgi is not the callback currently stored there.
	 */
	public void delGroupInterface(EMGroupInterface emgi)
	{
		groupinterface = null;
		groupinterfacelist.remove(emgi);
	}
	
	public void clearGroupInterface()
	{
		if (groupinterfacelist!= null)
			groupinterfacelist.clear();
	}
	
	public void delDiscussInterface(EMDiscussInterface emdi) {
		discussInterface = null;
		discussInterfaceList.remove(emdi);
	}

	public void setCompanyInterface(EmCompanyNameInterface companyinterface)
	{
		this.companyinterface = companyinterface;
	}
	
	public XMPPConnection getConnection() {
		return conn;
	}

	/**
	 * setRosterInterface clears and refills it, so it holds one callback at most.
	 */
	List<EmRosterInterface> rosterinterfaceList = new ArrayList<EmRosterInterface>();

	/**
	 * Iterated on a background thread in presenceChanged while addPresenceList and
	 * removePresenceList change it from caller threads.
	 */
	ArrayList<EmPresenceInterface> presenceinterfacelist = new ArrayList<EmPresenceInterface>();
	ArrayList<EMGroupInterface> groupinterfacelist = new ArrayList<EMGroupInterface>();
	/**
	 * Receives group name, notice, nickname and membership changes; setDefaultGroupStateInterface
	 * adds to it without duplicates.
	 */
	ArrayList<EmGroupStateInterface> groupStatefacelist = new ArrayList<EmGroupStateInterface>();
	ArrayList<EMDiscussInterface> discussInterfaceList = new ArrayList<EMDiscussInterface>();
	/**
	 * Plain HashMap keyed by the part of the jid before "/", read and written without locking.
	 *
	 * Keyed by a peer's bare jid, a discussion guid or the notify session jid. Each value holds
	 * the chat screens to notify.
	 */
	HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();
	/**
	 * Per-room listeners for member joins and leaves. invitationReceived seeds a new room with
	 * defaultMultChatStatusInterface; DestroyMultChat removes the room's list.
	 */
	HashMap<String, List<EmMultChatInterface>> mapMultChatInterfaces = new HashMap<String, List<EmMultChatInterface>>();
	/**
	 * Starts OFFLINE. It is volatile so reads from other threads see the latest state.
	 *
	 * Starts OFFLINE, so every guarded request is a no-op until the state changes; volatile
	 * because it is read from caller and connection threads.
	 *
	 * Volatile because send methods read it from other threads; OFFLINE makes every send return
	 * false without queueing anything.
	 *
	 * Volatile because it is read by deleteSessionFromServer and written from other threads. Any
	 * state other than OFFLINE lets server requests go out.
	 *
	 * Volatile because the send methods check it from whatever thread calls them. Every network
	 * operation is skipped while it is OFFLINE.
	 *
	 * Volatile because this state is read by request methods running on other threads. It starts
	 * as OFFLINE, which makes every request return early until it changes.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;// 在线状态置为OFFLINE
	
	/**
	 * Duplicates are detected with equals on the proxy objects, while removePresenceList matches
	 * by binder.
	 */
	public void addPresenceList(EmPresenceInterface epi)
	{
		if (!presenceinterfacelist.contains(epi))
			presenceinterfacelist.add(epi);
	}

	/**
	 * Compares binders rather than proxy objects, so a different proxy wrapping the same remote
	 * binder still matches. The loop breaks right after removing, so the for-each iterator is not
	 * advanced after the list changes.
	 */
	public void removePresenceList(EmPresenceInterface epi)
	{
		for (EmPresenceInterface epi2:presenceinterfacelist)
		{
			if (epi2.asBinder().equals(epi.asBinder()))
			{
				presenceinterfacelist.remove(epi2);
				break;
			}
		}
	}

	/**
	 * Set true once a session list or a message-sync result has arrived after login.
	 *
	 * is chat offline msg sync Success!.
	 * true is success, false is not success.
	 */
	private boolean isMsgSyncSuccess = false;

	/********************Map********************/
	Map<String, EmGroupStateInterface> mapTicked = new HashMap<String, EmGroupStateInterface>();  
	/**
	 * Callbacks waiting for a 95040 reply. get95040Param and get95040Balance append to it and the
	 * remove methods take entries out; a callback added twice is told twice per reply.
	 */
	List<Em95040Interface> param95040interfaces = new ArrayList<Em95040Interface>();
	/**
	 * One-shot meeting callback: processPacket clears it after delivering one EmMeeting packet, so
	 * a later reply is dropped until a new request sets one.
	 */
	EmMeetingInterface emMeetingInterface = null;
	private EmRoamingMsgsInterface emRoamingMsgsInterface = null;
	/**
	 * One parser instance reused by getRoamingMsgsAsyn; getRoamingMsgs registers a new one on each
	 * call for the same namespace.
	 */
	RoamingMsgsParser roamingMsgsParser = new RoamingMsgsParser();
	/**
	 * VCard callbacks per user id. GetVCardInfo notifies all callbacks stored under the replying
	 * card's from address; entries stay until removeVCardInterface takes them out.
	 */
	HashMap<String, List<EmVCardInterface>> mapVardInterface = new HashMap<String, List<EmVCardInterface>>();
	/**
	 * Sequence ids already seen. Outgoing ids are added when sent and incoming ids when received;
	 * processMessage ends at an incoming message whose id is already here, after handling its
	 * confirmation. Nothing in this class removes entries.
	 */
	List<String> confirmList = new ArrayList<String>();
	/**
	 * Guids whose discussion details were fetched and cached.
	 *
	 * Guids whose discussion details have been fetched and stored. A guid is added only after a
	 * DETAIL reply, so a failed fetch is retried on the next message with that guid.
	 */
	Set<String> discussguids = new HashSet<String>();
	/**
	 * Count of sessions holding unread messages; it is bumped when a session gets its first unread
	 * message or a new session is created.
	 */
	int newsession = 0;
	/**
	 * In-memory session list. Each map carries keys such as jid, guid, chattype, chatitems,
	 * msgnum, sessioncontent and Date. processMessage, deleteSessionItem, deleteSessionOld and
	 * addOrUpdateSession lock the list itself.
	 */
	List<HashMap<String, Object>> itemsseesion = new ArrayList<HashMap<String, Object>>();
	/**
	 * Pending chat notifications keyed by sender jid; AddNotification sums their msgnum values
	 * into the title count until clearnotify empties the map.
	 */
	public Map<String, EmMainActivity.NOTIFICATION_INFO> mapNotify = new HashMap<String, EmMainActivity.NOTIFICATION_INFO>();
	/**
	 * Pending mail notifications keyed by sender address; AddNotification sums their mailcount
	 * values for the title.
	 */
	public Map<String, EmMainActivity.NOTIFICATION_MAIL> mapMailNotify = new HashMap<String, EmMainActivity.NOTIFICATION_MAIL>();
	/********************map********************/
	public ConcurrentHashMap<String, RosterPacket.Item> mapRoster = new ConcurrentHashMap<String, RosterPacket.Item>();
	/**
	 * Group info keyed by group id; filled from list and configuration replies and checked before
	 * requesting a group's configuration.
	 */
	public ConcurrentHashMap<String, EmGroupInfo> mapGroup = new ConcurrentHashMap<String, EmGroupInfo>();
	/**
	 * Discussion items keyed by guid; filled from list, detail, topic and invite packets and read
	 * for session names and notification titles.
	 */
	public ConcurrentHashMap<String, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String, EmDiscussItem>();
	/**
	 * Participant status listeners per room, kept so leaving a room can remove the right listener.
	 */
	Map<String, ParticipantStatusListener> mapStatus = new HashMap<String, ParticipantStatusListener>();
	/**
	 * Set when the stream closes with a conflict error and cleared at the start of each login.
	 */
	public volatile boolean conflict = false;
	private EmSessionListInterface mSessionListInterface = null;
	private EmMessageInterface mMessageInterface = null;

	/**
	 * One callback per group id; a later call for the same id replaces the earlier one.
	 */
	public void setGroupStateInterface(String groupEVNO ,EmGroupStateInterface gsi) {
		mapTicked.put(groupEVNO, gsi);
	}
	
	public void delGroupStateInterface(String groupEVNO)
	{
		mapTicked.remove(groupEVNO);
	}
	public void setDefaultGroupStateInterface(EmGroupStateInterface groupinterface)
	{
		this.defaultgroupstateinterface = groupinterface;
		if (!this.groupStatefacelist.contains(groupinterface))
			this.groupStatefacelist.add(groupinterface);
	}
	EmNetStatusInterface netinterface;
	
	public void setNetStatusInterface(EmNetStatusInterface netinterface)
	{
		this.netinterface = netinterface;
	}
	
	public EmNetStatusInterface getNetStatusInterface()
	{
		return netinterface;
	}
	
	EmGroupStateInterface defaultgroupstateinterface;
	
	public void setAudioSessionInterface(EmAudioSessionInterface emsi) {
			this.audiosessioninterface = emsi;
	}

    /**
	 * 消息接收接口
	 * 
	 * @param packet
	 */
	public void processPacket(Packet packet) {

		// Only the Bind branch sets this.
		String failedCondition = null;
		// SASL success needs no handling here; login results are reported from the Bind branch.
		if(packet instanceof SASLMechanism.Success){
			
		}else if(packet instanceof EmConferenceinfo){
			EmConferenceinfo emconference = (EmConferenceinfo)packet;
			String result = emconference.getResult();
			String hostpasscode = emconference.getHostPasscode();
			String guestpasscode = emconference.getGuestPasscode();
			String balance = emconference.getBalance();
			String Feature = emconference.getFeature();
			for( EmConferenceinfoInterface comepan:conferenceinfoInterfaceList){
				try {
					comepan.HandleConferenceinfo(result,hostpasscode,guestpasscode,balance,Feature);
				} catch (RemoteException e) {
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}else
			if(packet instanceof EmResourceManagement){
				EmResourceManagement resourcemanagement = (EmResourceManagement)packet; 
				String condition = resourcemanagement.getCondition();
				if(emResourceManagementInterface!= null){
					try {
						emResourceManagementInterface.HandleConditionResult(condition);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}else if(packet instanceof EmSipRegistration){
				EmSipRegistration registration = (EmSipRegistration)packet;
				if(sipRegistrationInterface!= null){
					try {
						sipRegistrationInterface.OnRegistration(packet.getFrom());
						//回ack
						IQ ack = org.jivesoftware.smack.packet.IQ.createResultIQ(registration);
						if (null != conn) {
							conn.sendPacket(ack);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}else if(packet instanceof EmAudioSession){
				EmAudioSession audiosession = (EmAudioSession)packet;
				if (audiosession != null && audiosession.getError() != null) {
					Log.e("freeCall", "err:" + audiosession.getError().toString());
					if (audiosessioninterface != null) {
						try {
							audiosessioninterface.OnError(audiosession
									.getError().toString());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				} else if (audiosession.action.equals("session-initiate")) {
					if (audiosessioninterface != null) {
						// 收到来电，先判断是否错误信息，如果没有，就跳至EmAudioInComingActivity
						if (audiosession.getError() == null) {
							// Starts the incoming call activity by class name from the service
							// context; FLAG_ACTIVITY_NEW_TASK is required when an activity is
							// started from a context that is not an activity.
							ComponentName componentName = new ComponentName(
									context.getPackageName(),
									"com.em.mobile.EmAudioInComingActivity");
							Intent intent = new Intent();
							intent.setComponent(componentName);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							Bundle bundle = new Bundle();
							bundle.putString("jid", audiosession.initiator);
							bundle.putString("sid", audiosession.sid);
							bundle.putString("remotesdp", audiosession.sdp);
							intent.putExtras(bundle);
							context.startActivity(intent);
						} else {
							Log.e("freeCall", "err:"
									+ audiosession.getError().toString());
						}
					}
				} else if (audiosession.action.equals("session-accept")) {
					if (audiosessioninterface != null) {
						try {
							audiosessioninterface.OnAccepted(
									audiosession.initiator, audiosession.sid,
									audiosession.sdp);
						} catch (RemoteException e) {
						}
					}
				} else if (audiosession.action.equals("session-terminate")) {
					if (audiosessioninterface != null) {
						// Terminate reasons other than decline, stop and cancel are not reported.
						if (audiosession.reason.equals("decline")) {
							try {
								audiosessioninterface
										.OnDeclined(audiosession.sid);
							} catch (RemoteException e) {
							}
						} else if (audiosession.reason.equals("stop")) {
							try {
								audiosessioninterface.OnStoped(audiosession.sid);
							} catch (RemoteException e) {
							}
						} else if (audiosession.reason.equals("cancel")) {
							try {
								audiosessioninterface.OnCanceled(audiosession.sid);
							} catch (RemoteException e) {
							}
						}
					}
				} else {
					Log.e("audioDefault:", audiosession.action + "    " + audiosession.reason);
				}
			}else if(packet instanceof EmMail){
				EmMail emmail = (EmMail)packet;
				try {
					int count = emmail.getUnReadNum();
					mailinterface.HandleUnReadMailCount(count);
				} catch (RemoteException e) {
				}
			}else if (packet instanceof EmSession) {
				EmSession emSession = (EmSession) packet;
				XMPPError error = emSession.getError();
				String errorcode = null;
				if (error!=null) {
					errorcode=error.getCode()+"";
				}
				try {
					sessioninterface.HandleSessionResult(emSession.getReturnUserName(), emSession.getAppIdString(), emSession.getAppStoreUrl(),
							errorcode,emSession.getSessionKey(),emSession.getBindId());
				} catch (RemoteException e) {
				}
			} else if (packet instanceof EmCompanyName) {
				EmCompanyName emCompanyName = (EmCompanyName) packet;
				try {
					companyinterface.getCompanyName(emCompanyName.getCompanyName());
					companyinterface.getCompanyDomainServer(emCompanyName.getDomainServer());
					companyinterface.getCompanyURL(emCompanyName.getMailUrl());
					companyinterface.getConferenceUrl(emCompanyName.getConferenceUrl(), emCompanyName.getUrl_conference_detail());
					companyinterface.getHeadPhotoUrl(emCompanyName.url_head_photo);
					companyinterface.handleBalanceQueryUrl(emCompanyName.url_pcloud_balance);
					companyinterface.handle95040DetailUrl(emCompanyName.url_95040_detail);
					
					if (emCompanyName != null && emCompanyName.configList != null) {
						List<GlobalConfig> configList = new ArrayList<GlobalConfig>();
						GlobalConfig globslConfig = null;
						for (EmConfig tmpConfig : emCompanyName.configList) {
							globslConfig = new GlobalConfig();
							globslConfig.setAppDesc(tmpConfig.AppDesc);
							globslConfig.setApptype(tmpConfig.appType);
							globslConfig.setName(tmpConfig.name);
							globslConfig.setAppurl(tmpConfig.appurl);
							globslConfig.setUsermax(tmpConfig.usermax);
							globslConfig.setCreatemax(tmpConfig.createmax);
							globslConfig.setJoinedmax(tmpConfig.joinedmax);
							configList.add(globslConfig);
						}
						companyinterface.handleGlobalConfig(configList);
					}
				} catch (RemoteException e) {
				}
			}else if(packet instanceof Em95040){
            	Em95040 emCommon = (Em95040)packet;
            	Em95040AIDL emCommonAidl = new Em95040AIDL();
            	emCommonAidl.defaultcode = emCommon.defaultcode;
            	emCommonAidl.bindcode = emCommon.bindcode;
            	emCommonAidl.authid = emCommon.authid;
            	emCommonAidl.pwd = emCommon.pwd;
            	emCommonAidl.action =emCommon.action;
            	emCommonAidl.balance=emCommon.balance;
            	// a copy: each listener removes itself while it is called
            	for(Em95040Interface param:new ArrayList<Em95040Interface>(param95040interfaces)){
					try {
						param.Handle95040Param(emCommonAidl);
					} catch (RemoteException e) {
					}
				}
            }
			else if(packet instanceof EmAppType){
				EmAppType emSession = (EmAppType) packet;
				if (apptypeinterface != null) {
					try {
						XMPPError errort = emSession.getError();
						String errorcode = null;
						if (errort!=null) {
							errorcode=errort.getCode()+"";
						}
						apptypeinterface.HandleSessionResult(emSession.getReturnUserName(), emSession.getAppIdString(),
								emSession.getAppStoreUrl(),errorcode,emSession.SessionKey,emSession.BindId);
					} catch (RemoteException e) {
					}
				}
			}else if(packet instanceof EmSaas){
				EmSaas emSaas = (EmSaas) packet;
				List<CompanyApp> companyApps= emSaas.getAppList();
				EmServiceDbAdapter.getInstance().updateCompanyAppVcardList(companyApps);
				if (EmServiceDbAdapter.getInstance().saasImpl != null) {
					EmServiceDbAdapter.getInstance().saasImpl.HandleSaasResult(emSaas.getAppList(),emSaas.getVersion());
				}
				if(emSaasInterface != null){
					try {
						emSaasInterface.HandleSaasResult(emSaas.getAppList(),emSaas.getVersion());
					} catch (RemoteException e) {
					}
				}
			}else if(packet instanceof EmMeeting){
				EmMeeting emMeeting= (EmMeeting) packet;
					
				EmUserPara emuserpara = new EmUserPara();
				emuserpara.setGroupEnable(emMeeting.getGroupEnable());
				emuserpara.setIsAddOutFriendEnable(emMeeting.ismFriendOutEnable());
				emuserpara.setmGroupAddFriend(emMeeting.getmGroupAddFriend());
				emuserpara.setmGroupAddForein(emMeeting.getmGroupAddForein());
				
				if (emMeetingInterface != null) {
					try {
						emMeetingInterface.HandleMeetingResult(emMeeting.isEnable());
						emMeetingInterface.handleUserPara(emuserpara);
					} catch (RemoteException e) {
					}
					emMeetingInterface = null;
				}
			}
			else if(packet instanceof EmMessageRoaming){
				EmMessageRoaming emRoamingMsgs= (EmMessageRoaming) packet;
				
				List<org.jivesoftware.smack.packet.Message> msgList = emRoamingMsgs.getMessageList();
				
				for (org.jivesoftware.smack.packet.Message msg : msgList) {
					EmMessage m = new EmMessage();
					
					m.to = msg.getTo();
					m.seqid = msg.getSeqId();
					m.subject = msg.getSubject();
					m.title = msg.title;
					if (msg.title != null && !msg.title.equals("")) {
						m.title = EmChatContent.convertXmlStr(m.title);
					}
					
					m.name = msg.getNickName();
					m.from = msg.getFrom();
					m.time = msg.time;
					m.src_mobile = msg.src_mobile;
					// msgtype holds the ordinal of the smack Message.Type.
					m.msgtype = msg.getType().ordinal();
					m.setAtInfo(msg.getAtInfoString());
					
					m.guid = msg.getGuid();
					m.date = msg.getDate();
					m.body = msg.getBody();
					m.picserver = msg.getpicserver();
					m.setCallType(msg.getCallType());
					m.setFidString(msg.getFileid());
					m.setUacString(msg.getUac());
					m.setFileLen(msg.getAudio_length());
					m.setPort(msg.getFileport());
					m.setInviteJid(msg.getInviteJid());
					m.setInviteName(msg.getInviteName());
					m.setInviteStatus(msg.getInviteStatus());
					m.setComment(msg.getComment());
					m.setTimeMillisecond(msg.getTimeMillisecond());
					
					// yunapp messages are reported as chat type with callType yunapp, and their
					// buttons are saved in reverse order under the message's seq id and sender.
					if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.yunapp) {
						m.appid = msg.getAppid();
						m.callType="yunapp";
						m.msgtype=org.jivesoftware.smack.packet.Message.Type.chat.ordinal();
						m.apppw=msg.getApppw();
						m.echodataBody = msg.getEchodataBody();
						m.yunappurl = msg.getUrl();
						m.domain = msg.getDomain();
						List<EmButton> btnArr = msg.buttonList;
						if (btnArr != null && btnArr.size()>0) {
							m.hasButton = 1;
							List<EmCompanyAppButton> appBtnInfoList = new ArrayList<EmCompanyAppButton>();
							// For three buttons [a, b, c], startIndex is 2 and the loop adds c, b,
							// a, so the saved list is [c, b, a].
							int startIndex = btnArr.size()-1;
							// 按钮按倒序加入
							for (int i=startIndex; i >= 0; i--) {
								EmButton button = btnArr.get(i);
								EmCompanyAppButton appBtnInfo = new EmCompanyAppButton();
								appBtnInfo.buttonId = button.id;
								appBtnInfo.buttonName = button.name;
								appBtnInfo.buttonOutstand = button.outstand;
								appBtnInfo.optype = button.optype;
								appBtnInfo.opdata = button.opdata;
								appBtnInfo.url = button.url;
								appBtnInfo.uac = button.uac;
								appBtnInfo.errurl = button.errurl;
								appBtnInfo.param = button.param;
								appBtnInfo.cmd = button.cmd;
								appBtnInfoList.add(appBtnInfo);
							}
							EmServiceDbAdapter.getInstance().saveSaasAppButtonList(msg.getSeqId(),msg.getFrom(), appBtnInfoList);
						}
					}

					m.fromnick = msg.getFromnick();
					String body = msg.getBody();
					// Call records get a localized body made of the call label followed by either
					// the duration or the outcome. For state cancel the body is the call label
					// plus the cancelled string; states other than the four listed keep the
					// original body.
					if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.call) {
						String callStatue = msg.getCallState();
						String callDuration = msg.getCallDuration();
						String callBody = "";
						String callCancle = "";
						String callReject = "";
						String callNoAnswer = "";
						
						// When the application instance is null the labels stay empty strings.
						if (EmApplication.instance!=null) {
							callBody = EmApplication.instance.getResources().getString(R.string.free_call);
							callCancle = EmApplication.instance.getResources().getString(R.string.free_call_cancled);
							callReject = EmApplication.instance.getResources().getString(R.string.free_call_refuse);
							callNoAnswer = EmApplication.instance.getResources().getString(R.string.free_call_unreachable);
						}
						if ("success".equals(callStatue)) {											
							if (callDuration!=null && !callDuration.equals("")) {
								// 把时长中的中文单位换成本地化的单位
								callDuration = callDuration.replace("秒",EmApplication.instance.getResources().getString(R.string.second));
								callDuration = callDuration.replace("分",EmApplication.instance.getResources().getString(R.string.minute));
								callDuration = callDuration.replace("小时",EmApplication.instance.getResources().getString(R.string.hours));
							}
							body = callBody+callDuration;
						} else if ("cancel".equals(callStatue)) {
							body = callBody+callCancle;
						} else if ("refuse".equals(callStatue)) {
							body = callBody+callReject;
						} else if ("unreachable".equals(callStatue)) {
							body = callBody+callNoAnswer;
						}
						m.body = body;
						m.callType = msg.getType().toString();
					} else if(msg.getType()==org.jivesoftware.smack.packet.Message.Type.friend){
						m.body = msg.getComment();
					}

					if(emRoamingMsgsInterface != null){
						try {
							emRoamingMsgsInterface.HandleOneRoamingMsgsResult(m);
						} catch (RemoteException e) {
						}
					}
				}
				
				if(emRoamingMsgsInterface != null){
					try {
						emRoamingMsgsInterface.HandleRoamingMsgsResult(new EmMessage());
					} catch (RemoteException e) {
					}
				}
				
			}
			else if(packet instanceof EmAppSession){
				EmAppSession emSession = (EmAppSession) packet;
				if (apptypeinterface != null) {
					try {
						XMPPError errort = emSession.getError();
						String errorcode = null;
						if (errort!=null) {
							errorcode=errort.getCode()+"";
						}
						apptypeinterface.HandleSessionResult(emSession.getReturnUserName(), emSession.getAppIdString(),
								emSession.getAppStoreUrl(),errorcode,emSession.sessionKey,emSession.bindId);
					} catch (RemoteException e) {
					}
				}
			}
			
			else if ( packet instanceof EMGroup) {
				EMGroup chatGroup = (EMGroup) packet;
				// The from address has the form group-jid/admin-name::admin-jid. For
				// "g1@h/Ann::a1@h" the split gives GroupJid "g1@h", GroupAdminName "Ann" and
				// GroupAdminJid "a1@h"; a from without '/' or '::' leaves those fields unset.
				if( chatGroup.action.equals("invite")
						||chatGroup.action.equals("remove")){
					if(chatGroup.invitation==null){
						
					}else{
						String str[] = chatGroup.getFrom().split("/");
						if (str != null && str.length>1) {
							chatGroup.invitation.GroupJid=str[0];	
							String strn[] = str[1].split("::");
							if (strn != null && strn.length>1) {
								chatGroup.invitation.GroupAdminName=strn[0];	
								chatGroup.invitation.GroupAdminJid=strn[1];	
							}
						}
						
						EmGroup groupinvitation = new EmGroup();
						groupinvitation.from = chatGroup.getFrom();
						groupinvitation.to = chatGroup.getTo();
						groupinvitation.action = chatGroup.action;
						if (chatGroup.getError() != null && chatGroup.getError().getCondition()!=null) {
							groupinvitation.setCondition(chatGroup.getError().getCondition());
						}
						groupinvitation.invitation.GroupJid = chatGroup.invitation.GroupJid;
						if(chatGroup.getError()!=null){
							//出错时以to中的群id为准
							String[] str1 = groupinvitation.to.split("@");
							groupinvitation.invitation.GroupJid=str1[0];
							groupinvitation.groupid=str1[0];
						}
						groupinvitation.invitation.GroupAdminName = chatGroup.invitation.GroupAdminName;
						groupinvitation.invitation.GroupName = chatGroup.invitation.GroupName;
						groupinvitation.invitation.InviteeJid = chatGroup.invitation.InviteeJid;
						groupinvitation.invitation.InviteeNick = chatGroup.invitation.InviteeNick;
						groupinvitation.invitation.Subscription = chatGroup.invitation.Subscription;
						for (EMGroupInterface emGroupInterface : groupinterfacelist) {
							try{
								emGroupInterface.ShowGroupInvitation(groupinvitation);
							}catch (RemoteException e) {
							}
						}
					}
				}else if( chatGroup.action.equals("list")){
					if (chatGroup.GroupInfoList != null && chatGroup.GroupInfoList.size() >0 
							&&  EmServiceDbAdapter.getInstance()!=null) {
						EmServiceDbAdapter.getInstance().clearGroupInfo();
					}
					for (EMGroup.GROUPINFO temp : chatGroup.GroupInfoList) {		
						EmGroupInfo emgroup = new EmGroupInfo();	
						emgroup.gid=temp.getGid();
						emgroup.join_sum=temp.getSum();
						emgroup.name=temp.getName();
						emgroup.groupPublic = temp.getPublicString();
						mapGroup.put(emgroup.gid,emgroup);						
						EMGroup.Item item = temp.getItem(getUserJid());
						String msgstate="";
						if(item!=null){
							msgstate = item.getMsgSet();
						}else{
							msgstate = temp.getRecvSet();
						}
						if (chatGroup.GroupInfoList.size() >0) {
							for (EMGroupInterface emGroupInterface : groupinterfacelist) {
								try{
									emGroupInterface.addGroupListOneByOne(temp.getGid(), 
											temp.getSum(), temp.getName()
											,msgstate,temp.getPublicString());

								}catch (RemoteException e) {
								}
							}
						}
					}
				}else if(chatGroup.action.equals("configuration")){
					// The group id is the local part of the from address. An error or a drop
					// operation ends processing before any notice, name or member update.
					String str[] = chatGroup.getFrom().split("@");
					// GroupInfoParser adds one GROUPINFO for a configuration reply before reading
					// fields, so the first entry is present.
					chatGroup.GroupInfoList.get(0).setGid(str[0]);
					chatGroup.groupid=chatGroup.GroupInfoList.get(0).getGid();
					String groupOperate = chatGroup.operate;
					if (chatGroup.getError() != null) {
						return;
					} else {
						if ((groupOperate != null) && groupOperate.equals("drop")) {
							return;
						}
					}
					
					// Notice changes go to every group-state callback and then to the callback
					// from the last getGroupConfig call.
					if (chatGroup.ifGetPublicText()) {
						for (EmGroupStateInterface groupinterface : groupStatefacelist) {
							try {
								if (groupinterface != null) {
									groupinterface.ChangeGroupPublic(chatGroup.groupid, chatGroup.getPublicText());
								}
							}
							catch (RemoteException e) {
							}
						}
						
						EmGroupStateInterface groupinterface = groupinterfaceconfig;
						if (groupinterface != null) {
							try {	
								groupinterface.ChangeGroupPublic(chatGroup.groupid,chatGroup.getPublicText());
							} catch (RemoteException e) {
							}
						}
					}
					
					EmGroup group = new EmGroup();
					for (EMGroup.GROUPINFO temp : chatGroup.GroupInfoList) {
						EmGroupInfo emgroup = new EmGroupInfo();
						emgroup.gid=temp.getGid();
						emgroup.join_sum=temp.getSum();
						emgroup.name=temp.getName();
						// Name changes are broadcast only when the reply carries a non-empty name.
						if (null == emgroup.name || emgroup.name.equals("")) {
							
						}else{
							for (EmGroupStateInterface groupinterface : groupStatefacelist) {
								try {
									if (groupinterface!=null) {
										groupinterface.ChangeGroupName(emgroup.gid, emgroup.name);
									}
								}
								catch (RemoteException e) {
								}
							}
						}
						mapGroup.put(emgroup.gid,emgroup);
						EmServiceDbAdapter.getInstance(context).addGroupAllInfo(emgroup);
						EmChatHistoryDbAdapter.getInstance().addGroupMember(temp);
						// A first call with null member fields and the member count as text
						// announces the group, one call per member follows, and AddGroupInfo(null)
						// after all groups closes the sequence.
						for (EMGroupInterface emGroupInterface : groupinterfacelist) {
							try{
								emGroupInterface.addGroupMemberOneByOne(temp.getGid()
										,null,emgroup.name,
										String.format("%d",emgroup.join_sum),null
										,null);
							}catch (RemoteException e) {
							}
						}
						for (EMGroup.Item item : temp.getList()) {
							EmGroupItem emitem = new EmGroupItem();
							emitem.jid = item.getJid();
							emitem.nick = item.getNick();
							emitem.rcvMsgSet = item.getMsgSet();
							emitem.role = item.getRole();
							emitem.jointime = item.getJoinTime();
							for (EMGroupInterface emGroupInterface : groupinterfacelist) {
								try{
									emGroupInterface.addGroupMemberOneByOne(temp.getGid()
											,item.getJid(),item.getNick(),
											item.getMsgSet(),item.getRole(),emitem.jointime);
								}catch (RemoteException e) {
								}
							}
							emgroup.mylist.add(emitem);
						}
						group.GroupInfoList.add(emgroup);
					}

					for (EMGroupInterface emGroupInterface : groupinterfacelist) {
						try{
							emGroupInterface.AddGroupInfo(null);
						}catch (RemoteException e) {
						}
					}

				}else if(chatGroup.action.equals("remove")){
					String str[] = chatGroup.getFrom().split("@");
					for (EMGroupInterface emGroupInterface : groupinterfacelist) {
						try{
							emGroupInterface.DoTicked(str[0]);
						}catch (RemoteException e) {
						}
					}
				}else if (chatGroup.action.equals("unique")) {
					// Reports the group id from a unique-id reply together with the error
					// condition, which is null when the reply carried no error.
					String groupjid = chatGroup.invitation.GroupJid;
					String condition = null;
					XMPPError error = chatGroup.getError();
					if (error!=null) {
						condition = error.getCondition();
					}
					for (EMGroupInterface emGroupInterface : groupinterfacelist) {
						try{
							emGroupInterface.handleGroupID(groupjid,condition);
						}catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}else if( packet instanceof EMDiscuss){
				EMDiscuss emdiscuss = (EMDiscuss)packet;		
				EmDiscuss discuss = new EmDiscuss();
				// emDiscussType holds the ordinal of DiscussInfoType and is compared below with
				// each type's ordinal.
				discuss.emDiscussType = emdiscuss.getEmDiscussType().ordinal();
				if(EMDiscuss.DiscussInfoType.LIST.ordinal() == discuss.emDiscussType){
					//讨论组列表
					EmServiceDbAdapter.getInstance(context).delAllDiscussInfo();
					for(EMDiscuss.Item item:emdiscuss.itemList){
						EmDiscussItem discussitem = new EmDiscussItem();
						discussitem.guid = item.getGuid();
						discussitem.usernum = item.getUsernum();
						discussitem.version = item.getVersion();
						discussitem.topic = item.getTopic();
						discussitem.recvflag = item.getRecvflag();
						discussitem.jointime = item.getJointime();
						discussitem.creatorJid = item.getCreatorJid();
						discussitem.creatorNick = item.getCreatorNick();
						discussitem.createtime = item.getCreatetime();
						discussitem.lastmsgtime = item.getLastmsgtime();
						discuss.itemList.add(discussitem);
						discussguids.add(item.getGuid());
						mapDiscuss.put(item.getGuid(), discussitem);
						EmServiceDbAdapter.getInstance(context).addDiscussInfo(item);
						for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
							try{
								emDiscussInterface.addDiscussListOneByOne(item.getGuid(), item.getUsernum(),
										item.getVersion(), item.getTopic(), item.getRecvflag(), item.getJointime(),
										item.getCreatorJid(),item.getCreatorNick(),item.getCreatetime(), item.getLastmsgtime());
							}catch (RemoteException e) {
							}
						}
					}
				}else if (EMDiscuss.DiscussInfoType.DETAIL.ordinal() == discuss.emDiscussType){
					//讨论组详情
					EMDiscuss.Item item = emdiscuss.itemList.get(0);
					// DETAIL takes the first item: it is cached, stored and sent to the callbacks,
					// followed by one call per member.
					EmDiscussItem discussitem = new EmDiscussItem();
					discussitem.guid = item.getGuid();
					discussitem.usernum = item.getUsernum();
					discussitem.version = item.getVersion();
					discussitem.topic = item.getTopic();
					discussitem.recvflag = item.getRecvflag();
					discussitem.jointime = item.getJointime();
					discussitem.creatorJid = item.getCreatorJid();
					discussitem.creatorNick = item.getCreatorNick();
					discussitem.createtime = item.getCreatetime();
					discussitem.lastmsgtime = item.getLastmsgtime();
					discussguids.add(item.getGuid());
					mapDiscuss.put(item.getGuid(), discussitem);
					EmServiceDbAdapter.getInstance(context).addDiscussInfo(item);
					for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
						try{
							emDiscussInterface.addDiscussListOneByOne(item.getGuid(), item.getUsernum(),
									item.getVersion(), item.getTopic(), item.getRecvflag(), item.getJointime(),
									item.getCreatorJid(),item.getCreatorNick(),item.getCreatetime(), item.getLastmsgtime());
						}catch (RemoteException e) {
						}
					}
					for (EMDiscuss.Member member : item.getMemberList()) {
						for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
							try{
								// Member ids arrive without a domain, so "@chat.example" is
								// appended before they reach listeners; callers receive full JIDs.
								emDiscussInterface.addDiscussMemberOneByOne(item.getGuid(), member.getJid()+"@chat.example",member.getNick());
							}catch (RemoteException e) {
							}
						}
					}
					// After the member calls a final call with a null guid and nick goes to the
					// single discussInterface field, not to the list.
					try{
						if (discussInterface != null)
							discussInterface.addDiscussMemberOneByOne(null, "im-host.example", null);
					}catch (RemoteException e) {
					}
					EmServiceDbAdapter.getInstance(context).addDiscussMember(item);
				}else if(EMDiscuss.DiscussInfoType.QUIT.ordinal() == discuss.emDiscussType){
					//有人退出讨论组
					EMDiscuss.Item item = emdiscuss.itemList.get(0);
					// The whole discussion is dropped from both caches when anyone quits, while
					// the database loses only that member, so the next message with this guid
					// fetches the details again.
					if (item != null) {
						String guid = emdiscuss.getGUID();
						String quitJid = item.getQuitJid();
						String quitNick = item.getQuitNick();
						
						for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
							try{
								emDiscussInterface.handleQuitDiscuss(guid,quitJid,quitNick);
							}catch (RemoteException e) {
							}
						}
						
						mapDiscuss.remove(guid);
						discussguids.remove(guid);
						EmServiceDbAdapter.getInstance(context).deleteDiscussMember(guid, quitJid);
					}
				}else if(EMDiscuss.DiscussInfoType.TOPIC.ordinal() == discuss.emDiscussType) {
					// Updates the cached item's topic, or caches a new item built from the reply,
					// then stores the topic in both the discussion and the session tables.
					EMDiscuss.Item item = emdiscuss.itemList.get(0);
					String guid = item.getGuid();
					String topic = item.getTopic();
					
					EmDiscussItem discussitem = mapDiscuss.get(item.getGuid());
					
					if (discussitem != null) {
						discussitem.topic = topic;
					} else {
						discussitem = new EmDiscussItem();
						discussitem.guid = item.getGuid();
						discussitem.usernum = item.getUsernum();
						discussitem.version = item.getVersion();
						discussitem.topic = item.getTopic();
						discussitem.recvflag = item.getRecvflag();
						discussitem.jointime = item.getJointime();
						discussitem.creatorJid = item.getCreatorJid();
						discussitem.creatorNick = item.getCreatorNick();
						discussitem.createtime = item.getCreatetime();
						discussitem.lastmsgtime = item.getLastmsgtime();
						mapDiscuss.put(item.getGuid(), discussitem);
					}

					EmServiceDbAdapter.getInstance(context).updateDiscussInfoTopic(guid, topic);//讨论组中改主题
					EmServiceDbAdapter.getInstance(context).updateSessionTopic(guid, topic);
					for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
						try{
							emDiscussInterface.updateDiscussInfoTopic(guid, topic);
						}catch (RemoteException e) {
						}
					}
				}else if (EMDiscuss.DiscussInfoType.INVITE.ordinal() == discuss.emDiscussType) {
					// addDiscussGuid caches the guid with only its topic; the other fields stay
					// empty until a detail reply arrives.
					String guid = emdiscuss.getGUID();
					String topic = emdiscuss.getTopic();
					addDiscussGuid(guid, topic);
					
					EmServiceDbAdapter.getInstance(context).updateDiscussInfoTopic(guid, topic);//讨论组中改主题
					EmServiceDbAdapter.getInstance(context).updateSessionTopic(guid, topic);
					
					for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
						try{
							emDiscussInterface.handleInvite(guid, topic);
						}catch (RemoteException e){
						}
					}
					
					//保存讨论组成员信息
					if (emdiscuss.getMemberList()!=null && emdiscuss.getMemberList().size()>0) {
						EmServiceDbAdapter.getInstance(context).addDiscussMember(emdiscuss.getMemberList());
					}
				}
			}else if (packet instanceof SASLMechanism.Failure) {//失败

				if (logininterface != null) {

					try {
						logininterface.SaslFailed();
					} catch (RemoteException e) {
					}
				}

			} else if ((packet != null) && (packet instanceof Bind)) {
				
				// A bind error with one of the five listed conditions is reported with its own
				// code and condition. A 500 error with a verify string is reported as 1000001
				// carrying that string, any other error as 2000002 with the condition, and a bind
				// without error as 0.
				Log.d(TAG, "processPacket:bind");
				Bind bind = (Bind) packet;
				XMPPError error = bind.getError();
				
				if(error!=null){
					
					int errorcode= error.getCode();
					failedCondition=error.getCondition();
					
					if (logininterface != null && (failedCondition.equals("forbidden") 
							    || failedCondition.equals("item-not-found") || 
								failedCondition.equals("not-allowed") ||
								failedCondition.equals("ip-limit") ||
								failedCondition.equals("del-domain"))) {
						
						try {
							logininterface.HandleLogin(errorcode, failedCondition);
							
						} catch (RemoteException e) {
						}
						
					}else if(errorcode == 500 && !TextUtils.isEmpty(bind.getVerifyString())){
						try {
							logininterface.HandleLogin(1000001, bind.getVerifyString());
						} catch (RemoteException e) {
						}
					}else {
						
						try {
							logininterface.HandleLogin(2000002, failedCondition);
						} catch (RemoteException e) {
						}
					
					}
				} else {
					if(logininterface!= null){
						try {
							logininterface.HandleLogin(0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}

			} else if(packet instanceof EmSessionListIQ) {
				// Marks the post-login sync as done, then stores the messages and sessions on a
				// new thread so the packet delivery thread is not held up.
				isMsgSyncSuccess = true;
				final EmSessionListIQ sessionListIQ = (EmSessionListIQ) packet;
				// An empty session list skips everything, including both listener calls.
				if(sessionListIQ.getmSessionList().size() > 0) {
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (sessionListIQ.getMessages() != null && sessionListIQ.getMessages().size() > 0 ) {
								for (org.jivesoftware.smack.packet.Message m : sessionListIQ.getMessages()) {
									saveMessage(m);
								}
							}
							for (com.em.mobile.aidl.EmSession session : sessionListIQ.getmSessionList()) {
								// A session flagged "1" is deleted up to its last message time,
								// once under the plain id and once under the id with the host
								// suffix; any other session is inserted or updated.
								if ("1".equals(session.getmSessionIsDelFlag())) {
									deleteSessionOld(session.getmSessionId(),session.getmLastMsgTime());
									deleteSessionOld(session.getmSessionId()+"@im-host.example",session.getmLastMsgTime());
								} else {
									addOrUpdateSession(session);
								}
								
							}
							
							if(mSessionListInterface != null) {
								try {
									mSessionListInterface.onSessionListUpdate(sessionListIQ.getmSessionList(), sessionListIQ.getmNextUpdateTimeString());
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}

							if (mMessageInterface != null) {
								try {
									// The next-update time is passed as "0" here, while the sync
									// reply passes the value the server sent.
									mMessageInterface.onMsgSyncFinished(sessionListIQ.getnJidList(),"0");
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						
						}
					}).start();
				}

			} else if(packet instanceof EmSessionCleanIQ) {
				EmSessionCleanIQ iq = (EmSessionCleanIQ) packet;
				IQ.Type type = iq.getType();
				if(mSessionListInterface != null) {
					// Any type other than RESULT, such as a clean request pushed by the server,
					// goes to the listener; the RESULT reply to a request sent by
					// sessionCleanBySessionId is not forwarded.
					if (type != null && !type.equals(IQ.Type.RESULT) )
						try {
							mSessionListInterface.HandleSessionClean(iq.getCleanIdString(), iq.getCleanTimeString());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
				}
				
			} else if(packet instanceof SessionDeleteIQ) {
				
				IQ.Type type = ((SessionDeleteIQ)packet).getType();
				// Only SET packets pushed by the server are forwarded; replies to
				// deleteSessionFromServer are read by its own collector.
				if(type == IQ.Type.SET) {
					if(mSessionListInterface!= null) {
						try {
							mSessionListInterface.onSessionDeleted(((SessionDeleteIQ) packet).getmSessionID());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				
			}else if(packet instanceof EmSyncMessageIQ) { //登陆后消息同步结束
				// Marks the post-login sync as done so processMessage starts tracking the newest
				// message time, then stores each message and reports the updated sessions with the
				// server's next update time.
				isMsgSyncSuccess = true;
				EmSyncMessageIQ iq = (EmSyncMessageIQ) packet;
				if (iq.getMessages().size() > 0) {
					for (org.jivesoftware.smack.packet.Message m : iq.getMessages()) {
						saveMessage(m);
					}
				}
				
				if (mMessageInterface != null) {
					try {
						mMessageInterface.onMsgSyncFinished(iq.getmUpdatedSessionJids(),iq.getmNextUpdateTimeString());
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
	}

	/* 电话会议参数回调接口 */
	class EmMeetingFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			// Matches by class, so any EmMeeting packet satisfies a collector using this filter,
			// not only the reply to one request.
			if (EmMeeting.class.isInstance(packet)) {
				return true;
			}
			return false;
		}
	}

	class EmSaasFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmSaas.class.isInstance(packet)) {
				return true;
			}
			return false;
		}
	}

	/* 呼叫策略信息 */
	class CallFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			// Matches any EmCallPolicy packet; getCloudPolicy cancels its collector after the
			// first match.
			if (EmCallPolicy.class.isInstance(packet)) {
				return true;
			}
			return false;
		}

	}

	/* 获取企业名称回调接口 */
	class SaasFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			// Matches any EmCompanyName packet; processPacket receives the same packet through
			// EmFilter as well.
			if (EmCompanyName.class.isInstance(packet)) {
				return true;
			}
			return false;
		}

	}

	private class MailParser implements IQProvider {

		@Override
		public EmMail parseIQ(XmlPullParser parser) throws Exception {
			// Reads User and UnReadMailNum until the closing query tag; an empty count is stored
			// as "0".
			EmMail mail = new EmMail(conn);

			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String ele = parser.getName();
					if (ele.equals("User")) {
						mail.setUser(parser.nextText());
					} else if (ele.equals("UnReadMailNum")) {
						String msg = parser.nextText();
						if (msg != null && msg.length() > 0) {
							mail.setUnReadNum(msg);
						} else {
							mail.setUnReadNum("0");
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}

			}

			return mail;
		}
	}

	private class CloudPolicyParser implements IQProvider {

		@Override
		public EmCallPolicy parseIQ(XmlPullParser parser) throws Exception {

			// Reads callnumber and callpolicy until the query element closes.
			EmCallPolicy cloudPolicy = new EmCallPolicy(null, null);

			int eventType = parser.getEventType();

			boolean done = false;
			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String ele = parser.getName();
					if (ele.equals("callnumber")) {
						cloudPolicy.callnumber = parser.nextText();
					} else if (ele.equals("callpolicy")) {
						cloudPolicy.callpolicy = parser.nextText();
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}

			}

			return cloudPolicy;

		}

	}

	public void getCompanyNameAsync(final EmCompanyNameInterface da) {
		// Stores the callback, registers the config parser and sends the request; the reply
		// reaches the callback through processPacket as an EmCompanyName.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		companyinterface = da;
		// Registered on every call; ProviderManager keys IQ providers by element name and
		// namespace, so the new parser replaces the previous one.
		ProviderManager.getInstance().addIQProvider("query",
				"net263:global:cfg", new SaasParser());
		final EmCompanyName emmail = new EmCompanyName("chat-service.example");
		conn.sendPacket(emmail);
	}

	public void getCompanySaas(final EmCompanyNameInterface da) {
		// Does the same as getCompanyNameAsync.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		companyinterface = da;
		ProviderManager.getInstance().addIQProvider("query",
				"net263:global:cfg", new SaasParser());
		final EmCompanyName emmail = new EmCompanyName("chat-service.example");
		conn.sendPacket(emmail);
	}

	public void getUserPresence(List<String> users) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		// A null or empty list sends nothing.
		if (users == null || users.size() == 0) {
			return;
		}
		final EmGetPresence emGetPresence = new EmGetPresence(users);
		emGetPresence.setMyJid(getUserJid());
		conn.sendPacket(emGetPresence);
	}

	public void getUserPresence(final String user) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		final EmGetPresence emGetPresence = new EmGetPresence(user);
		emGetPresence.setMyJid(getUserJid());
		conn.sendPacket(emGetPresence);
	}

	public EmConferenceinfoAIDL getConferenceinfo() {
		// Blocks the calling thread up to the smack reply timeout. The collector is created before
		// sending so a fast reply is not missed; a timeout or an ERROR reply returns null.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return null;
		}
		EmConferenceinfoAIDL emConfinfo = null;
		final EmConferenceinfo emmail = new EmConferenceinfo();
		emmail.setMyJid(getUserJid());
		final PacketFilter f = new PacketTypeFilter(EmConferenceinfo.class);
		final PacketCollector collector = conn.createPacketCollector(f);
		conn.sendPacket(emmail);
		// Wait up to a certain number of seconds for a reply.
		final EmConferenceinfo result = (EmConferenceinfo) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			return null;
		}
		if (result.getType() == IQ.Type.ERROR) {
			return null;
		}
		emConfinfo = new EmConferenceinfoAIDL();
		emConfinfo.setBalance(result.getBalance());
		emConfinfo.setFeature(result.getFeature());
		emConfinfo.setGuestPasscode(result.getGuestPasscode());
		emConfinfo.setHostPasscode(result.getHostPasscode());
		emConfinfo.setResult(result.getResult());
		return emConfinfo;
	}

	public EmCompanyName getCompanyName() {
		// Also needs the connection to have a user, then blocks for the reply like
		// getConferenceinfo; the same reply also reaches processPacket and the company callback.
		if (conn == null || onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn.getUser() == null) {
			return null;
		}

		ProviderManager.getInstance().addIQProvider("query",
				"net263:global:cfg", new SaasParser());
		final EmCompanyName emmail = new EmCompanyName("chat-service.example");

		final PacketFilter f = new SaasFilter();
		final PacketCollector collector = conn.createPacketCollector(f);

		conn.sendPacket(emmail);
		// Wait up to a certain number of seconds for a reply.
		final EmCompanyName result = (EmCompanyName) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (result == null) {
			return null;
		}

		if (result.getType() == IQ.Type.ERROR) {
			return null;
		}

		return result;
	}

	public void setDefaultEmMailInterface(final EmMailInterface mailinterface) {
		this.mailinterface = mailinterface;
	}

	public void setEmResourceManagementInterfacee(
			final EmResourceManagementInterface emResourceManagementInterface) {
		this.emResourceManagementInterface = emResourceManagementInterface;
	}

	public void getUnReadMailCount(final EmMailInterface mailinterface) {
		// Requires an authenticated user, stores the callback and registers the mail parser; the
		// count arrives through processPacket.
		if (conn == null || onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn.getUser() == null) {
			return;
		}
		this.mailinterface = mailinterface;

		ProviderManager.getInstance().addIQProvider("query",
				"net263im:mail:para", new MailParser());
		final EmMail emmail = new EmMail(conn);
		conn.sendPacket(emmail);
	}

	public void setAllGroupMsgRecv(boolean flag) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		EmGroupMsg msg = new EmGroupMsg(flag);
		conn.sendPacket(msg);

	}

	public void setAllDiscussMsgRecv(boolean flag) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		EmDiscussRecvAllMsg msg = new EmDiscussRecvAllMsg(flag);
		conn.sendPacket(msg);

	}

	public void getNone95040No() {
		// Asks for authentication data; Param95040Parser stores authid and the SMS codes on this
		// manager, and processPacket passes the reply to waiting callbacks.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}
		Em95040 em95040 = new Em95040(conn, "get:auth");
		// The sender is the full user string cut before the resource: "user@host/res" gives
		// "user@host".
		int i = conn.getUser().indexOf('/');
		em95040.setFrom(conn.getUser().substring(0, i));
		em95040.setTo("chat-service.example");
		em95040.setType(IQ.Type.GET);

		conn.sendPacket(em95040);
	}

	public void setMsgRecvSet(EmRecvMsgSet msg) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		conn.sendPacket(msg);
	}

	public void setDiscussRecvGuidMsg(EmDiscussRecvGuidMsg msg) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		conn.sendPacket(msg);
	}

	public void get95040Param(Em95040Interface callback) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}

		// The callback is added before the request is sent and stays in the list until
		// remove95040Param takes it out.
		param95040interfaces.add(callback);

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}
		Em95040 em95040 = new Em95040(conn, "get:95040");
		int i = conn.getUser().indexOf('/');
		em95040.setFrom(conn.getUser().substring(0, i));
		em95040.setTo("chat-service.example");
		em95040.setType(IQ.Type.GET);
		conn.sendPacket(em95040);
	}

	public void remove95040Param(Em95040Interface callback) {
		param95040interfaces.remove(callback);
	}

	public void get95040Balance(Em95040Interface callback) {
		// Like get95040Param, but also returns when the connection has no user yet, and asks for
		// the balance.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null
				|| conn.getUser() == null) {
			return;
		}

		param95040interfaces.add(callback);

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}
		Em95040 em95040 = new Em95040(conn, "get:balance");
		int i = conn.getUser().indexOf('/');
		em95040.setFrom(conn.getUser().substring(0, i));
		em95040.setTo("chat-service.example");
		em95040.setType(IQ.Type.GET);
		conn.sendPacket(em95040);
	}

	public void remove95040Balance(Em95040Interface callback) {
		param95040interfaces.remove(callback);
	}

	public EmCallPolicy getCloudPolicy() {
		// Registers the parser only when the namespace has none, then waits for any EmCallPolicy
		// packet up to the reply timeout; timeout or error gives null.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return null;
		}

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:cloudpolicy:para") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:cloudpolicy:para", new CloudPolicyParser());
		}
		EmCallPolicy cloudPolicy = new EmCallPolicy(conn, "get");

		final PacketFilter f = new CallFilter();
		final PacketCollector collector = conn.createPacketCollector(f);

		conn.sendPacket(cloudPolicy);
		// Wait up to a certain number of seconds for a reply.
		EmCallPolicy result = (EmCallPolicy) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			return null;
		}

		if (result.getType() == IQ.Type.ERROR) {
			return null;
		}

		return result;

	}

	public void setCloudPolicy(String callNumber, String callPolicy) {

		// When offline or without a connection, asks the user to log in again through the main
		// activity instead of sending.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			if (context != null) {
				EmMainActivity
						.PromptToReLogin(context);
			}
			return;
		}
		EmCallPolicy cloudPolicy = new EmCallPolicy(conn, "set", callNumber,
				callPolicy);
		conn.sendPacket(cloudPolicy);

	}

	public void getAppType(String appId, String loginUserName,
			String origLoginUserName,
			final EmSessionInterface sessionInterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}

		apptypeinterface = sessionInterface;
		// Registers AppTypeParser only when the namespace has no provider, while getAppSession
		// registers AppSessionParser for the same namespace on every call, so the last
		// registration decides whether replies parse as EmAppType or EmAppSession.
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263im:session:para") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263im:session:para", new AppTypeParser());
		}
		final EmAppType sendinfo = new EmAppType(conn, loginUserName);
		sendinfo.setAppIdString(appId);
		sendinfo.setLoginUserName(origLoginUserName);
		// Send exceptions are swallowed; the caller then gets no callback.
		try {
			conn.sendPacket(sendinfo);
		} catch (Exception exception) {
		}

	}

	public void removeAppInterface() {
		apptypeinterface = null;
	}

	public void getAppSession(String appId, String loginUserName,
			final EmSessionInterface sessionInterface, String sessionMsg) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}

		apptypeinterface = sessionInterface;
		// Replaces any provider for this namespace, so later replies there are parsed as
		// EmAppSession.
		ProviderManager.getInstance().addIQProvider("query",
				"net263im:session:para", new AppSessionParser());
		final EmAppSession sendinfo = new EmAppSession(conn, sessionMsg);

		sendinfo.setAppIdString(appId);
		sendinfo.setLoginUserName(loginUserName);
		try {

			conn.sendPacket(sendinfo);

		} catch (Exception exception) {
		}

	}

	public void sendPing() {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		EmPing packet = new EmPing("chat-service.example");

		// The collector matches this ping's packet id and is created before sending. No reply
		// within 30 s force-closes the connection.
		PacketFilter pingfilter = new PacketIDFilter(packet.getPacketID());
		PacketCollector myCollector = conn.createPacketCollector(pingfilter);
		conn.sendPacket(packet);
		IQ response = (IQ) myCollector.nextResult(30000);
		myCollector.cancel();
		if (response == null) {
			conn.forceCloseConnection();
		} else {
			Log.e("ping", "Ping:send id:[" + packet.getPacketID()
					+ "],response id:[" + response.getPacketID() + "]");
		}
	}

	public void sendTestPing() {

		// Unlike sendPing, when the state is OFFLINE this also force-closes a connection that
		// still exists.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			if (conn != null) {
				conn.forceCloseConnection();
			}
			return;
		}
		EmPing packet = new EmPing("chat-service.example");

		PacketFilter pingfilter = new PacketIDFilter(packet.getPacketID());
		PacketCollector myCollector = conn.createPacketCollector(pingfilter);
		conn.sendPacket(packet);
		IQ response = (IQ) myCollector.nextResult(30000);
		myCollector.cancel();
		if (response == null) {
			conn.forceCloseConnection();
		} else {
			Log.e("ping", "test Ping:send id:[" + packet.getPacketID()
					+ "],response id:[" + response.getPacketID() + "]");
		}
	}

	public EmSaas getCompanyApps(EmSaasInterface callback,
			String language) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return null;
		}

		this.emSaasInterface = callback;

		ProviderManager.getInstance().addIQProvider("query",
				"net263:saas:list", new AppsParser());
		final EmSaas emsaas = new EmSaas();
		// Maps the country code to the request language: TW or HK give traditional, US gives
		// english, anything else, null included, gives simplified.
		if ("TW".equals(language) || "HK".equals(language)) {
			language = "traditional";
		} else if ("US".equals(language)) {
			language = "english";
		} else {
			language = "simplified";
		}
		emsaas.setLang(language);
		emsaas.setTo("chat-service.example");

		// EmFilter also passes EmSaas, so the reply reaches processPacket too, which stores the
		// list and calls the saved callback, besides being returned here.
		final PacketFilter f = new EmSaasFilter();
		final PacketCollector collector = conn.createPacketCollector(f);

		conn.sendPacket(emsaas);
		// Wait up to a certain number of seconds for a reply.
		final EmSaas result = (EmSaas) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (result == null) {
			return null;
		}
		if (result.getType() == IQ.Type.ERROR) {
			return null;
		}
		return result;
	}

	public EmMeeting getMeetingEnable(final EmMeetingInterface callback) {
		// Sends without checking the online state. The reply is both returned here and delivered
		// once to the callback by processPacket.
		Log.d("MeetingDebug", "getMeetingEnable()");
		this.emMeetingInterface = callback;
		ProviderManager.getInstance().addIQProvider("query",
				"net263:user:para", new MeetingParser());
		final EmMeeting meeting = new EmMeeting();
		meeting.setTo("chat-service.example");
		final PacketFilter f = new EmMeetingFilter();
		final PacketCollector collector = conn.createPacketCollector(f);

		conn.sendPacket(meeting);
		// Wait up to a certain number of seconds for a reply.
		final EmMeeting result = (EmMeeting) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if( result == null ) {
			return null;
		}
		if( result.getType() == IQ.Type.ERROR ) {
			return null;
		}
		return result;
	}

	public void getMeetingEnableAsyn(final EmMeetingInterface callback) {
		// Stores the callback and sends only when a connection exists; the result arrives through
		// processPacket.
		this.emMeetingInterface = callback;
		ProviderManager.getInstance().addIQProvider("query",
				"net263:user:para", new MeetingParser());
		final EmMeeting meeting = new EmMeeting();
		meeting.setTo("chat-service.example");
		if( conn != null ) {
			conn.sendPacket(meeting);
		}
	}
	
	public void setEmRoamingMsgsInterface(
			EmRoamingMsgsInterface emRoamingMsgsInterface) {
		this.emRoamingMsgsInterface = emRoamingMsgsInterface;
	}

	public EmMessageRoaming getRoamingMsgs(String sessionid,
			String sessiontype, String pageid, String pagesize, String msgs,
			String time1, String time2, EmRoamingMsgsInterface callback) {
		// emMsg is never assigned, so a timeout or an ERROR reply returns null.
		EmMessageRoaming emMsg = null;

		this.emRoamingMsgsInterface = callback;

		ProviderManager.getInstance().addIQProvider("query",
				"net263:get:message", new RoamingMsgsParser());
		final EmMessageRoaming msgarg = new EmMessageRoaming();
		msgarg.setFrom(getUserJid());
		msgarg.setTo("chat-service.example");
		msgarg.setSessionId(sessionid);
		msgarg.setSessionType(sessiontype);
		msgarg.setPageId(pageid);
		msgarg.setPageSize(pagesize);
		msgarg.setStart(time1);
		msgarg.setEnd(time2);
		if (TextUtils.isEmpty(msgs)) {
			msgarg.setMsgIdList("");
		} else {
			msgarg.setMsgIdList(msgs);
		}

		final PacketFilter f = new EmRoamingMsgsFilter();
		final PacketCollector collector = conn.createPacketCollector(f);

		conn.sendPacket(msgarg);
		// Wait up to a certain number of seconds for a reply.
		final EmMessageRoaming result = (EmMessageRoaming) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (result == null) {
			return emMsg;
		}

		if (result.getType() == IQ.Type.ERROR) {
			return emMsg;
		}

		return result;

	}

	public void getRoamingMsgsAsyn(String sid_,String t,String pid,String psi,String msgIdList_,String sgt,String egt)
	{
		// The result is delivered through processPacket to the roaming callback; the message id
		// list is sent as an empty string when none is given.
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		ProviderManager.getInstance().addIQProvider("query", "net263:get:message", roamingMsgsParser);

		EmMessageRoaming emr=new EmMessageRoaming();
		emr.setFrom(getUserJid());
		emr.setTo("messaging.example");
		emr.setSessionId(sid_);
		emr.setSessionType(t);
		emr.setPageId(pid);
		emr.setPageSize(psi);
		emr.setStart(sgt);
		emr.setEnd(egt);
		if(!TextUtils.isEmpty(msgIdList_))
		{
			emr.setMsgIdList(msgIdList_);
		}
		else
		{
			emr.setMsgIdList("");
		}
		
		conn.sendPacket(emr);
	}

	public void getGroupList()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		// The group list reply is decoded by GroupInfoParser and handled in processPacket's list
		// branch.
		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		EMGroup gi=new EMGroup(conn);
		conn.sendPacket(gi);
	}
	
	public void getDiscussList()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		// The reply is decoded by DiscussParser and handled in processPacket's LIST branch.
		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:list")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:list", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn);
		conn.sendPacket(di);
	}
	
	public void quitDiscuss(String id_)
	{
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		// Drops the discussion from both caches before the quit is sent, whatever the server
		// replies.
		mapDiscuss.remove(id_);
		discussguids.remove(id_);
		EMDiscuss dec=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.QUIT);
		conn.sendPacket(dec);
	}
	
	public void getDiscussDetail(String id_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		// The detail reply is handled in processPacket's DETAIL branch.
		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:detail")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:detail", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.DETAIL);
		conn.sendPacket(di);
	}
	
	public void sendStatistics()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		EmStatistics st=new EmStatistics(conn);
		conn.sendPacket(st);
	}
	
	public void sendPushInfo(String from_,String info_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		EmPushInfo st=new EmPushInfo(conn,from_,info_);
		conn.sendPacket(st);
	}
	
	/* 讨论组 */
	class EmDiscussFilter implements PacketFilter
	{
		@Override
		public boolean accept(Packet packet) 
		{
			if(EMDiscuss.class.isInstance(packet))
			{
				return true;
			}
			return false;
		}
	}
	
	public EMDiscuss getDiscussDetailSync(String id_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return null;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:discussion:detail")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:discussion:detail", new DiscussParser());
		}
		EMDiscuss di=new EMDiscuss(conn,id_,EMDiscuss.DiscussInfoType.DETAIL);
		
		PacketCollector col=conn.createPacketCollector(new EmDiscussFilter());
		
		conn.sendPacket(di);
		
		EMDiscuss	re = (EMDiscuss) col.nextResult(SmackConfiguration.getPacketReplyTimeout());
		
		col.cancel();
        
        if (re == null) 
        {
            return null;
        }
        else if (re.getType() == IQ.Type.ERROR) 
		{
            return null;
        }
        return re;
	}

	public void getGroupConfig(String groupid,EmGroupStateInterface groupinterfaceconfig_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		
		groupinterfaceconfig = groupinterfaceconfig_;
		EMGroup gi=new EMGroup(conn,groupid);
		conn.sendPacket(gi);
	}
	
	public void exitGroup(String groupid,String user,String reason)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EmExitGroup eec = new EmExitGroup(conn,groupid,user,reason);
		conn.sendPacket(eec);
	}
	
	public void getGroupConfig(String groupid)
	{
		// Registers the provider before the online check, unlike the overload above.
		if(ProviderManager.getInstance().getIQProvider("query", "net263:im:group")==null)
		{
			ProviderManager.getInstance().addIQProvider("query", "net263:im:group", new GroupInfoParser());
		}
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}

		EMGroup gi=new EMGroup(conn,groupid);
		conn.sendPacket(gi);
	}
	
	public void setGroupPublic(String groupid,String value,String from_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.MODIFY);
		gi.setPublicText(value);
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void setGroupName(String groupid,String value,String from_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);

		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.SETGROUPNAME);
		gi.invitation.GroupName=value;
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void removeUserFromGroup(String groupid,String value,String from_,String to_,String nick_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.REMOVE);
		gi.invitation.GroupName=value;
		gi.invitation.InviteeJid=to_;
		gi.invitation.InviteeNick=nick_;
		gi.invitation.GroupAdminName=from_;
		conn.sendPacket(gi);
	}
	
	public void addGroup(String groupid,String value,String from_,String to_,String nick_)
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn,groupid);
		gi.setType(IQ.Type.SET);
		gi.setGroupInfoType(EMGroup.GroupInfoType.ADD);
		gi.invitation.GroupName=value;
		gi.invitation.InviteeJid=to_;
		gi.invitation.GroupAdminName=from_;
		gi.invitation.InviteeNick=nick_;
		conn.sendPacket(gi);
	}
	
	public void getGroupId()
	{
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		EMGroup gi=new EMGroup(conn);
		gi.setGroupInfoType(EMGroup.GroupInfoType.GETGROUPID);
		conn.sendPacket(gi);
	}
	
	public void acceptGroupInvitation(EMGroup gi,boolean result)
	{
		//接受群邀请，变换from和to
		String froms = gi.getFrom();
		gi.setFrom(gi.getTo());
		gi.setTo(froms);
		gi.setType(IQ.Type.RESULT);
		gi.setPacketID(EMGroup.nextID());
		
		gi.setGroupInfoType(EMGroup.GroupInfoType.INVITE);
		if(result)
		{
			gi.invitation.Subscription="subscribed";
		}
		else
		{
			gi.invitation.Subscription="unsubscribed";
		}
		conn.sendPacket(gi);
	}
	
	public void setOnlineState(IndividualSetting.IndividualState state)
	{
		onlinestate = state;
	}
	
	public IndividualSetting.IndividualState getOnlineState()
	{
		return onlinestate;
	}
	
	//在线状态改变，并向服务器发送对应的presence
	public void changeOnlineState(IndividualSetting.IndividualState state)
	{

		// OFFLINE is never sent as a presence. The new state is stored before the presence is
		// built, so an ordinal outside 0 to 2 changes the state but sends nothing.
		if(( state==IndividualSetting.IndividualState.OFFLINE)|| conn==null)
		{
			return;
		}
		
		setOnlineState(state);

		Presence pen = null;
        // Ordinal 0 sends available "Online", 1 away "Appear offline", 2 dnd "Busy".
        switch(state.ordinal())
        {
	        case 0:
	            pen = new Presence(Presence.Type.available, "Online", 0,Presence.Mode.available);
	            break;
	        case 1:
	            pen = new Presence(Presence.Type.available, "Appear offline", 0,Presence.Mode.away);
	            break;
	        case 2:
	            pen = new Presence(Presence.Type.available, "Busy", 0,Presence.Mode.dnd);
	            break;
	        default:
	            break;
	    }
        if(pen!=null)
        {
        	IndividualSetting.getInstance().setState(state,this.getUserJid());
			conn.sendPacket(pen);
        }
	}
	
	public void setUserSign(String sign)
	{
		
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)|| conn==null)
		{
			return;
		}
		
		Presence pen = null;
        // Ordinal 0 sends a bare available presence without status text, unlike changeOnlineState;
        // the sign is then attached to whichever presence was built.
        switch(onlinestate.ordinal())
        {
	        case 0:
	            pen = new Presence(Presence.Type.available);
	            break;
	        case 1:
	            pen = new Presence(Presence.Type.available, "Appear offline", 0,Presence.Mode.away);
	            break;
	        case 2:
	            pen = new Presence(Presence.Type.available, "Busy", 0,Presence.Mode.dnd);
	            break;
	        default:
	            break;
	    }

        if(pen!=null)
        { 
        	pen.setSign(sign);
			conn.sendPacket(pen);
        }
	}
	
	public void setServSetting(String addr_,long por_)
	{
		userSetservaddr = addr_;
		servport = por_;
	}
	
	public void setLoginInfo(String user,String passwd,String resource_)
	{
		username = user;
		loginUserName = user;
		userpwd = passwd;
		resource = "android";
		EmServiceSetting.getInstance(context).setLoginUserName(loginUserName);
		EmServiceSetting.getInstance(context).setDefaultPassword(passwd,loginUserName);
	}
	
	public void setServerce(String serverce_)
	{
		serverce = serverce_;
	}
	
	//设置登录回掉接口
	public void setLoginInterface(EmLoginResultInterface logininterface_)
	{
		logininterface = logininterface_;
		Log.d("setLoginInterface","100");
	}
	
	public EmLoginResultInterface getLoginInterface()
	{
		return logininterface;
	}
	
	public void setRosterInterface(EmRosterInterface rosterinterface_)
	{
		// Clears first, so the list holds just this callback.
		rosterinterfaceList.clear();
		rosterinterfaceList.add(rosterinterface_);
	}
	
	public void setVCardInterface(EmVCardInterface vcardinterface_)
	{
		vcardinterface = vcardinterface_;
	}
	
	//vcardback
	@Override
	public void GetVCardInfo(VCard vcard_) 
	{
		// Converts the card, saves it to the database and notifies the callbacks registered under
		// the card's from address; callbacks stored under another id are not told.
		if(vcard_==null)
			return;
		EmVCard v = new EmVCard();
		v.userid = vcard_.getFrom();
		v.name = vcard_.getNickName();
		v.email = vcard_.getEmailWork();
		v.unit = vcard_.getOrganizationUnit();
		v.desc = vcard_.getDescription();
		v.voice = vcard_.getPhoneWork("VOICE");
		v.cell = vcard_.getPhoneWork("CELL");
		v.title = vcard_.getTitle();
		v.pic_ver = vcard_.getPic_ver();
		v.setCompany(vcard_.getCompany());
		v.setEmployeeNum(vcard_.getEmployeeNum());
		v.setLeader(vcard_.getLeader());
		v.setUidString(vcard_.getUidString());
		v.setFriendOutEnable(vcard_.getFriendOutEnable());
		
		EmServiceDbAdapter.getInstance().updateVCard(v.userid,vcard_);
		
		List<EmVCardInterface> inlist = mapVardInterface.get(v.userid);
		
		if(inlist!=null)
		{
			for(EmVCardInterface evci:inlist)
			{
				try
				{
					evci.HandleVCardInfo(v,null);
				}catch (RemoteException e) {
				}
			}
		}
	}
	
	public void removeVCardInterface(EmVCardInterface evci_,String userid_)
	{
		// Leaves an empty list in the map when the last callback is removed.
		List<EmVCardInterface> inlist = mapVardInterface.get(userid_);
		if(inlist!=null&&evci_!=null)
		{
			inlist.remove(evci_);
		}
	}
	
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_) 
	{

		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return;
		}
		
		// The callback is registered under the user id before loading starts, so GetVCardInfo
		// finds it when the card arrives. The same callback requested twice is stored and told
		// twice.
		VCard vc = new VCard();
		List<EmVCardInterface> inlist = mapVardInterface.get(userid_);
		if(inlist==null)
		{
			inlist = new ArrayList<EmVCardInterface>();
			mapVardInterface.put(userid_, inlist);
		}
		
		inlist.add(evci_);
		
		try
		{
			vc.AsyncLoad(conn, userid_,this);
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	boolean isWIFIConnection(Context context_)
	{
		ConnectivityManager conMan = (ConnectivityManager)
		context_.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = conMan.getActiveNetworkInfo();
		if(networkinfo!=null&&networkinfo.getType() == ConnectivityManager.TYPE_WIFI)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false while offline or without settings. ContactRefresh 0 returns true, 1 returns
	 * true only on Wi-Fi, and any other value returns false.
	 */
	public boolean getimgbynet()
	{
		//判断用户状态。
		if(this.getOnlineState()==IndividualSetting.IndividualState.OFFLINE)
		{
			return false;
		}
		
		if(EmServiceSetting.getInstance(context)==null)
			return false;
		int m_ = EmServiceSetting.getInstance().getContactRefresh();
		if(m_==0)
		{
			return true;
		}
		else if(m_==1 )
		{
			if(	 isWIFIConnection(context))
			{
				return true;
			}
		}
		return false;
	}
	
	public void AsyncgetVCardForce(String userid_,EmVCardInterface evci_)
	{
		// Goes straight to the network request, skipping the cache and the refresh setting.
		AsyncgetVCard(userid_,evci_);
	}
	
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_, Boolean fromDb_) 
	{
		// With fromDb a cached card is returned at once, tagged "onlyphoto". A cache miss, or
		// fromDb false, falls back to a network load only when getimgbynet allows it.
		if(fromDb_)
		{
			VCard vcard = EmServiceDbAdapter.getInstance().getVCard(userid_);
			if(vcard!=null)
			{
				vcard.setFrom(userid_);
				EmVCard v = new EmVCard();
				v.userid =  vcard.getFrom();
				v.name = vcard.getNickName();
				v.email = vcard.getEmailWork();
				v.unit = vcard.getOrganizationUnit();
				v.desc = vcard.getDescription();
				v.voice = vcard.getPhoneWork("VOICE");
				v.cell = vcard.getPhoneWork("CELL");
				v.title = vcard.getTitle();
				v.pic_ver = vcard.getPic_ver();
				v.setCompany(vcard.getCompany());
				v.setEmployeeNum(vcard.getEmployeeNum());
				v.setLeader(vcard.getLeader());
				v.setUidString(vcard.getUidString());
				try 
				{
					evci_.HandleVCardInfo(v,"onlyphoto");
				} catch (RemoteException e) {
				}
			}
			else
			{
				if(getimgbynet())
				{
					AsyncgetVCard(userid_, evci_);
				}
			}
		}
		else
		{
			if(getimgbynet())
			{
				AsyncgetVCard(userid_, evci_);
			}
		}
	}
	
	public void AsyncgetVCard(String userid_, EmVCardInterface evci_, Boolean fromDb_,ExecutorService es_) 
	{
		// Like the overload above, but delivers the cached card on the given executor and checks
		// the main activity's getimgbynet instead of this class's.
		if(fromDb_)
		{
			VCard vcard = EmServiceDbAdapter.getInstance().getVCard(userid_);
			if(vcard!=null)
			{
				vcard.setFrom(userid_);
				es_.submit(new vcardNotification(vcard,evci_));
			}
			else
			{
				if(EmMainActivity.getimgbynet())
				{
					AsyncgetVCard(userid_, evci_);
				}
			}
		}
		else
		{
			if(EmMainActivity.getimgbynet())
			{
				AsyncgetVCard(userid_, evci_);
			}
		}
	}
	
	public boolean sendFeedBack(String val_)
	{
		// Returns true in every case, offline included; the collector is cancelled right after
		// sending, so no reply is awaited.
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return true;
		}
		
		EmFeedBack feedack = new EmFeedBack(val_);
		feedack.setType(IQ.Type.SET);

		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(feedack.getPacketID()));
		conn.sendPacket(feedack);
		collector.cancel();
		return true;
	}
	
	///发送vcard
	public boolean setUserVCard(PersonInfo.EMVCARD emv_)
	{
		// Returns true when offline without sending; otherwise waits up to the reply timeout and
		// returns false only on a timeout or an ERROR reply.
		if(( onlinestate==IndividualSetting.IndividualState.OFFLINE)||(conn==null))
		{
			return true;
		}
		
		VCard vc = new VCard();
		vc.setNickName(emv_.name);
		vc.setEmailWork(emv_.email);
		vc.setOrganizationUnit(emv_.unit);
		vc.setDescription(emv_.desc);

		vc.setPhoneWork("VOICE", emv_.voice);
		vc.setPhoneWork("CELL", emv_.cell);
		// The avatar string is kept as given and, when present, also set as decoded Base64 bytes.
		vc.setAvatarWithoutEncode(emv_.avatar);
		
		if(emv_.avatar!=null)
			vc.setAvatar(StringUtils.decodeBase64(emv_.avatar));
		
		vc.setType(IQ.Type.SET);

		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(vc.getPacketID()));
		conn.sendPacket(vc);
				//wait back
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel(); // Stop queuing results
		if(result == null)
		{
			return false;
		}
		else if (result.getType() == IQ.Type.ERROR) {
			return false;
		}
		return true;
	}
	
	public void LogOff()
	{
		// Disconnects without changing onlinestate or clearing the connection.
		conn.disconnect();
	}
	
	public synchronized void LogOffAndDestroyConn(boolean isKilled)
	{
		// Disconnects only when logged in. The state always becomes OFFLINE, the connection is
		// dropped and every cached chat is forgotten; isKilled also cancels the keepalive alarm.
		if(( getOnlineState()!=IndividualSetting.IndividualState.OFFLINE)&&(getOnlineState()!=IndividualSetting.IndividualState.NONELOGIN)&&conn!=null)
		{
			conn.disconnect();
		}

		if(isKilled)
			cancelAliveAlarmpi();
		
		onlinestate = IndividualSetting.IndividualState.OFFLINE;
		Log.d("synchronized void Login()","LogOffAndDestroyConn:"+onlinestate.toString());
		conn=null;
		mapChatinfos.clear();
	}

	public synchronized void LoginOffline()
	{
		
		Log.d(TAG,"LoginOffline");
		
		// Builds a connection object without connecting and wires the listeners and a roster
		// backed by local storage, so roster data can be read while offline. Presence and roster
		// loading at login are turned off.
		ConnectionConfiguration connectionConfig = new ConnectionConfiguration(servaddr,(int)servport,serverce);
		
		connectionConfig.setCompressionEnabled(true);
		
		connectionConfig.setSASLAuthenticationEnabled(true);
		connectionConfig.setSendPresence(false);
		connectionConfig.setRosterLoadedAtLogin(false);
		connectionConfig.setDebuggerEnabled(true);
		
		XMPPConnection.DEBUG_ENABLED = false;
		EmRosterStorage roststorage = new EmRosterStorage();
		
		conn = new XMPPConnection(connectionConfig);
		conn.addConnectionListener(this);
		EmFilter packetFilter = new EmFilter();
		conn.addPacketListener(this, packetFilter);
		conn.roster = new Roster(conn,roststorage);
		conn.roster.addRosterListener(this);	
		conn.setRosterListener(this);
		// State OFFLINE keeps every guarded request from using this unconnected connection; the
		// sync flag and user id are reset as on a closed connection.
		setOnlineState(IndividualSetting.IndividualState.OFFLINE);
		isMsgSyncSuccess = false;
		EmApplication.getInstance().resetUserId(null);
		// hand a null packet to the roster's own packet listener
		Iterator<PacketListener> iterator = conn.getPacketListeners().keySet().iterator();
		while (iterator.hasNext()) {
			Object listener = iterator.next();
			if (Roster.RosterPacketListener.class.isInstance(listener)) {
				((Roster.RosterPacketListener) listener).processPacket(null);
				break;
			}
		}
		if(conn!= null)
		{
		    roster = conn.getRoster();
		}
	
	}
	
	public synchronized void Login()
	{
		
		// The work runs on a new thread; the lock taken here only covers starting that thread.
		new Thread(new  Runnable() {
			@Override
			public void run() {
				login();
			}
		}).start();
	}
	
	/**
	 * Holds the instance lock for the whole attempt, so LogOffAndDestroyConn and LoginOffline wait
	 * until it finishes. Flow: fill missing credentials from settings, build the address list,
	 * connect to the first address that works, authenticate, then register providers, listeners
	 * and the keepalive alarm.
	 */
	private synchronized void login() {
		
		conflict = false;
		
		logining = true;
		Log.d("synchronized void Login()","1");
		if (TextUtils.isEmpty(loginUserName)) {
			loginUserName = EmServiceSetting.getInstance(context).getLoginUserName();
		}
		this.username = loginUserName;
		realname = loginUserName;
		// Turns false whenever a default value has to be filled in below.
		boolean loadroster=true;
		if(TextUtils.isEmpty(username))
		{
			Log.d("username == null","1");
			username = EmServiceSetting.getInstance(context).getDefaultUserName();
			loadroster = false;
		}
		if (TextUtils.isEmpty(userpwd)) {
			userpwd = EmServiceSetting.getInstance(context).getDefaultPassword(loginUserName);
		}
		// Goes on only with a user name, a login callback and a state of OFFLINE or NONELOGIN;
		// otherwise just logs which one is missing.
		if (username != null && logininterface != null && (onlinestate == IndividualSetting.IndividualState.OFFLINE || onlinestate == IndividualSetting.IndividualState.NONELOGIN))
		{
			Log.d("synchronized void Login()","3");
			// The local part of the name keys the per-user file storage: "alice@corp" gives
			// "alice".
			final String uid = username.split("@")[0];
			FileManager.init(EmApplication.getInstance().getApplicationContext(), uid);
			ArrayList<String> iplist = new ArrayList<String>();
			IndividualSetting.setCurrentUid(uid);
            boolean useip_list=false;
			if(userSetservaddr == null)
			{
				userSetservaddr =  "mobile.im-service.example";
				loadroster = false;
			}
			else
			{
				// Four dot-separated parts such as "a.b.c.d" are taken as a literal address and
				// used alone; any other value is resolved below.
				String tmp[] = userSetservaddr.split("\\.");
				
				if(tmp!=null && tmp.length == 4)
				{
					useip_list=true;
				    iplist.add(userSetservaddr);
				}
				
			}
			
			if(useip_list==false)
			{						
				try
				{
					// Every resolved address is tried in order, followed by the last working
					// address and the backup address from settings.
					InetAddress[] ip = InetAddress.getAllByName(userSetservaddr);
					if(ip != null)
					{
						if(ip.length>0)
						{
							
							for (int i = 0; i < ip.length; i++)
							{
								iplist.add(ip[i].getHostAddress());
							}
						}
					}
				}
				catch (UnknownHostException e)
				{
					
					Log.e(TAG, "UnknownHostException");
					// A failed lookup of the default host continues with only the saved addresses.
					// For a user-set host it reports -10, unless no password is known, in which
					// case it returns without a report.
					if("mobile.im-service.example".equals(userSetservaddr)==false)
					{
						
						if (TextUtils.isEmpty(userpwd)) {
							return;
						}
						e.printStackTrace();
						try {
							logininterface.HandleLogin(-10, "server setting error");
							} catch (RemoteException e1) {
							e1.printStackTrace();
						}
						return;
					}
				}
				
				String iplist_str_ip=EmServiceSetting.getInstance().getLast_ip();
				if(iplist_str_ip!=null)
				{
					iplist.add(iplist_str_ip);
				}
				
				iplist_str_ip=EmServiceSetting.getInstance().getBack_ip();
				if(iplist_str_ip!=null)
				{
					iplist.add(iplist_str_ip);
				}
			}
			
			if(serverce == null)
			{
				serverce =  "im-service.example";	
				loadroster = false;
			}
			if(servport == 0)
			{
				servport =  5222;	
				loadroster = false;
			}
			if (resource == null)
			{
				resource =  "android";	
				loadroster = false;
			}
			EmRosterStorage roststorage;
			// Retries left. With two addresses that both fail, the count goes 2 to 1 to 0 and each
			// failure continues, so the loop ends with an unconnected connection and the branch
			// below reports -1 "unconnected".
			int ip_count = iplist.size();
			for (String  eachip : iplist)
			{
				servaddr = eachip;
				
				// The first attempt builds a new connection; later attempts disconnect the
				// existing one and change only host, port and the roster flag.
				if(conn == null)
				{
					roststorage = new EmRosterStorage();
					Log.d("synchronized void Login()","3.1");
					ConnectionConfiguration connectionConfig = new ConnectionConfiguration(servaddr,(int)servport,serverce);
					connectionConfig.setCompressionEnabled(true);
					connectionConfig.setSASLAuthenticationEnabled(true);
					connectionConfig.setSendPresence(false);

					connectionConfig.setRosterLoadedAtLogin(loadroster);
					
					Log.d("synchronized void Login()","3.2"); 
					connectionConfig.setRosterLoadedAtLogin(false); 		// not refresh roster from server - load from local file-stored roster

					// The roster is fetched from the server when no local roster is stored for
					// this user or an update is flagged.
					if (EmServiceSetting.getInstance().getRoster(this.username.replace('@', '#')+"@im-service.example") == null||EmServiceSetting.getInstance().getUpdate())
					{
						Log.d("synchronized void Login()","3.22"); 
						connectionConfig.setRosterLoadedAtLogin(true); 		// refresh roster from server
					}
					Log.d("synchronized void Login()","3.3"); 
					connectionConfig.setDebuggerEnabled(true);

					XMPPConnection.DEBUG_ENABLED = true;

					conn = new XMPPConnection(connectionConfig);
					conn.addConnectionListener(this);
					conn.setRosterListener(this);
					conn.setRosterStorage(roststorage);
					Log.d("synchronized void Login()","3.4"); 
					roster = null;
					
				}
				else
				{
					conn.disconnect();
					ConnectionConfiguration connectionConfig = conn.getConfiguration();
					connectionConfig.setHost(servaddr);
					connectionConfig.setPort((int)servport);
					connectionConfig.setRosterLoadedAtLogin(loadroster);
					conn.setConfiguration(connectionConfig);
				}

				Log.d("synchronized void Login()","4");
				try
				{
					Log.d("synchronized void Login()","4.5");
					conn.connect();
					Log.d("synchronized void Login()","5");
					// The working address is saved, so it joins the candidates on the next login.
					EmServiceSetting.getInstance().setLast_ip(eachip);
					break;
				}
				catch(XMPPException e)	
				{
					Log.e("synchronized void Login()","6"+e.getMessage());
					
					// try the next address
					if (ip_count>0) 
			        { 
			        	ip_count--;
			        	continue; 
			        }
					
					conn = null;
			        EmPingManager.activeNet = null;
					if (logininterface != null)
					{
						try 
						{
							logininterface.HandleLogin(-1,e.getMessage());
						} 
						catch (RemoteException e1) 
						{
							e1.printStackTrace();
						}
						
					}
					return;
				}
	
			}

			Log.d("synchronized void Login()","7");
			// No connection, or one already authenticated, ends here with logining false and
			// without registering providers or listeners again.
			if (conn == null||(conn!= null && conn.isConnected() == true && conn.isAuthenticated() == true))
			{
				Log.d("synchronized void Login()","7.1");
				logining = false;
				return;
			}
			else if(conn!= null && conn.isConnected() == true && conn.isAuthenticated() == false)
			{
				Log.e(TAG, "unkonw error");
				Log.d("synchronized void Login()","7.3");
								
				EmFilter packetFilter = new EmFilter();
				Log.d(TAG,"netManager packetFilter:["+(packetFilter==null?"null":"not null"));
				// The packet listener is added before login so that the SASL and Bind replies
				// reach processPacket.
				conn.addPacketListener(this, packetFilter);

				try
				{
					
					Log.d("synchronized void Login()","8");
					conn.login(username,userpwd,resource);	
					Log.d("synchronized void Login()","8.5");
				}
				catch (XMPPException e) 
				{
					Log.d("synchronized void Login()","8.6");
					e.printStackTrace();
					// Messages starting with "SASL authentication" are reported as -2 and every
					// other failure as -1; the connection is dropped in both cases.
					String message = e.getMessage();
					conn = null;
			        EmPingManager.activeNet = null;
					if(message!=null&&message.length()!=0)
					{
						if(message.startsWith("SASL authentication"))
						{
			        		if (logininterface != null) 
							{
			        			try {
									logininterface.HandleLogin(-2,e.getMessage());
								} catch (RemoteException e1) {
									
								}
							}

						}
						else
						{
							if (logininterface != null) {
								try {
									logininterface.HandleLogin(-1,"loginfailed");
								} catch (RemoteException e1) {
									
								}
							}
							
						}
						return; 
					}
					else 
					{	
	    				if(logininterface != null) 
						{
	    					try {
								logininterface.HandleLogin(-1,"loginfailed");
							} catch (RemoteException e1) {
								e1.printStackTrace();
							}
						}
						return;
					}
				}
			}
			else 
			{
				Log.d("synchronized void Login()","7.2");
				conn = null;
	        	try {
		        	logininterface.HandleLogin(-1,"unconnected");
				} catch (RemoteException e) {
					
					e.printStackTrace();
				}
				return;
			}
		
		Log.d("synchronized void Login()","10");
		if(conn == null)
		{
			logining = false;
			return;
		}
		Log.d("synchronized void Login()","11");
		
		// Providers, the chat and invitation listeners and the keepalive alarm are set up only
		// after a successful login.
		initIQProvider();
		
		conn.getChatManager().addChatListener(this);
		MultiUserChat.addInvitationListener(conn, this);
		Log.d("synchronized void Login()","11.5");
		Log.d("synchronized void Login()","11.5.1");
		setKeepAliveAlarmpi();
		Log.d("synchronized void Login()","11.5.2");
		
		Log.d("synchronized void Login()","12");
		if(conn!= null)
		{
		    roster = conn.getRoster();
		}
		
		Log.d("synchronized void Login()","13");
		
		}
		else
		{
			if (username == null) 
			{
				Log.d("username == null","again");
			} 
			else if(logininterface == null) 
			{
				Log.d("logininterface == null","again");
			}
			
			logining = false;
		}
	}
	
	private void initIQProvider() {
        ProviderManager pm = ProviderManager.getInstance();
        // Registers the audio, multi-user chat, session delete and clean, and discussion invite,
        // quit and topic decoders that server pushes need.
        pm.addIQProvider("jingle", "urn:xmpp:jingle:1", new AudioSessionProvider()); 
        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MultUserProvider()); 
        pm.addIQProvider("query", "net263:session:delete",new SessionDeleteProvider());
        pm.addIQProvider("query", "net263:session:clean",new EmSessionCleanParseProvider());
        pm.addIQProvider("query", "net263:discussion:invite",new DiscussParser());
        pm.addIQProvider("query", "net263:discussion:quit",new DiscussParser());
        pm.addIQProvider("query", "net263:discussion:topic",new DiscussParser());
    }
	
	public void sendUserPresence() 
	{
		sendUserPresence(false);
	}
	
	public void sendUserPresence(boolean nomessage) 
	{
		// The presence matches the current state and carries the app version; nomessage is set on
		// it before sending.
		if (onlinestate == IndividualSetting.IndividualState.NONELOGIN || onlinestate == IndividualSetting.IndividualState.OFFLINE) 
		{
			return;
		}
		if(conn == null)
		{
			return;
		}
		
		Presence presence = null;
		
		if(onlinestate == IndividualSetting.IndividualState.ONLINE) presence = new Presence(Presence.Type.available, "Online", 0, Presence.Mode.available);
		if(onlinestate == IndividualSetting.IndividualState.HIDE) presence = new Presence(Presence.Type.available, "Appear offline", 0, Presence.Mode.away);
		if(onlinestate == IndividualSetting.IndividualState.BUSY) presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd);
		
		presence.setNoMessage(nomessage);
		
		presence.setVersion(EmServiceSetting.getInstance(EmNetManager.context).getVersion());
		
		if(presence != null)conn.sendPacket(presence);
	}

	public void startAudioSession(String to, String sid, String initiator, String sdp) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			// The initiator argument is not used; the current full jid is sent as initiator.
			EmAudioSession we = new EmAudioSession(conn, "session-initiate", to);
			we.action = "session-initiate";
			we.sdp = sdp;
			we.sid = sid;
			we.initiator = conn.getUser();
			conn.sendPacket(we);
		}
	}
	
	public void acceptAudioSession(String to, String sid, String initiator, String sdp) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			// The initiator is passed back as given, so the caller's value reaches the other side
			// unchanged.
			EmAudioSession we = new EmAudioSession(conn, "session-accept", to);
			we.action = "session-accept";
			we.sdp = sdp;
			we.sid = sid;
			we.initiator = initiator;
			conn.sendPacket(we);
		}
	}
	
	public void declineAudioSession(String to, String sid) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			EmAudioSession we = new EmAudioSession(conn, "session-terminate", to);
			we.action = "session-terminate";
			we.sid = sid;
			// The reason strings decline, stop and cancel are what processPacket maps back to
			// OnDeclined, OnStoped and OnCanceled.
			we.reason = "decline";
			conn.sendPacket(we);
		}
	}
	
	public void stopAudioSession(String to, String sid) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			EmAudioSession we = new EmAudioSession(conn, "session-terminate", to);
			we.action = "session-terminate";
			we.sid = sid;
			we.reason = "stop";
			conn.sendPacket(we);
		}
	}
	
	public void cancelAudioSession(String to, String sid) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			EmAudioSession we = new EmAudioSession(conn, "session-terminate", to);
			we.action = "session-terminate";
			we.sid = sid;
			we.reason = "cancel";
			conn.sendPacket(we);
		}
	}
	
	public void sendUserPresence(String status) 
	{
		// Same as the boolean overload but with status text, and it returns without sending when
		// the state has no matching presence.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE) 
		{
			return;
		}
		if(conn == null)
		{
			return;
		}

		Presence presence=null;
		
		if(onlinestate == IndividualSetting.IndividualState.ONLINE) presence = new Presence(Presence.Type.available, "Online", 0, Presence.Mode.available,status);
		if(onlinestate == IndividualSetting.IndividualState.HIDE) presence = new Presence(Presence.Type.available, "Appear offline", 0, Presence.Mode.away,status);
		if(onlinestate == IndividualSetting.IndividualState.BUSY) presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd,status);
		if(presence == null) return;
		
		presence.setVersion(EmServiceSetting.getInstance(EmNetManager.context).getVersion());
	
		conn.sendPacket(presence);
	}

	@Override
	public void entriesAdded(Collection<RosterPacket.Item> entries,int subscription)
	{
		if(conn == null)
		{
			return;
		}
		
		if(conn != null) 
		{
		    roster = conn.getRoster();
		}

		// Converts every roster item and passes the whole list with the subscription flag to each
		// callback; a null collection is reported as (null, 0).
		for (EmRosterInterface eachinterface : rosterinterfaceList) 
		{
			if(eachinterface != null)
			{
				if(entries != null)
				{
					List<RosterItem> list = new ArrayList<RosterItem>();
					for (RosterPacket.Item ri : entries) 
			        {
						RosterItem ei = new RosterItem(ri.getUser(),ri.getName(),ri.getMobile(),ri.getTelephone(),ri.getGroupNames(),ri.getItemTop());
			        	
						ei.setSubscription(ri.getSubscription());
						list.add(ei);
			        }
					try {
						eachinterface.HandleRosterInfo(list,subscription);
					} catch (RemoteException e) {
						
					}
				}
				else
				{
					try {
						eachinterface.HandleRosterInfo(null,0);
					} catch (RemoteException e) {
						
					}
				}
			}
		}
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		Log.d(TAG,"entriesAdded");
	}

	@Override
	public void presenceChanged(final Presence presence) {
		Log.d(TAG,"presenceChanged:" + presence.getFrom());
		
		// Converts on a background thread, so the roster thread is not held by remote calls; mode
		// -1 marks a presence that has no mode.
		ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
			
			@Override
			public void run() {
				EmPresence ep = new EmPresence();
				ep.type = presence.getType().ordinal();
				ep.status = presence.getStatus();
				ep.priority = presence.getPriority();
				if(presence.getMode() != null) ep.mode = presence.getMode().ordinal();
				else ep.mode = -1;
				
				ep.sign = presence.getSign();
				
				ep.version = presence.getVersion();
				
				ep.from = presence.getFrom();
				
				for (EmPresenceInterface eachinterface : presenceinterfacelist)
				{
					try {
						eachinterface.HandlePresenceChanged(ep);
					} catch (RemoteException e) {
					}
				}
			}
		});
	}
	
	public void setDefaultChatInterface(EmChatInterface defaultChatInterface)
	{
		this.defaultChatInterface = defaultChatInterface;
	}
	
	public void setDefaultSmsChatInterface(EmSmsChatInterface defaultSmsChatInterface)
	{
		this.defaultSmsChatInterface = defaultSmsChatInterface;
	}
	
	public void setDefaultMultChatInterface(EmMultChatInterface defaultChatStatusInterface)
	{
		this.defaultMultChatStatusInterface = defaultChatStatusInterface;
	}

	public void removeUserChat(String targetName,EmChatInterface usrchatinterface)
	{
		// A non-null callback resets the list to just defaultChatInterface; null removes
		// defaultChatInterface. The given callback itself is never removed on its own.
		CHATINFO chatinfo  = mapChatinfos.get(targetName);
		if (chatinfo != null)
		{
			if (usrchatinterface != null)
			{
				chatinfo.ChatInterfaceList.clear();
				chatinfo.ChatInterfaceList.add(defaultChatInterface);
			}
			else
			{
				chatinfo.ChatInterfaceList.remove(defaultChatInterface);
			}
		}
	}
	
	public void clearexistchats()
	{
		if (mapChatinfos.size()>0)
		{
			mapChatinfos.clear();
		}
	}
	
	public CHATINFO createUserChat(String targetName,EmChatInterface usrchatinterface)
	{
		// Returns null without a connection. The lookup uses the name as given but storage uses
		// the part before '/', so callers pass bare jids for the two to match: "bob@h/res" is
		// stored as "bob@h".
		if(conn == null)
			return null;

		CHATINFO chatinfo  = mapChatinfos.get(targetName);
		if (chatinfo != null)
		{
			if(usrchatinterface != null)
			{
				chatinfo.chatinterface = usrchatinterface;
				
				if (chatinfo.ChatInterfaceList.contains(usrchatinterface) == false)
				{
					chatinfo.ChatInterfaceList.add(usrchatinterface);
				}
			}
			else
			{
				chatinfo.chatinterface = defaultChatInterface;
				
				if (chatinfo.ChatInterfaceList.contains(defaultChatInterface) == false)
				{
					chatinfo.ChatInterfaceList.add(defaultChatInterface);
				}
			}
			return chatinfo;
		}

		// This manager is the message listener of every chat it creates, so replies come back
		// through processMessage.
		Chat chat = conn.getChatManager().createChat(targetName, this, null); //start chat
		
		chatinfo = new CHATINFO();
		chatinfo.chat = chat;
		chatinfo.chatinterface = usrchatinterface;
		
		// A new chat with its own callback also gets the default one, and contains checks keep
		// each object in the list once.
		if (usrchatinterface != null)
		{
			if (chatinfo.ChatInterfaceList.contains(usrchatinterface) == false)
			{
				chatinfo.ChatInterfaceList.add(usrchatinterface);
			}
			
			if (chatinfo.ChatInterfaceList.contains(defaultChatInterface) == false)
			{
				chatinfo.ChatInterfaceList.add(defaultChatInterface);
			}
		}
		else
		{
			if (chatinfo.ChatInterfaceList.contains(defaultChatInterface) == false)
			{
				chatinfo.ChatInterfaceList.add(defaultChatInterface);
			}
		}
		
		mapChatinfos.put(targetName.split("/")[0], chatinfo);
		
		return chatinfo;
	}

	// Registers an already created chat under the bare jid
	public CHATINFO createUserChat(Chat chat, String jid,
			EmChatInterface ChatInterfaceFeedback) {
		// Wraps a chat opened by the other side, passed in from chatCreated, using the same rules
		// as the overload above.
		CHATINFO ci;
		if (conn != null) {
			if ((ci = mapChatinfos.get(jid)) != null) {
				if (ChatInterfaceFeedback != null) {
					ci.chatinterface = ChatInterfaceFeedback;
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
				} else {
					ci.chatinterface = defaultChatInterface;
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}
			} else {
				ci = new CHATINFO();
				ci.chat = chat;
				ci.chatinterface = ChatInterfaceFeedback;
				if (ChatInterfaceFeedback != null) {
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				} else {
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}
				mapChatinfos.put(jid.split("/")[0], ci);
			}
			return ci;
		}
		return null;
	}

	public void createUserChatWithOutReturn(String jid,
			EmChatInterface ChatInterfaceFeedback) {
		CHATINFO ci;
		if (conn != null) {
			if ((ci = mapChatinfos.get(jid)) != null) {
				if (ChatInterfaceFeedback != null) {
					ci.chatinterface = ChatInterfaceFeedback;
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
				} else {
					ci.chatinterface = defaultChatInterface;
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}

			} else {

				Chat chat = conn.getChatManager().createChat(jid, this, null);
				ci = new CHATINFO();
				ci.chat = chat;
				ci.chatinterface = ChatInterfaceFeedback;
				if (ChatInterfaceFeedback != null) {
					if (!ci.ChatInterfaceList.contains(ChatInterfaceFeedback)) {
						ci.ChatInterfaceList.add(ChatInterfaceFeedback);
					}
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				} else {
					if (!ci.ChatInterfaceList.contains(defaultChatInterface)) {
						ci.ChatInterfaceList.add(defaultChatInterface);
					}
				}

				mapChatinfos.put(jid.split("/")[0], ci);

			}
		}

		return;
	}

	// =========包含图片信息的信息
	public boolean sendPicMessageToPeer(String jid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		// Common send pattern: find or create the chat, record an EmConfirm under msgId, send,
		// then start a ConfirmThread that resends and finally marks the message failed unless a
		// confirmation removes the entry. A send exception returns false and leaves the entry in
		// sendConfirm.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		msg.setpicserver(picServer);
		// Unlike sendMessageToPeer, the id is not added to confirmList.
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		// Records an analytics event with the main activity as context.
		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}
	// =========撤回消息
	public boolean withdrawMessage(int mtype, String gid, String msgId,
			EmChatInterface ChatInterfaceFeedback) {
		// mtype 0 is one-to-one, 1 group and 5 discussion, matching the keys used for
		// confirmations. No EmConfirm is recorded, so a withdraw is never resent.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(gid);

		if (chatinfo == null) {
			chatinfo = createUserChat(gid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setWithdraw(true);
		msg.setSeqId(msgId);
		msg.setBody(context.getResources().getString(R.string.with_draw_msg));
		if (mtype == 0) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		} else if (mtype == 1) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
			// For a group the sender is written as group/card::user with an empty card.
			String fromString = gid + "@group.263em.com";
			msg.setTo(fromString);
			fromString = getUserJid();
			String selfJidNameString = fromString.split("@")[0];
			fromString = String.format("%s/%s::%s", gid + "@group.263em.com",
					"", selfJidNameString);
			msg.setFrom(fromString);
		} else if (mtype == 5) {
			msg.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
			msg.setFrom(getUserJid());
			msg.setGuid(gid);
		}

		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		return true;
	}

	// =========正常发出信息=========+=======+========+======+====+====+===+==
	public boolean sendMessageToPeer(String jid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
		// Recording the id makes processMessage ignore the server's echo of this message; the
		// confirmation is read before that check, so it still counts.
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// 子应用服务发送
	public boolean sendYunAppMessageToPeer(String jid, String body,
			String msgId, String youngJid, String echodata, String opData,
			EmChatInterface ChatInterfaceFeedback) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setEchodataBody(echodata);
		msg.setYunAppButtonId(youngJid);
		msg.setOpData(opData);

		confirmList.add(msgId);
		// No reSend value is set, so it keeps EmConfirm's default.
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// -=======发送短信========-=-=-=-=-=-=-=-=-=-=====-=-=-====-
	public boolean sendSmsMessageToPeer(String jid, String body, String smsid) {
		// Here jid is the destination mobile list. The message goes out as a raw packet, and the
		// EmConfirm holds the connection instead of a chat, so ConfirmThread resends with
		// conn.sendPacket.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		String curUserJid = getUserJid().split("@")[0];

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setFrom(curUserJid);
		msg.setBody(body);
		msg.setSubject("IM/SMS");
		msg.smsid = smsid;
		msg.setSeqId(smsid);
		msg.dst_mobilelist = jid;
		// The sender number is bindcode when known, else defaultcode, else left unset.
		if (bindcode != null) {
			msg.src_mobile = bindcode;
		} else {
			if (defaultcode != null) {
				msg.src_mobile = defaultcode;
			}
		}

		// Builds a local yyyy-MM-dd HH:mm:ss timestamp by hand: month 3, day 7 and 2:05:09 become
		// 03, 07 and 02:05:09.
		Calendar curCalendar = Calendar.getInstance();
		int month = curCalendar.get(Calendar.MONTH) + 1;
		int day = curCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = curCalendar.get(Calendar.HOUR_OF_DAY);
		int min = curCalendar.get(Calendar.MINUTE);
		int sec = curCalendar.get(Calendar.SECOND);
		String fm = "", fd = "", fh = "", fmin = "", fsec = "";

		if (month < 10)
			fm = String.format("0%d", month);
		else
			fm = String.format("%d", month);

		if (day < 10)
			fd = String.format("0%d", day);
		else
			fd = String.format("%d", day);

		if (hour < 10)
			fh = String.format("0%d", hour);
		else
			fh = String.format("%d", hour);

		if (min < 10)
			fmin = String.format("0%d", min);
		else
			fmin = String.format("%d", min);

		if (sec < 10)
			fsec = String.format("0%d", sec);
		else
			fsec = String.format("%d", sec);

		String time = String.format("%d-%s-%s %s:%s:%s",
				curCalendar.get(Calendar.YEAR), fm, fd, fh, fmin, fsec);
		msg.time = time;
		EmConfirm confirm = new EmConfirm(null, msg, conn);
		sendConfirm.put(smsid, confirm);
		conn.sendPacket(msg);
		ConfirmThread confirmThread = new ConfirmThread(smsid);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_sms");
		return true;
	}

	// ==========正常群发信息
	public boolean sendMessageToGroup(String gid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend, String groupCard, String at) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}
		// Group chats are keyed by the group jid built from the id. The sender is written as
		// group/card::user, the same form processMessage splits on "::".
		String jid = gid + "@group.263em.com";
		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();
		String selfJidNameString = fromString.split("@")[0];
		fromString = String.format("%s/%s::%s", jid, groupCard,
				selfJidNameString);

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
				jid, org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setAtInfoString(at);
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.gid = gid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}
	// ==========正常讨论组信息
	public boolean sendMessageToDiscuss(String jid, String body, String msgId,
										EmChatInterface ChatInterfaceFeedback, int reSend, String at) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		// Every discussion message goes through one chat keyed by a fixed host; the discussion is
		// named by the guid set on the message, and the confirmation records it as gid.
		final String FIXTOJID = "263em.com";
		CHATINFO chatinfo = mapChatinfos.get(FIXTOJID);

		if (chatinfo == null) {
			chatinfo = createUserChat(FIXTOJID, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
				FIXTOJID, org.jivesoftware.smack.packet.Message.Type.discussion);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setGuid(jid);
        msg.setAtInfoString(at);
		confirmList.add(msgId);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = FIXTOJID;
		confirm.gid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	// 群聊图片
	public boolean sendPicMessageToGroup(String gid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend, String groupCard) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}
		String jid = gid + "@group.263em.com";
		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		String fromString = getUserJid();
		String selfJidNameString = fromString.split("@")[0];
		fromString = String.format("%s/%s::%s", jid, groupCard, selfJidNameString);

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(jid,
				org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setFrom(fromString);
		msg.setpicserver(picServer);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.gid = gid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}

    public boolean sendPicMessageToDiscuss(String jid, String body,
                                          String picServer, String msgId,
                                          EmChatInterface ChatInterfaceFeedback, int reSend) {
        if ((onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null)) {
            return false;
        }

        // Looks up by guid, which finds a chat that chatCreated stored under the guid; otherwise
        // the chat is created under the fixed host.
        CHATINFO chatinfo = mapChatinfos.get(jid);

        if (chatinfo == null) {
            chatinfo = createUserChat("263em.com", ChatInterfaceFeedback);
        }

        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setSeqId(msgId);
        msg.setBody(body);
        String fromString = getUserJid();
        msg.setFrom(fromString);
        msg.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
        msg.setpicserver(picServer);
        msg.setGuid(jid);
        EmConfirm confirm = new EmConfirm(chatinfo, msg);
        confirm.jid = "263em.com";
        confirm.gid = jid;
        confirm.reSend = reSend;
        sendConfirm.put(msgId, confirm);
        try {
            chatinfo.chat.sendMessage(msg);
        } catch (XMPPException e) {
            return false;
        }
        ConfirmThread confirmThread = new ConfirmThread(msgId);
        new Thread(confirmThread).start();
        MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
        return true;
    }

	public boolean sendMessageToMult(String jid, String body, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		// Multi-user room messages are tracked like one-to-one messages but sent with type
		// groupchat.
		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");
		return true;
	}

	public boolean sendPicMessageToMult(String jid, String body,
			String picServer, String msgId,
			EmChatInterface ChatInterfaceFeedback, int reSend) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return false;
		}

		CHATINFO chatinfo = mapChatinfos.get(jid);

		if (chatinfo == null) {
			chatinfo = createUserChat(jid, ChatInterfaceFeedback);
		}

		org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
		msg.setSeqId(msgId);
		msg.setBody(body);
		msg.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
		msg.setpicserver(picServer);
		EmConfirm confirm = new EmConfirm(chatinfo, msg);
		confirm.jid = jid;
		confirm.reSend = reSend;
		sendConfirm.put(msgId, confirm);
		try {
			chatinfo.chat.sendMessage(msg);
		} catch (XMPPException e) {
			return false;
		}
		ConfirmThread confirmThread = new ConfirmThread(msgId);
		new Thread(confirmThread).start();
		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
		return true;
	}

	public void addDiscussGuid(String guid, String name) {
		// Caches the guid with only its topic so incoming messages for it do not trigger a detail
		// fetch.
		discussguids.add(guid);
		EmDiscussItem item = new EmDiscussItem();
		item.topic = name;
		item.guid = guid;
		mapDiscuss.put(guid, item);
	}

	public void clearDiscussGuids() {
		discussguids.clear();
	}

	public void startLoadSessions() {
		// Rebuilds the in-memory session list from the database. History, capped to the last 50
		// records, is loaded only for SMS sessions; sessions with unread messages are counted and
		// the list is sorted at the end.
		EmServiceDbAdapter dbAdapter = EmServiceDbAdapter.getInstance();
		List<HashMap<String, Object>> list = dbAdapter.getSessionItems();
		for (Iterator<HashMap<String, Object>> it = list.iterator(); it
				.hasNext();) {
			HashMap<String, Object> map = it.next();
			List<EmMainActivity.CHATITEM> chatlist = new ArrayList<EmMainActivity.CHATITEM>();
			map.put("chatitems", chatlist);

			String jid = (String) map.get("jid");
			Date bDate = (Date) map.get("BeginDate");
			Date eDate = (Date) map.get("Date");
			Calendar cBegin = Calendar.getInstance();
			cBegin.setTime(bDate);
			Calendar cEnd = Calendar.getInstance();
			cEnd.setTime(eDate);
			EmMainActivity.RECORDTYPE chattype = (EmMainActivity.RECORDTYPE) map.get("chattype");
			if (chattype == EmMainActivity.RECORDTYPE.SMS) {
				map.put("id", jid);
			}

			if (chattype == EmMainActivity.RECORDTYPE.SMS) {// 不是联系人才需要装载
				List<EmContactChatView.ITEMRECORD> chathistory;
				chathistory = dbAdapter.getChatHistoryByJid(jid, "asc");// Precondition:order by 返回的list是正序的
				for (Iterator<EmContactChatView.ITEMRECORD> it2 = chathistory.iterator(); it2
						.hasNext();) {
					EmContactChatView.ITEMRECORD rec = it2.next();
					EmMainActivity.CHATITEM item = new EmMainActivity.CHATITEM();
					item.role = rec.role.ordinal();

					if (chattype != EmMainActivity.RECORDTYPE.PERSON && chattype != EmMainActivity.RECORDTYPE.SMS) {
						item.chatjid = rec.chatjid;
						item.name = rec.somebody;
					}
					item.c = rec.c;
					item.jid = jid;
					item.type = chattype;
					item.msg = rec.text;
					// keep at most the last 50 history items
					while (chatlist.size() >= 50) {
						chatlist.remove(0);
					}
					chatlist.add(item);
				}
			}
			if ((Integer) map.get("msgnum") > 0) {
				newsession++;
			}
			itemsseesion.add(map);
		}

		EmMainActivity.SessionCompare comp = new EmMainActivity.SessionCompare();
		Collections.sort(itemsseesion, comp);
	}

	/**
	 * 处理收到的聊天、群组、SMS、OA推送及邮件推送消息
	 */
	@Override
	public void processMessage(Chat chat, Message msg) {
		
		// Order of handling: the sync timestamp, processed friend requests, withdrawals, then
		// chat-like messages (confirmations, acks, discussion lookup, session list,
		// notifications), then group notices, SMS, OA push and mail push. Each branch returns.
		String user = getConnection().getUser();
		// uname is the user string before the chat domain; contains checks against it below mark
		// messages sent by this user.
		String uname = user.split("@chat.example")[0];
		
		String xstr =  msg.getTo();

		// Only after the post-login sync. The millisecond values are compared as text, which
		// follows numeric order only while they have the same number of digits.
		if (isMsgSyncSuccess && !TextUtils.isEmpty(msg.getTimeMillisecond())) {//缓存消息页面数据最后更新时间
			String newestFrienCtime = db.getUserSettings("SessionUpdateTime", EmApplication.getInstance().getUserId_2(), "1");
			if (msg.getTimeMillisecond().compareTo(newestFrienCtime) > 0) {
				db.updateUserSettings("SessionUpdateTime", msg.getTimeMillisecond(),  EmApplication.getInstance().getUserId_2());
			}
		}

		// A processed friend request is stored as an add-friend message and acknowledged with a
		// confirm message carrying its seq id.
		if (msg.getType() == Message.Type.friend && "deal".equals(msg.getInviteStatus())){
			EmMessage emmsg = new EmMessage();
			emmsg.setInviteJid(msg.getInviteJid());
			emmsg.setInviteName(msg.getInviteName());
			emmsg.setInviteStatus(msg.getInviteStatus());
			emmsg.setTimeMillisecond(msg.getTimeMillisecond());
			emmsg.setComment(msg.getComment());
			emmsg.seqid = msg.getSeqId();
			
			int at = user.indexOf("/");
			String userName ;
			if(at>0)  userName = user.substring(0, at);
			else userName = user;
			EmServiceDbAdapter.getInstance().insertAddFriendMsg(userName, emmsg);

			Message emmsg2 = new Message();
			emmsg2.setType(Type.chat);
			emmsg2.setConfirmMsg(true);
			emmsg2.setSeqId(msg.getSeqId());
			emmsg2.setTo("chat.example");
			emmsg2.setFrom(getUserJid() + "/android");
			if(EmNetManager.conn != null){
				EmNetManager.conn.sendPacket(emmsg2);
			}
			return;
		}
		if (msg.isWithdraw()) {
			// The peer is the guid for discussions, the to address for groups and the sender
			// otherwise; the database handler and the default chat callback are both told, then
			// the withdrawal is acknowledged.
			String peerJid = "";
			if(msg.getType() == Message.Type.discussion){
				peerJid = msg.getGuid();
			}else if(msg.getType() == Message.Type.groupchat){
				peerJid = msg.getTo();
			}else {
				peerJid = msg.getFrom();
			}
			try {
				EmServiceDbAdapter.getInstance().impl.HandleMessageWithdraw(msg.getType().ordinal(), peerJid, msg.getSeqId(), msg.getTimeMillisecond());
				defaultChatInterface.HandleMessageWithdraw(msg.getType().ordinal(), peerJid, msg.getSeqId(), msg.getTimeMillisecond());
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			Message emmsg2 = new Message();
			emmsg2.setType(Type.chat);
			emmsg2.setConfirmMsg(true);
			emmsg2.setSeqId(msg.getSeqId());
			emmsg2.setTo("chat.example");
			emmsg2.setFrom(getUserJid() + "/android");
			if(EmNetManager.conn != null){
				EmNetManager.conn.sendPacket(emmsg2);
			}
			return;
		}

		String xstr2 =msg.getFrom();
		String xstr3 = msg.getSubject();
		
		int at = xstr2.indexOf("/");
		String sessionJid = null;
		
		// For any subject other than OA push, a sender without a resource gets "/android" appended
		// and sessionJid is the bare sender.
		if(msg.getSubject() != null){
			if(!msg.getSubject().equals("IM/OAPUSH")){
				if(at == -1){
					msg.setFrom(xstr2 + "/android");
					sessionJid = xstr2;
				}else{
					sessionJid = xstr2.substring(0, at);
				}
			}
		}

		// Chat-like test: discussion, yunapp and friend messages always pass; other messages pass
		// when the sender has a resource or the type is chat or groupchat, and the subject is
		// empty or the group marker. && binds tighter than ||, so the subject check applies only
		// to that last part.
		if(msg.getType()==Type.discussion||msg.getType()==Type.yunapp||msg.getType()==Type.friend||
				(at !=-1||(msg.getType()==Type.chat||msg.getType()==Type.groupchat))&&
				(xstr3 ==null || xstr3.equals("")||xstr3.equals("GLOOX2008/GROUP/FORGROUP/"))){
			String fromJid;
			if(at == -1){
				msg.setFrom(xstr2 + "/android");
				fromJid = xstr2;
			}else{
				fromJid = xstr2.substring(0, at);
			}
			String bdy = msg.getBody();
			
			// Call records get a localized body, built the same way as in processPacket's roaming
			// branch.
			if(msg.getType()==Message.Type.call){
				String callState = msg.getCallState();
				String cancleCall = "";
				String refuseCall = "";
				String unreachableCall = "";
				String freeCall = "";
				String durationCall = msg.getCallDuration();
				
				if (null != EmApplication.instance){
					freeCall = EmApplication.instance.getResources().getString(R.string.free_call);
					cancleCall = EmApplication.instance.getResources().getString(R.string.free_call_cancled);
					refuseCall = EmApplication.instance.getResources().getString(R.string.free_call_refuse);
					unreachableCall = EmApplication.instance.getResources().getString(R.string.free_call_unreachable);
				}
				
				if("success".equals(callState)){
					if(durationCall != null && !durationCall.equals("")){
						durationCall = durationCall.replace("秒", EmApplication.instance.getResources().getString(R.string.second)).
								replace("分", EmApplication.instance.getResources().getString(R.string.minute)).
								replace("小时", EmApplication.instance.getResources().getString(R.string.hours));
					}
					bdy = freeCall + durationCall;
				}else if("cancel".equals(callState)){
					bdy  = freeCall + cancleCall;
				}else if("refuse".equals(callState)){
					bdy = freeCall + refuseCall;
				}else if("unreachable".equals(callState)){
					bdy = freeCall + unreachableCall;
				}
			}

			// Confirmation of one of our messages: the stored message's type picks the key (0
			// chat, 1 groupchat, 5 discussion, -1 other), the history row gets the server time,
			// and the entry is removed so ConfirmThread stops. Callbacks are told only for entries
			// with reSend 1.
			if(msg != null && msg.isConfirmed()){
				String confirmSeqid = msg.getSeqId();
				String confirmDate = msg.getDate();
				
				Log.d("sendConfirm", "sendSeqId:[" + confirmSeqid + "]sendDate:[" + confirmDate);
				if (sendConfirm.containsKey(confirmSeqid)) {
					EmConfirm cfm = (EmConfirm) sendConfirm.get(confirmSeqid);
					if (cfm != null && cfm.message != null) {
						Type type = cfm.message.getType();
						int key;
						if(type == Type.chat){
							key = 0;
						}else if(type == Type.groupchat){
							key = 1;
						}else if(type == Type.discussion){
							key = 5;
						}else {
							key = -1;
						}
						
						Log.d("sendConfirm", " seqid:["+ confirmSeqid + "] send successful.");
						String millisTime = msg.getTimeMillisecond();
						EmChatHistoryDbAdapter.getInstance().upDatechatHistoryMillisTime(confirmSeqid, millisTime, key, confirmDate);
						sendConfirm.remove(confirmSeqid);
						
						if (cfm.reSend == 1) {
							String jid = cfm.jid;
							// Discussions look up their chat by gid; when no chat is cached, the
							// CHATINFO saved in the EmConfirm is used.
							if (type == Type.discussion) {
								jid = cfm.gid;
							}
							
							EmServiceDbAdapter.getInstance().upDataChatHistoryByseqId(confirmSeqid, 0, confirmDate, key);
							CHATINFO cinfo = mapChatinfos.get(jid);
							if (cinfo == null) cinfo = cfm.info;
							if (cinfo != null) for(EmChatInterface ci:cinfo.ChatInterfaceList){
								try {
									if(type == Type.groupchat || type==Type.discussion){
										ci.HandleChatConfirm(confirmSeqid, 0,
												confirmDate,cfm.gid);
									}else if(type == Type.chat){
										ci.HandleChatConfirm(confirmSeqid, 0,
												confirmDate,cfm.jid);
									}

								} catch (RemoteException e) {
								}
							}
						}
					}
				}
			}

			// Bodies carrying the custom picture marker are not shown.
			if(bdy!= null && bdy.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")){
				return;
			}
			
			// A seq id seen before ends processing here; a new one is recorded and acknowledged.
			if(msg.getSeqId() != null && msg.getSeqId().length() > 0){
				if(confirmList.contains(msg.getSeqId())) return;
				else confirmList.add(msg.getSeqId());
				//reply
				Message emmsg2 = new Message();
				emmsg2.setType(Type.chat);
				emmsg2.setConfirmMsg(true);
				emmsg2.setSeqId(msg.getSeqId());
				emmsg2.setTo("chat.example");
				emmsg2.setFrom(getUserJid() + "/android");
				conn.sendPacket(emmsg2);
			}

			String guid = msg.getGuid();
			
			// An unknown discussion guid is fetched synchronously on this thread before the
			// message is handled.
			if(guid != null &&!discussguids.contains(guid)){
			
				EMDiscuss o = getDiscussDetailSync(guid);
				
				if(o!=null){
					if(EMDiscuss.DiscussInfoType.DETAIL.equals(o.getEmDiscussType())){
					
						EMDiscuss.Item item = o.itemList.get(0);
						EmDiscussItem eitem = new EmDiscussItem();
						eitem.creatorJid = item.getCreatorJid();
						eitem.creatorNick = item.getCreatorNick();
						eitem.topic = item.getTopic();
						eitem.createtime = item.getCreatetime();
						eitem.guid = item.getGuid();
						eitem.jointime = item.getJointime();
						eitem.lastmsgtime = item.getLastmsgtime();
						eitem.recvflag = item.getRecvflag();
						eitem.usernum = item.getUsernum();
						eitem.version = item.getVersion();
						
						EmServiceDbAdapter.getInstance(EmNetManager.context).addDiscussInfo(item);
						discussguids.add(item.getGuid());
						mapDiscuss.put(item.getGuid(), eitem);
						
						for(EMDiscussInterface i: discussInterfaceList){
							try {
								i.addDiscussListOneByOne(item.getGuid(), item.getUsernum(), item.getVersion(), item.getTopic(), item.getRecvflag(), item.getJointime(),
										item.getCreatorJid(), item.getCreatorNick(), item.getCreatetime(),item.getLastmsgtime());
							} catch (RemoteException e) {
							}
						}
					}
				}
			}
			
			if(msg.getBody() == null) return;
			EmMessage emmsg = new EmMessage();
			emmsg.to = (msg.getTo());
			emmsg.seqid = (msg.getSeqId());
			emmsg.subject = (msg.getSubject());
			emmsg.title = msg.title;
			if(emmsg.title != null && !(emmsg.title.equals(""))) emmsg.title = EmChatContent.convertXmlStr(emmsg.title);
			emmsg.name = (msg.getNickName());
			emmsg.seqid = msg.getSeqId();
			emmsg.from = (msg.getFrom());
			emmsg.time = msg.time;
			emmsg.src_mobile = msg.src_mobile;
			emmsg.msgtype = msg.getType().ordinal();
			emmsg.setAtInfo(msg.getAtInfoString());
			emmsg.guid = msg.getGuid();
			emmsg.date = msg.getDate();
			emmsg.body = msg.getBody();
			emmsg.fromnick = msg.getFromnick();
			emmsg.picserver = msg.getpicserver();
			emmsg.setFidString(msg.getFileid());
			emmsg.setUacString(msg.getUac());
			emmsg.setFileLen(msg.getAudio_length());
			emmsg.setPort(msg.getFileport());
			emmsg.setAudioIsRead(0);
			emmsg.callType = msg.getCallType();
			emmsg.setWithdraw(msg.isWithdraw());
			emmsg.setComment(msg.getComment());
			emmsg.setInviteJid(msg.getInviteJid());
			emmsg.setInviteName(msg.getInviteName());
			emmsg.setInviteStatus(msg.getInviteStatus());
			emmsg.setTimeMillisecond(msg.getTimeMillisecond());
			// yunapp becomes chat type with callType yunapp, call records take the localized body,
			// and friend messages show their comment.
			if(msg.getType() == Type.yunapp){
				emmsg.callType = "yunapp";
			}else if(msg.getType() == Type.call){
				emmsg.callType = msg.getType().toString();
				emmsg.body = bdy;
			}else if(msg.getType() == Type.friend){
				emmsg.callType = msg.getType().toString();
				emmsg.body = msg.getComment();
			}
			if(msg.getType()==Type.yunapp) {
				emmsg.appid = msg.getAppid();
				emmsg.callType = "yunapp";
				emmsg.msgtype = Message.Type.chat.ordinal();
				emmsg.apppw = msg.getApppw();
				emmsg.setUacString(msg.getUac());
				emmsg.echodataBody = msg.getEchodataBody();
				emmsg.yunappurl = msg.getUrl();
				emmsg.domain = msg.getDomain();
				
				if (null != msg.buttonList && msg.buttonList.size() > 0) {
					emmsg.hasButton = 1;

					List<EmCompanyAppButton> mList = new ArrayList<EmCompanyAppButton>();
					// 顺序颠倒
					for (int k = msg.buttonList.size() - 1; k >= 0; k--) {
						EmButton item = msg.buttonList.get(k);

						EmCompanyAppButton btnItem = new EmCompanyAppButton();
						btnItem.buttonId = item.id;
						btnItem.buttonName = item.name;
						btnItem.buttonOutstand = item.outstand;
						btnItem.optype = item.optype;
						btnItem.opdata = item.opdata;
						btnItem.url = item.url;
						btnItem.uac = item.uac;
						btnItem.errurl = item.errurl;
						btnItem.param = item.param;
						btnItem.cmd = item.cmd;
						mList.add(btnItem);
					}
					EmServiceDbAdapter.getInstance().saveSaasAppButtonList(msg.getSeqId(), msg.getFrom(), mList);
				}
			}
			
			if(emmsg.body == null ) return;
			
			// Vibration and sound only for incoming messages that are not calls, following the
			// user's settings and the ringer mode.
			if(msg.getType()!=Type.call&&!msg.getFrom().contains(uname)){
				AudioManager audioManager = (AudioManager)EmNetManager.context.getSystemService(Context.AUDIO_SERVICE);
				int vol = audioManager.getRingerMode();
				
				if(EmServiceSetting.getInstance().getMsgShake()){
					EmServiceFunction.Vibrate();
				}
				if(EmServiceSetting.getInstance().getMsgVoice() && vol != AudioManager.RINGER_MODE_SILENT){
					EmServiceFunction.playMsgVoice();
				}
			}

			String curFrom = msg.getFrom();
		
			String fromnick = emmsg.fromnick;
			at = xstr2.indexOf("/");
			if(at != -1){
				fromJid = xstr2.substring(0, at);
			}
			
			// The session list and notifications are updated for messages with no subject, OA
			// push, the group marker, or SMS not coming from the chat service itself.
			if(TextUtils.isEmpty(emmsg.getSubject()) || emmsg.getSubject().equals("IM/OAPUSH") || emmsg.getSubject().equals("GLOOX2008/GROUP/FORGROUP/") || (emmsg.getSubject().equals("IM/SMS") && !curFrom.equals("chat.example"))){
			
				CHATITEM chatitem = new CHATITEM();
				// 0: sent by the current user, 1: received
				chatitem.role = 1;
				if (msg.getFrom().contains(uname)){
					chatitem.role = 0;
				}
				
				String date = emmsg.date;
				chatitem.picserver = emmsg.picserver;
				int type = emmsg.msgtype;
				String callTyped = emmsg.callType;
				
				at = xstr2.indexOf("/");
				if(at != -1){
					fromJid = xstr2.substring(0, at);
				}
				
				String msgBody = emmsg.body;
				
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = null;
				Calendar c = Calendar.getInstance();
				if(date != null){
					try {
						d = sdf.parse(date);
						c.setTime(d);
					} catch (Exception e) {
					}
				}
				
				String sessionname = null;
				String curtime = EmChatContent.getCurrentShowTime(null, c, true);

				/**
				 * groupmsg judgement
				 */
				if(Type.groupchat.ordinal() == type){
				
					String [] jidParts = fromJid.split("@");
					String [] ts = (jidParts.length > 1 ? jidParts[1] : "").split("\\.");
					StringBuilder sb = new StringBuilder();
					sb.append(xstr2.substring(at + 1,xstr2.length()));
					String s_tmp = sb.toString();
					
					String[] names = s_tmp.split("::");
					
					chatitem.chatjid = names[names.length > 1 ? 1 : 0]+ "@" + "chat.example";
				
					if(ts[0].equals("group")){
						String []t = fromJid.split("@");
						chatitem.jid = t[0];
						
						// An unknown group triggers a config request. The member name comes from
						// the roster, then fromnick, then a fixed fallback label.
						EmGroupInfo g = mapGroup.get(t[0]);
						if(g == null) getGroupConfig(t[0]);
						
						if(chatitem.name == null){
							Item rosterItem= mapRoster.get(chatitem.chatjid);
							if(rosterItem != null){
								chatitem.name = rosterItem.getName();
							}else{
								if(fromnick!=null&&fromnick.length()!=0){
									chatitem.name = fromnick;
								}else{
									chatitem.name = "外域联系人";
								}
							}
						}
						sessionname = msg.getSessionName();
					}else if(ts[0].equals("conference")){
						chatitem.jid = fromJid;
						chatitem.name = names[0];
						sessionname = context.getString(R.string.conference).toString();
					}
				
					// Mentions of this user by someone else are recorded for the group.
					if(!TextUtils.isEmpty(msg.getAtInfoString()) && msg.getAtInfoString().contains(uname) && !msg.getFrom().contains(uname)){
							EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(chatitem.jid,msg.getSeqId(),chatitem.chatjid,msg.getAtInfoString(),msg.getTimeMillisecond());
					}
				}else if(Type.discussion.ordinal() == type){
					
					EmDiscussItem item = mapDiscuss.get(guid);
					// A discussion's session is keyed by its guid, as a group's is by its id.
					chatitem.jid = guid;

					// Without a cached discussion item only the session name is set, and
					// chatitem.type stays unset.
					if(item!=null){
						sessionname = item.getTopic();
						chatitem.type = RECORDTYPE.DISCUSS;
						chatitem.guid = guid;

						if(chatitem.name == null){
							if(fromnick!=null&&fromnick.length()!=0){
								chatitem.name = fromnick;
							}else{ 
								Item rosterItem= mapRoster.get(fromJid);
								if(rosterItem != null){
									chatitem.name = rosterItem.getName();
								}else{
									chatitem.name = "未知讨论组成员";
								}
							}
						}
					}else{
						sessionname = msg.getSessionName();
					}

					if(!TextUtils.isEmpty(msg.getAtInfoString()) && msg.getAtInfoString().contains(uname) && !msg.getFrom().contains(uname)){
							EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(msg.getGuid(),msg.getSeqId(),msg.getFrom().split("/")[0],msg.getAtInfoString(),msg.getTimeMillisecond());
					}
				}else {
					// One-to-one: for own messages, as synced from another device, the peer is the
					// to address, and its roster name is used as the display name.
					chatitem.chatjid = fromJid;
					chatitem.jid = fromJid;
					
					if(msg.getFrom().contains(uname)){
						chatitem.chatjid = xstr;
						chatitem.jid = xstr;
						Item rosterItem = mapRoster.get(xstr);
						if(rosterItem != null && !TextUtils.isEmpty(rosterItem.getName())){
							fromnick = rosterItem.getName();
						}else fromnick = xstr;
					}
					
					chatitem.setUacString(msg.getUac());
					
					if(fromnick!=null&&fromnick.length()>0){
						sessionname = fromnick;
					}else{
						Item rosterItem = mapRoster.get(fromJid);
						if(rosterItem!=null){
							sessionname = rosterItem.getName();
						}else{
							sessionname = fromJid;
						}
					}
					
				}
					
				// The same lock is taken by deleteSessionItem, deleteSessionOld and
				// addOrUpdateSession.
				synchronized(itemsseesion){
					List<CHATITEM> items = null;
					HashMap<String, Object> sessionitem = null;
					String guidSession = null;
					boolean found = false;
					
					// A session matches by guid first, then by its jid against the message's jid
					// or guid.
					for(int i=0;i<itemsseesion.size();i++){
						sessionitem = itemsseesion.get(i);
						guidSession = (String) sessionitem.get("guid");
						if(guidSession!= null && !"".equals(guidSession) && guidSession.equals(chatitem.guid)){
							items = (List<CHATITEM>) sessionitem.get("chatitems");
							sessionitem.put("jid", chatitem.guid);
							found = true;
							break;
						}
						String ff = (String) sessionitem.get("jid");
						if(ff != null && (ff.equals(chatitem.jid) || ff.equals(chatitem.guid))){
							items = (List<CHATITEM>) sessionitem.get("chatitems");
							found = true;
							break;
						}
					}
					if(!found) sessionitem = null;
					
					// Existing session: append the item, trimming to the last 50, bump unread for
					// incoming messages that are not calls, and refresh the preview fields.
					if(items != null){

						chatitem.c = c;
						chatitem.type = (RECORDTYPE) sessionitem.get("chattype");
						
						while(items.size()>=50){
							items.remove(0);
						}

						items.add(chatitem);

						int msgnum = EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount((String) sessionitem.get("jid"));
						if(msg.getType()!=Type.call&&!msg.getFrom().contains(uname)){
							sessionitem.put("msgnum", ++msgnum);
							if(msgnum == 1)newsession++;
						}
						String sessionContent = null;
						String sessionTitle  = null;
						String content = EmChatContent.getChatContent(EmChatContent.convertXmlStr(msgBody), true);
						if(type == Type.groupchat.ordinal() || type == Type.discussion.ordinal()){
							sessionContent = String.format("%s: %s", chatitem.name ,content);
							if (emmsg.getFrom().contains(uname)){
								sessionContent = String.format("%s", content);
							}
						}else{  
							sessionContent = String.format("%s", content);
							if (callTyped != null && callTyped.equals("yunapp") && emmsg.getTitle() != null) {
								sessionTitle = String.format("%s", emmsg.getTitle());
							}
						}
						
						chatitem.msg = msgBody;
						sessionitem.put("sessioncontent", sessionContent);
						sessionitem.put("sessionTitle", sessionTitle);
						sessionitem.put("date", curtime);
						sessionitem.put("picserver", emmsg.picserver);
						sessionitem.put("realdate", date);
		                sessionitem.put("chatjid",chatitem.chatjid);
		                sessionitem.put("role", chatitem.role);
		                sessionitem.put("jid", guidSession == null?chatitem.jid:guidSession);
		                sessionitem.put("guid", chatitem.guid);
		                sessionitem.put("Date",d);
		                sessionitem.put("calltype", msg.getCallType());
		                if(msg.getType() == Type.yunapp){
		                	sessionitem.put("calltype", "yunapp");
		                }
					}else{

						// No usable list: a new map, or the matched map that lacked chatitems,
						// gets a first preview with msgnum 1; only a new map is added to the list.
						boolean newitem = sessionitem == null;
						if(sessionitem == null) sessionitem = new HashMap<String,Object>();
						sessionitem.put("chatjid", chatitem.chatjid);
						sessionitem.put("date", curtime);
						sessionitem.put("init", true);
						sessionitem.put("picserver", emmsg.picserver);
						if(Type.call.ordinal() == type || Type.chat.ordinal() == type || Type.headline.ordinal() == type || Type.yunapp.ordinal() == type||Type.friend.ordinal()==type){

							// Headline messages are all filed under one notification session.
							if(Type.headline.ordinal() == type) sessionJid = "notify#mail.example@chat.example";
							if(TextUtils.isEmpty(sessionJid)){
								if(at != -1){
									sessionJid = xstr2.substring(0, at);
								}else{
									sessionJid = xstr2;
								}
							}
							
							String chatJid = sessionJid;
							
							if(msg.getFrom().contains(uname)) chatJid = msg.getTo();
							
							Item rosterItem= mapRoster.get(chatJid);

							chatitem.type = RECORDTYPE.PERSON;
							if(rosterItem != null) sessionitem.put("sessionname", rosterItem.getName());
							else {
								if(fromJid.equals("notify#mail.example@chat.example")) sessionitem.put("sessionname", "企业通知");
								else sessionitem.put("sessionname", (fromnick!=null&&fromnick.length() > 0)?fromnick:"外域联系人");
							}
						}else if(Type.discussion.ordinal() == type){
							
							EmDiscussItem item = mapDiscuss.get(guid);

							if(item!=null){
								chatitem.type = RECORDTYPE.DISCUSS;
								sessionitem.put("sessionname",item.getTopic());
								sessionitem.put("guid", guid);
								sessionitem.put("jid",guid);
								sessionitem.put("type", "discussion");
							}				
						}
						else{ 
							String [] jidParts = fromJid.split("@");
							String [] ts = (jidParts.length > 1 ? jidParts[1] : "").split("\\.");
							if(ts[0].equals("group")){
								chatitem.type = RECORDTYPE.GROUP;
								sessionitem.put("sessionname", msg.getSessionName());
							}else if(ts[0].equals("conference")){
								chatitem.type = RECORDTYPE.MULT;
								sessionitem.put("sessionname", context.getString(R.string.conference).toString());
							}
						}
						sessionitem.put("picserver", emmsg.picserver);
						sessionitem.put("jid", chatitem.jid);
					
						String sessionContent = null;
						String content = EmChatContent.getChatContent(EmChatContent.convertXmlStr(msgBody), true);
						if(type == Type.groupchat.ordinal() || type == Type.discussion.ordinal()){
							sessionContent = String.format("%s: %s", chatitem.name ,content);
						}else{
							sessionContent = String.format("%s", content);
						}
						sessionitem.put("chattype", chatitem.type);
						if (callTyped != null && callTyped.equals("yunapp") && emmsg.getTitle() != null) {
							sessionitem.put("sessionTitle", emmsg.getTitle());
						}
						sessionitem.put("sessioncontent", sessionContent);
						
						sessionitem.put("msgnum", 1);
						newsession++;
						sessionitem.put("realdate", date);
		                sessionitem.put("role", chatitem.role);
						
						chatitem.c = c;
						chatitem.msg = msgBody;
						items = new ArrayList<CHATITEM>();
						items.add(chatitem);
						sessionitem.put("chatitems", items);
						sessionitem.put("Date",d);
		                sessionitem.put("calltype", msg.getType().toString());
						if(newitem) itemsseesion.add(sessionitem);
					}

					// After sorting, a list longer than 50 drops its last entry both from memory
					// and from the database.
					SessionCompare comparator  = new SessionCompare();
					Collections.sort(itemsseesion,comparator);
					if(itemsseesion.size()>50){
						String jid = (String) itemsseesion.get(itemsseesion.size()-1).get("jid");
						EmServiceDbAdapter.getInstance().deleteSessionItem(jid);
						itemsseesion.remove(itemsseesion.size()-1);
					}
				    sessionitem.put("type",0);	
				    EmChatHistoryDbAdapter.getInstance().updateSessionItem(sessionitem);
				}
				
				// System notifications only when the app is in the background and the message is
				// not a call; counts build up per sender until clearnotify.
				if(!isAppOnForeground() && msg.getType()!=Type.call){
				NOTIFICATION_INFO n = mapNotify.get(fromJid);
				if(n == null){
					n = new NOTIFICATION_INFO();
				
					n.jid = fromJid;
					if("audio".equals(emmsg.callType)){
						n.content = context.getString(R.string.msg_type_audio);
					}else{
						n.content = EmChatContent.getChatContent(EmChatContent.convertXmlStr(msgBody), true);
					}
					
					n.notifycode = notifycode;
					n.msgnum = 1;
				}else{
					if("audio".equals(emmsg.callType)){
						n.content = context.getString(R.string.msg_type_audio);
					}else{
						n.content = EmChatContent.getChatContent(EmChatContent.convertXmlStr(msgBody), true);
					}
					n.msgnum++;
				}
				n.member = chatitem.name;
				n.chattype = chatitem.type;
				n.name = sessionname;
				
				// Discussion notifications use the guid and topic; group and multi-user ones use
				// the local part of the sender.
				if(n.chattype == RECORDTYPE.DISCUSS){
					n.jid = guid;
					EmDiscussItem item = mapDiscuss.get(guid);
					if(item !=null)
						n.name = item.topic;
				}else if(n.chattype != RECORDTYPE.PERSON){
					n.jid  = fromJid.split("@")[0];
				}
				
				mapNotify.put(fromJid, n);
				if(EmServiceSetting.getInstance().getMsgPush()){
					AddNotification(n, emmsg);
					}
				}
			}
			// Every chat-like message reaches the database handler, even when the session list was
			// not updated.
			EmServiceDbAdapter.getInstance().impl.HandleChatMessage(emmsg);
			// For own chat messages the peer's chat is used; if none is cached under the peer, the
			// sender's bare jid is used instead.
			if(msg.getType() == Type.chat && msg.getFrom().contains(uname)){
				fromJid = xstr.split("/")[0];
				String key = guid;
				if(guid == null) key = fromJid;
				if(mapChatinfos.get(key) == null){
				    fromJid = msg.getFrom().split("/")[0];
				}
			}
			// Discussion messages go to the chat cached under their guid.
			CHATINFO chatinfo = mapChatinfos.get(guid != null? guid:fromJid);
			if(chatinfo != null) for(EmChatInterface i:chatinfo.ChatInterfaceList){
				
				if((xstr3 == null || (xstr3.equals("") || xstr3.equals("GLOOX2008/GROUP/FORGROUP/"))) && i != null ){
					try {
						i.HandleChatMessage(emmsg);
					} catch (RemoteException e) {
					}
				}
			}
			return;
		}
		// Group info notices: group end goes to the group callbacks, name and notice changes to
		// the group's own callback and to the group-state callbacks.
		if (xstr3 != null && xstr3.equals("GROUP/INFO")) {// group end
			if (msg.getGroupEnd()) {
				String[] groupVjid = msg.getFrom().split("@");
					for(EMGroupInterface interface2:groupinterfacelist){
						try {
							interface2.DoEnd(groupVjid[0]);
						} catch (RemoteException e) {

						}
					}

			} else if (msg.getGroupHasNewName()) {

				String[] groupVjid = msg.getFrom().split("@");
					EmGroupStateInterface intf = mapTicked.get(groupVjid[0]);
					if(intf!=null){
					
						try {
							intf.ChangeGroupName(groupVjid[0], msg.getGroupNewName());
						} catch (RemoteException e) {

						}
					}
					
				// The session name in the database is updated once per group-state callback.
				for(EmGroupStateInterface interface2:groupStatefacelist){
					if(interface2!=null){
						try {
							EmServiceDbAdapter.getInstance().updateSessionItemName(groupVjid[0], msg.getGroupNewName());
							interface2.ChangeGroupName(groupVjid[0], msg.getGroupNewName());
						} catch (RemoteException e) {

						}
					}
				}

			} else if (msg.getGroupHasNewPublic()) {

				String[] groupVjid = msg.getFrom().split("@");
				
					// Notice changes go to the group's own callback when registered, else to every
					// group-state callback.
					EmGroupStateInterface intf = mapTicked.get(groupVjid[0]);
					if(intf!=null){
						try {
							intf.ChangeGroupPublic(groupVjid[0],
									msg.getGroupNewPublic());
						} catch (RemoteException e) {

						}
					}else{
						if(this.groupStatefacelist.size() > 0){
							for(EmGroupStateInterface interface2:groupStatefacelist){
								if(interface2!=null){
									try {
										interface2.ChangeGroupPublic(groupVjid[0],
												msg.getGroupNewPublic());
									} catch (RemoteException e) {

									}
								}
							}
						}
					}

			}
			return;
		}

		if (xstr3 != null && xstr3.equals("GROUP/USER")) {// name card changed
			// Nickname changes without a jid or name are ignored.
			if (msg.getNickJid() == null || msg.getNickName() == null) {
				return;
			}
			String[] groupVjid = xstr2.split("@");
			for (EmGroupStateInterface mjr : this.groupStatefacelist) {
				if(mjr!=null){
					try {
						mjr.ChangeNickName(groupVjid[0], msg.getNickJid(),
								msg.getNickName());
					} catch (RemoteException e) {

					}
				}
			}
			return;
		}

		if (xstr3 != null && xstr3.equals("GROUP/JOIN")) {// new user join
			// group
			String[] groupVjid = msg.getFrom().split("@");
			// Joins and leaves go to every group-state callback, and also to the group's own
			// callback unless it is the default one, which was already told.
			if("subscribed".equals(msg.getGroupAction())){
				for (EmGroupStateInterface mjr : this.groupStatefacelist) {
					if(mjr!=null){
						try {
							mjr.NewMemberJoinGroup(groupVjid[0], msg.getNickJid(),
									msg.getNickName(), msg.getMemberRole());
						} catch (RemoteException e) {

						}
					}
				}
				EmGroupStateInterface intf = mapTicked.get(groupVjid[0]);
				if(intf!=null&&intf!=defaultgroupstateinterface){
					try {
						intf.NewMemberJoinGroup(groupVjid[0],
								msg.getNickJid(), msg.getNickName(),
								msg.getMemberRole());
					} catch (RemoteException e) {

					}
				}
			}else if("unsubscribed".equals(msg.getGroupAction())){
				for (EmGroupStateInterface mjr : this.groupStatefacelist) {
					if(mjr!=null){
						try {
							mjr.MemberLeaveGroup(groupVjid[0], msg.getNickJid());
						} catch (RemoteException e) {

						}
					}
				}
				EmGroupStateInterface intf = mapTicked.get(groupVjid[0]);
				if(intf!=null&&intf!=defaultgroupstateinterface){
					try {
						intf.MemberLeaveGroup(groupVjid[0], msg.getNickJid());
					} catch (RemoteException e) {

					}
				}			
			}

			return;
		}

		// Stores the body in the shared set of custom picture ids.
		if (xstr3 != null && xstr3.equals("GLOOX2008/IM/HAVECUSTOMPIC/")) {
			EmChatContent.guids.add(msg.getBody());
			return;
		}
		/*
		 * sms 消息处理
		 */
		if (xstr3 != null && xstr3.equals("IM/SMS")) {
			// Delivery reports are ignored. The sender number is matched to a contact through the
			// roster table, then the main activity's number map; a match turns the SMS into a chat
			// message from that contact, otherwise it goes to the SMS callbacks.
			if (msg.report != null) {
				return;
			}
			if(msg.getSeqId() != null && msg.getSeqId().length() > 0){
				if(confirmList.contains(msg.getSeqId())) return;
				else confirmList.add(msg.getSeqId());
				//reply
				Message emmsg2 = new Message();
				emmsg2.setType(Type.chat);
				emmsg2.setConfirmMsg(true);
				emmsg2.setSeqId(msg.getSeqId());
				emmsg2.setTo("chat.example");
				emmsg2.setFrom(getUserJid() + "/android");
				if(conn != null) conn.sendPacket(emmsg2);
			}

			String realjid = EmServiceDbAdapter.getInstance().getRosterItemJidbyMobile(msg.src_mobile);
			
			if(realjid==null||!"IM/SMS".equals(msg.getSubject())){
				realjid = EmMainActivity.mapMobileNumber.get(msg.src_mobile);
			}

			if(realjid!=null){
				msg.setFrom(realjid+"/GLOOX2008");
				msg.setType(Type.chat);
				
				EmMessage emmsg = new EmMessage();
				emmsg.to = (msg.getTo());
				emmsg.seqid = (msg.getSeqId());
				emmsg.subject = (msg.getSubject());
				emmsg.title = msg.title;
				
				emmsg.setAtInfo(msg.getAtInfoString());
				if(emmsg.title != null && !(emmsg.title.equals(""))) emmsg.title = EmChatContent.convertXmlStr(emmsg.title);
				emmsg.name = (msg.getNickName());
				emmsg.picserver = msg.getpicserver();
				emmsg.from = msg.getFrom();
				emmsg.time = msg.time;
				emmsg.src_mobile = msg.src_mobile;
				emmsg.msgtype = msg.getType().ordinal();
				emmsg.guid = msg.getGuid();
				emmsg.date = msg.getDate();
				emmsg.body = msg.getBody();
				emmsg.msgtype = msg.getType().ordinal();
				emmsg.setAudioIsRead(0);
				emmsg.setFidString(msg.getFileid());
				emmsg.setUacString(msg.getUac());
				emmsg.setFileLen(msg.getAudio_length());
				emmsg.setPort(msg.getFileport());
				emmsg.setCallType(msg.getCallType());
				emmsg.setTimeMillisecond(msg.getTimeMillisecond());
				if(msg.getType() == Type.yunapp){
					emmsg.setCallType("yunapp");
				}

				AudioManager audioManager = (AudioManager)EmNetManager.context.getSystemService(Context.AUDIO_SERVICE);
				int vol = audioManager.getRingerMode();
				
				if(EmServiceSetting.getInstance().getMsgShake()){
					EmServiceFunction.Vibrate();
				}
				if(EmServiceSetting.getInstance().getMsgVoice() && vol != AudioManager.RINGER_MODE_SILENT){
					EmServiceFunction.playMsgVoice();
				}

				EmServiceDbAdapter.getInstance().impl.HandleChatMessage(emmsg);
				CHATINFO chatinfo = mapChatinfos.get(realjid);
				if (chatinfo != null) for (EmChatInterface mjr : chatinfo.ChatInterfaceList) {
					try {
						mjr.HandleChatMessage(emmsg);
					} catch (RemoteException e) {

					}
				}			
			}else{

			EmMessage emmsg = new EmMessage();
			emmsg.to = (msg.getTo());
			emmsg.seqid = (msg.getSeqId());
			emmsg.subject = (msg.getSubject());
			emmsg.title = msg.title;
			emmsg.setAtInfo(msg.getAtInfoString());
			if(emmsg.title != null && !(emmsg.title.equals(""))) emmsg.title = EmChatContent.convertXmlStr(emmsg.title);
			emmsg.name = (msg.getNickName());
			emmsg.seqid = msg.getSeqId();
			emmsg.from = msg.getFrom();
			emmsg.time = msg.time;
			emmsg.src_mobile = msg.src_mobile;
			emmsg.msgtype = msg.getType().ordinal();
			emmsg.guid = msg.getGuid();
			emmsg.date = msg.getDate();
			emmsg.body = msg.getBody();
			emmsg.fromnick = msg.getFromnick();
			emmsg.setTimeMillisecond(msg.getTimeMillisecond());

			AudioManager audioManager = (AudioManager)EmNetManager.context.getSystemService(Context.AUDIO_SERVICE);
			int vol = audioManager.getRingerMode();
			
			if(EmServiceSetting.getInstance().getMsgShake()){
				EmServiceFunction.Vibrate();
			}
			if(EmServiceSetting.getInstance().getMsgVoice() && vol != AudioManager.RINGER_MODE_SILENT){
				EmServiceFunction.playMsgVoice();
			}

			for (EmSmsChatInterface intf : SmsChatInterfaceList) {
				try {
					intf.HandleChatMessage(emmsg);
				} catch (RemoteException e) {

				}
			}
			}
		
			return;
		}
		/*
		 * OApush 消息处理
		 */
		if (xstr3 != null && xstr3.equals("IM/OAPUSH")) {

			// Acknowledged with a headline-type confirm. Delivered to the notification session's
			// chat when one is open, else to the sender's chat.
			if (msg.report != null) {
				return;
			}
			if(msg.getSeqId() != null && msg.getSeqId().length() > 0){
				if(confirmList.contains(msg.getSeqId())) return;
				else confirmList.add(msg.getSeqId());
				//reply
				Message emmsg2 = new Message();
				emmsg2.setType(Type.headline);
				emmsg2.setConfirmMsg(true);
				emmsg2.setSeqId(msg.getSeqId());
				emmsg2.setTo("chat.example");
				emmsg2.setFrom(getUserJid() + "/android");
				if(conn != null) conn.sendPacket(emmsg2);
			}
			EmMessage emmsg = new EmMessage();
			emmsg.to = (msg.getTo());
			emmsg.seqid = (msg.getSeqId());
			emmsg.subject = (msg.getSubject());
			emmsg.title = msg.title;
			emmsg.setAtInfo(msg.getAtInfoString());
			if(emmsg.title != null && !(emmsg.title.equals(""))) emmsg.title = EmChatContent.convertXmlStr(emmsg.title);
			emmsg.name = (msg.getNickName());
			emmsg.seqid = msg.getSeqId();
			emmsg.from = msg.getFrom();
			emmsg.time = msg.time;
			emmsg.src_mobile = msg.src_mobile;
			emmsg.msgtype = msg.getType().ordinal();
			emmsg.setSender( msg.getSender());
			emmsg.setOaname(msg.getOaname());
			emmsg.setOaurl(msg.getOaurl());
			emmsg.guid = msg.getGuid();
			emmsg.date = msg.getDate();
			emmsg.body = msg.getBody();
			emmsg.fromnick = msg.getFromnick();
			emmsg.setTimeMillisecond(msg.getTimeMillisecond());
			
			AudioManager audioManager = (AudioManager)EmNetManager.context.getSystemService(Context.AUDIO_SERVICE);
			int vol = audioManager.getRingerMode();
			
			if(EmServiceSetting.getInstance().getMsgShake()){
				EmServiceFunction.Vibrate();
			}
			if(EmServiceSetting.getInstance().getMsgVoice() && vol != AudioManager.RINGER_MODE_SILENT){
				EmServiceFunction.playMsgVoice();
			}
			
			EmServiceDbAdapter.getInstance().impl.HandleChatMessage(emmsg);
			if (mapChatinfos.get("notify#mail.example@chat.example") != null) {
				for (EmChatInterface mjr : mapChatinfos.get("notify#mail.example@chat.example").ChatInterfaceList) {
					if (mjr != null) {
						try {
							mjr.HandleChatMessage(emmsg);
						} catch (RemoteException e) {

						}
					}
				}
			} else {
				String peerName = msg.getFrom();

				if (at != -1) {
					peerName = peerName.substring(0, at);
				}
				CHATINFO chatinfo = mapChatinfos.get(peerName);
				if (chatinfo != null) for (EmChatInterface mjr : chatinfo.ChatInterfaceList) {
					if (mjr != null) {
						try {
							mjr.HandleChatMessage(emmsg);
						} catch (RemoteException e) {

						}
					}
				}
			}
			return;
		}
		// Push mail raises a background notification per sender, tells the mail callback, and
		// plays mail sound or vibration by the mail settings.
		if (msg.getPushMail()) {
			String jid = msg.getMailFrom();
			if (!isAppOnForeground()) {
				NOTIFICATION_MAIL n = mapMailNotify.get(jid);
				if (n == null) {
					n = new NOTIFICATION_MAIL();
					Item rosterItem = mapRoster.get(jid.replace('@', '#') + "@chat.example");
					n.fromname = (rosterItem!=null?rosterItem.getName():jid);
					n.subject = xstr3;
					n.mailcount = 1;
					n.notifycode = mailnotifycode;

				} else {
					n.subject = xstr3;
					n.mailcount++;
				}

					mapMailNotify.put(jid, n);
					
					if(EmServiceSetting.getInstance().getMailPush()){
						AddNotification(n);
					}
			}
			if (mailinterface != null) {

					try {
						mailinterface.HandlePushMail(xstr3, jid);
					} catch (RemoteException e) {

					}
				}
				
			AudioManager audioManager = (AudioManager)EmNetManager.context.getSystemService(Context.AUDIO_SERVICE);
			int vol = audioManager.getRingerMode();
			if(EmServiceSetting.getInstance().getMailShake()){
				EmServiceFunction.Vibrate();
			}
			if(EmServiceSetting.getInstance().getMailVoice() && vol != AudioManager.RINGER_MODE_SILENT){
				EmServiceFunction.playMailVoice();
			}
			return;
		}
	}

    public void saveMessage(org.jivesoftware.smack.packet.Message message) {
        // Stores a synced message much as processMessage does, but without confirmations, sounds,
        // session-list updates or notifications; only friend requests are acknowledged, and
        // unknown discussion guids are fetched on a background thread.
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.friend
                && message.getInviteStatus().equals("deal")) {
            org.jivesoftware.smack.packet.Message msgnotify = new org.jivesoftware.smack.packet.Message();
            msgnotify.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            msgnotify.setConfirmMsg(true);
            msgnotify.setSeqId(message.getSeqId());
            msgnotify.setTo("server.example");
            msgnotify.setFrom(getUserJid()+ "/android");
            if (conn != null) {
                conn.sendPacket(msgnotify);
            }
            EmMessage mymsg = new EmMessage();
            mymsg.setInviteJid(message.getInviteJid());
            mymsg.setInviteName(message.getInviteName());
            mymsg.setInviteStatus(message.getInviteStatus());
            mymsg.setTimeMillisecond(message.getTimeMillisecond());
            mymsg.setComment(message.getComment());
            mymsg.seqid = message.getSeqId();
            mymsg.setAtInfo(message.getAtInfoString());
            String user = getConnection().getUser();
            String jid = null;
            int index = user.indexOf("/");
            if (index > 0) {
                jid = user.substring(0, index);
            } else {
                jid = user;
            }
            EmServiceDbAdapter.getInstance().insertAddFriendMsg(jid, mymsg);
            return;

        }

        String from = message.getFrom();
        String subject = message.getSubject();
        int index = from.indexOf("/");
        // The "/android" resource is added to any sender lacking one, except OA push.
        if (!"IM/OAPUSH".equals(subject)) {
            if (index == -1) {
                message.setFrom(from + "/" + "android");
            }
        }
        // Chat-like messages are stored as chat content; everything else is a group notification, SMS or push
        if (message.getType()==org.jivesoftware.smack.packet.Message.Type.discussion||
                message.getType()==org.jivesoftware.smack.packet.Message.Type.yunapp||
                message.getType()==org.jivesoftware.smack.packet.Message.Type.friend
                || ((index != -1 || message.getType()==org.jivesoftware.smack.packet.Message.Type.chat
                        ||message.getType()==org.jivesoftware.smack.packet.Message.Type.groupchat)
                && (TextUtils.isEmpty(subject) || "GLOOX2008/GROUP/FORGROUP/"
                .equals(subject)))) {
            if (index == -1) {
                message.setFrom(from + "/" + "android");
            }
            String body = message.getBody();
            if (message.getType() == org.jivesoftware.smack.packet.Message.Type.call) {
                String callState = message.getCallState();
                String callDuration = message.getCallDuration();
                String freeCall;
                String callCancelled;
                String callRefused;
                String callUnreachable;
                if (EmApplication.instance != null) {
                    freeCall = EmApplication.instance.getResources().getString(R.string.free_call);
                    callCancelled = EmApplication.instance.getResources().getString(R.string.free_call_cancled);
                    callRefused = EmApplication.instance.getResources().getString(R.string.free_call_refuse);
                    callUnreachable = EmApplication.instance.getResources().getString(R.string.free_call_unreachable);
                } else {
                    freeCall = "";
                    callCancelled = "";
                    callRefused = "";
                    callUnreachable = "";
                }
                if ("success".equals(callState)) {
                    // Localize the seconds/minutes/hours units of the call duration
                    body = freeCall + (callDuration != null && !callDuration.equals("")
                            ? callDuration.replace("\u79d2",
                            EmApplication.instance.getResources().getString(R.string.second))
                            .replace("\u5206", EmApplication.instance.getResources().getString(R.string.minute))
                            .replace("\u5c0f\u65f6", EmApplication.instance.getResources().getString(R.string.hours))
                            : callDuration);
                } else if ("cancel".equals(callState)) {
                    body = freeCall + callCancelled;
                } else if ("refuse".equals(callState)) {
                    body = freeCall + callRefused;
                } else if ("unreachable".equals(callState)) {
                    body = freeCall + callUnreachable;
                }
            }
            if (body != null && body.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")) {
                return;
            }
            // The detail fetch runs on a background thread, so the message below is stored without
            // waiting for it.
            final String guid2 = message.getGuid();
            if (guid2 != null
                    && !discussguids.contains(guid2)) {
                ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(
                        new Runnable() {

                            @Override
                            public void run() {
                                EMDiscuss cdf = getDiscussDetailSync(guid2);
                                if (cdf != null
                                        && EMDiscuss.DiscussInfoType.DETAIL.equals(
                                        cdf.getEmDiscussType())) {
                                    EMDiscuss.Item item = cdf.itemList.get(0);
                                    EmDiscussItem myitem = new EmDiscussItem();
                                    myitem.creatorJid = item.getCreatorJid();
                                    myitem.creatorNick = item.getCreatorNick();
                                    myitem.topic = item.getTopic();
                                    myitem.createtime = item.getCreatetime();
                                    myitem.guid = item.getGuid();
                                    myitem.jointime = item.getJointime();
                                    myitem.lastmsgtime = item.getLastmsgtime();
                                    myitem.recvflag = item.getRecvflag();
                                    myitem.usernum = item.getUsernum();
                                    myitem.version = item.getVersion();
                                    EmServiceDbAdapter.getInstance(context).addDiscussInfo(item);
                                    discussguids.add(item.getGuid());
                                    mapDiscuss.put(item.getGuid(), myitem);
                                }
                            }
                        });

            }
            // Messages without a body are not stored.
            if (message.getBody() == null) {
                return;
            }
            EmMessage mymsg = new EmMessage();
            mymsg.to = message.getTo();
            mymsg.seqid = message.getSeqId();
            mymsg.subject = message.getSubject();
            mymsg.title = message.title;
            if (!TextUtils.isEmpty(message.title)) {
                mymsg.title = EmChatContent.convertXmlStr(mymsg.title);
            }
            mymsg.name = message.getNickName();
            mymsg.seqid = message.getSeqId();
            mymsg.from = message.getFrom();
            mymsg.time = message.time;
            mymsg.src_mobile = message.src_mobile;
            mymsg.msgtype = message.getType().ordinal();
            mymsg.setAtInfo(message.getAtInfoString());
            mymsg.guid = message.getGuid();
            mymsg.date = message.getDate();
            mymsg.body = message.getBody();
            mymsg.fromnick = message.getFromnick();
            mymsg.picserver=message.getpicserver();
            mymsg.setFidString(message.getFileid());
            mymsg.setUacString(message.getUac());
            mymsg.setFileLen(message.getAudio_length());
            mymsg.setPort(message.getFileport());
            mymsg.setAudioIsRead(0);
            mymsg.callType = message.getCallType();
            mymsg.setTimeMillisecond(message.getTimeMillisecond());
            mymsg.setComment(message.getComment());
            mymsg.setInviteJid(message.getInviteJid());
            mymsg.setInviteName(message.getInviteName());
            mymsg.setInviteStatus(message.getInviteStatus());
            if (message.getType()==org.jivesoftware.smack.packet.Message.Type.yunapp) {
                mymsg.callType="yunapp";
            }else if(message.getType()==org.jivesoftware.smack.packet.Message.Type.call){
                mymsg.callType=message.getType().toString();
                mymsg.body=body;
            }else if(message.getType()==org.jivesoftware.smack.packet.Message.Type.friend) {
                mymsg.callType=message.getType().toString();
                mymsg.body=message.getComment();
            }
            if (message.getType()==org.jivesoftware.smack.packet.Message.Type.yunapp) {
                mymsg.appid = message.getAppid();
                mymsg.callType="yunapp";
                mymsg.msgtype=org.jivesoftware.smack.packet.Message.Type.chat.ordinal();
                mymsg.apppw = message.getApppw();
                mymsg.setUacString(message.getUac());
                mymsg.echodataBody = message.getEchodataBody();
                mymsg.yunappurl = message.getUrl();
                mymsg.domain = message.getDomain();
                List<EmButton> list = message.buttonList;
                if (list!=null&&list.size()>0) {
                    mymsg.hasButton = 1;
                    List<EmCompanyAppButton> buttons = new ArrayList<EmCompanyAppButton>();
                    for (int i= list.size()-1; i>=0; i--) {
                        EmButton button = list.get(i);
                        EmCompanyAppButton myButton = new EmCompanyAppButton();
                        myButton.buttonId = button.id;
                        myButton.buttonName = button.name;
                        myButton.buttonOutstand = button.outstand;
                        myButton.optype = button.optype;
                        myButton.opdata = button.opdata;
                        myButton.url = button.url;
                        myButton.uac = button.uac;
                        myButton.errurl = button.errurl;
                        myButton.param = button.param;
                        myButton.cmd = button.cmd;
                        buttons.add(myButton);
                    }
                    EmServiceDbAdapter.getInstance().saveSaasAppButtonList(message.getSeqId(), message.getFrom(),buttons);
                }
            }
            EmServiceDbAdapter.getInstance().impl.HandleChatMessage(mymsg);
        } else {
            // Group notices are delivered to callbacks as in processMessage, without
            // acknowledgements.
            if ("GROUP/INFO".equals(subject)) {
                if (message.getGroupEnd()) {
                 String[] ss = message.getFrom().split("@");
                 for (EMGroupInterface emgi : groupinterfacelist) {
                    try {
                    emgi.DoEnd(ss[0]);
                    } catch (RemoteException e) {

                    }
                 }
                }else if(message.getGroupHasNewName()){
                    String[] ss = message.getFrom().split("@");
                    EmGroupStateInterface emgi = mapTicked.get(ss[0]);
                    if(emgi!=null){
                        try {
                            emgi.ChangeGroupName(ss[0], message.getGroupNewName());
                        } catch (RemoteException e) {
                        }
                    }
                    for (EmGroupStateInterface groupinte : groupStatefacelist) {
                        if(groupinte!=null){
                            try {
                                EmServiceDbAdapter.getInstance().updateSessionItemName(ss[0],message.getGroupNewName());
                                groupinte.ChangeGroupName(ss[0], message.getGroupNewName());
                            } catch (RemoteException e) {
                            }
                        }
                    }
                }else if(message.getGroupHasNewPublic()){
                    String[] ss = message.getFrom().split("@");
                    EmGroupStateInterface emgi = mapTicked.get(ss[0]);
                    if(emgi!=null){
                        try {
                            emgi.ChangeGroupPublic(ss[0],message.getGroupNewPublic());
                        } catch (RemoteException e) {
                        }
                    } else if (groupStatefacelist.size() > 0) {
                        for (EmGroupStateInterface groupinte : groupStatefacelist) {
                            if (groupinte != null) {
                                try {
                                    groupinte.ChangeGroupPublic(ss[0],
                                            message.getGroupNewPublic());
                                } catch (RemoteException e) {

                                }
                            }
                        }
                    }
                }
            } else if ("GROUP/USER".equals(subject)) {
                if (message.getNickJid()!=null&&message.getNickName()!=null) {
                    String[] ss = from.split("@");
                    for (EmGroupStateInterface groupinte : groupStatefacelist) {
                        if (groupinte != null) {
                            try {
                                groupinte.ChangeNickName(ss[0],
                                        message.getNickJid(), message.getNickName());
                            } catch (RemoteException e) {

                            }
                        }

                    }
                }
            } else if ("GROUP/JOIN".equals(subject)) {
                String[] ss = message.getFrom().split("@");
                if (message.getGroupAction().equals("subscribed")) {
                    for (EmGroupStateInterface groupinte : groupStatefacelist) {
                        if(groupinte!=null){
                            try {
                                groupinte.NewMemberJoinGroup(ss[0],
                                        message.getNickJid(), message.getNickName(),
                                        message.getMemberRole());
                            } catch (RemoteException e) {

                            }
                        }

                    }
                    EmGroupStateInterface emgi = mapTicked.get(ss[0]);
                    if(emgi!=null&&emgi!=defaultgroupstateinterface){
                        try {
                            emgi.NewMemberJoinGroup(ss[0],
                                    message.getNickJid(), message.getNickName(),
                                    message.getMemberRole());
                        } catch (RemoteException e) {

                        }
                    }
                } else if (message.getGroupAction().equals("unsubscribed")) {
                    for (EmGroupStateInterface groupinte : groupStatefacelist) {
                        if(groupinte!=null){
                            try {
                                groupinte.MemberLeaveGroup(ss[0],
                                        message.getNickJid());
                            } catch (RemoteException e) {

                            }
                        }

                    }
                    EmGroupStateInterface emgi = mapTicked.get(ss[0]);
                    if(emgi!=null&&emgi!=defaultgroupstateinterface){
                        try {
                            emgi.MemberLeaveGroup(ss[0], message.getNickJid());
                        } catch (RemoteException e) {

                        }
                    }
                }
            } else if ("GLOOX2008/IM/HAVECUSTOMPIC/".equals(subject)) {
                EmChatContent.guids.add(message.getBody());
            } else if ("IM/SMS".equals(subject)) {
                // Delivery reports are not stored; a contact match stores the SMS as a chat
                // message, otherwise it goes to the SMS callbacks.
                if (message.report!=null) {
                    return;
                }
                String jid = EmServiceDbAdapter.getInstance().getRosterItemJidbyMobile(message.src_mobile);
                if (jid == null || !"IM/SMS".equals(message.getSubject())) {
                    jid = EmMainActivity.mapMobileNumber.get(message.src_mobile);
                }
                if (jid!=null) {
                    message.setFrom(jid+"/GLOOX2008");
                    message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
                    EmMessage mymsg = new EmMessage();
                    mymsg.to = message.getTo();
                    mymsg.seqid = message.getSeqId();
                    mymsg.subject = message.getSubject();
                    mymsg.title = message.title;
                    mymsg.setAtInfo(message.getAtInfoString());
                    if (message.title!=null&&!message.title.equals("")) {
                        mymsg.title = EmChatContent.convertXmlStr(mymsg.title);
                    }
                    mymsg.name = message.getNickName();
                    mymsg.picserver=message.getpicserver();
                    mymsg.from = message.getFrom();
                    mymsg.time = message.time;
                    mymsg.src_mobile = message.src_mobile;
                    mymsg.msgtype = message.getType().ordinal();
                    mymsg.guid = message.getGuid();
                    mymsg.date = message.getDate();
                    mymsg.body = message.getBody();
                    mymsg.setAudioIsRead(0);
                    mymsg.setFidString(message.getFileid());
                    mymsg.setUacString(message.getUac());
                    mymsg.setFileLen(message.getAudio_length());
                    mymsg.setPort(message.getFileport());
                    mymsg.setCallType(message.getCallType());
                    mymsg.setTimeMillisecond(message.getTimeMillisecond());
                    if (message.getType()==org.jivesoftware.smack.packet.Message.Type.yunapp) {
						mymsg.setCallType("yunapp");
					}
                    EmServiceDbAdapter.getInstance().impl.HandleChatMessage(mymsg);
                }else {
                   EmMessage mymsg = new EmMessage();
                    mymsg.to = message.getTo();
                    mymsg.seqid = message.getSeqId();
                    mymsg.subject = message.getSubject();
                    mymsg.title = message.title;
                    if (message.title!=null&&!message.title.equals("")) {
                        mymsg.title = EmChatContent.convertXmlStr(mymsg.title);
                    }
                    mymsg.name = message.getNickName();
                    mymsg.seqid = message.getSeqId();
                    mymsg.from = message.getFrom();
                    mymsg.time = message.time;
                    mymsg.src_mobile = message.src_mobile;
                    mymsg.msgtype = message.getType().ordinal();
                    mymsg.setAtInfo(message.getAtInfoString());
                    mymsg.guid = message.getGuid();
                    mymsg.date = message.getDate();
                    mymsg.body = message.getBody();
                    mymsg.fromnick = message.getFromnick();
                    for (EmSmsChatInterface intf : SmsChatInterfaceList) {
                        try {
                            intf.HandleChatMessage(mymsg);
                        } catch (RemoteException e) {
                        }
                    }
                }
            } else if ("IM/OAPUSH".equals(subject)) {
                // OA push messages are stored through the database handler without an
                // acknowledgement.
                if (message.report!=null) {
                    return;
                }
                EmMessage mymsg = new EmMessage();
                mymsg.to = message.getTo();
                mymsg.seqid = message.getSeqId();
                mymsg.subject = message.getSubject();
                mymsg.title = message.title;
                if (message.title!=null&&!message.title.equals("")) {
                    mymsg.title = EmChatContent.convertXmlStr(mymsg.title);
                }
                mymsg.name = message.getNickName();
                mymsg.seqid = message.getSeqId();
                mymsg.from = message.getFrom();
                mymsg.time = message.time;
                mymsg.src_mobile = message.src_mobile;
                mymsg.msgtype = message.getType().ordinal();
                mymsg.guid = message.getGuid();
                mymsg.date = message.getDate();
                mymsg.body = message.getBody();
                mymsg.setAtInfo(message.getAtInfoString());
                mymsg.fromnick = message.getFromnick();
                mymsg.setTimeMillisecond(message.getTimeMillisecond());
                EmServiceDbAdapter.getInstance().impl.HandleChatMessage(mymsg);
            } else {
                message.getPushMail();
            }
            return;
        }
    }

    public void deleteSessionItem(String itemjid) {
        // The loop breaks right after removing, so the for-each iterator is not used after the
        // list changes.
        synchronized (itemsseesion) {
            for (HashMap<String, Object> item : itemsseesion) {
                String orgjid = (String) item.get("jid");
                if(orgjid!=null&& orgjid.equals(itemjid)){
                    EmServiceDbAdapter.getInstance().deleteSessionItem(orgjid );
                    itemsseesion.remove(item);
                    break;
                }
            }
        }
    }

    public void deleteSessionOld(String jid, String datetime) {
        synchronized (itemsseesion) {
            // datetime is epoch milliseconds as text, formatted as local yyyy-MM-dd HH:mm:ss
            // before the database call; a non-numeric value throws NumberFormatException.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dd = formatter.format(new Date(Long.valueOf(datetime)));
            EmServiceDbAdapter.getInstance().deleteSessionItemOld(jid,dd);
        }

    }

    public int deleteSessionFromServer(String items) {
        // Returns -1 when offline or on timeout, the server's error code on an ERROR reply and 1
        // on success.
        if(conn==null||onlinestate==IndividualSetting.IndividualState.OFFLINE||conn.getUser() == null ){
            return -1;
        }else{
            SessionDeleteIQ sessionDeleteIQ = new SessionDeleteIQ();
            sessionDeleteIQ.setmSessionID(items);
            sessionDeleteIQ.setType(IQ.Type.SET);
            // DeleteSessionFilter decides which reply the collector takes; processPacket only
            // forwards SET packets of this type.
            PacketCollector collector = conn.createPacketCollector(new DeleteSessionFilter());
            conn.sendPacket(sessionDeleteIQ);
            // Wait up to a certain number of seconds for a reply.
            SessionDeleteIQ result = (SessionDeleteIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            collector.cancel();
            if (result == null) {
                return -1;
            }
            if (result.getType() == IQ.Type.ERROR) {
                return result.getError().getCode();
            }
            return 1;
        }
    }
    public void addOrUpdateSession(com.em.mobile.aidl.EmSession item) {
        EmServiceDbAdapter.getInstance().updateSessionItem(item);
    }

	public void addOrUpdateSession(String name, String jid, String subject,
								   String msg, int type, int msgnum, String callType, String innerurl, long ftime, int remain) {

		// Records an outgoing message with role 0. A matched session gets the message appended,
		// capped at 50; a new session gets its type from the message type ordinal.
		Date date = null;
		Calendar c = Calendar.getInstance();
		String datestr;
		String realdate;
		String currentjid;
		String myjid = getUserJid();
		CHATITEM item = new CHATITEM();
		item.role = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
				item.type = (RECORDTYPE) item_.get("chattype");
				while (items.size() >= 50) {
					items.remove(0);
				}
				items.add(item);
				msg = EmChatContent
						.getChatContent(EmChatContent.convertXmlStr(msg), true);
				item_.put("sessioncontent", msg);
				// For yunapp the preview text also becomes the session title.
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
				// That map is then filled in; only a new one is added.
				boolean newitem = item_ == null;
				if (item_ == null) {
					item_ = new HashMap<String, Object>();
				}
				item_.put("Date", date);
				item_.put("date", datestr);
				item_.put("realdate", realdate);
				item_.put("sessionname", name);
				// Type ordinals: chat and yunapp make a person session, discussion a discussion
				// session keyed by guid, groupchat a group session, and anything else a multi-user
				// session.
				if (type == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()
						|| type == org.jivesoftware.smack.packet.Message.Type.yunapp.ordinal()) {
					item.type = RECORDTYPE.PERSON;
				} else if (org.jivesoftware.smack.packet.Message.Type.discussion.ordinal() == type) {
					item.type = RECORDTYPE.DISCUSS;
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
				if (newitem) {
					itemsseesion.add(item_);
				}
			}
			// msgnum is set to remain instead of being incremented.
			item_.put("msgnum", remain);
			item_.put("calltype", callType);
			item_.put("type", item.type.ordinal());

		}
	}

	public static boolean isAppOnForeground() {
		// Scans running processes for this package at foreground importance; a null process list
		// counts as background.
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
		// The title counts all pending mail across senders. The notification opens the mail page
		// in the in-app browser and reuses the sender's notification code, so a new mail replaces
		// the earlier notification.
		int count = 0;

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
		
		// Messages whose sender contains the current user's id are not notified.
		String myid = EmApplication.getInstance().getUserId_2();
		if(!TextUtils.isEmpty(myid)){
			int index1 = myid.indexOf("@chat.example");
			String userid263em = myid;
			 if(index1 != -1){
				 userid263em = myid.substring(0,index1);
			 }
			 
			 if(msgItem.getFrom().contains(userid263em))
				 return;
		}

		int count = 0;

		for (String key : mapNotify.keySet()) {
			NOTIFICATION_INFO nf = mapNotify.get(key);
			count += nf.msgnum;
		}

		String jid = info.jid;
		String content = info.content;
		// Person chats show "name : content", others "name(member) : content"; yunapp messages
		// show their title instead.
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
		// A 35-character preview becomes its first 29 characters plus "...", 32 characters in all.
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
		// Friend messages open the add-friend screen; other chats open the chat screen with type 0
		// person, 1 group, 2 multi-user or 5 discussion.
		if(org.jivesoftware.smack.packet.Message.Type.friend.name().equals(msgItem.callType)){
			intent.setClass(context, EmAddFriendMsgActivity.class);
		}else{
			Bundle b = new Bundle();
			b.putString("who", "notification");
			if (info.chattype == RECORDTYPE.PERSON) {
				b.putString("jid", jid);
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
		// Channels exist from API 26. Creating a channel with an id that already exists only
		// updates it, so calling this before each notification keeps one channel.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "channel_id";
			CharSequence channelName = ((Context) EmNetManager.context).getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = ((Context)EmNetManager.context).getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	public void clearnotify() {
		// Empties both pending maps so the counts restart, and cancels the two starting
		// notification ids.
		mapNotify.clear();
		mapMailNotify.clear();
		mailnotifycode = 30000;
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		notificationManager.cancel(30000);
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally, org.jivesoftware.smack.packet.Message message) {
		// Only chats opened by the other side are handled: this manager starts listening to them,
		// and they are cached under the guid for discussions, else under the bare sender. A
		// headline without a resource is filed under a fixed service jid.
		if (!createdLocally) {
			chat.addMessageListener((MessageListener) this);
			String jid = message.getFrom();
			int index = jid.indexOf("/");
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
		// Does nothing when the room has no callback list.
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
		if (!lst.contains(chatinterface))
			lst.add(chatinterface);
	}

	public void leaveMultChat(String room) {
		// Leaves the room and removes its status listener and map entries, but keeps its callback
		// list, unlike DestroyMultChat.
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
		// Accepts every invitation: registers a status listener, seeds the room's callbacks and
		// joins with the nickname name::local-id, so name "Ann" and user "u1@h/res" give
		// "Ann::u1". Exceptions, a failed join included, are swallowed.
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
		// Online with a connection: the full jid without its resource, or null when it has no
		// resource. Otherwise the login name with '@' changed to '#' plus the chat domain, so
		// "a@b" becomes "a#b" followed by that domain.
		String jid = null;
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
		// Ignored when already offline or not logged in. A stream conflict error sets conflict and
		// reports a login conflict; any other error reports a closed connection.
		EmPingManager.activeNet = null;
		Log.e(TAG, "connectionClosedOnError, onlinestate : " + onlinestate.ordinal());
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
		// Reports code 1 and restarts the keepalive alarm.
		logining = false;
		Log.d("reconnectionSuccessful", "reconnectionSuccessful");
		try {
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
			logininterface.HandleLogin(-4, null);
		} catch (RemoteException e1) {
		}
	}

    /**
     * Also stores the context, replacing any earlier one.
     */
    public static synchronized EmNetManager getRealInstance(Context c) {
        if (instance == null) {
            instance = new EmNetManager();
        }
        context = c;
        return instance;
    }

    public String getAuthid() {
        return authid;
    }

    public String getPwd95040() {
        return pwd95040;
    }

    /**
     * Fetches a picture with the ids as query parameters and 60 s timeouts. face 1 decodes the
     * bytes as they are, face 0 goes through decode; other face values or a status other than 200
     * return null. The client is shut down in every case.
     */
    public static Bitmap downloadPic(String url, String pic_id, String suid, String duid, int face) {

        HttpClient client = new DefaultHttpClient();
        client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60 * 1000);
        client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60 * 1000);

        List<NameValuePair> list = new LinkedList<NameValuePair>();
        list.add(new BasicNameValuePair("picname", pic_id));
        list.add(new BasicNameValuePair("uploader", suid));
        list.add(new BasicNameValuePair("downloader", duid));
        list.add(new BasicNameValuePair("type", String.valueOf(face)));
        String queryString = URLEncodedUtils.format(list, "UTF-8");
        url = url + "?" + queryString;
        Log.d(TAG, "requestUrl=" + url);
        HttpResponse response;
        Bitmap bitmap = null;
        try {
            HttpGet get = new HttpGet(url);
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inStream = response.getEntity().getContent();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len;
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }
                if (outStream.toByteArray().length > 0) {
                    byte[] data = outStream.toByteArray();
                    Log.d(TAG, "type=" + face);
                    if (1 == face) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else if (face == 0) {
                        bitmap = decode(data, pic_id);
                    }
                }
                outStream.close();
                inStream.close();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }

        return bitmap;

    }

    public static Bitmap decode(byte[] data, String picName) {
        // Layout: 5-byte length header, body, 10-byte '#'-padded trailer;
        // the header gives the size of the block stored just before the trailer,
        // which belongs at the start of the image.
        if (data == null || data.length < 5 + 10) {
            return null;
        }
        // Example: 115 bytes with header "00020" give tailLen 20, trailer start 105 and imageLen
        // 100; image bytes 0 to 19 come from data 85 to 104, and bytes 20 to 99 from data 5 to 84.
        int length = data.length;
        byte[] header = new byte[5];
        System.arraycopy(data, 0, header, 0, 5);
        int tailLen = getIntFromByte(header);
        byte[] trailer = new byte[10];
        int trailerStart = length - 10;
        System.arraycopy(data, trailerStart, trailer, 0, 10);
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i <= 9; i++) {
            if (trailer[i] != '#') {
                tag.append((char) trailer[i]);
            }
        }
        int imageLen = length - 5 - 10;
        // A block length below zero or larger than the body returns null.
        if (tailLen < 0 || tailLen > imageLen) {
            return null;
        }
        byte[] image = new byte[imageLen];
        System.arraycopy(data, trailerStart - tailLen, image, 0, tailLen);
        System.arraycopy(data, 5, image, tailLen, imageLen - tailLen);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, imageLen);
        System.gc();
        return bitmap;
    }

    public static int getIntFromByte(byte[] bytedata) {
        // Reads the bytes as decimal text in the default charset: "00020" gives 20. An empty
        // array, or text that is not a number, gives 0.
        if (bytedata.length > 0) {
            String b = new String(bytedata);
            try {
                return Integer.parseInt(b);
            } catch (Exception e) {
                // 返回0
            }
        }
        return 0;
    }

    void setKeepAliveAlarmpi() {
        // Any earlier alarm is cancelled first so one alarm is scheduled. The broadcast to
        // EmPingManager fires at once and then every PING_INTERNAL_TIME ms, waking the device.
        Log.d("synchronized void Login()", "11.5.1.1");
        cancelAliveAlarmpi();
        Log.d("synchronized void Login()", "11.5.1.7");
        Intent intent = new Intent("net-keepalive", null, context, EmPingManager.class);
        alarmpi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PING_INTERNAL_TIME, alarmpi);
        Log.d("synchronized void Login()", "11.5.1.8");
    }

    void cancelAliveAlarmpi() {
        Log.d("synchronized void Login()", "11.5.1.2");
        // Does nothing when no alarm is set.
        if (alarmpi != null) {
            Log.d("synchronized void Login()", "11.5.1.3");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmpi);
            alarmpi = null;
        }
        Log.d("synchronized void Login()", "11.5.1.5");
    }

    public void setRealName(String name) {
        // An empty name is ignored. Otherwise the connection's user is rewritten as the name with
        // '@' changed to '#' plus a fixed host, and the application's user jid is updated.
        if (!TextUtils.isEmpty(name)) {
            username = name;
            realname = username;

            if (conn != null) {
                name = username.replace('@', '#');
                name += "@imhost.example";
                conn.setUser(name);
            }

            if (EmApplication.instance != null) {
                EmApplication.instance.setUserJid(name);
            }
        }
    }

    public void setCurrentUserType(int type, String jid) {
        if (defaultUserInterface != null) {
            try {
                // The jid is rewritten the same way as in setRealName before the callback gets it.
                if (!TextUtils.isEmpty(jid)) {
                    jid = jid.replace('@', '#');
                    jid += "@imhost.example";
                }
                defaultUserInterface.HandleUserType(type, jid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public String getRealname() {
        return realname;
    }

    public void removeSmsChatInterface(EmSmsChatInterface chatinterface) {
        // Does not use its argument: the list is reset to the default SMS callback and the
        // database adapter's handler.
        SmsChatInterfaceList.clear();
        addSmsChatInterface(defaultSmsChatInterface);
        addSmsChatInterface(EmServiceDbAdapter.getInstance().smsimpl);
    }

    public boolean sendCallMessageToPeer(String jid, String msgid,
                                         EmChatInterface chatinterface, String callState, String callDuration) throws RemoteException {
        // Call records have a single-space body and no EmConfirm, so they are never resent.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;

            CHATINFO chatinfo = mapChatinfos.get(jid);

            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }
            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(msgid);
            imessage.setBody(" ");
            imessage.setCallState(callState);
            imessage.setCallDuration(callDuration);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.call);
            confirmList.add(msgid);
            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            MobclickAgent.onEvent(EmMainActivity.instance, "send_call_message");
            return true;
        } else {
            return false;
        }
    }

    public void setEmSipRegistrationInterface(EmSipRegistrationInterface impl) {
        sipRegistrationInterface = impl;
    }

    public void markMessageSendFailed(int id, String seqId, String jid) {
        // Status 1 marks the message failed in the database, and each chat callback under jid is
        // told.
        EmServiceDbAdapter.getInstance().upDataChatHistoryByseqId(seqId, 1, null, id);
        if (mapChatinfos.get(jid) != null) {
            for (EmChatInterface mChatInterface : mapChatinfos.get(jid).ChatInterfaceList) {
                try {
                    mChatInterface.HandleChatConfirm(seqId, 1, null, jid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean sendAudioMessageToPeer(String jid, String thumbnail,
                                          String file_domain, int file_port, String file_size, String file_id,
                                          String messageid, EmChatInterface chatinterface, int file_type,
                                          int audioLength) {
        // reSend carries file_type here, and processMessage tells the chat callbacks about the
        // confirmation only when it equals 1.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;

            CHATINFO chatinfo = mapChatinfos.get(jid);

            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }

            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.reSend = file_type;
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_audio");
            return true;
        } else {
            return false;
        }
    }

    public boolean sendAudioMessageToGroup(String jid, String thumbnail,
                                           String file_domain, int file_port, String file_size, String file_id,
                                           String messageid, EmChatInterface chatinterface, int file_type,
                                           int audioLength, String resource) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;
            // emconf.jid is the bare group id, not the group jid used to find the chat.
            String groupJid = jid + "@group.imhost.example";
            CHATINFO chatinfo = mapChatinfos.get(groupJid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(groupJid, chatinterface);
            }
            String[] array = getUserJid().split("@");
            imessage = new org.jivesoftware.smack.packet.Message(groupJid,
                    org.jivesoftware.smack.packet.Message.Type.groupchat);
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setFrom(String.format("%s/%s::%s", groupJid, resource, array[0]));
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.reSend = file_type;
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_audio");
            return true;
        } else {
            return false;
        }
    }

    public boolean sendAudioMessageToDiscuss(String gid, String thumbnail,
                                             String file_domain, int file_port, String file_size, String file_id,
                                             String messageid, EmChatInterface chatinterface, int file_type,
                                             int audioLength) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;
            // Discussion audio uses the fixed host as jid and the guid as gid, like the other
            // discussion sends.
            String jid = "imhost.example";

            CHATINFO chatinfo = mapChatinfos.get(gid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }

            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setFrom(getUserJid());
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
            imessage.setGuid(gid);
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.gid = gid;
            emconf.reSend = file_type;
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
            return true;
        } else {
            return false;
        }
    }

    public void setDiscussTopic(String guid, String topic) {
        // Sends without checking the state or the connection.
        EMDiscuss dis = new EMDiscuss(conn, guid, EMDiscuss.DiscussInfoType.TOPIC);
        dis.setTopic(topic);
        conn.sendPacket(dis);
    }

    public boolean inviteDiscussMember(EmCreateDiscussItem disItem) {
        EMDiscuss dis = new EMDiscuss(conn, disItem.guid, EMDiscuss.DiscussInfoType.INVITE);
        dis.setCreateMemberJidList(disItem.memberList);
        // The collector is made before sending, so a fast reply cannot pass unseen. Waits up to
        // 30 s on the calling thread. A timeout (null) or an ERROR reply both give false.
        PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(dis.getPacketID
                ()));
        conn.sendPacket(dis);
        IQ iq = (IQ) mCollector.nextResult(30000L);
        mCollector.cancel();
        if (iq == null) {
            return false;
        } else if (iq.getType() == IQ.Type.ERROR) {
            return false;
        } else {
            return true;
        }
    }

    public void dropGroup(String groupId, String groupName, String nick) {
        // Sends nothing while offline.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmDropGroup drop = new EmDropGroup(conn, groupId, groupName, nick);
            conn.sendPacket(drop);
        }
    }

    /**
     * 一键拆分
     */

    public boolean splitUp(String jid, String group, String toSub) {
        // Returns true when offline without sending; otherwise waits 5 s for the reply with the
        // same id.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.splitUp(jid, group, toSub);
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            IQ iq = (IQ) mCollector.nextResult(5000);
            mCollector.cancel();
            if (iq == null) {
                return false;
            } else if (iq.getType() == IQ.Type.ERROR) {
                return false;
            }
        }
        return true;
    }

    public boolean sendSubscribeReq(String to, String type) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.sendSubscribeReq(to, type);
            // Waits up to 10 s for any presence packet, not one with a matching id.
            PacketTypeFilter pt = new PacketTypeFilter(Presence.class);
            PacketCollector mCollector = conn.createPacketCollector(pt);
            conn.sendPacket(fn);
            Presence pe = (Presence) mCollector.nextResult(10 * 1000);
            mCollector.cancel();
            if (pe == null)
                return false;
            else if (pe.getType() == Presence.Type.error) {
                return false;
            }
        }
        return true;
    }

    public boolean sendFriendConfirmReq(String to) {
        // Waits up to 10 s for a reply with the same packet id and reads it as a presence.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.sendFriendConfirmReq(to);
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            Presence pe = (Presence) mCollector.nextResult(10 * 1000);
            mCollector.cancel();
            if (pe == null)
                return false;
            else if (pe.getType() == Presence.Type.error) {
                return false;

            }
        }
        return true;
    }

    public boolean delFriendReq(String jid) {

        // On success the stored roster item is rewritten without any group whose name contains the
        // frequent contacts marker, the rest joined with '|': [A, B] gives "A|B|". Offline it
        // returns true without sending.
        RosterPacket.Item sitem = EmServiceDbAdapter.getInstance()
                .getRosterItem(jid);
        String mJid1 = EmNetManager.getNetManagerInstance().getUserJid();
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.delFriendReq(jid);
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            IQ iq = (IQ) mCollector.nextResult(5000);
            mCollector.cancel();
            if (iq == null) {
                return false;
            } else if (iq.getType() == IQ.Type.ERROR) {
                return false;
            } else {
                if (sitem != null) {
                    List<String> list = new ArrayList<String>();
                    String sub_group = "";
                    for (String mgroup : sitem.getGroupNames()) {
                        if (mgroup.contains("Frequent Contact List(Reserve)")) {
                            continue;
                        }
                        list.add(mgroup);
                        if (sub_group == null) {
                            sub_group = mgroup + "|";
                        } else {
                            sub_group += mgroup + "|";
                        }
                    }// 更改好友的groups
                    EmServiceDbAdapter.getInstance().addRosterItem(mJid1, sitem.getUser(),
                            sitem.getName(), sitem.getMobile(), sitem.getTelephone(), sitem.getItemTop(), sub_group,
                            sitem.getAsk(), sitem.getSubscription(), false);
                }
            }
        }
        return true;
    }

    public boolean sendAddFriendMessage(String to, String message,
                                        String messageId, EmChatInterface chatinterface, String fromnick, String comment,
                                        String to_ddp, String to_name, String to_nick) {
        // The comment is XML-escaped before sending; no confirmation is tracked for friend
        // requests.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            CHATINFO chatinfo = mapChatinfos.get(to);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(to, chatinterface);
            }
            org.jivesoftware.smack.packet.Message imessage = null;
            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setFrom("friend@imhost.example");
            imessage.setInviteJid(to_ddp);
            imessage.setSeqId(messageId);
            imessage.setBody(message);
            imessage.setComment(EmChatContent.convertStrXml(comment));
            imessage.setInviteName(to_name);
            imessage.setInviteStatus(to_nick);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.friend);
            imessage.setFromnick(fromnick);

            try {
                chatinfo.chat.sendMessage(imessage);
                return true;
            } catch (XMPPException e) {
                return false;
            }
        }
        return false;
    }

    public boolean sendMessageToPeerWithFromJid(String jid, String message,
                                                String messageId, EmChatInterface chatinterface, int messageType, String fromJid) {
        // Sends with the given sender address and no confirmation tracking.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            CHATINFO chatinfo = mapChatinfos.get(jid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }
            org.jivesoftware.smack.packet.Message imessage = null;
            imessage = new org.jivesoftware.smack.packet.Message();

            imessage.setFrom(fromJid);
            imessage.setSeqId(messageId);
            imessage.setBody(message);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);

            try {
                chatinfo.chat.sendMessage(imessage);
                return true;
            } catch (XMPPException e) {
                return false;
            }
        }
        return false;
    }

    public void setDefaultUserInterface(EmUserInterface impl) throws RemoteException {
        defaultUserInterface = impl;
    }

    public static void createNetService(Context context) {
        Log.d(TAG, "NetManager createNetService");
        // Binds only when no proxy exists; otherwise tells the startup activity to go to the main
        // screen.
        if (netService == null) {
            Log.d(TAG, "netService is null");
            Intent mservice = new Intent(context, EmMobileService.class);
            context.bindService(mservice, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {// 已经有网络服务
            if (EmMobileActivity.instance != null) {
                android.os.Message msg = new android.os.Message();
                msg.what = EmMobileActivity.GOTOMAIN;
                EmMobileActivity.instance.uiHandler.sendMessage(msg);
            } else if (EmMainActivity.instance != null) {

            }
        }
    }

    public static synchronized INetService getInstance(Context context) {

        return netService;
    }

	// m95040回调接口
	private class Param95040Parser implements IQProvider {
		public Param95040Parser() {

		}

		/**
		 * Besides filling the packet, stores authid, pwd95040, defaultcode and bindcode on this
		 * manager, so they are set even when no callback is waiting.
		 */
		@Override
		public Em95040 parseIQ(XmlPullParser parser) throws Exception {
			Boolean done = false;
			Em95040 packet = new Em95040(conn, null);
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("authid")) {
						authid = parser.nextText();
						packet.authid = authid;
					} else if (elementName.equals("pwd")) { // 密码
						pwd95040 = parser.nextText();
						packet.pwd = pwd95040;
					} else if (elementName.equals("sms-code")) { // 短信码
						String sms_defaultcode = parser.getAttributeValue("",
								"defaultcode");
						String sms_bindcode = parser.getAttributeValue("",
								"bindcode");
						packet.defaultcode = sms_defaultcode;
						packet.bindcode = sms_bindcode;
						defaultcode = sms_defaultcode;
						bindcode = sms_bindcode;
					} else if (elementName.equals("balance")) {
						packet.balance = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return packet;
		}
	}

	// 获取认证信息等回调接口
	private class AppSessionParser implements IQProvider {
		public AppSessionParser() {
		}

		/**
		 * A username attribute on any element sets the returned user name.
		 */
		@Override
		public EmAppSession parseIQ(XmlPullParser parser) throws Exception {
			Boolean done = false;

			EmAppSession package95039 = new EmAppSession(conn, null);
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String id = parser.getAttributeValue("", "username");
					if (id != null) {
						package95039.setReturnUserName(id);
					}
					if (elementName.equals("SessionKey")) {
						package95039.sessionKey = parser.nextText();
					} else if (elementName.equals("BindId")) {
						package95039.bindId = parser.nextText();
					} else if (elementName.equals("AppStoreUrl")) {
						package95039.setAppStoreUrl(parser.nextText());
					} else if (elementName.equals("appid")) {
						package95039.setAppIdString(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return package95039;
		}
	}

	// 按类型获取应用信息回调接口
	private class AppTypeParser implements IQProvider {
		public AppTypeParser() {
		}

		/**
		 * Same as AppSessionParser, filling EmAppType's upper-case key fields.
		 */
		@Override
		public EmAppType parseIQ(XmlPullParser parser) throws Exception {
			Boolean done = false;

			EmAppType packageAppType = new EmAppType(conn, null);
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String id = parser.getAttributeValue("", "username");
					if (id != null) {
						packageAppType.setReturnUserName(id);
					}
					if (elementName.equals("SessionKey")) {
						packageAppType.SessionKey = parser.nextText();
					} else if (elementName.equals("BindId")) {
						packageAppType.BindId = parser.nextText();
					} else if (elementName.equals("AppStoreUrl")) {
						packageAppType.setAppStoreUrl(parser.nextText());
					} else if (elementName.equals("appid")) {
						packageAppType.setAppIdString(parser.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return packageAppType;
		}
	}

	/* 从服务器漫游获取历史消息请求 */
	class EmRoamingMsgsFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			// Matches any roaming reply; getRoamingMsgs cancels its collector after the first one.
			if (EmMessageRoaming.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/* 电话会议参数 */
	private class MeetingParser implements IQProvider {
		public MeetingParser() {
		}

		/**
		 * TeleconferenceEnable is true only for the exact text "true"; the other elements are
		 * copied as text, and a failure reading one of the three optional ones is only logged.
		 */
		@Override
		public EmMeeting parseIQ(XmlPullParser parser) throws Exception {
			boolean done = false;
			int eventType;
			EmMeeting packet = new EmMeeting();
			parser.getEventType();
			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("TeleconferenceEnable")) {
						String TeleconferenceEnable = parser.nextText();
						if (TextUtils.isEmpty(TeleconferenceEnable) || !TeleconferenceEnable.equals("true")) {
							packet.setEnable(false);
						} else {
							packet.setEnable(true);
						}
					} else if (elementName.equals("GroupEnable")) {
						String GroupEnable = parser.nextText();
						packet.setGroupEnable(GroupEnable);
					} else if (elementName.equals("FriendOutEnable")) {
						String FriendOutEnable = null;
						try {
							FriendOutEnable = parser.nextText();
							packet.setmFriendOutEnable(FriendOutEnable);
						} catch (Exception e) {
							Log.e(TAG, "FriendOutEnable is null");
						}
					} else if (elementName.equals("GroupAddFriend")) {
						String GroupAddFriend = null;
						try {
							GroupAddFriend = parser.nextText();
							packet.setmGroupAddFriend(GroupAddFriend);
						} catch (Exception e) {
							Log.e(TAG, "GroupAddFriend is null");
						}
					} else if (elementName.equals("GroupAddForein")) {
						String GroupAddForein = null;
						try {
							GroupAddForein = parser.nextText();
							packet.setmGroupAddForein(GroupAddForein);
						} catch (Exception e) {
							Log.e(TAG, "GroupAddForein is null");
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}
			return packet;
		}

	}

	// 收到好友VCARD
	class vcardNotification implements Runnable {
		private VCard card;
		private EmVCardInterface vcardinterface;

		/**
		 * Holds one cached card and the callback that asked for it, to be delivered on an
		 * executor.
		 */
		public vcardNotification(VCard vcard, EmVCardInterface vcarinfo) {
			this.card = vcard;
			this.vcardinterface = vcarinfo;
		}

		/**
		 * Unlike the other conversion paths, the picture version and friend-out flag are not
		 * copied.
		 */
		@Override
		public void run() {
			EmVCard vcard = new EmVCard();
			vcard.userid = this.card.getFrom();
			vcard.name = this.card.getNickName();
			vcard.email = this.card.getEmailWork();
			vcard.unit = this.card.getOrganizationUnit();
			vcard.desc = this.card.getDescription();
			vcard.voice = this.card.getPhoneWork("VOICE");
			vcard.cell = this.card.getPhoneWork("CELL");
			vcard.title = this.card.getTitle();
			vcard.setCompany(this.card.getCompany());
			vcard.setEmployeeNum(this.card.getEmployeeNum());
			vcard.setLeader(this.card.getLeader());
			vcard.setUidString(this.card.getUidString());
			try {
				this.vcardinterface.HandleVCardInfo(vcard, "onlyphoto");
			} catch (RemoteException e) {
			}

		}
	}

	/* 收到appsession回调接口 */
	class EmAppSessionFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmAppSession.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	class EmAppTypeFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmAppType.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	class Em95040Filter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (Em95040.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * 金融平台余额查询
	 * @param appid
	 */
	public EmMtpyInfoAIDL getMmtpyinfoBalance (String appid) {
		
		// Waits 5 s for any EmMtpyInfo packet; a timeout gives an object with code -1 rather than
		// null.
		if(onlinestate == IndividualSetting.IndividualState.OFFLINE) return null;

		if (conn != null) {
			
			EmMtpyInfo emMtpyInfo = new EmMtpyInfo();
			emMtpyInfo.setAppId(appid);
			emMtpyInfo.setFrom(conn.getUser());
			emMtpyInfo.setType(EmMtpyInfo.Type.GETBALANCE);
			PacketTypeFilter aFilter = new PacketTypeFilter(
					EmMtpyInfo.class);
			PacketCollector myCollector = conn
					.createPacketCollector(aFilter);
			conn.sendPacket(emMtpyInfo);
			IQ result = (IQ) myCollector
					.nextResult(5000);
			myCollector.cancel();

			return setEmMtpyInfoAIDLData (result, appid);
		}
		
		return null;
	}

	/**
	 * 金融平台敏感数据查询
	 * @param appid
	 */
	public EmMtpyInfoAIDL getMmtpyinfoPassCode (String appid) {
		
		if(onlinestate == IndividualSetting.IndividualState.OFFLINE) return null;

		if (conn != null) {
			
			EmMtpyInfo emMtpyInfo = new EmMtpyInfo();
			emMtpyInfo.setAppId(appid);
			emMtpyInfo.setFrom(conn.getUser());
			emMtpyInfo.setType(EmMtpyInfo.Type.GETPASSCODE);
			PacketTypeFilter aFilter = new PacketTypeFilter(
					EmMtpyInfo.class);
			PacketCollector myCollector = conn
					.createPacketCollector(aFilter);
			conn.sendPacket(emMtpyInfo);
			IQ result = (IQ) myCollector
					.nextResult(5000);
			myCollector.cancel();

			return setEmMtpyInfoAIDLData (result, appid);
		}
		
		return null;
	}

	/**
	 * Copies every field of the reply; a null reply yields code -1 with the other fields unset.
	 */
	private EmMtpyInfoAIDL setEmMtpyInfoAIDLData ( IQ pack, String appid ) {
		EmMtpyInfoAIDL emMtpyInfoAIDL = new EmMtpyInfoAIDL();
		
		if (pack != null) {
			EmMtpyInfo result = (EmMtpyInfo) pack;

			emMtpyInfoAIDL.setAppId(appid);
			emMtpyInfoAIDL.setCode( result.getCodeString() );
			
			emMtpyInfoAIDL.setAttacBalance( result.getAttacBalance() );
			emMtpyInfoAIDL.setGuestPasscode( result.getGuestPasscode() );
			emMtpyInfoAIDL.setHostPasscode( result.getHostPasscode() );
			emMtpyInfoAIDL.setLimitAmount( result.getLimitAmount() );
			emMtpyInfoAIDL.setMainBalance( result.getMainBalance() );
			emMtpyInfoAIDL.setMsg( result.getMsg() );
			emMtpyInfoAIDL.setSelAccountName( result.getSelAccountName() );
			emMtpyInfoAIDL.setSelNocashAcc( result.getSelNocashAcc() );
			emMtpyInfoAIDL.setSelNocashBalance( result.getSelNocashBalance() );
			emMtpyInfoAIDL.setSelNocashName( result.getSelNocashName() );
			emMtpyInfoAIDL.setUnit( result.getUnit() );
		} else {
			emMtpyInfoAIDL.setCode(-1);
		}
		
		return emMtpyInfoAIDL;
	}

	public void reLoadLocalRoster() {
		// Does nothing without a connection.
		if (this.getConnection() != null) {
			this.getConnection().getRoster().reLoadLocal();
		}
	}

	/**
	 * 同步会话列表
	 * 
	 * @param time
	 */
	public void updateSessionList(String time) {

		// The reply arrives as an EmSessionListIQ and is handled in processPacket.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE)
			return;

		if (conn != null) {
			if (null == ProviderManager.getInstance().getIQProvider("query",
					"net263:session:list")) {
				ProviderManager.getInstance().addIQProvider("query",
						"net263:session:list", new SessionListParseProvider());
			}

			EmSessionListIQ packet = new EmSessionListIQ();
			int indexof = conn.getUser().indexOf('/');
			packet.setFrom(conn.getUser().substring(0, indexof));
			packet.setTo("263em.com");
			packet.setType(IQ.Type.GET);
			packet.setmUpdateTimeString(time);
			conn.sendPacket(packet);
		}

	}

	public void sessionCleanBySessionId(String sessionId, String time) {
		// The server's answer and any pushed clean request come back as EmSessionCleanIQ through
		// processPacket.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE)
			return;

		if (conn != null) {
			if (null == ProviderManager.getInstance().getIQProvider("query",
					"net263:session:clean")) {
				ProviderManager.getInstance().addIQProvider("query",
						"net263:session:clean",
						new EmSessionCleanParseProvider());
			}

			EmSessionCleanIQ packet = new EmSessionCleanIQ();
			int indexof = conn.getUser().indexOf('/');
			packet.setFrom(conn.getUser().substring(0, indexof));
			packet.setTo("263em.com");
			packet.setType(IQ.Type.SET);
			packet.setmSessionID(sessionId);
			packet.setmTimeString(time);
			conn.sendPacket(packet);
		}

	}

	public void setSessionListListener(
			EmSessionListInterface sessionListInterface) {
		mSessionListInterface = sessionListInterface;
	}

	public void setMessageSyncInterface(EmMessageInterface messageInterface) {
		mMessageInterface = messageInterface;
	}

	/**
	 * 同步聊天记录
	 * 
	 * @param time
	 */
	public void syncMessage(String time) {

		// The reply arrives as an EmSyncMessageIQ and is handled in processPacket.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE)
			return;

		if (conn != null) {
			if (null == ProviderManager.getInstance().getIQProvider("query",
					"net263:message:sync")) {
				ProviderManager.getInstance().addIQProvider("query",
						"net263:message:sync", new SyncMessageProvider());
			}

			EmSyncMessageIQ packet = new EmSyncMessageIQ();
			int indexof = conn.getUser().indexOf('/');
			packet.setFrom(conn.getUser().substring(0, indexof));
			packet.setTo("263em.com");
			packet.setType(IQ.Type.GET);
			packet.setmUpdateTimeString(time);
			conn.sendPacket(packet);
		}

	}

	@Override
	public void entriesDeleted(Collection<String> paramCollection) {

	}

	@Override
	public void reconnectingIn(int paramInt) {

	}

	/*
	 * 监听回执，将已经发送未收到回执的消息保存，当传递的消息30秒没有收到回执，将尝试重新发送
	 */
	class ConfirmThread implements Runnable {

		String seqid;
		String jid;

		public ConfirmThread(String seqid) {
			this.seqid = seqid;
		}

		/**
		 * Timing: a first check after 30 s, then up to two resends each followed by 30 s, so
		 * failure is marked about 90 s after sending. The loop keeps counting after a confirmation
		 * removes the entry but sends nothing more.
		 */
		@Override
		public void run() {
			Log.d("send confirm", "sendMessage:[" + this.seqid + "]starttime:["
					+ System.currentTimeMillis() + "]");
			if (sendConfirm != null && sendConfirm.containsKey(this.seqid)) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				EmConfirm confirm = null;
				org.jivesoftware.smack.packet.Message message = null;
				CHATINFO info;
				XMPPConnection conn;
				int count = 1;
				while (count < 3) {
					if (sendConfirm.containsKey(this.seqid)) {
						Log.d("send confirm", "reSend msg :[" + this.seqid
								+ "]count:[" + count + "]");
						confirm = (EmConfirm) sendConfirm.get(this.seqid);
						if (confirm != null) {
							message = confirm.message;
							this.jid = confirm.jid;
							info = confirm.info;
							conn = confirm.conn;
							// The message is resent through the raw connection for SMS, or through
							// the chat, whichever the EmConfirm holds.
							if (message != null) {
								if (conn != null) {
									conn.sendPacket(message);
								}
								if (info != null) {
									try {
										info.chat.sendMessage(message);
									} catch (XMPPException e) {
										e.printStackTrace();
									}
								}
							}
						}
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					count++;
				}
				if (sendConfirm.containsKey(this.seqid)) {
					Log.d("send confirm", "seqId:[" + this.seqid
							+ "] send failed.");
					int type = -1;
					if (message != null) {
						org.jivesoftware.smack.packet.Message.Type t = message.getType();
						if (t == org.jivesoftware.smack.packet.Message.Type.chat) {
							type = 0;
						} else if (t == org.jivesoftware.smack.packet.Message.Type.groupchat) {
							type = 1;
						} else if (t == org.jivesoftware.smack.packet.Message.Type.discussion) {
							type = 5;
						}
						// reSend becomes 1, so a confirmation arriving later still tells the chat
						// callbacks.
						confirm.reSend = 1;
						markMessageSendFailed(type, this.seqid, confirm.jid);
					}
				}
			}
		}
	}

	/**
	 * Parses the global configuration reply in two layouts: namespaced child elements, where
	 * groupcfg and discussioncfg blocks and Item blocks become EmConfig entries, and an older form
	 * with attributes on Item. Each item's type selects which URL field of the company object it
	 * fills.
	 */
	private class SaasParser implements IQProvider {

		public EmCompanyName parseIQ(XmlPullParser parser) throws Exception {
			EmConfig item = null;
			EmCompanyName company = new EmCompanyName();

			boolean done = false;
			EmCompanyName companyName = null;

			int eventType = parser.getEventType();
			do {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					if ("net263:global:cfg".equals(namespace)) {
						if (elementName.equals("groupcfg")) {
							item = new EmConfig();
							item.appType = "groupcfg";
						} else if (elementName.equals("groupusermax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								item.usermax = parser.nextText();
							}
						} else if (elementName.equals("discussioncfg")) {

							item = new EmConfig();
							item.appType = "discussioncfg";
						} else if (elementName.equals("discussionusermax")) {
							if (item != null && "discussioncfg".equals(item.appType)) {
								item.usermax = parser.nextText();
							}
						} else if (elementName.equals("creategroupmax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								String s = parser.nextText();
								item.createmax = s;
							}
						} else if (elementName.equals("joinedgroupmax")) {
							if (item != null && "groupcfg".equals(item.appType)) {
								String s = parser.nextText();
								item.joinedmax = s;
							}
						} else if (elementName.equals("company")) {
							company.setCompanyName(parser.nextText());
						} else if (elementName.equals("DomainServer")) {
							company.setDomainServer(parser.nextText());
						} else if (elementName.equals("Domaintype")) {
							company.setDomaintype(Integer.parseInt(parser.nextText()));
						} else if (elementName.equals("Item")) {
							companyName = new EmCompanyName();
							item = new EmConfig();
						} else if (elementName.equals("name")) {
							if (null != companyName) {
								companyName.appName = parser.nextText();

								item.name = companyName.appName;
							}
						} else if (elementName.equals("apptype")) {
							if (null != companyName) {
								companyName.appType = parser.nextText();

								item.appType = companyName.appType;
							}
						} else if (elementName.equals("appurl")) {
							if (null != companyName) {
								companyName.appUrl = parser.nextText();

								item.appurl = companyName.appUrl;
							}
						} else if (elementName.equals("AppDesc")) {
							if (null != companyName) {
								item.AppDesc = parser.nextText();
							}
						}
					} else {
						if (elementName.equals("company")) {
							company.setCompanyName(parser.nextText());
						} else if (elementName.equals("DomainServer")) {
							company.setDomainServer(parser.nextText());
						} else if (elementName.equals("Domaintype")) {
							company.setDomaintype(Integer.parseInt(parser.nextText()));
						} else if (elementName.equals("Item")) {
							// 旧格式：配置项写在Item的属性中
							String itemName = parser.getAttributeValue("", "name");
							String itemType = parser.getAttributeValue("", "apptype");
							String itemUrl = parser.getAttributeValue("", "appurl");
							String itemDesc = parser.getAttributeValue("", "AppDesc");
							item.appType = itemType;
							item.AppDesc = itemDesc;
							item.name = itemName;
							item.appurl = itemUrl;

							if (null != itemName && (itemName.startsWith("WM") || itemName.equals("EMA"))
									&& (itemType.equals("wm") || itemType.equals("ema"))) {
								company.setMailUrl(parser.getAttributeValue("", "url"));
							}

							if (null != itemType) {
								if (itemType.equals("PCLOUD_BALANCE")) {
									company.url_pcloud_balance = parser.getAttributeValue("", "url");
								} else if (itemType.equals("BIND95")) {
									company.url_bind95 = parser.getAttributeValue("", "url");
								} else if (itemType.equals("APP_BUYNUMBER")) {
									company.url_app_buynumber = parser.getAttributeValue("", "url");
								} else if (itemType.equals("95040-DETAIL")) {
									company.url_95040_detail = parser.getAttributeValue("", "url");
								} else if (itemType.equals("APP_PHONEMEETING")) {
									company.conferenceUrl = parser.getAttributeValue("", "url");
								}
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					if ("net263:global:cfg".equals(namespace)
							&& (elementName.equals("groupcfg") || elementName.equals("discussioncfg"))) {

						// A group or discussion block is added to the config list when it closes.
						if (company.configList != null && item != null) {
							if ("groupcfg".equals(item.appType) || elementName.equals("discussioncfg")) {

								company.configList.add(item);
								item = null;
							}
						}
					} else if ("net263:global:cfg".equals(namespace) && companyName != null) {

						// A closing Item adds its entry and applies its URL by type; companyName
						// is cleared so the next Item starts fresh.
						if (elementName.equals("Item")) {
							String type1 = companyName.appType;

							if (company.configList != null) {
								company.configList.add(item);
								item = null;
							}

							// 如果此配置项为WM或者EMA应用
							if (null != companyName.appName && (companyName.appName.startsWith("WM") || companyName.appName.equals("EMA"))
									&& (companyName.appType.equals("wm") || companyName.appType.equals("ema"))) {
								company.setMailUrl(companyName.appUrl);
							}

							if (null != type1) {
								if (type1.equals("PCLOUD_BALANCE")) {
									// 如果apptype为PCLOUD_BALANCE则此url为获取话费余额的url地址
									company.url_pcloud_balance = companyName.appUrl;
								} else if (type1.equals("BIND95")) {
									// 如果apptype为BIND95则此url为虚拟号码绑定的url地址
									company.url_bind95 = companyName.appUrl;
								} else if (type1.equals("APP_BUYNUMBER")) {
									// 如果apptype为APP_BUYNUMBER则此url为网络购号的url地址
									company.url_app_buynumber = companyName.appUrl;
								} else if (type1.equals("95040-DETAIL")) {
									// 如果apptype为95040-DETAIL则此url为获取呼叫记录的url地址
									company.url_95040_detail = companyName.appUrl;
								} else if (type1.equals("APP_PHONEMEETING")) {
									// 如果apptype为APP_PHONEMEETING则此url为电话会议的url地址
									company.conferenceUrl = companyName.appUrl;
								} else if (type1.equals("HEAD_PHOTO")) {
									// 如果apptype为HEAD_PHOTO则此url为上传个人头像的url地址
									company.url_head_photo = companyName.appUrl;
									EmChatHistoryDbAdapter
											.getInstance()
											.updateUserSettings("header_server",
													company.url_head_photo);
								} else if (type1.equals("CONF_DETAIL")) {
									// 如果apptype为CONF_DETAIL则此url为会议详情的url地址
									company.url_conference_detail = companyName.appUrl;
								} else if (type1.equals("OFFLINE_PASSWD")) {
									if (!TextUtils.isEmpty(companyName.appUrl)) {
										IndividualSetting.setCurrentEmsPwd(companyName.appUrl);
									}
								} else if (type1.equals("OFFLINE_ADDRESS")) {
									Log.d(TAG, "OFFLINE_ADDRESS : " + companyName.appUrl);
									if (!TextUtils.isEmpty(companyName.appUrl)) {
										// The value has the form server:port, so "h:5222" gives
										// server "h" and port "5222"; a value without ':' is
										// ignored.
										String[] split = companyName.appUrl.split(":");
										if (split != null && split.length > 1) {
											IndividualSetting.setOfflineServerPort(split[1]);
											IndividualSetting.setOfflineServer(split[0]);
										}
									}
								} else if (type1.equals("MOD_PASSWD")) {
									EmChatHistoryDbAdapter.getInstance().updateUserSettings("key_mod_pwd",
											companyName.appUrl);
								}

							}

							companyName = null;
						}

					} else if (parser.getName().equals("query")) {
						done = true;
					}
				}
			} while (!done);

			return company;
		}

	}

	/**
	 * Lets processPacket see only these packet types; a new custom packet type has to be listed
	 * here to be dispatched.
	 */
	class EmFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			return EmMail.class.isInstance(packet) || EmSession.class.isInstance(packet) || EmCompanyName.class.isInstance(packet)
					|| EmSaas.class.isInstance(packet) || EmMeeting.class.isInstance(packet) || EmMessageRoaming.class.isInstance(packet)
					|| EmAppSession.class.isInstance(packet) || EmAppType.class.isInstance(packet) || Em95040.class.isInstance(packet)
					|| EmMeeting.class.isInstance(packet) || EMGroup.class.isInstance(packet) || SASLMechanism.Success.class.isInstance(packet)
					|| EMDiscuss.class.isInstance(packet) || SASLMechanism.Failure.class.isInstance(packet)
					|| EmAudioSession.class.isInstance(packet) || Bind.class.isInstance(packet)
					|| EmSipRegistration.class.isInstance(packet) || EmConferenceinfo.class.isInstance(packet)
					|| EmMtpyInfo.class.isInstance(packet) || EmResourceManagement.class.isInstance(packet)
					|| EmSessionCleanIQ.class.isInstance(packet) || EmSessionListIQ.class.isInstance(packet)
					|| SessionDeleteIQ.class.isInstance(packet) || EmSyncMessageIQ.class.isInstance(packet);
		}
	}

	/**
	 * 应用列表解析eg.<query xmlns="net263:saas:list">
	 * <Item show="show" sort="1" name="xxx" url="..." apptype="" saastype="x_app"/> <Item show="show" sort="2" name="yyy" url="..."
	 * apptype="" saastype="m_app"/> </query>
	 * 
	 */

	private class AppsParser implements IQProvider {
		/**
		 * Parses the application list, in either the namespaced form with child elements or the
		 * older attribute form shown above. The callbacks are told from processPacket.
		 */
		public EmSaas parseIQ(XmlPullParser parser) throws Exception {
			String s = null;
			EmSaas saas = new EmSaas();
			int eventType = parser.getEventType();
			boolean done = false;

			boolean isWorkApp = false;

			CompanyApp app = null;

			do {
				// The version comes from the ver attribute of the opening query tag, read before
				// advancing.
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if (parser.getName().equals("query")) {
						String show = parser.getAttributeValue(null, "ver");
						s = show;

					}
				}
				try {
					eventType = parser.next();
				} catch (XmlPullParserException e) {
					throw e;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					String namespace = parser.getNamespace();
					if ("net263:saas:list".equals(namespace)) {
						saas.setVersion(s);
						if (elementName.equals("work")) {
							isWorkApp = true;
						} else if (elementName.equals("Item")) {
							app = new CompanyApp();

						} else if (elementName.equals("appid")) {
							app.setAppId(parser.nextText());

						} else if (elementName.equals("apppwd")) {

							app.setApppwd(parser.nextText());
						} else if (elementName.equals("domain")) {
							app.setDomain(parser.nextText());

						} else if (elementName.equals("name")) {
							app.setName(parser.nextText());
						} else if (elementName.equals("Description")) {

							// Inside a work element the description is set to WORK_APP and the
							// element's text is left for the next pass.
							if (isWorkApp) {
								// 工作应用以此描述作为标识
								app.setDescription("WORK_APP");
							} else {
								app.setDescription(parser.nextText());
							}

						} else if (elementName.equals("Icon")) {
							if (parser.getAttributeValue("", "type") != null) {
								app.setIconType(parser.getAttributeValue("", "type"));
							}
						} else if (elementName.equals("sort")) {
							String sort = parser.nextText();
							if (sort != null && !sort.equals("")) {
								app.setSort(Integer.parseInt(sort));
							}
						} else if (elementName.equals("show")) {
							String temshow = parser.nextText();
							if (temshow != null && !temshow.equals("")) {
								app.setShow(Integer.parseInt(temshow));
							}

						} else if (elementName.equals("appuacflag")) {
							app.setAppuacFlag(parser.nextText());
						} else if (elementName.equals("appurl")) {
							app.setUrl(parser.nextText());
						} else if (elementName.equals("appshowtype")) {
							app.setAppshowtype(parser.nextText());
						} else if (elementName.equals("awwidth")) {
							String awwidth = parser.nextText();
							if (awwidth != null && !awwidth.equals("")) {
								app.setAwwidth(Integer.parseInt(awwidth));
							}
						} else if (elementName.equals("awheigth")) {
							String awheigth = parser.nextText();
							if (awheigth != null && !awheigth.equals("")) {
								app.setAwheigth(Integer.parseInt(awheigth));
							}
						} else if (elementName.equals("sessurl")) {
							app.setSessurl(parser.nextText());
						} else if (elementName.equals("sessshowtype")) {
							app.setSessshowtype(parser.nextText());
						} else if (elementName.equals("swwidth")) {
							String swwidth = parser.nextText();
							if (swwidth != null && !swwidth.equals("")) {
								app.setSwwidth(Integer.parseInt(swwidth));
							}
						} else if (elementName.equals("swheigth")) {
							String swheigth = parser.nextText();
							if (swheigth != null && !swheigth.equals("")) {
								app.setSwheigth(Integer.parseInt(swheigth));
							}
						} else if (elementName.equals("sessuacflag")) {
							app.setSessuacflag(parser.nextText());
						}

					} else if (elementName.equals("Item")) {
						String show = parser.getAttributeValue("", "show");

						if (TextUtils.isEmpty(show))
							continue;
						if (show.equals("show")) {
							app = new CompanyApp();

							app.setSort(Integer.parseInt(parser.getAttributeValue("", "sort")));
							app.setName(parser.getAttributeValue("", "name"));
							app.setUrl(parser.getAttributeValue("", "url"));
							app.setAppType(parser.getAttributeValue("", "apptype"));
							app.setSaasType(parser.getAttributeValue("", "saastype"));
						}

					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("work")) {
						isWorkApp = false;
					} else if (elementName.equals("Item")) {
						// Each closing Item adds the current app to the list.
						saas.getAppList().add(app);
					} else if (elementName.equals("query")) {

						// The list and version reach the listeners from processPacket, after
						// the list has been stored.

						done = true;

					}

				}
			} while (!done);
			// The parsed version is saved as the current app list version.
			EmServiceSetting.getInstance().setSaasVersion(s);
			return saas;
		}
	}

	public static class GROUPONEITEM {
		public String room;
		public String jid;
		public String nickname;
	}

	class MultChatMessageListener implements PacketListener {
		MultiUserChat user;

		public MultChatMessageListener(MultiUserChat user) {
			this.user = user;
		}

		@Override
		public void processPacket(Packet packet) {
		}
	}

	class MultUserProvider implements PacketExtensionProvider {

		@Override
		public MUCUser parseExtension(XmlPullParser parser) throws Exception {
			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = null;
			boolean done = false;
			while (!done) {
				int eventType = parser.next();
				if (eventType == 2) {
					String name = parser.getName();
					if (name.equals("invite")) {
						if (invite == null) {
							invite = new MUCUser.Invite();
						}
						invite.setFrom(parser.getAttributeValue("", "from"));
					} else if (name.equals("reason")) {
						if (invite == null) {
							invite = new MUCUser.Invite();
						}
						invite.setReason(parser.nextText());
					} else if (name.equals("item")) {
						MUCUser.Item item = new MUCUser.Item(parser.getAttributeValue("", "affiliation"), parser.getAttributeValue("", "role"));
						item.setJid(parser.getAttributeValue("", "jid"));
						mucUser.setItem(item);
					}
				} else if (eventType == 3) {
					String name = parser.getName();
					if (name.equals("x")) {
						done = true;
					}
				}
			}
			if (invite != null) {
				mucUser.setInvite(invite);
			}
			return mucUser;
		}
	}

	class MultRosterStatus implements ParticipantStatusListener {

		MultiUserChat multchat = null;
		String room;

		public MultRosterStatus(String room, MultiUserChat multchat) {
			this.room = room;
			this.multchat = multchat;
		}

		@Override
		public void kicked(String arg0, String arg1, String arg2) {

		}

		@Override
		public synchronized void joined(String user) {

			Occupant occstatus = multchat.getOccupant(user);
			String role = occstatus.getRole();

			List<EmMultChatInterface> emlist = mapMultChatInterfaces.get(room);

			for (EmMultChatInterface emMultChatInterface : emlist) {
				try {
					emMultChatInterface.memberStatus(room, user, true, role);
				} catch (RemoteException e) {
				}
			}
		}

		@Override
		public synchronized void left(String user) {

			List<EmMultChatInterface> emlist = mapMultChatInterfaces.get(room);

			for (EmMultChatInterface emMultChatInterface : emlist) {
				try {
					emMultChatInterface.memberStatus(room, user, false, null);
				} catch (RemoteException e) {
				}
			}

		}

		@Override
		public void banned(String user, String arg1, String arg2) {

		}

		@Override
		public void membershipGranted(String user) {

		}

		@Override
		public void membershipRevoked(String user) {

		}

		@Override
		public void moderatorGranted(String user) {

		}

		@Override
		public void moderatorRevoked(String user) {

		}

		@Override
		public void ownershipGranted(String user) {

		}

		@Override
		public void ownershipRevoked(String user) {

		}

		@Override
		public void adminGranted(String user) {

		}

		@Override
		public void adminRevoked(String user) {

		}

		@Override
		public void voiceGranted(String user) {

		}

		@Override
		public void voiceRevoked(String user) {

		}

		@Override
		public void nicknameChanged(String arg0, String arg1) {

		}

	}

	class MeetingFilter implements PacketFilter{
		@Override
		public boolean accept(Packet packet) {
			if(EmMeeting.class.isInstance(packet)){
				return true;
			}else{
				return false;
			}
		}
		
	}
	class RoamingFilter implements PacketFilter{
		@Override
		public boolean accept(Packet packet) {
			if(EmMessageRoaming.class.isInstance(packet))
				return true;
			else 
				return false;
		}
	}
	class RoamingResultListener implements PacketListener{

		@Override
		public void processPacket(Packet packet) {
			// Converts a roaming reply the way processPacket does, also copying the push sender
			// fields, then sends the empty end marker.
			if (packet instanceof EmMessageRoaming) {
				EmMessageRoaming mroaming = (EmMessageRoaming) packet;
				EmMessageRoamingAIDL aidlmsg = new EmMessageRoamingAIDL();
				aidlmsg.sessionType = mroaming.sessionType;
				aidlmsg.sessionId = mroaming.sessionId;
				aidlmsg.pageId = mroaming.pageId;
				aidlmsg.pageSize = mroaming.pageSize;
				aidlmsg.start = mroaming.start;
				aidlmsg.end = mroaming.end;
				aidlmsg.msgIdList = mroaming.msgIdList;
				for (org.jivesoftware.smack.packet.Message pmsg : mroaming
						.getMessageList()) {
					EmMessage message = new EmMessage();
					message.to = pmsg.getTo();
					message.seqid = pmsg.getSeqId();
					message.subject = pmsg.getSubject();
					message.title = pmsg.title;
					if(message.title!=null&&!message.title.equals(""))
					{
						message.title = EmChatContent.convertXmlStr(message.title);
					}
					message.name = pmsg.getNickName();
					message.setAtInfo(pmsg.getAtInfoString());
					message.from = pmsg.getFrom();
					message.time = pmsg.time;
					message.src_mobile = pmsg.src_mobile;
					message.msgtype = pmsg.getType().ordinal();
					message.guid = pmsg.getGuid();
					message.date = pmsg.getDate();
					message.body = pmsg.getBody();
					message.setSender(pmsg.getSender());
					message.setOaname(pmsg.getOaname());
					message.setOaurl(pmsg.getOaurl());
					message.fromnick = pmsg.getFromnick();
					if (emRoamingMsgsInterface != null) {
						try {
							emRoamingMsgsInterface.HandleOneRoamingMsgsResult(message);
						} catch (RemoteException e) {
						}
					}
				}
				if (emRoamingMsgsInterface != null) {
					try {
						emRoamingMsgsInterface
								.HandleRoamingMsgsResult(new EmMessage());
					} catch (RemoteException e) {
					}
				}
			}
		}
		
	}
	class AudioSessionProvider implements IQProvider {

		@Override
		public EmAudioSession parseIQ(XmlPullParser parser) throws Exception {
			// Reads action, sid and initiator from the jingle element, whether it is the current
			// one or a later one, plus reason and icesdp text, until jingle closes.
			EmAudioSession mSession = new EmAudioSession(null, null, null);
			if (parser.getName().equals("jingle")) {
				mSession.action = parser.getAttributeValue("", "action");
				mSession.sid = parser.getAttributeValue("", "sid");
				mSession.initiator = parser.getAttributeValue("", "initiator");
			}
			boolean done = false;
			while (!done) {
				int eventtype = parser.next();
				if (eventtype == XmlPullParser.START_TAG) {
					String namespace = parser.getName();
					if (namespace.equals("jingle")) {
						mSession.action = parser.getAttributeValue("", "action");
						mSession.sid = parser.getAttributeValue("", "sid");
						mSession.initiator = parser.getAttributeValue("", "initiator");
					} else if (namespace.equals("reason")) {
						mSession.reason = parser.nextText();
					} else if (namespace.equals("icesdp")) {
						mSession.sdp = parser.nextText();
					}
				} else if (eventtype == XmlPullParser.END_TAG) {
					String sNameSpace = parser.getName();
					if (sNameSpace.equals("jingle")) {
						done = true;
					}
				}
			}
			return mSession;
		}
	}
	private class GroupInfoParser implements IQProvider {

		@Override
		public EMGroup parseIQ(XmlPullParser parser) throws Exception {
			EMGroup mGroup = new EMGroup();
			// Branches on the action attribute: remove and invite read the invitee and group name,
			// configuration reads fields and members, list reads groups with their members and
			// settings, and unique reads the new group id.
			String u_action = parser.getAttributeValue("", "action");
			String u_operate = parser.getAttributeValue("", "operate");
			mGroup.action = u_action;
			if (u_action != null && (u_action.equals("remove") || u_action.equals("invite"))) {
				mGroup.invitation = mGroup.new Invitation();
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("item")) {
							mGroup.invitation.InviteeJid = parser.getAttributeValue("", "jid");
							mGroup.invitation.InviteeNick = parser.getAttributeValue("", "nick");
							mGroup.invitation.Subscription = parser.getAttributeValue("", "subscription");
						} else if (namespace.equals("group")) {
							mGroup.invitation.GroupName = parser.getAttributeValue("", "name");
						}

					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("configuration")) {
				EMGroup.GROUPINFO groupinfo = new EMGroup.GROUPINFO();
				String sText = null;
				mGroup.operate = u_operate;
				mGroup.GroupInfoList.add(groupinfo);
				EMGroup.Item item = null;
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("field")) {
							String method = parser.getAttributeValue("", "var");
							if (method.equals("groupuser#mobilerecvset")) {
								parser.next();
								if (parser.getName().equals("value")) {
									sText = parser.nextText();
									if (item != null) {
										item.setMsgSet(sText);
									}
								}
							} else if (method.equals("group#jointime")) {
								parser.next();
								if (parser.getName().equals("value")) {
									sText = parser.nextText();
									if (item != null) {
										item.setJoinTime(sText);
									}
								}
							} else {
								parser.next();
								if (parser.getName().equals("value")) {
									if (method.equals("group#name")) {
										sText = parser.nextText();
										groupinfo.setName(sText);
									} else if (method.equals("group#public")) {
										sText = parser.nextText();
										mGroup.setPublicText(sText);

									}
								}
							}
						} else if (namespace.equals("item")) {
							String item_jid = parser.getAttributeValue("", "jid");
							String item_nick = parser.getAttributeValue("", "nick");
							String item_role = parser.getAttributeValue("", "role");
							String item_subscription = parser.getAttributeValue("",
									"subscription");
							item = new EMGroup.Item();
							item.setJid(item_jid);
							item.setNick(item_nick);
							item.setRole(item_role);
							// Members whose subscription is subscribe are left out of the group.
							if (!(item_subscription.equals("subscribe"))) {
								groupinfo.addItem(item);
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("list")) {
				EMGroup.Item item = null;
				EMGroup.GROUPINFO groupinfo = null;
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						String namestring = parser.getNamespace();
						if (namespace.equals("group")) {
							groupinfo = new EMGroup.GROUPINFO();
							groupinfo.setName(parser.getAttributeValue("", "name"));
							groupinfo.setGid(parser.getAttributeValue("", "groupid"));
							String sNum=parser.getAttributeValue("", "join_num");
							if(sNum!=null){
								groupinfo.setSum(Integer.valueOf(sNum));
							}
							mGroup.GroupInfoList.add(groupinfo);
						} else if (namespace.equals("item")) {
							item = new EMGroup.Item();
							item.setJid(parser.getAttributeValue("", "jid"));
							item.setNick(parser.getAttributeValue("", "nick"));
							item.setRole(parser.getAttributeValue("", "role"));
							groupinfo.addItem(item);
						} else if (namespace.equals("field")) {
							String fildString = parser.getAttributeValue("", "var");
							if (fildString.equals("group#public")) {
								parser.next();
								if (parser.getName().equals("value")) {
									String publicString = parser.nextText();
									mGroup.setPublicText(publicString);
									if(groupinfo!=null){
										groupinfo.setPublicString(publicString);
									}
								}
							} else if (fildString.equals("groupuser#recvset")) {
								parser.next();
								if (parser.getName().equals("value")) {
									String msgSetText = parser.nextText();
									if (item != null) {
										item.setMsgSet(msgSetText);
										groupinfo.setRecvSet(msgSetText);
									}
								}
							}
						} else if(namespace.equals("x")&&namestring.equals("net263:im:user")){
							if(!mGroup.ifGetPublicText()){
								mGroup.setPublicText("");
							}
							return mGroup;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("query")) {
							done = true;
						}
					}
				}
			} else if (u_action.equals("unique")) {
				mGroup.invitation = mGroup.new Invitation();
				boolean done = false;
				while (!done) {
					int eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						String namespace = parser.getName();
						if (namespace.equals("groupid")) {
							String sText = parser.nextText();
							mGroup.invitation.GroupJid = sText;
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// The unique branch stops at the first end tag.
						done = true;
					}
				}
			}
			return mGroup;
		}
	}
	private class DiscussParser implements IQProvider {
		private final int DiSCUSSION_LIST = 1;
		private final int DiSCUSSION_DETAIL = 2;
		private final int DiSCUSSION_QUIT = 3;
		private final int DiSCUSSION_TOPIC = 4;
		private final int DiSCUSSION_INVITE = 5;

		@Override
		public EMDiscuss parseIQ(XmlPullParser parser) throws Exception {
			EMDiscuss mDiscuss = new EMDiscuss();
			LinkedList<EMDiscuss.Item> itemlist = new LinkedList<EMDiscuss.Item>();
			EMDiscuss.Item item = null;
			LinkedList<EMDiscuss.Member> list = null;
			int eventType = parser.getEventType();
			boolean done = false;
			int iType=0;
			while (!done) {
				// The namespace of each event selects the mode; a mode stays set until another
				// known namespace appears.
				int type=parser.next();
				if ("net263:discussion:list".equals(parser.getNamespace())) {
					iType = DiSCUSSION_LIST;
				} else if ("net263:discussion:detail".equals(parser.getNamespace())) {
					iType = DiSCUSSION_DETAIL;
				} else if ("net263:discussion:quit".equals(parser.getNamespace())) {
					iType = DiSCUSSION_QUIT;
				} else if ("net263:discussion:topic".equals(parser.getNamespace())) {
					iType = DiSCUSSION_TOPIC;
				} else if ("net263:discussion:invite".equals(parser.getNamespace())) {
					iType = DiSCUSSION_INVITE;
				}
				// The START_TAG case has no break, so after it the END_TAG handling runs too for
				// the same tag.
				switch (type) {
				case XmlPullParser.START_TAG:
					switch (iType) {
					case DiSCUSSION_INVITE:
						if("guid".equals(parser.getName())){
							mDiscuss.setGUID(parser.nextText());
						}else if("topic".equals(parser.getName())){
							mDiscuss.setTopic(parser.nextText());
						}else if("item".equals(parser.getName())){
							EMDiscuss.Member member=new EMDiscuss.Member();
							member.setGuid(mDiscuss.getGUID());
							member.setJid(parser.getAttributeValue("", "jid"));
							member.setNick(parser.getAttributeValue("", "nick"));
							mDiscuss.getMemberList().add(member);
						}
						break;
					case DiSCUSSION_TOPIC:
						if ("item".equals(parser.getName())) {
							item = new EMDiscuss.Item();
							
						}
						if(null!=item){
							if("guid".equals(parser.getName())){
								item.setGuid(parser.nextText());
							}else if("topic".equals(parser.getName())){
								item.setTopic(parser.nextText());
							}else if("version".equals(parser.getName())){
								item.setVersion(parser.nextText());
							}
						}
						break;
					case DiSCUSSION_DETAIL:
						if(item==null){
							item = new EMDiscuss.Item();
						}
						if("guid".equals(parser.getName())){
							item.setGuid(parser.nextText());
						}else if("usernum".equals(parser.getName())){
							item.setUsernum(Integer.valueOf(parser.nextText()));
						}else if("version".equals(parser.getName())){
							item.setVersion(parser.nextText());
						}else if("topic".equals(parser.getName())){
							item.setTopic(parser.nextText());
						}else if("recvflag".equals(parser.getName())){
							String sText=parser.nextText();
							if(sText!=null&&sText.length()>0){
								item.setRecvflag(Integer.valueOf(sText));
							}
						}else if("jointime".equals(parser.getName())){
							String sText=parser.nextText();
							if(sText!=null&&sText.length()>0){
								item.setJointime(sText);
							}
						}else if("creator".equals(parser.getName())){
							item.setCreatorJid(parser.getAttributeValue("", "jid"));
							item.setCreatorNick(parser.getAttributeValue("", "nick"));
						}else if("createtime".equals(parser.getName())){
							item.setCreatetime(parser.nextText());
						}else if("lastmsgtime".equals(parser.getName())){
							item.setLastmsgtime(parser.nextText());
						}else if("users".equals(parser.getName())){
							list=new LinkedList<EMDiscuss.Member>();
						}
						if(null!=list){
							if ("item".equals(parser.getName())) {
								EMDiscuss.Member member=new EMDiscuss.Member();
								member.setJid(parser.getAttributeValue("", "jid"));
								member.setNick(parser.getAttributeValue("", "nick"));
								// The member whose jid equals the creator's is marked owner, all
								// others member.
								if(member.getJid().equals(item.getCreatorJid())){
									member.setOwnerid("owner");
								}else{
									member.setOwnerid("member");
								}
								list.add(member);
							}
						}
						break;
					case DiSCUSSION_QUIT:
						mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.QUIT);
						if("guid".equals(parser.getName())){
							mDiscuss.setGUID(parser.nextText());
						}else if("item".equals(parser.getName())){
							item = new EMDiscuss.Item();
							item.setQuitJid(parser.getAttributeValue("", "jid"));
							item.setQuitNick(parser.getAttributeValue("", "nick"));
							itemlist.add(item);
						}
						break;
					case DiSCUSSION_LIST:
						if ("item".equals(parser.getName())) {
							item = new EMDiscuss.Item();
						}
						if(null!=item){
							if("guid".equals(parser.getName())){
								item.setGuid(parser.nextText());
							}else if("usernum".equals(parser.getName())){
								item.setUsernum(Integer.valueOf(parser.nextText()));
							}else if("version".equals(parser.getName())){
								item.setVersion(parser.nextText());
							}else if("topic".equals(parser.getName())){
								item.setTopic(parser.nextText());
							}else if("recvflag".equals(parser.getName())){
								item.setRecvflag(Integer.valueOf(parser.nextText()));
							}else if("jointime".equals(parser.getName())){
								item.setJointime(parser.nextText());
							}else if("creator".equals(parser.getName())){
								item.setCreatorJid(parser.getAttributeValue("", "jid"));
								item.setCreatorNick(parser.getAttributeValue("", "nick"));
							}else if("createtime".equals(parser.getName())){
								item.setCreatetime(parser.nextText());
							}else if("lastmsgtime".equals(parser.getName())){
								item.setLastmsgtime(parser.nextText());
							}
						}
						break;
					default:
						break;
					}
					// start tags also go through the end-tag checks below
				case XmlPullParser.END_TAG:
					switch (iType) {
					case DiSCUSSION_LIST:
						if ("item".equals(parser.getName())) {
							// An item enters the list once, when its end tag is seen.
							if(!itemlist.contains(item))itemlist.add(item);
						} else if ("query".equals(parser.getName())) {
							mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.LIST);
							done=true;
						}
						break;
					case DiSCUSSION_TOPIC:
						if ("item".equals(parser.getName())) {
							
						} else {
							if ("users".equals(parser.getName())) {
								item.setMemberList(list);
								itemlist.clear();
								itemlist.add(item);
							}
							if ("query".equals(parser.getName())) {
								mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.TOPIC);
								done=true;
							}
						}
						break;
					case DiSCUSSION_DETAIL:
						if ("item".equals(parser.getName())) {
							
						} else {
							if ("users".equals(parser.getName())) {
								item.setMemberList(list);
								itemlist.clear();
								itemlist.add(item);
							}
							if ("query".equals(parser.getName())) {
								mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.DETAIL);
								done=true;
							}
						}
						break;
					case DiSCUSSION_QUIT:
						if ("query".equals(parser.getName())) {
							done=true;
						}
						break;
					case DiSCUSSION_INVITE:
						if ("query".equals(parser.getName())) {
							mDiscuss.setEmDiscussType(EMDiscuss.DiscussInfoType.INVITE);
							done=true;
						}
						break;
					}
				default:
					break;
				}
			}
			// The collected items replace the packet's list; QUIT items were added as they were
			// read.
			mDiscuss.setItemList(itemlist);
			return mDiscuss;
		}

	}

	class GroupFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EMGroup.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
