package com.em.mobile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmConferenceinfoInterface;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmPresenceInterface;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class EmContactChatActivity extends EmActivity implements
        AdapterView.OnItemClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
        TextWatcher,View.OnClickListener,View.OnTouchListener,ChatListView.ChatListViewinterface,
        AbsListView.OnScrollListener, MyListView.ChatListViewinterface, EmGroupStateImpInterface,
        View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    private String source;
    private List<EmMessage> chatList;
    private int addmessage = 0;
    private int backtype;
    /**
     * Callbacks check this for null before touching screen state.
     */
    public static EmContactChatActivity instance = null;
    private EmChatAdapter newlistItemchatAdapter;
    String callType;
    int chatType;
    boolean meetingEnable;
    EmMainActivity.CHATITEM item;
    String jidss;
    String offline,pc_onling,mobile_online,sms_online,busy,off;
    EmMainActivity.UNIONITEM moderator;
    public EmVCardResultImpl impl;

    public EmChatResultImpl chatimpl;
    EmPresenceResultImpl presence;
    private String pic_ver;
    String name;

    public HashMap<String, EmVCard> mapTempVcard;

    /**
     * Seqids already added to chatList, used to drop repeats.
     */
    private HashMap<String,String> mNewMsgIds;

    /**
     * Static, so the flag is shared by every instance of this screen.
     */
    private static boolean hasUnRead = false;
    String TAG;
    //聊天显示时间间隔
    private long currentShowTime;
    private long nextShowTime;
    /**
     * Messages that get a time label, keyed by their arrival time in milliseconds as a string.
     */
    public HashMap<String,Object> showTime;

    /**
     * 是否有删除消息动作
     */
    public boolean isMessageDel = false;

    ArrayList<EmMainActivity.UNIONITEM> jidslist;

    Runnable runnable;

    public Handler uiHandler;

    class EmPresenceResultImpl extends EmPresenceInterface.Stub {


        @Override
        public void HandlePresenceChanged(EmPresence emPresence) {
            String from = emPresence.from;
            // Presence from a bare jid updates the status line. From a full jid, the resource is
            // stored and the update is handed off via message 4.
            int slashIndex = from.indexOf("/");
            if(slashIndex==-1){
                if(from.equals(jidss)){
                    final EmPresence presence = emPresence;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView chatstate = (TextView)findViewById(R.id.chatstate);
                            String status = presence.status==null?"":presence.status;
                            // Statuses not listed leave the label unchanged, and a null status is
                            // treated as empty.
                            if (status.equals("ONLINE")) {
                                chatstate.setText(getString(R.string.pc_onling));
                            }else if (status.equals("OFFLINE")) {
                                chatstate.setText(getString(R.string.offline));
                            }else if (status.equals("BUSY")) {
                                chatstate.setText(getString(R.string.busy));
                            }else if (status.equals("AWAY")) {
                                chatstate.setText(getString(R.string.off));
                            }else if (status.equals("MOBILE")) {
                                chatstate.setText(getString(R.string.mobile_online));
                            }else if (status.equals("SMSONLINE")) {
                                chatstate.setText(getString(R.string.sms_online));
                            }
                        }
                    });

                }
            }else{
                String jid = from.substring(0, slashIndex);
                if (jid.equals(jidss)) {
                    // source keeps the leading slash, e.g. "/mobile".
                    source = from.substring(slashIndex);
                    Message m = Message.obtain();
                    m.what = 4;
                    uiHandler.sendMessage(m);
                }
            }

        }

    }

    class EmChatResultImpl extends EmChatInterface.Stub {
        @Override
        public void HandleChatMessage(EmMessage emMessage) throws RemoteException {
            // A null instance means the screen is gone, so late callbacks are dropped.
            if(instance == null) {
                return;
            }

            // Any seqid already shown on this screen is ignored, so a redelivered message is not
            // added twice.
            if (mNewMsgIds.get(emMessage.getSeqId()) != null) {
                return;
            }

            // Filter by chat kind. Type 0 accepts msgtype 1 sent by or to this contact. Type 1
            // accepts msgtype 2 whose sender jid contains this jid. Type 5 accepts msgtype 5 whose
            // guid equals it. Other chat types go straight to the general check below.
            if (chatType == 0) {
                if (emMessage.msgtype != 1) {
                    return;
                }
                int fromSlashIndex = emMessage.getFrom().indexOf("/");
                String fromJid = fromSlashIndex != -1 ? emMessage.getFrom().substring(0,fromSlashIndex) : emMessage.getFrom();
                if (!jidss.equals(fromJid) && !emMessage.to.contains(jidss)) {
                    return;
                }
            } else if (chatType == 1) {
                if (emMessage.msgtype != 2) {
                    return;
                }
                int fromSlashIndex = emMessage.getFrom().indexOf("/");
                String fromJid = fromSlashIndex != -1 ? emMessage.getFrom().substring(0,fromSlashIndex) : emMessage.getFrom();
                if (!fromJid.contains(jidss)) {
                    return;
                }
            } else if (chatType == 5) {
                if (emMessage.msgtype != 5) {
                    return;
                }
                if(!jidss.equals(emMessage.getGuid())) {
                    return;
                }
            }
            // Drops messages that are neither from this jid nor carry a guid containing it. An
            // empty guid lets the message through.
            if (!emMessage.getFrom().contains(jidss) && !TextUtils.isEmpty(emMessage.getGuid())
                    && !emMessage.getGuid().contains(jidss)) {
                return;
            }

            String myJid = EmApplication.getInstance().getUserId_2();
            String from = emMessage.getFrom();
            String to = emMessage.getTo();
            int slashIndex = to.indexOf("/");
            if(slashIndex != -1) {
                to = to.substring(0, slashIndex);
            }

            // Only the part before the domain is kept, so the contains check matches the user's
            // messages from any resource.
            myJid = myJid.split("@263em.com")[0];
            String body = emMessage.getBody();
            body = EmChatContent.getChatContent(EmChatContent.convertXmlStr(body),false);
            hasUnRead = true;
            // For the user's own messages the row is filed under the recipient's bare jid, so it
            // lands in this conversation rather than under the user.
            if (from.contains(myJid)) {// 自己发的消息
                emMessage.setRoleType(0);
                from = to;

            } else {
                emMessage.setRoleType(1);
            }
            List<EmChatContent.EMCHATNODE> emChatNodes = EmChatContent
                    .getChatContent(EmChatContent.convertXmlStr(body));
            // Binder callbacks run off the UI thread, so chatList is only changed under its own
            // lock. HandleChatConfirm takes the same lock while marking failures.
            synchronized (chatList) {
                // A body can split into several nodes. Each becomes its own row sharing the
                // original seqid, guid and timestamp.
                for (int i = 0; i < emChatNodes.size(); i++) {
                    EmChatContent.EMCHATNODE emChatNode = emChatNodes.get(i);
                    EmMessage message = new EmMessage();
                    message.body = emChatNode.content;
                    message.setChatjid(from);
                    message.name = emMessage.getFromnick();
                    message.seqid = emMessage.seqid;
                    message.guid = emMessage.guid;
                    message.date = emMessage.date;
                    message.setRoleType(emMessage.getRoleType());
                    message.picserver = emMessage.picserver;
                    message.callType = emMessage.callType;
                    message.setAudioIsRead(emMessage.getAudioIsRead());
                    message.setPort(emMessage.getPort());
                    message.setFileLen(emMessage.getFileLen());
                    message.setFidString(emMessage.getFidString());
                    message.title = emMessage.getTitle();
                    message.setTimeMillisecond(emMessage.getTimeMillisecond());
                    message.isPic = emChatNode.ispic;
                    if (emMessage.hasButton > 0) {
                        List<EmCompanyAppButton> list = new ArrayList<EmCompanyAppButton>();
                        list = EmChatHistoryDbAdapter.getInstance().selectSaasAppButtonList(message.seqid);
                        if (list != null && list.size() > 0) {
                            message.emButtonList = list;
                        }
                    }
                    // The seqid is recorded here so the duplicate check at the top drops later
                    // copies.
                    mNewMsgIds.put(message.seqid, message.seqid);
                    chatList.add(message);
                }
                // With an empty list the base stays 0, so any positive arrival time qualifies.
                String showTimer = "0";
                if(chatList.size()>0){
                    EmMessage msgEntity = chatList.get(chatList.size()-1);
                    showTimer = msgEntity.getTimeMillisecond();
                }
                 currentShowTime = Long.parseLong(showTimer);
                String arriveTime = emMessage.getTimeMillisecond();
                 nextShowTime = Long.parseLong(arriveTime);
                // 5*60*1000 = 300000 ms. A time label is stored, keyed by the arrival millisecond
                // string, only when the arrival is at least five minutes after the compared time.
                // Both strings must be numeric or parseLong throws.
                if (currentShowTime + 5*60*1000 <= nextShowTime) {
                    currentShowTime = nextShowTime;
                    showTime.put(arriveTime,emMessage);
                }
                instance.addmessage++;
                // Adapter updates must run on the UI thread, and this Runnable executes after the
                // lock is released.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newlistItemchatAdapter.notifyDataSetChanged();
                        incomingMsg();
                    }
                });
            }
        }

        @Override
        public void HandleChatConfirm(String seqid, int confirmResult, String reason,
                                      String type) throws RemoteException {
            if(instance == null) {
                return;
            }

            // Only result 1 is treated as a failure. Other results change nothing.
            if(confirmResult == 1) {
                Log.d(TAG, "HandleChatFailed seqid:[" + seqid + "]");
                synchronized (chatList) {
                    for (EmMessage message : chatList) {
                        if (!TextUtils.isEmpty(seqid) && seqid.equals(message.seqid)) {
                            message.isFailed = 1;
                            if (chatType == 1 || chatType == 5) {
                                // 记录@消息信息
                                if(TextUtils.isEmpty(message.getAtInfo())) {
                                    EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(jidss, seqid, EmApplication.getInstance().getUserId_2(), message.getAtInfo(), message.getTimeMillisecond());
                                }
                            }
                            // Only the first row with this seqid is marked, although a split
                            // message shares one seqid across its rows.
                            break;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            newlistItemchatAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        }

        @Override
        public void HandleMessageWithdraw(int chatType, String tojid, String seqId,
                                          String userId) throws RemoteException {
            withdrawMsg(tojid,seqId);
        }
    }

    class EmRoamingMsgsResultImpl extends EmRoamingMsgsInterface.Stub {

        @Override
        public synchronized  void HandleRoamingMsgsResult(EmMessage message) {
            isMessageDel = false;
            // Only the runnable held in the field is cancelled. Each call queues its own refresh
            // 500 ms later.
            uiHandler.removeCallbacks(runnable);
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshContactChatList();
                    }
                },500);
        }

        @Override
        public void HandleOneRoamingMsgsResult(EmMessage emMessage)
                throws RemoteException {
            // Roaming messages already stored for this jid, seqid and chat type are skipped, so
            // history is not duplicated.
            boolean isSame = EmChatHistoryDbAdapter.getInstance().isSameMsgByType(jidss,emMessage.seqid,chatType);
            if(!isSame) {
                EmChatHistoryDbAdapter.getInstance().impl.HandleChatMessage(emMessage);
            }
        }
    }

    class EmMultChatResultImpl extends EmMultChatInterface.Stub {
        @Override
        public synchronized void memberStatus(String roomJid, String jid, boolean available, String role) {
            item = new EmMainActivity.CHATITEM();
            String[] sarray = jid.substring(jid.indexOf("/") + 1, jid.length())
                    .split("::");
            item.chatjid = sarray[1] + "@263em.com";
            item.name = sarray[0];
            item.c = Calendar.getInstance();
            // The last participant reported with role "moderator" is kept as moderator.
            if (role != null && role.equals("moderator")) {
                moderator = new EmMainActivity.UNIONITEM();
                moderator.role = role;
                moderator.nickname = sarray[0];
                moderator.jid = item.chatjid;
            }
            if (available) {
                item.promote = String.format("%s%s", item.name,getString(R.string.joinconference).toString());
                EmMainActivity.UNIONITEM unionitem = new EmMainActivity.UNIONITEM();
                unionitem.jid = item.chatjid;
                unionitem.nickname = sarray[0];
                unionitem.role = role;
            } else {
                item.promote = String.format("%s%s", item.name,getString(R.string.leaveconference).toString());
                Iterator<EmMainActivity.UNIONITEM> iterator = jidslist.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().jid.equals(item.chatjid)) {
                        break;
                    }
                }
            }

            Message m = Message.obtain();
            Bundle b = new Bundle();
            b.putString("promote", item.promote);
            // Message 3 carries the join or leave text under "promote" for the UI handler.
            m.what = 3;
            m.setData(b);
            uiHandler.sendMessage(m);
        }

    }

    class EmMeetingResultImpl extends EmMeetingInterface.Stub {
        @Override
        public void HandleMeetingResult(boolean meetingEnable) {
            EmContactChatActivity.this.meetingEnable = meetingEnable;
        }

        @Override
        public void handleUserPara(EmUserPara para) throws RemoteException {
        }
    }

    class EmVCardResultImpl implements EmVCardImpInterface {
        @Override
        public void handleVCardInfo(EmVCard emVCard, String jid) {
            if(emVCard == null) {
                return;
            }

            String userid = emVCard.userid;
            String name = emVCard.name;
            String email = emVCard.email;
            String unit = emVCard.unit;
            String desc = emVCard.desc;
            String voice = emVCard.voice;
            String cell = emVCard.cell;
            String title = emVCard.title;
            String pic_ver = emVCard.pic_ver;
            // Known roster entries are updated in place. Unknown users are parked in mapTempVcard
            // by userid.
            PersonInfo personInfo = EmMainActivity.mapRoster.get(userid);
            if(personInfo != null) {
                personInfo.setTelephone(emVCard.voice);
                personInfo.setMobile(cell);
                PersonInfo.EMVCARD vCard = personInfo.getVCard();
                if(vCard == null) {
                    vCard = new PersonInfo.EMVCARD();
                    personInfo.setVCard(vCard);
                }
                vCard.name = name;
                vCard.email = email;
                vCard.unit = unit;
                vCard.desc = desc;
                vCard.voice = voice;
                vCard.cell = cell;
                vCard.title = title;
                vCard.pic_ver = pic_ver;
            } else {
                mapTempVcard.put(userid, emVCard);
            }
            // The avatar cache for this contact is cleared whenever the activity's pic_ver is
            // empty or differs from the card's.
            if(TextUtils.isEmpty(EmContactChatActivity.this.pic_ver) || !EmContactChatActivity.this.pic_ver.equals(emVCard.pic_ver)) {
                EmContactChatActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageLoaderUtil.getInstance().clearCacheFile(ImageLoaderUtil.getInstance().getUrl(jidss));
                        if (newlistItemchatAdapter != null && newlistItemchatAdapter.getCount() > 0) {
                            newlistItemchatAdapter.notifyDataSetChanged();
                        }
                    }
                });
                Message msg = Message.obtain();
                msg.what = 0x111;
                EmSessionActivity.instance.uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Static, so it holds no reference to the activity and writes only EmMainActivity's statics.
     */
    static class EmConferenceinfoResultImpl extends EmConferenceinfoInterface.Stub {
        @Override
        public void HandleConferenceinfo(String result, String hostPasscode, String guestPasscode, String balance, String feature) throws RemoteException {
            // parseInt and parseDouble throw NumberFormatException on empty or non-numeric
            // strings, leaving the later fields unset.
            EmMainActivity.conferenceinfo_result = Integer.parseInt(result);
            EmMainActivity.conferenceinfo_hostPasscode = hostPasscode;
            EmMainActivity.conferenceinfo_guestPasscode = guestPasscode;
            EmMainActivity.conferenceinfo_balance = Double.parseDouble(balance);
            EmMainActivity.conferenceinfo_feature = feature;
            Log.d("HandleConferenceinfo", "result:[" + result + "]hostPasscode:[" + hostPasscode + "]guestPasscode:[" + guestPasscode + "]balance:[" + balance + "]feature:[" + feature + "]");
        }
    }

    class EmSessionResultImpl extends  EmSessionInterface.Stub{

        /**
         * The parameter jidss shadows the field, so the contact is read via
         * EmContactChatActivity.this.jidss.
         */
        @Override
        public void HandleSessionResult(String jidss, String fullusername,
                                        String email, String userid, String sessionkey, String resource) {
            String emailReceiver = EmContactChatActivity.this.jidss.split("@")[0].replace("#", "@");
            // backtype picks which conversation record message 294 refreshes. 1 means the person,
            // but only while not offline. 0 means none. 2 means the conference from the
            // "conferencejid" extra. 3 means "contextjid": a multi-chat if it has "@", otherwise a
            // group on the group domain.
            if (backtype == 1) {
                if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                        .ordinal()) {
                    Bundle b = new Bundle();
                    b.putString("jid", EmContactChatActivity.this.jidss);
                    b.putInt("chattype", EmMainActivity.RECORDTYPE.PERSON
                            .ordinal());
                    Message m = Message.obtain();
                    m.setData(b);
                    m.what = 294;
                    EmMainActivity.uiHandler.sendMessage(m);
                }
            } else if (backtype == 0) {
                // 此类型不通知会话列表
            } else if (backtype == 2) {
                String destjid = getIntent().getExtras().getString("conferencejid");
                Bundle b = new Bundle();
                b.putString("jid", destjid);
                b.putInt("chattype", EmMainActivity.RECORDTYPE.MULT
                        .ordinal());
                Message m = Message.obtain();
                m.setData(b);
                m.what = 294;
                EmMainActivity.uiHandler.sendMessage(m);
            } else if (backtype == 3) {
                String destjid = getIntent().getExtras().getString("contextjid");
                int index = destjid.indexOf("@");
                Bundle b = new Bundle();
                if (index != -1) {
                    b.putString("jid", destjid);
                    b.putInt("chattype", EmMainActivity.RECORDTYPE.MULT
                            .ordinal());
                } else {
                    b.putString("jid", destjid + "@group.263em.com");
                    b.putInt("chattype", EmMainActivity.RECORDTYPE.GROUP
                            .ordinal());
                }

                Message m = Message.obtain();
                m.setData(b);
                m.what = 294;
                EmMainActivity.uiHandler.sendMessage(m);
            }

            // Chat and presence listeners for this contact are removed before switching to the
            // main screen.
            try {
                EmNetManager.getInstance().removeUserChat(EmContactChatActivity.this.jidss,
                        chatimpl);
                EmNetManager.getInstance().removePresenceList(presence);
                if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                        .ordinal()) {

                    Bundle b = new Bundle();
                    b.putString("jid", EmContactChatActivity.this.jidss);
                    b.putInt("chattype", EmContactChatActivity.this.chatType);
                    Message m = Message.obtain();
                    m.setData(b);
                    m.what = 294;
                    EmMainActivity.uiHandler.sendMessage(m);
                }
            } catch (RemoteException e) {
            }
            // Only the base URL up to its first "&" is kept. Here jidss is the session's
            // parameter, not the contact.
            EmMainActivity.mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",
                    EmMainActivity.basemailUrl.split("&")[0],
                    jidss, sessionkey, resource, emailReceiver);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Opens the main screen on tab 3.
            bundle.putInt("tab", 3);
            intent.putExtras(bundle);
            intent.setClass(EmContactChatActivity.this, EmMainActivity.class);
            startActivity(intent);
        }
    }

}
