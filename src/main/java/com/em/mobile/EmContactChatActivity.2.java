package com.em.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmMessageSyncManager;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;
import java.util.List;

public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, TextWatcher, View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface, AbsListView.OnScrollListener, MyListView.ChatListViewinterface, EmGroupStateImpInterface, View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    String jidss;				//本房间jid
    String ownerJidString;		//用户自己的id
    int chatType;				//房间类型，点对点或群
    int pageId;
    private String source;
    public static EmContactChatActivity instance = null;
    public Handler uiHandler;
    private EmChatAdapter newlistItemchatAdapter;
    RelativeLayout rlExtendMenu;
    String name;
    int newMsg;
    String ownerName;
    private List<EmMessage> chatList;
    private TextView mNewMsgTip;
    private PhoneStatReceiver mPhoneStatReceiver;
    String TAG;
    String callType;
    boolean roamingFinished;
    EMDiscussResultImpl discussImpl;
    private EmConferenceinfoResultImpl mConferenceinfoResultImpl;
    private PermissionHelper permissionHelper;
    private EmMessageSyncManager.MessageSyncListener mMessageSyncListener;

    @Override
    public String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void requestPermissionsSuccess(int requestCode) {
        // Request codes: 1 records audio, 2 takes a photo, 3 picks an image; any other code
        // throws.
        switch (requestCode) {
            case 1:
                startRecording();
                break;
            case 2:
                onTakePhoto();
                break;
            case 3:
                onGetImage();
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + requestCode);
        }
    }

    @Override
    public void requestPermissionsFail(int requestCode) {
        permissionHelper.onPermissionsFail(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.requestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    class EmMeetingResultImpl extends EmMeetingInterface.Stub {

        @Override
        public void handleUserPara(EmUserPara p) throws RemoteException {

        }

        @Override
        public void HandleMeetingResult(boolean result) {
            meetingEnable = result;

        }
    }

    @Override
    public void handleSessionResult(String user, String callType, String selectedUrl, String result, String sessionKey, String bindID) {
        // While offline nothing is sent and no browser is opened.
        if (EmApplication.instance.getOnlineState() == (IndividualSetting.IndividualState.OFFLINE).ordinal()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("jid", jidss);
        bundle.putInt("chattype", (EmMainActivity.RECORDTYPE.PERSON).ordinal());

        // Message 294 tells the main activity about this room, and the record is always tagged as
        // PERSON whatever chatType is.
        Message mes = Message.obtain();
        mes.setData(bundle);
        mes.what = 294;

       EmMainActivity.uiHandler.sendMessage(mes);

        // Keeps only the base URL up to its first '&' and makes sure it has a '?'. For example
        // "h/p?a=1&b=2" becomes "h/p?a=1", and "h/p" becomes "h/p?", before "&user=..." is
        // appended.
        String cutString[] = EmMainActivity.basemailUrl.split("&");
        if (null != cutString[0]) {
            if (!cutString[0].contains("?"))
                cutString[0] = cutString[0] + "?";
        }
        String toEmail;
        // A chatType of 0 sends to the contact's vCard email; any other type sends to all
        // discussion members, joined by commas.
        if (chatType == 0) {
            PersonInfo cd = EmMainActivity.mapRoster.get(jidss);
            toEmail = cd.getVCard().email;
        } else
            toEmail = getGroupMailAddress();

     EmMainActivity.mailUrl = String.format("%s&user=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s", cutString[0], user, sessionKey, bindID, toEmail);
        Intent i = new Intent();
        Bundle bundle_1 = new Bundle();
        if (!TextUtils.isEmpty(EmMainActivity.mailUrl) && !EmMainActivity.mailUrl.contains("emtype=android")) {
            if (!TextUtils.isEmpty(EmMainActivity.mailUrl) && !EmMainActivity.mailUrl.contains("?")) {
                EmMainActivity.mailUrl = EmMainActivity.mailUrl + "?emtype=android";
            } else {
                EmMainActivity.mailUrl = EmMainActivity.mailUrl + "&emtype=android";
            }
        }
        // The caller's selectedUrl is used only when both result and selectedUrl are non-null;
        // otherwise the mail URL built above is opened.
        if (result != null && selectedUrl != null)
            bundle_1.putString("url", selectedUrl);
        else
            bundle_1.putString("url", EmMainActivity.mailUrl);
        bundle_1.putString("title",  getString(R.string.domail));

        i.putExtras(bundle_1);
        i.setClass(EmContactChatActivity.this, EmSelfBrowserActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    private String getGroupMailAddress() {
        List<EMDiscuss.Member> list = EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid(jidss);
        String toEmail = "";

        for (int i = 0; i < list.size(); i++) {
            toEmail += list.get(i).getJid().split("@")[0].replace("#", "@") + ",";
        }
        // An empty member list returns "" here, because trimming one character from an empty
        // string would throw.
        if (toEmail.isEmpty()) {
            return toEmail;
        }
        // Drops the trailing comma, so "x@y,z@w," becomes "x@y,z@w".
        CharSequence name = toEmail.subSequence(0, toEmail.length() - 1);
        return name.toString();
    }

    private void withdrawMsg(String jid, String seqId) {
        // Ignores withdrawals that are incomplete or whose jid does not contain this room's jid.
        if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(seqId) || !jid.contains(jidss)) {
            return;
        }
        synchronized (chatList) {
            int last = chatList.size() - 1;
            // Searches from the newest message and stops at the first matching seqId.
            for (int i = last; i >= 0; i--) {
                EmMessage msg = chatList.get(i);
                if (!seqId.equals(msg.getSeqId())) {
                    continue;
                }
                // 用撤回提示替换原消息
                EmMessage withdrawn = new EmMessage();
                withdrawn.seqid = msg.seqid;
                withdrawn.from = msg.from;
                withdrawn.fromnick = msg.fromnick;
                withdrawn.to = msg.to;
                withdrawn.body = getResources().getString(R.string.with_draw_msg);
                withdrawn.setRoleType(msg.getRoleType());
                withdrawn.setChatjid(msg.getChatjid());
                withdrawn.name = msg.name;
                withdrawn.setTimeMillisecond(msg.getTimeMillisecond());
                // Replacing the message at the same index keeps list order and positions. The copy
                // keeps seqid, sender and time, so later lookups and sorting still match.
                chatList.remove(i);
                chatList.add(i, withdrawn);
                // The adapter is refreshed through runOnUiThread so this method can be called from
                // any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newlistItemchatAdapter.notifyDataSetChanged();
                    }
                });
                // 撤回的是最后一条消息时，同步更新会话列表
                if (i == last) {
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", jidss);
                    bundle.putString("chatjid", msg.getChatjid());
                    bundle.putString("content", getString(R.string.with_draw_msg));
                    bundle.putString("calltype", "");
                    Message mes = Message.obtain();
                    mes.setData(bundle);
                    mes.what = 263;
                    EmSessionActivity.instance.uiHandler.sendMessage(mes);
                }
                break;
            }
        }
    }

    private void incomingMsg() {
        if ("yunapp".equals(callType)) {
            return;
        }
        // Nothing is counted when the last row is already visible. Counting also does not start
        // while the app is in the background, but once the tip is showing it keeps counting.
        if ((lvchat.getLastVisiblePosition() == chatList.size() - 1) || (mNewMsgTip.getVisibility() != View.VISIBLE && !EmMainActivity.isAppOnForeground())) {
            return;
        }

        ++newMsg;
        // The label stops at "99+" while newMsg keeps growing.
        mNewMsgTip.setText(newMsg > 99 ? "99+" : String.valueOf(newMsg));
        // The click listener is attached only when the tip first appears.
        if (mNewMsgTip.getVisibility() != View.VISIBLE) {
            mNewMsgTip.setVisibility(View.VISIBLE);
            mNewMsgTip.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // Scrolls to the newest message over 200 ms and hides the tip.
                    lvchat.smoothScrollToPositionFromTop(chatList.size() - 1, 0, 200);
                    hideNewMsgTip();
                }
            });
        }

    }

    public void hideNewMsgTip() {
        // The counter resets at once, but the view becomes GONE only after the 200 ms fade ends.
        newMsg = 0;
        if (mNewMsgTip.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mNewMsgTip.setVisibility(View.GONE);
                }
            });
            mNewMsgTip.startAnimation(animation);
        }
    }

    public String getJid() {
        return jidss;
    }

    @Override
    public void ListViewOnSizeChanged(int w, int h, int oldw, int oldh) {
        if (chatList != null) {
            // After a size change, such as the keyboard opening, the list jumps back to the newest
            // message.
            lvchat.setSelection(chatList.size() - 1);
        }
    }

    MyListView lvchat;

    String selectContactNumber;
    String mobile , studio_camera , conference , pc_onling , off, busy, offline, mobile_online, sms_online, message263,
    common_msg, yun_live, common_call, msg_too_long, msg_select;

    private void initString(){
        selectContactNumber = getResources().getString(R.string.select_contact_number);
        mobile = getResources().getString(R.string.mobile);
        studio_camera = getResources().getString(R.string.studio_camera);
        conference = getResources().getString(R.string.conference);
        pc_onling = getResources().getString(R.string.pc_onling);
        off = getResources().getString(R.string.off);
        busy = getResources().getString(R.string.busy);
        offline = getResources().getString(R.string.offline);
        mobile_online = getResources().getString(R.string.mobile_online);
        sms_online = getResources().getString(R.string.sms_online);
        message263 = getResources().getString(R.string.message263);
        common_msg = getResources().getString(R.string.common_msg);
        yun_live = getResources().getString(R.string.yun_live);
        common_call = getResources().getString(R.string.common_call);
        msg_too_long = getResources().getString(R.string.msg_too_long);
        msg_select = getResources().getString(R.string.msg_select);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "EmContactChatActivity onCreate");
        // Without a live main activity this screen cannot work, so it hands off to
        // EmMobileActivity and finishes before any setup.
        if (EmMainActivity.instance == null) {
            Intent intent = new Intent();
            intent.setClass(this, EmMobileActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        source = null;
        instance = this;
        roamingFinished = false;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contactchat);
        ownerJidString = EmApplication.getInstance().getUserId_2();

        PersonInfo cd = EmMainActivity.mapRoster.get(ownerJidString);
        if (cd != null) {
            ownerName = EmMainActivity.mapRoster.get(ownerJidString).getName();
        }

        initString();
        initInterface();
        // The strings and service interfaces must be set up before init reads the intent.
        init(getIntent());

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mPhoneStatReceiver = new PhoneStatReceiver();
        registerReceiver(mPhoneStatReceiver, filter);

        EmMessageSyncManager.getInstance().registerSyncMessageListener(mMessageSyncListener);
        Log.d(TAG, "EmContactChatActivity onCreate finish");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String jid = null;
        if (intent.getExtras() != null)
            jid = intent.getExtras().getString("jid");

        // Only a different, non-null jid reloads the screen: paging restarts at 1 and the old
        // messages are cleared before init.
        if (jid != null && !jid.equals(jidss)) {
            pageId = 1;
            chatList.clear();
            newlistItemchatAdapter.notifyDataSetChanged();
            init(intent);
            initExtenceMenu();
            rlExtendMenu.setVisibility(View.GONE);
        }
    }


    public class PhoneStatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // 如果是去电（拨出）
            } else {
                // 非去电即来电

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Only a ringing call cancels the adapter's current action; outgoing calls are
                // ignored.
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING://收到电话了 响了
                        if (newlistItemchatAdapter != null) {
                            newlistItemchatAdapter.cancel();
                        }
                        break;
                }
            }
        }
    }

    private void initInterface() {
        try {
            // If one registration throws RemoteException, the remaining ones are skipped and the
            // error is only logged.
            EmNetManager.getInstance().getMeetingEnableAsyn(new EmMeetingResultImpl());
            EmDiscussManager.getInstance().registerInterface(discussImpl);
            EmNetManager.getInstance().addConferenceinfoInterface(mConferenceinfoResultImpl);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public static EmContactChatActivity getInstance() {
        return instance;
    }

}
