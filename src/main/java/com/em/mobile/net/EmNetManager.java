package com.em.mobile.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EMDiscussInterface;
import com.em.mobile.common.EMGroupInterface;
import com.em.mobile.common.Em95040Interface;
import com.em.mobile.common.EmChatInterface;
import com.em.mobile.common.EmCompanyNameInterface;
import com.em.mobile.common.EmGroupStateInterface;
import com.em.mobile.common.EmLoginResultInterface;
import com.em.mobile.common.EmMailInterface;
import com.em.mobile.common.EmMeetingInterface;
import com.em.mobile.common.EmMultChatInterface;
import com.em.mobile.common.EmNetStatusInterface;
import com.em.mobile.common.EmPresenceInterface;
import com.em.mobile.common.EmRoamingMsgsInterface;
import com.em.mobile.common.EmRosterInterface;
import com.em.mobile.common.EmSaasInterface;
import com.em.mobile.common.EmSessionInterface;
import com.em.mobile.common.EmSmsChatInterface;
import com.em.mobile.common.EmVCardInterface;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.Em95040;
import com.em.mobile.packet.EmAppSession;
import com.em.mobile.packet.EmAppType;
import com.em.mobile.packet.EmCallPolicy;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmDiscussRecvAllMsg;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.packet.EmExitGroup;
import com.em.mobile.packet.EmFeedBack;
import com.em.mobile.packet.EmGetPresence;
import com.em.mobile.packet.EmGroupMsg;
import com.em.mobile.packet.EmMail;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmPing;
import com.em.mobile.packet.EmRecvMsgSet;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.packet.EmSession;
import com.em.mobile.packet.EmStatistics;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.EmRosterStorage;
import com.em.mobile.util.MyLog;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Registered with Smack as connection, roster, invitation, vCard, chat-message, chat-creation and
 * packet listener, so a single instance receives all callbacks for the connection it builds.
 */
