package com.em.mobile.service;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.aidl.RosterItem;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.file.FileManager;
import com.em.mobile.packet.EmAudioSession;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmPresenceInterface;
import com.em.mobile.service.aidl.EmRosterInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.smack.provider.EmSessionCleanParseProvider;
import com.em.mobile.smack.provider.SessionDeleteProvider;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Receives connection, roster, presence, chat, invitation and packet events for the single shared
 * XMPP connection, and forwards them to the registered callback interfaces.
 */
public class EmNetManager implements ConnectionListener, Roster.LoginConflict, InvitationListener,RosterListener,VCard.GetVCardInfoInterface,MessageListener,ChatManagerListener,PacketListener
{

	public static Context context;
	private final static String TAG = EmNetManager.class.getSimpleName();
	/**
	 * There is one connection shared by all instances. null means none exists, and the failure
	 * paths in login() reset it to null.
	 */
	private static XMPPConnection conn;

	String 	username = null;
	String 	servaddr = null;
	String 	serverce = null;
	String 	resource = null;
	String userpwd = null;
	String userSetservaddr = null;
	long    servport;
	
	static String loginUserName = null;
	
	EmLoginResultInterface          logininterface;
	/**
	 * volatile so that other threads polling these flags see the login thread's updates.
	 */
	public volatile boolean         logining = false;
	List<EmRosterInterface>   rosterinterfaceList = new ArrayList<EmRosterInterface>();
	ArrayList<EmPresenceInterface>  presenceinterfacelist = new ArrayList<EmPresenceInterface>();
	EmChatInterface defaultChatInterface;
	EmSmsChatInterface defaultSmsChatInterface; 
	
	EmMultChatInterface defaultMultChatStatusInterface;
	
	public class CHATINFO
	{
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface>			 ChatInterfaceList = new ArrayList<EmChatInterface>();
		
	}
	
	HashMap<String,CHATINFO>	mapChatinfos = new HashMap<String,CHATINFO>();
	volatile IndividualSetting.IndividualState 		onlinestate = IndividualSetting.IndividualState.OFFLINE;
	public Roster roster;
	private boolean isMsgSyncSuccess = false;
	public volatile boolean conflict = false;
	
