package com.em.mobile.service;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.Em95040;
import com.em.mobile.packet.EmAppSession;
import com.em.mobile.packet.EmAppType;
import com.em.mobile.packet.EmCallPolicy;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmConferenceinfo;
import com.em.mobile.packet.EmDiscussRecvAllMsg;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.packet.EmGetPresence;
import com.em.mobile.packet.EmGroupMsg;
import com.em.mobile.packet.EmMail;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmPing;
import com.em.mobile.packet.EmRecvMsgSet;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmCompanyNameInterface;
import com.em.mobile.service.aidl.EmMailInterface;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.service.aidl.EmResourceManagementInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.service.aidl.EmSessionInterface;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Bridges the XMPP connection to callers: requests are sent only when online, and replies are
 * either awaited with a collector or decoded by per-namespace IQ providers.
 */
public class EmNetManager implements ConnectionListener, Roster.LoginConflict,
		InvitationListener, RosterListener, VCard.GetVCardInfoInterface,
		MessageListener, ChatManagerListener, PacketListener {

	/**
	 * Used only to show the re-login prompt; when null, the prompt is skipped.
	 */
	public static Context context;
	/**
	 * Static, so all instances share one connection.
	 */
	private static XMPPConnection conn;
	String name;
	EmSessionInterface apptypeinterface;

	EmMailInterface mailinterface;
	EmCompanyNameInterface companyinterface;
	EmResourceManagementInterface emResourceManagementInterface;

	List<Em95040Interface> param95040interfaces = new ArrayList<Em95040Interface>();

	EmSaasInterface emSaasInterface;
	EmMeetingInterface emMeetingInterface = null;
	
	/**
	 * The filter matches by packet class, not by packet ID, so any EmMeeting arriving while the
	 * collector is open is taken as the reply.
	 */
	class EmMeetingFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {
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

	class CallFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			if (EmCallPolicy.class.isInstance(packet)) {
				return true;
			}
			return false;
		}

	}

	class SaasFilter implements PacketFilter {

		@Override
		public boolean accept(Packet packet) {

			if (EmCompanyName.class.isInstance(packet)) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Reads until the closing "query" tag; elements other than User and UnReadMailNum are skipped.
	 */
	private class MailParser implements IQProvider {

		@Override
		public EmMail parseIQ(XmlPullParser parser) throws Exception {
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
						// An empty count element is stored as "0", so the unread count is never an
						// empty string.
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

	private EmRoamingMsgsInterface emRoamingMsgsInterface = null;

	/**
	 * Hands the whole query body to PacketParserUtils.parseMessages, which reads the embedded
	 * messages with this connection.
	 */
	private class RoamingMsgsParser implements IQProvider {

		@Override
		public IQ parseIQ(final XmlPullParser parser) throws Exception {
			final EmMessageRoaming roamingMsgs = new EmMessageRoaming();

			roamingMsgs.setMessageList(PacketParserUtils.parseMessages(parser,
					conn));
			return roamingMsgs;
		}

	}

	/**
	 * Reads until the closing "query" tag; only callnumber and callpolicy are kept, other elements
	 * are ignored.
	 */
	private class CloudPolicyParser implements IQProvider {

		@Override
		public EmCallPolicy parseIQ(XmlPullParser parser) throws Exception {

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

	/**
	 * Starts OFFLINE, so every guarded request is a no-op until the state changes; volatile
	 * because it is read from caller and connection threads.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;

	

	public void getCompanyNameAsync(final EmCompanyNameInterface da) {
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		companyinterface = da;
		// The parser must be registered before sending, or the reply for this namespace is not
		// decoded as EmCompanyName.
		ProviderManager.getInstance().addIQProvider("query",
				"net263:global:cfg", new SaasParser());
		final EmCompanyName emmail = new EmCompanyName("chat-service.example");
		conn.sendPacket(emmail);
	}

	/**
	 * Same request as getCompanyNameAsync; the reply is not waited for.
	 */
	public void getCompanySaas(final EmCompanyNameInterface da) {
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
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return null;
		}
		EmConferenceinfoAIDL emConfinfo = null;
		final EmConferenceinfo emmail = new EmConferenceinfo();
		emmail.setMyJid(getUserJid());
		final PacketFilter f = new PacketTypeFilter(EmConferenceinfo.class);
		// The collector is created before sending so a reply that arrives at once is not missed;
		// it must be cancelled after the wait, or it stays registered on the connection.
		final PacketCollector collector = conn.createPacketCollector(f);
		conn.sendPacket(emmail);
		// Wait up to a certain number of seconds for a reply.
		final EmConferenceinfo result = (EmConferenceinfo) collector
				.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		// Null means timeout, error reply or offline; callers cannot tell these apart.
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
		// The callback is stored only when the request is actually sent.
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
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			return;
		}
		// Registers the shared 95040 parser once; later calls keep the first one.
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263:im:95040") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263:im:95040", new Param95040Parser());
		}
		Em95040 em95040 = new Em95040(conn, "get:auth");
		// The JID must carry a "/resource" part: for "user@host/phone" i is 9 and From becomes
		// "user@host"; with no '/', i is -1 and substring throws.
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

		// The callback is added before the request goes out and is never deduplicated; each call
		// adds one entry, and remove95040Param drops only the first equal one.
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
		// Removes only one matching entry, so a callback added twice must be removed twice.
		param95040interfaces.remove(callback);
	}

	public void get95040Balance(Em95040Interface callback) {
		// Unlike get95040Param, this also requires a logged-in user, which the substring below
		// needs.
		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null
				|| conn.getUser() == null) {
			return;
		}

		// Shares the callback list with get95040Param, so remove95040Balance and remove95040Param
		// do the same thing.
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

		// Offline requests are not queued; the user is asked to log in again, if a context is
		// available.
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
		// AppTypeParser is registered only if no provider exists for this namespace, so after
		// getAppSession has put AppSessionParser here, replies to this request go through that
		// parser.
		if (ProviderManager.getInstance().getIQProvider("query",
				"net263im:session:para") == null) {
			ProviderManager.getInstance().addIQProvider("query",
					"net263im:session:para", new AppTypeParser());
		}
		final EmAppType sendinfo = new EmAppType(conn, loginUserName);
		sendinfo.setAppIdString(appId);
		sendinfo.setLoginUserName(origLoginUserName);
		// Send failures are dropped silently; the caller gets no reply through sessionInterface.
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
		// This always replaces the provider for "net263im:session:para", so a later getAppType
		// keeps using AppSessionParser.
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

		// Matching on the ping's own ID means only the reply to this ping ends the wait.
		PacketFilter pingfilter = new PacketIDFilter(packet.getPacketID());
		PacketCollector myCollector = conn.createPacketCollector(pingfilter);
		conn.sendPacket(packet);
		// Blocks the calling thread for up to 30000 ms (30 s); a missing reply is treated as a
		// dead link and the connection is force-closed.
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

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE || conn == null) {
			// When offline but a connection object still exists, it is closed instead of pinged.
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
		// "TW" and "HK" map to "traditional", "US" to "english"; anything else, null included,
		// falls back to "simplified".
		if ("TW".equals(language) || "HK".equals(language)) {
			language = "traditional";
		} else if ("US".equals(language)) {
			language = "english";
		} else {
			language = "simplified";
		}
		emsaas.setLang(language);
		emsaas.setTo("chat-service.example");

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

	/**
	 * There is no online-state or null check here, so conn must be set before calling.
	 */
	public EmMeeting getMeetingEnable(final EmMeetingInterface callback) {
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
		this.emMeetingInterface = callback;
		ProviderManager.getInstance().addIQProvider("query",
				"net263:user:para", new MeetingParser());
		final EmMeeting meeting = new EmMeeting();
		meeting.setTo("chat-service.example");
		// Provider and callback are set even without a connection; the request itself is only sent
		// when one exists.
		if( conn != null ) {
			conn.sendPacket(meeting);
		}
	}
	
	public void setEmRoamingMsgsInterface(
			EmRoamingMsgsInterface emRoamingMsgsInterface) {
		this.emRoamingMsgsInterface = emRoamingMsgsInterface;
	}

	/**
	 * No online-state check; conn must be set. Returns null on timeout or an error reply.
	 */
	public EmMessageRoaming getRoamingMsgs(String sessionid,
			String sessiontype, String pageid, String pagesize, String msgs,
			String time1, String time2, EmRoamingMsgsInterface callback) {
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
		// A null or empty id list is sent as "", so the packet never carries null.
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

}
