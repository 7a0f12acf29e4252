/*
 * Runs the screen for one conversation. History is read page by page from EmChatHistoryDbAdapter
 * on worker threads into chatList, which is sorted by timestamp and shown through EmChatAdapter.
 * Live traffic comes in on service callbacks (EmChatResultImpl and the presence, group,
 * discussion, vCard and roaming implementations), which update chatList while holding its lock and
 * hand redraws to the UI thread or to uiHandler's numbered messages. Outgoing text is sent
 * straight through EmNetManager and echoed with addLocalMessage, while voice and pictures are
 * uploaded first. onCreate sets the static instance, registers receivers and listeners, and then
 * calls init. goBack saves the draft, unregisters callbacks and reports the last message to the
 * session list; onDestroy clears instance so late handler messages and callbacks are dropped.
 */
package com.em.mobile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.Permission.PermissionUtil;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmMessageSyncManager;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.media.AudioRecordMedia;
import com.em.mobile.media.RecordStatus;
import com.em.mobile.presenter.chatmsg.ChatMessagePresenter;
import com.em.mobile.presenter.chatmsg.IChatMessagePresenter;
import com.em.mobile.presenter.videoconf.VideoConferencePresenter;
import com.em.mobile.service.aidl.EmRoamingMsgsInterface;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;
import com.em.mobile.widget.SoundView;
import com.em.mobile.widget.WordImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmMeetingInterface;
import com.em.mobile.util.EmApplication;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.em.mobile.file.FileUpload;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.widget.EmContactChatView;
import com.umeng.analytics.MobclickAgent;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.ViewStub;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.util.PackageInfoUtil;
import com.em.mobile.widget.CustomDialogFactory;
import java.io.IOException;
import java.util.UUID;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.bean.VideoConferenceRoomInfo;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.thread.ThreadExecutorFactory;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.em.mobile.file.FileManager;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.util.EmDraft;
import android.text.ClipboardManager;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import java.util.Collections;
import java.util.Comparator;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import com.em.mobile.file.FileResult;
import com.em.mobile.file.UploadProgressListener;
import com.em.mobile.util.ImageUtils;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import java.util.Date;
import java.util.TimerTask;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmConferenceinfoInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmPresenceInterface;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.util.ImageLoaderUtil;
import java.util.Iterator;

/**
 * Chat screen for one conversation. It handles input switching between chat and SMS editors, face
 * and extend panels, message item taps, failed-message resend and contact actions. chatType picks
 * the kind of conversation.
 *
 * 聊天界面
 *
 * Chat screen for one conversation, identified by jidss and chatType. Voice and image messages are
 * first uploaded with FileUpload, then sent through EmNetManager with the server details the
 * upload returns. Only chatType 0, 1 and 5 have their own send paths.
 */
