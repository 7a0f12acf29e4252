package com.em.mobile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.media.AudioRecordMedia;
import com.em.mobile.media.RecordStatus;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;
import com.em.mobile.widget.SoundView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EmContactChatActivity extends EmActivity implements
        AdapterView.OnItemClickListener, View.OnFocusChangeListener,
        AdapterView.OnItemLongClickListener, TextWatcher,
        View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface,
        AbsListView.OnScrollListener, MyListView.ChatListViewinterface,
        EmGroupStateImpInterface, View.OnLongClickListener, View.OnKeyListener,
        EmSessionImpInterface, PermissionInterface {
    private static boolean hasUnRead = false;
    private Timer cleanTimer = null;
    String TAG;
    String jidss;
    String name;
    int newMsg;
    String ownerJidString;
    String callType;
    int chatType;
    private EditText mEditerChat;
    public Handler uiHandler;
    private AudioRecordMedia mediaRecorder;
    MyListView lvchat;
    private List<EmMessage> chatList;
    private EmChatAdapter newlistItemchatAdapter;
    EmMainActivity.CHATITEM item;
    public interface AudioRecordListenner {
        void onRecordError(String message);
    }

    public HashMap<String, Object> showTime;
    private long currentShowTime;
    private long nextShowTime;
    public HashMap<String, Object> mapSeqid;

    /**
     * Message 296 hands the upload details to the main screen's handler. The image is then shown
     * at once as a local message from the owner, with the seqid as its body.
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

    private View mSoundLayout;
    private Button mSoundText;
    private TextView mRecordLastTime;
    private ImageView mRecordCancle;
    private Button mBtnRecord;
    private RecordStatus mState;
    private int mSoundLength;
    private boolean isSendAudioCancel;
    private ArrayList<EmAtSelectMemberActivity.SelectMember> mAtMembers;
    private SoundView mSoundView;

    /**
     * Inflates the stub only on first use and caches the views. The touch listener returns true so
     * that touches on the overlay never reach the views beneath it. mBtnRecord is not assigned
     * here and must be set before this is called.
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
        // Repeating the current state is a no-op, so repeated move events don't reset the texts.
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
                // Past 50 seconds the hint counts down to a 60-second limit. For example,
                // mSoundLength 53 shows 7.
                if (mSoundLength > 50) {
                    mSoundText.setText(String.format(getString(R.string.tag_last_record_time), (60 - mSoundLength)));
                } else {
                    mSoundText.setText(R.string.upgliding_cancel_rcd);
                }
                mSoundText.setBackgroundResource(android.R.color.transparent);
                // Moving back out of the cancel zone clears the flag that CANCEL sets, so
                // releasing the finger sends the recording again.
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

    public Double getBalance() {
        Double balance = 0.0;
        // A null or empty balance reads as 0.0. A non-numeric string throws NumberFormatException.
        if (EmMainActivity.balanceString != null && !EmMainActivity.balanceString.equals("")) {
            balance = Double.valueOf(EmMainActivity.balanceString);
        }
        return balance;
    }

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
        // The title is changed on the UI thread, and only when the renamed group is the open chat.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {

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

                // The screen closes only when the current user leaves the group that is open here.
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
                        // The trailing tab marks where a mention ends. onKey and the split calls
                        // below rely on it to find whole mentions and to count them.
                        mCurrentSelectedMember.setNickname(roster.getName() + "\t");
                    } else {
                        // Non-roster senders fall back to the name stored on the message at the
                        // row position tagged on the view.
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
                                // mAtMembers is kept in the order the mentions appear in the text.
                                // The insert index is the number of tab-terminated segments before
                                // the cursor. split drops trailing empty strings, so "@Ann\t"
                                // gives one piece, just as "hi" does. The endsWith check tells one
                                // finished mention (index 1) from none (index 0).
                                String leftStr[] = left.split("\t");
                                if (leftStr.length == 1) {
                                    if (left.endsWith("\t")) {
                                        mAtMembers.add(1, mCurrentSelectedMember);
                                    } else {
                                        mAtMembers.add(0, mCurrentSelectedMember);
                                    }
                                } else {
                                    mAtMembers.add(leftStr.length, mCurrentSelectedMember);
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
            // At position 0 there is nothing to delete, so the default key handling runs.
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
                        // left ends with a tab, so split drops the empty tail and the last piece
                        // is this mention. For example, "@Ann\t@Bob\t" gives 2 pieces, so index 1
                        // is removed.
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
     * Empty timestamps sort first. Times are compared as strings, which orders millisecond values
     * correctly only when they have the same number of digits.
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

    public class PhoneStatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Outgoing-call broadcasts are ignored. Only an incoming call that is ringing cancels
            // the adapter.
            if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING
                        && newlistItemchatAdapter != null) {
                    newlistItemchatAdapter.cancel();
                }

            }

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
     * The task runs on the Timer thread rather than the UI thread. It first fires after 2 s and
     * then repeats every 30 s.
     */
    void startCleanTimer() {
        cleanTimer = new Timer();
        Timer timer = cleanTimer;
        if (timer != null) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // It acts only when there are at least two messages. A missing last timestamp
                    // falls back to the current time.
                    if (null != chatList && chatList.size() > 1) {
                        String lastTime = chatList.get(chatList.size() - 1).getTimeMillisecond();
                        if (TextUtils.isEmpty(lastTime)) {
                            lastTime = String.valueOf(System.currentTimeMillis());
                        }
                        if (hasUnRead && !TextUtils.isEmpty(lastTime)) {
                            try {
                                // hasUnRead is static, so it is shared by every instance of this
                                // screen. It is cleared before the remote call, so a failed call
                                // is not retried until something sets it again.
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

    public void addLocalMessage(String seqid, String body, String jid,
                                String picServer, boolean isPic, String fidString,
                                int playLength, int isRead, String callType,
                                String localPath, String atInfo) {
        // Locks chatList because AddGroupInfo edits the same list from the binder thread.
        synchronized (chatList) {
            // A message with the same seqid is replaced rather than duplicated. The break after
            // remove keeps the for-each loop from touching the changed list.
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
            // With an empty list the previous time is 0, so the first message always gets a time
            // header.
            int size = chatList.size();
            if (size > 0) {
                currentShowTimeString = chatList.get(size - 1).getTimeMillisecond();
            } else {
                currentShowTimeString = "0";
            }
            // Throws NumberFormatException if the last message's timestamp is empty or not
            // numeric.
            currentShowTime = Long.parseLong(currentShowTimeString);
            String nextShowTimeStr = mchatmessage.getTimeMillisecond();
            nextShowTime = Long.parseLong(nextShowTimeStr);
            // 300000 ms is 5 minutes. A header is added when the new message is at least 5 minutes
            // after the last message. For example, a last message at 1000000 and a new one at
            // 1300000 gets a header.
            if (currentShowTime + 300000L <= nextShowTime) {
                currentShowTime = nextShowTime;
                showTime.put(nextShowTimeStr, mchatmessage);
            }
            chatList.add(mchatmessage);
            // The 200 ms delay lets the list update before it scrolls to the new last row.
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

        // The first message with a time always gets a header. Later ones are measured from the
        // last message that got a header, not from the previous message. For example, times 0,
        // 200000 and 400000 give headers at 0 and 400000. Messages with an empty time are skipped.
        for (int i = 0; i < list.size(); i++) {
            EmMessage message = list.get(i);
            String nextShowTimeStr = message.getTimeMillisecond();
            String seqId = message.getSeqId();
            // mapSeqid is created lazily and records every non-empty seqid seen.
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
            // gid must not be null. The 10001 message is sent even when the topic belongs to
            // another discussion.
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
     * These callbacks arrive over AIDL on a binder thread, so UI work is posted to the UI thread.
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
                        // Only the first message from each member gets the nickname, because of
                        // the break.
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


}
