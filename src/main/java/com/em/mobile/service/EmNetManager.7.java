package com.em.mobile.service;
import android.content.Context;
import android.media.AudioManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.CHATITEM;
import com.em.mobile.EmMainActivity.NOTIFICATION_INFO;
import com.em.mobile.EmMainActivity.NOTIFICATION_MAIL;
import com.em.mobile.EmMainActivity.RECORDTYPE;
import com.em.mobile.EmMainActivity.SessionCompare;
import com.em.mobile.R;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroupInfo;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.aidl.EMDiscussInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.service.aidl.EmMailInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmConfirm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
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
import org.jivesoftware.smack.packet.EmButton;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.RosterPacket.Item;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

public class EmNetManager implements ConnectionListener,Roster.LoginConflict,InvitationListener,RosterListener,VCard.GetVCardInfoInterface, MessageListener,ChatManagerListener, PacketListener{

	/********************static static********************/
	public static EmNetManager instance ;
	private static XMPPConnection conn ;
	public static Context context ;
	/**
	 * Outgoing messages awaiting server confirmation, keyed by seqid. Values are read as EmConfirm
	 * and removed once confirmed.
	 */
	static HashMap<String,Object> sendConfirm = new HashMap<String,Object>();
	public static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
	/**
	 * New chat notifications take their code from notifycode, new mail notifications from
	 * mailnotifycode.
	 */
	public static int notifycode = 1;
	public static int mailnotifycode = 30000;
	
	
	/********************Interface********************/
	EmChatInterface defaultChatInterface ;
	EmMailInterface mailinterface ;
	EmGroupStateInterface defaultgroupstateinterface;
	String name;
	public ArrayList<EmSmsChatInterface> SmsChatInterfaceList = new ArrayList<EmSmsChatInterface>(); 
	ArrayList<EMGroupInterface> groupinterfacelist = new ArrayList<EMGroupInterface>();
	ArrayList<EmGroupStateInterface> groupStatefacelist = new ArrayList<EmGroupStateInterface>();
	ArrayList<EMDiscussInterface> discussInterfaceList = new ArrayList<EMDiscussInterface>();
	/**
	 * Keyed by a peer's bare jid, a discussion guid or the notify session jid. Each value holds
	 * the chat screens to notify.
	 */
	HashMap<String,CHATINFO> mapChatinfos = new HashMap<String,CHATINFO>();
	
	/**
	 * is chat offline msg sync Success!.
	 * true is success, false is not success.
	 */
	private boolean isMsgSyncSuccess = false;
	
	/********************Map********************/
	Map<String,EmGroupStateInterface> mapTicked = new HashMap<String,EmGroupStateInterface>();

	
	/**
	 * Seqids already processed, checked before every acknowledgement to drop redelivered messages.
	 */
	List<String> confirmList = new ArrayList<String>();
	/**
	 * Guids whose discussion details were fetched and cached.
	 */
	Set<String> discussguids = new HashSet<String>();
	int newsession = 0;
	/**
	 * Session list entries keyed by strings such as "jid", "guid", "chatitems" and "msgnum".
	 * Accessed under its own lock and capped at 50 entries.
	 */
	List<HashMap<String,Object>> itemsseesion = new ArrayList<HashMap<String,Object>>();
	public Map<String,NOTIFICATION_INFO> mapNotify = new HashMap<String,NOTIFICATION_INFO>();
	public Map<String,NOTIFICATION_MAIL> mapMailNotify = new HashMap<String,NOTIFICATION_MAIL>();

	
	 
	/********************map********************/
	public ConcurrentHashMap<String, Item> mapRoster = new ConcurrentHashMap<String, Item>();
	
	public ConcurrentHashMap<String, EmGroupInfo> mapGroup = new ConcurrentHashMap<String,EmGroupInfo>();
	
	public ConcurrentHashMap<String, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String,EmDiscussItem>();
	
