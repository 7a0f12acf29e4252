package com.em.mobile.service;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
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

public class EmNetManager implements
			ConnectionListener, Roster.LoginConflict,InvitationListener,RosterListener,VCard.GetVCardInfoInterface,MessageListener,ChatManagerListener,PacketListener  {
    /**
     * The value is in milliseconds: 200 * 1000 = 200000.
     */
    public static int PING_INTERNAL_TIME = 200*1000; //默认200s去ping
    private static final String CHANNEL_ID = "channel_id";
	private static final String TAG = EmNetManager.class.getSimpleName();
	/**
	 * Shared by all instances and by RoamingMsgsParser.
	 */
	private static XMPPConnection conn;
	public static final String enterNotifyJid = "notifyuser#mail-host.example@im-server.example";
	public static Context context;
	public static EmNetManager instance;
	static String loginUserName;
	static java.util.HashMap<String,Object > sendConfirm = new java.util.HashMap<String,Object>();
	public static boolean canInit = true;
	public static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
	public static int notifycode = 1;
	public static int mailnotifycode = 30000;
	
	// Parses roaming (server-stored) messages into an EmMessageRoaming packet
	private class RoamingMsgsParser implements IQProvider{
		/**
		 * Reads the static conn at parse time, so parsing uses whatever connection is current
		 * then.
		 */
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmMessageRoaming mroam = new EmMessageRoaming();
			
			mroam.setMessageList(PacketParserUtils.parseMessages(parser,EmNetManager.conn));
			return mroam;
		}
	}

	/**
	 * Holds the smack Chat with one primary callback and any further callbacks for the same
	 * conversation.
	 */
	public class CHATINFO
	{
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = 
			new ArrayList<EmChatInterface>();
	}
	
	static INetService netService;
	static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Runs on every (re)bind. The old in-process instance is logged off and dropped before
			// the service builds its own, so a later getNetManagerInstance() starts from a fresh
			// object.
			netService = INetService.Stub.asInterface(service);
			Log.d("debug", "NetManager onServiceConnected1111");
			if (EmNetManager.instance != null) {
				Log.d("debug", "NetManager onServiceConnected destroy");
				EmNetManager.instance.LogOffAndDestroyConn(false);
				EmNetManager.instance = null;
			}
			Log.d("debug", "NetManager onServiceConnected2222");
			// A RemoteException from any call here skips the remaining calls in this block and is
			// ignored.
			try {
				netService.createNetManager();
				EmNetManager.getInstance().clearexistchats();
				netService.LogOffAndDestroyConn(false);
			} catch (RemoteException e) {
			}
			EmApplication.getInstance().setDefaultInterface();
			Log.d("debug", "NetManager onServiceConnected4444");
			// Exactly one branch runs: a live EmMobileActivity gets UI message 326, a live
			// EmMainActivity gets all its callbacks re-registered and a saved-credential login,
			// and with neither the service logs in directly.
			if (EmMobileActivity.instance != null) {
				Log.d("debug", "NetManager onServiceConnected5555");
				Message msg = new Message();
				msg.what = 326;
				 EmMobileActivity.instance.uiHandler.sendMessage(msg);
			} else if (EmMainActivity.instance != null) {
				EmAudioSessionManager.getInstance().registerInterface(EmMainActivity.instance);
				// A RemoteException here skips every later registration in this block.
				try {
					Log.d("debug", "NetManager onServiceConnected6666");
					EmNetManager.getInstance().setLoginInterface(
							EmMainActivity.instance.loginresultimpl);
					// setGroupInterface appends to groupinterfacelist, so the list is cleared
					// first. Otherwise every reconnect would add the same callbacks again.
					EmNetManager.getInstance().clearGroupInterface();
					EmNetManager.getInstance().setGroupInterface(
							EmMainActivity.groupimpl);
					// The groupinterface field ends up holding this second interface, while the
					// list keeps both.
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
				String usernamesave = EmNetManager.db.getUserSettings("name", "");
				// Auto-login needs both a non-empty saved name and a non-empty saved password.
				// Otherwise nothing is logged in.
				if (usernamesave != null && usernamesave.length() > 0) {
					Log.d("debug", "NetManager onServiceConnected888");
					String pwdsave = EmNetManager.db.getUserSettings("psw", "");
					if (pwdsave != null && pwdsave.length() > 0) {
						Log.d("debug", "NetManager onServiceConnected999");
						try {
							// The port falls back to "5222" when unset. A stored value must parse
							// as an int.
							EmNetManager.getNetManagerInstance().setServSetting(EmNetManager.db.getUserSettings("SeverAddr", ""),Integer.parseInt(EmNetManager.db.getUserSettings("SeverPort", "5222")));
							EmNetManager.getInstance().setServerce("im-server.example");
							EmNetManager.getInstance().setLoginInfo(usernamesave,pwdsave,"gloox2008");
							EmNetManager.getInstance().LoginOffline();
						} catch (RemoteException e) {
						}
						// reConnect follows LoginOffline, so the offline login state is set before
						// reconnecting.
						if (EmMainActivity.instance != null) {
							EmMainActivity.instance.reConnect();
						}

					}
				}
			} else {
				try {
					Log.d("debug", "NetManager onServiceConnected00000");
					EmNetManager.getNetManagerInstance().setServSetting(EmNetManager.db.getUserSettings("SeverAddr", ""),Integer.parseInt(EmNetManager.db.getUserSettings("SeverPort", "5222")));
					EmNetManager.getInstance().Login();
				} catch (RemoteException e) {
				}
			}

		}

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
	 * The subscription mode is a static Smack default, so it applies to every Roster created
	 * afterwards, not only to this instance's.
	 */
	public EmNetManager() {
		// Subscription requests are handled manually
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	/**
	 * Returns the remote service proxy, not an EmNetManager. It is null while the service is
	 * unbound.
	 */
	public static synchronized INetService getInstance() {
		return netService;
	}

	/**
	 * Returns the in-process manager, creating it lazily. Class-level synchronization keeps
	 * concurrent callers to a single instance.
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

	EmSipRegistrationInterface sipRegistrationInterface;
	/**
	 * Volatile so that login progress written on one thread is seen by others.
	 */
	public volatile boolean logining = false;
	HashMap<String, MultiUserChat> mapMultChat = new HashMap<String, MultiUserChat>();
	/**
	 * conn is static, so this clears the connection for every instance and for RoamingMsgsParser.
	 */
	public synchronized void clearConnection()
	{
		conn = null;
	}
	String username;
	String userpwd;
	String serverce;
	String userSetservaddr;
	String name;
	String realname;
	EmLoginResultInterface logininterface;
	EmMailInterface mailinterface;
	EmMultChatInterface defaultMultChatStatusInterface;
	EmSessionInterface apptypeinterface;
	EmSessionInterface sessioninterface;
	EmAudioSessionInterface audiosessioninterface;
	EmUserInterface defaultUserInterface;
	EmChatInterface defaultChatInterface;
	EmSmsChatInterface defaultSmsChatInterface;
	EmResourceManagementInterface emResourceManagementInterface;
	EmSaasInterface emSaasInterface;
	public ArrayList<EmSmsChatInterface> SmsChatInterfaceList = new ArrayList<EmSmsChatInterface>();
	String servaddr;
	long servport;
	String resource;
	PendingIntent alarmpi;
	public String defaultcode;
	public String authid;
	public Roster roster;
	public String pwd95040;
	public String bindcode;
	EMGroupInterface groupinterface;
	EMDiscussInterface discussInterface;
	EmGroupStateInterface groupinterfaceconfig;
	EmCompanyNameInterface companyinterface;
	EmVCardInterface vcardinterface;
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
	 * The field always holds the last interface set. The list keeps every one added, including
	 * repeats.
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
	 * The current groupinterface field is cleared whatever emgi is.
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
	
	/**
	 * The current discussInterface field is cleared whatever emdi is.
	 */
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
	
	
	List<EmRosterInterface> rosterinterfaceList = new ArrayList<EmRosterInterface>();

	ArrayList<EmPresenceInterface> presenceinterfacelist = new ArrayList<EmPresenceInterface>();
	ArrayList<EMGroupInterface> groupinterfacelist = new ArrayList<EMGroupInterface>();
	ArrayList<EmGroupStateInterface> groupStatefacelist = new ArrayList<EmGroupStateInterface>();
	ArrayList<EMDiscussInterface> discussInterfaceList = new ArrayList<EMDiscussInterface>();
	HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();
	HashMap<String, List<EmMultChatInterface>> mapMultChatInterfaces = new HashMap<String, List<EmMultChatInterface>>();
	/**
	 * Starts OFFLINE. It is volatile so reads from other threads see the latest state.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;
	
	public void addPresenceList(EmPresenceInterface epi)
	{
		// Duplicates are checked with equals() on the proxy here, unlike removal, which compares
		// binders.
		if (!presenceinterfacelist.contains(epi))
			presenceinterfacelist.add(epi);
	}
	
	
	
	/**
	 * Callbacks are matched by their binder, because two proxy objects for the same remote
	 * callback are not equal as objects. Only the first match is removed.
	 */
	public void removePresenceList(EmPresenceInterface epi)
	{
		for (EmPresenceInterface epi2:presenceinterfacelist)
		{
			if (epi2.asBinder().equals(epi.asBinder()))
			{
				presenceinterfacelist.remove(epi2);
				// The loop must stop right after the removal. Continuing to iterate the ArrayList
				// after remove() would throw ConcurrentModificationException.
				break;
			}
		}
	}
	
	
	
	private boolean isMsgSyncSuccess = false;

	Map<String, EmGroupStateInterface> mapTicked = new HashMap<String, EmGroupStateInterface>();  
	List<Em95040Interface> param95040interfaces = new ArrayList<Em95040Interface>();
	EmMeetingInterface emMeetingInterface = null;
	private EmRoamingMsgsInterface emRoamingMsgsInterface = null;
	RoamingMsgsParser roamingMsgsParser = new RoamingMsgsParser();
	HashMap<String, List<EmVCardInterface>> mapVardInterface = new HashMap<String, List<EmVCardInterface>>();
	List<String> confirmList = new ArrayList<String>();
	Set<String> discussguids = new HashSet<String>();
	int newsession = 0;
	List<HashMap<String, Object>> itemsseesion = new ArrayList<HashMap<String, Object>>();
	public Map<String, EmMainActivity.NOTIFICATION_INFO> mapNotify = new HashMap<String, EmMainActivity.NOTIFICATION_INFO>();
	public Map<String, EmMainActivity.NOTIFICATION_MAIL> mapMailNotify = new HashMap<String, EmMainActivity.NOTIFICATION_MAIL>();
	/**
	 * Concurrent maps, so roster, group and discuss entries can be read and updated from different
	 * threads without external locking.
	 */
	public ConcurrentHashMap<String, RosterPacket.Item> mapRoster = new ConcurrentHashMap<String, RosterPacket.Item>();
	public ConcurrentHashMap<String, EmGroupInfo> mapGroup = new ConcurrentHashMap<String, EmGroupInfo>();
	public ConcurrentHashMap<String, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String, EmDiscussItem>();
	Map<String, ParticipantStatusListener> mapStatus = new HashMap<String, ParticipantStatusListener>();
	/**
	 * Volatile so that other threads see the login-conflict flag as soon as it is set.
	 */
	public volatile boolean conflict = false;
	private EmSessionListInterface mSessionListInterface = null;
	private EmMessageInterface mMessageInterface = null;

	/**
	 * One callback is kept per group key. Setting a key again replaces the earlier callback.
	 */
	public void setGroupStateInterface(String groupEVNO ,EmGroupStateInterface gsi) {
		mapTicked.put(groupEVNO, gsi);
	}
	
	public void delGroupStateInterface(String groupEVNO)
	{
		mapTicked.remove(groupEVNO);
	}
	/**
	 * The field is always replaced, but the list receives each interface only once.
	 */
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
	
}
