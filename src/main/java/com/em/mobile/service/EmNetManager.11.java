package com.em.mobile.service;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.aidl.EmMtpyInfoAIDL;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.Em95040;
import com.em.mobile.packet.EmAppSession;
import com.em.mobile.packet.EmAppType;
import com.em.mobile.packet.EmCallPolicy;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmMail;
import com.em.mobile.packet.EmMeeting;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmMtpyInfo;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.packet.EmSessionCleanIQ;
import com.em.mobile.packet.EmSessionListIQ;
import com.em.mobile.packet.EmSyncMessageIQ;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmMessageInterface;
import com.em.mobile.service.aidl.EmSessionListInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.smack.provider.EmSessionCleanParseProvider;
import com.em.mobile.smack.provider.SessionListParseProvider;
import com.em.mobile.smack.provider.SyncMessageProvider;
import com.em.mobile.util.EmConfirm;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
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

public class EmNetManager implements ConnectionListener, Roster.LoginConflict, InvitationListener, RosterListener,
		VCard.GetVCardInfoInterface, MessageListener, ChatManagerListener, PacketListener {
	private final static String TAG = EmNetManager.class.getSimpleName();
	private static XMPPConnection conn;
	// 处理好友VCard调用接口[AIDL]
	EmVCardInterface vcardinterface;
	// 保存发出后未获回执的消息
	static HashMap<String, Object> sendConfirm = new HashMap<String, Object>(); 
	String name;

	/**
	 * Volatile because this state is read by request methods running on other threads. It starts
	 * as OFFLINE, which makes every request return early until it changes.
	 */
	volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;// 在线状态置为OFFLINE

	// m95040回调接口
	private class Param95040Parser implements IQProvider {
		public Param95040Parser() {

		}

		@Override
		public Em95040 parseIQ(XmlPullParser parser) throws Exception {
			// Reads events until the closing query tag. Elements not named here are skipped.
			Boolean done = false;
			Em95040 packet = new Em95040(conn, null);
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("authid")) {
						// authid, pwd95040, defaultcode and bindcode are also copied to the outer
						// fields, so they keep the latest server values after parsing.
						authid = parser.nextText();
						packet.authid = authid;
					} else if (elementName.equals("pwd")) { // 密码
						pwd95040 = parser.nextText();
						packet.pwd = pwd95040;
					} else if (elementName.equals("sms-code")) { // 短信码
						// For sms-code both values come from attributes, not element text. Either
						// one is null when its attribute is absent.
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

	public String bindcode;
	public String defaultcode;
	public String authid;
	public String pwd95040;

	// 获取认证信息等回调接口
	private class AppSessionParser implements IQProvider {
		public AppSessionParser() {
		}

		@Override
		public EmAppSession parseIQ(XmlPullParser parser) throws Exception {
			Boolean done = false;

			EmAppSession package95039 = new EmAppSession(conn, null);
			while (!done) {
				int eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					// Checks for a username attribute on every start tag, so the last tag that has
					// one decides the return user name.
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

	private class MailParser implements IQProvider {
		public MailParser() {
		}

		@Override
		public EmMail parseIQ(XmlPullParser parser) throws Exception {
			boolean done = false;
			EmMail packet = new EmMail(conn);
			while (!done) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					String elementName = parser.getName();
					if (elementName.equals("User")) {
						packet.setUser(parser.nextText());
					} else if (elementName.equals("UnReadMailNum")) {
						String str = parser.nextText();
						// A null or empty count is stored as "0".
						if (str != null && str.length() > 0) {
							packet.setUnReadNum(str);
						} else {
							packet.setUnReadNum("0");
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

	/* 从服务器获取发信历史 */
	private class RoamingMsgsParser implements IQProvider {
		public RoamingMsgsParser() {
		}

		@Override
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			EmMessageRoaming packet = new EmMessageRoaming();
			// The whole query body is handed to the library's message parser, which builds the
			// roaming message list.
			packet.setMessageList(PacketParserUtils.parseMessages(parser, conn));
			return packet;
		}
	}

	/* 从服务器漫游获取历史消息请求 */
	class EmRoamingMsgsFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			// Accepts by class only, so it matches every EmMessageRoaming packet, whatever its id
			// or sender.
			if (EmMessageRoaming.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/* 讨论组 */
	class EmDiscussFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EMDiscuss.class.isInstance(packet)) {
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
						// Enabled only when the text is exactly "true". Empty text or any other
						// value means disabled.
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

	/* 电话会议参数回调接口 */
	class EmMeetingFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmMeeting.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	class EmSaasFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmSaas.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/* 获取企业名称回调接口 */
	class SaasFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmCompanyName.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/* 呼叫策略信息 */
	class CallFilter implements PacketFilter {
		@Override
		public boolean accept(org.jivesoftware.smack.packet.Packet packet) {
			if (EmCallPolicy.class.isInstance(packet)) {
				return true;
			} else {
				return false;
			}
		}
	}

	// 收到好友VCARD
	class vcardNotification implements Runnable {
		private VCard card;
		private EmVCardInterface vcardinterface;

		public vcardNotification(VCard vcard, EmVCardInterface vcarinfo) {
			this.card = vcard;
			this.vcardinterface = vcarinfo;
		}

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
				// "onlyphoto" is passed on to the callback unchanged. If the remote call fails,
				// this notification is dropped.
				this.vcardinterface.HandleVCardInfo(vcard, "onlyphoto");
			} catch (RemoteException e) {
			}

		}
	}

	/**
	 * Holds a chat together with the interfaces that should be told about it.
	 */
	public class CHATINFO {
		Chat chat;
		EmChatInterface chatinterface;
		ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();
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
		
		// Returns null when offline or when there is no connection. This is distinct from the code
		// -1 result, which means no reply arrived in time.
		if(onlinestate == IndividualSetting.IndividualState.OFFLINE) return null;

		if (conn != null) {
			
			EmMtpyInfo emMtpyInfo = new EmMtpyInfo();
			emMtpyInfo.setAppId(appid);
			emMtpyInfo.setFrom(conn.getUser());
			emMtpyInfo.setType(EmMtpyInfo.Type.GETBALANCE);
			// This filter matches every EmMtpyInfo packet, not just the reply to this request, so
			// the first one to arrive is taken.
			PacketTypeFilter aFilter = new PacketTypeFilter(
					EmMtpyInfo.class);
			// The collector is created before sending so that a fast reply cannot arrive before
			// anyone is listening.
			PacketCollector myCollector = conn
					.createPacketCollector(aFilter);
			conn.sendPacket(emMtpyInfo);
			// Blocks the calling thread for up to 5000 ms. A timeout gives null, which becomes
			// code -1.
			IQ result = (IQ) myCollector
					.nextResult(5000);
			// Cancelling the collector stops it from gathering further packets after this single
			// reply is read.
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
	 * A null pack means no reply was received. The result then carries only code -1, and appid is
	 * not set.
	 */
	private EmMtpyInfoAIDL setEmMtpyInfoAIDLData ( IQ pack, String appid ) {
		EmMtpyInfoAIDL emMtpyInfoAIDL = new EmMtpyInfoAIDL();
		
		if (pack != null) {
			// The cast assumes the collector's type filter, so only an EmMtpyInfo can reach this
			// point.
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

		if (onlinestate == IndividualSetting.IndividualState.OFFLINE)
			return;

		if (conn != null) {
			// Registers the parser the first time it is needed, so the reply to this query can be
			// parsed. Later calls reuse the registered provider.
			if (null == ProviderManager.getInstance().getIQProvider("query",
					"net263:session:list")) {
				ProviderManager.getInstance().addIQProvider("query",
						"net263:session:list", new SessionListParseProvider());
			}

			EmSessionListIQ packet = new EmSessionListIQ();
			// Strips the resource from the full JID, for example "a@b/phone" becomes "a@b". The
			// user string must contain '/', because indexOf returns -1 otherwise and substring
			// throws.
			int indexof = conn.getUser().indexOf('/');
			packet.setFrom(conn.getUser().substring(0, indexof));
			packet.setTo("263em.com");
			packet.setType(IQ.Type.GET);
			packet.setmUpdateTimeString(time);
			// This only sends the request and does not wait. The reply is handled through the
			// registered provider.
			conn.sendPacket(packet);
		}

	}

	public void sessionCleanBySessionId(String sessionId, String time) {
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

	private EmSessionListInterface mSessionListInterface = null;
	private EmMessageInterface mMessageInterface = null;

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
		 * Runs on its own thread and blocks for up to 90 s: a 30 s wait, then at most two resends,
		 * each followed by another 30 s wait. The entry for seqid being removed from sendConfirm
		 * counts as the receipt. If it is still there at the end, the message is reported as
		 * failed.
		 */
		@Override
		public void run() {
			Log.d("send confirm", "sendMessage:[" + this.seqid + "]starttime:["
					+ System.currentTimeMillis() + "]");
			// If the receipt already arrived before this thread started, there is no entry, and
			// the thread returns at once without waiting.
			if (sendConfirm != null && sendConfirm.containsKey(this.seqid)) {
				try {
					Thread.sleep(30000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				EmConfirm confirm = null;
				org.jivesoftware.smack.packet.Message message = null;
				CHATINFO info;
				// This local conn hides the static field, so a resend uses the connection stored
				// with the confirmation rather than the current one.
				XMPPConnection conn;
				int count = 1;
				// count takes only the values 1 and 2, so there are at most two resends. Once the
				// entry is gone, the remaining passes only increment count without sleeping.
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
							if (message != null) {
								if (conn != null) {
									// When both a connection and a chat are stored, the message is
									// sent once through each.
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
					// The failure type is 0 for chat, 1 for groupchat and 5 for discussion. Any
					// other message type stays -1.
					int type = -1;
					// confirm is non-null here, because message is only ever taken from a non-null
					// confirm.
					if (message != null) {
						org.jivesoftware.smack.packet.Message.Type t = message.getType();
						if (t == org.jivesoftware.smack.packet.Message.Type.chat) {
							type = 0;
						} else if (t == org.jivesoftware.smack.packet.Message.Type.groupchat) {
							type = 1;
						} else if (t == org.jivesoftware.smack.packet.Message.Type.discussion) {
							type = 5;
						}
						confirm.reSend = 1;
						markMessageSendFailed(type, this.seqid, confirm.jid);
					}
				}
			}
		}
	}
}
