package com.em.mobile.service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.R;
import com.em.mobile.aidl.Em95040AIDL;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmGroupInfo;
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
import com.em.mobile.packet.EmMessageRoaming;
import com.em.mobile.packet.EmResourceManagement;
import com.em.mobile.packet.EmSaas;
import com.em.mobile.packet.EmSession;
import com.em.mobile.packet.EmSessionCleanIQ;
import com.em.mobile.packet.EmSessionListIQ;
import com.em.mobile.packet.EmSipRegistration;
import com.em.mobile.packet.EmSyncMessageIQ;
import com.em.mobile.packet.SessionDeleteIQ;
import com.em.mobile.service.aidl.EMDiscussInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmAudioSessionInterface;
import com.em.mobile.service.aidl.EmCompanyNameInterface;
import com.em.mobile.service.aidl.EmConferenceinfoInterface;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmMailInterface;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.service.aidl.EmMessageInterface;
import com.em.mobile.service.aidl.EmResourceManagementInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.service.aidl.EmSaasInterface;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.service.aidl.EmSessionListInterface;
import com.em.mobile.service.aidl.EmSipRegistrationInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Bind;
import org.jivesoftware.smack.packet.EmButton;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Receives connection, roster, invitation, vCard, chat and packet events. processPacket sends each
 * incoming packet type to the AIDL callbacks registered on this instance.
 */
