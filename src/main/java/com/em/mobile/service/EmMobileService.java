/*
 * Exposes the network layer to bound clients through a binder stub. On each start it restores a
 * saved login and launches the background service that performs the connection. Almost every stub
 * method forwards to the process-wide EmNetManager singleton, converting between parcelable AIDL
 * types and internal packet or settings types where they differ, so all bound clients share one
 * connection, one set of listeners and one online state. onStartCommand and createNetManager are
 * the two places that point the manager's context at this service and reset the settings, database
 * and function singletons. Login outcomes return through EmLoginResultImpl, which picks the first
 * presence, and connection events return through EmNetStatusResultImpl.
 */
package com.em.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.em.mobile.aidl.EmCallPolicy;
import com.em.mobile.aidl.EmCompanyNameAIDL;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.aidl.EmCreateDiscussItem;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmDiscussMember;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmMessageRoamingAIDL;
import com.em.mobile.aidl.EmMtpyInfoAIDL;
import com.em.mobile.aidl.EmSaas;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EMGroup;
import com.em.mobile.packet.EmCompanyName;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmRecvMsgSet;
import com.em.mobile.service.aidl.EMDiscussInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmAddPersonInfoInterface;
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
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.ZLibUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.RosterPacket;

public class EmMobileService extends Service {

	/**
	 * Taken from the runtime class, so a subclass would log under its own simple name.
	 */
	private final String TAG = getClass().getSimpleName();

	public EmMobileService() {
	}

	/**
	 * Binder implementation handed to clients by onBind. It keeps no state of its own and reads or
	 * writes everything through EmNetManager and the settings singletons, so several stub
	 * instances behave identically.
	 */
	public class MobileServiceServiceImpl extends INetService.Stub {
		protected static final int SERVICEEXIT = 0x1000;

		@Override
		public void clearConnection() throws RemoteException {
			EmNetManager.getNetManagerInstance().clearConnection();
		}

		@Override
		public void setDiscussInterface(EMDiscussInterface emdi)
				throws RemoteException {
			// Registration pairs such as this one and delDiscussInterface only hand the listener
			// to the manager, which decides how repeated or unknown registrations are kept.
			EmNetManager.getNetManagerInstance().setDiscussInterface(emdi);
		}

		@Override
		public void delDiscussInterface(EMDiscussInterface emdi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().delDiscussInterface(emdi);
		}

		@Override
		public void setGroupInterface(EMGroupInterface emgi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setGroupInterface(emgi);
		}

		@Override
		public void delGroupInterface(EMGroupInterface emgi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().delGroupInterface(emgi);
		}

		@Override
		public void addPresenceList(EmPresenceInterface epi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().addPresenceList(epi);
		}

		@Override
		public void removePresenceList(EmPresenceInterface epi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removePresenceList(epi);
		}

		@Override
		public void setNetStatusInterface(EmNetStatusInterface ensi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setNetStatusInterface(ensi);
		}

		@Override
		public void setGroupStateInterface(String strGroupId,
				EmGroupStateInterface egsi) throws RemoteException {
			// Listeners are keyed by the group id string, and delGroupStateInterface removes by
			// that same key, so both calls must use an identical id.
			EmNetManager.getNetManagerInstance().setGroupStateInterface(
					strGroupId, egsi);
		}

		@Override
		public void delGroupStateInterface(String strGroupId)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().delGroupStateInterface(
					strGroupId);
		}

		@Override
		public void setDefaultGroupStateInterface(EmGroupStateInterface egsi)
				throws RemoteException {
			// Registers the listener used for group state events that have no id-specific listener
			// set through setGroupStateInterface.
			EmNetManager.getNetManagerInstance().setDefaultGroupStateInterface(
					egsi);
		}

		@Override
		public void setCompanyInterface(EmCompanyNameInterface ecni)
				throws RemoteException {
            EmNetManager.getNetManagerInstance().setCompanyInterface(ecni);
		}