	/**
	 * 处理收到的聊天、群组、SMS、OA推送及邮件推送消息
	 */
	@Override
	public void processMessage(Chat chat, Message msg) {
		
		String user = getConnection().getUser();
		String uname = user.split("@chat.example")[0];
		
		String xstr =  msg.getTo();
		
		
		// compareTo here is a String comparison, so it orders timestamps correctly only when both
		// have the same number of digits. The stored value only moves forward, and only after
		// offline sync has finished.
		if (isMsgSyncSuccess && !TextUtils.isEmpty(msg.getTimeMillisecond())) {//缓存消息页面数据最后更新时间
			String newestFrienCtime = db.getUserSettings("SessionUpdateTime", EmApplication.getInstance().getUserId_2(), "1");
			if (msg.getTimeMillisecond().compareTo(newestFrienCtime) > 0) {
				db.updateUserSettings("SessionUpdateTime", msg.getTimeMillisecond(),  EmApplication.getInstance().getUserId_2());
			}
		}

		// Handled friend invitations go to the add-friend table and are acknowledged. They never
		// enter the chat session flow.
		if (msg.getType() == Message.Type.friend && "deal".equals(msg.getInviteStatus())){
			EmMessage emmsg = new EmMessage();
			emmsg.setInviteJid(msg.getInviteJid());
			emmsg.setInviteName(msg.getInviteName());
			emmsg.setInviteStatus(msg.getInviteStatus());
			emmsg.setTimeMillisecond(msg.getTimeMillisecond());
			emmsg.setComment(msg.getComment());
			emmsg.seqid = msg.getSeqId();
			
			// Strips the resource. A slash at index 0 or no slash keeps the whole user string.
			int at = user.indexOf("/");
			String userName ;
			if(at>0)  userName = user.substring(0, at);
			else userName = user;
			EmServiceDbAdapter.getInstance().insertAddFriendMsg(userName, emmsg);

			// Acknowledges the seqid to the server as a chat-type confirm packet.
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
		// The withdraw key depends on type: guid for discussion, To for groupchat, From otherwise.
		// A RemoteException from storage skips the screen call, but the acknowledgement is still
		// sent.
		if (msg.isWithdraw()) {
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
		
		// Index of the resource slash in the original From. It is reused further down even after
		// From is rewritten.
		int at = xstr2.indexOf("/");
		String sessionJid = null;
		
		// For any non-null subject other than IM/OAPUSH, sessionJid becomes the bare sender. A
		// From without a resource gets "/android" appended.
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
		
		
		
		// && binds tighter than ||, so discussion, yunapp and friend messages always enter this
		// branch. Any other message enters only when its From carries a resource or its type is
		// chat or groupchat, and its subject is null, empty or "GLOOX2008/GROUP/FORGROUP/".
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
						// Replaces unit words in the duration with localized strings. Example:
						// "2分5秒" becomes "2" + minute string + "5" + second string. An unknown
						// callState leaves the body unchanged.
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
			
			
			// This is the server's confirmation of a message this client sent. Its pending
			// EmConfirm is found by seqid, its millisecond time is stored, and it is removed, so a
			// repeated confirmation is ignored.
			if(msg != null && msg.isConfirmed()){
				String confirmSeqid = msg.getSeqId();
				String confirmDate = msg.getDate();
				
				Log.d("sendConfirm", "sendSeqId:[" + confirmSeqid + "]sendDate:[" + confirmDate);
				if (sendConfirm.containsKey(confirmSeqid)) {
					EmConfirm cfm = (EmConfirm) sendConfirm.get(confirmSeqid);
					if (cfm != null && cfm.message != null) {
						Type type = cfm.message.getType();
						// Storage type codes used by the history table: chat 0, groupchat 1,
						// discussion 5, anything else -1.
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
						
						// Resent messages are also marked with status 0 and pushed to the open
						// chat screens. Discussion screens are keyed by gid, not by jid.
						if (cfm.reSend == 1) {
							String jid = cfm.jid;
							if (type == Type.discussion) {
								jid = cfm.gid;
							}
							
							EmServiceDbAdapter.getInstance().upDataChatHistoryByseqId(confirmSeqid, 0, confirmDate, key);
							for(EmChatInterface ci:mapChatinfos.get(jid).ChatInterfaceList){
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
			
			
			
			// Returns before the acknowledgement below, so these bodies are neither stored nor
			// acknowledged here.
			if(bdy!= null && bdy.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")){
				return;
			}
			
			// A seqid already seen returns here, so a redelivered message is neither stored, shown
			// nor alerted twice. Messages without a seqid are never deduplicated.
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
			
			// Discussion details are fetched synchronously the first time a guid is seen, before
			// the message is built, so the topic is in mapDiscuss for the session name. Only a
			// DETAIL reply is cached, and only its first item is used. Any other reply is retried
			// on the next message.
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
			
			// A message with no body still gets the acknowledgement and the discussion fetch above
			// before it is dropped.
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
			if(msg.getType() == Type.yunapp){
				emmsg.callType = "yunapp";
			}else if(msg.getType() == Type.call){
				emmsg.callType = msg.getType().toString();
				emmsg.body = bdy;
			}else if(msg.getType() == Type.friend){
				emmsg.callType = msg.getType().toString();
				emmsg.body = msg.getComment();
			}
			// yunapp messages are stored with the chat msgtype and marked by callType "yunapp".
			// Later type checks therefore see them as chat.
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
					// Buttons are saved under this message's seqid and sender, in the reversed
					// order built above.
					EmServiceDbAdapter.getInstance().saveSaasAppButtonList(msg.getSeqId(), msg.getFrom(), mList);
				}
			}
			
			if(emmsg.body == null ) return;
			
			// Any From containing the local user name counts as the user's own message. The same
			// substring test picks the role and the session key below.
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
			
			// The session list and notifications are updated only for a null or empty subject,
			// IM/OAPUSH, the FORGROUP subject, or IM/SMS not sent from the server domain itself.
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
				
				// If the date is missing or fails to parse, c keeps the current time and d stays
				// null.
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
						
						EmGroupInfo g = mapGroup.get(t[0]);
						// An unknown group triggers a config fetch. This message still proceeds
						// with a name from the roster, the sender's nick or the fallback literal.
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
				
					// A mention is recorded only when the at-info names this user and the message
					// is not the user's own.
					if(!TextUtils.isEmpty(msg.getAtInfoString()) && msg.getAtInfoString().contains(uname) && !msg.getFrom().contains(uname)){
							EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(chatitem.jid,msg.getSeqId(),chatitem.chatjid,msg.getAtInfoString(),msg.getTimeMillisecond());
					}
				}else if(Type.discussion.ordinal() == type){
					
					EmDiscussItem item = mapDiscuss.get(guid);
					
					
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
					// For the user's own one-to-one messages, the session is keyed by To, and its
					// name comes from the roster entry for To, falling back to To itself.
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
					
				synchronized(itemsseesion){
					List<CHATITEM> items = null;
					HashMap<String, Object> sessionitem = null;
					String guidSession = null;
					boolean found = false;
					
					// An entry matches first by a non-empty guid (discussion sessions), then by
					// its "jid" against the item's jid or guid. The first match wins.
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
					// When no entry matched, sessionitem still points at the last one scanned, so
					// it is cleared here so that entry is not overwritten.
					if(!found) sessionitem = null;
					
					if(items != null){

						
						chatitem.c = c;
						chatitem.type = (RECORDTYPE) sessionitem.get("chattype");
						
						// Each session caches at most 50 chat items, so the entry at index 0 is
						// dropped until there is room.
						while(items.size()>=50){
							items.remove(0);
						}

						items.add(chatitem);
						
						
						// The unread count comes from storage and is incremented only for incoming
						// non-call messages. newsession counts sessions whose unread count has
						// just gone from 0 to 1.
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
		                // A session matched by guid keeps the guid as its jid, so discussion
		                // sessions stay keyed by guid.
		                sessionitem.put("jid", guidSession == null?chatitem.jid:guidSession);
		                sessionitem.put("guid", chatitem.guid);
		                sessionitem.put("Date",d);
		                sessionitem.put("calltype", msg.getCallType());
		                if(msg.getType() == Type.yunapp){
		                	sessionitem.put("calltype", "yunapp");
		                }
					}else{

						
						// sessionitem is non-null here only when an entry matched but holds no
						// "chatitems". That entry is then refilled in place, which is why it is
						// not added again as a new one.
						if(sessionitem == null) sessionitem = new HashMap<String,Object>();
						sessionitem.put("chatjid", chatitem.chatjid);
						sessionitem.put("date", curtime);
						sessionitem.put("init", true);
						sessionitem.put("picserver", emmsg.picserver);
						if(Type.call.ordinal() == type || Type.chat.ordinal() == type || Type.headline.ordinal() == type || Type.yunapp.ordinal() == type||Type.friend.ordinal()==type){

							// Headline messages all go to the fixed notify session jid.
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
						itemsseesion.add(sessionitem);
					}
					

					// After sorting, a list longer than 50 loses its last entry, and that session
					// is also deleted from storage.
					SessionCompare comparator  = new SessionCompare();
					Collections.sort(itemsseesion,comparator);
					if(itemsseesion.size()>50){
						String jid = (String) itemsseesion.get(itemsseesion.size()-1).get("jid");
						EmServiceDbAdapter.getInstance().deleteSessionItem(jid);
						itemsseesion.remove(itemsseesion.size()-1);
					}
				    // Runs after the sort and trim, on whichever entry this message touched.
				    sessionitem.put("type",0);	
				}
				
				// Notifications are raised only while the app is in the background and never for
				// calls. They are aggregated per sender, so msgnum grows until the entry is
				// removed elsewhere.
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
				
				// The notification jid is the guid for discussions and the local part of the
				// sender for group and conference sessions.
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
			// Stored before being dispatched to open chat screens.
			EmServiceDbAdapter.getInstance().impl.HandleChatMessage(emmsg);
			// Messages the user sent from elsewhere are delivered to the chat screen opened for
			// the recipient (To) when one exists. Otherwise they go to the one for the sender's
			// bare jid.
			if(msg.getType() == Type.chat && msg.getFrom().contains(uname)){
				fromJid = xstr.split("/")[0];
				String key = guid;
				if(guid == null) key = fromJid;
				if(mapChatinfos.get(key) == null){
				    fromJid = msg.getFrom().split("/")[0];
				}
			}
			CHATINFO chatinfo = mapChatinfos.get(guid != null? guid:fromJid);
			if(chatinfo != null) for(EmChatInterface i:chatinfo.ChatInterfaceList){
				
				// Only messages whose subject is null, empty or "GLOOX2008/GROUP/FORGROUP/" reach
				// open chat screens. Others entering this branch are only stored.
				if((xstr3 == null || (xstr3.equals("") || xstr3.equals("GLOOX2008/GROUP/FORGROUP/"))) && i != null ){
					try {
						i.HandleChatMessage(emmsg);
					} catch (RemoteException e) {
					}
				}
			}
			return;
		}
		// Group events identify the group by the local part of From.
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
					
				// The stored session name is updated inside this loop, so it changes only when at
				// least one state listener is registered, and once per listener.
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
				
					// A registered ticked interface receives the new public notice alone. The
					// general state listeners are told only when none is registered for this
					// group.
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
			// A nickname change missing either the jid or the name is ignored.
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
				// The ticked interface is told in addition to the listeners unless it is the
				// default one, which the loop may already have reached.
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

		if (xstr3 != null && xstr3.equals("GLOOX2008/IM/HAVECUSTOMPIC/")) {
			EmChatContent.guids.add(msg.getBody());
			return;
		}
		/*
		 * sms 消息处理
		 */
		if (xstr3 != null && xstr3.equals("IM/SMS")) {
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
			
			// The subject is always IM/SMS here, so the in-memory mobile map is consulted only
			// when storage has no match.
			if(realjid==null||!"IM/SMS".equals(msg.getSubject())){
				realjid = EmMainActivity.mapMobileNumber.get(msg.src_mobile);
			}

			// A matched mobile number is rewritten as a chat message from that roster jid.
			// Unmatched ones go only to the SMS listeners.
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

			if (msg.report != null) {
				return;
			}
			if(msg.getSeqId() != null && msg.getSeqId().length() > 0){
				if(confirmList.contains(msg.getSeqId())) return;
				else confirmList.add(msg.getSeqId());
				//reply
				Message emmsg2 = new Message();
				// OA push confirmations use the headline type, unlike the chat-type confirmations
				// elsewhere.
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
			// Delivered to screens open for the notify session when any exist. Otherwise it goes
			// to the screen for the sender's bare jid.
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

				// at still indexes the original From, because the IM/OAPUSH subject skipped the
				// "/android" rewrite near the top.
				if (at != -1) {
					peerName = peerName.substring(0, at);
				}
				EmServiceDbAdapter.getInstance().impl.HandleChatMessage(emmsg);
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
					// Repeated mail from one sender keeps only the latest subject and increments
					// the count.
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
			// Mail alerts follow the mail settings, not the message settings.
			if(EmServiceSetting.getInstance().getMailShake()){
				EmServiceFunction.Vibrate();
			}
			if(EmServiceSetting.getInstance().getMailVoice() && vol != AudioManager.RINGER_MODE_SILENT){
				EmServiceFunction.playMailVoice();
			}
			return;
		}
	}

}
