package com.em.mobile.service;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.SessionDeleteIQ;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.smack.filter.DeleteSessionFilter;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.EmButton;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Receives connection, roster, invitation, vCard, chat and packet callbacks. Incoming messages are
 * routed through saveMessage, and sessions are removed locally or on the server.
 */
public class EmNetManager implements ConnectionListener ,Roster.LoginConflict,InvitationListener,RosterListener,VCard.GetVCardInfoInterface, MessageListener,
       ChatManagerListener,
        PacketListener
{
    public static EmNetManager instance;
    /**
     * Volatile because it is read by deleteSessionFromServer and written from other threads. Any
     * state other than OFFLINE lets server requests go out.
     */
    volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;
    ArrayList<EMGroupInterface> groupinterfacelist = new ArrayList<EMGroupInterface>();
    ArrayList<EmGroupStateInterface>  groupStatefacelist = new ArrayList<EmGroupStateInterface>();
    /**
     * Keyed by group id, which is the part of the sender JID before "@". For example,
     * "1234@host/x" gives "1234".
     */
    Map<String, EmGroupStateInterface> mapTicked = new HashMap<String, EmGroupStateInterface>();
    public static Context context;
    private static XMPPConnection conn;
    /**
     * Guids whose discussion details have been fetched and stored. A guid is added only after a
     * DETAIL reply, so a failed fetch is retried on the next message with that guid.
     */
    Set<String> discussguids = new HashSet<String>();
    List<HashMap<String, Object>> itemsseesion =  new ArrayList<HashMap<String,Object>>();
    String name;
    EmGroupStateInterface defaultgroupstateinterface;
    /**
     * Discussion items keyed by guid. It is filled by the background fetch started in saveMessage.
     */
    public ConcurrentHashMap<String/* guid */, EmDiscussItem> mapDiscuss = new ConcurrentHashMap<String, EmDiscussItem>();
    /**
     * Sorts one incoming message into a branch. Friend invites with status "deal" are acknowledged
     * and stored as add-friend records. Discussion, yunapp and friend types are stored as chat. So
     * is any message whose sender had a resource or whose type is chat or groupchat, provided its
     * subject is empty or the group subject. Everything else is dispatched by subject.
     */
    public void saveMessage(org.jivesoftware.smack.packet.Message message) {
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.friend
                && message.getInviteStatus().equals("deal")) {
            // The acknowledgement repeats the invite's seqid. It is sent only when connected, but
            // the invite is stored either way.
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
            // Strips the resource from the full JID, so "user@host/android" becomes "user@host".
            // The check is index > 0, so a string starting with "/" is kept whole.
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
        // The index is taken from the original sender before any rewrite. The routing test below
        // uses it, so "had a resource" means the sender as received.
        int index = from.indexOf("/");
        // IM/OAPUSH messages keep a bare sender here. All others get the "/android" resource.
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
            // `from` still holds the original sender, so this sets the same value as above and
            // never doubles the suffix. It changes something only for IM/OAPUSH-subject messages
            // that got here by type.
            if (index == -1) {
                message.setFrom(from + "/" + "android");
            }
            String body = message.getBody();
            // Call messages reach this branch only through the resource or subject test. Their
            // body is replaced by a localized summary. An unknown callState keeps the raw body.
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
            // A picture marker sent as a body is dropped. Markers sent as a subject are recorded
            // further down.
            if (body != null && body.startsWith("GLOOX2008/IM/HAVECUSTOMPIC/")) {
                return;
            }
            // The message is stored without waiting for this lookup. The discussion details arrive
            // later on a background thread.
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
                                    // Only the first item of the DETAIL reply is used.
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
            // This tests the raw body, not the rewritten `body`. A call or friend message with no
            // body is dropped even though its stored text comes from elsewhere.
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
            // Stored as the enum ordinal, so reordering Message.Type changes the meaning of saved
            // rows.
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
            // Yunapp and call records are recognised later by callType. Friend records show the
            // invite comment instead of the body.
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
                // Yunapp messages are stored as chat. callType "yunapp" is what still marks them.
                mymsg.msgtype=org.jivesoftware.smack.packet.Message.Type.chat.ordinal();
                mymsg.apppw = message.getApppw();
                mymsg.setUacString(message.getUac());
                mymsg.echodataBody = message.getEchodataBody();
                mymsg.yunappurl = message.getUrl();
                mymsg.domain = message.getDomain();
                List<EmButton> list = message.buttonList;
                // hasButton is set only when at least one button came with the message.
                if (list!=null&&list.size()>0) {
                    mymsg.hasButton = 1;
                    List<EmCompanyAppButton> buttons = new ArrayList<EmCompanyAppButton>();
                    // Walks from last to first, so the saved list is in the reverse of the
                    // received order.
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
            if ("GROUP/INFO".equals(subject)) {
                if (message.getGroupEnd()) {
                 // Group id is the local part of the sender. DoEnd is sent to every group
                 // interface, and failed remote calls are ignored.
                 String[] ss = message.getFrom().split("@");
                 for (EMGroupInterface emgi : groupinterfacelist) {
                    try {
                    emgi.DoEnd(ss[0]);
                    } catch (RemoteException e) {

                    }
                 }
                }else if(message.getGroupHasNewName()){
                    String[] ss = message.getFrom().split("@");
                    // The listener registered for this group is told first, then every broadcast
                    // listener. The session name is stored once per broadcast listener, and not at
                    // all when that list is empty.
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
                    // Unlike a name change, the broadcast listeners are used only when no listener
                    // is registered for this group.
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
                    // Uses the original sender. Splitting at "@" gives the same group id either
                    // way.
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
                    // The per-group listener is skipped when it is the default one, so it is
                    // called at most through the broadcast list.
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
                // Remembers the picture guid carried in the body.
                EmChatContent.guids.add(message.getBody());
            } else if ("IM/SMS".equals(subject)) {
                if (message.report!=null) {
                    // Delivery reports are dropped.
                    return;
                }
                String jid = EmServiceDbAdapter.getInstance().getRosterItemJidbyMobile(message.src_mobile);
                // Falls back to the main screen's mobile-number map when the roster has no contact
                // for this number.
                if (jid == null || !"IM/SMS".equals(message.getSubject())) {
                    jid = EmMainActivity.mapMobileNumber.get(message.src_mobile);
                }
                if (jid!=null) {
                    // Rewritten as a chat from the matched contact so the SMS is stored in that
                    // contact's conversation.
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
                }
            } else if ("IM/OAPUSH".equals(subject)) {
                if (message.report!=null) {
                    // Delivery reports are dropped.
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

    /**
     * Only the first cached session with this jid is removed. The database delete happens only
     * when the jid is in the cached list. Leaving the loop right after remove keeps the iterator
     * from being used on the changed list.
     */
    public void deleteSessionItem(String itemjid) {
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

    /**
     * `datetime` is epoch milliseconds as a decimal string. Long.valueOf throws
     * NumberFormatException for non-numeric text. The date is formatted in the device's default
     * time zone, so "0" becomes "1970-01-01 00:00:00" on a UTC device.
     */
    public void deleteSessionOld(String jid, String datetime) {
        synchronized (itemsseesion) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dd = formatter.format(new Date(Long.valueOf(datetime)));
            EmServiceDbAdapter.getInstance().deleteSessionItemOld(jid,dd);
        }

    }

    /**
     * Blocks the caller for up to the packet reply timeout. Returns -1 when offline, not logged
     * in, or when no reply arrives. Returns the server error code on an error reply, and 1 on
     * success.
     */
    public int deleteSessionFromServer(String items) {
        if(conn==null||onlinestate==IndividualSetting.IndividualState.OFFLINE||conn.getUser() == null ){
            return -1;
        }else{
            SessionDeleteIQ sessionDeleteIQ = new SessionDeleteIQ();
            sessionDeleteIQ.setmSessionID(items);
            sessionDeleteIQ.setType(IQ.Type.SET);
            // The collector is created before sending so a fast reply cannot arrive before it
            // exists.
            PacketCollector collector = conn.createPacketCollector(new DeleteSessionFilter());
            conn.sendPacket(sessionDeleteIQ);
            // Wait up to a certain number of seconds for a reply.
            SessionDeleteIQ result = (SessionDeleteIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            // Cancelled whether or not a reply came, so the connection stops collecting for this
            // filter.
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
}
