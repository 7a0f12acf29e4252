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
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.file.FileManager;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmMessageSyncManager;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmDraft;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.MyListView;
import com.em.mobile.widget.SoundView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
        TextWatcher, View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface,
        AbsListView.OnScrollListener, MyListView.ChatListViewinterface, EmGroupStateImpInterface,
        View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    String TAG;
    public static EmContactChatActivity instance;
    private static boolean hasUnRead = false;
    public Handler uiHandler;
    private ImageButton mBtnReturn;

    private Button mBtnSend;

    private EditText mEditerChat;

    private EditText mEditerSms;

    EmMainActivity.CHATITEM item;

    MyListView lvchat;
    String jidss;

    int chatType;
    String who;
    String name;
    String ownerJidString;
    TextView tv;

    private String emailAddress;

    private String pic_ver;
    private EmChatAdapter newlistItemchatAdapter;

    public EmVCardResultImpl impl;

    EmPresenceResultImpl presence;

    private EMGroupResultImpl mGroupResultImpl;

    public EmChatResultImpl chatimpl;
    private int unreadCount;
    private TextView mNewMsgTip;

    private ImageButton mBtnFace;

    /**
     * 点击叉号取消表情键盘
     */
    private ImageButton mBtnCloceFace;

    String callType;

    RelativeLayout  layoutFaceMenu;

    private SoundView mSoundView;

    RelativeLayout rlExtendMenu;
    private ImageButton mBtnExtence;
    private ImageView mBtnVoice;
    private int backtype;
    private List<EmMessage> chatList;
    private List<AtMsgInfo> mAtMsgInfos;
    String offline,
            sms_online,
            mobile_online,
            busy,
            off,
            pc_onling;
    long endTime;
    private PhoneStatReceiver mPhoneStatReceiver;
    private File catchDir;

    private HashMap<String, String> mNewMsgIds;
    private EmMessageSyncManager.MessageSyncListener mMessageSyncListener;
    MyListView.OnRefreshListener dropDownListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lvchat != null) {
            lvchat.setAdapter(null);
        }
        if (mSoundView != null) {
            mSoundView.destory();
        }
        if (mNewMsgIds != null) {
            mNewMsgIds.clear();
        }
        instance = null;
        if (!TextUtils.isEmpty(ownerJidString) && EmNetManager.getInstance() != null) {
            try {
                EmNetManager.getInstance().removeUserChat(ownerJidString, chatimpl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            unregisterReceiver(mPhoneStatReceiver);
            mPhoneStatReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopCleanTimer();

        // 离开聊天界面后 将未读清除
        if (chatList != null && chatList.size() > 1) {
            String timeMillisecond = chatList.get(chatList.size() - 1).getTimeMillisecond();
            if (TextUtils.isEmpty(timeMillisecond)) {
                timeMillisecond = System.currentTimeMillis() + "";
            }
            if (hasUnRead && !TextUtils.isEmpty(timeMillisecond)) {
                try {
                    hasUnRead = false;
                    EmNetManager.getInstance().sessionCleanBySessionId(jidss, timeMillisecond);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
        EmMessageSyncManager.getInstance().removeSyncMessageListener(mMessageSyncListener);//消息同步
        EmVCardManager.getInstance().removeInterface(impl);
        EmChatManager.getInstance().registerInterface(chatimpl);
        EmSessionManager.getInstance().unRgisterAll();
    }

    /**
     * 聊天列表初始化
     */
    private void init(Intent intent) {
        layoutFaceMenu = (RelativeLayout) findViewById(R.id.contactfacemenu);
        Bundle b = intent.getExtras();
        Boolean bsmsmode = false;
        if (b != null) {
            jidss = b.getString("jid");
            chatType = b.getInt("type");
            who = b.getString("who");
            name = b.getString("name");
            callType = b.getString("callType");
            if ("notification".equals(who)) {
                hasUnRead = true;
            } else {
                hasUnRead = b.getBoolean("unRead", false);
                unreadCount = b.getInt("unread_count");
            }
            Integer btype = b.getInt("backtype");
            if (btype == null) {
                backtype = 0;
            } else {
                backtype = btype;
            }

            bsmsmode = b.getBoolean("smsmode");
            if (bsmsmode == null) {
                bsmsmode = false;
            }

        }
        RelativeLayout rr = (RelativeLayout) findViewById(R.id.contactfacemenu);
        rr.setVisibility(View.GONE);

        mBtnSend = (Button) findViewById(R.id.sendbtn);
        mBtnSend.setOnClickListener(this);

        mBtnVoice = (ImageView) findViewById(R.id.btn_voice);
        mBtnVoice.setOnClickListener(this);

        mEditerChat = (EditText) findViewById(R.id.chatedit);

        mNewMsgTip = (TextView) findViewById(R.id.new_msg_tip);
        mBtnFace = (ImageButton) findViewById(R.id.faceview);
        mBtnFace.setOnClickListener(this);

        mBtnReturn = (ImageButton) findViewById(R.id.btnreturn);
        mBtnReturn.setOnClickListener(this);
        mBtnReturn.setOnTouchListener(this);

        mBtnExtence = (ImageButton) findViewById(R.id.btnextend);
        mBtnExtence.setOnClickListener(this);

        if (!bsmsmode) {
            mBtnFace.setVisibility(View.VISIBLE);
            mBtnReturn.setVisibility(View.GONE);
            mBtnExtence.setVisibility(View.VISIBLE);
        } else {
            mBtnFace.setVisibility(View.GONE);
            mBtnVoice.setVisibility(View.GONE);
            mBtnSend.setVisibility(View.VISIBLE);

            mBtnReturn.setVisibility(View.VISIBLE);
            mBtnExtence.setVisibility(View.GONE);
        }

        mBtnCloceFace = (ImageButton) findViewById(R.id.faceviewclose);
        mBtnCloceFace.setOnClickListener(this);
        mBtnCloceFace.setOnTouchListener(this);
        mBtnCloceFace.setVisibility(View.GONE);

        ImageView contacthistorybtn = (ImageView) findViewById(R.id.contacthistorybtn);
        if (this.chatType == 0 ||
                this.chatType == 1 ||
                this.chatType == 5) {
            contacthistorybtn.setOnClickListener(this);
            contacthistorybtn.setVisibility(View.VISIBLE);
            if (this.chatType == 5) {
                contacthistorybtn.setImageResource(R.drawable.group_chat_set);
                if (!EmChatHistoryDbAdapter.getInstance().isDiscussHasMember(jidss)) {
                    EmDiscussManager.getInstance().getDiscussDetail(jidss);
                }
            } else if (this.chatType == 1) {
                contacthistorybtn.setImageResource(R.drawable.group_chat_set);
                if (!EmChatHistoryDbAdapter.getInstance().isGroupHasMember(jidss)) {
                    EmGroupStateManager.getInstance().registerInterface(this);
                    EmGroupStateManager.getInstance()
                            .getGroupConfig(jidss);
                }
            } else {
                contacthistorybtn.setImageResource(R.drawable.single_chat_set);
            }
        } else {
            contacthistorybtn.setVisibility(View.GONE);
        }
        findViewById(R.id.face1btn).setOnClickListener(this);
        findViewById(R.id.face2btn).setOnClickListener(this);
        findViewById(R.id.face3btn).setOnClickListener(this);
        findViewById(R.id.face4btn).setOnClickListener(this);
        findViewById(R.id.face5btn).setOnClickListener(this);
        findViewById(R.id.face6btn).setOnClickListener(this);
        findViewById(R.id.face7btn).setOnClickListener(this);
        findViewById(R.id.face8btn).setOnClickListener(this);
        findViewById(R.id.face9btn).setOnClickListener(this);
        findViewById(R.id.face10btn).setOnClickListener(this);
        findViewById(R.id.face11btn).setOnClickListener(this);
        findViewById(R.id.face12btn).setOnClickListener(this);
        findViewById(R.id.face13btn).setOnClickListener(this);
        findViewById(R.id.face14btn).setOnClickListener(this);
        findViewById(R.id.face15btn).setOnClickListener(this);
        findViewById(R.id.face16btn).setOnClickListener(this);
        findViewById(R.id.face17btn).setOnClickListener(this);
        findViewById(R.id.face18btn).setOnClickListener(this);
        findViewById(R.id.btnback).setOnClickListener(this);

        RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.titlelayout);
        titlelayout.setClickable(true);
        titlelayout.setOnClickListener(this);

        lvchat = (MyListView) findViewById(R.id.chatlist);
        lvchat.setOnItemLongClickListener(this);
        lvchat.setOnItemClickListener(this);
        lvchat.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        lvchat.listviewinterface = this;
        lvchat.setOnScrollListener(this);

        newlistItemchatAdapter = new EmChatAdapter(chatList, this,
                callType, chatType);
        if (chatType == 0) {//单聊界面
            {
                PersonInfo person = EmMainActivity.mapRoster.get(jidss);
                if (person != null) {
                    if (!jidss.equals("serviceaccount#corp.example@chat.example")) {
                        if (person.getVCard() != null) {
                            pic_ver = person.getVCard().pic_ver;
                            if (!TextUtils.isEmpty(person.getVCard().email)) {
                                emailAddress = person.getVCard().email;
                            }
                        }
                        lvchat.setonRefreshListener(dropDownListener);

                        tv = (TextView) findViewById(R.id.chatname);
                        tv.setText(person.getName());
                        tv.setVisibility(View.VISIBLE);

                        tv = (TextView) findViewById(R.id.chatstate);
                        if (person.getState() == PersonInfo.STATETYPE.ONLINE) {
                            tv.setText(pc_onling);
                        } else if (person.getState() == PersonInfo.STATETYPE.AWAY) {
                            tv.setText(off);
                        } else if (person.getState() == PersonInfo.STATETYPE.BUSY) {
                            tv.setText(busy);
                        } else if (person.getState() == PersonInfo.STATETYPE.OFFLINE) {
                            tv.setText(offline);
                        } else if (person.getState() == PersonInfo.STATETYPE.MOBILE) {
                            tv.setText(mobile_online);
                        } else if (person.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                            tv.setText(sms_online);
                        }

                        tv = (TextView) findViewById(R.id.chattitle);
                        tv.setVisibility(View.GONE);
                        tv = (TextView) findViewById(R.id.chatstate);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv = (TextView) findViewById(R.id.chatname);
                        tv.setVisibility(View.GONE);
                        tv = (TextView) findViewById(R.id.chatstate);
                        tv.setVisibility(View.GONE);
                        tv = (TextView) findViewById(R.id.chattitle);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(person.getName());
                    }
                } else {
                    lvchat.setonRefreshListener(dropDownListener);
                    tv = (TextView) findViewById(R.id.chatname);
                    tv.setText(name);
                    tv = (TextView) findViewById(R.id.chattitle);
                    tv.setVisibility(View.GONE);
                    tv = (TextView) findViewById(R.id.chatname);
                    tv.setVisibility(View.VISIBLE);
                    tv = (TextView) findViewById(R.id.chatstate);
                    tv.setVisibility(View.VISIBLE);
                    // 如果是云应用的消息
                    if (callType != null && callType.equals("yunapp")) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (chatType == 1) {
            tv = (TextView) findViewById(R.id.chatname);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.chatstate);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.chattitle);
            tv.setVisibility(View.VISIBLE);

            GroupInfo groupinfo = null;
            groupinfo = EmMainActivity.mapGroup.get(jidss);
            if (null == groupinfo) {
                finish();
                return;
            }

            if (groupinfo.mapNickname.size() == 0) {
                try {
                    if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
                            .ordinal()) {
                        EmNetManager.getInstance()
                                .setGroupInterface(mGroupResultImpl);
                    }
                } catch (RemoteException e) {
                }
            }

            // 如果群组成员列表为空， 重试获取
            if (groupinfo.getMemberList().size() == 0) {
                Log.d(TAG, "group list empty , get it ...");
                EmGroupStateManager.getInstance()
                        .getGroupConfig(jidss);
            }

            tv.setText(groupinfo.getName());

            lvchat.setonRefreshListener(dropDownListener);
        } else if (chatType == 2) {
        } else if (chatType == 5) {
            tv = (TextView) findViewById(R.id.chatname);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.chatstate);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.chattitle);
            tv.setVisibility(View.VISIBLE);

            DiscussItem discussitem = null;
            discussitem = EmMainActivity.mapDiscuss.get(jidss);
            if (null == discussitem) {
                finish();
                return;
            }
            tv.setText(discussitem.getTopic());

            lvchat.setonRefreshListener(dropDownListener);
        }

        EmDraft emDraft = (EmDraft) EmMainActivity.emDraftList.get(jidss);
        if (emDraft != null && !TextUtils.isEmpty(emDraft.getContent())) {
            mEditerChat.setFocusableInTouchMode(true);
            mEditerChat.setText(emDraft.getContent());
            mEditerChat.requestFocus();
            mEditerChat.setSelection(emDraft.getContent().length());
            showSoftKeyBoard();
            mBtnSend.setVisibility(View.VISIBLE);
        } else {
            mEditerChat.setFocusableInTouchMode(false);
            mEditerChat.clearFocus();
        }

        mEditerChat.setOnTouchListener(this);
        mEditerChat.setOnClickListener(this);
        mEditerChat.addTextChangedListener(this);
        mEditerChat.setOnFocusChangeListener(this);
        mEditerChat.setOnKeyListener(this);

        mEditerSms = (EditText) findViewById(R.id.smschatedit);
        mEditerSms.addTextChangedListener(this);
        mEditerSms.setOnFocusChangeListener(this);

        if (bsmsmode) {
            mEditerChat.setVisibility(View.GONE);
            mEditerSms.setVisibility(View.VISIBLE);
        } else {
            mEditerChat.setVisibility(View.VISIBLE);
            mEditerSms.setVisibility(View.GONE);
        }
        endTime = System.currentTimeMillis();
        refreshContactChatList();

        if ("yunapp".equals(this.callType)) {
            LinearLayout contactchatmenu = (LinearLayout) findViewById(R.id.contactchatmenu);
            contactchatmenu.setVisibility(View.GONE);
            // 官方账号隐藏聊天窗口功能键
        } else if ("serviceaccount#corp.example@chat.example".equals(jidss)) {
            LinearLayout contactchatmenu = (LinearLayout) findViewById(R.id.contactchatmenu);
            contactchatmenu.setVisibility(View.GONE);
        }
        try {
            EmChatManager.getInstance().registerInterface(chatimpl);
            if (this.chatType == 0) {
                if (!"yunapp".equals(this.callType)) {

                    EmVCardManager.getInstance().registerInterface(impl);
                    EmVCardManager.getInstance().AsyncgetVCard(
                            jidss, false);

                    EmNetManager.getInstance().addPresenceList(
                            presence);
                    String[] stringSplit = jidss.split("@");

                    EmNetManager.getInstance().getUserPresenceAlone(
                            stringSplit[0]);
                }
            } else if (this.chatType == 1) {
            } else if (this.chatType == 2) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String currentUid = IndividualSetting.getCurrentUid();
        currentUid = TextUtils.isEmpty(currentUid) ? "default" : currentUid;
        catchDir = FileManager.getInstance(EmContactChatActivity.this, currentUid).getFileBox();
        startCleanTimer();
    }
    /**
     * 点击加号 弹出操作菜单
     */
    private void initExtenceMenu() {
        ViewStub chatExtVS = (ViewStub) findViewById(R.id.chat_ext_menu_stub);
        rlExtendMenu = (RelativeLayout) chatExtVS.inflate();

        RelativeLayout VideoConferenceLayout = (RelativeLayout) findViewById(R.id.tabPhotograph);
        RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.tabImage);
        RelativeLayout mailLayout = (RelativeLayout) findViewById(R.id.tabMail);
        RelativeLayout CloudCardLayout = (RelativeLayout) findViewById(R.id.tabCloudCard);
        RelativeLayout VideoLayout = (RelativeLayout) findViewById(R.id.tabVideoConference);

        mailLayout.setOnClickListener(this);
        CloudCardLayout.setOnClickListener(this);
        VideoLayout.setOnClickListener(this);
        VideoConferenceLayout.setOnClickListener(this);
        imageLayout.setOnClickListener(this);

        EmApplication.getInstance().getUserId_2();
        EmChatHistoryDbAdapter.getInstance();
        if (chatType == 1
                || chatType == 5) {
            View childAt = CloudCardLayout.findViewById(R.id.callbtn);
            childAt.setBackground(getResources()
                    .getDrawable(R.drawable.btn_conference_selector));
            TextView textview = (TextView) CloudCardLayout
                    .findViewById(R.id.textViewCloudCard);
            textview.setText(R.string.phonehuiyi);
        }
    }

    private void showConferenceNoCsp(String title, String message) {
        CustomDialogFactory.showCommonNoticeDialog(EmContactChatActivity.this, getString(R.string.prompt), message, getString(R.string.affirm), null);
    }

    private void loadMessageLocal() {
        Message msg = Message.obtain();
        msg.what = 8;
        if (uiHandler != null) {
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (newlistItemchatAdapter != null) {
            newlistItemchatAdapter.scrollState = scrollState;

            // 空闲滚动 显示最后一个 消隐相关tip
            if (scrollState == SCROLL_STATE_IDLE) {
                if ((lvchat.getFirstVisiblePosition() == 0) && (mAtMsgInfos.size() == 0)) {
                    hideAtTip();
                    hideUnreadTip();
                } else if (lvchat.getFirstVisiblePosition() == 0) {
                    hideUnreadTip();
                } else if (lvchat.getLastVisiblePosition() == chatList.size()) {
                    hideNewMsgTip();
                }
                // 正在滚动，切触手正在屏幕上 || 正在滚动，但是触手已经离开屏幕
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL
                    || scrollState == SCROLL_STATE_FLING) {
                //隐藏软件盘
                hideSoftKeyBoard(mEditerChat);
                // 如果当前显示的不是表情菜单则滑动 收起扩展菜单

                if (layoutFaceMenu.getVisibility() == View.VISIBLE) {
                    layoutFaceMenu.setVisibility(View.GONE);
                    mBtnFace.setVisibility(View.VISIBLE);
                    mBtnCloceFace.setVisibility(View.GONE);
                } else {

                    if (rlExtendMenu != null) {
                        if (rlExtendMenu.getVisibility() == View.VISIBLE) {
                            rlExtendMenu.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
