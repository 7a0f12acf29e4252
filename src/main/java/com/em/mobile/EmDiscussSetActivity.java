/*
 * Shows and edits the settings of one discussion group, picked by the "guid" extra: its name, a
 * member grid, the message-receive switch, history, clearing history and quitting. onCreate reads
 * the group from EmMainActivity.mapDiscuss, fills the views, loads members from the local database
 * through initData, then registers with EmDiscussManager and asks for the group's details.
 * Callbacks from the manager run off the UI thread and reach the views only through uiHandler.
 * memberList and memberJidList are shared state: initData rebuilds both, member callbacks append
 * to both, and the grid adapter reads memberList. Rename and invite results come back through
 * onActivityResult.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.adapter.DiscussSettingMemberListAdapter;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.packet.EMDiscuss.Member;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.CommonDialog;
import com.em.mobile.util.DateUtils;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.MyGridView;
import com.em.mobile.widget.CustomDialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 功能描述: 讨论组设置界面
 */
public class EmDiscussSetActivity extends EmActivity implements View.OnTouchListener, View.OnClickListener, EmDiscussImpInterface {

    /**
     * Message code with two uses: this screen's handler redraws the group name from title, and the
     * same code is sent to the open chat screens' handlers after history is cleared.
     */
    private static final int UPDATETOPIC = 100;
    /**
     * Loading popup shown while history is cleared. Case 921 of uiHandler dismisses it, and
     * uiHandler is handed to timerContorlPopupWindow once the clear ends.
     */
    private PopupWindow commonPopup = null;
    /**
     * Stays null until onWindowFocusChanged or refreshMember creates it, whichever runs first, so
     * other code checks it before use.
     */
    private DiscussSettingMemberListAdapter mAdapter;

    /**
     * 讨论组id
     */
    String guid;
    /**
     * 讨论组名称
     */
    String title;
    /**
     * 是否接收消息
     */
    boolean recv;
    /**
     * Set only when an invite result arrives in onActivityResult.
     */
    String currentGuid;
    /**
     * Passed in by the caller and forwarded once to the member list or vCard screen, then reset to
     * null and 0. goBackForResult returns whatever is left of it.
     */
    String currentJid = null;
    int currentType = 0;

    /**
     * Set of member jids, each used as both key and value. addDiscussMemberOneByOne checks it so a
     * jid already in memberList is not added twice.
     */
    HashMap<String, String> memberJidList = new HashMap<String, String>();
    /**
     * Request codes that onActivityResult tells apart; the editor and the choose screen are
     * started with them.
     */
    private final int MODIFYDISCUSSNAME = 0x0101;
    private final int ADDDISCUSSMEMBER = 0x0102;
    private MyGridView mMemberGride;

    /**
     * 群组所有成员
     */
    List<Member> memberList;

