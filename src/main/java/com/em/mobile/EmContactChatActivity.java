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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, TextWatcher,
        View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface,
        AbsListView.OnScrollListener, MyListView.ChatListViewinterface, EmGroupStateImpInterface, View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    public static final String SPECIAL_CHAR = "\t";
    public static EmContactChatActivity instance;
    private static boolean hasUnRead = false;

    private final int MAX_RECORD_TIME = 60;//按住语音时最大的录音时长
    private final int MAX_REMAIN_TIME = 10;//距离最大录音时间还有多长时开始倒计时

    private PowerManager pManager;
    private PowerManager.WakeLock mWakeLock;

    private View mSoundLayout = null;
    private RecordStatus mState = RecordStatus.IDLE;//录音的状态
    private SoundView mSoundView;
    private Button mSoundText;
    private TextView mRecordLastTime;
    private ImageView mRecordCancle;
    private int mSoundLength = 1;//录音时长
    private CountDownTimer mCountDownTimer;//倒计时，用于提示用户录音剩余时间

    private boolean isRecordFinish = true;//是否录音完成
    private boolean isSendAudioCancel = false;

    private TextView mNewMsgTip;
    private int unreadCount = 0;//未读信息数

    private Button mBtnRecord;

    private String beforTextChangeTxt;
    String callType;
    private File catchDir;
    private String chatCaptureImagePath;
    int chatType;
    private Timer cleanTimer;
    private String emailAddress;
    long endTime;
    EmMainActivity.CHATITEM item;
    ArrayList<EmMainActivity.UNIONITEM> jidslist;
    String jidss;
    String localRecentMillTime;
    private EditText mEditerChat;
    private PhoneStatReceiver mPhoneStatReceiver;
    private float mYFirst;
    private AudioRecordMedia mediaRecorder;
    EmMainActivity.UNIONITEM moderator;
    String name;
    private EmChatAdapter newlistItemchatAdapter;
    String ownerJidString;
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

    private ImageButton mBtnReturn;
    private ImageButton mBtnFace;
    private ImageButton mBtnExtence;
    private Button mBtnSend;

    private EditText mEditerSms;
    private ImageButton mBtnCloceFace;

    /**
     * Request codes for results from other activities. They must stay distinct from each other.
     */
    private final int RESULT_ACTICITY_PIC = 3;
    private final int RESULT_ACTIVITY_CAMER = 2;
    private final int RESULT_ACTIVITY_SELECTE = 10;
    private final int CHAT_MSG_PAGE_SIZE = 20;
    private final int CANCLE_AT_MSG = 16;

    private ArrayList<EmAtSelectMemberActivity.SelectMember> mAtMembers = new ArrayList<>();

    private HashMap<String, String> mNewMsgIds = new HashMap<>();

    public class PhoneStatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast except a new outgoing call falls through to a check of the current
            // call state.
            if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (tm.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        // When a call starts ringing, the adapter's cancel is called. The null
                        // check covers a broadcast that arrives before the adapter is created.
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

    private EmConferenceinfoResultImpl mConferenceinfoResultImpl = new EmConferenceinfoResultImpl();

    private EMGroupResultImpl mGroupResultImpl = new EMGroupResultImpl();

    private PermissionHelper permissionHelper = new PermissionHelper(this, this);

    public EmChatResultImpl chatimpl = new EmChatResultImpl();

    EmPresenceResultImpl presence = new EmPresenceResultImpl();

    EmRoamingMsgsResultImpl roamimpl = new EmRoamingMsgsResultImpl();

    public EmVCardResultImpl impl = new EmVCardResultImpl();

    EMDiscussResultImpl discussImpl = new EMDiscussResultImpl();

    public HashMap<String, EmVCard> mapTempVcard = new HashMap<String, EmVCard>();

    String TAG = EmContactChatActivity.class.getSimpleName();
    boolean netrefresh = true;
    public boolean isMessageDel = false;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Clears netrefresh before the refresh is started, so the refresh is marked as not
            // coming from the network.
            netrefresh = false;
            roamimpl.HandleRoamingMsgsResult(null);
        }
    };

    MyListView.OnRefreshListener dropDownListener = new MyListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Clears lasttime before the pull-down refresh.
            lasttime = null;
            roamimpl.HandleRoamingMsgsResult(null);
        }
    };

    String copycontent = null;
    RelativeLayout layoutFaceMenu = null;
    RelativeLayout rlExtendMenu = null;
    String ownerName = "";

    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Messages can still be queued after the static instance is cleared; they are dropped.
            // Every case reads fields through instance, not through this handler's own activity.
            if (instance == null) {
                return;
            }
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
                    // The count is the number of participants, e.g. 4 entries in jidslist show the
                    // conference title followed by "(4)".
                    view.setText(String.format(instance.getString(R.string.instant_conference) + "(%d)",
                            instance.jidslist.size()));
                    instance.newlistItemchatAdapter.notifyDataSetChanged();
                    lvchat.setSelection(instance.chatList.size() - 1);
                    break;
                }
                case 4: {
                    PersonInfo info = EmMainActivity.mapRoster.get(instance.jidss);
                    TextView view = (TextView) instance.findViewById(R.id.chatstate);
                    // A contact missing from the roster shows the same text as PC online. A state
                    // not listed here leaves the previous text in place.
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
                    if (instance.isFirstInto) {
                        instance.isFirstInto = false;
                    }
                    if (instance.isOffLineFirstQuery) {
                        instance.isOffLineFirstQuery = false;
                    }
                    if (instance.isNetQuery) {
                        instance.isNetQuery = false;
                    }
                    // After the first-load flags are cleared, it sends code 2 so the list
                    // refreshes and scrolls to its last item.
                    Message refreshMessage = Message.obtain();
                    refreshMessage.what = 2;
                    if (uiHandler != null) {
                        uiHandler.sendMessage(refreshMessage);
                    }
                    break;
                }
                case 9:
                    // Timeout fallback. It acts only while the first network query is still
                    // pending, so a late timeout after the query has finished does nothing. This
                    // early return skips super.handleMessage.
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
                        // The list header adds rows before the messages, so slidePosition is
                        // shifted by the header row count and the top offset is headContentHeight.
                        instance.lvchat.setSelectionFromTop(instance.slidePosition + 1, ChatListView.headContentHeight);
                    } else {
                        instance.lvchat.setSelectionFromTop(instance.slidePosition + 2, ChatListView.headContentHeight);
                    }
                    break;
                case 16:
                    // Code 16 is the same value as CANCLE_AT_MSG. Code 10001 below matches
                    // UPDATETOPIC, so those constants and these cases must change together.
                    removeAtMsg((String) message.obj);
                    break;
                // Sent after messages are deleted. Paging state is reset the same way as after a
                // sync, and the list is emptied at once instead of waiting for a reload.
                case 100:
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
                    DiscussItem discussItem = EmMainActivity.mapDiscuss.get(instance.jidss);
                    // If the discussion is no longer in mapDiscuss, the activity closes and
                    // returns before super.handleMessage.
                    if (discussItem == null) {
                        instance.finish();
                        return;
                    }
                    view.setText(discussItem.getTopic());
                    removeAtMsg((String) message.obj);
                    break;
                }
            }
            super.handleMessage(message);
        }
    };

    MyListView lvchat = null;
    long tempMill = 0;
    int pageId = 1;
    int newMsg = 0;
    int backMessageNum = 0;
    int totalLoaded = 0;
    int scrollPosition = 0;
    int slidePosition = 0;
    boolean isFirstInto = false;
    boolean needNotification = true;
    Calendar lasttime = null;
    boolean first = true;
    private List<EmMessage> chatList = new ArrayList<>();
    private List<AtMsgInfo> mAtMsgInfos = new ArrayList<>();
    private String source = null;
    private int addmessage = 0;
    private int backtype = 0;
    private final int UPDATETOPIC = 10001;
    boolean roamingFinished = false;

    private EmMessageSyncManager.MessageSyncListener mMessageSyncListener = new EmMessageSyncManager.MessageSyncListener() {
        @Override
        public void onMsgSyncFinish(List<String> list, String extra) {
            // Reloads only when this session's jid was among the synced ones. pageId resets to 1
            // and endTime to now, so paging starts again from the newest messages.
            if (list.size() > 0 && list.contains(jidss)) {
                pageId = 1;
                endTime = System.currentTimeMillis();
                addmessage = 0;
                refreshContactChatList();
            }
        }
    };

    String selectContactNumber = "";
    String mobile = "";
    String studio_camera = "";
    String conference = "";
    String pc_onling = "";
    String off = "";
    String busy = "";
    String offline = "";
    String mobile_online = "";
    String sms_online = "";
    String message263 = "";
    String common_msg = "";
    String yun_live = "";
    String common_call = "";
    String msg_too_long = "";
    String msg_select = "";
    VideoConferencePresenter videoConferencePresenter = VideoConferencePresenter.Companion.getIns();
    IChatMessagePresenter chatMessagePresenter = new ChatMessagePresenter();

    class EmRoamingMsgsResultImpl extends EmRoamingMsgsInterface.Stub {

        @Override
        public void HandleOneRoamingMsgsResult(EmMessage msg) throws RemoteException {
            // Stores a roamed message only when no message with the same seqid and chat type
            // exists for this session, so fetching the same history twice adds no duplicates.
            if (!EmChatHistoryDbAdapter.getInstance().isSameMsgByType(jidss, msg.seqid, chatType)) {
                EmChatHistoryDbAdapter.getInstance().impl.HandleChatMessage(msg);
            }
        }

        @Override
        public synchronized void HandleRoamingMsgsResult(EmMessage msg) {
            isMessageDel = false;
            // Cancels a pending run of the runnable above, so a refresh already on its way through
            // this method stops that fallback from firing afterwards. Each call still posts its
            // own 500 ms refresh; earlier ones are not removed, so several calls in a row refresh
            // several times.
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

    boolean meetingEnable = false;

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

    private boolean isShowCancle = false;

    // 按下延时开始录音，抬起或取消时结束，滑动时切换取消/继续提示
    private View.OnTouchListener recordButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    uiHandler.removeCallbacks(startRecord);
                    // The 200 ms delay keeps a short tap from starting a recording. Removing first
                    // keeps a repeated ACTION_DOWN from posting startRecord twice.
                    uiHandler.postDelayed(startRecord, 200);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:

                    // A release within 200 ms cancels the recording before it starts. If no
                    // recording is running, only the sound view is reset to STOP.
                    uiHandler.removeCallbacks(startRecord);
                    //stopRecording应该得判断是不是结束的指令
                    if (! isRecordFinish) {
                        stopRecording();
                    } else {
                        showSoundView(RecordStatus.STOP);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mYFirst != event.getY()) {
                        // Shows the cancel prompt when isMoved returns false and the continue
                        // prompt when it returns true.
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
            // Returns false so the button's other click and long-click handlers still receive the
            // event.
            return false;
        }
    };

    private long currentShowTime = 0;
    private long nextShowTime = 0;

    public HashMap<String, Object> showTime = new HashMap<String, Object>();
    public HashMap<String, Object> mapSeqid = new HashMap<String, Object>();
}
