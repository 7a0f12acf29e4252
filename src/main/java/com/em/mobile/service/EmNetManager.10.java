package com.em.mobile.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileActivity;
import com.em.mobile.aidl.EmCreateDiscussItem;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.packet.EmDropGroup;
import com.em.mobile.packet.EmFriends;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSipRegistrationInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.service.aidl.EmUserInterface;
import com.em.mobile.service.aidl.INetService;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmConfirm;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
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
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.packet.VCard;

public class EmNetManager implements ConnectionListener, Roster.LoginConflict, InvitationListener,
        RosterListener, VCard.GetVCardInfoInterface, MessageListener, ChatManagerListener, PacketListener {
    private static final String TAG = EmNetManager.class.getSimpleName();

    private static XMPPConnection conn;

    /**
     * Static and keyed by message id, so entries are shared by every instance and a repeated id
     * replaces the earlier record.
     */
    static HashMap<String, Object> sendConfirm = new HashMap<String, Object>();
    List<String> confirmList = new ArrayList<String>();

    public static EmNetManager instance;
    public static Context context;
    /**
     * Keepalive period in milliseconds (200 s). It is read when the alarm is set, so a change
     * takes effect on the next setKeepAliveAlarmpi.
     */
    public static int PING_INTERNAL_TIME = 200 * 1000;

    PendingIntent alarmpi;

    public ArrayList<EmSmsChatInterface> SmsChatInterfaceList = new ArrayList<EmSmsChatInterface>();
    EmUserInterface defaultUserInterface;

    EmSipRegistrationInterface sipRegistrationInterface;

    String username;

    String realname;

    public String authid;
    public String pwd95040;
    EmSmsChatInterface defaultSmsChatInterface;

    HashMap<String, CHATINFO> mapChatinfos = new HashMap<String, CHATINFO>();
    /**
     * Volatile because the send methods check it from whatever thread calls them. Every network
     * operation is skipped while it is OFFLINE.
     */
    volatile IndividualSetting.IndividualState onlinestate = IndividualSetting.IndividualState.OFFLINE;

    /**
     * Creates the singleton on first call. The stored context is replaced on every call, so the
     * alarm methods use the most recent caller's context.
     */
    public static synchronized EmNetManager getRealInstance(Context c) {
        if (instance == null) {
            instance = new EmNetManager();
        }
        context = c;
        return instance;
    }

    public String getAuthid() {
        return authid;
    }

    public String getPwd95040() {
        return pwd95040;
    }

    /**
     * Returns null for a non-200 reply, an empty body, a face value other than 0 or 1, or any
     * exception. Face 1 decodes the bytes directly and face 0 uses the reordered layout read by
     * decode.
     */
    public static Bitmap downloadPic(String url, String pic_id, String suid, String duid, int face) {

        HttpClient client = new DefaultHttpClient();
        // The connect and read timeouts are each 60 s, so this call can block its thread for that
        // long at each stage.
        client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 60 * 1000);
        client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 60 * 1000);

        List<NameValuePair> list = new LinkedList<NameValuePair>();
        list.add(new BasicNameValuePair("picname", pic_id));
        list.add(new BasicNameValuePair("uploader", suid));
        list.add(new BasicNameValuePair("downloader", duid));
        list.add(new BasicNameValuePair("type", String.valueOf(face)));
        // Parameters are URL-encoded as UTF-8 and appended with '?', so url must not already carry
        // a query string.
        String queryString = URLEncodedUtils.format(list, "UTF-8");
        url = url + "?" + queryString;
        Log.d(TAG, "requestUrl=" + url);
        HttpResponse response;
        Bitmap bitmap = null;
        try {
            HttpGet get = new HttpGet(url);
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inStream = response.getEntity().getContent();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len;
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }
                if (outStream.toByteArray().length > 0) {
                    byte[] data = outStream.toByteArray();
                    Log.d(TAG, "type=" + face);
                    if (1 == face) {
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } else if (face == 0) {
                        bitmap = decode(data, pic_id);
                    }
                }
                outStream.close();
                inStream.close();
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;

    }

    public static Bitmap decode(byte[] data, String picName) {
        // Layout: 5-byte length header, body, 10-byte '#'-padded trailer;
        // the header gives the size of the block stored just before the trailer,
        // which belongs at the start of the image.
        if (data == null || data.length < 5 + 10) {
            return null;
        }
        int length = data.length;
        byte[] header = new byte[5];
        System.arraycopy(data, 0, header, 0, 5);
        int tailLen = getIntFromByte(header);
        byte[] trailer = new byte[10];
        int trailerStart = length - 10;
        System.arraycopy(data, trailerStart, trailer, 0, 10);
        StringBuffer tag = new StringBuffer();
        for (int i = 0; i <= 9; i++) {
            if (trailer[i] != '#') {
                tag.append((char) trailer[i]);
            }
        }
        // Worked example: with 100 bytes and header "00020", tailLen is 20 and imageLen is 85.
        // Bytes 70 to 89 (the block just before the trailer at 90) become image bytes 0 to 19.
        // Body bytes 5 to 69 follow as image bytes 20 to 84.
        int imageLen = length - 5 - 10;
        // Rejecting tailLen outside 0..imageLen keeps both arraycopy calls in bounds. A larger
        // value would start the first copy before the body.
        if (tailLen < 0 || tailLen > imageLen) {
            return null;
        }
        byte[] image = new byte[imageLen];
        System.arraycopy(data, trailerStart - tailLen, image, 0, tailLen);
        System.arraycopy(data, 5, image, tailLen, imageLen - tailLen);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, imageLen);
        System.gc();
        return bitmap;
    }

    /**
     * Parses the bytes as decimal text in the platform charset. An empty array, non-digits or
     * padding spaces all yield 0, so decode then takes the body in stored order.
     */
    public static int getIntFromByte(byte[] bytedata) {
        if (bytedata.length > 0) {
            String b = new String(bytedata);
            try {
                return Integer.parseInt(b);
            } catch (Exception e) {
                // 返回0
            }
        }
        return 0;
    }

    /**
     * Cancels any earlier alarm first so only one repeating keepalive exists. The first broadcast
     * fires at once, then every PING_INTERNAL_TIME ms, waking the device if needed.
     */
    void setKeepAliveAlarmpi() {
        Log.d("synchronized void Login()", "11.5.1.1");
        cancelAliveAlarmpi();
        Log.d("synchronized void Login()", "11.5.1.7");
        Intent intent = new Intent("net-keepalive", null, context, EmPingManager.class);
        alarmpi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), PING_INTERNAL_TIME, alarmpi);
        Log.d("synchronized void Login()", "11.5.1.8");
    }

    void cancelAliveAlarmpi() {
        Log.d("synchronized void Login()", "11.5.1.2");
        if (alarmpi != null) {
            Log.d("synchronized void Login()", "11.5.1.3");
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmpi);
            // Clearing the field makes a second cancel a no-op and lets setKeepAliveAlarmpi start
            // fresh.
            alarmpi = null;
        }
        Log.d("synchronized void Login()", "11.5.1.5");
    }

    public void setRealName(String name) {
        if (!TextUtils.isEmpty(name)) {
            username = name;
            realname = username;

            if (conn != null) {
                name = username.replace('@', '#');
                name += "@imhost.example";
                conn.setUser(name);
            }

            // With no connection the application receives the name unchanged, without the '#'
            // rewrite or domain.
            if (EmApplication.instance != null) {
                EmApplication.instance.setUserJid(name);
            }
        }
    }

    /**
     * A null or empty jid is passed on as is. Nothing happens when no default user interface is
     * set.
     */
    public void setCurrentUserType(int type, String jid) {
        if (defaultUserInterface != null) {
            try {
                if (!TextUtils.isEmpty(jid)) {
                    jid = jid.replace('@', '#');
                    jid += "@imhost.example";
                }
                defaultUserInterface.HandleUserType(type, jid);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public String getRealname() {
        return realname;
    }

    /**
     * Rebuilds the list from scratch, so afterwards it holds only the default interface and the
     * database adapter's one.
     */
    public void removeSmsChatInterface(EmSmsChatInterface chatinterface) {
        SmsChatInterfaceList.clear();
        addSmsChatInterface(defaultSmsChatInterface);
        addSmsChatInterface(EmServiceDbAdapter.getInstance().smsimpl);
    }

    public boolean sendCallMessageToPeer(String jid, String msgid,
                                         EmChatInterface chatinterface, String callState, String callDuration) throws RemoteException {
        // Both an online state and a live connection are required. Otherwise false is returned and
        // nothing is tracked.
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;

            CHATINFO chatinfo = mapChatinfos.get(jid);

            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }
            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(msgid);
            imessage.setBody(" ");
            imessage.setCallState(callState);
            imessage.setCallDuration(callDuration);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.call);
            // Call messages are only listed in confirmList. No EmConfirm record or confirm thread
            // is created for them.
            confirmList.add(msgid);
            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            MobclickAgent.onEvent(EmMainActivity.instance, "send_call_message");
            return true;
        } else {
            return false;
        }
    }

    public void setEmSipRegistrationInterface(EmSipRegistrationInterface impl) {
        sipRegistrationInterface = impl;
    }

    /**
     * State 1 is written to the history row first, then every listener on that chat gets the same
     * state. With no cached chat for jid, only the database changes.
     */
    public void markMessageSendFailed(int id, String seqId, String jid) {
        EmServiceDbAdapter.getInstance().upDataChatHistoryByseqId(seqId, 1, null, id);
        if (mapChatinfos.get(jid) != null) {
            // One failing listener is logged and skipped, so the others are still notified.
            for (EmChatInterface mChatInterface : mapChatinfos.get(jid).ChatInterfaceList) {
                try {
                    mChatInterface.HandleChatConfirm(seqId, 1, null, jid);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean sendAudioMessageToPeer(String jid, String thumbnail,
                                          String file_domain, int file_port, String file_size, String file_id,
                                          String messageid, EmChatInterface chatinterface, int file_type,
                                          int audioLength) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;

            CHATINFO chatinfo = mapChatinfos.get(jid);

            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }

            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.reSend = file_type;
            // The confirmation record is stored under the message id before sending, so it exists
            // by the time ConfirmThread runs. reSend holds the caller's file_type.
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            // The confirm thread starts only after a successful send.
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_audio");
            return true;
        } else {
            return false;
        }
    }

    public boolean sendAudioMessageToGroup(String jid, String thumbnail,
                                           String file_domain, int file_port, String file_size, String file_id,
                                           String messageid, EmChatInterface chatinterface, int file_type,
                                           int audioLength, String resource) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;
            // Group chats are cached under the full group address, not the bare id passed in.
            // emconf.jid still keeps the bare id.
            String groupJid = jid + "@group.imhost.example";
            CHATINFO chatinfo = mapChatinfos.get(groupJid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(groupJid, chatinterface);
            }
            String[] array = getUserJid().split("@");
            imessage = new org.jivesoftware.smack.packet.Message(groupJid,
                    org.jivesoftware.smack.packet.Message.Type.groupchat);
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setFrom(String.format("%s/%s::%s", groupJid, resource, array[0]));
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.reSend = file_type;
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_audio");
            return true;
        } else {
            return false;
        }
    }

    public boolean sendAudioMessageToDiscuss(String gid, String thumbnail,
                                             String file_domain, int file_port, String file_size, String file_id,
                                             String messageid, EmChatInterface chatinterface, int file_type,
                                             int audioLength) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            org.jivesoftware.smack.packet.Message imessage = null;
            String jid = "imhost.example";

            // The cache is looked up by gid, but a new chat is opened to the bare domain. The
            // discussion itself is named by setGuid, not by the recipient.
            CHATINFO chatinfo = mapChatinfos.get(gid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }

            imessage = new org.jivesoftware.smack.packet.Message();
            imessage.setSeqId(messageid);
            imessage.setBody(thumbnail);
            imessage.setFrom(getUserJid());
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.discussion);
            imessage.setGuid(gid);
            imessage.setFiledomain(file_domain);
            imessage.setFileid(file_id);
            imessage.setFileport(file_port);
            imessage.setFilesize(file_size);
            imessage.setAudio_length(audioLength);
            imessage.setFiletype("amr");
            imessage.setFileversion("1");

            EmConfirm emconf = new EmConfirm(chatinfo, imessage);
            emconf.jid = jid;
            emconf.gid = gid;
            emconf.reSend = file_type;
            sendConfirm.put(messageid, emconf);

            try {
                chatinfo.chat.sendMessage(imessage);

            } catch (XMPPException e) {
                return false;
            }
            ConfirmThread confirmThread = new ConfirmThread(messageid);
            Thread thread = new Thread(confirmThread);
            thread.start();
            MobclickAgent.onEvent(EmMainActivity.instance, "send_picture");
            return true;
        } else {
            return false;
        }
    }

    public void setDiscussTopic(String guid, String topic) {
        EMDiscuss dis = new EMDiscuss(conn, guid, EMDiscuss.DiscussInfoType.TOPIC);
        dis.setTopic(topic);
        conn.sendPacket(dis);
    }

    public boolean inviteDiscussMember(EmCreateDiscussItem disItem) {
        EMDiscuss dis = new EMDiscuss(conn, disItem.guid, EMDiscuss.DiscussInfoType.INVITE);
        dis.setCreateMemberJidList(disItem.memberList);
        conn.sendPacket(dis);
        // Waits up to 30 s on the calling thread. A timeout (null) or an ERROR reply both give
        // false.
        PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(dis.getPacketID
                ()));
        IQ iq = (IQ) mCollector.nextResult(30000L);
        // Cancelling removes the collector from the connection so it stops gathering packets.
        mCollector.cancel();
        if (iq == null) {
            return false;
        } else if (iq.getType() == IQ.Type.ERROR) {
            return false;
        } else {
            return true;
        }
    }

    public void dropGroup(String groupId, String groupName, String nick) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmDropGroup drop = new EmDropGroup(conn, groupId, groupName, nick);
            conn.sendPacket(drop);
        }
    }

    /**
     * 一键拆分
     */

    public boolean splitUp(String jid, String group, String toSub) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.splitUp(jid, group, toSub);
            // The collector is registered before sendPacket so a reply arriving at once is not
            // missed. The wait is at most 5 s.
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            IQ iq = (IQ) mCollector.nextResult(5000);
            mCollector.cancel();
            if (iq == null) {
                return false;
            } else if (iq.getType() == IQ.Type.ERROR) {
                return false;
            }
        }
        // When offline or with no connection nothing is sent and true is still returned.
        return true;
    }

    public boolean sendSubscribeReq(String to, String type) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.sendSubscribeReq(to, type);
            PacketTypeFilter pt = new PacketTypeFilter(Presence.class);
            PacketCollector mCollector = conn.createPacketCollector(pt);
            conn.sendPacket(fn);
            // This collector matches every Presence, not just the reply to this packet. The first
            // presence of any kind within 10 s decides the result.
            Presence pe = (Presence) mCollector.nextResult(10 * 1000);
            mCollector.cancel();
            if (pe == null)
                return false;
            else if (pe.getType() == Presence.Type.error) {
                return false;
            }
        }
        return true;
    }

    public boolean sendFriendConfirmReq(String to) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.sendFriendConfirmReq(to);
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            Presence pe = (Presence) mCollector.nextResult(10 * 1000);
            mCollector.cancel();
            if (pe == null)
                return false;
            else if (pe.getType() == Presence.Type.error) {
                return false;

            }
        }
        return true;
    }

    public boolean delFriendReq(String jid) {

        // The roster item is read before the delete request so its groups can be rewritten
        // afterwards.
        RosterPacket.Item sitem = EmServiceDbAdapter.getInstance()
                .getRosterItem(jid);
        String mJid1 = EmNetManager.getNetManagerInstance().getUserJid();
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            EmFriends fn = new EmFriends();
            fn.delFriendReq(jid);
            PacketCollector mCollector = conn.createPacketCollector(new PacketIDFilter(fn
                    .getPacketID()));
            conn.sendPacket(fn);
            IQ iq = (IQ) mCollector.nextResult(5000);
            mCollector.cancel();
            if (iq == null) {
                return false;
            } else if (iq.getType() == IQ.Type.ERROR) {
                return false;
            } else {
                if (sitem != null) {
                    List<String> list = new ArrayList<String>();
                    String sub_group = "";
                    // Rebuilds the groups as a '|'-joined string with a trailing '|', leaving out
                    // the reserved frequent-contact group. For example, ["A", "Frequent Contact
                    // List(Reserve)", "B"] gives "A|B|".
                    for (String mgroup : sitem.getGroupNames()) {
                        if (mgroup.contains("Frequent Contact List(Reserve)")) {
                            continue;
                        }
                        list.add(mgroup);
                        if (sub_group == null) {
                            sub_group = mgroup + "|";
                        } else {
                            sub_group += mgroup + "|";
                        }
                    }// 更改好友的groups
                    EmServiceDbAdapter.getInstance().addRosterItem(mJid1, sitem.getUser(),
                            sitem.getName(), sitem.getMobile(), sitem.getTelephone(), sitem.getItemTop(), sub_group,
                            sitem.getAsk(), sitem.getSubscription(), false);
                }
            }
        }
        return true;
    }

    /**
     * No confirmation record is kept, so the result only reflects whether the send call threw.
     */
    public boolean sendAddFriendMessage(String to, String message,
                                        String messageId, EmChatInterface chatinterface, String fromnick, String comment,
                                        String to_ddp, String to_name, String to_nick) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            CHATINFO chatinfo = mapChatinfos.get(to);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(to, chatinterface);
            }
            org.jivesoftware.smack.packet.Message imessage = null;
            imessage = new org.jivesoftware.smack.packet.Message();
            // The sender is always the fixed friend address, whatever the current user is.
            imessage.setFrom("friend@imhost.example");
            imessage.setInviteJid(to_ddp);
            imessage.setSeqId(messageId);
            imessage.setBody(message);
            imessage.setComment(EmChatContent.convertStrXml(comment));
            imessage.setInviteName(to_name);
            imessage.setInviteStatus(to_nick);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.friend);
            imessage.setFromnick(fromnick);

            try {
                chatinfo.chat.sendMessage(imessage);
                return true;
            } catch (XMPPException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The caller's fromJid replaces the usual sender, and no confirmation record is kept.
     */
    public boolean sendMessageToPeerWithFromJid(String jid, String message,
                                                String messageId, EmChatInterface chatinterface, int messageType, String fromJid) {
        if (this.onlinestate != IndividualSetting.IndividualState.OFFLINE && conn != null) {
            CHATINFO chatinfo = mapChatinfos.get(jid);
            if (chatinfo == null) {
                chatinfo = this.createUserChat(jid, chatinterface);
            }
            org.jivesoftware.smack.packet.Message imessage = null;
            imessage = new org.jivesoftware.smack.packet.Message();

            imessage.setFrom(fromJid);
            imessage.setSeqId(messageId);
            imessage.setBody(message);
            imessage.setType(org.jivesoftware.smack.packet.Message.Type.chat);

            try {
                chatinfo.chat.sendMessage(imessage);
                return true;
            } catch (XMPPException e) {
                return false;
            }
        }
        return false;
    }

    public void setDefaultUserInterface(EmUserInterface impl) throws RemoteException {
        defaultUserInterface = impl;
    }

    static INetService netService;

    /**
     * Binds only while no service is held. When one is already held, the UI handler is told
     * directly instead of binding again.
     */
    public static void createNetService(Context context) {
        Log.d(TAG, "NetManager createNetService");
        if (netService == null) {
            Log.d(TAG, "netService is null");
            Intent mservice = new Intent(context, EmMobileService.class);
            context.bindService(mservice, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {// 已经有网络服务
            if (EmMobileActivity.instance != null) {
                Message msg = new Message();
                msg.what = 327;
                EmMobileActivity.instance.uiHandler.sendMessage(msg);
            } else if (EmMainActivity.instance != null) {

            }
        }
    }

    /**
     * Returns the static field, which stays null until a connected service is stored in it.
     */
    public static synchronized INetService getInstance(Context context) {

        return netService;
    }


    /**
     * One cached chat per peer key. ChatInterfaceList holds the listeners told about send results.
     */
    public class CHATINFO {
        Chat chat;
        EmChatInterface chatinterface;
        ArrayList<EmChatInterface> ChatInterfaceList = new ArrayList<EmChatInterface>();
    }
}