public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, TextWatcher,
        View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface,
        AbsListView.OnScrollListener, MyListView.ChatListViewinterface, EmGroupStateImpInterface, View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    /**
     * Holds the tab character. The @-mention code in this class writes the same character
     * literally after every inserted nickname, and it splits on it to count the mentions that come
     * before the cursor.
     */
    public static final String SPECIAL_CHAR = "\t";
    /**
     * Set in onCreate and set back to null in onDestroy. uiHandler and the chat callbacks check it
     * first, so work that arrives after the screen is destroyed is dropped.
     */
    public static EmContactChatActivity instance;
    /**
     * Static, so every instance of the screen shares it. It is set when the screen opens from a
     * notification or with the unRead extra, and also when any matching message arrives; the clean
     * timer or onDestroy clears it once the session is reported as read.
     */
    private static boolean hasUnRead = false;

    private final int MAX_RECORD_TIME = 60;//按住语音时最大的录音时长
    private final int MAX_REMAIN_TIME = 10;//距离最大录音时间还有多长时开始倒计时

    /**
     * The wake lock is taken at the start of each recording and released by keepScreenOnRelease
     * when recording stops or the countdown ends.
     */
    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;

    private View mSoundLayout = null;
    /**
     * showSoundView ignores a request for the state it is already in, and stopRecording puts this
     * back to IDLE.
     */
    private RecordStatus mState = RecordStatus.IDLE;//录音的状态
    private SoundView mSoundView;
    private Button mSoundText;
    private TextView mRecordLastTime;
    private ImageView mRecordCancle;
    /**
     * Counts seconds through the countdown's ticks and is reset to 0 when recording starts.
     * stopRecording refuses to send when it is below 2 and a file exists.
     */
    private int mSoundLength = 1;//录音时长
    private CountDownTimer mCountDownTimer;//倒计时，用于提示用户录音剩余时间

    /**
     * False only while a recording is running. On touch-up the recorder is stopped only while this
     * is false; otherwise only the overlay is hidden.
     */
    private boolean isRecordFinish = true;//是否录音完成
    /**
     * Set by the CANCEL overlay state (finger dragged above the button) and cleared by RESTART. If
     * it is set when stopRecording runs, the finished file is not sent.
     */
    private boolean isSendAudioCancel = false;

    private TextView mNewMsgTip;
    /**
     * Comes from the intent extra. A value above 20 makes refreshContactChatList load every unread
     * message at once and show a tip instead of the normal first page.
     */
    private int unreadCount = 0;//未读信息数

    private Button mBtnRecord;

    /**
     * afterTextChanged compares its length with the new text, so the @ member picker opens only
     * when characters were added, never when they were deleted.
     */
    private String beforTextChangeTxt;// textwather改变前的字符串
    /**
     * The value "yunapp" marks an app conversation: the bottom menu is hidden, the vCard and
     * presence lookups are skipped, no new-message counter is kept and there is no unread preload.
     */
    String callType;		// 通话类型
    /**
     * The per-user file box from FileManager, set at the end of init. Recorded voice files,
     * compressed images and the files looked up on resend all live here.
     */
    private File catchDir;		// 文件缓存路径
    /**
     * onTakePhoto writes this path before starting the camera, and onActivityResult request 2
     * reads it back to find the photo.
     */
    private String chatCaptureImagePath;
    // 聊天类型
    // 0 :单聊  1：群聊 2：同事短信 5：讨论组
    int chatType;				//房间类型，点对点或群
    private Timer cleanTimer;
    private String emailAddress;
    long endTime;
    EmMainActivity.CHATITEM item;
    ArrayList<EmMainActivity.UNIONITEM> jidslist;
    /*===== 全局变量===== */
    // 当前聊天Jid 个人or群组
    String jidss;				//本房间jid
    String localRecentMillTime;
    private EditText mEditerChat;			// 聊天输入框
    private PhoneStatReceiver mPhoneStatReceiver;
    private float mYFirst;
    private AudioRecordMedia mediaRecorder;
    EmMainActivity.UNIONITEM moderator;
    String name;
    /**
     * Wraps chatList itself, not a copy. It is created in init and may be replaced in
     * refreshContactChatList when the list has no adapter yet.
     */
    private EmChatAdapter newlistItemchatAdapter;
    String ownerJidString;		//用户自己的id
    /**
     * The contact's avatar version when the screen opened. The vCard callback compares it with the
     * incoming version to decide whether to drop the cached avatar.
     */
    private String pic_ver;
    String queryEndTime;
    String queryStartTime;
    String sessionId;
    private String soundFilePath;
    long startTime;
    TextView tv;
    String who;

    public EmContactChatActivity() {
        super();
    }

    private ImageButton mBtnReturn;			// 返回输入法的按钮
    private ImageButton mBtnFace;			// 表情按钮
    private ImageButton mBtnExtence;		// 扩展按钮
    private Button mBtnSend;

    /**
     * Visible only in SMS mode, and sendTextMessage routes to sendSmsMessage whenever it is
     * visible. The btnreturn click copies its text back into the chat editor.
     */
    private EditText mEditerSms;			// 发短信的输入框
    /**
     * 点击叉号取消表情键盘
     */
    private ImageButton mBtnCloceFace;

    /**
     * Request codes. onActivityResult and onGetImage/onTakePhoto use the same values written as
     * literals (3 gallery, 2 camera, 10 member picker).
     */
    private final int RESULT_ACTICITY_PIC = 3;
    private final int RESULT_ACTIVITY_CAMER = 2;
    private final int RESULT_ACTIVITY_SELECTE = 10;
    private final int CHAT_MSG_PAGE_SIZE = 20;
    private final int CANCLE_AT_MSG = 16;

    // 消息@的成员列表
    private ArrayList<EmAtSelectMemberActivity.SelectMember> mAtMembers = new ArrayList<>();

    /**
     * Sequence ids of every row that HandleChatMessage has already added. A second delivery of the
     * same id is ignored.
     */
    private HashMap<String, String> mNewMsgIds = new HashMap<>();

    /**
     * Registered in onCreate for phone-state and outgoing-call broadcasts, and unregistered in
     * onDestroy.
     */
    public class PhoneStatReceiver extends BroadcastReceiver {

        // 如果是去电（拨出）
        // 非去电即来电
        // Only a ringing call cancels the adapter's current action; outgoing calls are
        // ignored.
        //收到电话了 响了
        // Outgoing-call broadcasts are ignored. Only an incoming call that is ringing cancels
        // the adapter.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // cancel() is the same adapter call that onStop and startRecording make, so an
                // incoming ring stops the adapter in the same way.
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (newlistItemchatAdapter != null)
                            newlistItemchatAdapter.cancel();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                }
            }
        }

    }

    /**
     * Stores conference account data into EmMainActivity's static fields. It is added in
     * initInterface and removed in goBack.
     */
    private EmConferenceinfoResultImpl mConferenceinfoResultImpl = new EmConferenceinfoResultImpl();

    private EMGroupResultImpl mGroupResultImpl = new EMGroupResultImpl();

    /**
     * Permission results come back to requestPermissionsSuccess or requestPermissionsFail with the
     * code passed in: 1 microphone, 2 camera, 3 storage.
     */
    private PermissionHelper permissionHelper = new PermissionHelper(this, this);

    // Service传递回来聊天信息的接口
    public EmChatResultImpl chatimpl = new EmChatResultImpl();

    /**
     * Added to EmNetManager in init for single non-app chats, and removed in goBack and in
     * EmSessionResultImpl.
     */
    EmPresenceResultImpl presence = new EmPresenceResultImpl();

    /**
     * Its HandleRoamingMsgsResult(null) is used as a debounced "reload now" by the pull-to-refresh
     * listener and by runnable.
     */
    EmRoamingMsgsResultImpl roamimpl = new EmRoamingMsgsResultImpl();

    public EmVCardResultImpl impl = new EmVCardResultImpl();

    EMDiscussResultImpl discussImpl = new EMDiscussResultImpl();

    /**
     * Holds vCards for users who are not in the roster; goBack clears it.
     */
    public HashMap<String, EmVCard> mapTempVcard = new HashMap<String, EmVCard>();

    String TAG = EmContactChatActivity.class.getSimpleName();
    boolean netrefresh = true;
    /**
     * 是否有删除消息动作
     */
    public boolean isMessageDel = false;

    /**
     * HandleRoamingMsgsResult removes this runnable from the handler before it posts its own
     * delayed reload.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            netrefresh = false;
            roamimpl.HandleRoamingMsgsResult(null);
        }
    };

    /**
     * Pull-to-refresh. The reload it schedules goes through refreshContactChatList, which loads
     * the next older page because pageId was advanced by the last non-empty load.
     */
    MyListView.OnRefreshListener dropDownListener = new MyListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            lasttime = null;
            roamimpl.HandleRoamingMsgsResult(null);
        }
    };

    String copycontent = null;
    // faceView的区域
    RelativeLayout layoutFaceMenu = null;
    // 扩展功能区域
    RelativeLayout rlExtendMenu = null;
    // 个人信息昵称
    String ownerName = "";

    /**
     * Built on the thread that creates the activity, so handleMessage runs on the UI thread. Every
     * case works through the static instance, and a message that arrives after onDestroy returns
     * at once.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (instance == null) {
                return;
            }
            // Codes: 0 redraw; 2 redraw and jump to the end; 3 conference title; 4 presence label;
            // 7 clear the first-load flags; 8 reload; 9 query timeout; 10 and 12 stop the refresh
            // spinner; 13 restore the scroll position; 16 drop an @ entry; 100 after deletion;
            // 1000 back; 10001 discussion topic.
            switch (message.what) {
                case 0:
                    instance.newlistItemchatAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    instance.newlistItemchatAdapter.notifyDataSetChanged();
                    instance.lvchat.setSelection(instance.chatList.size() - 1);
                    break;
                case 3: {
                    TextView view = (TextView) instance.findViewById(R.id.chattitle);
                    view.setVisibility(View.VISIBLE);
                    // The title shows the conference label followed by the participant count in
                    // brackets, for example "(3)" for three entries in jidslist.
                    view.setText(String.format(instance.getString(R.string.instant_conference) + "(%d)",
                            instance.jidslist.size()));
                    instance.newlistItemchatAdapter.notifyDataSetChanged();
                    lvchat.setSelection(instance.chatList.size() - 1);
                    break;
                }
                case 4: {
                    // A contact missing from the roster is shown with the PC-online label, like an
                    // ONLINE contact.
                    PersonInfo info = EmMainActivity.mapRoster.get(instance.jidss);
                    TextView view = (TextView) instance.findViewById(R.id.chatstate);
                    if (info == null) {
                        view.setText(instance.pc_onling);
                    } else if (info.getState() == PersonInfo.STATETYPE.ONLINE) {
                        view.setText(instance.pc_onling);
                    } else if (info.getState() == PersonInfo.STATETYPE.AWAY) {
                        view.setText(instance.off);
                    } else if (info.getState() == PersonInfo.STATETYPE.BUSY) {
                        view.setText(instance.busy);
                    } else if (info.getState() == PersonInfo.STATETYPE.OFFLINE) {
                        view.setText(instance.offline);
                    } else if (info.getState() == PersonInfo.STATETYPE.MOBILE) {
                        view.setText(instance.mobile_online);
                    } else if (info.getState() == PersonInfo.STATETYPE.SMSONLINE) {
                        view.setText(instance.sms_online);
                    }
                    break;
                }
                case 7: {
                    // Clears the three first-load flags, then posts code 2 so the redraw and
                    // scroll happen in a later pass of the handler.
                    if (instance.isFirstInto) {
                        instance.isFirstInto = false;
                    }
                    if (instance.isOffLineFirstQuery) {
                        instance.isOffLineFirstQuery = false;
                    }
                    if (instance.isNetQuery) {
                        instance.isNetQuery = false;
                    }
                    Message refreshMessage = Message.obtain();
                    refreshMessage.what = 2;
                    if (uiHandler != null) {
                        uiHandler.sendMessage(refreshMessage);
                    }
                    break;
                }
                case 8:
                    instance.refreshContactChatList();
                    break;
                case 9:
                    // Acts only while the first network query is still pending: it marks a
                    // timeout, clears both query flags and falls back to a local load through code
                    // 8.
                    if (!instance.isNetFirstQuery) {
                        return;
                    }
                    instance.isOverTime = true;
                    instance.isNetFirstQuery = false;
                    instance.isDropdownNetQuery = false;
                    instance.loadMessageLocal();
                    break;
                case 10:
                    instance.lvchat.onRefreshComplete();
                    break;
                case 12:
                    if (instance.isFirstInto) {
                        instance.isFirstInto = false;
                        instance.lvchat.onRefreshComplete();
                    }
                    break;
                case 13:
                    // 助手会话的列表头部少一行
                    if (instance.jidss.equals("assistant#corp.example@im.example")) {
                        instance.lvchat.setSelectionFromTop(instance.slidePosition + 1, ChatListView.headContentHeight);
                    } else {
                        instance.lvchat.setSelectionFromTop(instance.slidePosition + 2, ChatListView.headContentHeight);
                    }
                    break;
                case 16:
                    // message.obj carries the id of the @ message to drop from mAtMsgInfos.
                    removeAtMsg((String) message.obj);
                    break;
                case 100:
                    // Resets paging so the next refresh starts again at page 1 with no offset. The
                    // list is emptied at once, and isMessageDel tells goBack that rows were
                    // deleted.
                    instance.isMessageDel = true;
                    instance.first = true;
                    instance.pageId = 1;
                    instance.addmessage = 0;
                    instance.endTime = System.currentTimeMillis();
                    instance.chatList.clear();
                    instance.newlistItemchatAdapter.notifyDataSetChanged();
                    break;
                case 1000:
                    instance.goBack();
                    break;
                case 10001: {
                    TextView view = (TextView) instance.findViewById(R.id.chattitle);
                    view.setVisibility(View.VISIBLE);
                    // If the discussion is no longer in the main map, the screen closes instead of
                    // showing a stale title.
                    DiscussItem discussItem = EmMainActivity.mapDiscuss.get(instance.jidss);
                    if (discussItem == null) {
                        instance.finish();
                        return;
                    }
                    view.setText(discussItem.getTopic());
                    removeAtMsg((String) message.obj);
                    break;
                }
            }
            // Every handled case that does not return early still reaches the base handler.
            super.handleMessage(message);
        }
    };

    // 聊天列表
    MyListView lvchat = null;
    long tempMill = 0;
    /**
     * A 1-based page counter. Page 1 empties chatList before adding rows, and each non-empty load
     * moves it forward by one.
     */
    int pageId = 1;
    /**
     * The number of messages that arrived while the last row was off screen; incomingMsg shows it
     * in the tip as "99+" once it passes 99.
     */
    int newMsg = 0;
    int backMessageNum = 0;
    int totalLoaded = 0;
    int scrollPosition = 0;
    int slidePosition = 0;
    boolean isFirstInto = false;
    boolean needNotification = true;
    Calendar lasttime = null;
    boolean first = true;
    // 聊天内容
    //消息集合
    private List<EmMessage> chatList = new ArrayList<>();
    /**
     * The @ mentions still pending for this room, loaded during the unread preload. Entries are
     * removed as the user jumps to them or they are found to be missing.
     */
    private List<AtMsgInfo> mAtMsgInfos = new ArrayList<>();
    /**
     * The resource part (with its leading slash) of this contact's last presence that came from a
     * full jid.
     */
    private String source = null;
    /**
     * Added to the page start so that rows received live do not shift the paging. Example: pageId
     * 3 and addmessage 5 give a database offset of 20*2+5 = 45.
     */
    private int addmessage = 0;
    /**
     * Taken from the intent. EmSessionResultImpl uses it to choose which record to post to the
     * main screen before it opens mail.
     */
    private int backtype = 0;
    /**
     * The same value as handler case 10001, which EMDiscussResultImpl posts after a topic change.
     */
    private final int UPDATETOPIC = 10001;
    boolean roamingFinished = false;

    /**
     * Registered in onCreate and removed in onDestroy. When a finished sync batch names this
     * conversation, paging is reset and the first page is loaded again.
     */
    private EmMessageSyncManager.MessageSyncListener mMessageSyncListener = new EmMessageSyncManager.MessageSyncListener() {
        @Override
        public void onMsgSyncFinish(List<String> list, String extra) {
            if (list.size() > 0 && list.contains(jidss)) {
                pageId = 1;
                endTime = System.currentTimeMillis();
                addmessage = 0;
                refreshContactChatList();
            }
        }
    };

    // ''选择联系方式''提示
    String selectContactNumber = "";
    // 手机选项
    String mobile = "";
    // 座机选项
    String studio_camera = "";
    String conference = "";
    /**
     * These labels are filled from resources by initString before init runs; the presence labels
     * are used by init and by handler case 4.
     */
    String pc_onling = "";
    String off = "";
    String busy = "";
    String offline = "";
    String mobile_online = "";
    String sms_online = "";
    // 应用内短信
    String message263 = "";
    // 普通短信
    String common_msg = "";
    // 应用内呼叫
    String yun_live = "";
    // 普通电话
    String common_call = "";
    String msg_too_long = "";
    String msg_select = "";
    VideoConferencePresenter videoConferencePresenter = VideoConferencePresenter.Companion.getIns();
    IChatMessagePresenter chatMessagePresenter = new ChatMessagePresenter();

    /**
     * Receives roaming (server history) messages from the service.
     */
    class EmRoamingMsgsResultImpl extends EmRoamingMsgsInterface.Stub {

        @Override
        public void HandleOneRoamingMsgsResult(EmMessage msg) throws RemoteException {
            // A roaming message is stored only if the history database has no message with the
            // same seqid for this chat type; it is stored through the history adapter's own
            // handler.
            if (!EmChatHistoryDbAdapter.getInstance().isSameMsgByType(jidss, msg.seqid, chatType)) {
                EmChatHistoryDbAdapter.getInstance().impl.HandleChatMessage(msg);
            }
        }

        @Override
        public synchronized void HandleRoamingMsgsResult(EmMessage msg) {
            isMessageDel = false;
            uiHandler.removeCallbacks(runnable);
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    refreshContactChatList();
                }
            }, 500);
            return;
        }

    }

    /**
     * These flags track the first and pull-down queries; handler cases 7 and 9 clear them or use
     * them to decide on the local fallback.
     */
    boolean isNetQuery = false;
    boolean isOffLineFirstQuery = false;
    boolean isNetFirstQuery = false;
    boolean isDropdownNetQuery = false;
    boolean isDropdownNoMessage = false;
    boolean isOverTime = false;
    boolean isBefore7Days = false;
    boolean isLoadOver = false;
    boolean isHaveObj = false;

    int localpageId = 1;

    /**
     * Set asynchronously by EmMeetingResultImpl after initInterface asks for it; onPhoneConference
     * reads it before opening the conference screens.
     */
    boolean meetingEnable = false;

    /**
     * Posted 200 ms after touch-down, so a quick tap never starts a recording. The wake lock is
     * taken first; on API 23 and later recording starts only from requestPermissionsSuccess with
     * code 1.
     */
    private Runnable startRecord = new Runnable() {

        public void run() {
            //锁屏录音
            keepScreenOnLock();

            // 调用录音动作
            if (Build.VERSION.SDK_INT >= 23) {
                permissionHelper.requestActivityPermissions(PermissionUtil.PermissionsForMicrophone, 1);
            } else {
                startRecording();
            }
        }
    };

    /**
     * While it is true, the countdown's ticks leave the cancel prompt in place instead of writing
     * the remaining time over it.
     */
    private boolean isShowCancle = false;

    // 按下延时开始录音，抬起或取消时结束，滑动时切换取消/继续提示
    private View.OnTouchListener recordButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Removing the pending start first keeps repeated down events from queueing
                    // two starts.
                    uiHandler.removeCallbacks(startRecord);
                    uiHandler.postDelayed(startRecord, 200);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // Removing the pending start here means a release within 200 ms of touch-down
                    // cancels the recording before it begins.
                    uiHandler.removeCallbacks(startRecord);
                    //stopRecording应该得判断是不是结束的指令
                    if (! isRecordFinish) {
                        stopRecording();
                    } else {
                        showSoundView(RecordStatus.STOP);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // isMoved is false when the finger is above the top of the record button,
                    // which shows the cancel prompt; moving back down shows RESTART and clears the
                    // cancel flag.
                    if (mYFirst != event.getY()) {
                        if (!isMoved(event)) {
                            isShowCancle = true;
                            showSoundView(RecordStatus.CANCEL);
                        } else {
                            isShowCancle = false;
                            showSoundView(RecordStatus.RESTART);
                        }
                    }
                    break;
            }
            // Returning false lets the button's own touch handling, such as its pressed state,
            // continue.
            return false;
        }
    };

    //聊天显示时间间隔
    private long currentShowTime = 0;
    private long nextShowTime = 0;

    /**
     * Keyed by the timestamp string of each row that gets a time header: the first row of every
     * loaded page, and any row at least 300000 ms (5 minutes) after the last marked one. Example:
     * marked 1000000, then 1200000 is skipped and 1300000 is marked.
     */
    public HashMap<String, Object> showTime = new HashMap<String, Object>();
    /**
     * Records the seqid of every row loaded by showTimeList.
     */
    public HashMap<String, Object> mapSeqid = new HashMap<String, Object>();

    @Override
    public String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void requestPermissionsSuccess(int requestCode) {
        // Maps the request code back to the action that waited for the permission. Any code other
        // than 1, 2 or 3 throws.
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
        // The helper handles what happens after a refusal.
        permissionHelper.onPermissionsFail(this, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper works out whether the grant succeeded and calls back
        // requestPermissionsSuccess or requestPermissionsFail.
        permissionHelper.requestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Only HandleMeetingResult is used; it stores the flag that gates the conference screens in
     * onPhoneConference.
     */
    class EmMeetingResultImpl extends EmMeetingInterface.Stub {

        @Override
        public void handleUserPara(EmUserPara p) throws RemoteException {

        }

        @Override
        public void HandleMeetingResult(boolean result) {
            meetingEnable = result;

        }
    }

    /**
     * Called through EmSessionManager after onMailTabClicked registers this screen. It posts code
     * 294 to the main screen for this person, builds a write-mail URL from the session values and
     * opens it in the built-in browser. It does nothing while offline.
     */
    @Override
    public void handleSessionResult(String user, String callType, String selectedUrl, String result, String sessionKey, String bindID) {
        if (EmApplication.instance.getOnlineState() == (IndividualSetting.IndividualState.OFFLINE).ordinal()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("jid", jidss);
        bundle.putInt("chattype", (EmMainActivity.RECORDTYPE.PERSON).ordinal());

        Message mes = Message.obtain();
        mes.setData(bundle);
        mes.what = 294;

       EmMainActivity.uiHandler.sendMessage(mes);

        // Only the part of the base mail URL before the first '&' is kept; a null base becomes ""
        // and then "?". Example: base "A&B" gives "A?", then "A?&user=…", and because a '?' is
        // present the suffix added later is "&emtype=android".
        String cutString[] = (EmMainActivity.basemailUrl == null ? ""
                : EmMainActivity.basemailUrl).split("&");
        if (null != cutString[0]) {
            if (!cutString[0].contains("?"))
                cutString[0] = cutString[0] + "?";
        }
        String toEmail;
        // A single chat mails the contact's vCard address; every other type mails all discussion
        // members through getGroupMailAddress.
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
        // When both the result and a selected URL come back, that URL opens instead of the built
        // mail URL.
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

    /**
     * Turns each member jid into an address by taking the part before the first '@' and replacing
     * '#' with '@', then joins them with commas and drops the last comma. Example: "a#d1@s" and
     * "b#d2@s" give "a@d1,b@d2"; no members gives "".
     */
    private String getGroupMailAddress() {
        List<EMDiscuss.Member> list = EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid(jidss);
        String toEmail = "";

        for (int i = 0; i < list.size(); i++) {
            toEmail += list.get(i).getJid().split("@")[0].replace("#", "@") + ",";
        }
        if (toEmail.isEmpty()) {
            return toEmail;
        }
        CharSequence name = toEmail.subSequence(0, toEmail.length() - 1);
        return name.toString();
    }

    /**
     * Replaces one row with a withdrawal notice. It runs only when the jid contains the current
     * conversation id, and it searches from the newest row backwards, so only the latest row with
     * that seqid changes. Called from the long-press menu and from the service callback, so the
     * list is locked and the redraw goes to the UI thread.
     */
    private void withdrawMsg(String jid, String seqId) {
        if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(seqId) || !jid.contains(jidss)) {
            return;
        }
        synchronized (chatList) {
            int last = chatList.size() - 1;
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
                chatList.remove(i);
                chatList.add(i, withdrawn);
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

    /**
     * Called on the UI thread after a live message is added. It counts messages the user has not
     * scrolled to and shows them in the floating tip; tapping the tip scrolls to the last row and
     * hides it.
     */
    private void incomingMsg() {
        if ("yunapp".equals(callType)) {
            return;
        }
        // No counting when the last row is already visible, or when the tip is hidden and the app
        // is in the background; once the tip is showing, counting continues even in the
        // background.
        if ((lvchat.getLastVisiblePosition() == chatList.size() - 1) || (mNewMsgTip.getVisibility() != View.VISIBLE && !EmMainActivity.isAppOnForeground())) {
            return;
        }

        ++newMsg;
        mNewMsgTip.setText(newMsg > 99 ? "99+" : String.valueOf(newMsg));
        if (mNewMsgTip.getVisibility() != View.VISIBLE) {
            mNewMsgTip.setVisibility(View.VISIBLE);
            mNewMsgTip.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    lvchat.smoothScrollToPositionFromTop(chatList.size() - 1, 0, 200);
                    hideNewMsgTip();
                }
            });
        }

    }

    /**
     * Resets the counter at once and fades the tip out over 200 ms, setting it to GONE when the
     * fade ends.
     */
    public void hideNewMsgTip() {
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

    /**
     * The list changes size when the soft keyboard opens or closes; jumping to the last row keeps
     * the newest message in view.
     */
    @Override
    public void ListViewOnSizeChanged(int w, int h, int oldw, int oldh) {
        if (chatList != null) {
            lvchat.setSelection(chatList.size() - 1);
        }
    }

    /**
     * Must run before init, which uses the presence labels to set the title bar.
     */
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

    /**
     * If the main activity is not alive, the screen sends the user to the start activity and
     * finishes, because almost every lookup here goes through EmMainActivity's static maps.
     * instance is set before init so that callbacks registered there can reach it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "EmContactChatActivity onCreate");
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

        // The owner's display name is sent as the sender name in group messages and stays "" when
        // the owner is not in the roster.
        PersonInfo cd = EmMainActivity.mapRoster.get(ownerJidString);
        if (cd != null) {
            ownerName = EmMainActivity.mapRoster.get(ownerJidString).getName();
        }

        initString();
        initInterface();
        init(getIntent());

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mPhoneStatReceiver = new PhoneStatReceiver();
        registerReceiver(mPhoneStatReceiver, filter);

        EmMessageSyncManager.getInstance().registerSyncMessageListener(mMessageSyncListener);
        Log.d(TAG, "EmContactChatActivity onCreate finish");
    }

    /**
     * Only a different jid resets the screen: paging, offset and list are cleared, init runs again
     * and the extend menu is rebuilt and hidden. An intent for the same jid changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String jid = null;
        if (intent.getExtras() != null)
            jid = intent.getExtras().getString("jid");

        if (jid != null && !jid.equals(jidss)) {
            pageId = 1;
            addmessage = 0;
            chatList.clear();
            newlistItemchatAdapter.notifyDataSetChanged();
            init(intent);
            initExtenceMenu();
            rlExtendMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the meeting flag asynchronously and registers the discussion and conference-info
     * callbacks; goBack removes the last two.
     */
    private void initInterface() {
        try {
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

	private WordImageButton mBtnVoice;			// 音频按钮

	/**
	 * The single click dispatcher for views wired up in init and initExtenceMenu and for views
	 * inside the adapter's rows (avatars, pictures, resend, app buttons). onItemClick also calls
	 * it directly for picture rows.
	 */
	@Override
	public void onClick(final View v) {
		switch(v.getId())
		{
			case R.id.btnback:
				goBack();
				break;
			case R.id.titlelayout:
				lvchat.setSelection(0);
				break;
			// Saves the visible editor's text as a draft, then opens the settings screen for the
			// chat type with request code 1, which onActivityResult uses to close or clear this
			// chat. Chat types other than 0, 1 and 5 only save the draft.
			case R.id.contacthistorybtn:		// 打开聊天设置
			{
				EditText view = (EditText) findViewById(R.id.chatedit);
				if (view.getVisibility() == View.GONE)
				{
					view = (EditText) findViewById(R.id.smschatedit);
				}
				String textStr = view.getText().toString();
				saveDraft(textStr);	// 缓存草稿
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				switch(chatType)
				{
					case 0:
						bundle.putString("jid", jidss);
						bundle.putString("currentJid", jidss);
						bundle.putString("callType", callType);
						bundle.putInt("type", 0);
						bundle.putInt("currentType", chatType);
						bundle.putBoolean("showsync", true);
						intent.putExtras(bundle);
						intent.setClass(EmContactChatActivity.this, EmChatSettingActivity.class);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						break;
					case 1:
						// Group settings take the part of the jid before '@' as the group id.
						bundle.putString("gid", jidss.split("@")[0]);
						bundle.putInt("type", 1);
						bundle.putString("currentJid", jidss);
						bundle.putInt("currentType", chatType);
						bundle.putBoolean("showsync", true);
						intent.putExtras(bundle);
						intent.setClass(EmContactChatActivity.this, EmGroupSetNewActivity.class);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						break;
					case 5:
						bundle.putString("guid", jidss);
						bundle.putInt("type", 5);
						bundle.putString("currentJid", jidss);
						bundle.putInt("currentType", chatType);
						bundle.putBoolean("showsync", true);
						intent.putExtras(bundle);
						intent.setClass(EmContactChatActivity.this, EmDiscussSetActivity.class);
						startActivityForResult(intent, 1);
						overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						break;
				}
				break;
			}
			// Leaves SMS mode: the SMS editor's text is copied into the chat editor and the chat
			// keyboard is toggled open.
			case R.id.btnreturn:	// 切换回聊天输入框
			{
				mBtnReturn.setVisibility(View.GONE);
				mBtnFace.setVisibility(View.VISIBLE);
				
				mBtnExtence.setVisibility(View.VISIBLE);
				mEditerSms.setVisibility(View.GONE);
				String strSay = mEditerSms.getText().toString();
				
				// 关闭短信键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditerSms.getWindowToken(), 0);
				
				mEditerChat.setVisibility(View.VISIBLE);
				mEditerChat.setText(strSay);
				mBtnVoice.setVisibility(View.VISIBLE);
				
				// 打开聊天键盘
				InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
				
				mEditerChat.requestFocus();
				
				break;
			}
			case R.id.chattitle:
			case R.id.chatcontent:
				// A row tag holding an EmMessage marks an app message. An app URL with no OA URL
				// opens in the built-in browser, asking for a session when its uac string is
				// "true"; an OA URL opens in an outside viewer.
				if(v.getTag() != null && v.getTag() instanceof EmMessage)				// 由云应用发送消息
				{
					EmMessage appmessage = (EmMessage) v.getTag();
					if(TextUtils.isEmpty(appmessage.getOaurl()) && !TextUtils.isEmpty(appmessage.yunappurl))
					{
						String url = appmessage.yunappurl;
						String title = appmessage.getTitle();
						String needuac =appmessage.getUacString();
						// 在内置浏览器中打开
						Bundle bundle = new Bundle();
						bundle.putString("title", title);
						bundle.putString("url", url);
						bundle.putString("appId", jidss);
						if(needuac != null && needuac.equals("true"))
						{
							bundle.putString("needsession", "need");
						}
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(EmContactChatActivity.this, EmSelfBrowserActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.more_enter_right,
								R.anim.more_exit_left);
					}
					else if(!TextUtils.isEmpty(appmessage.getOaurl()))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(appmessage.getOaurl()));
						startActivity(intent);
						overridePendingTransition(R.anim.more_enter_right,
								R.anim.more_exit_left);
					}
				}
				break;
			case R.id.chat_item_local_avatar:
			case R.id.chat_item_sms_local_avatar:
			case R.id.sessionImage:
			{
				// The avatar's jid comes from the tag_avatar key for avatars inside rows and from
				// the plain tag for the session image. An empty jid does nothing, and the current
				// chat is passed along so the vCard screen can come back here.
				String str = this.jidss;
				int type = this.chatType;
				String jid = "";
				if(v.getId() == R.id.chat_item_local_avatar)
				{
					jid = (String)v.getTag(R.string.tag_avatar);
				}
				else if(v.getId() == R.id.chat_item_sms_local_avatar)
				{
					jid = (String)v.getTag(R.string.tag_avatar);
				}
				else
				{
					jid = (String)v.getTag();
				}

				if(TextUtils.isEmpty(jid))
					return;
				 Intent intent = new Intent();
				 Bundle bundle = new Bundle();
				 bundle.putString("jid", jid);
				 bundle.putInt("backtype", 0);
				 bundle.putString("currentJid", str);
				 bundle.putInt("currentType", type);
				 intent.putExtras(bundle);
				 intent.setClass(this, EmVCardActivity.class);
				 startActivity(intent);
				 overridePendingTransition(R.anim.more_enter_right,
	             	R.anim.more_exit_left);	
				 EditText ed = (EditText) EmContactChatActivity.this.findViewById(R.id.chatedit);
				 if(ed.getVisibility() == View.GONE)		// 聊天输入框隐藏时取短信输入框
				 {
					 ed = (EditText) EmContactChatActivity.this.findViewById(R.id.smschatedit);
				 }
				 String textStr = ed.getText().toString();
				 // Only non-empty text is saved, so opening a vCard never deletes an existing
				 // draft.
				 if(!TextUtils.isEmpty(textStr))
				 {
					 saveDraft(textStr);	// 缓存草稿
				 }
				break;
			}
			case R.id.btnextend:
				lvchat.setSelection(chatList.size() - 1);
				// The first tap inflates the menu through initExtenceMenu; later taps go through
				// switchExtendPanel to toggle it.
				if(rlExtendMenu == null)			// 首次打开时初始化扩展菜单
				{
					hideSoftKeyBoard(mEditerChat);
					layoutFaceMenu.setVisibility(View.GONE);
					initExtenceMenu();
				}
				else
				{
					switchExtendPanel();
				}
				break;
			case R.id.chatpic:		// 点击聊天图片查看大图
			{
				// Pictures in the mail assistant chat are not opened.
				if(!TextUtils.isEmpty(jidss) && jidss.equals("assistant#mail.example@chat.example")) return;
				String url = (String) v.getTag();
				if(TextUtils.isEmpty(url))
					return;
				String uploader = null,fileName = null,serverIP = null;
				// A tag holding "::" is "server::uploader::file" or "server::file"; the short form
				// uses the own user id as uploader. The uploader loses its chat domain suffix, and
				// a file name with no ':' gets the offline server port appended. Example: "S::F"
				// gives server S, file "F:<port>" and the own id as uploader.
				if(url.indexOf("::") != -1 )
				{
					String[] strs = url.split("::");
					if(strs.length > 2)
					{
						serverIP = strs[0];
						uploader = strs[1];
						fileName = strs[2];
					}
					else {
						serverIP = strs[0];
						fileName = strs[1];
						uploader = EmApplication.getInstance().getUserId_2();
					}
					if(uploader.contains("@chat.example"))
					{
						uploader = uploader.substring(0, uploader.indexOf("@chat.example"));
					}
					if(!fileName.contains(":"))
					{
						fileName = fileName +":"+ IndividualSetting.getOfflineServerPort();
					}
					StringBuffer sbf = new StringBuffer(FileUpload.getDownloadServerUrl(serverIP, fileName));
					sbf.append("&uploader=").append(uploader).append("&suffix=jpeg").append("&small=false");
					// '#' is encoded as %23 so the uploader id is not cut off as a URL fragment.
					url = sbf.toString().replaceAll("#", "%23");
				}
				Intent postMessageIntent = new Intent();
			    Bundle postBundle = new Bundle();
			    postBundle.putString("urls", url);
			    postMessageIntent.putExtras(postBundle);
			    postMessageIntent.setClass(EmContactChatActivity.this, EmDownLoadPicActivity.class);
			    EmContactChatActivity.this.startActivity(postMessageIntent);
			    overridePendingTransition(R.anim.more_enter_right,
               			R.anim.more_exit_left);
				break;	
			}
			// Resends a failed message. The network must be connected and the row must exist as a
			// failed record in the database; the row is shown as pending and saved as not failed
			// before the upload or send starts.
			case R.id.sendfailed:			// 重新发送失败的信息
			{
				if(!NetworkChecker.isNetworkConnected(this))
				{
					showToast(R.string.netcannotuse);
					return;
				}
				String msgseqId = (String) v.getTag();
				Log.d("sendfailed", "sendfailed onClick:["+msgseqId+"]");
				if(msgseqId==null || msgseqId.equals(""))
					return;
				final EmContactChatView.ITEMRECORD entity = EmChatHistoryDbAdapter.getInstance().getFailedItemBySeqId(msgseqId, chatType);
				if(entity != null)
				{
					final String msgIdString = msgseqId;		// 重新发送的消息ID
					EmMessage chatEntity = null;
					try{
						for(EmMessage item :chatList)
						{
							if(msgIdString.equals(item.seqid))
							{
								item.isFailed = 0;
								newlistItemchatAdapter.notifyDataSetChanged();
								
								EmChatHistoryDbAdapter.getInstance().upDataChatHistoryByseqId(msgIdString, 0, null, chatType);
								
								chatEntity = item;
								break;
							}
						}
						// Audio is resent from the cached file with the stored duration and the
						// same id; if the file is gone the message is marked failed again.
						if("audio".equals(entity.callType))
						{
							String pathString = catchDir + "/" + entity.fid;
							File file = new File(pathString);
							if(file.exists())
							{
								sendAudioMessage(file, entity.fileLenght, msgIdString);
							}
							else {
								Toast.makeText(EmContactChatActivity.this, this.getString(R.string.file_missing_or_distory), Toast.LENGTH_SHORT).show();
								markMsgSendFailed(msgIdString);
							}
						} 
						else if(chatEntity != null && chatEntity.isPic)
						{
							String picpath = chatEntity.body;
							String uploadpath = catchDir.getAbsolutePath() + "/" + picpath;
							File file = new File(uploadpath);
							if(file.exists()){
								sendImageMessage(uploadpath, picpath);
							}
							else 
							{
								showToast(R.string.file_missing_or_distory);
								markMsgSendFailed(picpath);
							}
						}
						else
						{
							// Text is resent with flag 1 and the original id. For groups and
							// discussions the stored @ information is sent again, deleted from the
							// database and put back on the row; chat type 2 is not resent.
							if(chatType == 0)
							{
								EmNetManager.getInstance().sendMessageToPeer(jidss, entity.text, msgIdString, chatimpl, 1);
							}
							else if(chatType == 1)
							{
								AtMsgInfo atMsgInfo = EmChatHistoryDbAdapter.getInstance().getAtInfoByMsgId(msgIdString);
								if(atMsgInfo == null)
								{
									EmNetManager.getInstance().sendMessageToGroup(jidss, entity.text, msgIdString, chatimpl, 1, ownerName,"");
								}
								else {
									EmNetManager.getInstance().sendMessageToGroup(jidss, entity.text, msgIdString, chatimpl, 1, ownerName,atMsgInfo.getMemberList());
									EmChatHistoryDbAdapter.getInstance().deleteAtInfoByMsgId(msgIdString);
									chatEntity.setAtInfo(atMsgInfo.getMemberList());
								}
							}
							else if(chatType == 5)
							{
								AtMsgInfo atMsgInfo = EmChatHistoryDbAdapter.getInstance().getAtInfoByMsgId(msgIdString);
								if(atMsgInfo == null)
								{
									EmNetManager.getInstance().sendMessageToDiscuss(jidss, entity.text, msgIdString, chatimpl, 1, "");
								}
								else {
									EmNetManager.getInstance().sendMessageToDiscuss(jidss, entity.text, msgIdString, chatimpl, 1, atMsgInfo.getMemberList());
									EmChatHistoryDbAdapter.getInstance().deleteAtInfoByMsgId(msgIdString);
									chatEntity.setAtInfo(atMsgInfo.getMemberList());
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						markMsgSendFailed(msgIdString);
					}
				}
				break;
			}
			case R.id.btnmember: {
				Intent intent = new Intent();
			    Bundle bundle = new Bundle();
			    bundle.putString("gid", this.jidss);
			    intent.putExtras(bundle);
			    intent.setClass(this, EmGroupMemberActivity.class);
			    startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			    break;
			}
			case R.id.sendbtn:{
				// Clears every registered session listener, including the video conference
				// presenter's, before sending.
				EmSessionManager.getInstance().unRgisterAll();
				videoConferencePresenter.unRegisterSessionResult();

				sendTextMessage();
			}
			break;
			// Each emoticon button inserts its text code at the cursor, renders the whole text
			// again as a spannable, and puts the cursor just after the code. Example: cursor 4 and
			// ":$" leave the cursor at 6.
			case R.id.face13btn:{
				int e13 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e13, ":$");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e13 + 2);
			}
			break;
			case R.id.face14btn:{
				int e14 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e14, "(FT)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e14 + 4);
			}
			break;
			case R.id.face15btn:{
				int e15 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e15, "(F)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e15 + 3);
			}
			break;
			case R.id.face16btn:{
				int e16 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e16, "(ORZ)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e16 + 5);
			}
			break;
			case R.id.face17btn:{
				int e17 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e17, "(WS)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e17 + 4);
			}
			break;
			case R.id.face18btn:{
				int e18 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e18, "(D)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e18 + 3);
			}
			break;
			// Same pattern as the other emoticon buttons; the cursor moves forward by the length
			// of the inserted code.
			case R.id.face1btn:{
				int e1 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e1, ":D");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e1 + 2);
			}
			break;
			case R.id.face2btn:{
				int e2 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e2, ":)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e2 + 2);
			}
			break;
			case R.id.face3btn:{
				int e3 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e3, ">_*");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e3 + 3);
			}
			break;
			case R.id.face4btn:{
				int e4 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e4, ":'(");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e4 + 3);
			}
			break;
			case R.id.face5btn:{
				int e5 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e5, ":-O");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e5 + 3);
			}
			break;
			case R.id.face6btn:{
				int e6 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e6, "(FAT)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e6 + 5);
			}
			break;
			case R.id.face7btn:{
				int e7 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e7, "(DPS)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e7 + 5);
			}
			break;
			case R.id.face8btn:{
				int e8 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e8, "(AG)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e8 + 4);
			}
			break;
			case R.id.face9btn:{
				int e9 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e9, ";)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e9 + 2);
			}
			break;
			case R.id.face10btn:{
				int e10 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e10, ":-#");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e10 + 3);
			}
			break;
			case R.id.face11btn:{
				int e11 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e11, "(H)");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e11 + 3);
			}
			break;
			case R.id.face12btn:{
				int e12 = mEditerChat.getSelectionStart();
				StringBuilder builder = new StringBuilder(mEditerChat.getText().toString());
				builder.insert(e12, ":P");
				mEditerChat.setText(EmChatContent.CommonString2SpannableString(mEditerChat.getTextSize(), builder.toString()));
				mEditerChat.setSelection(e12 + 2);
			}
			break;
			// Opens the emoticon panel; faceviewclose closes it and returns to the keyboard.
			case R.id.faceview:
				showFaceView(true);
				break;
			case R.id.faceviewclose:
				showFaceView(false);
				break;
			// Needs a mobile or landline number on the roster entry. The dialog offers in-app SMS,
			// which needs a mobile number and switches to the SMS editor carrying the text, or the
			// system SMS app through an smsto: intent.
			case R.id.btnsms: {
				PersonInfo smsInfor = EmMainActivity.mapRoster.get(jidss);
				if (TextUtils.isEmpty(smsInfor.getMobile()) && TextUtils.isEmpty(smsInfor.getTelephone())) {
					Toast.makeText(EmContactChatActivity.this,R.string.no_mobile_number,Toast.LENGTH_LONG).show();
					return;
				}
				String students[] = new String[] {message263, common_msg};
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(selectContactNumber);
				alertBuilder.setCancelable(true);
				alertBuilder.setItems(students,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if (which == 0) {
								PersonInfo member = EmMainActivity.mapRoster.get(jidss);
								if (member.getMobile() == null
										|| member.getMobile().length() == 0) {
									Toast.makeText(EmContactChatActivity.this,R.string.no_mobile_number,Toast.LENGTH_LONG).show();
									return;
								}
								ImageButton button = (ImageButton) EmContactChatActivity.this.findViewById(R.id.btnreturn);
								button.setVisibility(View.VISIBLE);
								mBtnFace.setVisibility(View.GONE);
		
								button = (ImageButton) EmContactChatActivity.this.findViewById(R.id.faceviewclose);
								button.setVisibility(View.GONE);
		
								button = (ImageButton) EmContactChatActivity.this.findViewById(R.id.btnextend);
								button.setVisibility(View.GONE);
		
								EditText ed = (EditText) EmContactChatActivity.this.findViewById(R.id.chatedit);
								ed.setVisibility(View.GONE);
								String content = ed.getText().toString();
		
								ed = (EditText) EmContactChatActivity.this.findViewById(R.id.smschatedit);
								ed.setVisibility(View.VISIBLE);
								ed.setText(content);
								RelativeLayout rlSmsmenu = (RelativeLayout) EmContactChatActivity.this.findViewById(R.id.extendmenu);
								// If the extend menu is open it is hidden before the SMS editor
								// takes focus.
								if (rlSmsmenu != null
										&& rlSmsmenu.getVisibility() == View.VISIBLE) {
									rlSmsmenu.setVisibility(View.GONE);
		
									EditText eChat = (EditText) EmContactChatActivity.this
											.findViewById(R.id.chatedit);
									InputMethodManager imm = (InputMethodManager) EmContactChatActivity.this
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											eChat.getWindowToken(), 0);
								}
		
								InputMethodManager imm2 = (InputMethodManager) EmContactChatActivity.this
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm2.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
		
								EditText editText = (EditText) EmContactChatActivity.this
										.findViewById(R.id.smschatedit);
								editText.requestFocus();
							} else if (which == 1) {
								PersonInfo keyItem = EmMainActivity.mapRoster
										.get(jidss);
								// A number that is empty after trimming shows the no-number toast
								// instead of opening the SMS app.
								String mobile = keyItem.getMobile() == null ? "" : keyItem.getMobile().trim();
								if (mobile != null && mobile.length() > 0) {
									Uri u = Uri.parse("smsto:" + mobile);
									Intent it = new Intent(Intent.ACTION_SENDTO,
											u);
									try {
										startActivity(it);
									} catch (Exception e) {
										Toast.makeText(
												EmContactChatActivity.this,
												R.string.device_not_support,
												Toast.LENGTH_SHORT).show();
									}
									EmContactChatActivity.this.overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
								}else
									Toast.makeText(EmContactChatActivity.this,R.string.no_mobile_number,Toast.LENGTH_LONG).show();
							}
						}
					});
				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
				break;
			}
			// The mail address is the jid's part before '@' with '#' replaced by '@'. With the
			// standalone setting on, a mailto intent is tried first and ACTION_SEND is the
			// fallback; otherwise a "wm" session is requested, and EmSessionResultImpl opens mail
			// when it returns.
			case R.id.btnmail: {
				String personall = this.jidss.split("@")[0].replace("#", "@");
				Boolean alone = IndividualSetting.getInstance().getAlone(EmApplication.getInstance().getUserId_2());
				if (alone) {
					Uri uri = Uri.parse(String.format("mailto:%s", personall));

					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					try {
						MobclickAgent.onEvent(this, "email");
						startActivity(it);
						overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
					} catch (ActivityNotFoundException e) {
						Intent intent = new Intent(Intent.ACTION_SEND);    
						intent.setType("text/plain"); 
				        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {personall});     
				        startActivity(intent);
						overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
					}
				} else {
					try {
						if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
							MobclickAgent.onEvent(this, "email");
							String usname = EmChatHistoryDbAdapter.getInstance().getUserSettings("name","");
							String type = "wm";
							EmNetManager.getInstance().getAppTypebyLoginName(null,type,usname,new EmSessionResultImpl());
						}
						else
							EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				break;
			}
			// With both a mobile and a landline, a first dialog picks the number and a second
			// picks an in-app call or the system dialer; with only a mobile the second dialog
			// opens directly. The last branch checks the landline, which may be empty.
			case R.id.btncall: {
				PersonInfo temp = EmMainActivity.mapRoster.get(jidss);
				
				 if (temp.getMobile() != null && temp.getMobile().length() > 0 && temp.getTelephone() != null &&temp.getTelephone().length() > 0) {
					String students1[] = new String[] {String.format(mobile + ":%s", temp.getMobile()),String.format(studio_camera + ":%s", temp.getTelephone())};
					AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(this);
					alertBuilder1.setTitle(selectContactNumber);
					alertBuilder1.setCancelable(true);
					alertBuilder1.setItems(students1,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which == 0){
										String students1[] = new String[] {yun_live, common_call};
										AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(EmContactChatActivity.this);
										alertBuilder1.setTitle(selectContactNumber);
										alertBuilder1.setCancelable(true);
										alertBuilder1.setItems(students1,new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,int which) {
												PersonInfo member = EmMainActivity.mapRoster.get(jidss);
												if(which == 0){
													if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
														 Intent intent = new Intent();
														 Bundle bundle = new Bundle();
														 bundle.putString("no", member.getMobile().trim());
														 bundle.putString("type", "out");
														 intent.putExtras(bundle);
														 intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
														 startActivity(intent);
													}else
														EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
												}else if(which == 1){
													Uri u = Uri.parse("tel:" + member.getMobile().trim());
													Intent it = new Intent(Intent.ACTION_DIAL, u);
													EmContactChatActivity.this.startActivity(it);
												}
											}
										});
										AlertDialog alertDialog1 = alertBuilder1.create();
										alertDialog1.setCanceledOnTouchOutside(true);
										alertDialog1.show();
									}else if(which == 1){
										String students1[] = new String[] {yun_live, common_call};
										AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(EmContactChatActivity.this);
										alertBuilder1.setTitle(selectContactNumber);
										alertBuilder1.setCancelable(true);
										alertBuilder1.setItems(students1,new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
												PersonInfo member = EmMainActivity.mapRoster.get(jidss);
												if(which == 0){
													if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
														 Intent intent = new Intent();
														 Bundle bundle = new Bundle();
														 bundle.putString("no", member.getMobile().trim());
														 bundle.putString("type", "out");
														 intent.putExtras(bundle);
														 intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
														 startActivity(intent);
													}else
														EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
												}else if(which == 1){
													Uri u = Uri.parse("tel:" + member.getTelephone().trim());
													Intent it = new Intent(Intent.ACTION_DIAL, u);
													EmContactChatActivity.this.startActivity(it);
													EmContactChatActivity.this.overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
												}
											}
										});
										AlertDialog alertDialog1 = alertBuilder1.create();
										alertDialog1.setCanceledOnTouchOutside(true);
										alertDialog1.show();
									}
								}
							});
					AlertDialog alertDialog1 = alertBuilder1.create();
					alertDialog1.setCanceledOnTouchOutside(true);
					alertDialog1.show();
				}else if(temp.getMobile() != null && temp.getMobile().length() > 0){
	
					String students1[] = new String[] {yun_live, common_call};
					AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(EmContactChatActivity.this);
					alertBuilder1.setTitle(selectContactNumber);
					alertBuilder1.setCancelable(true);
					alertBuilder1.setItems(students1,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							PersonInfo member = EmMainActivity.mapRoster.get(jidss);
							if(which == 0){
								if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
									 Bundle bundle=new Bundle();
									 bundle.putString("no", member.getMobile().trim());
									 bundle.putString("type", "out");
									 Intent intent = new Intent();
								     intent.putExtras(bundle);
									 intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
									 startActivity(intent);
								}else
									EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
							}else if(which == 1){
								Uri u = Uri.parse("tel:" + member.getMobile().trim());
								Intent it = new Intent(Intent.ACTION_DIAL, u);
								EmContactChatActivity.this.startActivity(it);
								EmContactChatActivity.this.overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
							}
						}
					});
					AlertDialog alertDialog1 = alertBuilder1.create();
					alertDialog1.setCanceledOnTouchOutside(true);
					alertDialog1.show();
				}else{
					String students1[] = new String[] {yun_live, common_call};
					AlertDialog.Builder alertBuilder1 = new AlertDialog.Builder(EmContactChatActivity.this);
					alertBuilder1.setTitle(selectContactNumber);
					alertBuilder1.setCancelable(true);
					alertBuilder1.setItems(students1,new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog,int which) {
							PersonInfo member = EmMainActivity.mapRoster.get(jidss);
							String telephone = member.getTelephone() == null ? "" : member.getTelephone().trim();
							if(which == 0){
								if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
									if (!TextUtils.isEmpty(telephone)) {
										Bundle bundle = new Bundle();
										bundle.putString("no", telephone);
										bundle.putString("type", "out");
										Intent intent = new Intent();
										intent.putExtras(bundle);
										intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
										startActivity(intent);
									} else {
										Toast.makeText(EmContactChatActivity.this,R.string.no_mobile_number,Toast.LENGTH_LONG).show();
									}
								}else
									EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
							}else if(which == 1){
								if (!TextUtils.isEmpty(telephone)) {
									Uri u = Uri.parse("tel:" 	+ telephone);
									Intent it 		= new Intent(Intent.ACTION_DIAL, u);
									EmContactChatActivity.this.startActivity(it);
									EmContactChatActivity.this.overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
								} else {
									Toast.makeText(EmContactChatActivity.this,R.string.no_mobile_number,Toast.LENGTH_LONG).show();
								}
							}
						}
					});
					AlertDialog alertDialog1 = alertBuilder1.create();
					alertDialog1.setCanceledOnTouchOutside(true);
					alertDialog1.show();
				}
				break;
			}
			// Opens the group settings screen, or asks the user to log in again while offline.
			case R.id.btnset: {	
				if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("gid", this.jidss);
					intent.putExtras(bundle);
					intent.setClass(this, EmGroupSetNewActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				}else
					EmMainActivity.PromptToReLogin(this);
				break;
			}
			// In a single chat this calls the contact's phone; in other chats it starts a phone
			// conference.
			case R.id.tabCloudCard:
				if(this.chatType == 0){
					onCloudCardCall();			// 单聊发送云名片
				}else{
					onPhoneConference();
				}
				break;
			case R.id.tabImage:			// 点击图片
				// From API 23 the permission is requested first, and requestPermissionsSuccess
				// then calls onGetImage (code 3) or onTakePhoto (code 2).
				if(Build.VERSION.SDK_INT >= 23){
					permissionHelper.requestActivityPermissions(PermissionUtil.PermissionsForRW,3);
				}
				else{
					onGetImage();
				}
				break;
			case R.id.tabPhotograph:		// 拍照
				if(Build.VERSION.SDK_INT >= 23){
					permissionHelper.requestActivityPermissions(PermissionUtil.PermissionsForCamera,2);
				}
				else{
					onTakePhoto();
				}
				break;
			case R.id.tabVideoConference:	//视频会议
				onVideoConferenceTabClicked();
				break;
			case R.id.tabMail:
				onMailTabClicked();
				break;
			case R.id.btn_voice:		// 点击音频按钮
				// Switches between voice and text input.
				resetRecordView();
				break;
			case R.id.yunappbtn1:
			case R.id.yunappbtn2:
			case R.id.yunappbtn3:
			case R.id.yunappbtn4:
			case R.id.yunappbtn5:
			case R.id.yunappbtn6:
			case R.id.yunappbtn7:
			case R.id.yunappbtn8:
			case R.id.yunappbtn9:
			case R.id.yunappbtn10:
				// The app button's tag is a map holding the echo body, the app jid and the button
				// description.
				yunAppButtonClick(v);
				break;
				
		}
	}

	/**
	 * A phone conference needs a connection and an ONLINE or HIDE state. If the conference data
	 * was never loaded (result -2) it is fetched synchronously. The conference opens only with
	 * result 0, a balance above 0, feature "1", "3", "4" or "5", and the meeting flag set.
	 */
	private void onPhoneConference() {

		if(!NetworkChecker.isNetworkConnected(getApplicationContext()) || (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.ONLINE.ordinal() && EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.HIDE.ordinal()) ){
			showToast(R.string.netcannotuse_conference);
			return ;
		}

		if (EmMainActivity.conferenceinfo_result == -2) {
			try {
				EmConferenceinfoAIDL aidl = EmNetManager.getInstance()
						.getConferenceinfo();
				EmMainActivity.conferenceinfo_result = Integer.parseInt(aidl
						.getResult());
				EmMainActivity.conferenceinfo_hostPasscode = aidl
						.getHostPasscode();
				EmMainActivity.conferenceinfo_guestPasscode = aidl
						.getGuestPasscode();
				if (!TextUtils.isEmpty(aidl.getBalance())) {
					EmMainActivity.conferenceinfo_balance = Double
							.parseDouble(aidl.getBalance());
				}
				EmMainActivity.conferenceinfo_feature = aidl.getFeature();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (EmMainActivity.conferenceinfo_result == 0 && !(EmMainActivity.conferenceinfo_balance<=0)
				&& (EmMainActivity.conferenceinfo_feature.equals("1")
						 || EmMainActivity.conferenceinfo_feature.equals("3") || EmMainActivity.conferenceinfo_feature.equals("4") || EmMainActivity.conferenceinfo_feature.equals("5"))) {// 开启会议

			if(meetingEnable){
				Intent intent=new Intent(EmContactChatActivity.this,EmConferenceChooseUI.class);// 点击语音电话图标进入选择界面
				// Single chats and chat type 2 open the choose screen for one jid; groups open the
				// member picker with conference and check flags; discussions open the discussion
				// member screen with request code 4.
				if(chatType==0){//单聊点击语音电话跳入此界面
					
					intent.putExtra("open_type", 0);
					intent.putExtra("jid", jidss);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					
				}
				else if(chatType==1){//跳入群成员界面
					Bundle bundle;
					intent=new Intent();
					
					intent.putExtra("open_type", 1);
					
					bundle=new Bundle();
					bundle.putString("gid", jidss);//jidss是群聊ID
					intent.putExtras(bundle);
					intent.putExtra("conference", true);
					intent.putExtra("check", true);
					intent.setClass(EmContactChatActivity.this,EmGroupMemberActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					
				}
			else if (chatType == 2) {//聊天界面是同事短信
				intent.putExtra("open_type", 0);
				intent.putExtra("jid", jidss);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
			} else if (chatType == 5) {// 讨论组会议
				intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtra("open_type", 1);
				bundle.putString("jid", jidss);
				bundle.putString("guid", jidss);
				intent.putExtra("isConference", true);
				intent.putExtras(bundle);
				intent.setClass(EmContactChatActivity.this, EmDiscussMemberActivity.class);
				startActivityForResult(intent, 4);
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
			}
			}
			else{
			    Resources rs = getResources();
			    String title = rs.getString(R.string.no_csp);
			    String message = rs.getString(R.string.prompt);
			    showConferenceNoCsp(message, title);
			}
		} else {
			String message = getResources().getString(R.string.no_conference);
			showConferenceNoCsp(null,message);
		}
		
	}

	 /**
	  * Request code 3 brings the chosen image back to onActivityResult. The assistant conversation
	  * cannot send pictures.
	  */
	 private void onGetImage()
	    {
	    	if (!TextUtils.isEmpty(jidss) && jidss.equals("assistant#corp.example@im.example")) {
	    		return;
			}
	    	Intent photoPickerIntent = new Intent();
	        /* 开启Pictures画面Type设定为image */
	    	 photoPickerIntent.setAction(Intent.ACTION_PICK);
	    	 photoPickerIntent.setType("image/*");
	    	 startActivityForResult(Intent.createChooser(photoPickerIntent,getResources().getString(R.string.select_picture)), 3); 
	    }
	    
	    /**
	     * Works only with external storage mounted. An empty timestamped JPEG is created first,
	     * and its FileProvider content URI (authority package name plus ".fileprovider") is handed
	     * to the camera as the output target; request code 2 reads the path back.
	     */
	    private void onTakePhoto()
	    {
	    	if (!TextUtils.isEmpty(jidss) && jidss.equals("assistant#corp.example@im.example")) {
	    		return;
			}
	        if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
	        {
	        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/263EM";
	        File pathFile = new File(path );
	        if ( !pathFile.exists() ) 
	            pathFile.mkdirs();

	        chatCaptureImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/263EM/" + System.currentTimeMillis() + ".jpeg" ;

	            Log.d(TAG, "chatCaptureImagePath = "+chatCaptureImagePath);
	        File sJpgFile = new File(chatCaptureImagePath) ;
	        try
	        {
	            sJpgFile.createNewFile() ;
	        } catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        Uri mPhotoOutput = FileProvider.getUriForFile(EmContactChatActivity.this,getPackageName() + ".fileprovider", sJpgFile);
	        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOutput);
	 		startActivityForResult(i, 2);
	        overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
	        }else
	    	{
	        	showToast(R.string.sdcard_not_exist);
		  }
	    }
	    
	    /**
	     * A vCard mobile number, when present, overwrites the roster entry's mobile before the
	     * one-item call menu is shown.
	     */
	    private void onCloudCardCall(){
	    	
	    	PersonInfo person = EmMainActivity.mapRoster.get(jidss);
			if (person.getVCard() != null) {
				if (person.getVCard().cell != null)
					person.setMobile(person.getVCard().cell);
			}
			String mobile = person.getMobile();
			showBottomMenu(mobile != null ? mobile.trim() : null);
	    }
	    
	    /**
	     * ACTION_CALL dials at once instead of opening the dialer, which on Android needs the
	     * CALL_PHONE permission.
	     */
	    private void CallNormal(String strCallPhone) {
			Uri uri = Uri.parse("tel:" + strCallPhone.trim());
	        Intent intent = new Intent(Intent.ACTION_CALL, uri);
	        startActivity(intent);
	        overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		}

	private void showBottomMenu(final String callNum ) {
		if (callNum != null && callNum.length() > 0) {
			CustomDialogFactory.createBottomMenu(this, new String[] {
					getString(R.string.common_call) }, new CustomDialogFactory.BottomMenuClickListener() {
				
				@Override
				public void onItemClick(String clickString) {
					CallNormal(callNum);
				}
				
				@Override
				public void onCancleClick() {
					
				}
			}, 0);
		} else
			showToast(R.string.no_mobile_number);
	}

	/**
	 * Requires the conference app's package to be installed. When online, the presenter becomes
	 * the only session listener; with no known conference app id nothing happens. A missing URL is
	 * filled from the stored app record before a "meet" session is requested.
	 */
	private void onVideoConferenceTabClicked() {
	    PackageInfoUtil util = new PackageInfoUtil();
	    Boolean flag = util.isApplicationAvilible(this, "com.net263.videoconference");
	    
	    if(!flag){
	        Toast.makeText(instance,"\u8bf7\u5148\u5b89\u88c5263\u89c6\u9891\u4f1a\u8bae",Toast.LENGTH_SHORT).show();
	        return;
	    }
        if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
            EmMainActivity.PromptToReLogin(this);
        } else {
            EmSessionManager.getInstance().unRgisterAll();
            videoConferencePresenter.registerSessionResult();
            videoConferencePresenter.setContext(this);
			if (EmMainActivity.videoConferenceId == null)
				return;
			if (EmMainActivity.videoConferenceUrl == null) {
				CompanyApp app = EmChatHistoryDbAdapter.getInstance().selectSaasApp(EmMainActivity.videoConferenceId);
				if (app != null)
					EmMainActivity.videoConferenceUrl = app.getUrl();
			}
			EmChatHistoryDbAdapter dbAdapter = EmChatHistoryDbAdapter.getInstance();
			String loginName = dbAdapter.getUserSettings("name", "");
			EmSessionManager.getInstance().getAppTypeLoginUserName(EmMainActivity.videoConferenceId, "meet", loginName);
		}
	}

	/**
	 * 获取该jid的邮箱地址
	 * @param needLoad
	 * @return
     */
	private String getMailAddress(Boolean needLoad) {
		String mailaddress = "";
		if (needLoad) {
			PersonInfo person = EmMainActivity.mapRoster.get(jidss);
			if (person != null && person.getVCard() != null) {
				mailaddress = person.getVCard().email;
			}
		}
		return mailaddress;
	}

	/**
	 * 邮箱按钮点击
	 */
	private void onMailTabClicked() {
		EmSessionManager.getInstance().registerInterface(this);
		EmChatHistoryDbAdapter dbAdapter = EmChatHistoryDbAdapter.getInstance();
		String loginName = dbAdapter.getUserSettings("name", "");
		EmSessionManager.getInstance().getAppTypeLoginUserName(EmMainActivity.basemailAppId, "wm", loginName);
	}

	/**
	 * Showing hides the keyboard and the extend menu, swaps the face and close buttons, jumps to
	 * the last row and leaves voice mode. Hiding closes the extend menu and reopens the keyboard.
	 */
	private void showFaceView(boolean show) {
		if (show) {
			hideSoftKeyBoard(mEditerChat);
			if (rlExtendMenu != null)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
			layoutFaceMenu.setVisibility(View.VISIBLE);
			mBtnFace.setVisibility(View.GONE);
			mBtnCloceFace.setVisibility(View.VISIBLE);
			lvchat.setSelection(chatList.size() - 1);
			showRecordBtnLayout(false);
			mEditerChat.setFocusableInTouchMode(true);
		} else {
			if (rlExtendMenu != null && rlExtendMenu.getVisibility() == View.VISIBLE)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
			CloseFaceAndOpenInput();
			showRecordBtnLayout(false);
		}
	}

	/**
	 * If the record button is showing, the screen returns to text input with focus in the editor;
	 * otherwise it switches to voice input.
	 */
	private void resetRecordView() {
		if (mBtnRecord != null && mBtnRecord.getVisibility() == View.VISIBLE) {
			mBtnFace.setVisibility(View.VISIBLE);
			if (mEditerChat != null) {
				mEditerChat.requestFocus();
				mEditerChat.setFocusableInTouchMode(true);
			}

			showRecordBtnLayout(false);
		} else {
			showRecordBtnLayout(true);
		}
	}
	
	/**
	 * The record layout is inflated from its stub on first use, and the press-and-hold listener is
	 * attached once. Voice mode hides the editor, panels and send button; text mode shows the
	 * editor, opens the keyboard unless the face panel is open, and shows send only when there is
	 * text.
	 */
	private void showRecordBtnLayout(boolean bFlag) {
		
		// 录音布局只有语音按下的时候执行一次首先inflate
		if(mBtnRecord == null){
			ViewStub viewstub = (ViewStub)findViewById(R.id.stub_coice);
			viewstub.inflate();
			mBtnRecord = (Button) findViewById(R.id.btn_record);
			mBtnRecord.setOnTouchListener(recordButtonTouchListener);
		}

		if (bFlag) {

			hideSoftKeyBoard(mEditerChat);

			mBtnVoice.setBackgroundResource(R.drawable.btn_keyboad_bg);
			mBtnVoice.setWord(getString(R.string.word_keyboard));
			
			mBtnRecord.setVisibility(View.VISIBLE);
			layoutFaceMenu.setVisibility(View.GONE);
			mBtnCloceFace.setVisibility(View.GONE);
			mBtnFace.setVisibility(View.GONE);
			mEditerChat.setVisibility(View.GONE);
			if (rlExtendMenu != null)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
			mBtnSend.setVisibility(View.GONE);
		} else {
			mBtnVoice.setBackgroundResource(R.drawable.btn_audio);
			mBtnVoice.setWord(getString(R.string.word_voice));
			mBtnRecord.setVisibility(View.GONE);
			mEditerChat.setVisibility(View.VISIBLE);
			if (rlExtendMenu != null)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
            if (mEditerChat.getVisibility() == View.VISIBLE) {
				mEditerChat.requestFocus();
				if(layoutFaceMenu.getVisibility() != View.VISIBLE){
					showSoftKeyBoard();
				}
				
				if (mEditerChat.getText().length() > 0) {
					mBtnSend.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * If the menu exists and is hidden, it is shown over a closed keyboard with the face panel
	 * hidden. Otherwise (menu visible or never inflated) the screen returns to typing in text
	 * mode.
	 */
	private void switchExtendPanel()
	{
		if (rlExtendMenu != null && rlExtendMenu.getVisibility() != View.VISIBLE)
		{
			hideSoftKeyBoard(mEditerChat);

			rlExtendMenu.setVisibility(View.VISIBLE);
			layoutFaceMenu.setVisibility(View.GONE);
		}
		else
		{
			if (rlExtendMenu != null)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
			mBtnFace.setVisibility(View.VISIBLE);
			mBtnCloceFace.setVisibility(View.GONE);
			showSoftKeyBoard();
			mEditerChat.requestFocus();
			mEditerChat.setFocusableInTouchMode(true);
			showRecordBtnLayout(false);
		}
	}
	
	   /**
	    * Hides the emoticon panel, restores the face button and gives the chat editor focus with
	    * the keyboard open.
	    */
	   void CloseFaceAndOpenInput() {
		   	layoutFaceMenu.setVisibility(View.GONE);
			mBtnFace.setVisibility(View.VISIBLE);
			mBtnCloceFace.setVisibility(View.GONE);
			showSoftKeyBoard();
			EditText editerChat = (EditText) findViewById(R.id.chatedit);
			editerChat.requestFocus();
	    }

	/**
	 * Only the chat editor is handled. Touching it hides the new-message tip and closes an open
	 * extend or face panel. Returning false lets the editor place the cursor as usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.chatedit:

			mEditerChat.setFocusableInTouchMode(true);
			mEditerChat.requestFocus();

			if (newMsg != 0)
				hideNewMsgTip();

			if (rlExtendMenu != null && rlExtendMenu.getVisibility() == View.VISIBLE) {
				switchExtendPanel();
                mBtnCloceFace.setVisibility(View.GONE);
                mBtnFace.setVisibility(View.VISIBLE);
			} else {
				if (layoutFaceMenu.getVisibility() == View.VISIBLE) {
					CloseFaceAndOpenInput();
				} else {
					showSoftKeyBoard();
				}
			}
			break;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through goBack so the draft is saved and callbacks are removed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();

		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns the index of the mention whose "@" plus nickname equals the given text, or -1.
	 * Nicknames end in a tab, so the text must include that tab to match.
	 */
	private int findAtPosition(String atMember) {
		for (int i = 0; i < mAtMembers.size(); i++) {
			String name = "@" + mAtMembers.get(i).getNickname();
			if (name.equals(atMember)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Cancels notification id 0 and every id from 1 to EmMainActivity.notifycode, and empties the
	 * notification map.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG,"EmContactChatActivity onResume");

		MobclickAgent.onResume(this);
		
		//清除消息栏信息
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		EmMainActivity.mapNotify.clear();
		for (int i = 1; i <= EmMainActivity.notifycode; i++){
			notificationManager.cancel(i);
		}
		
		Log.d(TAG,"EmContactChatActivity onResume finish");
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

    /**
     * 输入框改变前的字符串
     */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		beforTextChangeTxt = s.toString();
	}

	/**
	 * Shared by both editors and reads whichever is visible. Blank text or the assistant chat
	 * hides the send button and, in the chat editor, forgets all mentions. In groups and
	 * discussions, a typed '@' at the cursor opens the member picker when it is the first
	 * character or follows something other than an ASCII letter or digit. Example: "hi @" opens
	 * it, "mail@" does not.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		EditText editer = (EditText) findViewById(R.id.chatedit);
		if(editer.getVisibility() == View.GONE){
			editer = (EditText) findViewById(R.id.smschatedit);
		}
		String txt = editer.getText().toString();
		if (txt.trim().length() == 0||(!TextUtils.isEmpty(jidss) && jidss.equals("assistant#corp.example@im.example"))) {
			if(mEditerChat.getVisibility() == View.VISIBLE){
				mBtnSend.setVisibility(View.GONE);
				mAtMembers.clear();
			}
			return;
		}
		mBtnSend.setVisibility(View.VISIBLE);
		if (txt.length() > beforTextChangeTxt.length()) {
			int selectionStart = editer.getSelectionStart();
			String currentStr = txt.substring(0, selectionStart);
			if (chatType!=0 && currentStr.endsWith("@")) {
				if (currentStr.length() == 1) { // 说明@的前面是空字符串，可以被@
					startSelectMembser();
					hideSoftKeyBoard(mEditerChat);
				} else {
				    char c = currentStr.charAt(currentStr.length() - 2);
				    if(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9')) {
				    } else {
                        startSelectMembser();
                        hideSoftKeyBoard(mEditerChat);
                    }
				}
			}
		}
	}

	/**
	 * The chosen member comes back to onActivityResult with request code 10 and its nickname is
	 * inserted at the cursor.
	 */
	private void startSelectMembser() {
		Intent intent = new Intent(EmContactChatActivity.this, EmAtSelectMemberActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chat_type", chatType);
		bundle.putString("id", jidss);
		intent.putExtras(bundle);
		startActivityForResult(intent, 10);
	}

	/**
	 * In SMS mode the text goes to sendSmsMessage. Otherwise blank text is ignored and offline
	 * users are asked to log in. A new lowercase UUID becomes the seqid, and the message is sent
	 * for its chat type (chat type 2 and other unknown types use the multi-chat call), echoed with
	 * addLocalMessage and reported to the main screen with code 296.
	 */
	private void sendTextMessage() {
		if (mEditerSms.getVisibility() == View.VISIBLE) {
			sendSmsMessage();
			return;
		}
		EditText editText = (EditText) findViewById(R.id.chatedit);
		String content = editText.getText().toString();
		if (TextUtils.isEmpty(content.trim())) {
			return;
		}

		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
            EmMainActivity.PromptToReLogin(this);
			return;
		}

        String seqId = UUID.randomUUID().toString().toLowerCase();
		String atExtrInfo = "";
		// The mention positions are computed from the text with its tabs, and only afterwards are
		// tabs turned into spaces for sending; both steps keep the length the same.
		if (mAtMembers.size() > 0) {
			atExtrInfo = getAtMsgInfo(content);
			// 去除Tab
			content = content.replace("\t", " ");
		}
		try {

			if(chatType == 0)
				EmNetManager.getInstance().sendMessageToPeer(jidss, content, seqId, chatimpl, 0);
			else if (chatType == 1)
				EmNetManager.getInstance().sendMessageToGroup(jidss, content, seqId, chatimpl, 0, ownerName, atExtrInfo);
			else if (chatType == 5)
				EmNetManager.getInstance().sendMessageToDiscuss( jidss, content, seqId,chatimpl, 0, atExtrInfo);
			else
				EmNetManager.getInstance().sendMessageToMult(jidss, content, seqId, chatimpl, 0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

        // The local echo is added even if the send threw a RemoteException; the delivery result
        // decides whether the row is later marked failed.
        addLocalMessage(seqId,content,jidss,null,false,null,0,0,null,null,atExtrInfo);

        Bundle bundle = new Bundle();
        bundle.putString("jid", jidss);
        bundle.putString("seqid",seqId);
        bundle.putString("content", content);
        bundle.putInt("type", chatType);

        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = 296;
        EmMainActivity.uiHandler.sendMessage(msg);

        editText.setText("");
        saveDraft("");
	}

	/** In SMS mode the text goes through the server to the contact's mobile, as the SMS screen sends it. */
	private void sendSmsMessage() {
		String content = mEditerSms.getText().toString();
		// Returns quietly when the contact is not in the roster. The message goes to the roster
		// mobile number and is reported to the main screen with code 324; no row is added to
		// chatList.
		PersonInfo member = EmMainActivity.mapRoster.get(jidss);
		if (TextUtils.isEmpty(content.trim()) || member == null) {
			return;
		}
		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
			EmMainActivity.PromptToReLogin(this);
			return;
		}
		String seqId = UUID.randomUUID().toString().toLowerCase();
		try {
			EmNetManager.getInstance().sendSmsMessageToPeer(member.getMobile(), content, seqId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		Bundle bundle = new Bundle();
		bundle.putString("no", member.getMobile());
		bundle.putString("seqid", seqId);
		bundle.putString("content", content);
		bundle.putString("name", member.getName());
		Message msg = Message.obtain();
		msg.setData(bundle);
		msg.what = 324;
		EmMainActivity.uiHandler.sendMessage(msg);
		mEditerSms.setText("");
	}

    /**
     * 获取@消息信息, 每个成员格式为 jid::@nickname::pos::length$
     *  
     * @return 格式
     */
    private String getAtMsgInfo(String content){
        // Goes through the mentions in insertion order, searching each "@nickname" after the
        // previous match. Example: "@Ann\t hi @Bob\t" gives Ann position 0 and Bob position 4+1*2
        // = 6. Group entries carry "@" and the tab-free nickname, discussion entries only the
        // nickname, and the length field counts the nickname with its tab. A mention not found is
        // skipped and does not count.
        StringBuffer stringBuffer = new StringBuffer();
        int atLength = 0;
        int posOffset =0;
        int i=0;
        for(int j=0;j<mAtMembers.size();j++){
            String atNick = "@"+mAtMembers.get(j).getNickname();
            String sub = content.substring(atLength+posOffset,content.length());
            int pos = sub.indexOf(atNick);
            if(pos!=-1){
                if(chatType==1){
                    stringBuffer.append(mAtMembers.get(j).getJid());
                    stringBuffer.append("::");
                    stringBuffer.append("@"+mAtMembers.get(j).getNickname().replace("\t", ""));
                    stringBuffer.append("::");
                    stringBuffer.append(posOffset+pos+i*2);
                    stringBuffer.append("::");
                    stringBuffer.append(mAtMembers.get(j).getNickname().length());
                    stringBuffer.append("$");
                }else if(chatType==5){
                    stringBuffer.append(mAtMembers.get(j).getJid());
                    stringBuffer.append("::");
                    stringBuffer.append(mAtMembers.get(j).getNickname().replace("\t", ""));
                    stringBuffer.append("::");
                    stringBuffer.append(posOffset+pos+i*2);
                    stringBuffer.append("::");
                    stringBuffer.append(mAtMembers.get(j).getNickname().length());
                    stringBuffer.append("$");
                }
                posOffset = pos+posOffset;
                atLength+=atNick.length();
                i++;
            }
        }
        return stringBuffer.toString();
    };
  /**
   * YunApp button click listener
   * 
   * @param view
   */
  private void yunAppButtonClick(View view) {
    HashMap map = (HashMap) view.getTag();
    String echoBody = (String) map.get("echodataBody");

    String jid = (String) map.get("jid");
    String appId = null;
    if (jid != null && !jid.equals("")) {
      // The app id is the jid before its chat domain suffix with '#' turned into '@'; a jid
      // without the suffix leaves it null.
      int end = jid.indexOf("@chat.example");
      if (end != -1) {
        appId = jid.substring(0, end).replace("#", "@");
      }
    }

    EmCompanyAppButton appButton = (EmCompanyAppButton) map.get("button");

    if ("url".equals(appButton.optype)) {
      try {
        if ("true".equals(appButton.uac)) {
          // internal link

          Bundle bundle = new Bundle();
          bundle.putString("title", name);
          bundle.putString("appId", jid);
          bundle.putString("url", (appButton.url));

          bundle.putString("needsession", "need");
          Intent browser = new Intent();
          browser.putExtras(bundle);
          browser.setClass(EmContactChatActivity.this, EmSelfBrowserActivity.class);
          EmContactChatActivity.this.startActivity(browser);

        } else {
          // Outside of the link
          Intent browser = new Intent(Intent.ACTION_VIEW);
          browser.setData(Uri.parse((appButton.url)));
          EmContactChatActivity.this.startActivity(browser);
        }
      } catch (Exception e) {
        e.printStackTrace();
        showToast("action error");
      }

    } else if ("call".equals(appButton.optype)) {
      try {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + appButton.opdata));
        EmContactChatActivity.this.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
        showToast("action error");
      }

    } else if ("app".equals(appButton.optype)) {
      try {

        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.setPackage(appButton.opdata);
        PackageManager pm = EmContactChatActivity.this.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
        // An empty result list makes next() throw, which the catch below reports as the app not
        // being installed.
        ResolveInfo ri = apps.iterator().next();
        if (ri != null) {
          String className = ri.activityInfo.name;
          Intent start = new Intent(Intent.ACTION_MAIN);

          ComponentName cn = new ComponentName(appButton.opdata, className);
          start.setComponent(cn);
          EmContactChatActivity.this.startActivity(start);
        } else {
          Log.e(TAG, "ResolveInfo is null");
        }
      } catch (Exception e) {
        e.printStackTrace();
        showToast("App not installed");
      }

    } else {
      sendYunAppMessage(appId, echoBody, appButton.buttonId, appButton.opdata);

    }
  }

  /**
   * send yun app message
   */
  private void sendYunAppMessage(String jid, String body, String buttonId,
      String opData) {

    // local id is a random UUID
    String acked = UUID.randomUUID().toString().toLowerCase();

    try {
      EmNetManager.getInstance().sendYunAppMessageToPeer(jid, null, acked,
          buttonId, body, opData, chatimpl);
    } catch (RemoteException e) {
      e.printStackTrace();
    }

  }

    /**
     * ACTION_VIEW on the invite URI; the app that handles its scheme opens the meeting.
     */
    private void startVideoConference(String vcsUri){
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(vcsUri));
        startActivity(i);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==11129&&resultCode==11130){
            VideoConferenceRoomInfo vclInfo=data.getParcelableExtra("VIDEO_CONFERENCE_ROOM_INFO");
            String inviteUrl="vcsmeeting263:///meetDetail?passcode="+vclInfo.getMsg().getHpcode()
                +"&name="+name+"&token=n&checkCode=n";
            startVideoConference(inviteUrl);
            
            String seqid=UUID.randomUUID().toString().toLowerCase();
            String msg="点击 "+inviteUrl+" 进入会议";
            chatMessagePresenter.sendTextMessage(jidss, msg, seqid, chatimpl, "", "", chatType);
            addLocalMessage(seqid, msg, jidss, null, false, null, 0, 0, null, null, "");
            chatMessagePresenter.saveToDB(jidss, seqid, chatType, msg, 296);
        } else {
            if (resultCode != RESULT_OK && !(requestCode == 1 && resultCode == 1)) {
                return;
            }
            switch (requestCode) {
            // If settings returns this chat's own id as currentJid, the conversation was left or
            // removed and the screen closes; result 1 means the history was cleared.
            case 1:
                if (data != null) {
                    String uristring = data.getExtras().getString("currentJid", "");
                    if (!TextUtils.isEmpty(uristring) && !TextUtils.isEmpty(jidss) && jidss.equals(uristring)) {
                        this.finish();
                        return;
                    }
                } 
                if(resultCode == 1) {
                    synchronized (chatList) {
                        chatList.clear();
                        newlistItemchatAdapter.notifyDataSetChanged();
                    }
                }
                break;
                // 图片
            case 2:
                // 拍照的图片可能尚未写入, 稍后再检查一次
                final File file = new File(chatCaptureImagePath);
                // If the camera has not finished writing, a worker thread waits 6 s and checks
                // once more; the upload then starts from that thread.
                if (file.exists() && file.length() > 0) {
                    sendImageMessage("file://" + chatCaptureImagePath, null);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (file.exists() && file.length() > 0) {
                                sendImageMessage("file://" + chatCaptureImagePath, null);
                            } else  if (resultCode ==  RESULT_CANCELED) {
                                Log.e(TAG, "Cancle");
                            } else {
                                Log.e(TAG, "image not exist");
                            }
                        }

                    }).start();
                }
                break;
            // The gallery URI is passed as a string, and sendImageMessage resolves it to a file
            // path.
            case 3:
                // 从相册中选择图片
                if ((data == null) || (data.getData() == null)) {
                    showToast(R.string.load_image_failed);
                    break;
                }
                sendImageMessage(data.getData().toString(), null);
                break;
            // The user already typed '@', so only the nickname is inserted at the cursor. Its
            // index in mAtMembers is the number of tab-ended mentions before the cursor. split
            // drops a trailing empty piece, so "@A\t".split gives one piece, and the trailing-tab
            // check turns that into index 1.
            case 10:
                EmAtSelectMemberActivity.SelectMember selectMember = (EmAtSelectMemberActivity.SelectMember)data.getParcelableExtra("member_data");
                if (selectMember!=null) {
                    String content = mEditerChat.getText().toString();
                    int beginPos = mEditerChat.getSelectionStart();
                    String beforStr = content.substring(0, beginPos);
                    String laterStr = "";
                    if (beginPos==content.length()) {
                        mAtMembers.add(selectMember);
                    } else {
                        laterStr = content.substring(beginPos);
                        String[] segStr = beforStr.split("\t");
                        if(segStr.length==1){
                            if(beforStr.endsWith("\t")){
                                mAtMembers.add(1, selectMember);
                            } else {
                                mAtMembers.add(0, selectMember);
                            }
                        } else {
                            mAtMembers.add(segStr.length-1, selectMember);
                        }
                    }
                    StringBuffer stringBuffer = new StringBuffer(beforStr);
                    stringBuffer.append(selectMember.getNickname());
                    stringBuffer.append(laterStr);
                    content = stringBuffer.toString();
                    mEditerChat.setText(content);
                    mEditerChat.setSelection(beginPos+selectMember.getNickname().length());
                    showSoftKeyBoard();
                }
                break;
            default:
                break;
            }
        }

    }

    /**
     * Hides the keyboard and whichever panel is open. Row positions count the list header, hence
     * position - 1; audio rows play through the adapter and picture rows are passed on to onClick.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EditText editText = (EditText) findViewById(R.id.chatedit);
        InputMethodManager inputmanger = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputmanger.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        RelativeLayout face = (RelativeLayout) findViewById(R.id.contactfacemenu);
        if (face.getVisibility() == View.VISIBLE) {
            face.setVisibility(View.GONE);
            mBtnFace.setVisibility(View.VISIBLE);
            mBtnCloceFace.setVisibility(View.GONE);
        } else {
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.extendmenu);
            if ((relativeLayout != null) && (relativeLayout.getVisibility() == View.VISIBLE)) {
                relativeLayout.setVisibility(View.GONE);
                EditText editText1 = (EditText) findViewById(R.id.chatedit);
                InputMethodManager inputmanger1 = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputmanger1.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
            }
        }

        int index = position - 1;
        EmMessage msgInfo = chatList.get(index);
        if ("audio".equals(msgInfo.callType)) {
            newlistItemchatAdapter.playAudioAt(index);
        } else if (msgInfo.isPic) {
            onClick(view);
        }
    }

    /**
     * 退出聊天界面
     */
    void goBack() {
        // The cleanup runs on a background executor while the UI thread finishes the screen at
        // once. It saves the draft, removes the per-type service callbacks, sends the session list
        // the last message as a preview (code 263) and the deletion state (code 261), and removes
        // @ records for the room.
        ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                String drafts = mEditerChat.getText().toString();
                saveDraft(drafts);
                try {
                    if (chatType == 0 && EmNetManager.getInstance() != null) {
                        EmNetManager.getInstance().removeUserChat(jidss, chatimpl);
                        EmNetManager.getInstance().removePresenceList(presence);
                        // 移除个人名片接口

                        EmNetManager.getInstance().setVCardInterface(null);
                    } else if (chatType == 1 && EmNetManager.getInstance() != null) {
                        EmNetManager.getInstance().removeUserChat(jidss+"@group.im.example", chatimpl);
                        EmNetManager.getInstance().delGroupInterface(mGroupResultImpl);
                    } else if (chatType == 2&& EmNetManager.getInstance() != null) {
                        EmNetManager.getInstance().removeUserChat(jidss, chatimpl);
                        EmNetManager.getInstance().removeMultChatInterface(jidss, new EmMultChatResultImpl());
                    }
                    if(!TextUtils.isEmpty(ownerJidString)){
                        EmNetManager.getInstance().removeUserChat(ownerJidString, chatimpl);
                    }
                    
                    EmDiscussManager.getInstance().removeInterface(discussImpl);
                    EmNetManager.getInstance().removeConferenceinfoInterface(mConferenceinfoResultImpl);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

                showTime.clear();
                currentShowTime = 0;
                nextShowTime = 0;
                String showconvcallType=getResources().getString(R.string.msg_type_audio);
                // A preview is built only when the list holds more than one row.
                if(chatList!=null&&chatList.size()>1){
                    EmMessage msgBean = null;
                    msgBean = chatList.get(chatList.size() - 1);
                    // 通知session界面取最新的一条消息
                    Bundle b = new Bundle();
                    b.putString("jid", jidss);
                    String chatjid = msgBean.getChatjid();
                    b.putString("chatjid", chatjid);
                    String showcontent="";
                    String showname = null;
                    String calltype = null;
                    // The current user's own rows and the contact's rows show the bare body. Rows
                    // from anyone else get a name prefix taken from the group nickname, then the
                    // roster name, then the row name, then the jid. Example: group nickname "Li"
                    // and body "ok" give "Li: ok".
                    if(chatjid == null||chatjid.equals(jidss)||chatjid.equals(EmApplication.getInstance().getUserId_2())){
                        showcontent=msgBean.body;
                    }else{
                        if(chatType==1){
                            GroupInfo groupInfo = EmMainActivity.mapGroup.get(jidss);
                            if(groupInfo!=null){
                                showname = groupInfo.mapNickname.get(chatjid);
                            }
                        }
                        if(TextUtils.isEmpty(showname)){
                            PersonInfo info = EmMainActivity.mapRoster.get(chatjid);
                            if (info != null) {
                                showname = info.getName();
                            } else {
                                showname = msgBean.name;
                                if (showname == null) {
                                    showname = chatjid;
                                }
                            }
                        }
                        
                        if(!TextUtils.isEmpty(showname) && !"call".equals(msgBean.callType)){
                            showcontent=String.format("%s: %s",showname,msgBean.body);
                        }else{
                            showcontent = msgBean.body;
                        }
                    }
                    calltype = msgBean.getCallType();
                    // In groups and discussions an audio row shows the audio label after the name;
                    // in single chats it shows the audio label alone.
                    if (chatType == 1||chatType == 5) {
                        if(!TextUtils.isEmpty(showname)){
                            showcontent=String.format("%s: %s",showname,msgBean.body);
                            if(!TextUtils.isEmpty(calltype)&&calltype.equals("audio")){
                                showcontent=String.format("%s: %s",showname,showconvcallType);
                            }
                        }
                    } else if(!TextUtils.isEmpty(calltype)&&calltype.equals("audio")){
                        showcontent=String.format("%s",showconvcallType);
                    }
                    if (chatType == 0) {
                        if(msgBean.getRoleType()==0&&!TextUtils.isEmpty(calltype)&&calltype.equals("audio")){
                            showcontent=String.format("%s",showconvcallType);
                        }
                    }
                    
                    if(!TextUtils.isEmpty(calltype)&&calltype.equals("yunapp")){
                        b.putString("sessionTitle", msgBean.title);
                    }
                    b.putString("content", showcontent);
                    b.putString("calltype", msgBean.callType);
                    Message m = Message.obtain();
                    m.setData(b);
                    m.what = 263;
                    EmSessionActivity.instance.uiHandler.sendMessage(m);
                }
                Bundle b = new Bundle();
                b.putString("jid", jidss);
                // A session whose rows were all deleted in this screen is removed from the
                // database and from the main list instead of being kept empty.
                if((chatType==0||chatType==1
                        ||chatType==5)&&isMessageDel
                        &&chatList.size()==0){
                    b.putBoolean("isMessageDel", true);
                    EmChatHistoryDbAdapter.getInstance().deleteSessionItem(jidss);
                    EmMainActivity.instance.deletesession(jidss);
                }else{
                    b.putBoolean("isMessageDel", false);
                }
                Message m = Message.obtain();
                m.setData(b);
                m.what = 261;
                EmSessionActivity.instance.uiHandler.sendMessage(m);
                mapTempVcard.clear();
                EmChatHistoryDbAdapter.getInstance().deleteAtMsgByRoomId(jidss);
            }
        });

        // Runs on the UI thread right away, before the background cleanup finishes.
        EmMainActivity.atInfoList.remove(jidss);
        finish();
        this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
        EmSessionManager.getInstance().unRgisterAll();
    }

    /**
     * Stops the adapter's current action and hides the extend menu when the screen leaves view.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(newlistItemchatAdapter!=null){
            newlistItemchatAdapter.cancel();
        }
        if(rlExtendMenu!=null&&rlExtendMenu.getVisibility()==View.VISIBLE){
            rlExtendMenu.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing instance makes pending uiHandler messages and late chat callbacks return without
     * touching the dead screen. Unregistering the receiver is guarded because onCreate may have
     * returned before registering it. If unread state remains, the session is marked read up to
     * the last row's timestamp, or up to now when that is empty.
     */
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
        if (chatList != null && chatList.size() > 0) {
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
        EmChatManager.getInstance().removeInterface(chatimpl);
        EmSessionManager.getInstance().unRgisterAll();
    }

    /**
     * 聊天列表初始化
     */
    private void init(Intent intent) {
        // Reads the extras (jid, type, who, name, callType, unread flags, backtype, smsmode),
        // binds the views, sets the title per chat type, restores the draft, picks chat or SMS
        // input, loads the first page and registers the chat callback. getInt and getBoolean
        // return 0 or false for missing keys, so the null checks below never fire.
        layoutFaceMenu = (RelativeLayout) findViewById(R.id.contactfacemenu);
        Bundle b = intent.getExtras();
        Boolean bsmsmode = false;
        if (b != null) {
            jidss = b.getString("jid");
            chatType = b.getInt("type");
            who = b.getString("who");
            name = b.getString("name");
            callType = b.getString("callType");
            // Opening from a notification always counts as unread; otherwise the unRead and
            // unread_count extras decide.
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

        mBtnVoice = (WordImageButton) findViewById(R.id.btn_voice);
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
        // The settings button appears only for single chats, groups and discussions. A group or
        // discussion with no stored members has them fetched in the background.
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
        // With normal transcript mode the list scrolls to new rows only if it was already showing
        // the last one.
        lvchat.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        lvchat.listviewinterface = this;
        lvchat.setOnScrollListener(this);

        newlistItemchatAdapter = new EmChatAdapter(chatList, this,
                callType, chatType);
        // A known contact shows its name and presence and gets pull-to-refresh. The service
        // account shows only a title and no pull-to-refresh. An unknown contact shows the name
        // from the intent, and app chats also hide the presence line.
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
            // A group or discussion missing from the main maps closes the screen before any
            // history loads.
            if (null == groupinfo) {
                finish();
                return;
            }

            // With no nicknames known, the group callback is registered so AddGroupInfo can fill
            // sender names into the rows.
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

        // A saved draft is restored with the cursor at its end, the keyboard open and send
        // visible. Without one the editor cannot take focus until the user touches it.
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

        // App chats and the service account have no input menu.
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
                // Only single, non-app chats ask for the contact's vCard and presence.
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
        // Files are kept per user, under "default" when no uid is known.
        String currentUid = IndividualSetting.getCurrentUid();
        currentUid = TextUtils.isEmpty(currentUid) ? "default" : currentUid;
        catchDir = FileManager.getInstance(EmContactChatActivity.this, currentUid).getFileBox();
        startCleanTimer();
    }
    /**
     * 点击加号 弹出操作菜单
     */
    private void initExtenceMenu() {
        // The stub is inflated only once; the click listeners are set again on every call. Groups
        // and discussions turn the cloud-card tile into a phone-conference tile.
        if (rlExtendMenu == null) {
            ViewStub chatExtVS = (ViewStub) findViewById(R.id.chat_ext_menu_stub);
            rlExtendMenu = (RelativeLayout) chatExtVS.inflate();
        }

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

    /**
     * Shows a one-button notice dialog titled with the prompt string and carrying message.
     */
    private void showConferenceNoCsp(String title, String message) {
        CustomDialogFactory.showCommonNoticeDialog(EmContactChatActivity.this, getString(R.string.prompt), message, getString(R.string.affirm), null);
    }

    /**
     * Posts code 8, so refreshContactChatList is called from the UI thread.
     */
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

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {
        final  EmMessage msg=chatList.get(index-1);
        ArrayList<String> menu=new ArrayList<String>();
        if(msg.getRoleType()==0) {
            if(!msg.isPic&&!"audio".equals(msg.callType))
                menu.add(getString(R.string.copy));
            //支持本人消息撤回
            if (!getString(R.string.with_draw_msg).equals(msg.body)) {
                menu.add(getString(R.string.withdraw));
            }
        }else{
            if(!msg.isPic&&!"audio".equals(msg.callType))
            menu.add(getString(R.string.copy));
        }
        String [] menuList= menu.toArray(new String[0]);

        if (menuList!=null&&menuList.length>0) {
            CustomDialogFactory.showSelectMenuDialog(this, msg_select, menuList, new CustomDialogFactory.BottomMenuClickListener() {
                @Override
                public void onItemClick(String seleName) {
                    if (seleName.equals(getString(R.string.copy))) {
                        // 得到剪贴板管理器
                        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        EmMessage emMessage = chatList.get(index - 1);
                        cmb.setText(emMessage.body);
                    } else if (seleName.equals(getString(R.string.withdraw))) {//撤销消息
                        try {
                            // Only when the service accepts the withdrawal is the row replaced and
                            // removed from the service database under the message type for this
                            // chat (chat, groupchat or discussion).
                            if (EmNetManager.getInstance().withdrawMsg(chatType, jidss, msg.seqid, chatimpl)) {
                                EmContactChatActivity.this.withdrawMsg(jidss, msg.seqid);
                                org.jivesoftware.smack.packet.Message.Type type = null;
                                if (chatType == 0)
                                    type = org.jivesoftware.smack.packet.Message.Type.chat;
                                else if (chatType == 1)
                                    type = org.jivesoftware.smack.packet.Message.Type.groupchat;
                                else if (chatType == 5)
                                    type = org.jivesoftware.smack.packet.Message.Type.discussion;
                                EmServiceDbAdapter.getInstance(EmContactChatActivity.this).withdrawMsgFromDB(type.ordinal(), jidss, msg.seqid);

                            } else {
                                showToast(R.string.withdraw_msg_failed);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            showToast(R.string.withdraw_msg_failed);
                        }
                    }
                }

                @Override
                public void onCancleClick() {

                }
            },0);
        }

        return true;
    }

    /**
     * Calls the contact through the in-app call screen: a dialog when both numbers exist,
     * otherwise straight to whichever one exists, or a toast when there is none.
     */
    public void startCall() {
        PersonInfo person = EmMainActivity.mapRoster.get(jidss);
        if (person != null && person.getMobile() != null && person.getMobile().length() > 0 && person.getTelephone() != null && person.getTelephone().length() > 0) {
            String[] items = {String.format(mobile + ":%s", person.getMobile()), String.format(studio_camera + ":%s", person.getTelephone())};
            AlertDialog.Builder builder = new AlertDialog.Builder(EmContactChatActivity.this);
            builder.setTitle(selectContactNumber);
            builder.setCancelable(true);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PersonInfo person = EmMainActivity.mapRoster.get(jidss);
                    if (which == 0) {
                        if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("no", person.getMobile());
                            bundle.putString("type", "out");
                            intent.putExtras(bundle);
                            intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
                            startActivity(intent);
                        } else {
                            EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
                        }

                    } else if (which == 1) {
                        if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("no", person.getTelephone());
                            bundle.putString("type", "out");
                            intent.putExtras(bundle);
                            intent.setClass(EmContactChatActivity.this, EmCallOutActivity.class);
                            startActivity(intent);
                        } else {
                            EmMainActivity.PromptToReLogin(EmContactChatActivity.this);
                        }
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        } else if (person != null && person.getMobile() != null && person.getMobile().length() > 0) {
            if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("no", person.getMobile());
                bundle.putString("type", "out");
                intent.putExtras(bundle);
                intent.setClass(this, EmCallOutActivity.class);
                startActivity(intent);
            } else {
                EmMainActivity.PromptToReLogin(this);
            }

        } else if (person != null && person.getTelephone() != null && person.getTelephone().length() > 0) {
            if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("no", person.getTelephone());
                bundle.putString("type", "out");
                intent.putExtras(bundle);
                intent.setClass(this, EmCallOutActivity.class);
                startActivity(intent);
            } else {
                EmMainActivity.PromptToReLogin(this);
            }

        } else {
            Toast.makeText(EmContactChatActivity.this, R.string.no_mobile_number, Toast.LENGTH_LONG).show();
        }
    }

    //缓存草稿
    private void saveDraft(String text) {
        if (text != null && text.length() > 0) {
            EmDraft tempDraft = EmMainActivity.emDraftList.get(jidss);
            boolean ishaveSession = false;
            synchronized (EmMainActivity.itemssessionList) {
                for (EmSession ses : EmMainActivity.itemssessionList) {
                    String sesid = ses.getmSessionId();
                    if (sesid != null && sesid.equals(jidss)) {
                        ishaveSession = true;
                        break;
                    } else if (sesid == null && tempDraft != null) {
                        if (tempDraft.getContent().equals(text)) {
                        }

                    }
                }

                if (!ishaveSession && (tempDraft == null || tempDraft != null && !tempDraft.getContent().equals(text))) {
                    //自己插入一个会话存入数据库
                    String seqid = UUID.randomUUID().toString().toLowerCase();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", jidss);
                    bundle.putString("seqid", seqid);
                    bundle.putString("content", "");
                    bundle.putBoolean("isDraft", true);
                    bundle.putInt("type", chatType);
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    msg.what = 296;
                    EmMainActivity.uiHandler.sendMessage(msg);
                }
            }
            if (tempDraft != null && !tempDraft.getContent().equals("")) {
                if (!text.equals(tempDraft.getContent())) {
                    EmChatHistoryDbAdapter.getInstance().addDraft(jidss, text, System.currentTimeMillis() + 10 + "");
                    if (EmMainActivity.emDraftList == null)
                        EmMainActivity.emDraftList = new HashMap<String, EmDraft>();
                    EmMainActivity.emDraftList.remove(jidss);
                    tempDraft.setContent(text);
                    tempDraft.setJid(jidss);
                    tempDraft.setDate(System.currentTimeMillis() + "");
                    EmMainActivity.emDraftList.put(jidss, tempDraft);
                }
            } else if (tempDraft == null) {//第一次输入草稿
                EmChatHistoryDbAdapter.getInstance().addDraft(jidss, text, System.currentTimeMillis() + 10 + "");
                EmDraft draft = new EmDraft();
                draft.setContent(text);
                draft.setJid(jidss);
                draft.setDate(System.currentTimeMillis() + "");
                if (EmMainActivity.emDraftList == null)
                    EmMainActivity.emDraftList = new HashMap<String, EmDraft>();
                EmMainActivity.emDraftList.put(jidss, draft);
            }
        } else {
            EmDraft drMain = EmMainActivity.emDraftList.get(jidss);
            if (drMain != null) {
                EmChatHistoryDbAdapter.getInstance().delDraftByJid(jidss);
                EmMainActivity.emDraftList.remove(jidss);
                Bundle bundle = new Bundle();
                bundle.putString("jid", jidss);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 374;
                EmMainActivity.uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Loads one page on a new thread. With more than 20 unread messages (not in app chats) every
     * unread row loads at once and either the @ tip or the unread tip is shown; otherwise rows are
     * read from offset 20*(pageId-1)+addmessage in ascending order. The rows are merged under the
     * list lock, time headers are marked and the list is sorted by timestamp.
     */
    private void refreshContactChatList() {
        Log.e("refreshContactChatList", "refreshContactChatList start");
        new Thread(new Runnable() {
            public void run() {
                Log.e("refreshContactChatList", "refreshContactChatList run start");
                if (TextUtils.isEmpty(jidss)) {
                    return;
                }

                List<EmMessage> oldList;
                if (!"yunapp".equals(callType) && unreadCount > 20) {
                    if (chatType == 0) {
                        oldList = EmChatHistoryDbAdapter.getInstance().getsingleUnreadMsg(jidss, unreadCount);
                    } else {
                        oldList = EmChatHistoryDbAdapter.getInstance().getUnreadMsg(jidss, unreadCount, chatType);
                        mAtMsgInfos = EmChatHistoryDbAdapter.getInstance().getAtInfoByRoomId(jidss);
                    }

                    if (mAtMsgInfos.size() > 0) {
                        // The room's @ records are removed from the database once read into
                        // memory, so they are shown only once.
                        EmChatHistoryDbAdapter.getInstance().deleteAtMsgByRoomId(jidss);
                    }
                    if (isNeedShowAtMsg(oldList, mAtMsgInfos)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 显示@提示
                                showAtTip(mAtMsgInfos.size());
                                unreadCount = 0;
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 显示未读消息提示
                                showUnreadTip(unreadCount);
                                unreadCount = 0;
                            }
                        });
                    }
                    // Moves the offset past the rows already loaded beyond the normal page size so
                    // the next page follows them. Example: 35 unread add 15.
                    addmessage = addmessage + unreadCount - 20;
                } else {
                    if (chatType == 0) {
                        if (jidss.indexOf("@chat.example") == -1) {
                            jidss += "@chat.example";
                        }
                        oldList = EmChatHistoryDbAdapter.getInstance().getPageCHByJidAndDate(jidss,
                                20 * (pageId - 1) + addmessage, "asc");
                        // 添加saas消息回复按钮
                        for (final EmMessage message : oldList) {
                            if (message.hasButton > 0)
                                message.emButtonList = EmChatHistoryDbAdapter.getInstance().selectSaasAppButtonList(message.seqid);
                        }
                    } else if (chatType == 1) {
                        oldList = EmChatHistoryDbAdapter.getInstance().getPageCHByGidAndDate(jidss,
                                20 * (pageId - 1) + addmessage, "asc");
                    } else if (chatType == 5) {
                        oldList = EmChatHistoryDbAdapter.getInstance().getPageCHByGuidAndDate(jidss,
                                20 * (pageId - 1) + addmessage, "asc");
                    } else {
                        oldList = null;
                    }
                }

                synchronized (chatList) {
                    if (chatList == null)
                        chatList = new ArrayList<EmMessage>();
                    // Only page 1 empties the list; older pages are added to it and the sort puts
                    // them first.
                    if (pageId == 1) {
                        chatList.clear();
                    }
                    if (oldList != null) {
                        chatList.addAll(oldList);
                        showTimeList(oldList);
                    }
                    chatListCompare tempCompare = new chatListCompare();
                    Collections.sort(chatList, tempCompare);
                    final int c = (oldList == null ? 0 : oldList.size()) + 1;
                    // An empty page stops the spinner and makes sure the adapter is attached, but
                    // does not advance pageId, so the next pull asks for the same offset.
                    if (oldList == null || oldList.size() <= 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                lvchat.onRefreshComplete();
                                if (newlistItemchatAdapter == null)
                                    newlistItemchatAdapter = new EmChatAdapter(chatList, EmContactChatActivity.this, callType, chatType);
                                lvchat.setAdapter(newlistItemchatAdapter);
                            }
                        });
                        return;
                    }
                    pageId++;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            lvchat.onRefreshComplete();

                            if (lvchat.getAdapter() == null) {
                                newlistItemchatAdapter = new EmChatAdapter(chatList, EmContactChatActivity.this, callType, chatType);
                                lvchat.setAdapter(newlistItemchatAdapter);
                            } else {
                                newlistItemchatAdapter.notifyDataSetChanged();
                            }
                            // Position c is the row right after the newly added rows (the header
                            // is row 0), so the previous top row stays near the top. Example
                            // offset: header 60 and screen height 1600 give 120 - 10 = 110 px.
                            lvchat.setSelectionFromTop(c, (int) (lvchat.getHeaderHeight() * 2 - EmPlatFormFunction.getHeightPixs() * 5.f / 800));
                        }
                    });
                }
            }
        }).start();
    }

    // 判断是否需要显示@消息
    private boolean isNeedShowAtMsg(List<EmMessage> msgList, List<AtMsgInfo> atMsgList) {
        // True only for groups and discussions with more than 20 unread rows, more unread rows
        // than @ entries, and the first @ entry older than the 20th unread row. Example: 30
        // unread, 2 @ entries, @ at 1000 and row 19 at 2000 give true.
        return (chatType == 1 || chatType == 5) && msgList != null && msgList.size() > 0 && atMsgList != null && atMsgList.size() > 0 && msgList.size() > atMsgList.size() && msgList.size() > 20 &&
                Long.valueOf(atMsgList.get(0).getMsgTime()) < Long.valueOf(msgList.get(19).getTimeMillisecond());
    }

    // 显示@提示
    private void showAtTip(int atCount) {
        // Tapping scrolls to the first @ row and removes its entry; if the row is not in the list,
        // the entry is dropped and the count updated. With no entries left, the tap hides the
        // unread tip.
        final TextView textView = (TextView) findViewById(R.id.at_tip);
        textView.setVisibility(View.VISIBLE);
        textView.setText(String.format(getString(R.string.unread_at_msg), atCount));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAtMsgInfos.size() > 0) {
                    int i;
                    for (i = 0; i < chatList.size(); i++) {
                        if (chatList.get(i).getSeqId().equals(mAtMsgInfos.get(0).getMsgId())) {
                            lvchat.smoothScrollToPositionFromTop(i, 0, 200);
                            removeAtMsg(mAtMsgInfos.get(0).getMsgId());
                            break;
                        }
                    }
                    if( i==chatList.size()) {
                       mAtMsgInfos.remove(0);
                        updateAtMsgCount(mAtMsgInfos.size());
                    }
                } else {
                    hideUnreadTip();
                }
            }
        });
    }

    // 移除已读@类型消息
    private void removeAtMsg(String mid) {
        // Removes entries with this message id and refreshes the count shown in the tip.
        for (int i = 0; i < mAtMsgInfos.size(); i++) {
            if (mAtMsgInfos.get(i).getMsgId().equals(mid)) {
                mAtMsgInfos.remove(i);
                updateAtMsgCount(mAtMsgInfos.size());
            }
        }
    }

    // 更新@提示中的@消息数量
    private void updateAtMsgCount(int atCount) {
        // Zero hides the tip; otherwise the text shows the current list size, as "99+" above 99.
        TextView textView = (TextView) findViewById(R.id.at_tip);
        if (atCount == 0) {
            hideAtTip();
        } else {
            textView.setText(String.format(getString(R.string.unread_at_msg), mAtMsgInfos.size() > 99 ? "99+" : mAtMsgInfos.size()));
        }
    }

    // 显示消息提示
    private void showUnreadTip(int msgCount) {
        // Shows the count ("99+" above 99); tapping scrolls to the top, where the preloaded unread
        // rows begin.
        final TextView textView = (TextView) findViewById(R.id.unread_tip);
        textView.setVisibility(View.VISIBLE);
        textView.setText(String.format(getString(R.string.unread_msg), msgCount > 99 ? "99+" : msgCount));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvchat.smoothScrollToPositionFromTop(0, 0, 300);
            }
        });
    }

	/**
	 * AudioRecordMedia reports a recording failure through this interface; startRecording's
	 * listener deletes the file and hides the overlay.
	 */
	public static interface AudioRecordListenner {
		void onRecordError(String message);
	}

	/**
	 * Fades the tip out over 500 ms and sets it to GONE when the fade ends; it does nothing if the
	 * tip is hidden.
	 */
	public void hideUnreadTip(){
		final View mUntrReadTip=findViewById(R.id.unread_tip);
		if (mUntrReadTip.getVisibility()==View.VISIBLE){
			AlphaAnimation mAlphaAnimation=new AlphaAnimation(1.0F,0.0F);
			mAlphaAnimation.setDuration(500L);
			mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation paramAnimation) {

				}

				@Override
				public void onAnimationRepeat(Animation paramAnimation) {
				
				}

				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					mUntrReadTip.setVisibility(View.GONE);
				}
			});
			mUntrReadTip.startAnimation(mAlphaAnimation);
		}
	}

	public void hideAtTip(){
		final View mAtTip=findViewById(R.id.at_tip);
		if (mAtTip.getVisibility()==View.VISIBLE){
			AlphaAnimation mAlphaAnimation=new AlphaAnimation(1.0F,0.0F);
			mAlphaAnimation.setDuration(500L);
			mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation paramAnimation) {

				}

				@Override
				public void onAnimationRepeat(Animation paramAnimation) {

				}

				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					mAtTip.setVisibility(View.GONE);
				}
			});
			mAtTip.startAnimation(mAlphaAnimation);
		}
	}

	/**
	 * False means the touch is above the record button's top edge, which the touch listener treats
	 * as cancel.
	 */
	private boolean isMoved(MotionEvent event) {
		if (event.getY() < mBtnRecord.getY()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * A bright-screen lock with ON_AFTER_RELEASE, acquired with no timeout, keeps the screen on
	 * while recording; keepScreenOnRelease frees it.
	 */
	private void keepScreenOnLock() {
		pManager = ((PowerManager) getSystemService(POWER_SERVICE));
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ChatRoomActivity");
		mWakeLock.acquire();
	}

	private void keepScreenOnRelease() {
		if ((this.mWakeLock != null) && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
			;
		}
	}

	/**
	 * Stops the adapter, plays a tone and starts a new file in the cache directory. The recorder
	 * and its error listener are created once and reused. A 63 s countdown ticking every second
	 * advances mSoundLength; from 51 to 59 s it shows the seconds left (at 55 it shows 5), and
	 * when it finishes it sets 60 and stops the recording.
	 */
	private void startRecording() {

		newlistItemchatAdapter.cancel();
		EmPlatFormFunction.getInstance(EmContactChatActivity.this).playSound(R.raw.dtmf_1);
		isShowCancle = false;
		// A recorder still in START state from an earlier press is stopped and released before the
		// new file begins.
		if ((mState == RecordStatus.START) && (mediaRecorder != null)) {
			mediaRecorder.stop();
			mediaRecorder.destroy();
		}
		mSoundLength = 0;
		if (mediaRecorder == null) {
			mediaRecorder = new AudioRecordMedia();
			mediaRecorder.setAudioRecordListener(new AudioRecordListenner() {
						@Override
						public void onRecordError(String message) {
							File file = new File(soundFilePath);
							if (file.exists()) {
								file.delete();
							}
							showToast(R.string.check_record_permission);
							showSoundView(RecordStatus.STOP);
						}
					});
		}
		if (mediaRecorder != null) {
			soundFilePath = catchDir.getAbsolutePath() + "/voice" + "-" + FileUpload.getRadomString();
			Log.d(TAG, "record file path : " + soundFilePath);
			mediaRecorder.setOutFileName(soundFilePath);
			mediaRecorder.start();
			showSoundView(RecordStatus.START);

			isRecordFinish = false;
			mCountDownTimer = new CountDownTimer(63000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

					mSoundLength++;
					if (!isShowCancle) {
						if (mSoundLength <= 50 || mSoundLength >= 60)
							return;
						int timeDiff = 60 - mSoundLength;
						mSoundText.setText(String.format(getString(R.string.tag_last_record_time), timeDiff < 0 ? 0 : timeDiff));
					}
				}

				@Override
				public void onFinish() {
					mSoundLength = 60;
					keepScreenOnRelease();
					stopRecording();
				}
			};
			mCountDownTimer.start();
		}
	}

	/**
	 * Called only while isRecordFinish is false, which startRecording sets after creating the
	 * countdown, so mCountDownTimer is never null here. Stop errors are ignored. A file of at
	 * least 2 s with content is sent unless it was cancelled; a shorter existing file is deleted
	 * with a toast. Example: 1 s is deleted, 5 s is sent.
	 */
	private void stopRecording() {
		keepScreenOnRelease();
		showSoundView(RecordStatus.STOP);
		mState = RecordStatus.IDLE;
		mCountDownTimer.cancel();
		isRecordFinish = true;
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.destroy();
			} catch (Exception e) {
			}
			File soundFile = new File(soundFilePath);
			if (!soundFile.exists() || this.mSoundLength >= 2) {
				if (soundFile.exists() && soundFile.length() > 0) {
					if (!isSendAudioCancel) {
						sendAudioMessage(soundFile, this.mSoundLength, null);
						Log.d(TAG, "send audio message");
					} else {
						Log.i(TAG, "send audio message canceled");
					}
				} else {
					Log.e(TAG, "audio file not exit or empty");
				}
			} else {
				Toast.makeText(this, getString(R.string.record_time_too_short), Toast.LENGTH_LONG).show();
				soundFile.delete();
			}
		}
	}

	/**
	 * After 2 s the service is asked to mark the message failed; groups pass the jid with the
	 * group domain suffix. Chat types other than 0, 1 and 5 are not marked.
	 */
	private void markMsgSendFailed(final String msgIdString) {
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (chatType == 0) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss);
					} else if (chatType == 1) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss + "@group.im.example");
					} else if (chatType == 5) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}

	// moffPhotoFile audio file
	private void sendAudioMessage(File moffPhotoFile, final int soundLength, String seqId) {

		String msgId;
		if (TextUtils.isEmpty(seqId)) {
			msgId = FileUpload.getRadomString();
		} else {
			msgId = seqId;
		}

		if (TextUtils.isEmpty(seqId)) {
			saveAudioMessage(soundLength, msgId, moffPhotoFile.getName());
		}
		Log.d(TAG, "message id : " + msgId);
		final String msgIdString = msgId;
		FileUpload.getInstance().uploadFile(moffPhotoFile, new UploadProgressListener() {

			@Override
			public void transferred(long arg0) {
			}

			@Override
			public void transferStarted(String arg0, long arg1) {
				Log.d(TAG, "file transfer started");
			}

			@Override
			public void transferFinished(int arg0, FileResult result) {
				Log.d(TAG, "file transfer finished");
				try {
					if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
						Log.e(TAG, "user status offline, msg send failed");
						markMsgSendFailed(msgIdString);
					} else {
						if (chatType == 0) {
							EmNetManager.getInstance().sendAudioMessageToPeer(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength);
						} else if (chatType == 1) {
							EmNetManager.getInstance().sendAudioMessageToGroup(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength, ownerName);
						} else if (chatType == 5) { // 讨论组
							EmNetManager.getInstance().sendAudioMessageToDiscuss(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength);
						} else {
							Log.e(TAG, "unknown chat type");
						}
						addLocalMessage(msgIdString, getString(R.string.audio_check_in_new_version), jidss, result.getServer(), false, result.getFidString(),soundLength, result.getPort(), "audio", null, null);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "send audio msg failed : ");
					e.printStackTrace();
					markMsgSendFailed(msgIdString);
				}
				EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType, result.getServer(), result.getPort(), soundLength);
			}

			@Override
			public void transferFailed(int reason, String cause) {
				Log.d(TAG, "file transfer failed : " + reason);
				markMsgSendFailed(msgIdString);
			}

		}, false);
	}

	/**
	 * Reports the voice message to the main screen (code 296) as already played, then echoes it
	 * with the owner's jid as chat jid and the file name as fid.
	 */
	private void saveAudioMessage(int soundLength, String msgId, String fid) {
		Bundle bundle = new Bundle();
		bundle.putString("jid", jidss);
		bundle.putString("seqid", msgId);
		bundle.putString("content", getString(R.string.msg_type_audio));
		bundle.putInt("type", chatType);
		bundle.putString("calltype", "audio");
		bundle.putString("fid", fid);
		// audio length
		bundle.putInt("audio_length", soundLength);
		// mark audio is read
		bundle.putInt("audio_is_read", 1);
		Message message = Message.obtain();
		message.setData(bundle);
		message.what = 296;
		EmMainActivity.uiHandler.sendMessage(message);
		addLocalMessage(msgId, getString(R.string.audio_check_in_new_version), ownerJidString,null, false, fid, soundLength, 0,"audio", null, null);
	}

	/**
	 * A new image is resolved to a real path and recorded first, with its id as both body and
	 * name. A worker then scales it to 720 px if the file is over 5 MB or the screen is at least
	 * 720 px high, otherwise to 200 px. It saves PNG or JPEG under the id in the cache directory,
	 * uploads it and sends it. A resend (seqId given) uploads the given path as it is.
	 */
	private void sendImageMessage(String pic, String seqId) {
		String msgId;
		if (TextUtils.isEmpty(seqId)) {
			msgId = FileUpload.getRadomString();
		} else {
			msgId = seqId;
		}

		if (TextUtils.isEmpty(seqId)) {
			final String realPath = ImageUtils.getRealPath(this, pic);
			if (TextUtils.isEmpty(realPath)) {
				showToast(R.string.load_image_failed);
				return;
			}
			final String imgName = msgId;
			saveImageMessage(pic, imgName, imgName);
			final File file = new File(realPath);
			if (file.exists()) {
				final String msgIdString = msgId;
				new Thread(new Runnable() {
					@Override
					public void run() {
						DisplayMetrics dm = getResources().getDisplayMetrics();						
						// Example: a 3 MB photo on a 1280 px-high screen gets 720; on a 640
						// px-high screen it gets 200.
						int maxSize = (file.length() > (5 * 1024 * 1024) || dm.heightPixels >= 720) ? 720 : 200;
						Bitmap bitmap = ImageUtils.getBitmap(realPath, maxSize, maxSize);
						String destPath = catchDir.getAbsolutePath() + "/" + msgIdString;
						File destFile = null;
						if (realPath.endsWith(".png")) {
							destFile = ImageUtils.saveLocalImage(destPath, bitmap, 256, Bitmap.CompressFormat.PNG);
						} else {
							destFile = ImageUtils.saveLocalImage(destPath, bitmap, 256, Bitmap.CompressFormat.JPEG);
						}
						if (destFile != null && destFile.exists() && destFile.length() > 0) {
							FileUpload.getInstance().uploadFile(destFile, new UploadProgressListener() {

								@Override
								public void transferred(long arg0) {
								}

								@Override
								public void transferStarted(String arg0, long arg1) {
									Log.d(TAG, "file transfer started");
								}

								@Override
								public void transferFinished(int arg0, FileResult result) {
									Log.d(TAG, "file transfer finished");
									try {
										if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
												.ordinal()) {
											Log.e(TAG, "user status offline, msg send failed");
											markMsgSendFailed(msgIdString);
										} else {
											if (chatType == 0) {
												EmNetManager.getInstance().sendPicMessageToPeer(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											} else if (chatType == 1) {
												EmNetManager.getInstance().sendPicMessageToGroup(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0, ownerName);
											} else if (chatType == 5) { // 讨论组
												EmNetManager.getInstance().sendPicMessageToDiscuss(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											} else {
												EmNetManager.getInstance().sendPicMessageToMult(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											}
										}
									} catch (RemoteException e) {
										Log.e(TAG, "send audio msg failed : ");
										e.printStackTrace();
										markMsgSendFailed(msgIdString);
									}
									EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType,
											result.getServer(), 0, 0);

									// The uploaded server is written into the local row so the
									// adapter can build the picture's download address.
									updateLocalMsg(msgIdString, result.getServer());
								}

								@Override
								public void transferFailed(int reason, String cause) {
									Log.d(TAG, "file transfer failed : " + reason);
									markMsgSendFailed(msgIdString);
								}
							}, true);
						} else {
							// Send error
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast(R.string.load_image_failed);
								}
							});
						}
					}
				}).start();
			} else {
				showToast(R.string.load_image_failed);
			}
		} else {
			final String msgIdString = msgId;
			FileUpload.getInstance().uploadFile(new File(pic), new UploadProgressListener() {

				@Override
				public void transferred(long arg0) {
				}

				@Override
				public void transferStarted(String arg0, long arg1) {
					Log.d(TAG, "file transfer started");
				}

				@Override
				public void transferFinished(int arg0, FileResult result) {
					Log.d(TAG, "file transfer finished");
					try {
						if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
								.ordinal()) {
							Log.e(TAG, "user status offline, msg send failed");
							markMsgSendFailed(msgIdString);
						} else {
							if (chatType == 0) {
								EmNetManager.getInstance().sendPicMessageToPeer(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							} else if (chatType == 1) {
								EmNetManager.getInstance().sendPicMessageToGroup(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0, ownerName);
							} else if (chatType == 5) { // 讨论组
								EmNetManager.getInstance().sendPicMessageToDiscuss(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							} else {
								EmNetManager.getInstance().sendPicMessageToMult(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							}
						}
					} catch (RemoteException e) {
						Log.e(TAG, "send audio msg failed : ");
						e.printStackTrace();
						markMsgSendFailed(msgIdString);
					}
					EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType,
							result.getServer(), 0, 0);

					updateLocalMsg(msgIdString, result.getServer());

				}

				@Override
				public void transferFailed(int reason, String cause) {
					Log.d(TAG, "file transfer failed : " + reason);
					markMsgSendFailed(msgIdString);
				}
			}, true);
		}

	}

	/**
	 * Searches from the newest row backwards, sets picserver on the first row with the seqid and
	 * posts a redraw.
	 */
	private void updateLocalMsg(final String seqid, String picserver) {
		synchronized (chatList) {
			if ((this.chatList != null) && (this.chatList.size() > 0)) {
				for (int i = chatList.size()-1; i >=0; i--) {
					if (chatList.get(i).seqid.equals(seqid)) {
						chatList.get(i).picserver = picserver;
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								newlistItemchatAdapter.notifyDataSetChanged();
							}
						}, 0);
						return;
					}
				}
			}
		}
	}

    /**
     * Reports the image to the main screen with the id as content and fid, then echoes it as a
     * picture row whose local path is the original image string.
     */
    private void saveImageMessage(String image_name, String seqid, String serverName) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString("jid", jidss);
        dataBundle.putString("seqid", seqid);
        dataBundle.putString("content", seqid);
        dataBundle.putString("fid", serverName);
        dataBundle.putInt("type", chatType);
        Message msg = Message.obtain();
        msg.setData(dataBundle);
        msg.what = 296;
        EmMainActivity.uiHandler.sendMessage(msg);
        addLocalMessage(seqid, seqid, ownerJidString, null,
                true, null, 0, 0, "image", image_name, null);
    }

    /**
     * The overlay is inflated on first use and swallows touches so the list underneath does not
     * react. START shows the slide-to-cancel prompt and attaches the recorder to the level view.
     * RESTART returns from cancel and shows the seconds left after 50 s (at 55 it shows 5). CANCEL
     * shows the cancel look and sets the cancel flag. STOP hides everything.
     */
    private void showSoundView(RecordStatus state) {
        if (mSoundLayout == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.sound_view_stub);
            mSoundLayout = viewStub.inflate();
            mSoundLayout = findViewById(R.id.sound_layout);
            mSoundView = (SoundView) findViewById(R.id.sound_view);
            mSoundText = (Button) findViewById(R.id.sound_text);
            mRecordLastTime = (TextView) findViewById(R.id.tv_record);
            mRecordCancle = (ImageView) findViewById(R.id.iv_record_cancle);
            mSoundLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        if (mState == state) {
            return;
        }
        mState = state;
        switch (state) {
            case START:
                mRecordCancle.setVisibility(View.GONE);
                mRecordLastTime.setVisibility(View.GONE);
                mBtnRecord.setText(R.string.up_to_send);
                mSoundLayout.setVisibility(View.VISIBLE);
                mSoundText.setText(R.string.upgliding_cancel_rcd);
                mSoundText.setBackgroundResource(android.R.color.transparent);
                mSoundView.setVisibility(View.VISIBLE);
                mSoundView.playStatus = true;
                mSoundView.setRecorder(mediaRecorder);
                mSoundView.invalidate();
            {
                break;
            }
            case RESTART:
                mRecordCancle.setVisibility(View.GONE);
                mSoundView.setVisibility(View.VISIBLE);
                mSoundView.playStatus = true;
                if (mSoundLength > 50) {
                    mSoundText.setText(String.format(getString(R.string.tag_last_record_time), (60 - mSoundLength)));
                } else {
                    mSoundText.setText(R.string.upgliding_cancel_rcd);
                }
                mSoundText.setBackgroundResource(android.R.color.transparent);
                isSendAudioCancel = false;
                mSoundView.invalidate();
            {
                break;
            }
            case CANCEL:
                mSoundView.playStatus = false;
                mRecordCancle.setVisibility(View.VISIBLE);
                mSoundView.setVisibility(View.GONE);
                mSoundText.setText(R.string.loosen_finger_cancel_rcd);
                mSoundText.setBackgroundResource(R.drawable.cancle_bg);
                isSendAudioCancel = true;
            {
                break;
            }
            case STOP:
                mBtnRecord.setText(R.string.press_record);
                mSoundView.playStatus = false;
                mSoundLayout.setVisibility(View.GONE);
            {
                break;
            }
        }
    }

    /**
     * Returns 0.0 when the stored balance string is null or empty; text that is not a number
     * throws.
     */
    public Double getBalance() {
        Double balance = 0.0;
        if (EmMainActivity.balanceString != null && !EmMainActivity.balanceString.equals("")) {
            balance = Double.valueOf(EmMainActivity.balanceString);
        }
        return balance;
    }

    /**
     * Group callbacks are registered in init when the group has no stored members; only the name
     * change and leave events are handled.
     */
    @Override
    public void groupStateNewMemberJoinGroup(String gid, String jid, String name, String inviter) {

    }

    @Override
    public void groupStateChangeNickName(String gid, String jid, String nickname) {

    }

    @Override
    public void groupStateChangeGroupPublic(String gid, String nickname) {

    }

    @Override
    public void groupStateChangeGroupName(final String gid, final String nickname) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The title changes only if the event is for this conversation.
                if (gid != null && jidss != null && jidss.equals(gid)) {
                    TextView text = (TextView) findViewById(R.id.chattitle);
                    text.setVisibility(View.VISIBLE);
                    text.setText(nickname);
                }
            }
        });

    }

    @Override
    public void groupStateMemberLeaveGroup(String gid, String jid) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Only the current user leaving this very group closes the screen.
                if (jid != null && jid.equals(EmApplication.getInstance().getUserId_2())) {
                    if (gid != null && gid.equals(jidss)) {
                        // The current user has left this group, return directly.
                        finish();

                    }
                }
            }
        });

    }

    @Override
    public void groupStateDoTicked(String gid) {

    }

    @Override
    public void groupStateDoEnd(String gid) {

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.sessionImage) {
            try {
                String jid = (String) v.getTag();
                if (!TextUtils.isEmpty(jid)) {
                    // Process at 's member.
                    EmAtSelectMemberActivity.SelectMember mCurrentSelectedMember = new EmAtSelectMemberActivity.SelectMember();
                    PersonInfo roster = EmMainActivity.mapRoster.get(jid);
                    if (roster != null) {
                        mCurrentSelectedMember.setJid(jid);
                        mCurrentSelectedMember.setNamePinyin(roster.getPinYin());
                        mCurrentSelectedMember.setNickname(roster.getName() + "\t");
                    } else {
                        int pos = (Integer) v.getTag(R.string.item_pos);
                        EmMessage emMessage = chatList.get(pos);
                        mCurrentSelectedMember.setJid(jid);
                        mCurrentSelectedMember.setNickname(emMessage.name + "\t");
                    }
                    if (!TextUtils.isEmpty(mCurrentSelectedMember.getJid()) && (!TextUtils.isEmpty(mCurrentSelectedMember.getNickname()))) {

                        Log.d(TAG, "at member name " + mCurrentSelectedMember.getNickname());
                        String chatContent = mEditerChat.getText().toString();
                        if (chatContent.length() == 0) {
                            StringBuffer buffer = new StringBuffer("@");
                            buffer.append(mCurrentSelectedMember.getNickname());
                            String text = buffer.toString();
                            mEditerChat.setText(text);
                            mEditerChat.setSelection(text.length());
                            mAtMembers.add(mCurrentSelectedMember);

                        } else {
                            int cursorPosition = mEditerChat.getSelectionStart();
                            int length = chatContent.length();
                            if (cursorPosition == length) {
                                StringBuffer buffer = new StringBuffer(chatContent);
                                buffer.append("@");
                                buffer.append(mCurrentSelectedMember.getNickname());
                                String text = buffer.toString();
                                mEditerChat.setText(text);
                                mEditerChat.setSelection(text.length());
                                mAtMembers.add(mCurrentSelectedMember);
                            } else {
                                String left = chatContent.substring(0, cursorPosition);
                                String right = chatContent.substring(cursorPosition);
                                StringBuffer buffer = new StringBuffer(left);
                                buffer.append("@");
                                buffer.append(mCurrentSelectedMember.getNickname());
                                buffer.append(right);
                                String text = buffer.toString();
                                mEditerChat.setText(text);
                                mEditerChat.setSelection(left.length() + mCurrentSelectedMember.getNickname().length() + 1);
                                String leftStr[] = left.split("\t");
                                if (leftStr.length == 1) {
                                    if (left.endsWith("\t")) {
                                        mAtMembers.add(1, mCurrentSelectedMember);
                                    } else {
                                        mAtMembers.add(0, mCurrentSelectedMember);
                                    }
                                } else {
                                    mAtMembers.add(left.endsWith("\t") ? leftStr.length : leftStr.length - 1, mCurrentSelectedMember);
                                }

                            }
                        }
                        showSoftKeyBoard();
                        mEditerChat.requestFocusFromTouch();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DEL == keyCode) {
            int cursorPosition = mEditerChat.getSelectionStart();
            if (cursorPosition == 0) {
                return false;
            }
            String chatContent = mEditerChat.getText().toString();
            int length = chatContent.length();
            if (cursorPosition == length) {
                // at the end of string.
                if (chatContent.endsWith("\t") && chatContent.indexOf('@') != -1) {
                    String lastStr = chatContent.substring(chatContent.lastIndexOf('@'));
                    int pos = findAtPosition(lastStr);
                    if (pos != -1) {
                        // At the end of the text the removed mention is always the last one
                        // recorded.
                        mAtMembers.remove(mAtMembers.size() - 1);
                        String text = chatContent.substring(0, chatContent.length() - lastStr.length());
                        mEditerChat.setText(text);
                        mEditerChat.setSelection(text.length());
                        return true;
                    }
                }
            } else {
                String left = chatContent.substring(0, cursorPosition);
                String right = chatContent.substring(cursorPosition);
                if (left.endsWith("\t") && left.indexOf('@') != -1) {
                    String lastStr = left.substring(left.lastIndexOf('@'));
                    int pos = findAtPosition(lastStr);
                    if (pos != -1) {
                        int currentPos = left.length() - lastStr.length();
                        StringBuilder sb = new StringBuilder();
                        sb.append(left.substring(0, currentPos));
                        sb.append(right);
                        mEditerChat.setText(sb.toString());
                        mEditerChat.setSelection(currentPos);
                        String[] leftArr = left.split("\t");
                        int mAtMembersPos = (leftArr.length - 1);
                        mAtMembers.remove(mAtMembersPos);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Orders rows by their timestamp strings, which matches numeric order only while the strings
     * have the same number of digits, as 13-digit millisecond values do; an empty timestamp in the
     * first argument sorts it first.
     */
    public static class chatListCompare implements Comparator<Object> {
        public int compare(Object a, Object b) {
            EmMessage h1 = (EmMessage) a;
            EmMessage h2 = (EmMessage) b;
            String lastTime_1 = h1.getTimeMillisecond();
            String lastTime_2 = h2.getTimeMillisecond();
            if (TextUtils.isEmpty(lastTime_1)) {
                return -1;
            }
            if (TextUtils.isEmpty(lastTime_2)) {
                return 1;
            }
            return lastTime_1.compareTo(lastTime_2);
        }
    }

    ;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    public void onShowMsg(String msg) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    void stopCleanTimer() {
        if (cleanTimer != null) {
            cleanTimer.cancel();
            cleanTimer = null;
        }
    }

    /**
     * Runs on the timer's thread 2 s after start and then every 30 s. If unread state is set, it
     * clears the flag and tells the service the session is read up to the last row's time, or up
     * to now when that time is empty.
     */
    void startCleanTimer() {
        stopCleanTimer();
        cleanTimer = new Timer();
        Timer timer = cleanTimer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // It acts when there is at least one message. A missing last timestamp
                    // falls back to the current time.
                    if (null != chatList && chatList.size() > 0) {
                        String lastTime = chatList.get(chatList.size() - 1).getTimeMillisecond();
                        if (TextUtils.isEmpty(lastTime)) {
                            lastTime = String.valueOf(System.currentTimeMillis());
                        }
                        if (hasUnRead && !TextUtils.isEmpty(lastTime)) {
                            try {
                                hasUnRead = false;
                                EmNetManager.getInstance().sessionCleanBySessionId(jidss, lastTime);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 2000, 30000);
        }
    }

    /**
     * An existing row with the same seqid (a resend) is replaced by a new one stamped now. isRead
     * is stored through setPort, and callers pass the upload port there. The row gets a time
     * header when it is at least 5 minutes after the previous last row; 200 ms later the list
     * redraws, jumps to the end and hides the new-message tip.
     */
    public void addLocalMessage(String seqid, String body, String jid,
                                String picServer, boolean isPic, String fidString,
                                int playLength, int isRead, String callType,
                                String localPath, String atInfo) {
        synchronized (chatList) {
            for (EmMessage msg : chatList) {
                if (msg.seqid.equals(seqid)) {
                    chatList.remove(msg);
                    break;
                }
            }
            EmMessage mchatmessage = new EmMessage();
            mchatmessage.seqid = seqid;
            mchatmessage.body = body;
            Date d = Calendar.getInstance().getTime();
            long now = d.getTime();
            mchatmessage.date = "" + now;
            mchatmessage.setTimeMillisecond("" + now);
            mchatmessage.isPic = isPic;
            mchatmessage.callType = callType;
            mchatmessage.picserver = picServer;
            mchatmessage.setChatjid(jid);
            mchatmessage.setPort(isRead);
            mchatmessage.setFidString(fidString);
            mchatmessage.setFileLen(playLength);
            mchatmessage.setLocalImagePath(localPath);
            mchatmessage.setAtInfo(atInfo);
            String currentShowTimeString;
            int size = chatList.size();
            if (size > 0) {
                currentShowTimeString = chatList.get(size - 1).getTimeMillisecond();
            } else {
                currentShowTimeString = "0";
            }
            currentShowTime = Long.parseLong(currentShowTimeString);
            String nextShowTimeStr = mchatmessage.getTimeMillisecond();
            nextShowTime = Long.parseLong(nextShowTimeStr);
            if (currentShowTime + 300000L <= nextShowTime) {
                currentShowTime = nextShowTime;
                showTime.put(nextShowTimeStr, mchatmessage);
            }
            chatList.add(mchatmessage);
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    newlistItemchatAdapter.notifyDataSetChanged();
                    lvchat.setSelection(chatList.size() - 1);
                    if (newMsg != 0) {
                        hideNewMsgTip();
                    }
                }
            }, 200);
        }

    }

    //收到消息之后显示时间之間的逻辑，和登陆之后每个聊天的人之间要显示时间的逻辑，时间间隔是5分钟

    private void showTimeList(List<EmMessage> list) {

        // The first row of each loaded list always gets a header and becomes the new base; each
        // later row gets one only at least 300000 ms after the base.
        for (int i = 0; i < list.size(); i++) {
            EmMessage message = list.get(i);
            String nextShowTimeStr = message.getTimeMillisecond();
            String seqId = message.getSeqId();
            if (mapSeqid == null) {
                mapSeqid = new HashMap<String, Object>();
            }
            if (!TextUtils.isEmpty(seqId)) {
                mapSeqid.put(seqId, seqId);
            }
            if (!TextUtils.isEmpty(nextShowTimeStr)) {
                if (i == 0) {
                    currentShowTime = Long.parseLong(nextShowTimeStr);
                    showTime.put(nextShowTimeStr, message);
                } else {
                    EmMessage message2 = list.get(i);
                    nextShowTimeStr = message2.getTimeMillisecond();
                    nextShowTime = Long.parseLong(nextShowTimeStr);
                    if (currentShowTime + 300000L <= nextShowTime) {
                        currentShowTime = nextShowTime;
                        showTime.put(nextShowTimeStr, message2);
                    }
                }
            }

        }

    }

    /**
     * Only updateDiscussInfoTopic does anything: it updates the stored topic for this discussion
     * and posts code 10001, which sets the title again or closes the screen if the discussion has
     * gone.
     */
    class EMDiscussResultImpl implements EmDiscussImpInterface {

        @Override
        public void addDiscussMemberOneByOne(String gid, String jid,
                                             String discussname) {

        }

        @Override
        public void addDiscussListOneByOne(String gid, int joinState,
                                           String name1, String jidowner, int bnDisturb, String maxnumber, String nuMember, String upgrade, String type, String custom) {

        }

        @Override
        public void getDiscussListInfo(EmDiscuss mdiscuss) {

        }

        @Override
        public void updateDiscussInfoTopic(String gid, String topic) {
            if (gid.equals(jidss)) {
                DiscussItem discuss = EmMainActivity.mapDiscuss.get(gid);
                if (discuss != null) {
                    discuss.setTopic(topic);
                    EmMainActivity.mapDiscuss.put(gid, discuss);
                }
            }
            if (uiHandler != null) {
                Message message = uiHandler.obtainMessage(10001);
                message.sendToTarget();
            }

        }

        @Override
        public void handleQuitDiscuss(String gid, String jid, String name) {

        }

        @Override
        public void handleInvite(String gid, String jid) {

        }

        @Override
        public void addDiscussMember(EmDiscussItem emDiscuss) {

        }

    }

    /**
     * Only AddGroupInfo does anything: it copies each member's group nickname into the first row
     * from that member, then redraws.
     */
    class EMGroupResultImpl extends EMGroupInterface.Stub {

        @Override
        public void addGroupListOneByOne(String gid, int joinState,
                                         String nickname, String jid, String type) {

        }

        @Override
        public void ShowGroupInvitation(EmGroup mGroupInfo) {

        }

        @Override
        public void GetGroupListInfo(EmGroup chatgroup) {

        }

        @Override
        public void addGroupMemberOneByOne(String gid, String jid,
                                           String nickname, String type, String role, String custom) {

        }

        @Override
        public void AddGroupInfo(EmGroup chatgroup) {

            GroupInfo groupInfo = EmMainActivity.mapGroup.get(jidss);
            if (null != groupInfo) {
                List<GroupInfo.Member> memberList = groupInfo.getMemberList();
                for (GroupInfo.Member member : memberList) {
                    String jid = member.getJid();
                    String nickname = groupInfo.mapNickname.get(jid);
                    synchronized (chatList) {
                        for (EmMessage emMessage : chatList) {
                            String chatjid = emMessage.getChatjid();
                            if (chatjid.equals(jid)) {
                                emMessage.name = nickname;
                                break;
                            }
                        }
                    }
                }
            }
            EmContactChatActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    newlistItemchatAdapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public void DoTicked(String gid) throws RemoteException {

        }

        @Override
        public void DoEnd(String gid) throws RemoteException {

        }

        @Override
        public void handleGroupID(String fromString, String toString)
                throws RemoteException {

        }

    }

    @Override
    public int getPermissionsRequestCode() {
        return 0;
    }

    /**
     * A bare jid equal to this chat sets the presence label from its status string. A full jid
     * stores the resource and posts code 4, which reads the roster state instead.
     */
    class EmPresenceResultImpl extends EmPresenceInterface.Stub {

        @Override
        public void HandlePresenceChanged(EmPresence emPresence) {
            String from = emPresence.from;
            int slashIndex = from.indexOf("/");
            if(slashIndex==-1){
                if(from.equals(jidss)){
                    final EmPresence presence = emPresence;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView chatstate = (TextView)findViewById(R.id.chatstate);
                            String status = presence.status==null?"":presence.status;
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
                    source = from.substring(slashIndex);
                    Message m = Message.obtain();
                    m.what = 4;
                    uiHandler.sendMessage(m);
                }
            }

        }

    }

    /**
     * Runs on a binder thread. A message is dropped when the screen is gone, when its seqid was
     * already added, when its msgtype does not match the chat type (1 single, 2 group, 5
     * discussion) or when it is addressed to another conversation. Each content node becomes its
     * own row with the shared seqid, and addmessage grows by one per call so paging offsets stay
     * correct.
     */
    class EmChatResultImpl extends EmChatInterface.Stub {
        @Override
        public void HandleChatMessage(EmMessage emMessage) throws RemoteException {
            if(instance == null) {
                return;
            }

            if (mNewMsgIds.get(emMessage.getSeqId()) != null) {
                return;
            }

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

            // The own id is cut at its domain suffix so that the contains test matches the sender
            // field with or without a resource.
            myJid = myJid.split("@263em.com")[0];
            String body = emMessage.getBody();
            body = EmChatContent.getChatContent(EmChatContent.convertXmlStr(body),false);
            hasUnRead = true;
            // For the user's own messages (sent from another device), the chat jid becomes the
            // recipient, so the row is tied to this conversation.
            if (from.contains(myJid)) {// 自己发的消息
                emMessage.setRoleType(0);
                from = to;

            } else {
                emMessage.setRoleType(1);
            }
            List<EmChatContent.EMCHATNODE> emChatNodes = EmChatContent
                    .getChatContent(EmChatContent.convertXmlStr(body));
            synchronized (chatList) {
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
                    mNewMsgIds.put(message.seqid, message.seqid);
                    chatList.add(message);
                }
                // With no row before the ones just added the base stays 0, so any positive
                // arrival time qualifies.
                String showTimer = "0";
                if(chatList.size()>emChatNodes.size()){
                    EmMessage msgEntity = chatList.get(chatList.size()-1-emChatNodes.size());
                    showTimer = msgEntity.getTimeMillisecond();
                }
                 currentShowTime = Long.parseLong(showTimer);
                String arriveTime = emMessage.getTimeMillisecond();
                 nextShowTime = Long.parseLong(arriveTime);
                if (currentShowTime + 5*60*1000 <= nextShowTime) {
                    currentShowTime = nextShowTime;
                    showTime.put(arriveTime,emMessage);
                }
                instance.addmessage++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newlistItemchatAdapter.notifyDataSetChanged();
                        incomingMsg();
                    }
                });
            }
        }

        /**
         * A confirm result of 1 means delivery failed: the row is marked failed, and in groups and
         * discussions its @ information is saved so a resend can restore it. Other results change
         * nothing.
         */
        @Override
        public void HandleChatConfirm(String seqid, int confirmResult, String reason,
                                      String type) throws RemoteException {
            if(instance == null) {
                return;
            }

            if(confirmResult == 1) {
                Log.d(TAG, "HandleChatFailed seqid:[" + seqid + "]");
                synchronized (chatList) {
                    for (EmMessage message : chatList) {
                        if (!TextUtils.isEmpty(seqid) && seqid.equals(message.seqid)) {
                            message.isFailed = 1;
                            if (chatType == 1 || chatType == 5) {
                                // 记录@消息信息
                                if(!TextUtils.isEmpty(message.getAtInfo())) {
                                    EmChatHistoryDbAdapter.getInstance().addAtMsgInfo(jidss, seqid, EmApplication.getInstance().getUserId_2(), message.getAtInfo(), message.getTimeMillisecond());
                                }
                            }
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
            // The chatType parameter hides the field and is not used; withdrawMsg checks the jid
            // against this conversation.
            withdrawMsg(tojid,seqId);
        }
    }

    /**
     * Occupant jids carry "nick::id" after the slash. Example: "room/Li::u1" gives name Li and
     * chat jid "u1" plus the domain. A "moderator" role is remembered, and code 3 refreshes the
     * conference title.
     */
    class EmMultChatResultImpl extends EmMultChatInterface.Stub {
        @Override
        public synchronized void memberStatus(String roomJid, String jid, boolean available, String role) {
            item = new EmMainActivity.CHATITEM();
            String[] sarray = jid.substring(jid.indexOf("/") + 1, jid.length())
                    .split("::");
            item.chatjid = sarray[1] + "@263em.com";
            item.name = sarray[0];
            item.c = Calendar.getInstance();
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
            m.what = 3;
            m.setData(b);
            uiHandler.sendMessage(m);
        }

    }

    class EmVCardResultImpl implements EmVCardImpInterface {
        @Override
        public void handleVCardInfo(EmVCard emVCard, String jid) {
            // A null vCard is ignored.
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
            // A roster contact is updated in place, creating its vCard if it has none; an unknown
            // user is kept in mapTempVcard.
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
            // A picture version that differs from the one at open, or a missing one, clears this
            // chat's cached avatar, redraws the rows and notifies the session screen with 0x111.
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
     * Stores the conference account data in EmMainActivity's static fields, which
     * onPhoneConference reads; a result or balance that is not numeric throws.
     */
    static class EmConferenceinfoResultImpl extends EmConferenceinfoInterface.Stub {
        @Override
        public void HandleConferenceinfo(String result, String hostPasscode, String guestPasscode, String balance, String feature) throws RemoteException {
            EmMainActivity.conferenceinfo_result = Integer.parseInt(result);
            EmMainActivity.conferenceinfo_hostPasscode = hostPasscode;
            EmMainActivity.conferenceinfo_guestPasscode = guestPasscode;
            EmMainActivity.conferenceinfo_balance = Double.parseDouble(balance);
            EmMainActivity.conferenceinfo_feature = feature;
            Log.d("HandleConferenceinfo", "result:[" + result + "]hostPasscode:[" + hostPasscode + "]guestPasscode:[" + guestPasscode + "]balance:[" + balance + "]feature:[" + feature + "]");
        }
    }

    /**
     * Answers the "wm" session request from the mail button. It posts a record to the main screen
     * chosen by backtype, removes the chat and presence callbacks, builds the mail URL and opens
     * the main screen on tab 3.
     */
    class EmSessionResultImpl extends  EmSessionInterface.Stub{

        @Override
        public void HandleSessionResult(String jidss, String fullusername,
                                        String email, String userid, String sessionkey, String resource) {
            // Inside this method jidss is the parameter, so the activity's conversation id is read
            // through EmContactChatActivity.this; the usr value in the URL below is the parameter.
            String emailReceiver = EmContactChatActivity.this.jidss.split("@")[0].replace("#", "@");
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
                // A context jid with '@' is posted as a multi-chat record; one without is posted
                // as a group with the group domain suffix added.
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
            // Only the part of the base mail URL before the first '&' is kept, and no '?' is added
            // here.
            EmMainActivity.mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",
                    EmMainActivity.basemailUrl.split("&")[0],
                    jidss, sessionkey, resource, emailReceiver);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("tab", 3);
            intent.putExtras(bundle);
            intent.setClass(EmContactChatActivity.this, EmMainActivity.class);
            startActivity(intent);
        }
    }
}