	/**
	 * This builds a connection without connecting. It is backed by local roster storage and leaves
	 * the state OFFLINE, so roster data is available before any network login.
	 */
	public synchronized void LoginOffline()
	{
		
		Log.d(TAG,"LoginOffline");
		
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
	
	/**
	 * The login runs on a new thread so the caller is not blocked by DNS and network I/O. That
	 * thread waits for this method's lock before it starts.
	 */
	public synchronized void Login()
	{
		
		new Thread(new  Runnable() {
			@Override
			public void run() {
				login();
			}
		}).start();
	}
	
	/**
	 * This runs only when a user name and a login callback exist and the state is OFFLINE or
	 * NONELOGIN. Otherwise it only clears logining. It is synchronized with Login(), so concurrent
	 * attempts run one after another.
	 */
	private synchronized void login() {
		
		conflict = false;
		
		logining = true;
		Log.d("synchronized void Login()","1");
		if (TextUtils.isEmpty(loginUserName)) {
			loginUserName = EmServiceSetting.getInstance(context).getLoginUserName();
		}
		this.username = loginUserName;
		// Whenever a default value is substituted for a setting, loadroster is cleared.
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
		if (username != null && logininterface != null && (onlinestate == IndividualSetting.IndividualState.OFFLINE || onlinestate == IndividualSetting.IndividualState.NONELOGIN))
		{
			Log.d("synchronized void Login()","3");
			// The uid is the part before '@'. For example, "u1@corp" gives "u1". It scopes file
			// storage and the current-user setting.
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
					// If the default host does not resolve, the stored last and backup addresses
					// are still tried. If a user-set host does not resolve, the attempt aborts:
					// -10 is reported, or nothing at all when no password is known.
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
				
				// The last successful and backup addresses go after the DNS results, so they are
				// tried last. The list may repeat an address.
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
			// ip_count starts at the list size and drops by one per failed connect, so every
			// failed address moves on to the next. When all addresses fail, the loop ends with
			// conn not connected.
			int ip_count = iplist.size();
			for (String  eachip : iplist)
			{
				servaddr = eachip;
				
				// A connection left from LoginOffline or an earlier try is reused. It is
				// disconnected first, then its host and port are pointed at the current candidate.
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
					// The loadroster value set just above is always overridden here. The roster
					// comes from local storage unless the checks below force a server load.
					connectionConfig.setRosterLoadedAtLogin(false); 		// not refresh roster from server - load from local file-stored roster
					
					
					// The cache key is the login name with '@' replaced by '#', plus the fixed
					// domain. For example, "u1@corp" becomes "u1#corp@im-service.example". A
					// missing cached roster or a pending update switches to a server load.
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
					// The address that connected is remembered and appended as a fallback on the
					// next login.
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

			// With an empty address list and no existing connection, conn stays null and this
			// returns without calling HandleLogin. Exhausted addresses with a live conn object
			// fall through to the "unconnected" branch.
			Log.d("synchronized void Login()","7");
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
								
				// The packet listener is attached before authentication, so packets that arrive
				// right after login reach this object.
				EmFilter packetFilter = new EmFilter();
				Log.d(TAG,"netManager packetFilter:["+(packetFilter==null?"null":"not null"));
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
					String message = e.getMessage();
					// Dropping conn and the active network makes the next login build a fresh
					// connection instead of reusing this one.
					conn = null;
			        EmPingManager.activeNet = null;
					if(message!=null&&message.length()!=0)
					{
						// A message starting with the SASL prefix is reported as -2. Every other
						// login failure is reported as -1.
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
		
		// The IQ and extension providers are registered before the chat and invitation listeners
		// are attached, so the first incoming session packets can be parsed.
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
	
	/**
	 * ProviderManager is process-wide. Each login registers the same element/namespace pairs
	 * again, which replaces the earlier providers.
	 */
	private void initIQProvider() {
        ProviderManager pm = ProviderManager.getInstance();
        pm.addIQProvider("jingle", "urn:xmpp:jingle:1", new AudioSessionProvider()); 
        pm.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MultUserProvider()); 
        pm.addIQProvider("query", "net263:session:delete",new SessionDeleteProvider());
        pm.addIQProvider("query", "net263:session:clean",new EmSessionCleanParseProvider());
    }
	
	public void sendUserPresence() 
	{
		sendUserPresence(false);
	}
	
	/**
	 * This does nothing while offline, before login, or without a connection. HIDE is sent as
	 * available with mode away, so contacts see it as away rather than as unavailable.
	 */
	public void sendUserPresence(boolean nomessage) 
	{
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
	
	
	/**
	 * The initiator argument is not sent. The connection's own JID is always used as the
	 * initiator.
	 */
	public void startAudioSession(String to, String sid, String initiator, String sdp) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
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
			EmAudioSession we = new EmAudioSession(conn, "session-accept", to);
			we.action = "session-accept";
			we.sdp = sdp;
			we.sid = sid;
			we.initiator = initiator;
			conn.sendPacket(we);
		}
	}
	
	/**
	 * Decline, stop and cancel all send session-terminate. They differ only in the reason field.
	 */
	public void declineAudioSession(String to, String sid) {
		if (onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) { 
			EmAudioSession we = new EmAudioSession(conn, "session-terminate", to);
			we.action = "session-terminate";
			we.sid = sid;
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
						if(list.size()>10)break;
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
	
	/**
	 * Returns null without a connection. For an existing entry, the given interface, or the
	 * default one when null, becomes current and is added to the list once.
	 */
	public CHATINFO createUserChat(String targetName,EmChatInterface usrchatinterface)
	{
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
		
		
		Chat chat = conn.getChatManager().createChat(targetName, this, null); //start chat
		
		chatinfo = new CHATINFO();
		chatinfo.chat = chat;
		chatinfo.chatinterface = usrchatinterface;
		
		// A new entry lists the caller's interface first, then the default interface, with no
		// duplicates.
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
		
		// The entry is stored under the address with any "/resource" removed. For example,
		// "u1@corp/android" is stored under "u1@corp".
		mapChatinfos.put(targetName.split("/")[0], chatinfo);
		
		return chatinfo;
	}
}