    /**
     * 用于刷新相关数据
     */
    Handler uiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.newgroupset);

        // Assumes the caller put extras; getInt gives 0 when "currentType" is absent.
        Bundle bundle = this.getIntent().getExtras();

        guid = bundle.getString("guid");
        currentJid = bundle.getString("currentJid");
        currentType = bundle.getInt("currentType");

        // The group must already be in the in-memory map. Otherwise the screen closes before any
        // view or listener is set up.
        DiscussItem mDiscussItem = EmMainActivity.mapDiscuss.get(guid);
        if (mDiscussItem == null) {
            finish();
            return;
        }
        title = mDiscussItem.getTopic();

        TextView topic = (TextView) findViewById(R.id.btnback);
        topic.setOnClickListener(EmDiscussSetActivity.this);
        topic.setOnTouchListener(EmDiscussSetActivity.this);
        topic.setVisibility(View.VISIBLE);

        TextView groupname = (TextView) findViewById(R.id.groupname);
        groupname.setText(title);
        groupname.setOnClickListener(EmDiscussSetActivity.this);

        TextView grouptitle = (TextView) findViewById(R.id.grouptitle);
        grouptitle.setText(title);

        TextView groupnametag = (TextView) findViewById(R.id.groupnametag);
        groupnametag.setText(R.string.discuss_name);

        TextView groupmembertag = (TextView) findViewById(R.id.groupmembertag);
        groupmembertag.setText(R.string.discuss_member);
        findViewById(R.id.idgroupmember).setOnClickListener(this);

        TextView refreshtext = (TextView) findViewById(R.id.refreshtext);
        refreshtext.setText(R.string.rec_disc_msg);

        RelativeLayout recvgroup = (RelativeLayout) findViewById(R.id.recvgroup);
        recvgroup.setClickable(true);
        recvgroup.setOnClickListener(EmDiscussSetActivity.this);

        RelativeLayout historybtn = (RelativeLayout) findViewById(R.id.idhistory);
        historybtn.setClickable(true);
        historybtn.setOnClickListener(EmDiscussSetActivity.this);

        // 清空聊天记录
        RelativeLayout clearHistoryBtn = (RelativeLayout) findViewById(R.id.idclearhistory);
        clearHistoryBtn.setClickable(true);
        clearHistoryBtn.setOnClickListener(this);

        //退出讨论组
        findViewById(R.id.ll_quit).setOnClickListener(this);

        Integer recvmsgflag = mDiscussItem.getRecvflag();

        ImageView imgrecvgroupmsg = (ImageView) findViewById(R.id.imgrecvgroupmsg);
        // Only a flag of 2 means messages are muted; every other value shows the switch on. recv
        // mirrors the switch and is flipped in onClick.
        if (recvmsgflag == 2) {
            imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_off);
            recv = false;
        } else {
            imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_on);
            recv = true;
        }
        // The creation line appears only when both the creator nick and the create time are
        // non-empty. The text is the nick, then the creator_info string, then createtime parsed as
        // a long and formatted by DateUtils.
        if (!TextUtils.isEmpty(mDiscussItem.getCreatorNick()) && !TextUtils.isEmpty(mDiscussItem.getCreatetime())) {
            ((TextView) findViewById(R.id.create_info)).setText(String.format("%s" + getString(R.string.creator_info) + "%s", mDiscussItem.getCreatorNick(), DateUtils.formatDate(this, Long.valueOf(mDiscussItem.getCreatetime()))));
        }
        mMemberGride = (MyGridView) findViewById(R.id.discuss_member_gride);

        // Created on the main thread in onCreate, so its messages and posts run on the UI thread.
        // It must exist before registerInterface, because the member callback posts to it without
        // a null check.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPDATETOPIC:
                        TextView groupname = (TextView) findViewById(R.id.groupname);
                        groupname.setText(title);
                        break;
                    // Closes the clear-history popup; commonPopup is null if history was never
                    // cleared.
                    case 921:
                        if (commonPopup != null) {
                            commonPopup.dismiss();
                        }
                        break;
                }
            }
        };

        initData();
        // The listener is registered before the detail request is issued, so the resulting
        // callbacks can reach this screen; both follow initData, so the reply's callbacks (on
        // other threads) meet the stored members instead of being wiped by initData. It is
        // removed again in onDestroy.
        EmDiscussManager.getInstance().registerInterface(EmDiscussSetActivity.this);
        EmDiscussManager.getInstance().getDiscussDetail(guid);
    }

    /**
     * Reloads members from the database for the same guid; the new intent's extras are not read.
     * The adapter gets the new list only if it already exists; otherwise onWindowFocusChanged
     * picks it up.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initData();
        if (mAdapter != null) {
            mAdapter.setDatas(memberList);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the jid set first so jids from an earlier load cannot block members from being added
     * again. memberList is then replaced by a fresh list from the database, and the adapter still
     * holds the old list until setDatas is called.
     */
    private void initData() {
        memberJidList.clear();
        memberList = EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid(guid);
        Iterator<Member> itor = memberList.iterator();

        while (itor.hasNext()) {
            Member groupMember = (Member) itor.next();
            String memberJid = groupMember.getJid();
            memberJidList.put(memberJid, memberJid);
        }
        mMemberGride.setOnItemClickListener(onMembseClickListener);
    }

    /**
     * Builds the grid adapter the first time the window gains focus, after initData has filled
     * memberList. Later focus changes do nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mAdapter == null) {
            mAdapter = new DiscussSettingMemberListAdapter(this);
            mAdapter.setDatas(memberList);
            mMemberGride.setAdapter(mAdapter);
        }
    }


    /**
     * Sets no result, so a caller that used startActivityForResult receives RESULT_CANCELED.
     */
    private void goBack() {
        currentJid = null;
        currentType = 0;
        this.finish();
        this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    /**
     * Unregisters so the manager stops sending callbacks to a destroyed screen; it pairs with the
     * registration in onCreate.
     */
    @Override
    protected void onDestroy() {
        EmDiscussManager.getInstance().removeInterface(EmDiscussSetActivity.this);
        super.onDestroy();
    }

    /**
     * Used after quitting the group: returns RESULT_OK with the pending currentJid, then clears
     * it.
     */
    private void goBackForResult() {
        Intent intent = new Intent();
        intent.putExtra("currentJid", currentJid);
        currentJid = null;
        this.setResult(RESULT_OK, intent);
        this.finish();
        this.overridePendingTransition(R.anim.forward_enter,
                R.anim.forward_exit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnback:
                goBack();

                break;
            // Opens the editor filled with the shown name, limited to 50 characters, with edittype
            // 4. The new name comes back under MODIFYDISCUSSNAME.
            case R.id.groupname:
                Intent intent = new Intent();
                intent.setClass(EmDiscussSetActivity.this, EmEditorActivity.class);
                // 值为群组的名字
                intent.putExtra("content", ((TextView) findViewById(R.id.groupname)).getText().toString());
                // 限制50个字符
                intent.putExtra("limit", 50);
                // 该编辑的群组的jid
                intent.putExtra("jid", guid);
                // 群主
                intent.putExtra("edittype", 4);
                intent.putExtra("ownerRosterType", GroupInfo.ROSTERTYPE.OWNER);
                intent.putExtra("title", EmDiscussSetActivity.this.getResources().getString(R.string.discuss_name));
                startActivityForResult(intent, MODIFYDISCUSSNAME);
                this.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            // Asks for confirmation first. On confirm, a loading popup is anchored to the
            // clear-history row and the delete runs in an AsyncTask.
            case R.id.idclearhistory:
                CustomDialogFactory.showCommonDialog(this, getString(R.string.deleteprompt),
                        getString(R.string.delete_history_confirm), getString(R.string.delete_history_yes),
                        getString(R.string.delete_history_no), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final CommonDialog common = new CommonDialog(EmDiscussSetActivity.this);
                                commonPopup = common.createPopupWindow(
                                        findViewById(R.id.idclearhistory),
                                        R.layout.popup_loading, true);

                                View contentView = commonPopup.getContentView();
                                final ImageView imageChatHistory = (ImageView) contentView.findViewById(R.id.image_delete_chat_history);
                                final ProgressBar progerssChatHistory = (ProgressBar) contentView.findViewById(R.id.progerss_delete_chat_history);
                                final TextView deleteTitle = (TextView) contentView.findViewById(R.id.title_delete_chat_history);

                                new AsyncTask<String, Integer, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(
                                            String... params) {
                                        try {
                                            // Deletes the local records for this guid with type 5,
                                            // the same type the history screen is opened with,
                                            // then deletes the session on the server. Any
                                            // exception from either call makes the result false.
                                            EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(guid, 5);
                                            EmSessionManager.getInstance().deleteSessionFromServer(guid);
                                            return true;
                                        } catch (Exception e) {
                                            return false;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // Runs on the UI thread. It tells the open chat screens to
                                        // refresh whether or not the delete succeeded.
                                        if (EmContactChatActivity.getInstance() != null) {
                                            Message msg = new Message();
                                            msg.what = UPDATETOPIC;
                                            EmContactChatActivity.getInstance().uiHandler.sendMessage(msg);
                                        }
                                        if (EmSmsChatActivity.instance != null) {
                                            Message msg = new Message();
                                            msg.what = UPDATETOPIC;
                                            EmSmsChatActivity.uiHandler.sendMessage(msg);
                                        }
                                        // Swaps the spinner for a success or failure icon and
                                        // text. The popup timer then gets uiHandler and 1000 ms.
                                        if (result) {
                                            imageChatHistory.setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_success));
                                            deleteTitle.setText(R.string.deleted_success);
                                        } else {
                                            imageChatHistory.setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_fail));
                                            deleteTitle.setText(R.string.deleted_fail);
                                        }
                                        imageChatHistory.setVisibility(View.VISIBLE);
                                        progerssChatHistory.setVisibility(View.GONE);
                                        common.timerContorlPopupWindow(uiHandler, 1000);
                                    }
                                }.execute();
                            }
                        }, null);
                break;
            // Forwards currentJid and currentType to the member screen, then clears them so they
            // are passed on only once.
            case R.id.idgroupmember:
                intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("guid", guid);
                bundle.putString("jid", guid);
                bundle.putString("currentJid", currentJid);
                bundle.putInt("currentType", currentType);
                intent.putExtras(bundle);
                currentJid = null;
                currentType = 0;
                intent.setClass(this, EmDiscussMemberActivity.class);
                startActivity(intent);
                this.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            // Opens this group's history with type 5 and the sync option shown.
            case R.id.idhistory:
                intent = new Intent();
                bundle = new Bundle();
                bundle.putString("jid", guid);
                bundle.putInt("type", 5);
                bundle.putBoolean("showsync", true);
                intent.putExtras(bundle);
                intent.setClass(EmDiscussSetActivity.this,
                        EmChatHistoryActivity.class);
                startActivityForResult(intent, 1);
                this.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            // After confirmation, it tells the server, deletes the local group info, removes the
            // group from the in-memory map, the session list and the contact list, and then
            // returns to the caller with RESULT_OK.
            case R.id.ll_quit://退出讨论组
                CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt), getString(R.string.is_quit_discuss), getString(R.string.confirm),
                        getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EmDiscussManager.getInstance().quitDiscuss(guid);
                                EmChatHistoryDbAdapter.getInstance(EmDiscussSetActivity.this).delDiscussInfo(guid);
                                EmMainActivity.mapDiscuss.remove(guid);

                                EmSessionActivity.instance.delSession(EmMainActivity.RECORDTYPE.DISCUSS, guid);
                                EmChatHistoryDbAdapter.getInstance().deleteSessionItem(guid);

                                if (EmContactActivity.getInstance() != null) {
                                    EmContactActivity.getInstance().delDiscuss(guid);
                                }
                                goBackForResult();
                            }
                        }, null);
                break;
            case R.id.recvgroup: // 消息免打扰
                // Taps do nothing while offline. Example: with the switch on (recv true), a tap
                // sets recv to false and the flag to 2. That flag is sent through the manager,
                // stored in the map entry and the database, and the off icon is shown.
                if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                    recv = !recv;
                    int recvflag = recv ? 0 : 2;
                    // 调用群接受消息的那条消息
                    new EmDiscussRecvGuidMsg(guid, recvflag);
                    EmDiscussManager.getInstance().setDiscussRecvGuidMsg(guid, recvflag);
                    // The discuss id may have left mapDiscuss since the screen was opened.
                    DiscussItem discussItem = EmMainActivity.mapDiscuss.get(guid);
                    if (discussItem != null)
                        discussItem.setRecvflag(recvflag);
                    EmChatHistoryDbAdapter.getInstance(this).updateDiscussInfo(guid, recvflag);
                    ImageView imgrecvgroupmsg = (ImageView) findViewById(R.id.imgrecvgroupmsg);
                    if (!recv) {
                        imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_off);

                    } else {
                        imgrecvgroupmsg.setImageResource(R.drawable.keyboard_switch_on);
                    }
                    // Rebuilds the contact screen's group list so it reflects the new receive
                    // flag.
                    if (EmContactActivity.getInstance() != null) {
                        EmContactActivity.getInstance().resetDiscussList();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras;
        // Only successful results that carry data are handled; cancelled child screens are
        // ignored.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case MODIFYDISCUSSNAME:
                    extras = data.getExtras();
                    String newName = extras.getString("newContent");
                    // Sends the new topic and updates only the header. The name row is redrawn by
                    // the UPDATETOPIC handler from title, which updateDiscussInfoTopic sets.
                    EmDiscussManager.getInstance().setDiscussTopic(guid, newName);
                    TextView grouptitle = (TextView) findViewById(R.id.grouptitle);
                    grouptitle.setText(newName);
                    break;
                case ADDDISCUSSMEMBER:
                    extras = data.getExtras();
                    ArrayList<String> memberJids = extras.getStringArrayList("jids");
                    currentGuid = guid;
                    // Invites the chosen jids, then asks again for the group's details so the grid
                    // can pick up the added members through the member callbacks.
                    EmDiscussManager.getInstance().inviteDiscussMember(guid, "", memberJids);
                    EmDiscussManager.getInstance().getDiscussDetail(guid);
                default:
                    break;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home launches the home screen. Back goes through goBack so the exit animation and field
        // resets apply.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty; this screen reacts only to single-member additions and topic updates.
     */
    @Override
    public void addDiscussMember(EmDiscussItem discussItem) {
    }

    @Override
    public void handleQuitDiscuss(String guid, String userJid, String userNum) {
    }

    /**
     * Runs on a background executor. An unknown jid first gets an offline placeholder in the
     * roster, holding the given nick. Callbacks for other groups stop there. The list change
     * itself is posted to uiHandler, so memberList and memberJidList are changed only on the UI
     * thread, where the adapter reads them.
     */
    @Override
    public void addDiscussMemberOneByOne(final String guid, final String jid, final String nick) {

        if (guid == null || jid == null) {
            return;
        }
        ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {

                if (EmMainActivity.mapRoster != null) {

                    if (EmMainActivity.mapRoster.get(jid) == null) {
                        PersonInfo personInfo = new PersonInfo(jid, nick, null, null, null, PersonInfo.STATETYPE.OFFLINE, null);
                        EmMainActivity.mapRoster.put(jid, personInfo);
                    }
                }

                if (guid != null && guid.equals(EmDiscussSetActivity.this.guid)) {

                    // Reloads members from the database when no list is held yet.
                    if (memberList == null) {
                        memberList = EmChatHistoryDbAdapter.getInstance().getDiscussMemberByGuid(guid);

                    }

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                    // A jid already in the set is skipped, which makes repeated callbacks
                    // harmless.
                    if (memberJidList != null && !memberJidList.containsKey(jid)) {

                        Member member = new Member();
                        member.setGuid(guid);
                        member.setJid(jid);
                        member.setNick(nick);
                        memberList.add(member);

                        memberJidList.put(jid, jid);

                        // Debounces the grid refresh: each new member cancels the pending refresh
                        // and schedules another one 200 ms later. Ten members arriving 50 ms apart
                        // therefore cause one refresh, 200 ms after the last.
                        uiHandler.removeCallbacks(refreshMember);
                        uiHandler.postDelayed(refreshMember, 200);
                    }
                        }
                    });
                }
            }
        });
    }

    /**
     * Cell 0 is the invite cell, and member cells are shifted by one. Position 3 therefore opens
     * the vCard of the adapter's item at index 2.
     */
    private AdapterView.OnItemClickListener onMembseClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                Intent intent = new Intent();
                intent.putExtra("open_type", 7);
                intent.putExtra("gid", guid);

                Bundle bundle = intent.getExtras();
                // Refills the shared jid list from the current members so the choose screen
                // (open_type 7) receives everyone already in the group; its pick returns under
                // ADDDISCUSSMEMBER.
                memberJids.clear();
                Iterator<Member> itor = memberList.iterator();
                while (itor.hasNext()) {
                    Member groupMember = (Member) itor.next();
                    String memberJid = groupMember.getJid();
                    memberJids.add(memberJid);
                }

                bundle.putStringArrayList("jids", memberJids);
                intent.setClass(EmDiscussSetActivity.this, EmConferenceChooseUI.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, ADDDISCUSSMEMBER);
                EmDiscussSetActivity.this.overridePendingTransition(R.anim.more_enter_right,
                        R.anim.more_exit_left);
            } else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("jid", ((Member) mAdapter.getDatas().get(position - 1)).getJid());
                bundle.putInt("backtype", 0);
                // Forwards currentJid and currentType to the vCard screen once, then clears them.
                bundle.putString("currentJid", currentJid);
                bundle.putInt("currentType", currentType);
                currentJid = null;
                currentType = 0;
                intent.putExtras(bundle);
                intent.setClass(EmDiscussSetActivity.this, EmVCardActivity.class);
                startActivity(intent);
                EmDiscussSetActivity.this.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            }
        }
    };

    /**
     * Reused for each invite launch and cleared before it is filled.
     */
    ArrayList<String> memberJids = new ArrayList<>();

    @Override
    public void updateDiscussInfoTopic(String sguid, String topic) {
        // Only a matching guid changes title, but the redraw is posted either way; redrawing an
        // unchanged title has no visible effect. obtainMessage moves the work onto the UI thread.
        if (sguid.equals(guid))
            title = topic;
        if (uiHandler != null)
            uiHandler.obtainMessage(UPDATETOPIC).sendToTarget();

    }

    @Override
    public void handleInvite(String siteId, String topic) {
    }

    @Override
    public void getDiscussListInfo(EmDiscuss discussInfo) {
    }

    @Override
    public void addDiscussListOneByOne(String siteId, int discussState, String topic, String sitetype, int mStamp,
                                       String creator, String createtime, String extra4, String extra5, String extra6) {
    }

    /**
     * Returns false so the touch is not consumed and the back text's click listener still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    /**
     * Posted on uiHandler by the member callback. It creates the adapter if focus has not yet done
     * so; otherwise it hands over the current list and notifies the grid.
     */
    private Runnable refreshMember = new Runnable() {
        @Override
        public void run() {
            if (mAdapter == null) {
                mAdapter = new DiscussSettingMemberListAdapter(EmDiscussSetActivity.this);
                mAdapter.setDatas(memberList);
                mMemberGride.setAdapter(mAdapter);
            } else {
                mAdapter.setDatas(memberList);
                mAdapter.notifyDataSetChanged();
            }
        }
    };


}