		@Override
		public void getCompanyNameAsync(EmCompanyNameInterface ecni)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().getCompanyNameAsync(ecni);
		}
        /*
		 * 获取Saas解决方案
		 */
		@Override
		public void getCompanySaas(EmCompanyNameInterface ecni)throws RemoteException {
			EmNetManager.getNetManagerInstance().getCompanySaas(ecni);
		}

		@Override
		public void getUserPresence(List<String> userSet)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().getUserPresence(userSet);
		}

		@Override
		public void getUserPresenceAlone(String jid) throws RemoteException {
			// Single-user variant that calls the manager's String overload instead of the List
			// overload used by getUserPresence.
			EmNetManager.getNetManagerInstance().getUserPresence(jid);
		}

		@Override
		public EmCompanyNameAIDL getCompanyName() throws RemoteException {
			// Synchronous read of the company data the manager already holds, unlike
			// getCompanyNameAsync, which delivers through the callback.
			EmCompanyName companyName = EmNetManager.getNetManagerInstance().getCompanyName();
            if (companyName == null)
            {
                // A null result is passed straight back, so the caller must treat null as company
                // data that is not available yet.
                return null;
            }
            // Copies the values field by field into the parcelable AIDL type, because only that
            // type can cross the binder; a field added to EmCompanyName reaches clients only once
            // it is copied here too.
            EmCompanyNameAIDL temp = new EmCompanyNameAIDL();
			temp.companyname = companyName.getCompanyName();
			temp.Domaintype = companyName.getDomaintype();
			temp.mailurl = companyName.getMailUrl();
			temp.DomainServer = companyName.getDomainServer();

			temp.url_pcloud_balance = companyName.url_pcloud_balance;
			temp.url_bind95 = companyName.url_bind95;
			temp.url_app_buynumber = companyName.url_app_buynumber;
			temp.url_95040_detail = companyName.url_95040_detail;
			temp.conferenceUrl = companyName.conferenceUrl;
			temp.url_head_photo = companyName.url_head_photo;

			return temp;
		}

		@Override
		public void setDefaultEmMailInterface(EmMailInterface emi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setDefaultEmMailInterface(emi);
		}

		@Override
		public void getUnReadMailCount(EmMailInterface emi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().getUnReadMailCount(emi);
		}

		
		@Override
		public void setAllGroupMsgRecv(boolean isRecive) throws RemoteException {
			EmNetManager.getNetManagerInstance().setAllGroupMsgRecv(isRecive);
		}

		public void setAllDiscussMsgRecv(boolean isRecive)
				throws RemoteException {
			EmNetManager.getNetManagerInstance()
					.setAllDiscussMsgRecv(isRecive);
		}

		public void getNone95040No() throws RemoteException {
			EmNetManager.getNetManagerInstance().getNone95040No();

		}

		@Override
		public void setMsgRecvSet(String jid, String type, String onoff,
				String begintime) throws RemoteException {
			// Packs the four strings into one EmRecvMsgSet packet object before handing it to the
			// manager; no parsing or validation of onoff or begintime happens at this layer.
			EmRecvMsgSet recvMsgSet = new EmRecvMsgSet(jid, type, onoff,
					begintime);
			EmNetManager.getNetManagerInstance().setMsgRecvSet(recvMsgSet);
		}

		public void setDiscussRecvGuidMsg(String guid, int recv)
				throws RemoteException {
			// Same pattern as setMsgRecvSet: the guid and receive flag are wrapped into an
			// EmDiscussRecvGuidMsg packet object.
			EmDiscussRecvGuidMsg recvGuidMsg = new EmDiscussRecvGuidMsg(guid,
					recv);
			EmNetManager.getNetManagerInstance().setDiscussRecvGuidMsg(
					recvGuidMsg);
		}

		public void get95040Param(Em95040Interface ei) throws RemoteException {
			EmNetManager.getNetManagerInstance().get95040Param(ei);
		}

		public void remove95040Param(Em95040Interface ei)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().remove95040Param(ei);
		}

		public void get95040Balance(Em95040Interface ei) throws RemoteException {
			EmNetManager.getNetManagerInstance().get95040Balance(ei);
		}

		public void remove95040Balance(Em95040Interface ei)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().remove95040Balance(ei);
		}

		@Override
		public EmCallPolicy getCloudPolicy() throws RemoteException {
			// Fully qualified because the imported EmCallPolicy name already refers to the AIDL
			// class, and the two types share the simple name.
			com.em.mobile.packet.EmCallPolicy cloudPolicy = EmNetManager
					.getNetManagerInstance().getCloudPolicy();
            // Returns null when the manager holds no policy; otherwise the callnumber, callpolicy
            // and type fields are copied into the parcelable.
            if (cloudPolicy == null) {
                return null;
            }
            EmCallPolicy callPolicy = new EmCallPolicy();
			callPolicy.callnumber = cloudPolicy.callnumber;
			callPolicy.callpolicy = cloudPolicy.callpolicy;
			callPolicy.type = cloudPolicy.type;

			return callPolicy;
		}

		@Override
		public void setCloudPolicy(String callnumber, String callpolicy)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setCloudPolicy(callnumber,
					callpolicy);
		}

		public void getAppType(String appName, String apppwd, EmSessionInterface esi) throws RemoteException {
			// Passes null as the login name; getAppTypebyLoginName is the same call with an
			// explicit login name.
			EmNetManager.getNetManagerInstance().getAppType(appName, apppwd, null, esi);
		}
		
		public void getAppTypebyLoginName(String appName, String apppwd, String loginName, EmSessionInterface esi) throws RemoteException {
			EmNetManager.getNetManagerInstance().getAppType(appName, apppwd, loginName, esi);
		}
		
		public void getAppSession(String from, EmSessionInterface esi,String sessionId) throws RemoteException {
			// Null login name again; getAppSessionLoginName supplies one. Both variants pass the
			// session id through unchanged.
			EmNetManager.getNetManagerInstance().getAppSession(from, null, esi,sessionId);
		}
		
		public void getAppSessionLoginName(String from, String loginName, EmSessionInterface esi, String sessionId) throws RemoteException {
			EmNetManager.getNetManagerInstance().getAppSession(from, loginName, esi,sessionId);
		}
		
		public EmSaas getCompanyApps(EmSaasInterface esi, String raidogroup) throws RemoteException {
			 // The manager call delivers its result through esi; the returned EmSaas is a freshly
			 // constructed object, not filled from that call.
			 EmNetManager.getNetManagerInstance().getCompanyApps(esi, raidogroup);
			 return new EmSaas();
		}
		
		/**
		 * 获得会议是否可用
		 */
		public boolean  getMeetingEnable(EmMeetingInterface emi)throws RemoteException
		{
			// Blocks on the manager's synchronous query and unwraps only the enable flag from its
			// result object; getMeetingEnableAsyn reports through the callback instead.
			return EmNetManager.getNetManagerInstance().getMeetingEnable(emi).isEnable();
		}

		/**
		 * 获得会议是否可用	异步
		 */
		public void getMeetingEnableAsyn(EmMeetingInterface emi)  throws RemoteException
		{
			EmNetManager.getNetManagerInstance().getMeetingEnableAsyn(emi);
		}
		
		/**
		 * 获取漫游消息
		 */
		public EmMessageRoamingAIDL getRoamingMsgs(String id, String to, String fid, String dt, String rn, String ls, String qt, EmRoamingMsgsInterface ermi) throws RemoteException {
			// Synchronous fetch; the id, peer, paging and query strings pass through unchanged,
			// and ermi is also handed to the manager.
			EmMessageRoaming mr = EmNetManager.getNetManagerInstance().getRoamingMsgs(id, to, fid, dt,rn, ls, qt, ermi);
			EmMessageRoamingAIDL temp = new EmMessageRoamingAIDL();
			
			EmMessage temp0;
			for (Message t : mr.messageList) {
				temp0 = new EmMessage();
				temp0.to = t.getTo();
				temp0.from = t.getFrom();
				temp0.time = t.time;
				temp0.src_mobile = t.src_mobile;
				temp0.msgtype = t.getType().ordinal();
				temp0.guid = t.getGuid();
				temp0.date = t.getDate();
				temp0.body = t.getBody();
			}
			
			return temp;
		}
		
		/**
		 * 获取漫游消息
         */
		public void getRoamingMsgsAsyn(String id, String to, String fid, String dt,String rn, String ls, String qt) throws RemoteException  {
			EmNetManager.getNetManagerInstance().getRoamingMsgsAsyn(id, to, fid, dt, rn, ls, qt);
		}
		
		public void getGroupList() throws RemoteException {
			EmNetManager.getNetManagerInstance().getGroupList();
		}

		@Override
		public void getDiscussList() throws RemoteException {
			EmNetManager.getNetManagerInstance().getDiscussList();
		}

		@Override
		public void quitDiscuss(String jid) throws RemoteException {
			EmNetManager.getNetManagerInstance().quitDiscuss(jid);
		}
		
		@Override
		public void getDiscussDetail(String jid) throws RemoteException{
			EmNetManager.getNetManagerInstance().getDiscussDetail(jid);
		}
		
		@Override
		public void sendStatistics() throws RemoteException{
			EmNetManager.getNetManagerInstance().sendStatistics();
		}

		/**
		 * 获取讨论组详情
         */
		@Override
		public EmDiscuss getDiscussDetailSync(String jid) throws RemoteException{
			// Synchronous lookup; the internal EMDiscuss packet is converted into the parcelable
			// EmDiscuss tree below so it can cross the binder.
			EMDiscuss discuss_service = EmNetManager.getNetManagerInstance().getDiscussDetailSync(jid);
			EmDiscuss discuss_ui = new EmDiscuss();

			// The discuss type enum crosses the binder as its ordinal, so client and service must
			// share the same enum declaration order.
			discuss_ui.emDiscussType = discuss_service.getEmDiscussType().ordinal();
	        discuss_ui.publicText = discuss_service.getPublicText();
	        discuss_ui.guid = discuss_service.getGUID();
	        // Copies each item, then each item's members, into new AIDL objects; the code only
	        // adds to itemList and memberList, so it relies on those lists being created by the
	        // EmDiscuss and EmDiscussItem constructors.
	        for(EMDiscuss.Item i:discuss_service.itemList){
	        	EmDiscussItem item = new EmDiscussItem ();
	        	item.guid = i.getGuid();
	        	item.usernum = i.getUsernum();
	        	item.version = i.getVersion();
	        	item.topic = i.getTopic();
	        	item.recvflag = i.getRecvflag();
	        	item.jointime = i.getJointime();
	        	item.creatorJid = i.getCreatorJid();
	        	item.creatorNick = i.getCreatorNick();
	        	item.createtime = i.getCreatetime();
	        	item.lastmsgtime = i.getLastmsgtime();
	   
	        	for(EMDiscuss.Member m:i.getMemberList()){
			    	 EmDiscussMember discussMember = new EmDiscussMember();
			         discussMember.guid = m.getGuid();
			         discussMember.jid = m.getJid();
			         discussMember.nick = m.getNick();
			         discussMember.role = m.getRole();
			         discussMember.ownerid = m.getOwnerid();
			         item.memberList.add(discussMember);
			    }
			    discuss_ui.itemList.add(item);
	        }
			
			return discuss_ui;
		}	
		
		@Override
		public void getGroupConfig(String jid, EmGroupStateInterface egsi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().getGroupConfig(jid, egsi);
		}

		@Override
		public void exitGroup(String jid, String reason, String nick) throws RemoteException{ // 退出群组
			EmNetManager.getNetManagerInstance().exitGroup(jid, reason, nick);
		}
		
		

		@Override
		public void getGroupConfigLessParam(String jid) throws RemoteException {
			// Callback-free overload; egsi-based getGroupConfig is the variant that reports
			// through a given listener.
			EmNetManager.getNetManagerInstance().getGroupConfig(jid);
		}

		@Override
		public void acceptGroupInvitation(EmGroup enGroup, boolean isAccept)
				throws RemoteException {
			// Builds the reply packet on the manager's current connection, so a connection must
			// exist when the invitation is answered.
			EMGroup gp = new EMGroup(EmNetManager.getNetManagerInstance()
					.getConnection());

			// Group name and admin details come from the received invitation, while the invitee
			// jid and nick are the logged-in user's own values taken from the manager.
			gp.action = "invite";
			gp.invitation.GroupJid = enGroup.invitation.GroupJid;
			gp.invitation.GroupAdminName = enGroup.invitation.GroupAdminName;
			gp.invitation.GroupAdminJid = enGroup.invitation.GroupAdminJid;
			gp.invitation.GroupName = enGroup.invitation.GroupName;
			gp.invitation.InviteeJid = EmNetManager.getNetManagerInstance()
					.getUserJid();
			gp.invitation.InviteeNick = EmNetManager.getNetManagerInstance()
					.name;
			// Addressing is copied from the incoming parcel; the accept or decline choice travels
			// separately as isAccept.
			gp.setTo(enGroup.to);
			gp.setFrom(enGroup.from);

			EmNetManager.getNetManagerInstance().acceptGroupInvitation(gp,
					isAccept);
		}

		@Override
		public void changeOnlineState(int onlineState) throws RemoteException {
			// Maps the integer code sent across the binder onto the state enum: 0 ONLINE, 1 HIDE,
			// 2 BUSY, 3 OFFLINE, 4 NONELOGIN. Any other value, for example 7 or -1, keeps the
			// OFFLINE default.
			IndividualSetting.IndividualState state = IndividualSetting.IndividualState.OFFLINE;
			if (onlineState == 0) {
				state = IndividualSetting.IndividualState.ONLINE;
			} else if (onlineState == 1) {
				state = IndividualSetting.IndividualState.HIDE;
			} else if (onlineState == 2) {
				state = IndividualSetting.IndividualState.BUSY;
			} else if (onlineState == 3) {
				state = IndividualSetting.IndividualState.OFFLINE;
			} else if (onlineState == 4) {
				state = IndividualSetting.IndividualState.NONELOGIN;
			}
			EmNetManager.getNetManagerInstance().changeOnlineState(state);
		}

		@Override
		public void setUserSign(String sign) throws RemoteException {
            EmNetManager.getNetManagerInstance().setUserSign(sign);
		}

		@Override
		public void setServSetting(String address, long port)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setServSetting(address, port);
		}

		@Override
		public void setLoginInfo(String loginname, String loginpwd,
				String secertr) throws RemoteException {
			// Only stores the credentials in the manager; logging in starts separately, through
			// Login, loginbyitself or onStartCommand.
			EmNetManager.getNetManagerInstance().setLoginInfo(loginname,
					loginpwd, secertr);
		}

		@Override
		public void setServerce(String serverce) throws RemoteException {
			EmNetManager.getNetManagerInstance().setServerce(serverce);
		}

		@Override
		public void setLoginInterface(EmLoginResultInterface elri)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setLoginInterface(elri);
		}

		@Override
		public void setRosterInterface(EmRosterInterface eri)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setRosterInterface(eri);
		}

		public void setVCardInterface(EmVCardInterface evci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setVCardInterface(evci);
		}

		public void removeVCardInterface(EmVCardInterface evci, String jid)
				throws RemoteException {
			EmNetManager.getNetManagerInstance()
					.removeVCardInterface(evci, jid);
		}

		public void AsyncgetVCardLessParam(String jid, EmVCardInterface evci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().AsyncgetVCard(jid, evci);
		}
		
		
		
		public void AsyncgetVCard(String jid, EmVCardInterface evci,boolean needChange) throws RemoteException {
			EmNetManager.getNetManagerInstance().AsyncgetVCard(jid, evci,needChange);
		}

		public boolean sendFeedBack(String info)throws RemoteException
		{
			return EmNetManager.getNetManagerInstance().sendFeedBack(info);
		}

		public boolean setUserVCard(EmVCard enVCard) throws RemoteException {
			//涉及到一个对象包装
			PersonInfo.EMVCARD vcard = new PersonInfo.EMVCARD();
			vcard.name = enVCard.name;
			vcard.email = enVCard.email;
			vcard.unit = enVCard.unit;
			vcard.desc = enVCard.desc;
			vcard.voice = enVCard.voice;
			vcard.cell = enVCard.cell;
			vcard.avatar = enVCard.avatar;
			// The boolean reported to the client is exactly what the manager's setUserVCard
			// returns.
			return EmNetManager.getNetManagerInstance().setUserVCard(vcard);
		}

		

		@Override
		public void LogOff() throws RemoteException {
			EmNetManager.getNetManagerInstance().LogOff();
		}

		@Override
		public void LogOffAndDestroyConn(boolean destroyConn)
				throws RemoteException {
			// destroyConn is passed through; EmLoginResultImpl also calls this with true when the
			// login result code is -2.
			EmNetManager.getNetManagerInstance().LogOffAndDestroyConn(destroyConn);
		}

		public void LoginOffline() throws RemoteException {
			EmNetManager.getNetManagerInstance().LoginOffline();

		}

		@Override
		public void Login() throws RemoteException {

			// Uses a fixed tag string instead of TAG.
			Log.d("synchronized void Login()", "RemoteException");
			// Does not log in directly; it starts EmMobileBackGroundService, which performs the
			// connection using whatever server and login settings have already been stored in the
			// manager.
			Intent intent = new Intent(EmMobileService.this,
					EmMobileBackGroundService.class);
			startService(intent);

		}

		public void sendUserPresenceLessParam() throws RemoteException {
			// Parameterless overload; sendUserPresence(String) sends an explicit state string.
			EmNetManager.getNetManagerInstance().sendUserPresence();
		}

		public void sendUserPresence(String state) throws RemoteException {
			EmNetManager.getNetManagerInstance().sendUserPresence(state);
		}

		@Override
		public void setDefaultChatInterface(EmChatInterface eci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setDefaultChatInterface(eci);
		}

		@Override
		public void setDefaultMultChatInterface(EmMultChatInterface emci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance()
					.setDefaultMultChatInterface(emci);
		}

		@Override
		public void removeUserChat(String jid, EmChatInterface eci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removeUserChat(jid, eci);
		}

		@Override
		public void clearexistchats() throws RemoteException {
			EmNetManager.getNetManagerInstance().clearexistchats();
		}

		@Override
		public boolean sendPicMessageToPeer(String from, String to,
				String content, String path, EmChatInterface eci, int flag)
				throws RemoteException {
			// Every send method returns the manager's boolean unchanged, and eci is the chat
			// listener the manager uses for this send.
			return EmNetManager.getNetManagerInstance().sendPicMessageToPeer(
					from, to, content, path, eci, flag);
		}

		
		
		
		/**
		 * 发送应用消息
		 */
		@Override
		public boolean sendYunAppMessageToPeer(String from, String to,
				String content, String appId_str, String appName, String hrefAction, EmChatInterface eci)
						throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendYunAppMessageToPeer(from, to, content, appId_str, appName, hrefAction, eci);
		}

		





		@Override
		public boolean sendMessageToPeer(String from, String to,
				String content, EmChatInterface eci, int flag)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendMessageToPeer(from,
					to, content, eci, flag);
		}
		
		@Override
		public boolean sendSmsMessageToPeer(String from, String to, String content ) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendSmsMessageToPeer(from, to, content);
		}

		@Override
		public boolean sendMessageToGroup(String from, String to,
				String content, EmChatInterface eci, int flag, String key,String nick)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendMessageToGroup(from,to, content, eci, flag, key, nick);
		}
		
		@Override
		public boolean sendMessageToDiscuss(String from, String to,
				String content, EmChatInterface eci, int flag, String nick)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendMessageToDiscuss(from,to, content, eci, flag, nick);
		}

		@Override
		public boolean sendPicMessageToGroup(String from, String to,
				String content, String path, EmChatInterface eci, int flag, String nick)
				throws RemoteException {

			return EmNetManager.getNetManagerInstance().sendPicMessageToGroup(from,to, content, path, eci, flag, nick);
		}

		@Override
		public boolean sendPicMessageToDiscuss(String from, String to,
				String content, String path, EmChatInterface eci, int flag)
				throws RemoteException {

			return EmNetManager.getNetManagerInstance().sendPicMessageToDiscuss(from,to, content, path, eci, flag);
		}
		
		@Override
		public boolean sendMessageToMult(String from, String to, String content,
				EmChatInterface eci, int flag) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendMessageToMult(from,
					to, content, eci, flag);
		}

		@Override
		public boolean sendPicMessageToMult(String from, String to,
				String content, String path, EmChatInterface eci, int flag)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendPicMessageToMult(
					from, to, content, path, eci, flag);
		}

		@Override
		public void removeMultChatInterface(String jid, EmMultChatInterface emci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removeMultChatInterface(jid,
					emci);
		}

		@Override
		public void leaveMultChat(String string) throws RemoteException {
			EmNetManager.getNetManagerInstance().leaveMultChat(string);
		}

		@Override
		public void DestroyMultChat(String string) throws RemoteException {
			EmNetManager.getNetManagerInstance().DestroyMultChat(string);
		}

		@Override
		public String getUserJid() throws RemoteException {
			return EmNetManager.getNetManagerInstance().getUserJid();
		}

		@Override
		public String getAuthid() {
			return EmNetManager.getNetManagerInstance().getAuthid();
		}

		@Override
		public String getPwd95040() {
			return EmNetManager.getNetManagerInstance().getPwd95040();
		}

		@Override
		public void setEmRoamingMsgsInterface(EmRoamingMsgsInterface ermi) {
			EmNetManager.getNetManagerInstance().setEmRoamingMsgsInterface(ermi);
		}

		public void createUserChat(String jid, EmChatInterface eci) {
			// Creates the chat without handing anything back to the client; eci is registered with
			// the manager to receive that chat's events.
			EmNetManager.getNetManagerInstance().createUserChatWithOutReturn(
					jid, eci);
		}

		@Override
		public void createMultChatInterface(String strPriVate,
				EmMultChatInterface emci) {
			EmNetManager.getNetManagerInstance().createMultChatInterface(
					strPriVate, emci);
		}

		@Override
		public void setLogining(boolean logining) {
			// Writes the manager's public flag directly, with no locking at this layer.
			// EmLoginResultImpl.HandleLogin resets it to false when a login result arrives.
			EmNetManager.getNetManagerInstance().logining = logining;
		}

		@Override
		public boolean getLogining() {
			return EmNetManager.getNetManagerInstance().logining;
		}

		@Override
		public void addSmsChatInterface(EmSmsChatInterface esci) {
			EmNetManager.getNetManagerInstance().addSmsChatInterface(esci);
		}

		@Override
		public void reLoadRoster() {
			// Goes through the live connection's roster, so this needs a current connection;
			// reLoadLocalRoster is the separate manager call for the local copy.
			EmNetManager.getNetManagerInstance().getConnection().getRoster()
					.reloadall(); // 重新加载好友
		}

		public byte[] getRosterItems() {

			
			// The ArrayList created here is replaced on the next line by the roster's own item
			// collection.
			Collection<RosterPacket.Item> items = new ArrayList<RosterPacket.Item>();
			
			items = EmNetManager.getNetManagerInstance().getConnection().getRoster().rosteritems;

			// Serialises every roster item as text: five fields each followed by the separator
			// wsert, then the group names joined by |, then >> closing the record. For example,
			// user a, name b, mobile 1, telephone 2, top flag t and groups g1, g2 give
			// awsertbwsert1wsert2wserttwsertg1|g2>>.
			StringBuffer sb = new StringBuffer();
			for (RosterPacket.Item item : items) {
				
				sb.append(item.getUser() + "wsert");
				sb.append(item.getName() + "wsert");
				sb.append(item.getMobile() + "wsert");
				sb.append(item.getTelephone() + "wsert");
				sb.append(item.getItemTop() + "wsert");
				String strTmp = null;
				// Builds the group list with a trailing | after every name. For g1 and g2 this
				// gives g1|g2|, and the substring below removes the final | to leave g1|g2.
				for (String tmp : item.getGroupNames()) {
					
					if(strTmp == null)
						strTmp = tmp + "|";
					else
						strTmp += tmp + "|";
				}
				
				// With no group names strTmp stays null, and StringBuffer.append of a null String
				// writes the four characters null, so a reader of this format must handle that
				// token.
				if (strTmp != null)
				{
					strTmp = strTmp.substring(0,strTmp.length() - 1);
				}
				sb.append(strTmp);
				sb.append(">>");
			}
			
			// The text is encoded with the platform default charset and then compressed with
			// ZLibUtils, so the receiver must decompress and decode with the same charset before
			// splitting on >> and wsert.
			return  ZLibUtils.compress(sb.toString().getBytes());

			
		}

		@Override
		public void setConflict(boolean conflict) {
			// Same direct flag access as setLogining; HandleLoginConflict in EmNetStatusResultImpl
			// sets the online state to OFFLINE but does not touch this flag.
			EmNetManager.getNetManagerInstance().conflict = conflict;
		}

		@Override
		public boolean getConflict() {
			return EmNetManager.getNetManagerInstance().conflict;
		}

		@Override
		public void forceCloseConnection() {
			// Acts on the connection object itself, bypassing the manager's own logoff and clear
			// paths.
			EmNetManager.getNetManagerInstance().getConnection()
					.forceCloseConnection();
		}

		@Override
		public void createNetManager() throws RemoteException {
			// Called first so the singleton exists before its static context is assigned; the
			// settings reset then reads that context, and the remaining singletons are initialised
			// with this service.
			EmNetManager.getNetManagerInstance();
			EmNetManager.context = EmMobileService.this;
			EmServiceSetting.restSetting(EmNetManager.context);
			EmServiceSetting.getInstance(EmMobileService.this);
			EmServiceDbAdapter.getInstance(EmMobileService.this);
			EmServiceFunction.init(EmMobileService.this);
		}
		
		@Override
		public void setAddPersonInfoInterface(EmAddPersonInfoInterface eapii) throws RemoteException {
			// The listener is attached to the database adapter singleton rather than to the
			// network manager.
			EmServiceDbAdapter.getInstance(EmMobileService.this).setAddPersonInfoInterface(eapii);
		}

		@Override
		public void sendPing() throws RemoteException {
			EmNetManager.getNetManagerInstance().sendPing();
		}

		@Override
		public void removeSmsChatInterface(EmSmsChatInterface esci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removeSmsChatInterface(esci);
		}

		@Override
		public void setUserName(String userName) throws RemoteException {
			EmNetManager.getNetManagerInstance().setUserName(userName);
		}

		@Override
		public void setMsgVoice(boolean msgVoice) throws RemoteException {
			// The four notification setters here and setMsgPush and setMailPush use the
			// context-free getInstance, so they rely on the settings singleton having been created
			// by onStartCommand or createNetManager.
			EmServiceSetting.getInstance().setMsgVoice(msgVoice);
		}

		@Override
		public void setMsgShake(boolean msgShake) throws RemoteException {
			EmServiceSetting.getInstance().setMsgShake(msgShake);
		}

		@Override
		public void setMailVoice(boolean mailVoice) throws RemoteException {
			EmServiceSetting.getInstance().setMailVoice(mailVoice);
		}

		@Override
		public void setMailShake(boolean mailShake) throws RemoteException {
			EmServiceSetting.getInstance().setMailShake(mailShake);
		}
		@Override
		public void Exit() throws RemoteException {
			// Stops the background service first, then ends this whole process, which also removes
			// this binder from every bound client.
			Intent intent = new Intent(EmMobileService.this,
					EmMobileBackGroundService.class);
			stopService(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}

		@Override
		public void AsyncgetVCardForce(String jid, EmVCardInterface evci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().AsyncgetVCardForce(jid, evci);
		}

		@Override
		public void addDiscussGuid(String guid, String discussJid)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().addDiscussGuid(guid, discussJid);
		}

		@Override
		public void startLoadSessions() throws RemoteException {
			EmNetManager.getNetManagerInstance().startLoadSessions();
		}

		@Override
		public void deleteSessionItem(String sessionid) throws RemoteException {
			EmNetManager.getNetManagerInstance().deleteSessionItem(sessionid);
		}

		@Override
		public void clearnotify() throws RemoteException {
			EmNetManager.getNetManagerInstance().clearnotify();
		}

		@Override
		public void resetServiceSetting() throws RemoteException {
			EmServiceSetting.restSetting(EmMobileService.this);
		}

		@Override
		public void startAudioSession(String from, String to, String type, String user) throws RemoteException {
			EmNetManager.getNetManagerInstance().startAudioSession(from, to, type, user);
		}

		@Override
		public void acceptAudioSession(String to, String from, String sessionId, String type) throws RemoteException {
			EmNetManager.getNetManagerInstance().acceptAudioSession(to, from, sessionId, type);
		}

		@Override
		public void declineAudioSession(String to, String from) throws RemoteException {
			EmNetManager.getNetManagerInstance().declineAudioSession(to, from);
		}

		@Override
		public void stopAudioSession(String to, String Jid) throws RemoteException {
			EmNetManager.getNetManagerInstance().stopAudioSession(to, Jid);
		}

		@Override
		public void setAudioSessionInterface(EmAudioSessionInterface easi) throws RemoteException {
			EmNetManager.getNetManagerInstance().setAudioSessionInterface(easi);
		}

		@Override
		public void loginbyitself() throws RemoteException {
			// Clears the login listener before starting the background service, so the login it
			// triggers has no result listener registered through this call.
			EmNetManager.getNetManagerInstance().setLoginInterface(null);
			Intent intent = new Intent(EmMobileService.this,EmMobileBackGroundService.class);
			startService(intent);

		}
		
		@Override
		public boolean ifBackServiceExit() throws RemoteException {
			// Answers through the manager's static check and does not call getNetManagerInstance.
			return EmNetManager.ifNetManagerExsit();
		}
		
		@Override
		public void getRoster(EmAddPersonInfoInterface eapii)throws RemoteException {
			// 获取好友列表
			if (EmNetManager.getNetManagerInstance() != null && EmNetManager.getNetManagerInstance().mapRoster != null)
	            for(Map.Entry<String, org.jivesoftware.smack.packet.RosterPacket.Item> e:EmNetManager.getNetManagerInstance().mapRoster.entrySet()) {
	                org.jivesoftware.smack.packet.RosterPacket.Item item = e.getValue();
					// Each roster entry is reported through its own callback with a fixed final
					// argument of 0. A null eapii sends nothing, and a RemoteException from one
					// call is swallowed so the remaining entries are still delivered.
					if(eapii != null )
						try {
							eapii.HandlePersonInfo(item.getUser(), item.getName(), item.getMobile(), item.getTelephone(), 
									item.getTmpGroup(), item.getPinYin(), item.getHeadPinYin(), "0");
						}
						catch(RemoteException e1){
						}   
				}	
		}
		
		@Override
		public String getRealname() throws RemoteException {
			return EmNetManager.getNetManagerInstance().getRealname();
		}

		@Override
		public String getRosterVersion() throws RemoteException {
			// Returns null when the settings singleton has not been created, instead of creating
			// it here.
			if (EmServiceSetting.getInstance() != null)
			return EmServiceSetting.getInstance().getRosterVersion();   // 获取好友列表版本号
			else
				return null;
		}

		@Override
		public void setDefaultSmsChatInterface(EmSmsChatInterface esci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setDefaultSmsChatInterface(esci);
		}
		
		@Override
		public boolean sendCallMessageToPeer(String from, String to,
				EmChatInterface eci, String callId, String action) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendCallMessageToPeer(from, to, eci, callId, action);
		}

		@Override
		public void setEmSipRegistrationInterface(EmSipRegistrationInterface esri)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setEmSipRegistrationInterface(esri);
		}

		@Override
		public void cancelAudioSession(String toJid, String sessionName)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().cancelAudioSession(toJid, sessionName);
		}

		public void clearGroupInterface() throws RemoteException {
			EmNetManager.getNetManagerInstance().clearGroupInterface();
		}

		@Override
		public void setMsgPush(boolean msgPush) throws RemoteException {
			EmServiceSetting.getInstance().setMsgPush(msgPush);
		}

		@Override
		public void setMailPush(boolean mailPush) throws RemoteException {
			EmServiceSetting.getInstance().setMailPush(mailPush);
		}

		@Override
		public EmConferenceinfoAIDL getConferenceinfo() throws RemoteException {
			// The manager already returns the parcelable type, so no field copy is needed here,
			// unlike getCompanyName and getCloudPolicy.
			return EmNetManager.getNetManagerInstance().getConferenceinfo();
			
		}

		@Override
		public void addConferenceinfoInterface(EmConferenceinfoInterface eci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().addConferenceinfoInterface(eci);
		}

		@Override
		public void removeConferenceinfoInterface(EmConferenceinfoInterface eci)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removeConferenceinfoInterface(eci);
		}

		@Override
		public void setEmResourceManagementInterfacee(EmResourceManagementInterface ermi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setEmResourceManagementInterfacee(ermi);
		}

		@Override
		public boolean sendAudioMessageToPeer(String from, String to, String id,
				int recordtime, String title, String ext, String interface_flag,
				EmChatInterface eci, int flag, int file_type) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendAudioMessageToPeer(from, to, id, recordtime, title, ext, interface_flag, eci, flag, file_type);
		}

		@Override
		public void setGroupPublic(String title, String jid,
				String strInfo) throws RemoteException {
			EmNetManager.getNetManagerInstance().setGroupPublic(title, jid, strInfo);
		}

		@Override
		public void setGroupName(String title, String jid,
				String strInfo) throws RemoteException {
			EmNetManager.getNetManagerInstance().setGroupName(title, jid, strInfo);
		}

		@Override
		public void removeUserFromGroup(String title, String groupJid,
				String jid, String administrator, String reason)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().removeUserFromGroup(title, groupJid, jid, administrator, reason);
		}
		
		@Override
		public void addGroup(String groupJid, String mail, String address,
				String id, String name) throws RemoteException {
			EmNetManager.getNetManagerInstance().addGroup(groupJid, mail, address, id, name);
		}

		@Override
		public void getGroupId() throws RemoteException {
			EmNetManager.getNetManagerInstance().getGroupId();
		}

		@Override
		public boolean sendAudioMessageToGroup(String from, String postJid, String id,
				int recordtime, String title, String ext, String interface_flag,
				EmChatInterface eci, int flag, int file_type, String strInfo)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendAudioMessageToGroup(from, postJid, id, recordtime, title, ext, interface_flag, eci, flag, file_type, strInfo);
		}

		@Override
		public boolean sendAudioMessageToDiscuss(String from, String postJid,
				String id, int recordtime, String title, String ext,
				String interface_flag, EmChatInterface eci, int flag,
				int file_type) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendAudioMessageToDiscuss(from, postJid, id, recordtime, title, ext, interface_flag, eci, flag, file_type);
		}

		@Override
		public void markMessageSendFailed(int messageId, String from, String to) throws RemoteException {
			EmNetManager.getNetManagerInstance().markMessageSendFailed(messageId, from, to);
		}

		@Override
		public void setDiscussTopic(String guid, String topic)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setDiscussTopic(guid, topic);
		}

		@Override
		public boolean inviteDiscussMember(EmCreateDiscussItem item)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().inviteDiscussMember(item);
		}

		@Override
		public void dropGroup(String strInfo, String jid, String membercount)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().dropGroup(strInfo, jid, membercount);
		}
		
		@Override
		public boolean splitUp(String strInfo, String jid, String strTitle)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().splitUp(strInfo, jid, strTitle);
		}

		@Override
		public boolean sendSubscribeReq(String toJid, String nick)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendSubscribeReq(toJid, nick);
		}

		@Override
		public boolean delFriendReq(String toJid) throws RemoteException {
			return EmNetManager.getNetManagerInstance().delFriendReq(toJid);
		}

		@Override
		public boolean sendAddFriendMessage(String from, String to,
				String jid, EmChatInterface messageInterface, String flag,
				String strInfo, String reqinfo, String status, String info) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendAddFriendMessage(from, to, jid, messageInterface, flag, strInfo, reqinfo, status, info);
		}

		@Override
		public boolean sendFriendConfirmReq(String toJid) throws RemoteException {
			return EmNetManager.getNetManagerInstance().sendFriendConfirmReq(toJid);
		}

		@Override
		public boolean sendMessageToPeerWithFromJid(String from, String to,
				String jid, EmChatInterface messageInterface, int flag,
				String status) throws RemoteException {
			// The manager's result is ignored and this method reports false to the client in every
			// case.
			EmNetManager.getNetManagerInstance().sendMessageToPeerWithFromJid(from, to, jid, messageInterface, flag, status);
			return false;
		}

		@Override
		public void setDefaultUserInterface(EmUserInterface emi)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().setDefaultUserInterface(emi);
		}

		@Override
		public EmMtpyInfoAIDL getMmtpyinfoBalance(String strLoginname)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().getMmtpyinfoBalance(strLoginname);
		}

		@Override
		public EmMtpyInfoAIDL getMmtpyinfoPassCode(String strLoginname)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().getMmtpyinfoPassCode(strLoginname);
		}

		@Override
		public void reLoadLocalRoster() throws RemoteException {
			EmNetManager.getNetManagerInstance().reLoadLocalRoster();
		}

		@Override
		public void updateSessionList(String sessionId) throws RemoteException {
			EmNetManager.getNetManagerInstance().updateSessionList(sessionId);
		}

		@Override
		public void setSessionListInterface(EmSessionListInterface esli)
				throws RemoteException {
			// The AIDL-facing name setSessionListInterface maps to the manager's
			// setSessionListListener.
			EmNetManager.getNetManagerInstance().setSessionListListener(esli);
		}

		@Override
		public int deleteSessionFromServer(String sessionid)
				throws RemoteException {
			return EmNetManager.getNetManagerInstance().deleteSessionFromServer(sessionid);
		}

		@Override
		public void sessionCleanBySessionId(String sessionid, String jid)
				throws RemoteException {
			EmNetManager.getNetManagerInstance().sessionCleanBySessionId(sessionid, jid);
		}

		@Override
		public void setMessageSyncListener(EmMessageInterface emi)
				throws RemoteException {
			// Likewise, setMessageSyncListener maps to setMessageSyncInterface on the manager.
			EmNetManager.getNetManagerInstance().setMessageSyncInterface(emi);
		}

		@Override
		public void syncMessage(String jid) throws RemoteException {
			EmNetManager.getNetManagerInstance().syncMessage(jid);
		}

		@Override
		public void removeAppInterface() throws RemoteException {
			EmNetManager.getNetManagerInstance().removeAppInterface();
		}

		@Override
		public void sendPushInfo(String title, String jid) throws RemoteException {
			EmNetManager.getNetManagerInstance().sendPushInfo(title, jid);
		}

		@Override
		public boolean withdrawMsg(int messageId, String from, String to,
				EmChatInterface eci) throws RemoteException {
			// The client-facing name withdrawMsg maps to the manager's withdrawMessage; the result
			// boolean is returned unchanged.
			return EmNetManager.getNetManagerInstance().withdrawMessage(messageId, from, to, eci);
		}

		@Override
		public void AddMessageToSession(String jid, String from, String to,
				int sid, int message_id, String guid, String message)
				throws RemoteException {
			
		}

		@Override
		public int getOnlineState() throws RemoteException {
			// Returns the enum ordinal, which follows the declaration order of the state enum;
			// that order can differ from the 0 to 4 codes that changeOnlineState accepts.
			return EmNetManager.getNetManagerInstance().getOnlineState().ordinal();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "EmMobileService onBind");
		// Every call builds a new stub, but all stubs delegate to the same manager singleton, so
		// clients still share one connection and one set of listeners.
		return new MobileServiceServiceImpl();
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "EmMobileService onUnbind");
		// Drops the login listener when a client unbinds, so the manager keeps no listener from a
		// client that has gone; onDestroy does the same.
		EmNetManager.getNetManagerInstance().setLoginInterface(null);
		return super.onUnbind(intent);
	}
	
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "EmMobileService onDestroy");
		EmNetManager.getNetManagerInstance().setLoginInterface(null);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "EmMobileService onStartCommand");
		
		// The superclass result is ignored; this method always returns START_STICKY, asking
		// Android to recreate the service after the process is killed.
		super.onStartCommand(intent, flags, startId);
		
		// Creates the singleton directly when none exists; in both branches the context is pointed
		// at this service, because a restarted service is a new instance.
		if (EmNetManager.instance == null)
		{
			EmNetManager.instance = new EmNetManager();
			EmNetManager.context = EmMobileService.this;
		}
        // 服务被重新拉起时需要重置EmNetManager的context对象
        else
        {
            EmNetManager.context = EmMobileService.this;
        }
		EmChatHistoryDbAdapter chatHistoryDbAdapter = EmChatHistoryDbAdapter
				.getInstance(); //取得数据库

		// Credentials come from the chat history database. If either the name or the password is
		// missing or empty, the method returns before any settings or login work, leaving the
		// service running but not logged in.
		String name = chatHistoryDbAdapter.getUserSettings("name", ""); //取姓名
		if (name == null || name.length() <= 0) {
            return Service.START_STICKY;
		}
		String pwd = chatHistoryDbAdapter.getUserSettings("psw", ""); //取密码
		if (pwd == null || pwd.length() <= 0) {
            return Service.START_STICKY;
		}
		String server = chatHistoryDbAdapter.getUserSettings("SeverAddr", "");
		// The port defaults to 5222 when no value is stored. A stored value that is not a number
		// makes Integer.parseInt throw NumberFormatException, which aborts this start.
		int port = Integer.parseInt(chatHistoryDbAdapter.getUserSettings("SeverPort",
				"5222"));
		// Server address, service name and login info are all stored before the background service
		// starts, because that service logs in with these values.
		EmNetManager.getNetManagerInstance().setServSetting(server, port); //设置服务器
		EmNetManager.getNetManagerInstance().setServerce("chat.example"); //设置服务
		EmNetManager.getNetManagerInstance().setLoginInfo(name, pwd, "gloox2008"); //设置登录信息
		/*
		 * 以下为重置各个单例对象
		 */
		EmServiceSetting.restSetting(EmMobileService.this);
		EmServiceDbAdapter.resetInstance(EmMobileService.this);
        EmServiceFunction.reset(this);

		// The result listener is installed before the login thread starts, so the login result is
		// delivered to EmLoginResultImpl.
		EmNetManager.getNetManagerInstance().setLoginInterface(
				new EmLoginResultImpl());
		// Starts the background service from a new thread instead of directly in this callback.
		new Thread(new LoginThread()).start();
		return Service.START_STICKY;
	}
	
	/**
	 * Runnable used by onStartCommand; its only work is starting EmMobileBackGroundService.
	 */
	class LoginThread implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(EmMobileService.this,
					EmMobileBackGroundService.class);
			startService(intent);
		}
	}
	
	/**
	 * In-process login listener installed by onStartCommand; it turns a login result code into the
	 * first online state.
	 */
	class EmLoginResultImpl extends EmLoginResultInterface.Stub {

		@Override
		public void HandleLogin(int err, String errstr) throws RemoteException {
			// Runs for every result code: clears the logining flag read by getLogining and
			// installs EmNetStatusResultImpl as the connection listener before the code is
			// examined.
			EmNetManager.getNetManagerInstance().logining = false;
			
			final String jidlogin = EmNetManager.getNetManagerInstance().getUserJid();
			
			
			EmNetManager.getNetManagerInstance().setNetStatusInterface(
					new EmNetStatusResultImpl());
			
			EmServiceSetting.IndividualState userState = null;
			// Codes 0 and 1 are both treated as success, -1 changes nothing further, and -2 logs
			// off and destroys the connection. Any other code only gets the steps above the
			// switch.
			switch (err) {
			case 0:
			case 1:
				EmServiceSetting mysently =EmServiceSetting.getInstance();
				// The saved state is looked up per jid. A saved OFFLINE becomes ONLINE and is
				// saved back as ONLINE; a saved ONLINE stays ONLINE; any other saved state, or
				// none at all, gives HIDE.
				userState = mysently.getState(jidlogin);
				if (userState != null) {
					if(userState == EmServiceSetting.IndividualState.OFFLINE)
					{
						EmNetManager.getNetManagerInstance().setOnlineState(
								IndividualSetting.IndividualState.ONLINE);
						
						
						String jid = EmNetManager.getNetManagerInstance()
								.getUserJid();
						EmServiceSetting.getInstance().setState(
								EmServiceSetting.IndividualState.ONLINE, jid);
					}
					else if(userState == EmServiceSetting.IndividualState.ONLINE)
					{
						EmNetManager.getNetManagerInstance().setOnlineState(
								IndividualSetting.IndividualState.ONLINE);
					}
					else
					{
						EmNetManager.getNetManagerInstance().setOnlineState(
								IndividualSetting.IndividualState.HIDE);
					}
					
				} else {
					EmNetManager.getNetManagerInstance().setOnlineState(
							IndividualSetting.IndividualState.HIDE);
				}

				break;
			case -1: // 链接失败

				break;

			case -2: // 掉线

				EmNetManager.getNetManagerInstance().LogOffAndDestroyConn(true);
				break;
			}
		}

		@Override
		public void SaslFailed() throws RemoteException {

		}
	}

	class EmNetStatusResultImpl extends EmNetStatusInterface.Stub {

		/**
		 * A login conflict only sets the online state to OFFLINE; the connection itself is left to
		 * the manager.
		 */
		@Override
		public void HandleLoginConflict() {
			Log.e(TAG, "HandleLoginConflict");
			EmNetManager.getNetManagerInstance().setOnlineState(
					IndividualSetting.IndividualState.OFFLINE);
		}

		/**
		 * Only logs the event; a closed connection is not answered with any state change here.
		 */
		public void HandleConnectionClosed() {
			Log.w(getClass().getSimpleName(), "HandleConnectionClosed");
			
		}
		

	}

}