public class EmNetManager implements ConnectionListener,Roster.LoginConflict,
		InvitationListener,RosterListener,VCard.GetVCardInfoInterface,MessageListener,ChatManagerListener,PacketListener{
	private static final String TAG = EmNetManager.class.getSimpleName();
	/**
	 * 聊天业务与企业通讯录管理。
	 */
	public static EmNetManager instance = null;
	
	public static Context context = null;
	
	/**
	 * Shared by all instances; null until a connection is set, so senders check it first.
	 */
	private static XMPPConnection conn = null;
	
	public ArrayList<EmConferenceinfoInterface> conferenceinfoInterfaceList = new ArrayList<EmConferenceinfoInterface>();

	ArrayList<EMGroupInterface>groupinterfacelist = new ArrayList<EMGroupInterface>();
	
	ArrayList<EmGroupStateInterface>groupStatefacelist = new ArrayList<EmGroupStateInterface>();
	
	ArrayList<EMDiscussInterface>discussInterfaceList = new ArrayList<EMDiscussInterface>();

	EMDiscussInterface discussInterface;
	
	EmSessionInterface apptypeinterface;
	EmSessionInterface sessioninterface;
	EmCompanyNameInterface companyinterface;
	EmLoginResultInterface logininterface;
	EmGroupStateInterface groupinterfaceconfig;
	EmResourceManagementInterface emResourceManagementInterface;
	EmMailInterface mailinterface;
	EmSipRegistrationInterface sipRegistrationInterface;
	EmAudioSessionInterface audiosessioninterface;
	EmSaasInterface emSaasInterface;
	
	String name;
	
	//95040用户名
	public String defaultcode;
	
	//95040绑定usercode
	public String bindcode;
	
	//95040登录认证码
	public String authid;
	
	List<Em95040Interface> param95040interfaces = new ArrayList<Em95040Interface>();

 	EmMeetingInterface emMeetingInterface = null;
	
	private EmRoamingMsgsInterface emRoamingMsgsInterface = null;
	
	Set<String> discussguids = new HashSet<String>();
	
	/**
	 * Group info keyed by gid; the background sync thread and the packet thread may both reach
	 * these maps.
	 */
	public ConcurrentHashMap<String, EmGroupInfo> mapGroup = new ConcurrentHashMap<String, EmGroupInfo>();
	
	public ConcurrentHashMap<String, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String, EmDiscussItem>();
	
	/**
	 * Set true once a session list or a message-sync result has arrived after login.
	 */
	private boolean isMsgSyncSuccess = false;
	
	private EmSessionListInterface mSessionListInterface = null;
	private EmMessageInterface mMessageInterface = null;

    /**
	 * 消息接收接口
	 * 
	 * @param packet
	 */
	public void processPacket(Packet packet) {

		String failedCondition = null;
		// A SASL success needs no handling here but has to match before the other branches.
		if(packet instanceof SASLMechanism.Success){
			
		}else if(packet instanceof EmConferenceinfo){
			EmConferenceinfo emconference = (EmConferenceinfo)packet;
			String result = emconference.getResult();
			String hostpasscode = emconference.getHostPasscode();
			String guestpasscode = emconference.getGuestPasscode();
			String balance = emconference.getBalance();
			String Feature = emconference.getFeature();
			for( EmConferenceinfoInterface comepan:conferenceinfoInterfaceList){
				// Each listener has its own try so that one failing callback does not stop the
				// rest.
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
						// conn is static and may not be set yet; the ack is sent only when a
						// connection exists and OnRegistration returned without a RemoteException.
						if (null != conn) {
							conn.sendPacket(ack);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}else if(packet instanceof EmAudioSession){
				EmAudioSession audiosession = (EmAudioSession)packet;
				// An error takes precedence over the action: an error packet is reported through
				// OnError whatever its action.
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
							ComponentName componentName = new ComponentName(
									context.getPackageName(),
									"com.em.mobile.EmAudioInComingActivity");
							Intent intent = new Intent();
							intent.setComponent(componentName);
							// The incoming-call screen is started from a non-activity Context,
							// which needs FLAG_ACTIVITY_NEW_TASK. The callee, sid and remote SDP
							// go along as extras.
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
						// Only "decline", "stop" and "cancel" end a call here; any other terminate
						// reason is ignored.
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
					// The numeric XMPP error code is sent as text, so code 404 becomes "404". Null
					// means no error.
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
						// Each EmConfig maps to one GlobalConfig in the same order; the list is
						// sent only when the packet carried a config list.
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
            	// The packet is copied once into a parcelable Em95040AIDL, and that one object
            	// goes to every 95040 listener.
            	Em95040AIDL emCommonAidl = new Em95040AIDL();
            	emCommonAidl.defaultcode = emCommon.defaultcode;
            	emCommonAidl.bindcode = emCommon.bindcode;
            	emCommonAidl.authid = emCommon.authid;
            	emCommonAidl.pwd = emCommon.pwd;
            	emCommonAidl.action =emCommon.action;
            	emCommonAidl.balance=emCommon.balance;
            	for(Em95040Interface param:param95040interfaces){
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
						// EmAppType and EmAppSession both reply through apptypeinterface; only
						// their key and bind-id field names differ.
						apptypeinterface.HandleSessionResult(emSession.getReturnUserName(), emSession.getAppIdString(),
								emSession.getAppStoreUrl(),errorcode,emSession.SessionKey,emSession.BindId);
					} catch (RemoteException e) {
					}
				}
			}else if(packet instanceof EmSaas){
				EmSaas emSaas = (EmSaas) packet;
				List<CompanyApp> companyApps= emSaas.getAppList();
				// The app list is written to the database before any listener is told, so a
				// listener reading the store already sees the new list.
				EmServiceDbAdapter.getInstance().updateCompanyAppVcardList(companyApps);
				if(emSaasInterface != null){
					try {
						emSaasInterface.HandleSaasResult(emSaas.getAppList(),emSaas.getVersion());
					} catch (RemoteException e) {
					}
				}
				if (EmServiceDbAdapter.getInstance().saasImpl != null) {
					EmServiceDbAdapter.getInstance().saasImpl.HandleSaasResult(emSaas.getAppList(),emSaas.getVersion());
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
					// The meeting listener is one-shot: after the first EmMeeting it is cleared,
					// so later meeting packets are dropped until a listener is set again.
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
					
					if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.yunapp) {
						m.appid = msg.getAppid();
						// yunapp messages are passed on as chat type, with callType "yunapp"
						// telling them apart. The original type is not kept in msgtype.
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
							// Buttons are added in reverse, so a packet listing A, B, C is stored
							// as C, B, A under this message's seqid and sender.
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
					if (msg.getType() == org.jivesoftware.smack.packet.Message.Type.call) {
						String callStatue = msg.getCallState();
						String callDuration = msg.getCallDuration();
						String callBody = "";
						String callCancle = "";
						String callReject = "";
						String callNoAnswer = "";
						
						if (EmApplication.instance!=null) {
							callBody = EmApplication.instance.getResources().getString(R.string.free_call);
							callCancle = EmApplication.instance.getResources().getString(R.string.free_call_cancled);
							callReject = EmApplication.instance.getResources().getString(R.string.free_call_refuse);
							callNoAnswer = EmApplication.instance.getResources().getString(R.string.free_call_unreachable);
						}
						// For call messages the body is rebuilt from localized strings. If
						// EmApplication.instance is null the prefix and suffix strings stay empty,
						// and an unknown call state keeps the server body.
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
						// An empty EmMessage after the per-message loop tells the listener the
						// roaming batch is complete. It is sent even when the batch held no
						// messages.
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
				if( chatGroup.action.equals("invite")
						||chatGroup.action.equals("remove")){
					// An invite or remove packet without an invitation element reaches no
					// listener.
					if(chatGroup.invitation==null){
						
					}else{
						// The sender is split at "/": the part before is the group JID, and the
						// resource holds "adminName::adminJid". For "g1@host/admin::a@host" the
						// group is "g1@host", the name "admin" and the JID "a@host".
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
					// Stored group info is cleared only when the new list has entries, so an empty
					// list leaves the database as it was. mapGroup is only added to, never cleared
					// here.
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
						// The current user's own member setting wins; the group-level receive
						// setting is used only when the user is not among the items.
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
					// The group id is the sender up to "@". It is written into the first
					// GroupInfo, so a configuration packet must carry at least one entry.
					String str[] = chatGroup.getFrom().split("@");
					chatGroup.GroupInfoList.get(0).setGid(str[0]);
					chatGroup.groupid=chatGroup.GroupInfoList.get(0).getGid();
					String groupOperate = chatGroup.operate;
					// An error or a "drop" operation ends processing after the id is set; nothing
					// is stored or sent.
					if (chatGroup.getError() != null) {
						return;
					} else {
						if ((groupOperate != null) && groupOperate.equals("drop")) {
							return;
						}
					}
					
					if (chatGroup.ifGetPublicText()) {
						// A public-text change goes to every registered state listener and then to
						// groupinterfaceconfig as well.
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
						// A group name change is announced only when the name is non-empty.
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
						for (EMGroupInterface emGroupInterface : groupinterfacelist) {
							try{
								// A header call with null member JID and the member count as text
								// comes before each group's members.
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
							// AddGroupInfo(null) comes after all groups and members and marks the
							// end of the configuration.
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
					// On success the condition is null; otherwise it carries the XMPP error
					// condition for the requested group id.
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
				discuss.emDiscussType = emdiscuss.getEmDiscussType().ordinal();
				// The discussion type is compared by enum ordinal, so the order of DiscussInfoType
				// must match on both sides.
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
								// Member ids arrive without a domain, so "@im-host.example" is
								// appended before they reach listeners; callers receive full JIDs.
								emDiscussInterface.addDiscussMemberOneByOne(item.getGuid(), member.getJid()+"@im-host.example",member.getNick());
							}catch (RemoteException e) {
							}
						}
					}
					try{
						// This call goes to the single discussInterface, not the list. Its null
						// guid and bare domain mark the end of the member stream, so it must stay
						// after the member loop.
						discussInterface.addDiscussMemberOneByOne(null, "im-host.example", null);
					}catch (RemoteException e) {
					}
					EmServiceDbAdapter.getInstance(context).addDiscussMember(item);
				}else if(EMDiscuss.DiscussInfoType.QUIT.ordinal() == discuss.emDiscussType){
					//有人退出讨论组
					EMDiscuss.Item item = emdiscuss.itemList.get(0);
					if (item != null) {
						// The guid comes from the packet, not from the item. Both mapDiscuss and
						// discussguids drop this guid, and only the quitting member's row is
						// deleted.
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
					EMDiscuss.Item item = emdiscuss.itemList.get(0);
					String guid = item.getGuid();
					String topic = item.getTopic();
					
					EmDiscussItem discussitem = mapDiscuss.get(item.getGuid());
					
					// A known discussion gets its topic changed in place; an unknown one is built
					// from the item and added to the map.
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

					// The topic is written both to the discussion table and to the session row, so
					// the session list shows the new name.
					EmServiceDbAdapter.getInstance(context).updateDiscussInfoTopic(guid, topic);//讨论组中改主题
					EmServiceDbAdapter.getInstance(context).updateSessionTopic(guid, topic);
					for (EMDiscussInterface emDiscussInterface : discussInterfaceList) {
						try{
							emDiscussInterface.updateDiscussInfoTopic(guid, topic);
						}catch (RemoteException e) {
						}
					}
				}else if (EMDiscuss.DiscussInfoType.INVITE.ordinal() == discuss.emDiscussType) {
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
				
				Log.d(TAG, "processPacket:bind");
				Bind bind = (Bind) packet;
				XMPPError error = bind.getError();
				
				if(error!=null){
					
					int errorcode= error.getCode();
					failedCondition=error.getCondition();
					
					// These five conditions are passed through with the server's own error code so
					// the login screen can tell them apart.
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
							// Every other bind error is reported as 2000002 with the raw
							// condition.
							logininterface.HandleLogin(2000002, failedCondition);
						} catch (RemoteException e) {
						}
					
					}
				} else {
					if(logininterface!= null){
						try {
							// A bind with no error is a successful login, reported as code 0 with
							// no condition.
							logininterface.HandleLogin(0, null);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				
				
			} else if(packet instanceof EmSessionListIQ) {
				// The sync flag is set even when the session list is empty; the save and notify
				// work below then runs only for a non-empty list.
				isMsgSyncSuccess = true;
				final EmSessionListIQ sessionListIQ = (EmSessionListIQ) packet;
				if(sessionListIQ.getmSessionList().size() > 0) {
					// Messages are saved and sessions updated on a new thread, so database work
					// does not run on the thread that delivers packets.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if (sessionListIQ.getMessages() != null && sessionListIQ.getMessages().size() > 0 ) {
								for (org.jivesoftware.smack.packet.Message m : sessionListIQ.getMessages()) {
									saveMessage(m);
								}
							}
							for (com.em.mobile.aidl.EmSession session : sessionListIQ.getmSessionList()) {
								if ("1".equals(session.getmSessionIsDelFlag())) {
									deleteSessionOld(session.getmSessionId(),session.getmLastMsgTime());
									// A deleted session is removed both under its bare id and
									// under id + "@im-host.example", so whichever form was stored
									// is cleared.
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
									// Session-list sync always reports "0" as the next update
									// time, unlike EmSyncMessageIQ, which passes the server's
									// value.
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
					// Only a clean request whose type is not RESULT is forwarded; a RESULT reply
					// or a missing type is ignored.
					if (type != null && !type.equals(IQ.Type.RESULT) )
						try {
							mSessionListInterface.HandleSessionClean(iq.getCleanIdString(), iq.getCleanTimeString());
						} catch (RemoteException e) {
							e.printStackTrace();
						}
				}
				
			} else if(packet instanceof SessionDeleteIQ) {
				
				IQ.Type type = ((SessionDeleteIQ)packet).getType();
				// Only a SET is treated as a server-pushed deletion; other types are ignored.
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
				isMsgSyncSuccess = true;
				EmSyncMessageIQ iq = (EmSyncMessageIQ) packet;
				if (iq.getMessages().size() > 0) {
					for (org.jivesoftware.smack.packet.Message m : iq.getMessages()) {
						// Messages are saved before onMsgSyncFinished, so the listener sees them
						// already stored.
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

}