public class EmNetManager
		implements
			ConnectionListener,
			Roster.LoginConflict,
			InvitationListener,
			RosterListener,
			VCard.GetVCardInfoInterface,
			MessageListener,
			ChatManagerListener,
			PacketListener {

	/**
	 * Filled as a side effect of Param95040Parser whenever an Em95040 reply is parsed, so each
	 * value stays at its last received value until the next reply.
	 */
	public String authid;
	public String pwd95040;
	/**
	 * Also written by Param95040Parser; sendSmsMessageToPeer uses bindcode as the source mobile
	 * when it is non-null and falls back to defaultcode otherwise.
	 */
	public String defaultcode;
	public String bindcode;

	/**
	 * Static, so it is shared by whatever manager instance exists. A null value means no
	 * connection, and every request method tests this. It is set to null by clearConnection, by
	 * LogOffAndDestroyConn and by each failed step of Login.
	 */
	private static XMPPConnection conn = null;

	/**
	 * Lazily created by the synchronized getInstance. LogOffAndDestroyConn sets it back to null,
	 * so the next getInstance builds a fresh manager with empty maps and no registered interfaces.
	 */
	private volatile static EmNetManager instance = null;

	private final static String TAG = EmNetManager.class.getSimpleName();

	/**
	 * The default interface receives name and member events for every group. The config interface
	 * receives only the public text of the group last requested through getGroupConfig with an
	 * interface.
	 */
	EmGroupStateInterface defaultgroupstateinterface;
	EmGroupStateInterface groupinterfaceconfig;

	EMGroupInterface groupinterface;

	EMDiscussInterface discussInterface;

	/**
	 * True while Login runs. Every exit path of Login sets it back to false, and so do both
	 * reconnection callbacks.
	 */
	public volatile boolean logining = false;

	/**
	 * Shared by getAppType and getAppSession; each call replaces it, so only the latest caller
	 * hears the next session reply.
	 */
	EmSessionInterface apptypeinterface;

	EmCompanyNameInterface companyinterface;
	EmSessionInterface sessioninterface;
	EmMailInterface mailinterface;
	EmNetStatusInterface netinterface;

	String servaddr;
	long servport;
	String serverce;

	String username;
	String userpwd;
	String resource;

	public Context context = null;

	EmLoginResultInterface logininterface;
	EmRosterInterface rosterinterface;
	EmVCardInterface vcardinterface;

	/**
	 * Key in mapChatinfos for headline chats whose sender has no resource (see chatCreated) and
	 * the entry through which pushed IM/OAPUSH messages reach their receivers.
	 */
	public final static String enterNotifyJid = "notice#mail.example@imserver.example";

	public Roster roster;

	EmChatInterface defaultChatInterface;
	EmMultChatInterface defaultMultChatStatusInterface;
	/**
	 * Holds the rooms joined through invitationReceived. It is kept in step with mapStatus, and
	 * both entries are dropped by leaveMultChat and DestroyMultChat.
	 */
	HashMap<String, MultiUserChat> mapMultChat = new HashMap<String, MultiUserChat>();

	/**
	 * Receivers for SMS messages whose source number does not match a known contact; public, so
	 * callers add and remove entries directly.
	 */
	public ArrayList<EmSmsChatInterface> SmsChatInterfaceList = new ArrayList<EmSmsChatInterface>();

	ArrayList<EmRosterInterface> rosterinterfacelist = new ArrayList<EmRosterInterface>();
	ArrayList<EmPresenceInterface> presenceinterfacelist = new ArrayList<EmPresenceInterface>();

	ArrayList<EMGroupInterface> groupinterfacelist = new ArrayList<EMGroupInterface>();

	ArrayList<EMDiscussInterface> discussInterfaceList = new ArrayList<EMDiscussInterface>();

	/**
	 * One entry per conversation, keyed by bare peer jid, group jid, discussion guid or the server
	 * domain. processMessage expects the entry for an incoming chat to exist already.
	 */
	HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();

	/**
	 * Room name to the listeners told about occupants joining or leaving. invitationReceived seeds
	 * each new room with the default multi-chat interface.
	 */
	HashMap<String, List<EmMultChatInterface>> mapMultChatInterfaces = new HashMap<String, List<EmMultChatInterface>>();

	/**
	 * Starts at NONELOGIN. Login proceeds only from NONELOGIN or OFFLINE, and the connection
	 * callbacks move it to OFFLINE.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.NONELOGIN;

	/**
	 * Group id to a per-group state interface. A later registration for the same id replaces the
	 * earlier one.
	 */
	Map<String, EmGroupStateInterface> mapTicked = new HashMap<String, EmGroupStateInterface>();

	/**
	 * Every interface added by get95040Param or get95040Balance receives every Em95040 reply until
	 * removed. Adding does not check for duplicates, so registering twice means two calls per
	 * reply.
	 */
	List<Em95040Interface> param95040interfaces = new ArrayList<Em95040Interface>();

	EmMeetingInterface emMeetingInterface = null;
	public EmRoamingMsgsInterface emRoamingMsgsInterface = null;
	RoamingMsgsParser roamingMsgsParser = new RoamingMsgsParser();
	EmSaasInterface emSaasInterface;

	/**
	 * Jid to the listeners waiting for that contact's vCard. Entries are only removed one listener
	 * at a time through removeVCardInterface.
	 */
	HashMap<String, List<EmVCardInterface>> mapVardInterface = new HashMap<String, List<EmVCardInterface>>();

	/**
	 * Sequence ids that were either sent by this client or already confirmed. processMessage drops
	 * an incoming message whose id is listed, which hides server echoes and repeated deliveries.
	 * Nothing in this class removes an id once it is listed.
	 */
	List<String> confirmList = new ArrayList<String>();
	Map<String, ParticipantStatusListener> mapStatus = new HashMap<String, ParticipantStatusListener>();

	/**
	 * Set when the connection closes with a stream conflict error and cleared at the start of each
	 * Login, so callers can tell a takeover from an ordinary disconnect.
	 */
	public boolean conflict = false;

	private EmNetManager() {

		// The subscription mode is a static Roster setting, so it applies to every roster created
		// afterwards, including the ones built in Login and LoginOffline.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

	}

	public static synchronized EmNetManager getInstance() {

		if (instance == null) {

			instance = new EmNetManager();
		}

		return instance;
	}

	/**
	 * Only drops the reference and does not disconnect; the next Login then builds a new
	 * connection from the stored settings.
	 */
	public synchronized void clearConnection() {
		conn = null;
	}

	/**
	 * The field keeps only the latest interface, while the list receives broadcasts. The contains
	 * check keeps an interface from being notified twice per event.
	 */
	public void setGroupInterface(EMGroupInterface groupinterface) {
		this.groupinterface = groupinterface;
		if (!groupinterfacelist.contains(groupinterface)) {
			groupinterfacelist.add(groupinterface);
		}
	}

	public void setDiscussInterface(EMDiscussInterface discussInterface) {
		this.discussInterface = discussInterface;
		if (!discussInterfaceList.contains(discussInterface)) {
			discussInterfaceList.add(discussInterface);
		}
	}

	public void delGroupInterface(EMGroupInterface groupinterface) {
		if (groupinterfacelist.contains(groupinterface)) {
			groupinterfacelist.remove(groupinterface);
		}
	}

	public void delDiscussInterface(EMDiscussInterface discussInterface) {
		if (discussInterfaceList.contains(discussInterface)) {
			discussInterfaceList.remove(discussInterface);
		}
	}

	/**
	 * May return null before login, after a failed login or after LogOffAndDestroyConn.
	 */
	public XMPPConnection getConnection() {
		return conn;
	}

	public void addPresenceList(EmPresenceInterface item) {
		if (!presenceinterfacelist.contains(item)) {
			presenceinterfacelist.add(item);
		}
	}

	public void removePresenceList(EmPresenceInterface item) {
		presenceinterfacelist.remove(item);
	}

	public void setNetStatusInterface(EmNetStatusInterface netinterface) {
		this.netinterface = netinterface;
	}

	public EmNetStatusInterface getNetStatusInterface() {
		return netinterface;
	}

	/**
	 * Consulted by processMessage for GROUP/INFO and GROUP/JOIN messages whose sender's local part
	 * equals gid.
	 */
	public void setGroupStateInterface(String gid,
			EmGroupStateInterface groupinterface) {
		mapTicked.put(gid, groupinterface);
	}

	public void delGroupStateInterface(String gid) {
		mapTicked.remove(gid);
	}

	public void setDefaultGroupStateInterface(
			EmGroupStateInterface groupinterface) {
		defaultgroupstateinterface = groupinterface;
	}

	public void setCompanyInterface(EmCompanyNameInterface companyinterface) {
		this.companyinterface = companyinterface;
	}

	/**
	 * Receives only packets accepted by EmFilter and dispatches them by class. The mail, session
	 * and company interfaces are called without a null check, so they must be set before a reply
	 * of that kind can arrive.
	 */
	@Override
	public void processPacket(Packet packet) {

		if (packet instanceof EmMail) {
			EmMail result = (EmMail) packet;
			mailinterface.HandleUnReadMailCount(result.getUnReadNum());

		} else if (packet instanceof EmSession) {
			EmSession result = (EmSession) packet;
			sessioninterface.HandleSessionResult(result.getSessionKey(),
					result.getBindId());

		} else if (packet instanceof EmCompanyName) {
			EmCompanyName result = (EmCompanyName) packet;
			companyinterface.getCompanyName(result.getCompanyName());

		} else if (packet instanceof Em95040) {
			Em95040 result = (Em95040) packet;

			// Each registered listener receives the reply, whichever of the auth, parameter or
			// balance requests produced it.
			for (Em95040Interface Interface : param95040interfaces) {
				Interface.Handle95040Param(result);
			}

		} else if (packet instanceof EmAppType) {
			EmAppType result = (EmAppType) packet;
			// EmAppType and EmAppSession replies both go to the same session interface; which of
			// the two arrives depends on the parser registered last for the session namespace.
			if (apptypeinterface != null) {
				apptypeinterface.HandleSessionResult(result.SessionKey,
						result.BindId);
			}

		} else if (packet instanceof EmSaas) {
			EmSaas result = (EmSaas) packet;
			if (emSaasInterface != null) {
				// getCompanyApps also returns this list directly, and AppsParser already reports
				// it while parsing, so the SAAS interface can hear the same list more than once.
				emSaasInterface.HandleSaasResult(result.getAppList());
			}
		} else if (packet instanceof EmMeeting) {
			EmMeeting result = (EmMeeting) packet;
			if (emMeetingInterface != null) {
				emMeetingInterface.HandleMeetingResult(result.isEnable());
			}
		} else if (packet instanceof EmMessageRoaming) {
			EmMessageRoaming result = (EmMessageRoaming) packet;
			if (emRoamingMsgsInterface != null) {
				emRoamingMsgsInterface.HandleRoamingMsgsResult(result
						.getMessageList());
			}
		} else if (packet instanceof EmAppSession) {
			EmAppSession result = (EmAppSession) packet;

			if (apptypeinterface != null) {
				apptypeinterface.HandleSessionResult(result.sessionKey,
						result.bindId);
			}
		} else if (packet instanceof EMGroup) {

			EMGroup result = (EMGroup) packet;

			// Group invitations and removals arrive in one packet type. The sender's resource
			// carries the admin as name::jid. For example, a from of g1@grp/Name::jid1 gives a
			// group jid of g1@grp, an admin name of Name and an admin jid of jid1.
			if (result.action.equals("invite")
					|| result.action.equals("remove")) {

				if (result.invitation != null) {
					String[] fromStrings = result.getFrom().split("/");
					// The admin fields stay unset when the sender has no resource or the resource
					// lacks the :: separator, but the listeners are still told of the invitation.
					if (fromStrings != null && fromStrings.length > 1) {
						result.invitation.GroupJid = fromStrings[0];

						String[] adminStrings = fromStrings[1].split("::");
						if (adminStrings != null && adminStrings.length > 1) {
							result.invitation.GroupAdminName = adminStrings[0];
							result.invitation.GroupAdminJid = adminStrings[1];
						}
					}

					for (EMGroupInterface groupinterface : groupinterfacelist) {
						groupinterface.ShowGroupInvitation(result);
					}
				}
			} else if (result.action.equals("list")) {
				// Empty group lists are not forwarded, so listeners never see a list reply with no
				// groups.
				if (result.GroupInfoList.size() > 0) {
					for (EMGroupInterface groupinterface : groupinterfacelist) {
						groupinterface.GetGroupListInfo(result);
					}
				}

			} else if (result.action.equals("configuration")) {

				// The group id is the local part of the sender. GroupInfoParser always adds
				// exactly one GROUPINFO for configuration replies, which is why index 0 is safe
				// here.
				String[] fromStrings = result.getFrom().split("@");
				result.GroupInfoList.get(0).setGid(fromStrings[0]);

				// The public text goes only to the interface stored by the last getGroupConfig
				// call that passed one.
				if (result.ifGetPublicText() && groupinterfaceconfig != null) {
					groupinterfaceconfig.ChangeGroupPublic(result.groupid,
							result.getPublicText());
				}

				for (EMGroupInterface groupinterface : groupinterfacelist) {
					groupinterface.AddGroupInfo(result);
				}

			} else if (result.action.equals("remove")) {

				String[] fromStrings = result.getFrom().split("@");

				for (EMGroupInterface groupinterface : groupinterfacelist) {
					groupinterface.DoTicked(fromStrings[0]);
				}

			}

		} else if (packet instanceof EMDiscuss) {
			EMDiscuss result = (EMDiscuss) packet;
			// List, detail and quit replies all reach discussion listeners through this one call;
			// listeners tell them apart by the packet's discussion type.
			for (EMDiscussInterface discussInterface : discussInterfaceList) {
				discussInterface.GetDiscussListInfo(result);
			}
		}
	}

	/**
	 * Fire-and-forget: the reply is parsed by SaasParser and reaches the given interface through
	 * processPacket.
	 */
	public void getCompanyNameAsync(EmCompanyNameInterface companyinterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		this.companyinterface = companyinterface;

		// addIQProvider replaces whatever parser the namespace had, including the AppsParser that
		// getCompanyApps installs for the same namespace. The registration made last decides how
		// the next reply is parsed.
		ProviderManager.getInstance().addIQProvider("query",
				"net263:saas:para", new SaasParser());

		EmCompanyName company = new EmCompanyName("imserver.example");
		conn.sendPacket(company);
	}

	public void getCompanySaas(EmCompanyNameInterface companyinterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		this.companyinterface = companyinterface;

		ProviderManager.getInstance().addIQProvider("query",
				"net263:saas:para", new SaasParser());

		EmCompanyName company = new EmCompanyName("imserver.example");
		conn.sendPacket(company);
	}

	/**
	 * Asks the server for the presence of several contacts at once. A null or empty list sends
	 * nothing, and answers arrive through the roster's presenceChanged callback.
	 */
	public void getUserPresence(ArrayList<String> jids) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		if (jids == null) {
			return;
		}

		if (jids.size() <= 0) {
			return;
		}

		EmGetPresence presence = new EmGetPresence(jids);
		presence.setMyJid(getUserJid());
		conn.sendPacket(presence);
	}

	public void getUserPresence(String jid) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		EmGetPresence presence = new EmGetPresence(jid);
		presence.setMyJid(getUserJid());
		conn.sendPacket(presence);
	}

	/**
	 * Blocks the calling thread for up to Smack's reply timeout. It returns null when offline,
	 * when the connection has no user yet, on timeout, or when the server answers with an error.
	 */
	public EmCompanyName getCompanyName() {

		EmCompanyName iq = null;

		if (conn == null
				|| onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn.getUser() == null) {
			return iq;
		}

		ProviderManager.getInstance().addIQProvider("query",
				"net263:saas:para", new SaasParser());

		iq = new EmCompanyName("imserver.example");
		// The collector is created before sending so that a fast reply cannot slip past it.
		PacketCollector collector = conn.createPacketCollector(new SaasFilter());
		conn.sendPacket(iq);

		iq = (EmCompanyName) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		// Cancelling unregisters the collector so it stops queuing packets after the answer or
		// timeout.
		collector.cancel();
		if (iq == null) {
			iq = null;
		} else if (iq.getType() == IQ.Type.ERROR) {

			iq = null;
		}

		return iq;
	}

	public void setDefaultEmMailInterface(EmMailInterface mailinterface) {
		this.mailinterface = mailinterface;
	}

	/**
	 * The reply is parsed by MailParser and reaches the given interface through processPacket as
	 * an unread count string.
	 */
	public void getUnReadMailCount(EmMailInterface mailinterface) {

		if (conn == null
				|| onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn.getUser() == null) {
			return;
		}

		this.mailinterface = mailinterface;
		ProviderManager.getInstance().addIQProvider("query",
				"net263im:mail:para", new MailParser());

		EmMail mail = new EmMail(conn);
		conn.sendPacket(mail);
	}

	/**
	 * Applies one receive setting to all groups in a single server request; nothing in this class
	 * listens for a reply.
	 */
	public void setAllGroupMsgRecv(boolean recv) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		EmGroupMsg groupmsgrecv = new EmGroupMsg(recv);
		conn.sendPacket(groupmsgrecv);

	}

	public void setAllDiscussMsgRecv(boolean recvFlag) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		EmDiscussRecvAllMsg discussmsgrecv = new EmDiscussRecvAllMsg(recvFlag);
		conn.sendPacket(discussmsgrecv);
	}

	/**
	 * Sends an auth query without registering a listener, so the reply reaches whatever interfaces
	 * are already in param95040interfaces. The bare jid is cut at the first slash, which requires
	 * conn.getUser() to be a full jid with a resource.
	 */
	public void getNone95040No() {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		// Registers the parser only when none is present, so an existing parser for this namespace
		// is kept.
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}

		Em95040 param95040 = new Em95040(conn, "get:auth");

		int index = conn.getUser().indexOf('/');
		String str = conn.getUser().substring(0, index);
		param95040.setFrom(str);

		param95040.setTo("imserver.example");
		param95040.setType(IQ.Type.GET);
		conn.sendPacket(param95040);
	}

	public void setMsgRecvSet(EmRecvMsgSet set) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		conn.sendPacket(set);
	}

	public void setDiscussRecvGuidMsg(EmDiscussRecvGuidMsg discussRecvMsg) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		conn.sendPacket(discussRecvMsg);
	}

	/**
	 * Registers the listener first, then sends the parameter query; the listener keeps receiving
	 * every later Em95040 reply until remove95040Param is called.
	 */
	public void get95040Param(Em95040Interface param95040interface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		// The same interface can be added twice, which doubles its callbacks.
		param95040interfaces.add(param95040interface);

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}

		Em95040 param95040 = new Em95040(conn, "get:95040");

		int index = conn.getUser().indexOf('/');
		String str = conn.getUser().substring(0, index);
		param95040.setFrom(str);

		param95040.setTo("imserver.example");
		param95040.setType(IQ.Type.GET);
		conn.sendPacket(param95040);
	}

	/**
	 * remove95040Param and remove95040Balance both remove from the one shared list, so either call
	 * ends every kind of Em95040 callback for that interface.
	 */
	public void remove95040Param(Em95040Interface param95040interface) {
		param95040interfaces.remove(param95040interface);
	}

	public void get95040Balance(Em95040Interface param95040interface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		param95040interfaces.add(param95040interface);

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}

		Em95040 param95040 = new Em95040(conn, "get:balance");

		int index = conn.getUser().indexOf('/');
		String str = conn.getUser().substring(0, index);
		param95040.setFrom(str);

		param95040.setTo("imserver.example");
		param95040.setType(IQ.Type.GET);
		conn.sendPacket(param95040);
	}

	public void remove95040Balance(Em95040Interface param95040interface) {
		param95040interfaces.remove(param95040interface);
	}

	/**
	 * Blocks for up to the reply timeout and returns null when offline, on timeout or on an error
	 * reply. CallFilter is used because EmFilter does not accept EmCallPolicy, so these replies
	 * reach only this collector.
	 */
	public EmCallPolicy getCloudPolicy() {

		EmCallPolicy callpolicy = null;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {

			return callpolicy;
		}

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:cloudpolicy:para") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:cloudpolicy:para", new CloudPolicyParser());
		}

		EmCallPolicy call = new EmCallPolicy(conn, "get");

		PacketCollector collector = conn.createPacketCollector(new CallFilter());
		conn.sendPacket(call);

		callpolicy = (EmCallPolicy) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		collector.cancel();

		if (callpolicy == null) {
			callpolicy = null;
		} else if (callpolicy.getType() == IQ.Type.ERROR) {
			callpolicy = null;
		}

		return callpolicy;
	}

	/**
	 * When offline, this asks the user to log in again through the stored context instead of
	 * sending; context must therefore be set before this is called.
	 */
	public void setCloudPolicy(String callnumber, String callpolicy) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {

			EmMainActivity.PromptToReLogin(context);

			return;
		}

		EmCallPolicy call = new EmCallPolicy(conn, "set", callnumber,
				callpolicy);

		conn.sendPacket(call);

	}

	/**
	 * Registers AppTypeParser only when the session namespace has no parser. If getAppSession or
	 * getSession ran earlier, their parser stays in place and the reply arrives as that class
	 * instead.
	 */
	public void getAppType(String apptype, EmSessionInterface apptypeinterface) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		this.apptypeinterface = apptypeinterface;

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263im:session:para") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263im:session:para", new AppTypeParser());
		}

		EmAppType apptypepacket = new EmAppType(conn, apptype);

		// Send failures are swallowed, so the interface simply never hears back.
		try {
			conn.sendPacket(apptypepacket);
		} catch (Exception ee) {
		}
	}

	/**
	 * Always replaces the session namespace parser with AppSessionParser, unlike getAppType, which
	 * only registers one when none exists.
	 */
	public void getAppSession(EmSessionInterface apptypeinterface, String url) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		this.apptypeinterface = apptypeinterface;

		ProviderManager.getInstance().addIQProvider("query",
				"net263im:session:para", new AppSessionParser());

		EmAppSession appsession = new EmAppSession(conn, url);
		try {
			conn.sendPacket(appsession);
		} catch (Exception e) {

		}
	}

	public void sendPing() {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		// Keeps the connection alive; no reply is awaited here.
		EmPing ping = new EmPing("imserver.example");
		conn.sendPacket(ping);
	}

	/**
	 * Blocks for up to the reply timeout. The same list can reach the interface up to three times:
	 * from AppsParser at the closing query tag, from processPacket because EmFilter accepts
	 * EmSaas, and through the return value.
	 */
	public EmSaas getCompanyApps(EmSaasInterface emSaasInterface) {

		EmSaas iq = null;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return iq;
		}

		this.emSaasInterface = emSaasInterface;

		ProviderManager.getInstance().addIQProvider("query",
				"net263:saas:para", new AppsParser());

		iq = new EmSaas();
		iq.setTo("imserver.example");

		PacketCollector collector = conn
				.createPacketCollector(new EmSaasFilter());
		conn.sendPacket(iq);

		iq = (EmSaas) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		collector.cancel();
		if (iq == null) {
			iq = null;
		} else if (iq.getType() == IQ.Type.ERROR) {

			iq = null;
		}

		return iq;
	}

	/**
	 * Has no online-state check; the interface and parser are installed even when conn is null,
	 * and the method then returns null. MeetingParser already reports the result while parsing,
	 * and processPacket reports it again.
	 */
	public EmMeeting getMeetingEnable(EmMeetingInterface emMeetingInterface) {
		Log.d("EmDebug", "getMeetingEnable()");
		EmMeeting iq = null;
		this.emMeetingInterface = emMeetingInterface;
		ProviderManager.getInstance().addIQProvider("query", "net263:user:para",
				new MeetingParser());

		iq = new EmMeeting();
		iq.setTo("imserver.example");

		if (conn == null) {
			return null;
		}

		PacketCollector collector = conn
				.createPacketCollector(new EmMeetingFilter());
		conn.sendPacket(iq);

		iq = (EmMeeting) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		collector.cancel();
		if (iq == null) {
			iq = null;
		} else if (iq.getType() == IQ.Type.ERROR) {
			iq = null;
		}
		return iq;
	}

	/**
	 * Fire-and-forget version; the result reaches the interface from MeetingParser and from
	 * processPacket.
	 */
	public void getMeetingEnableAsyn(EmMeetingInterface emMeetingInterface) {
		this.emMeetingInterface = emMeetingInterface;
		ProviderManager.getInstance().addIQProvider("query", "net263:user:para",
				new MeetingParser());
		EmMeeting iq = new EmMeeting();
		iq.setTo("imserver.example");
		if (conn != null) {
			conn.sendPacket(iq);
		}
	}

	/**
	 * Synchronous history fetch that returns null when offline, on timeout or on an error reply. A
	 * null or empty message id list is sent as an empty string. Because EmFilter also accepts
	 * EmMessageRoaming, the stored interface is notified too.
	 */
	public EmMessageRoaming getRoamingMsgs(String sessionId,
			String sessionType, String pageId, String pageSize,
			String msgList, String startTime, String endTime,
			EmRoamingMsgsInterface emRoamingMsgsInterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return null;
		}

		this.emRoamingMsgsInterface = emRoamingMsgsInterface;

		ProviderManager.getInstance().addIQProvider("query",
				"net263:get:message", new RoamingMsgsParser());
		EmMessageRoaming emMessageRoaming = new EmMessageRoaming();
		emMessageRoaming.setFrom(getUserJid());
		emMessageRoaming.setTo("imserver.example");
		emMessageRoaming.setSessionId(sessionId);
		emMessageRoaming.setSessionType(sessionType);
		emMessageRoaming.setPageId(pageId);
		emMessageRoaming.setPageSize(pageSize);
		emMessageRoaming.setStart(startTime);
		emMessageRoaming.setEnd(endTime);
		emMessageRoaming
				.setMsgIdList(TextUtils.isEmpty(msgList) ? "" : msgList);
		PacketCollector collector = conn
				.createPacketCollector(new EmRoamingMsgsFilter());
		conn.sendPacket(emMessageRoaming);

		emMessageRoaming = (EmMessageRoaming) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (emMessageRoaming == null) {
			emMessageRoaming = null;
		} else if (emMessageRoaming.getType() == IQ.Type.ERROR) {
			emMessageRoaming = null;
		}

		return emMessageRoaming;
	}

	/**
	 * Uses the shared roamingMsgsParser instance and does not set emRoamingMsgsInterface; results
	 * reach whatever interface that public field already holds, through processPacket.
	 */
	public void getRoamingMsgsAsyn(String sessionId, String sessionType,
			String pageId, String pageSize, String msgList, String startTime,
			String endTime) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		ProviderManager.getInstance().addIQProvider("query",
				"net263:get:message", roamingMsgsParser);
		EmMessageRoaming emMessageRoaming = new EmMessageRoaming();
		emMessageRoaming.setFrom(getUserJid());
		emMessageRoaming.setTo("imserver.example");
		emMessageRoaming.setSessionId(sessionId);
		emMessageRoaming.setSessionType(sessionType);
		emMessageRoaming.setPageId(pageId);
		emMessageRoaming.setPageSize(pageSize);
		emMessageRoaming.setStart(startTime);
		emMessageRoaming.setEnd(endTime);
		emMessageRoaming
				.setMsgIdList(TextUtils.isEmpty(msgList) ? "" : msgList);
		conn.sendPacket(emMessageRoaming);
	}

	/**
	 * The reply is parsed by GroupInfoParser and reaches every group interface through
	 * processPacket.
	 */
	public void getGroupList() {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:group") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:group", new GroupInfoParser());
		}

		EMGroup group = new EMGroup(conn);

		conn.sendPacket(group);
	}

	public void getDiscussList() {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:discussion:list") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:discussion:list", new DiscussParser());
		}
		EMDiscuss discuss = new EMDiscuss(conn);
		conn.sendPacket(discuss);
	}

	/**
	 * No parser is registered here; a quit reply is parsed only if DiscussParser is already
	 * installed for the quit namespace.
	 */
	public void quitDiscuss(String guid) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		EMDiscuss discuss = new EMDiscuss(conn, guid,
				EMDiscuss.DiscussInfoType.QUIT);
		conn.sendPacket(discuss);
	}

	public void getDiscussDetail(String guid) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:discussion:detail") == null) {
			ProviderManager.getInstance().addIQProvider(
					"query",
					"net263:discussion:detail",
					new DiscussParser());
		}
		EMDiscuss discuss = new EMDiscuss(conn, guid,
				EMDiscuss.DiscussInfoType.DETAIL);
		conn.sendPacket(discuss);
	}

	/**
	 * Fire-and-forget; nothing waits for or handles a reply.
	 */
	public void sendStatistics() {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		EmStatistics statistics = new EmStatistics(conn);
		conn.sendPacket(statistics);
	}

	/**
	 * Blocks for up to the reply timeout. processMessage calls it when a message names an unknown
	 * discussion, so message delivery waits on it. It returns null when offline, on timeout or on
	 * an error reply.
	 */
	public EMDiscuss getDiscussDetailSync(String guid) {
		EMDiscuss iq = null;
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return iq;
		}
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:discussion:detail") == null) {
			ProviderManager.getInstance().addIQProvider(
					"query",
					"net263:discussion:detail",
					new DiscussParser());
		}
		iq = new EMDiscuss(conn, guid, EMDiscuss.DiscussInfoType.DETAIL);
		PacketCollector collector = conn
				.createPacketCollector(new EmDiscussFilter());
		conn.sendPacket(iq);
		iq = (EMDiscuss) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		collector.cancel();
		if (iq == null) {
			iq = null;
		} else if (iq.getType() == IQ.Type.ERROR) {

			iq = null;
		}

		return iq;
	}

	/**
	 * Stores the interface that receives the group's public text when the configuration reply
	 * reaches processPacket; a later call with another interface replaces it.
	 */
	public void getGroupConfig(String gid, EmGroupStateInterface groupinterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:group") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:group", new GroupInfoParser());
		}

		groupinterfaceconfig = groupinterface;

		EMGroup group = new EMGroup(conn, gid);

		conn.sendPacket(group);
	}

	public void exitGroup(String groupid, String nickname, String groupname) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		EmExitGroup group = new EmExitGroup(conn, groupid, nickname, groupname);

		conn.sendPacket(group);
	}

	/**
	 * Registers the parser before the online check, so the provider is installed even when nothing
	 * is sent; the public text goes to the previously stored config interface.
	 */
	public void getGroupConfig(String gid) {

		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:group") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:group", new GroupInfoParser());
		}

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		EMGroup group = new EMGroup(conn, gid);

		conn.sendPacket(group);
	}

	/**
	 * Answers an invitation by sending the received packet back. It swaps sender and receiver,
	 * marks the packet as a result with a fresh id and sets the subscription. It requires a
	 * non-null invitation and an existing connection, neither of which is checked.
	 */
	public void acceptGroupInvitation(EMGroup info, boolean accepted) {

		String adminJid = info.getFrom();
		String inviteeJid = info.getTo();

		info.setFrom(inviteeJid);
		info.setTo(adminJid);
		info.setType(IQ.Type.RESULT);
		info.setPacketID("" + EMGroup.nextID());
		info.setGroupInfoType(EMGroup.GroupInfoType.INVITE);

		if (accepted) {

			info.invitation.Subscription = "subscribed";

		} else {
			info.invitation.Subscription = "unsubscribed";
		}

		conn.sendPacket(info);

	}

	public void setOnlineState(IndividualSetting.IndividualState onlinestate) {
		this.onlinestate = onlinestate;

	}

	public IndividualSetting.IndividualState getOnlineState() {
		return onlinestate;
	}

	/**
	 * An OFFLINE argument returns without changing anything; going offline uses
	 * LogOffAndDestroyConn or setOnlineState. NONELOGIN falls to the default case, so the state is
	 * stored but no presence is sent or saved.
	 */
	public void changeOnlineState(IndividualSetting.IndividualState onlinestate) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		setOnlineState(onlinestate);

		Presence presence = null;

		switch (onlinestate) {
			case ONLINE :
				presence = new Presence(Presence.Type.available, "Online", 0,
						Presence.Mode.available);
				break;
			case HIDE :
				presence = new Presence(Presence.Type.available, "Appear offline", 0,
						Presence.Mode.away);
				break;
			case BUSY :
				presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd);
				break;
			default :
				break;
		}

		if (presence != null) {
			// The chosen state is saved per user jid before the presence goes out, so it can be
			// restored on the next login.
			IndividualSetting.getInstance().setState(onlinestate, getUserJid());
			conn.sendPacket(presence);
		}

	}

	/**
	 * Repeats the current state with a signature attached. For ONLINE, the presence carries no
	 * status text or mode, unlike changeOnlineState; for NONELOGIN, nothing is sent.
	 */
	public void setUserSign(String sign) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		Presence presence = null;
		switch (onlinestate) {
			case ONLINE :
				presence = new Presence(Presence.Type.available);
				break;
			case HIDE :
				presence = new Presence(Presence.Type.available, "Appear offline", 0,
						Presence.Mode.away);
				break;
			case BUSY :
				presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd);
				break;
		}
		if (presence != null) {
			presence.setSign(sign);
			conn.sendPacket(presence);
		}
	}

	public void setServSetting(String servaddr, long servport) {
		this.servaddr = servaddr;
		this.servport = servport;
	}

	/**
	 * The resource argument is not stored; the login resource is always android, matching the
	 * suffix processMessage adds to senders without one.
	 */
	public void setLoginInfo(String username, String userpwd, String resource) {
		this.username = username;
		this.userpwd = userpwd;
		this.resource = "android";
	}

	public void setServerce(String serverce) {
		this.serverce = serverce;
	}

	public void setLoginInterface(EmLoginResultInterface logininterface) {
		this.logininterface = logininterface;
	}

	public void setRosterInterface(EmRosterInterface rosterinterface) {
		this.rosterinterface = rosterinterface;
	}

	public void setVCardInterface(EmVCardInterface vcardinterface) {
		this.vcardinterface = vcardinterface;
	}

	/**
	 * Callback from VCard.AsyncLoad. The card is cached in the history database first, then every
	 * listener registered under the card's sender is told. The sender must therefore equal the jid
	 * passed to AsyncgetVCard, or nobody is notified.
	 */
	@Override
	public void GetVCardInfo(VCard card) {
		if (card == null) {
			return;
		}
		String userid = card.getFrom();
		EmChatHistoryDbAdapter.getInstance().updateVCard(userid, card);

		List<EmVCardInterface> interfaces = mapVardInterface.get(userid);
		if (interfaces != null) {
			for (EmVCardInterface evci : interfaces) {
				evci.HandleVCardInfo(card, null);
			}
		}
	}

	public void removeVCardInterface(EmVCardInterface inter, String jid) {
		List<EmVCardInterface> interfaces = mapVardInterface.get(jid);
		if (interfaces != null) {
			if (inter != null) {
				interfaces.remove(inter);
			}
		}
	}

	/**
	 * Each call appends the listener again, so repeated requests for one jid notify that listener
	 * once per registration. A load failure is swallowed and the listener is never called.
	 */
	public void AsyncgetVCard(String jid, EmVCardInterface vcardinterface) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		VCard card = new VCard();

		List<EmVCardInterface> interfaces = mapVardInterface.get(jid);
		if (interfaces == null) {
			interfaces = new ArrayList<EmVCardInterface>();
			mapVardInterface.put(jid, interfaces);
		}

		interfaces.add(vcardinterface);

		try {
			card.AsyncLoad(conn, jid, this);
		} catch (XMPPException e) {
		}

	}

	/**
	 * With usecache, a cached card is delivered synchronously with the onlyphoto marker in the
	 * second argument. The network is used only when the cache misses and the image-by-network
	 * setting allows it. There is no online check here; the delegated call applies one.
	 */
	public void AsyncgetVCard(String jid, EmVCardInterface vcardinterface,
			Boolean usecache) {

		if (usecache) {
			VCard vcard = EmChatHistoryDbAdapter.getInstance().getVCard(jid);
			if (vcard != null) {
				vcard.setFrom(jid);
				vcardinterface.HandleVCardInfo(vcard, "onlyphoto");
			} else {
				if (EmMainActivity.getimgbynet()) {
					AsyncgetVCard(jid, vcardinterface);
				}
			}

		} else {
			if (EmMainActivity.getimgbynet()) {
				AsyncgetVCard(jid, vcardinterface);
			}
		}

	}

	/**
	 * Same as the cache variant above, except that a cached card is handed to the given executor,
	 * so the listener runs on that executor's thread rather than the caller's.
	 */
	public void AsyncgetVCard(String jid, EmVCardInterface vcardinterface,
			Boolean usecache, ExecutorService vcardExecutor) {

		if (usecache) {
			VCard vcard = EmChatHistoryDbAdapter.getInstance().getVCard(jid);
			if (vcard != null) {
				vcard.setFrom(jid);
				vcardExecutor.submit(new vcardNotification(vcard,
						vcardinterface));
			} else {
				if (EmMainActivity.getimgbynet()) {
					AsyncgetVCard(jid, vcardinterface);
				}
			}

		} else {
			if (EmMainActivity.getimgbynet()) {
				AsyncgetVCard(jid, vcardinterface);
			}
		}

	}

	/**
	 * Carries a cached card and its listener onto an executor thread and delivers the card with
	 * the onlyphoto marker.
	 */
	class vcardNotification implements Runnable {

		private VCard card;
		private EmVCardInterface vcardinterface;

		public vcardNotification(VCard card, EmVCardInterface vcardinterface) {
			this.card = card;
			this.vcardinterface = vcardinterface;
		}

		@Override
		public void run() {
			vcardinterface.HandleVCardInfo(card, "onlyphoto");
		}

	}

	/**
	 * Returns true in every case, including when offline. The collector is cancelled right after
	 * sending, so no reply or error is awaited.
	 */
	public boolean sendFeedBack(String content) {
		boolean result = true;
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}
		EmFeedBack feedback = new EmFeedBack(content);
		feedback.setType(IQ.Type.SET);
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(
				feedback.getPacketID()));
		conn.sendPacket(feedback);
		collector.cancel();
		return result;
	}

	/**
	 * Returns true without sending when offline. Otherwise it waits for the reply and returns
	 * false on timeout or on an error reply. A non-null avatar is expected to be Base64 text and
	 * is decoded to bytes before sending.
	 */
	public boolean setUserVCard(PersonInfo.EMVCARD vcard) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return true;
		}

		VCard card = new VCard();
		card.setNickName(vcard.name);
		card.setEmailWork(vcard.email);
		card.setOrganizationUnit(vcard.unit);
		card.setDescription(vcard.desc);
		card.setPhoneWork("VOICE", vcard.voice);
		card.setPhoneWork("CELL", vcard.cell);
		if (vcard.avatar != null) {
			card.setAvatar(StringUtils.decodeBase64(vcard.avatar));
		}
		card.setType(IQ.Type.SET);
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(
				card.getPacketID()));
		conn.sendPacket(card);
		IQ response = (IQ) collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());

		collector.cancel();
		if (response == null || response.getType() == IQ.Type.ERROR) {
			return false;
		}
		return true;
	}

	/**
	 * Loads the card synchronously and reports either the card or the failure message to the
	 * single vcardinterface, which must be set beforehand.
	 */
	public void getVCard(String jid) {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		VCard card = new VCard();

		try {
			card = card.load(conn, jid);

		} catch (XMPPException e) {
			vcardinterface.HandleVCardInfo(null, e.getMessage());
			return;
		}

		vcardinterface.HandleVCardInfo(card, null);

	}

	/**
	 * Only disconnects; conn keeps its value, so a later Login reuses the connection object and
	 * refreshes only its host and port. It requires conn to be non-null.
	 */
	public void LogOff() {

		conn.disconnect();

	}

	/**
	 * Tears down the session: it disconnects unless already offline, marks the state offline,
	 * drops the connection and chat entries, and clears the singleton. Interfaces registered on
	 * this instance are lost, because the next getInstance builds a new manager.
	 */
	public synchronized void LogOffAndDestroyConn() {

		if (getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				&& conn != null) {
			conn.disconnect();
		}

		onlinestate = IndividualSetting.IndividualState.OFFLINE;
		conn = null;

		mapChatinfos.clear();
		instance = null;
	}

	public void saveRosterData(String xmlRoster) {

		IndividualSetting.getInstance().setRoseter(xmlRoster);
	}

	/**
	 * Prepares a connection without opening it, so the contact list can be shown from local
	 * storage before or without a network login. It leaves the state OFFLINE, and a later Login
	 * reuses this connection through its else branch.
	 */
	public synchronized void LoginOffline() {

		ConnectionConfiguration config = new ConnectionConfiguration(servaddr,
				(int) servport, serverce);
		config.setCompressionEnabled(true);
		config.setSASLAuthenticationEnabled(true);
		config.setSendPresence(false);
		config.setRosterLoadedAtLogin(false);
		config.setDebuggerEnabled(true);

		// Debug output is turned off for this unconnected setup, while Login turns it on.
		XMPPConnection.DEBUG_ENABLED = false;

		EmRosterStorage storage = new EmRosterStorage();

		conn = new XMPPConnection(config);

		conn.addConnectionListener(this);

		EmFilter packetFilter = new EmFilter();
		conn.addPacketListener(this, packetFilter);
		// The roster is assigned directly with the storage-backed constructor because no login
		// will run to create it.
		conn.roster = new Roster(conn, storage);
		conn.roster.addRosterListener(this);
		conn.setRosterListener(this);

		setOnlineState(IndividualSetting.IndividualState.OFFLINE);

		Map<PacketListener, Connection.ListenerWrapper> mapListener = conn
				.getPacketListeners();

		Iterator<PacketListener> iterator = mapListener.keySet().iterator();

		// load the roster from local storage through the roster's own packet listener
		while (iterator.hasNext()) {

			Class<Roster.RosterPacketListener> c = Roster.RosterPacketListener.class;
			PacketListener packetlistener = iterator.next();

			if (c.isInstance(packetlistener)) {
				Roster.RosterPacketListener listener = (Roster.RosterPacketListener) packetlistener;
				listener.processPacket(null);
				// Stops at the first roster listener found; the others are not called.
				break;
			}

		}

		// Keeps the public roster field in step with the connection's roster for callers that read
		// it.
		if (conn != null) {
			roster = conn.getRoster();
		}

	}

	/**
	 * Login sequence: create or reuse the connection, connect, authenticate, then attach chat,
	 * invitation and packet listeners. The result goes to logininterface.HandleLogin: 0 on
	 * success, -2 for a SASL failure, and -1 for connect or other login failures. The reconnection
	 * callbacks later report 1 and -4.
	 */
	public synchronized void Login() {

		conflict = false;

		logining = true;

		// Runs only with a login interface and from OFFLINE or NONELOGIN, so calling it while
		// online or busy does nothing except reset the flags.
		if (logininterface == null
				|| !(onlinestate == IndividualSetting.IndividualState.OFFLINE || onlinestate == IndividualSetting.IndividualState.NONELOGIN)) {

			logining = false;
			return;
		}

		// A new connection loads the roster from the server at login only when no roster is cached
		// for this user or an update is flagged; otherwise the stored roster is used.
		if (conn == null) {

			EmRosterStorage storage = new EmRosterStorage();

			ConnectionConfiguration config = new ConnectionConfiguration(
					servaddr, (int) servport, serverce);

			config.setCompressionEnabled(true);
			config.setSASLAuthenticationEnabled(true);// 打开验证
			config.setSendPresence(false);

			String userid = username.replace('@', '#') + "@imserver.example";

			if (IndividualSetting.getInstance().getRoster(userid) == null) {
				config.setRosterLoadedAtLogin(true);
			} else {
				if (IndividualSetting.getInstance().getUpdate()) {
					config.setRosterLoadedAtLogin(true);
				} else {
					config.setRosterLoadedAtLogin(false);
				}
			}
			config.setDebuggerEnabled(true);
			XMPPConnection.DEBUG_ENABLED = true;

			conn = new XMPPConnection(config);

			conn.addConnectionListener(this);

			conn.setRosterListener(this);

			conn.setRosterStorage(storage);

			// Cleared so the roster field cannot point at a previous connection's roster; it is
			// set again only after a successful login.
			roster = null;

		} else {

			// A reused connection, for example from LoginOffline or LogOff, keeps its service name
			// and roster settings; only host and port are refreshed.
			ConnectionConfiguration config = conn.getConfiguration();

			config.setHost(servaddr);
			config.setPort((int) servport);

			conn.setConfiguration(config);

		}

		try {
			conn.connect();
		} catch (XMPPException e) {
			// Dropping the connection on failure makes the next Login build a fresh one.
			conn = null;

			logining = false;
			if (logininterface != null) {
				logininterface.HandleLogin(-1, e.getMessage());
			}
			return;
		}

		if (conn == null) {
			logining = false;
		} else {
			// An already connected and authenticated connection skips login entirely, and the
			// final branch resets only the flag, without calling HandleLogin.
			if (!conn.isConnected() || !conn.isAuthenticated()) {
				if (!conn.isConnected()) {
					conn = null;
					logining = false;
					logininterface.HandleLogin(-1, "unconnected");
				} else {
					try {
						String loginname = username.replace('@', '#')
								+ "@imserver.example";
						conn.login(loginname, userpwd, resource);
					} catch (XMPPException e) {
						String errormsg = e.getMessage();
						conn = null;
						logining = false;

						if (errormsg != null && errormsg.length() != 0) {
							// The SASL prefix separates wrong credentials (-2) from every other
							// login failure (-1); an empty message counts as a general failure.
							if (errormsg.startsWith("SASL authentication")) {
								if (logininterface != null) {
									logininterface.HandleLogin(-2,
											e.getMessage());
								}
							} else {
								if (logininterface != null) {
									logininterface.HandleLogin(-1,
											"loginfailed");
								}
							}

						} else {
							if (logininterface != null) {
								logininterface.HandleLogin(-1, "loginfailed");
							}
						}

						return;
					}

					if (conn == null) {
						logining = false;
					} else {
						conn.getChatManager().addChatListener(this);

						// The multi-user chat user extension gets a custom parser so that
						// invitations carry the inviter and reason.
						ProviderManager.getInstance().addExtensionProvider("x",
								"http://jabber.org/protocol/muc#user",
								new MultUserProvider());

						MultiUserChat.addInvitationListener(conn, this);

						EmFilter packetFilter = new EmFilter();
						conn.addPacketListener(this, packetFilter);

						logining = false;
						if (logininterface != null) {
							// Success is reported before the roster field is assigned, so a
							// HandleLogin implementation that reads roster still sees null on a
							// new connection.
							logininterface.HandleLogin(0, null);
						}

						if (conn != null) {
							roster = conn.getRoster();
						}

					}
				}
			} else {
				logining = false;
			}
		}
	}

	/**
	 * Re-sends the stored state, for example after login. The client version is attached through
	 * IndividualSetting with the stored context, so context must be set. NONELOGIN sends nothing.
	 */
	public void sendUserPresence() {

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}

		Presence presence = null;

		if (onlinestate == IndividualSetting.IndividualState.ONLINE) {
			presence = new Presence(Presence.Type.available, "Online", 0, Presence.Mode.available);
		} else if (onlinestate == IndividualSetting.IndividualState.HIDE) {
			presence = new Presence(Presence.Type.available, "Appear offline", 0,
					Presence.Mode.away);
		} else if (onlinestate == IndividualSetting.IndividualState.BUSY) {
			presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd);
		}

		if (presence != null) {

			presence.setVersion(IndividualSetting.getInstance(context).getVersion());

			conn.sendPacket(presence);
		}

	}

	/**
	 * Like sendUserPresence, but the signature travels in the same presence packet.
	 */
	public void sendUserPresence(String sign) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return;
		}
		Presence presence = null;
		if (onlinestate == IndividualSetting.IndividualState.ONLINE) {
			presence = new Presence(Presence.Type.available, "Online", 0, Presence.Mode.available, sign);
		} else if (onlinestate == IndividualSetting.IndividualState.HIDE) {
			presence = new Presence(Presence.Type.available, "Appear offline", 0, Presence.Mode.away, sign);
		} else if (onlinestate == IndividualSetting.IndividualState.BUSY) {
			presence = new Presence(Presence.Type.available, "Busy", 0, Presence.Mode.dnd, sign);
		}

		if (presence == null) {
			return;
		}

		presence.setVersion(IndividualSetting.getInstance(context).getVersion());

		conn.sendPacket(presence);
	}

	/**
	 * Refreshes the roster field before notifying, so the roster interface can read the updated
	 * contact list.
	 */
	@Override
	public void entriesAdded(Collection<RosterPacket.Item> rosters) {

		if (conn != null) {
			roster = conn.getRoster();

			if (rosterinterface != null) {
				if (rosters != null) {
					rosterinterface.HandleRosterInfo(rosters);

					Log.d("entriesAdded(Collection<Item> rosters)entriesAdded(Collection<Item> rosters)entriesAdded(Collection<Item> rosters)entriesAdded(Collection<Item> rosters)",
							String.format("%d", rosters.size()));
				} else {
					rosterinterface.HandleRosterInfo(null);
				}
			}
		}

	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {

	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {

		Log.d("entriesUpdatedentriesUpdatedentriesUpdatedentriesUpdatedentriesUpdatedentriesUpdated",
				"entriesAdded");
	}

	@Override
	public void presenceChanged(Presence presence) {

		Log.d("presenceChangedpresenceChangedpresenceChangedpresenceChanged",
				"presenceChanged");

		// Every presence change goes to all registered presence listeners; registration order
		// decides call order.
		for (EmPresenceInterface one : presenceinterfacelist) {
			one.HandlePresenceChanged(presence);
		}
	}

	public void setDefaultChatInterface(EmChatInterface defaultChatInterface) {
		this.defaultChatInterface = defaultChatInterface;
	}

	public void setDefaultMultChatInterface(
			EmMultChatInterface defaultMultChatStatusInterface) {
		this.defaultMultChatStatusInterface = defaultMultChatStatusInterface;
	}

	/**
	 * A null interface removes the default chat interface; the entry itself stays in the map.
	 */
	public void removeUserChat(String jid, EmChatInterface chatinterface) {
		CHATINFO info = mapChatinfos.get(jid);
		if (info != null) {
			if (chatinterface != null) {
				info.ChatInterfaceList.remove(chatinterface);
			} else {
				info.ChatInterfaceList.remove(defaultChatInterface);
			}

		}
	}

	public void clearexistchats() {
		mapChatinfos.clear();
	}

	/**
	 * Returns the chat entry for jid, creating it with a Smack chat that reports to this manager.
	 * A new entry lists the given interface, then the default one, then the history database
	 * adapter. For example, after createUserChat(j, A) the list is A, default, db, and a later
	 * createUserChat(j, null) adds nothing. It returns null without a connection.
	 */
	public CHATINFO createUserChat(String jid, EmChatInterface chatinterface) {
		CHATINFO chatinfo = null;

		if (conn == null) {
			return chatinfo;
		}

		Chat newChat = null;

		chatinfo = mapChatinfos.get(jid);

		if (chatinfo != null) {
			if (chatinterface != null) {
				chatinfo.chatinterface = chatinterface;
				if (!chatinfo.ChatInterfaceList.contains(chatinterface)) {
					chatinfo.ChatInterfaceList.add(chatinterface);
				}
			} else {
				// With no interface given, the entry's current interface becomes the default one;
				// the list keeps any interfaces added earlier.
				chatinfo.chatinterface = defaultChatInterface;

				if (!chatinfo.ChatInterfaceList.contains(defaultChatInterface)) {
					chatinfo.ChatInterfaceList.add(defaultChatInterface);
				}
			}

		} else {
			newChat = conn.getChatManager().createChat(jid, this, null);
			chatinfo = new CHATINFO();
			chatinfo.chat = newChat;
			chatinfo.chatinterface = chatinterface;

			if (chatinterface != null) {
				if (!chatinfo.ChatInterfaceList.contains(chatinterface)) {
					chatinfo.ChatInterfaceList.add(chatinterface);
				}

				if (!chatinfo.ChatInterfaceList.contains(defaultChatInterface)) {
					chatinfo.ChatInterfaceList.add(defaultChatInterface);
				}
			} else {
				if (!chatinfo.ChatInterfaceList.contains(defaultChatInterface)) {
					chatinfo.ChatInterfaceList.add(defaultChatInterface);
				}
			}

			// The history adapter is added once, on creation, so every message delivered through
			// this entry is also stored.
			chatinfo.ChatInterfaceList.add(EmChatHistoryDbAdapter.getInstance());

			mapChatinfos.put(jid, chatinfo);
		}

		return chatinfo;

	}

	/**
	 * Unlike sendMessageToPeer, the sequence id is not added to confirmList. It returns false when
	 * offline or when sending throws, and records an analytics event only after a successful send.
	 */
	public boolean sendPicMessageToPeer(String peerjid, String msg,
			String picserver, String seqid, EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		CHATINFO info = mapChatinfos.get(peerjid);

		if (info == null) {
			info = createUserChat(peerjid, chatinterface);
		}

		Message newMessage = new Message();
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.chat);
		newMessage.setpicserver(picserver);

		try {
			info.chat.sendMessage(newMessage);
		} catch (XMPPException e) {
			return result;
		}

		result = true;
		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");

		return result;
	}

	/**
	 * Reuses or creates the peer's chat entry and sends a chat message tagged with seqid. The id
	 * is recorded before sending so that a server echo carrying the same id is dropped in
	 * processMessage. It returns false when offline or on a send failure.
	 */
	public boolean sendMessageToPeer(String peerjid, String msg, String seqid,
			EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		CHATINFO info = mapChatinfos.get(peerjid);

		if (info == null) {
			info = createUserChat(peerjid, chatinterface);
		}

		Message newMessage = new Message();

		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.chat);

		confirmList.add(seqid);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");

		return result;
	}

	/**
	 * Sent straight on the connection rather than through a chat entry, with the local part of the
	 * user's own jid as sender. The source number is bindcode when set, otherwise defaultcode, and
	 * is left unset when neither was received. It returns true once handed to the connection.
	 */
	public boolean sendSmsMessageToPeer(String dstno, String msg, String guid) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		String peerjid = getUserJid();
		String[] jids = peerjid.split("@");

		Message newMessage = new Message();
		newMessage.setFrom(jids[0]);
		newMessage.setBody(msg);
		newMessage.setSubject("IM/SMS");
		newMessage.smsid = guid;
		newMessage.dst_mobilelist = dstno;

		if (bindcode != null) {
			newMessage.src_mobile = bindcode;
		} else if (defaultcode != null) {
			newMessage.src_mobile = defaultcode;
		}

		Calendar c = Calendar.getInstance();
		String daterecord = null;
		// daterecord is always null at this point, so the timestamp is always built here.
		if (daterecord == null) {
			String month = null;

			// Each field below 10 gets a leading zero, giving yyyy-MM-dd HH:mm:ss in local time;
			// month 3 becomes 03 and minute 5 becomes 05.
			if (c.get(Calendar.MONTH) + 1 < 10) {
				month = String.format("0%d", c.get(Calendar.MONTH) + 1);
			} else {
				month = String.format("%d", c.get(Calendar.MONTH) + 1);
			}

			String day = null;

			if (c.get(Calendar.DAY_OF_MONTH) < 10) {
				day = String.format("0%d", c.get(Calendar.DAY_OF_MONTH));
			} else {
				day = String.format("%d", c.get(Calendar.DAY_OF_MONTH));
			}

			String hour = null;
			if (c.get(Calendar.HOUR_OF_DAY) < 10) {
				hour = String.format("0%d", c.get(Calendar.HOUR_OF_DAY));
			} else {
				hour = String.format("%d", c.get(Calendar.HOUR_OF_DAY));
			}

			String minute = null;
			if (c.get(Calendar.MINUTE) < 10) {
				minute = String.format("0%d", c.get(Calendar.MINUTE));
			} else {
				minute = String.format("%d", c.get(Calendar.MINUTE));
			}
			String second;
			if (c.get(Calendar.SECOND) < 10) {
				second = String.format("0%d", c.get(Calendar.SECOND));
			} else {
				second = String.format("%d", c.get(Calendar.SECOND));
			}

			daterecord = String.format("%d-%s-%s %s:%s:%s",
					c.get(Calendar.YEAR), month, day, hour, minute, second);
		}
		newMessage.time = daterecord;

		conn.sendPacket(newMessage);

		result = true;

		MobclickAgent.onEvent(EmMainActivity.instance, "send_sms");

		return result;
	}

	/**
	 * Group chats are keyed by the group jid built from gid. The sender is written as group jid,
	 * slash, display name, ::, own local part; for gid 42, name Name and own jid u1 at the server
	 * domain, that gives 42@group domain/Name::u1, the same shape processPacket splits for
	 * invitations.
	 */
	public boolean sendMessageToGroup(String gid, String msg, String seqid,
			EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		String groupname = gid + "@group.imserver.example";
		CHATINFO info = mapChatinfos.get(groupname);

		if (info == null) {
			info = createUserChat(groupname, chatinterface);
		}

		String peerjid = getUserJid();
		String[] jids = peerjid.split("@");

		String user;

		// The display name comes from the main roster map; if the user's own jid is missing there,
		// the name part is empty.
		if (EmMainActivity.mapRoster.get(peerjid) != null) {
			user = EmMainActivity.mapRoster.get(peerjid).getName();
		} else {
			user = "";
		}

		Message newMessage = new Message(groupname, Message.Type.groupchat);
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setFrom(String.format("%s/%s::%s", groupname, user, jids[0]));

		confirmList.add(seqid);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");

		return result;
	}

	/**
	 * All discussions share one chat entry keyed by the server domain; the discussion is
	 * identified by the guid field. It uses the stored item's guid when gid is a known key of
	 * mapDiscuss and falls back to gid itself otherwise.
	 */
	public boolean sendMessageToDiscuss(String gid, String msg, String seqid,
			EmChatInterface chatinterface) {
		boolean result = false;
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}
		String discussname = "imserver.example";
		CHATINFO info = mapChatinfos.get(discussname);
		if (info == null) {
			info = createUserChat(discussname, chatinterface);
		}

		String peerjid = getUserJid();
		String[] jids = peerjid.split("@");
		String user;
		if (EmMainActivity.mapRoster.get(peerjid) != null) {
			user = EmMainActivity.mapRoster.get(peerjid).getName();
		} else {
			user = "";
		}
		DiscussItem discussItem = EmMainActivity.mapDiscuss.get(gid);

		Message newMessage = new Message(discussname, Message.Type.discussion);
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);

		newMessage.setFrom(getUserJid());

		newMessage.setGuid(discussItem != null ? discussItem.getGuid() : gid);

		confirmList.add(seqid);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;
		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");

		return result;
	}

	public boolean sendPicMessageToGroup(String gid, String msg,
			String picserver, String seqid, EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		String groupname = gid + "@group.imserver.example";
		CHATINFO info = mapChatinfos.get(groupname);
		if (info == null) {
			info = createUserChat(groupname, chatinterface);
		}

		String peerjid = getUserJid();
		String[] jids = peerjid.split("@");

		String user;

		if (EmMainActivity.mapRoster.get(peerjid) != null) {
			user = EmMainActivity.mapRoster.get(peerjid).getName();
		} else {
			user = "";
		}

		Message newMessage = new Message(groupname, Message.Type.groupchat);
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setFrom(String.format("%s/%s::%s", groupname, user, jids[0]));
		newMessage.setpicserver(picserver);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");

		return result;
	}

	/**
	 * Looks up an entry by guid but, when none exists, creates one under the server domain. This
	 * is the same shared entry that sendMessageToDiscuss uses.
	 */
	public boolean sendPicMessageToDiscuss(String guid, String msg,
			String picserver, String seqid, EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}
		CHATINFO info = mapChatinfos.get(guid);
		if (info == null) {
			info = createUserChat("imserver.example", chatinterface);
		}

		Message newMessage = new Message();
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);

		newMessage.setFrom(getUserJid());
		newMessage.setType(Message.Type.discussion);
		newMessage.setpicserver(picserver);
		newMessage.setGuid(guid);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");

		return result;
	}

	/**
	 * Sends a groupchat message through the chat entry for peerjid without setting sender or
	 * receiver explicitly. The sequence id is not recorded in confirmList.
	 */
	public boolean sendMessageToMult(String peerjid, String msg, String seqid,
			EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		CHATINFO info = mapChatinfos.get(peerjid);

		if (info == null) {
			info = createUserChat(peerjid, chatinterface);
		}
		Message newMessage = new Message();

		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.groupchat);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;

		MobclickAgent.onEvent(EmMainActivity.instance, "send_message");

		return result;
	}

	public boolean sendPicMessageToMult(String peerjid, String msg,
			String picserver, String seqid, EmChatInterface chatinterface) {
		boolean result = false;

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			return result;
		}

		CHATINFO info = mapChatinfos.get(peerjid);

		if (info == null) {
			info = createUserChat(peerjid, chatinterface);
		}

		Message newMessage = new Message();
		newMessage.setSeqId(seqid);
		newMessage.setBody(msg);
		newMessage.setType(Message.Type.groupchat);
		newMessage.setpicserver(picserver);

		try {
			info.chat.sendMessage(newMessage);

		} catch (XMPPException e) {
			return result;
		}

		result = true;

		MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");

		return result;
	}

	/**
	 * Handles every message arriving on a Smack chat. Direct, group and discussion messages are
	 * confirmed, deduplicated and delivered to the chat entry's interfaces. Other subjects carry
	 * group state changes, custom picture ids, SMS, pushed notices or pushed mail, each with its
	 * own receivers.
	 */
	@Override
	public void processMessage(Chat chat, Message message) {
		String userid = message.getFrom();
		String subject = message.getSubject();
		int index = userid.indexOf("/");

		// The first branch takes every discussion message, plus any message that has a resource or
		// is of chat or groupchat type, when its subject is empty or the group forwarding marker.
		if (message.getType() == Message.Type.discussion
				|| ((index != -1 || message.getType() == Message.Type.chat || message.getType() == Message.Type.groupchat) && (subject == null
						|| subject.equals("") || subject
							.equals("GLOOX2008/GROUP/FORGROUP/"))) // private
																	// chat
																	// message
		) {
			String peerjid;
			if (index != -1) {
				peerjid = userid.substring(0, index);
			} else {
				peerjid = userid;
				// A sender without a resource gets the android suffix added, so receivers can
				// always split the sender at the slash.
				message.setFrom(peerjid + "/android");
			}
			String body = message.getBody();

			// Bodies beginning with the custom-picture marker are not delivered as text; the
			// picture id arrives separately, under that marker as its subject, in the else branch.
			if (body == null
					|| !body.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")) {

				if (message.getSeqId() != null
						&& message.getSeqId().length() > 0) {

					// An id already listed is either one this client sent or one it has already
					// confirmed, so the message is dropped without a second confirmation or
					// delivery.
					if (confirmList.contains(message.getSeqId())) {
						return;
					} else {
						confirmList.add(message.getSeqId());
					}

					Message confirmMessage = new Message();
					confirmMessage.setType(Message.Type.chat);
					confirmMessage.setConfirmMsg(true);
					confirmMessage.setSeqId(message.getSeqId());
					confirmMessage.setTo("imserver.example");
					confirmMessage.setFrom(getUserJid() + "/android");

					conn.sendPacket(confirmMessage);
				}

				// A discussion not yet in mapDiscuss is fetched synchronously and cached in
				// mapDiscuss and the database. Only the first item of the detail reply is used; a
				// timeout leaves the discussion unknown, and the message is still delivered.
				String guid = message.getGuid();
				if (guid != null) {

					DiscussItem discuss = EmMainActivity.mapDiscuss.get(guid);
					if (discuss == null) {

						EMDiscuss emDiscuss = getDiscussDetailSync(guid);

						if (emDiscuss != null) {
							emDiscuss.getEmDiscussType();
							if (EMDiscuss.DiscussInfoType.DETAIL.equals(emDiscuss
									.getEmDiscussType())) {
								EMDiscuss.Item item = emDiscuss.itemList
										.get(0);
								DiscussItem discussItem = new DiscussItem();
								discussItem.setCreatorJid(item.getCreatorJid());
								discussItem
										.setCreatorNick(item.getCreatorNick());
								discussItem.setTopic(item.getTopic());
								discussItem.setCreatetime(item.getCreatetime());
								discussItem.setGuid(item.getGuid());
								discussItem.setJointime(item.getJointime());
								discussItem
										.setLastmsgtime(item.getLastmsgtime());
								discussItem.setRecvflag(item.getRecvflag());
								discussItem.setUsernum(item.getUsernum());
								discussItem.setVersion(item.getVersion());
								EmMainActivity.mapDiscuss
										.put(discussItem.getGuid(),
												discussItem);
								if (item != null) {
									EmChatHistoryDbAdapter.getInstance(context)
											.addDiscussInfo(item);
									EmChatHistoryDbAdapter.getInstance(context)
											.addDiscussMember(item);
								}
							}
						}
					}
				}
				// Discussion messages are routed by guid, all others by bare jid. An entry must
				// already exist under that key; chatCreated makes one for chats opened by the
				// peer.
				String peer = guid != null ? guid : peerjid;
				ArrayList<EmChatInterface> ChatInterfaceList = mapChatinfos
						.get(peer).ChatInterfaceList;

				for (EmChatInterface chatinterface : ChatInterfaceList) {

					// Matters only for discussion messages, which enter this branch whatever their
					// subject; those with any other subject reach no receiver.
					if (subject != null && !subject.equals("")
							&& !subject.equals("GLOOX2008/GROUP/FORGROUP/")) {
						continue;
					}

					if (chatinterface != null) {
						chatinterface.HandleChatMessage(message);
					}
				}

			}

		} else { // not private message

			// Group notices carry the group id as the local part of the sender. A name change goes
			// to both the per-group and the default interface, while a public text change goes to
			// the per-group interface when one exists and to the default one otherwise.
			if ((subject != null && subject.equals("GROUP/INFO"))) {
				if (message.getGroupEnd()) {

					String[] gids = message.getFrom().split("@");

					for (EMGroupInterface groupinterface : groupinterfacelist) {
						groupinterface.DoEnd(gids[0]);
					}

				} else if (message.getGroupHasNewName()) {
					String[] gids = message.getFrom().split("@");

					EmGroupStateInterface stateinterface;
					stateinterface = mapTicked.get(gids[0]);

					if (stateinterface != null) {
						stateinterface.ChangeGroupName(gids[0],
								message.getGroupNewName());
					}

					if (defaultgroupstateinterface != null) {
						defaultgroupstateinterface.ChangeGroupName(gids[0],
								message.getGroupNewName());
					}
				} else if (message.getGroupHasNewPublic()) {

					String[] gids = message.getFrom().split("@");

					EmGroupStateInterface stateinterface;

					stateinterface = mapTicked.get(gids[0]);

					if (stateinterface != null) {
						stateinterface.ChangeGroupPublic(gids[0],
								message.getGroupNewPublic());

					} else {
						if (defaultgroupstateinterface != null) {
							defaultgroupstateinterface.ChangeGroupPublic(
									gids[0], message.getGroupNewPublic());
						}
					}
				}

			} else if ((subject != null && subject
					.equals("GROUP/USER"))) {

				// A nickname change is forwarded only when both the member jid and the new name
				// are present.
				if (message.getNickJid() == null || message.getNickName() == null) {
				} else {

					String[] gids = userid.split("@");
					if (defaultgroupstateinterface != null) {
						defaultgroupstateinterface.ChangeNickName(gids[0],
								message.getNickJid(), message.getNickName());
					}

				}

			} else if ((subject != null && subject
					.equals("GROUP/JOIN"))) {

				// Membership changes go to the default interface first, then to the per-group
				// interface when it is a different object, so an interface registered both ways
				// hears the event once. The group action must be non-null.
				String[] gids = message.getFrom().split("@");

				if (message.getGroupAction().equals("subscribed")) {

					if (defaultgroupstateinterface != null) {
						defaultgroupstateinterface.NewMemberJoinGroup(gids[0],
								message.getNickJid(), message.getNickName(),
								message.getMemberRole());
					}

					EmGroupStateInterface stateinterface;

					stateinterface = mapTicked.get(gids[0]);

					if (stateinterface != null) {
						if (stateinterface != defaultgroupstateinterface) {
							stateinterface.NewMemberJoinGroup(gids[0],
									message.getNickJid(), message.getNickName(),
									message.getMemberRole());
						}
					}
				} else if (message.getGroupAction().equals("unsubscribed")) {

					Log.d("2633333333333333333333", "netleave");

					if (defaultgroupstateinterface != null) {
						defaultgroupstateinterface.MemberLeaveGroup(gids[0],
								message.getNickJid());
					}

					EmGroupStateInterface stateinterface;

					stateinterface = mapTicked.get(gids[0]);

					if (stateinterface != null) {
						if (stateinterface != defaultgroupstateinterface) {
							stateinterface.MemberLeaveGroup(gids[0],
									message.getNickJid());
						}
					}
				}
			} else if ((subject != null && subject
					.equals("GLOOX2008/IM/HAVECUSTOMPIC/"))) {

				Log.d("PICPICPICPICPICPICPICPICPIC", message.getBody());
				// Remembers each received custom picture id in the shared guid list so the chat
				// content code can match it later.
				EmChatContent.guids.add(message.getBody());

			} else if ((subject != null && subject
					.equals("IM/SMS"))) { // sms message
				// Delivery reports are ignored; only SMS messages without a report are confirmed
				// and delivered.
				if (message.report == null) {

					if (message.getSeqId() != null
							&& message.getSeqId().length() > 0) {

						if (confirmList.contains(message.getSeqId())) {
							return;
						} else {
							confirmList.add(message.getSeqId());
						}

						Message confirmMessage = new Message();
						confirmMessage.setType(Message.Type.chat);
						confirmMessage.setConfirmMsg(true);
						confirmMessage.setSeqId(message.getSeqId());
						confirmMessage.setTo("imserver.example");
						confirmMessage.setFrom(getUserJid() + "/android");

						if (conn != null) {
							conn.sendPacket(confirmMessage);
						}
					}

					// A known mobile number turns the SMS into an ordinary chat from that contact,
					// delivered to its chat receivers, creating the chat entry when missing. Unknown
					// numbers go to the SMS listeners.
					String userjid = EmMainActivity.mapMobileNumber
							.get(message.src_mobile);

					if (userjid != null) { // current contact

						// Rewritten to look like an ordinary chat from that contact, so chat
						// receivers need no SMS handling.
						message.setFrom(userjid + "/GLOOX2008");
						message.setType(Message.Type.chat);

						CHATINFO smsinfo = mapChatinfos.get(userjid);
						if (smsinfo == null) {
							smsinfo = createUserChat(userjid, null);
						}
						if (smsinfo != null) {
							ArrayList<EmChatInterface> chatinterfacelist = smsinfo.ChatInterfaceList;
							for (EmChatInterface chatinterface : chatinterfacelist) {
								if (chatinterface != null) {
									chatinterface.HandleChatMessage(message);
								}
							}
						}

					} else {

						for (EmSmsChatInterface Interface : SmsChatInterfaceList) {
							Interface.HandleChatMessage(message);
						}
					}
				}
			} else if ((subject != null && subject
					.equals("IM/OAPUSH"))) {

				// Pushed notices are confirmed like chats, but with a headline-type confirmation.
				// Like SMS, a message with a report is not delivered.
				if (message.report == null) {

					if (message.getSeqId() != null
							&& message.getSeqId().length() > 0) {

						if (confirmList.contains(message.getSeqId())) {
							return;
						} else {
							confirmList.add(message.getSeqId());
						}

						Message confirmMessage = new Message();
						confirmMessage.setType(Message.Type.headline);
						confirmMessage.setConfirmMsg(true);
						confirmMessage.setSeqId(message.getSeqId());
						confirmMessage.setTo("imserver.example");
						confirmMessage.setFrom(getUserJid() + "/android");

						if (conn != null) {
							conn.sendPacket(confirmMessage);
						}
					}

					// The notice entry must already exist; chatCreated creates it when a headline
					// chat arrives from a sender without a resource.
					CHATINFO info = mapChatinfos.get(enterNotifyJid);
					ArrayList<EmChatInterface> chatinterfacelist = info.ChatInterfaceList;

					for (EmChatInterface chatinterface : chatinterfacelist) {
						if (chatinterface != null) {
							chatinterface.HandleChatMessage(message);
						}
					}

				}
			} else if ((message.getPushMail())) {
				String msg = subject;

				String mailfrom = message.getMailFrom();

				if (mailinterface != null) {

					Log.d("PUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSHPUSH",
							"msg");
					mailinterface.HandlePushMail(msg, mailfrom);

				}

				AudioManager am;
				int ringmode;
				am = (AudioManager) EmMainActivity.instance
						.getSystemService(Context.AUDIO_SERVICE);
				ringmode = am.getRingerMode();

				if (IndividualSetting.getInstance().getMailShake()) {
					EmPlatFormFunction.Vibrate();
				}

				if (IndividualSetting.getInstance().getMailVoice()) {
					if (ringmode != AudioManager.RINGER_MODE_SILENT) {
						EmPlatFormFunction.playMailVoice();
					}
				}

			}
		}
	}

	/**
	 * For chats opened by the peer, this attaches the manager as message listener and makes sure a
	 * chat entry exists before the first message is processed. Chats created locally already got
	 * their listener in createUserChat.
	 */
	@Override
	public void chatCreated(Chat chat, boolean createdLocally, Message message) {

		if (createdLocally == false) {

			String peerjid;
			String peergroupjid;

			message.getBody();

			chat.addMessageListener(this);
			peerjid = message.getFrom();
			int index = peerjid.indexOf("/");

			// A sender with a resource is reduced to its bare jid; headline messages without a
			// resource are filed under the notice jid, and other types keep the sender as given.
			if (index > 0) {
				peerjid = peerjid.substring(0, index);
			} else {
				if (message.getType() == Message.Type.chat
						|| message.getType() == Message.Type.groupchat) {

				} else if (message.getType() == Message.Type.headline) {
					peerjid = enterNotifyJid;
				}
			}

			// Discussion messages carry a guid and get their own entry keyed by it, matching the
			// lookup in processMessage.
			peergroupjid = message.getGuid();
			if (peergroupjid != null) {
				CHATINFO info = mapChatinfos.get(peergroupjid);
				if (info == null) {
					info = createUserChat(peergroupjid, null);

				}
			} else {
				CHATINFO info = mapChatinfos.get(peerjid);
				if (info == null) {
					info = createUserChat(peerjid, null);
				}
			}

		}
	}

	public void removeMultChatInterface(String room,
			EmMultChatInterface multChatStatusInterface) {
		List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces
				.get(room);

		if (multinterfaces != null) {
			multinterfaces.remove(multChatStatusInterface);
		}
	}

	/**
	 * Creates the room's listener list on first use; a listener already in the list is not added
	 * twice.
	 */
	public void createMultChatInterface(String room,
			EmMultChatInterface multChatStatusInterface) {

		List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces
				.get(room);
		if (multinterfaces == null) {
			multinterfaces = new ArrayList<EmMultChatInterface>();
			mapMultChatInterfaces.put(room, multinterfaces);
		}

		if (!multinterfaces.contains(multChatStatusInterface)) {
			multinterfaces.add(multChatStatusInterface);
		}

	}

	/**
	 * The room must have been joined, or the map lookup fails. It leaves first, then detaches the
	 * occupant listener and forgets the room, but keeps the room's interface list, unlike
	 * DestroyMultChat.
	 */
	public void leaveMultChat(String room) {
		mapMultChat.get(room).leave();

		ParticipantStatusListener status = mapStatus.get(room);

		mapMultChat.get(room).removeParticipantStatusListener(status);

		mapStatus.remove(room);

		mapMultChat.remove(room);

	}

	/**
	 * Does nothing for an unknown room. Otherwise it leaves and also drops the room's interface
	 * list, so a later join starts with only the default interface.
	 */
	public void DestroyMultChat(String room) {

		if (mapMultChat.get(room) != null) {
			mapMultChat.get(room).leave();
			ParticipantStatusListener status = mapStatus.get(room);

			mapMultChat.get(room).removeParticipantStatusListener(status);

			mapStatus.remove(room);

			mapMultChat.remove(room);

			mapMultChatInterfaces.remove(room);
		}

	}

	/**
	 * Every multi-user chat invitation is accepted at once by joining the room. The occupant
	 * listener is stored before joining, and the nickname is roster name::own local part. Failures
	 * while joining are swallowed; if the user's own jid is missing from the main roster map, no
	 * join happens, yet the listener stays in mapStatus.
	 */
	@Override
	public void invitationReceived(Connection conn, String room,
			String inviter, String reason, String password, Message message) {

		// The room object is built on the manager's static connection; the connection parameter of
		// this method is used only to read the user's full jid.
		MultiUserChat multchat = new MultiUserChat(
				EmNetManager.conn, room);

		ParticipantStatusListener status = new MultRosterStatus(room, multchat);

		multchat.addParticipantStatusListener(status);

		mapStatus.put(room, status);

		try {

			String id = conn.getUser();
			int index = id.indexOf("/");

			String peerjid = id.substring(0, index);

			String[] nickjids = peerjid.split("@");

			String user = EmMainActivity.mapRoster.get(peerjid).getName()
					+ "::" + nickjids[0];

			mapMultChat.put(room, multchat);

			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces
					.get(room);

			// A room that no listener registered for yet starts with the default multi-chat
			// interface, so occupant changes are never silently dropped.
			if (multinterfaces == null) {
				multinterfaces = new ArrayList<EmMultChatInterface>();
				multinterfaces.add(defaultMultChatStatusInterface);
				mapMultChatInterfaces.put(room, multinterfaces);
			}

			multchat.join(user);

		} catch (Exception e1) {

		}

	}

	public String getUserJid() {

		String jid = null;

		if (getOnlineState() == IndividualSetting.IndividualState.OFFLINE
				|| conn == null) {
			if (username != null) {
				jid = username.replace('@', '#') + "@imserver.example";
			}
		} else {
			String id = conn.getUser();
			if (id == null) {
				if (username != null) {
					jid = username.replace('@', '#') + "@imserver.example";
				}
			} else {
				int index = id.indexOf("/");

				if (index == -1) {

				} else {
					jid = id.substring(0, index);
				}
			}
		}
		return jid;
	}

	/**
	 * Roster callback for a login conflict, passed on to the network-status interface when one is
	 * set.
	 */
	@Override
	public void HandleLoginConflict() {
		if (netinterface != null) {
			netinterface.HandleLoginConflict();
		}
	}

	/**
	 * Occupant listener for one joined room. Only joins and leaves are reported, to the interfaces
	 * registered for the room; the other callbacks are ignored. The room's interface list must
	 * exist, which invitationReceived ensures until DestroyMultChat removes it.
	 */
	class MultRosterStatus implements ParticipantStatusListener {

		MultiUserChat multchat = null;
		String room;

		public MultRosterStatus(String room, MultiUserChat multchat) {
			this.room = room;
			this.multchat = multchat;
		}

		@Override
		public void adminGranted(String participant) {

		}

		@Override
		public void adminRevoked(String participant) {

		}

		@Override
		public void banned(String participant, String actor, String reason) {

		}

		@Override
		public synchronized void joined(String participant) {

			// The role is read from the room's occupant data, so the participant must still be
			// known to the room when this runs.
			Occupant one = multchat.getOccupant(participant);
			String role = one.getRole();

			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces
					.get(room);

			for (EmMultChatInterface onestate : multinterfaces) {
				onestate.memberStatus(room, participant, true, role);
			}

		}

		@Override
		public void kicked(String participant, String actor, String reason) {

		}

		@Override
		public synchronized void left(String participant) {

			List<EmMultChatInterface> multinterfaces = mapMultChatInterfaces
					.get(room);

			for (EmMultChatInterface onestate : multinterfaces) {
				onestate.memberStatus(room, participant, false, null);
			}
		}

		@Override
		public void membershipGranted(String participant) {

		}

		@Override
		public void membershipRevoked(String participant) {

		}

		@Override
		public void moderatorGranted(String participant) {

		}

		@Override
		public void moderatorRevoked(String participant) {

		}

		@Override
		public void nicknameChanged(String participant, String newNickname) {

		}

		@Override
		public void ownershipGranted(String participant) {

		}

		@Override
		public void ownershipRevoked(String participant) {

		}

		@Override
		public void voiceGranted(String participant) {

		}

		@Override
		public void voiceRevoked(String participant) {

		}

	}

	/**
	 * Plain holder for a room, a nickname and a jid.
	 */
	public static class GROUPONEITEM {

		public String room;
		public String nickname;
		public String jid;

	}

	class MultChatMessageListener implements PacketListener {

		MultiUserChat user = null;

		public MultChatMessageListener(MultiUserChat userchat) {
			user = userchat;
		}

		@Override
		public void processPacket(Packet packet) {

			Message msg = (Message) packet;

			msg.getBody();
			msg.getFrom();
			msg.getTo();

		}
	}

	/**
	 * Decides which packets reach processPacket; a new packet class handled there must also be
	 * listed here. EmCallPolicy is not listed, so call policy replies reach only the collector in
	 * getCloudPolicy.
	 */
	class EmFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmMail.class.isInstance(packet)
					|| EmSession.class.isInstance(packet)
					|| EmCompanyName.class.isInstance(packet)
					|| EmSaas.class.isInstance(packet)
					|| EmMeeting.class.isInstance(packet)
					|| EmMessageRoaming.class.isInstance(packet)
					|| EmAppSession.class.isInstance(packet)
					|| EmAppType.class.isInstance(packet)
					|| Em95040.class.isInstance(packet)
					|| EmMeeting.class.isInstance(packet)
					|| EMGroup.class.isInstance(packet)
					|| EMDiscuss.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Accepts only group packets.
	 */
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

	/**
	 * Accepts any discussion packet, whether list, detail or quit, which is what
	 * getDiscussDetailSync waits on.
	 */
	class EmDiscussFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EMDiscuss.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A normal close only marks the state offline and notifies no interface.
	 */
	@Override
	public void connectionClosed() {
		MyLog.Log("smack connectionClosed()");
		setOnlineState(IndividualSetting.IndividualState.OFFLINE);
	}

	/**
	 * Handles a drop only when a session was active; in OFFLINE or NONELOGIN it does nothing. A
	 * stream conflict means another login took over: it sets conflict and reports that. Any other
	 * error clears the ping manager's active network and reports a closed connection.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		String msg = null;

		if (onlinestate != IndividualSetting.IndividualState.OFFLINE
				&& onlinestate != IndividualSetting.IndividualState.NONELOGIN) {

			setOnlineState(IndividualSetting.IndividualState.OFFLINE);

			if (e != null) {
				msg = e.getMessage();
			}

			if (msg != null && msg.equals("stream:error (conflict)")) {

				if (msg.equals("stream:error (conflict)")) {
					conflict = true;
					if (netinterface != null) {
						netinterface.HandleLoginConflict();
					}

				}

			} else {

				EmPingManager.activeNet = null;
				if (netinterface != null) {
					netinterface.HandleConnectionClosed();
				}

			}

		}

	}

	@Override
	public void reconnectingIn(int seconds) {

	}

	/**
	 * Reports code 1 through the login interface, which must be set, since it is called without a
	 * check.
	 */
	@Override
	public void reconnectionSuccessful() {

		logining = false;

		logininterface.HandleLogin(1, null);

	}

	/**
	 * Reports code -4 through the login interface, which must be set, since it is called without a
	 * check.
	 */
	@Override
	public void reconnectionFailed(Exception e) {

		logining = false;

		logininterface.HandleLogin(-4, null);

	}

	/**
	 * Accepts company name replies, which are what getCompanyName waits on.
	 */
	class SaasFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmCompanyName.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}

		}

	}

	/**
	 * Accepts SAAS application list replies for getCompanyApps.
	 */
	class EmSaasFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmSaas.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class EmSessionFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmSession.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Accepts message history replies for the synchronous getRoamingMsgs.
	 */
	class EmRoamingMsgsFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmMessageRoaming.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class MeetingFilter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			if (EmMeeting.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Accepts meeting-enable replies for getMeetingEnable.
	 */
	class EmMeetingFilter implements PacketFilter {
		@Override
		public boolean accept(Packet packet) {
			if (EmMeeting.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Passes any message history reply to the stored roaming interface when one is set.
	 */
	class RoamingResultListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {

			if (packet instanceof EmMessageRoaming) {
				EmMessageRoaming result = (EmMessageRoaming) packet;
				if (emRoamingMsgsInterface != null) {
					emRoamingMsgsInterface.HandleRoamingMsgsResult(result
							.getMessageList());
				}

			}

		}
	}

	/**
	 * Same group routing as processPacket, except that list replies go only to the single stored
	 * group interface, and an invitation stops processing once it has been broadcast.
	 */
	class GroupResultListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) {

			if (packet instanceof EMGroup) {
				EMGroup result = (EMGroup) packet;

				if (result.action.equals("invite")
						|| result.action.equals("remove")) {

					if (result.invitation != null) {
						String[] fromStrings = result.getFrom().split("/");
						if (fromStrings != null && fromStrings.length > 1) {
							result.invitation.GroupJid = fromStrings[0];

							String[] adminStrings = fromStrings[1]
									.split("::");
							if (adminStrings != null && adminStrings.length > 1) {
								result.invitation.GroupAdminName = adminStrings[0];
								result.invitation.GroupAdminJid = adminStrings[1];
							}
						}

						for (EMGroupInterface groupinterface : groupinterfacelist) {
							groupinterface.ShowGroupInvitation(result);
						}
						return;
					}

				} else if (result.action.equals("list")) {
					if (result.GroupInfoList.size() > 0) {
						groupinterface.GetGroupListInfo(result);
					}

				} else if (result.action.equals("configuration")) {

					String[] fromStrings = result.getFrom().split("@");
					result.GroupInfoList.get(0).setGid(fromStrings[0]);

					if (result.ifGetPublicText()) {
						if (groupinterfaceconfig != null) {
							groupinterfaceconfig.ChangeGroupPublic(
									result.groupid, result.getPublicText());
						}

					}

					for (EMGroupInterface groupinterface : groupinterfacelist) {
						groupinterface.AddGroupInfo(result);
					}

				}
			}
		}
	}

	/**
	 * Parses the multi-user chat user extension until its closing x tag. An invite element
	 * supplies the inviter and a reason element the reason text, and each item element replaces
	 * the previous one, so the last item wins. Login registers it before the invitation listener.
	 */
	class MultUserProvider implements PacketExtensionProvider {

		public MultUserProvider() {
			super();
		}

		@Override
		public MUCUser parseExtension(XmlPullParser parser) throws Exception {

			MUCUser mcu = new MUCUser();

			MUCUser.Invite invite = null;

			boolean done = false;

			while (!done) {
				int eventType = parser.next();
				String nSpace;
				String elementName;

				if (eventType == XmlPullParser.START_TAG) {
					elementName = parser.getName();
					nSpace = parser.getNamespace();

					if (elementName.equals("invite")) {
						if (invite == null) {
							invite = new MUCUser.Invite();
						}

						invite.setFrom(parser.getAttributeValue("", "from"));

					} else if (elementName.equals("reason")) {

						if (invite == null) {
							invite = new MUCUser.Invite();
						}

						invite.setReason(parser.nextText());

					} else if (elementName.equals("item")) {

						MUCUser.Item item = new MUCUser.Item(
								parser.getAttributeValue("", "affiliation"),
								parser.getAttributeValue("", "role"));

						item.setJid(parser.getAttributeValue("", "jid"));
						mcu.setItem(item);
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("x")) {

						done = true;
					}

				}
			}

			if (invite != null) {
				mcu.setInvite(invite);
			}

			return mcu;
		}

	}

	/**
	 * Per-conversation record: the Smack chat, the interface most recently attached, and every
	 * receiver of incoming messages, in delivery order.
	 */
	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();

		CHATINFO() {
		}
	}

	/**
	 * Reads a company reply until the closing query tag: the company name, a numeric domain type,
	 * and URLs from Item elements. A domain type that is not a number makes parseInt throw and the
	 * reply is lost. Later matching items overwrite earlier values.
	 */
	private class SaasParser implements IQProvider {

		@Override
		public EmCompanyName parseIQ(XmlPullParser parser) throws Exception {

			EmCompanyName companyPacket = new EmCompanyName();

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;

			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("company")) {
						companyPacket.setCompanyName(parser.nextText());
					} else if (elementName.equals("Domaintype")) {
						companyPacket.setDomaintype(Integer.parseInt(parser
								.nextText()));
					} else if (elementName.equals("Item")) {

						String saasName = parser.getAttributeValue("", "name");

						String apptypeString = parser.getAttributeValue("",
								"apptype");

						// The mail URL is taken from an item whose name starts with WM or equals
						// EMA and whose apptype is wm or ema; for example, name WM1 with apptype
						// wm qualifies, while name WM1 with apptype ema also does.
						if (saasName != null
								&& (saasName.startsWith("WM") || saasName.equals("EMA"))
								&& apptypeString != null
								&& (apptypeString.equals("wm") || apptypeString.equals("ema"))) {
							String urlstring = parser.getAttributeValue("",
									"url");
							companyPacket.setMailUrl(urlstring);
						}

						// This chain is independent of the mail check above; these URLs are stored
						// both in the reply and in the main activity's static fields, so they stay
						// available after the reply is gone.
						if (apptypeString != null
								&& apptypeString.equals("PCLOUD_BALANCE")) {
							String url = parser.getAttributeValue("", "url");
							companyPacket.url_pcloud_balance = url;
							EmMainActivity.url_pcloud_balance = url;
						} else if (apptypeString != null
								&& apptypeString.equals("BIND95")) {
							String url = parser.getAttributeValue("", "url");
							companyPacket.url_bind95 = url;
							EmMainActivity.url_bind95 = url;
						} else if (apptypeString != null
								&& apptypeString.equals("APP_BUYNUMBER")) {
							String url = parser.getAttributeValue("", "url");
							companyPacket.url_app_buynumber = url;
							EmMainActivity.url_app_buynumber = url;
						} else if (apptypeString != null
								&& apptypeString.equals("95040-DETAIL")) {
							String url = parser.getAttributeValue("", "url");
							companyPacket.url_95040_detail = url;
							EmMainActivity.url_95040_detail = url;
						} else if (saasName != null && apptypeString != null
								&& apptypeString.equals("APP_PHONEMEETING")) {
							String url = parser.getAttributeValue("", "url");
							EmMainActivity.conferenceUrl = url;
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}

			return companyPacket;
		}

	}

	/**
	 * Reads the call number and call policy text from the reply until the closing query tag.
	 */
	private class CloudPolicyParser implements IQProvider {

		@Override
		public EmCallPolicy parseIQ(XmlPullParser parser) throws Exception {

			EmCallPolicy callPacket = new EmCallPolicy(null, null);

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;

			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("callnumber")) {
						callPacket.callnumber = parser.nextText();
					} else if (elementName.equals("callpolicy")) {
						callPacket.callpolicy = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}

			return callPacket;
		}

	}

	/**
	 * Reads the session key and bind id into an EmAppType; it differs from AppSessionParser only
	 * in the packet class it builds.
	 */
	private class AppTypeParser implements IQProvider {

		@Override
		public EmAppType parseIQ(XmlPullParser parser) throws Exception {

			EmAppType sessionPacket = new EmAppType(conn, null);

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;

			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("SessionKey")) {
						sessionPacket.SessionKey = parser.nextText();
					} else if (elementName.equals("BindId")) {
						sessionPacket.BindId = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}

			return sessionPacket;
		}

	}

	/**
	 * Reads the session key and bind id into an EmAppSession, so processPacket routes the reply
	 * through the same session interface as EmAppType.
	 */
	private class AppSessionParser implements IQProvider {

		@Override
		public EmAppSession parseIQ(XmlPullParser parser) throws Exception {

			EmAppSession sessionPacket = new EmAppSession(conn, null);

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;

			while (!done) {
				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("SessionKey")) {
						sessionPacket.sessionKey = parser.nextText();
					} else if (elementName.equals("BindId")) {
						sessionPacket.bindId = parser.nextText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}

			return sessionPacket;
		}

	}

	/**
	 * Builds the company application list. Only Item elements with show equal to show are read,
	 * and their sort attribute must be an integer. Applications are added at their closing tag
	 * unless the name is already listed, and the list is reported to the SAAS interface at the
	 * closing query tag.
	 */
	private class AppsParser implements IQProvider {

		public AppsParser() {
			super();
		}

		@Override
		public EmSaas parseIQ(XmlPullParser parser) throws Exception {

			EmSaas saasPacket = new EmSaas();

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;

			CompanyApp app = null;

			while (!done) {

				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();

					if (elementName.equals("Item")) {

						String show = parser.getAttributeValue("", "show");

						// A skipped item leaves app pointing at the last shown item. For example,
						// with A shown and then B hidden, B's end tag sees A again, but the name
						// check stops it being added twice.
						if (TextUtils.isEmpty(show) || !show.equals("show")) {
							continue;
						}

						app = new CompanyApp();
						app.setSort(Integer.parseInt(parser.getAttributeValue(
								"", "sort")));
						app.setName(parser.getAttributeValue("", "name"));
						app.setUrl(parser.getAttributeValue("", "url"));
						app.setAppType(parser.getAttributeValue("", "apptype"));
						app.setSaasType(parser.getAttributeValue("", "saastype"));
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					String elementName = parser.getName();

					if (elementName.equals("Item")) {
						if (app != null) {

							boolean appexist = false;
							for (CompanyApp temp : saasPacket.getAppList()) {
								if (temp.getName().equals(app.getName())) {
									appexist = true;
								}
							}

							if (!appexist) {
								saasPacket.getAppList().add(app);
							}

						}
					} else if (elementName.equals("query")) {

						if (emSaasInterface != null) {
							emSaasInterface.HandleSaasResult(saasPacket
									.getAppList());
						}

						done = true;
					}

				}
			}

			return saasPacket;

		}

	}

	/**
	 * Reads the user and unread mail count until the closing query tag; an empty count is stored
	 * as 0.
	 */
	private class MailParser implements IQProvider {

		@Override
		public EmMail parseIQ(XmlPullParser parser) throws Exception {

			EmMail mailPacket = new EmMail(conn);

			boolean done = false;

			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("User")) {
						String sss = parser.nextText();
						mailPacket.setUser(sss);
					} else if (elementName.equals("UnReadMailNum")) {
						String strNum = parser.nextText();
						if (strNum != null && strNum.length() > 0) {
							mailPacket.setUnReadNum(strNum);
						} else {
							mailPacket.setUnReadNum("0");
						}

					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}

			return mailPacket;
		}

	}

	/**
	 * Reads auth data, SMS source codes and balance. The values are copied both into the reply and
	 * into the manager's public fields, so they outlive the reply. An sms-code element with a
	 * missing attribute stores null for it, which changes the source number sendSmsMessageToPeer
	 * chooses.
	 */
	private class Param95040Parser implements IQProvider {

		@Override
		public Em95040 parseIQ(XmlPullParser parser) throws Exception {

			Em95040 paramPacket = new Em95040(conn, null);

			boolean done = false;

			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("authid")) {

						authid = parser.nextText();
						paramPacket.authid = authid;

					} else if (elementName.equals("pwd")) {

						pwd95040 = parser.nextText();
						paramPacket.pwd = pwd95040;

					} else if (elementName.equals("sms-code")) {

						String codeString = parser
								.getAttributeValue("", "defaultcode");
						String bindcode = parser
								.getAttributeValue("", "bindcode");

						paramPacket.defaultcode = codeString;
						paramPacket.bindcode = bindcode;

						defaultcode = codeString;
						EmNetManager.this.bindcode = bindcode;

					} else if (elementName.equals("balance")) {
						String string = parser.nextText();
						paramPacket.balance = string;
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}

			return paramPacket;
		}
	}

	/**
	 * Reads the session key and bind id into an EmSession, which processPacket hands to
	 * sessioninterface.
	 */
	private class SessionParser implements IQProvider {

		@Override
		public EmSession parseIQ(XmlPullParser parser) throws Exception {

			EmSession sessionPacket = new EmSession(conn);

			boolean done = false;

			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {

					String elementName = parser.getName();
					String nSpace = parser.getNamespace();

					if (elementName.equals("SessionKey")) {
						String sessionKey = parser.nextText();
						sessionPacket.setSessionKey(sessionKey);
					} else if (elementName.equals("BindId")) {
						String bindid = parser.nextText();
						sessionPacket.setBindId(bindid);
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}
				}
			}

			return sessionPacket;
		}

	}

	/**
	 * Reads group replies according to the action attribute on the query element. Invite and
	 * remove fill one invitation; configuration fills a single GROUPINFO with members, name and
	 * public text; list builds one GROUPINFO per group. Only the first check tolerates a missing
	 * action, so other replies need the attribute.
	 */
	private class GroupInfoParser implements IQProvider {

		@Override
		public EMGroup parseIQ(XmlPullParser parser) throws Exception {

			EMGroup packet = new EMGroup();
			EMGroup.GROUPINFO info = null;
			boolean done = false;
			EMGroup.Item item = null;

			String action = parser.getAttributeValue("", "action");
			packet.action = action;

			// Within an invitation, the item element gives the invitee and subscription, and the
			// group element gives the group name.
			if (action != null
					&& (action.equals("remove") || action.equals("invite"))) {

				packet.invitation = packet.new Invitation();

				while (!done) {
					int eventType = parser.next();

					if (eventType == XmlPullParser.START_TAG) {

						String elementName = parser.getName();

						if (elementName.equals("item")) {
							packet.invitation.InviteeJid = parser
									.getAttributeValue("", "jid");
							packet.invitation.InviteeNick = parser
									.getAttributeValue("", "nick");
							packet.invitation.Subscription = parser
									.getAttributeValue("", "subscription");
						} else if (elementName.equals("group")) {
							packet.invitation.GroupName = parser
									.getAttributeValue("", "name");
						}

					} else if (eventType == XmlPullParser.END_TAG) {

						if (parser.getName().equals("query")) {
							done = true;
						}
					}
				}

				return packet;
			}

			if (action.equals("configuration")) {

				EMGroup.GROUPINFO configinfo = new EMGroup.GROUPINFO();
				packet.GroupInfoList.add(configinfo);

				while (!done) {
					int eventType = parser.next();

					if (eventType == XmlPullParser.START_TAG) {

						String elementName = parser.getName();
						String nSpace = parser.getNamespace();

						if (elementName.equals("field")) {

							String attribute = parser.getAttributeValue("",
									"var");

							// A receive setting applies to the most recently parsed member item;
							// one that appears before any item is read and discarded.
							if (attribute.equals("groupuser#recvset")) {
								parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")) {
									String recv = parser.nextText();
									if (item != null) {
										item.setMsgSet(recv);
									}
								}
							} else {
								parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")) {
									if (attribute.equals("group#name")) {
										configinfo.setName(parser.nextText());
									} else if (attribute.equals("group#public")) {
										packet.setPublicText(parser.nextText());
									}
								}
							}

						} else if (elementName.equals("item")) {

							item = new EMGroup.Item();
							item.setJid(parser.getAttributeValue("", "jid"));
							item.setNick(parser.getAttributeValue("", "nick"));
							item.setRole(parser.getAttributeValue("", "role"));

							// pending subscriptions are not group members yet
							if (!parser.getAttributeValue("", "subscription")
									.equals("subscribe")) {
								configinfo.addItem(item);
							}
						}

					} else if (eventType == XmlPullParser.END_TAG) {

						if (parser.getName().equals("query")) {
							done = true;
						}
					}
				}

			} else if (action.equals("list")) {

				// Each group element starts a new GROUPINFO, and member items attach to the latest
				// one, so an item must follow its group element.
				while (!done) {
					int eventType = parser.next();

					if (eventType == XmlPullParser.START_TAG) {

						String elementName = parser.getName();
						String namespace = parser.getNamespace();

						if (elementName.equals("group")) {

							info = new EMGroup.GROUPINFO();
							info.setName(parser.getAttributeValue("", "name"));
							info.setGid(parser.getAttributeValue("", "groupid"));

							String strsum = parser.getAttributeValue("",
									"join_num");
							// A missing join count leaves the sum at its default; a non-numeric
							// one makes valueOf throw and the reply is lost.
							if (strsum != null) {
								info.setSum(Integer.valueOf(strsum));
							}

							packet.GroupInfoList.add(info);

						} else if (elementName.equals("item")) {

							item = new EMGroup.Item();
							item.setJid(parser.getAttributeValue("", "jid"));
							item.setNick(parser.getAttributeValue("", "nick"));
							item.setRole(parser.getAttributeValue("", "role"));
							info.addItem(item);

						} else if (elementName.equals("field")) {

							String strAttribute = parser.getAttributeValue("",
									"var");

							if (strAttribute.equals("group#public")) {
								parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")) {
									String publictext = parser.nextText();
									packet.setPublicText(publictext);
								}
							} else if (strAttribute.equals("groupuser#recvset")) {
								parser.next();
								elementName = parser.getName();
								if (elementName.equals("value")) {
									String recv = parser.nextText();
									if (item != null) {
										item.setMsgSet(recv);
									}
								}
							}

						} else if (elementName.equals("x")
								&& namespace.equals("net263:im:user")) {

							if (!packet.ifGetPublicText()) {
								packet.setPublicText("");
							}
							return packet;
						}

					} else if (eventType == XmlPullParser.END_TAG) {

						if (parser.getName().equals("query")) {
							done = true;
						}
					}
				}

				return packet;
			}

			// Other actions return a packet carrying only the action, with nothing parsed.
			return packet;
		}

	}

	/**
	 * Runs only in the ONLINE or HIDE state, not BUSY. It also does not test conn, so the
	 * connection must exist when those states are set.
	 */
	public void getSession(EmSessionInterface sessioninterface, String type) {

		Log.d("EmDebug", "getSession");

		if (onlinestate != IndividualSetting.IndividualState.ONLINE
				&& onlinestate != IndividualSetting.IndividualState.HIDE) {
			return;
		}

		this.sessioninterface = sessioninterface;

		// replace any provider registered for this namespace with the session parser
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263im:session:para") == null) {
			Log.d("EmDebug",
					"ProviderManager.getInstance().getIQProvider==NULL");
		} else {
			// Replacing the parser makes the reply arrive as EmSession, which processPacket hands
			// to sessioninterface rather than to the app type interface.
			ProviderManager.getInstance().removeIQProvider("query",
					"net263im:session:para");
			Log.d("EmDebug",
					"ProviderManager.getInstance().getIQProvider!=NULL");
		}

		ProviderManager.getInstance().addIQProvider("query",
				"net263im:session:para", new SessionParser());

		EmSession session = new EmSession(conn);
		session.setsType(type);
		conn.sendPacket(session);
	}

	/**
	 * Fetches a picture with a GET request and decodes it. Type 1 is a plain image, type 0 is the
	 * scrambled layout handled by decode, and any other type returns null. It returns null for a
	 * status other than 200, an empty body or any exception, and always shuts the client down.
	 */
	public static Bitmap downloadPic(String url, String picName,
			String upLoader, String downLoader, int type) {
		Bitmap bitmap = null;
		HttpClient httpcilent = new DefaultHttpClient();
		httpcilent.getParams().setParameter("http.connection.timeout", 60000);
		httpcilent.getParams().setParameter("http.socket.timeout", 60000);
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("picname", picName));
		params.add(new BasicNameValuePair("uploader", upLoader));
		params.add(new BasicNameValuePair("downloader", downLoader));
		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		// Parameters are form-encoded in UTF-8; for example, a picture name of a b is sent as
		// picname=a+b.
		String param = URLEncodedUtils.format(params, "UTF-8");
		String requestUrl = url + "?" + param;
		Log.d(TAG, "requestUrl=" + requestUrl);
		HttpGet httpget;
		InputStream inputStream = null;
		try {
			URI uri = new URI(requestUrl.toString());
			httpget = new HttpGet(requestUrl);
			HttpResponse response = httpcilent.execute(httpget);
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				// The whole body is buffered in memory before decoding, because both decoders need
				// the complete byte array.
				while ((len = inputStream.read(buffer)) != -1) {
					outSteam.write(buffer, 0, len);
				}
				if (outSteam.toByteArray().length > 0) {
					byte[] buf = outSteam.toByteArray();
					Log.d(TAG, "type=" + type);
					if (1 == type) {
						bitmap = BitmapFactory.decodeByteArray(buf, 0,
								buf.length);
					} else if (0 == type) {
						bitmap = decode(buf, picName);
					}
				}
				outSteam.close();
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			httpcilent.getConnectionManager().shutdown();
		}
		return bitmap;
	}

	// layout: 5-byte length header l1, image data whose last l1 bytes were
	// moved to the front, then a 10-byte '#'-padded type trailer
	public static Bitmap decode(byte[] bb, String saveFileName) {
		Bitmap b;
		if (bb == null || bb.length < 5 + 10) {
			return null;
		}
		int t = bb.length;
		int l1;
		byte[] abLenByte = new byte[5];
		System.arraycopy(bb, 0, abLenByte, 0, 5);
		l1 = getIntFromByte(abLenByte);
		// This bound keeps both copies below inside the array; since the header parses to 0 on bad
		// text, an unreadable header is treated as no moved bytes.
		if (l1 < 0 || l1 > t - 5 - 10) {
			return null;
		}
		int l2;
		byte[] abtypeByte = new byte[10];
		System.arraycopy(bb, t - 10, abtypeByte, 0, 10);
		if (abtypeByte != null) {
			StringBuffer strBuffer = new StringBuffer();
			for (int a = 0; a <= 9; a++) {
				if (abtypeByte[a] != '#') {
					strBuffer.append((char) abtypeByte[a]);
				}
			}

		}
		l2 = t - 5 - 10 - l1;
		byte[] imgbb = new byte[l1 + l2];
		System.arraycopy(bb, t - 10 - l1, imgbb, 0, l1);
		System.arraycopy(bb, 5, imgbb, l1, t - 5 - 10 - l1);

		b = BitmapFactory.decodeByteArray(imgbb, 0, t - 5 - 10);
		// Requests a collection after decoding, since the input and reordered arrays can be large.
		System.gc();

		return b;
	}

	/**
	 * Parses the bytes as decimal text in the platform charset, so 00020 gives 20. Empty input,
	 * spaces or any non-digit yield 0 instead of an exception.
	 */
	public static int getIntFromByte(byte[] bb) {
		int length = 0;
		if (bb.length > 0) {
			String str = new String(bb);
			try {
				length = Integer.parseInt(str);
			} catch (Exception e) {
			}
		}
		return length;
	}

	class RoamingFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmMessageRoaming.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class EmAppTypeFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmAppType.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class EmAppSessionFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmAppSession.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class Em95040Filter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (Em95040.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	class CallFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
			if (EmCallPolicy.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Runs a roster listener on a given roster packet, then refreshes the manager's roster field
	 * from the connection.
	 */
	class LoadingRosterThread implements Runnable {

		Roster.RosterPacketListener listener;
		IQ iq;

		public LoadingRosterThread(Roster.RosterPacketListener listener, IQ iq) {
			this.listener = listener;
			this.iq = iq;
		}

		@Override
		public void run() {
			listener.processPacket(iq);
			roster = conn.getRoster();

		}

	}

	/**
	 * Hands message list parsing to PacketParserUtils.parseMessages and wraps the result in a
	 * history reply.
	 */
	private class RoamingMsgsParser implements IQProvider {
		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmMessageRoaming emMessageRoaming = new EmMessageRoaming();
			List<Message> messageList = null;

			messageList = PacketParserUtils.parseMessages(parser);

			emMessageRoaming.setMessageList(messageList);
			return emMessageRoaming;
		}
	}

	/**
	 * Reports true only for the exact text true and false for anything else, including empty text.
	 * The result is passed to the meeting interface during parsing, before the packet reaches
	 * processPacket.
	 */
	private class MeetingParser implements IQProvider {
		@Override
		public EmMeeting parseIQ(XmlPullParser parser) throws Exception {

			Log.d("EmDebug", "MeetingParser  parseIQ");

			EmMeeting emMeeting = new EmMeeting();

			int eventType;
			eventType = parser.getEventType();

			boolean done = false;
			while (!done) {

				try {
					eventType = parser.next();
				} catch (XmlPullParserException ep) {
					throw ep;
				}

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();

					if (elementName.equals("MeetingEnable")) {
						String tempValue = parser.nextText();
						if (!TextUtils.isEmpty(tempValue)
								&& tempValue.equals("true")) {
							emMeeting.setEnable(true);
						} else {
							emMeeting.setEnable(false);
						}
						if (emMeetingInterface != null) {
							Log.d("EmDebug", "emMeetingInterface != null");
							emMeetingInterface.HandleMeetingResult(emMeeting
									.isEnable());
						} else {
							Log.d("EmDebug", "emMeetingInterface == null");
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (parser.getName().equals("query")) {
						done = true;
					}

				}
			}
			return emMeeting;
		}

	}

	/**
	 * The namespace of the current element selects list, detail or quit mode. The mode persists
	 * until another of the three namespaces appears, so child elements without a namespace are
	 * read in the current mode. Each event passes through a start-tag switch and then an
	 * end-of-element switch.
	 */
	private class DiscussParser implements IQProvider {

		private final int DiSCUSSION_LIST = 1;
		private final int DiSCUSSION_DETAIL = 2;
		private final int DiSCUSSION_QUIT = 3;

		@Override
		public EMDiscuss parseIQ(XmlPullParser parser)
				throws Exception {
			EMDiscuss packet = new EMDiscuss();
			EMDiscuss.Item item = null;
			LinkedList<EMDiscuss.Item> itemList = new LinkedList<EMDiscuss.Item>();
			LinkedList<EMDiscuss.Member> memberList = null;
			boolean done = false;
			int eventType;
			eventType = parser.getEventType();
			int flag = 0;
			while (!done) {
				eventType = parser.next();
				if ("net263:discussion:list".equals(parser.getNamespace())) {
					flag = DiSCUSSION_LIST;
				} else if ("net263:discussion:detail".equals(parser
						.getNamespace())) {
					flag = DiSCUSSION_DETAIL;
				} else if ("net263:discussion:quit".equals(parser.getNamespace())) {
					flag = DiSCUSSION_QUIT;
				}
				switch (eventType) {
					case XmlPullParser.START_TAG :

						switch (flag) {
							case DiSCUSSION_LIST :
								// Each item element starts a new discussion item, and its child
								// elements fill it. A non-numeric member count or receive flag
								// makes valueOf throw.
								if ("item".equals(parser.getName())) {
									item = new EMDiscuss.Item();
								}

								if (item != null) {
									if ("guid".equals(parser.getName())) {
										item.setGuid(parser.nextText());
									} else if ("usernum".equals(parser
											.getName())) {
										item.setUsernum(Integer.valueOf(parser
												.nextText()));
									} else if ("version".equals(parser
											.getName())) {
										item.setVersion(parser.nextText());
									} else if ("topic".equals(parser.getName())) {
										item.setTopic(parser.nextText());
									} else if ("recvflag".equals(parser
											.getName())) {
										item.setRecvflag(Integer.valueOf(parser
												.nextText()));
									} else if ("jointime".equals(parser
											.getName())) {
										item.setJointime(parser.nextText());
									} else if ("creator".equals(parser.getName())) {
										item.setCreatorJid(parser
												.getAttributeValue("", "jid"));
										item.setCreatorNick(parser
												.getAttributeValue("", "nick"));
									} else if ("createtime".equals(parser
											.getName())) {
										item.setCreatetime(parser.nextText());
									} else if ("lastmsgtime".equals(parser
											.getName())) {
										item.setLastmsgtime(parser.nextText());
									}
								}
								break;
							case DiSCUSSION_DETAIL :
								// A detail reply describes one discussion, so a single item is
								// created on first use and filled from all child elements.
								if (item == null) {
									item = new EMDiscuss.Item();
								}
								if ("guid".equals(parser.getName())) {
									item.setGuid(parser.nextText());
								} else if ("usernum".equals(parser.getName())) {
									item.setUsernum(Integer.valueOf(parser
											.nextText()));
								} else if ("version".equals(parser.getName())) {
									item.setVersion(parser.nextText());
								} else if ("topic".equals(parser.getName())) {
									item.setTopic(parser.nextText());
								} else if ("recvflag".equals(parser.getName())) {
									String recvflag = parser.nextText();
									if (recvflag != null
											&& recvflag.length() > 0) {
										item.setRecvflag(Integer
												.valueOf(recvflag));
									}
								} else if ("jointime".equals(parser.getName())) {
									String jointime = parser.nextText();
									if (jointime != null
											&& jointime.length() > 0) {
										item.setJointime(jointime);
									}
								} else if ("creator".equals(parser.getName())) {
									item.setCreatorJid(parser.getAttributeValue(
											"", "jid"));
									item.setCreatorNick(parser.getAttributeValue(
											"", "nick"));
								} else if ("createtime".equals(parser.getName())) {
									item.setCreatetime(parser.nextText());
								} else if ("lastmsgtime".equals(parser
										.getName())) {
									item.setLastmsgtime(parser.nextText());
								} else if ("users".equals(parser.getName())) {
									memberList = new LinkedList<EMDiscuss.Member>();
								}

								// Members are read once a users element has started. The creator
								// must be parsed before the users, because ownership is decided by
								// comparing each member's jid with the creator jid.
								if (memberList != null
										&& "item".equals(parser.getName())) {
									EMDiscuss.Member member = new EMDiscuss.Member();
									member.setJid(parser.getAttributeValue("",
											"jid"));
									member.setNick(parser.getAttributeValue("",
											"nick"));
									if (member.getJid().equals(
											item.getCreatorJid())) {
										member.setOwnerid("owner");
									} else {
										member.setOwnerid("member");
									}
									memberList.add(member);
								}
								break;
							case DiSCUSSION_QUIT :// 退出
								packet.setEmDiscussType(EMDiscuss.DiscussInfoType.QUIT);
								// A quit reply carries only the guid of the discussion that was
								// left.
								if ("guid".equals(parser.getName())) {// 取GUID
									packet.setGUID(parser.nextText());
								}
								break;
						}

						break;
				}

				switch (flag) {
					case DiSCUSSION_LIST :
						// Also runs on the item start tag, right after the empty item is created,
						// so the item is listed immediately; at its end tag, the contains check
						// finds the same object and does not add it again.
						if ("item".equals(parser.getName())) {
							if (!itemList.contains(item)) {
								itemList.add(item);
							}
						} else if ("query".equals(parser.getName())) {
							packet.setEmDiscussType(EMDiscuss.DiscussInfoType.LIST);
							done = true;
						}
						break;
					case DiSCUSSION_DETAIL :
						if (!"item".equals(parser.getName())) {
							// The end of the users element attaches the members and makes this
							// item the only entry of the list.
							if ("users".equals(parser.getName())) {
								item.setMemberList(memberList);
								itemList.clear();
								itemList.add(item);
							} else if ("query".equals(parser.getName())) {
								packet.setEmDiscussType(EMDiscuss.DiscussInfoType.DETAIL);
								done = true;
							}
						}
						break;
				}

			}
			packet.setItemList(itemList);
			return packet;
		}
	}
}
