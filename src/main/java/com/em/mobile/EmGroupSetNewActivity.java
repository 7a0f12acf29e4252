/*
 * Shows and edits the settings of one group chat, named by the "gid" extra, reading group and
 * contact data from the shared static maps mapGroup and mapRoster. onCreate registers the screen
 * with the vCard, group-state and group-result managers and requests the group configuration. It
 * then fills the title, notice and receive switch, and initPrivateFunction builds the sorted
 * member grid and picks the layout for the current user's role. Taps go through onClick and
 * onItemClick to editors, the member chooser, history screens, clearing history, leaving or
 * dissolving the group and removing members, and editor and chooser results come back through
 * onActivityResult. Manager callbacks arriving later refresh the grid through uiHandler, either by
 * redrawing it or by rebuilding it after a short delay, and onDestroy unregisters all three
 * managers and clears the static instance.
 */
package com.em.mobile;

import static com.em.mobile.EmMainActivity.mapGroup;
import static com.em.mobile.EmMainActivity.mapRoster;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.EmGroupMember;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupResultImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.CommonDialog;
import com.em.mobile.util.DensityUtil;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmGroupMember_new_Adapter;
import com.em.mobile.util.MyGridView;
import com.em.mobile.util.hz2py;
import com.em.mobile.widget.CustomDialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmGroupSetNewActivity extends EmActivity implements OnClickListener, EmVCardImpInterface,
        EmGroupStateImpInterface, EmGroupResultImpInterface, OnItemClickListener {
    /**
     * Id of the group shown here, taken from the launching intent; every mapGroup lookup, server
     * request and callback filter in this screen uses it.
     */
    String gid;
    RelativeLayout groupNameLayout;
    RelativeLayout groupPublicLayout;
    private TextView mGroupNotice;
    private TextView groupNameView;
    private View mNoticeView;
    /**
     * Local state of this group's receive switch: set in onCreate from the group and global
     * settings, flipped on each toggle in onClick.
     */
    boolean recv;
    // 成员信息更新后刷新列表
    private Handler uiHandler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            // goBack, goBackForResult and onDestroy set memberAdapter to null, so a message that
            // arrives after the user leaves does nothing.
            if (memberAdapter != null) {
                memberAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Id of the logged-in user. initPrivateFunction uses it to find the user's own member entry,
     * and onItemClick uses it to keep users from removing themselves.
     */
    String ownerJidString = null;
    /**
     * Handed in by the caller, then passed on to the vCard screen or back in the result, and
     * cleared when the screen leaves or opens a vCard.
     */
    String currentJid = null;
    int currentType = 0;
    private TextView mGroupNoticeEditContent;
    /**
     * Loading popup for clearing chat history; each clear creates a new one.
     */
    private PopupWindow commonPopup = null;
    /**
     * Static handle to the open screen: set in onCreate, cleared in onDestroy, and returned by
     * getInstance.
     */
    static EmGroupSetNewActivity instance;
    MyGridView memberGrid;// 群成员gridview显示控件
    EmGroupMember_new_Adapter memberAdapter; // gridview适配器
    List<EmGroupMember> itemsgroup = new ArrayList<EmGroupMember>(); // grid显示的用户列表
    String title; // 群名
    /**
     * Stays MEMBER when the user's id matches no member entry, which hides the name and notice
     * editing controls and the add and delete cells.
     */
    private GroupInfo.ROSTERTYPE ownerRosterType = GroupInfo.ROSTERTYPE.MEMBER; // 群内用户是OWNER/ADMIN/MEMBER
    String operatorName; // 操作人名称
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. The history screen
     * uses code 1, which none of them matches.
     */
    private final int MODIFYGROUPPUBLIC = 0x0101; // 修改群公告
    private final int MODIFYGROUPNAME = 0x0102; // 修改群名称
    private final int ADDGROUPMEMBER = 0x0103; // 添加群人员
    private View chatHistoryView;

    public static EmGroupSetNewActivity getInstance() {
        return instance;
    }

    /**
     * Delete mode. A tap on grid position 1 turns it on, and opening the name editor or the member
     * chooser turns it off. While it is on, tapping a member removes that member instead of
     * opening its vCard. The adapter has its own flag of the same name, and both are always set
     * together.
     */
    private boolean delEnabled = false;
    /**
     * True when the user is owner or admin. onItemClick then treats positions 0 and 1 as the add
     * and delete cells and shifts member indexes by two.
     */
    private boolean hasdelButton = false;

    public boolean isHasdelButton() {
        return hasdelButton;
    }

    public boolean isDelEnabled() {
        return delEnabled;
    }

    public TextView titleTextView = null;

    /**
     * Expects extras "gid", "currentJid" and "currentType". getExtras is used without a null
     * check, so the caller must supply them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newgroupset1);
        // Set before the group lookup, so the static handle exists even for a screen that finishes
        // at once, until onDestroy clears it.
        instance = this;
        Intent intent;
        Bundle b;
        intent = this.getIntent();
        b = intent.getExtras();
        gid = b.getString("gid");
        currentJid = b.getString("currentJid");
        currentType = b.getInt("currentType");

        // These registrations come before the early finish below, so callbacks can reach a screen
        // that is closing. onDestroy removes all three.
        EmVCardManager.getInstance().registerInterface(this);
        EmGroupStateManager.getInstance().registerInterface(this);
        EmGroupResultManager.getInstance().registerInterface(this);

        // 请求群配置
        EmGroupStateManager.getInstance().getGroupConfig(gid);

        // Id of the logged-in user, used to find the user's role in the member list.
        ownerJidString = EmApplication.getInstance().getUserId_2();

        GroupInfo gi = mapGroup.get(gid);
        // finish only ends onCreate here. None of the views below are looked up, and
        // initPrivateFunction is never called.
        if (gi == null) {
            // 群信息不存在时直接退出
            finish();
            return;
        }
        // 为标题赋值
        TextView btnback = (TextView) findViewById(R.id.btnback);
        btnback.setOnClickListener(this);
        btnback.setVisibility(View.VISIBLE);
        titleTextView = (TextView) findViewById(R.id.grouptitle);

        mNoticeView = findViewById(R.id.ll_notice);

        // 群公告、编辑
        groupPublicLayout = (RelativeLayout) findViewById(R.id.ll_edit_notice);
        groupPublicLayout.setClickable(true);
        groupPublicLayout.setOnClickListener(this);
        // 群名称、编辑
        groupNameLayout = (RelativeLayout) findViewById(R.id.idgroupname);
        groupNameLayout.setClickable(true);
        groupNameLayout.setOnClickListener(this);
        groupNameView = (TextView) findViewById(R.id.groupnamecontent);
        // A null name leaves the layout's default text in both the name row and the title.
        if (gi.getName() != null) {
            groupNameView.setText(gi.getName());
            titleTextView.setText(gi.getName());
        }

        mGroupNoticeEditContent = (TextView) findViewById(R.id.proclamationcontent);
        mGroupNotice = (TextView) findViewById(R.id.group_notice_content);
        // The notice goes into both views: the editable one for owners and admins, and the
        // read-only one for members.
        if (gi.getPublic() != null) {
            mGroupNoticeEditContent.setText(gi.getPublic());
            mGroupNotice.setText(gi.getPublic());
        }
        // 群聊消息通知View
        RelativeLayout recvview = (RelativeLayout) findViewById(R.id.recvgroup);
        recvview.setClickable(true);
        recvview.setOnClickListener(this);
        // 查看聊天记录
        chatHistoryView = (RelativeLayout) findViewById(R.id.idhistory);
        chatHistoryView.setClickable(true);
        chatHistoryView.setOnClickListener(this);
        // 清空聊天记录
        RelativeLayout idclearhistory = (RelativeLayout) findViewById(R.id.idclearhistory);
        idclearhistory.setClickable(true);
        idclearhistory.setOnClickListener(this);
        // 退出群
        findViewById(R.id.ll_quit_group).setOnClickListener(this);

        // 接收消息设置
        String recvsetting = gi.getRcvMsgSet();
        ImageView imgrecvwsubgroup = (ImageView) findViewById(R.id.imgrecvgroupmsg);
        // Because && binds tighter than ||, the switch shows off if the group setting exists and
        // is anything other than OPT_RECV_AND_SHOW, or if the global group-message setting is off.
        // A missing group setting with the global setting on shows on.
        if (recvsetting != null && !recvsetting.equals("OPT_RECV_AND_SHOW")
                || !IndividualSetting.getInstance().getGroupMsg()) {
            imgrecvwsubgroup.setImageResource(R.drawable.keyboard_switch_off);
            recv = false;
        } else {
            imgrecvwsubgroup.setImageResource(R.drawable.keyboard_switch_on);
            recv = true;
        }
        initPrivateFunction();
    }

    /**
     * Rebuilds itemsgroup from the group's current member list and resets the grid and the
     * role-dependent layout. It runs from onCreate and again from refreshPrivateUIRunnable, so it
     * starts by clearing the list and builds a new adapter each time.
     */
    private void initPrivateFunction() {
        // 获取群组信息
        itemsgroup.clear();
        GroupInfo gi = mapGroup.get(gid);
        // Keeps the previous title if the group has disappeared from mapGroup.
        title = gi != null ? gi.getName() : title;
        if (gi != null && gi.getMemberList().size() > 0) {
            for (GroupInfo.Member m : gi.getMemberList()) {
                EmGroupMember egm = new EmGroupMember();
                // 获取是否为管理员
                PersonInfo pi = mapRoster.get(m.getJid());
                String name = gi.mapNickname.get(m.getJid());
                GroupInfo.ROSTERTYPE rosterType = m.getType();
                // Matches when the member jid appears anywhere in the user's id string. If several
                // members match, the last one sets ownerRosterType, hasdelButton and operatorName.
                if (ownerJidString.contains(m.getJid())) {// 若是当前用户则将type记录
                    ownerRosterType = rosterType;
                    if (ownerRosterType != GroupInfo.ROSTERTYPE.MEMBER) {
                        hasdelButton = true;
                    } else {
                        hasdelButton = false;
                    }
                    // Inviter name sent with each addUserToGroup in onActivityResult: the roster
                    // name is preferred, then the group nickname.
                    operatorName = pi != null ? pi.getName() : name;
                }
                egm.setRosterType(rosterType);

                String personjid = "";
                String pinyin = "";
                // For a roster contact, the group nickname wins over the roster name. The shown
                // number is the mobile, or the telephone when the mobile is null.
                if (pi != null) {
                    if (name == null || name.length() == 0) {
                        name = pi.getName();
                    }
                    personjid = pi.getJid();
                    egm.setDeparmentname(name);
                    pinyin = pi.getPinYin();
                    egm.setDeparmentnum(pi.getSign());
                    egm.setNumber(pi.getMobile() != null ? pi.getMobile() : pi.getTelephone());

                } else {
                    // Without a roster entry or nickname, the jid itself is shown and the pinyin
                    // is computed from it.
                    if (name == null || name.length() == 0) {
                        name = m.getJid();// 如果没有备注名称，则直接用jid全名称，不显示占位符
                    }
                    pinyin = hz2py.utf8_to_pinyin(name);
                    egm.setDeparmentnum("");
                    personjid = m.getJid();
                }

                // Covers roster contacts whose stored pinyin is null, computing it from the chosen
                // display name.
                if (pinyin == null && name != null) {
                    pinyin = hz2py.utf8_to_pinyin(name);
                }
                egm.setPinyin(pinyin);
                egm.setPersonjid(personjid);
                // Every entry gets the same type, the same not-a-group flag and the same ONLINE
                // state, whatever the member's real presence.
                egm.setType(2);
                egm.setDeparmentname(name);
                egm.setGroupmember(false);
                egm.setState("ONLINE");
                itemsgroup.add(egm);
            }
            // Sorting runs only when the group has members. A missing or empty group leaves
            // itemsgroup empty and the grid shows no members.
            EmMainActivity.GroupMemberCompare comparator = new EmMainActivity.GroupMemberCompare();
            Collections.sort(itemsgroup, comparator);
        }
        memberGrid = (MyGridView) findViewById(R.id.showallphoto_myGrid);
        memberGrid.setOnItemClickListener(this);
        memberGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // A new adapter is built on each rebuild and given the user's role before it is attached
        // to the grid.
        memberAdapter = new EmGroupMember_new_Adapter(this, itemsgroup);
        memberAdapter.setOwnerType(ownerRosterType);
        memberGrid.setAdapter(memberAdapter);

        // 设置群公告，在群主权限和成员权限下的显示
        if (ownerRosterType != GroupInfo.ROSTERTYPE.MEMBER) {// 如果不是一般成员，即有编辑或添加管理员权限，显示可修改群公告
            groupNameLayout.setVisibility(View.VISIBLE);
            groupPublicLayout.setVisibility(View.VISIBLE);
            mNoticeView.setVisibility(View.GONE);
            TextView txt_quit = ((TextView) findViewById(R.id.txt_quit));
            txt_quit.setText(R.string.dismiss_group);// 文案变为解散群
            if (ownerRosterType == GroupInfo.ROSTERTYPE.ADMIN) {// 如果用户权限是admin 文案变为退出群
                txt_quit.setText(R.string.quit_group);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatHistoryView.getLayoutParams();
            // 84 dp is converted to pixels for the screen density and set as the history row's top
            // margin.
            params.setMargins(0, DensityUtil.dip2px(this, 84), 0, 0);// 设置chatHistory marginTop
            chatHistoryView.setLayoutParams(params);

        } else {
            // 普通成员只显示公告
            mNoticeView.setVisibility(View.VISIBLE);
            // Members still see the name row. Tapping it opens the editor with the notice text
            // (see onClick).
            groupNameLayout.setVisibility(View.VISIBLE);
            groupPublicLayout.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.txt_quit)).setText(R.string.quit_group);
        }
    }

    /**
     * Undoes the three registrations made in onCreate. uiHandler is null from here on, which is
     * why addGroupMemberOneByOne checks it.
     */
    protected void onDestroy() {
        super.onDestroy();
        memberAdapter = null;
        instance = null;
        uiHandler = null;
        EmVCardManager.getInstance().removeInterface(this);
        EmGroupStateManager.getInstance().removeInterface(this);
        EmGroupResultManager.getInstance().removeInterface(this);
    }

    /**
     * Leaves without setting a result. Used by the back button and the back key.
     */
    private void goBack() {
        currentJid = null;
        currentType = 0;
        memberAdapter = null;
        finish();
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    /**
     * Returns RESULT_OK with the caller's currentJid, which is put into the intent before the
     * field is cleared. Used after leaving or dissolving the group.
     */
    private void goBackForResult() {
        currentType = 0;
        memberAdapter = null;
        Intent data = new Intent();
        data.putExtra("currentJid", currentJid);
        currentJid = null;
        this.setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Registers the group-state listener again, since it was removed just before the editor
        // was launched. This happens whether or not the editor returns data.
        if (requestCode == MODIFYGROUPPUBLIC || requestCode == MODIFYGROUPNAME) {
            EmGroupStateManager.getInstance().registerInterface(this);
        }
        // Without data only the re-registration above takes effect, and none of the views change.
        if (data != null) {
            switch (requestCode) {
                case MODIFYGROUPPUBLIC:
                    Bundle ePublic = data.getExtras();
                    String newPublic = ePublic.getString("newContent");
                    // Only the editable notice text changes; the read-only notice view keeps its
                    // old text.
                    mGroupNoticeEditContent.setText(newPublic); // 修改群公告
                    break;
                case MODIFYGROUPNAME:
                    Bundle eGroupname = data.getExtras();
                    // A new name updates both the name row and the screen title.
                    String newGroupname = eGroupname.getString("newContent");
                    groupNameView.setText(newGroupname); // 修改群名称
                    titleTextView.setText(newGroupname);
                    break;
                // Invites each chosen jid that was not in groupMemberJids and that resolves to a
                // person. Jids with no person are skipped. The group title goes through
                // convertStrXml, and operatorName is sent as the inviter.
                case ADDGROUPMEMBER:
                    Bundle addGroupMember = data.getExtras();
                    ArrayList<String> jidList = addGroupMember.getStringArrayList("jids");
                    for (String jid : jidList) {
                        // groupMemberJids holds the members present when the chooser was opened
                        // from grid position 0.
                        if (groupMemberJids.contains(jid)) {
                            continue;
                        } else {
                            PersonInfo pi = EmMainActivity.getPerson(jid);
                            if (pi != null) {
                                // 邀请人名称，被邀请人名称，可加入的人为新增加的非群内成员
                                EmGroupStateManager.getInstance().addUserToGroup(gid,
                                        EmChatContent.convertStrXml(title), operatorName, jid, pi.getName());
                            }
                        }
                    }
                    break;

            }
        }

    }

    @Override
    public void onClick(View v) {
        // Each branch handles one row: back, receive toggle, quit or dissolve, view history, clear
        // history, name row and notice row.
        switch (v.getId()) {
            case R.id.btnback: // 返回
                goBack();
                break;
            case R.id.recvgroup: // 设置消息接收属性
                // Changing the setting needs a connection. An offline user is only prompted to log
                // in again, and nothing changes.
                if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
                    EmMainActivity.PromptToReLogin(this);
                    return;
                }
                // Toggles directly if global group messages are on or this group already receives.
                // Example: global on, recv true → recv false, the server gets OPT_RECV_NO_SHOW,
                // the group record says NO_SHOW and the switch shows off. Global off with recv
                // false falls through to the dialog below.
                if (IndividualSetting.getInstance().getGroupMsg() || recv) {// 全局设置中“接收群组消息”设置为“打开”时或者“群组消息开启”设置为true
                    mapGroup.get(gid).setRcvMsgSet("OPT_RECV_AND_SHOW");
                    recv = !recv;
                    String jid = EmApplication.getInstance().getUserId_2();
                    String name = mapRoster.get(jid) != null ? mapRoster.get(jid).getName() : jid;
                    // A RemoteException from the service is swallowed. The local record, the
                    // switch and the contact list below still change.
                    try {
                        if (recv) {
                            EmNetManager.getInstance().setMsgRecvSet(jid, name, gid,
                                    "OPT_RECV_AND_SHOW");
                        } else {
                            EmNetManager.getInstance().setMsgRecvSet(jid, name, gid,
                                    "OPT_RECV_NO_SHOW");
                        }
                    } catch (RemoteException e) {
                    }

                    // The group record is written again with the toggled value and put back into
                    // mapGroup, so other screens read the new state.
                    GroupInfo gi = mapGroup.get(gid);// 保证当前的gi中为当前的消息接收状态
                    if (recv) {
                        gi.setRcvMsgSet("OPT_RECV_AND_SHOW");
                    } else {
                        gi.setRcvMsgSet("OPT_RECV_NO_SHOW");
                    }
                    mapGroup.put(gid, gi);
                    ImageView iv = (ImageView) findViewById(R.id.imgrecvgroupmsg);
                    if (recv) {
                        iv.setImageResource(R.drawable.keyboard_switch_on);
                    } else {
                        iv.setImageResource(R.drawable.keyboard_switch_off);
                    }
                    if (EmContactActivity.getInstance() != null) {
                        EmContactActivity.getInstance().resetGroupList();// 刷新联系人界面
                    }
                    return;
                }// 若全局设置为false，则弹出提示信息，提示是否同时打开分组消息接收。
                // Reached only when the global setting is off and recv is false. Confirming turns
                // on receiving for all groups, then toggles this group. For example, recv goes
                // from false to true, the server gets OPT_RECV_AND_SHOW and the switch shows on.
                CustomDialogFactory.showCommonDialog(this, getString(R.string.openrecvallgroupmsg),
                        getString(R.string.openrecvallgroupmsgthen), getString(R.string.affirm),
                        getString(R.string.cancel), new OnClickListener() {

                            @Override
                            public void onClick(View v) {// 点击打开接收消息按钮，刷新接收消息按钮
                                try {
                                    EmNetManager.getInstance().setAllGroupMsgRecv(true);
                                    IndividualSetting.getInstance().setGroupMsg(true);
                                    GroupInfo gi = mapGroup.get(gid);
                                    gi.setRcvMsgSet("OPT_RECV_AND_SHOW");
                                    recv = !recv;
                                    String jid = EmApplication.getInstance().getUserId_2();
                                    String name = mapRoster.get(jid) != null ? mapRoster.get(jid).getName() : jid;
                                    if (recv) {
                                        EmNetManager.getInstance().setMsgRecvSet(jid, name, gid,
                                                "OPT_RECV_AND_SHOW");
                                    } else {
                                        EmNetManager.getInstance().setMsgRecvSet(jid, name, gid,
                                                "OPT_RECV_NO_SHOW");
                                    }

                                } catch (RemoteException e) {
                                }

                                GroupInfo gi = mapGroup.get(gid);// 保证当前的gi中为当前的消息接收状态
                                if (recv) {
                                    gi.setRcvMsgSet("OPT_RECV_AND_SHOW");
                                } else {
                                    gi.setRcvMsgSet("OPT_RECV_NO_SHOW");
                                }
                                mapGroup.put(gid, gi);
                                ImageView iv = (ImageView) findViewById(R.id.imgrecvgroupmsg);
                                if (recv) {
                                    iv.setImageResource(R.drawable.keyboard_switch_on);
                                } else {
                                    iv.setImageResource(R.drawable.keyboard_switch_off);
                                }

                                if (EmContactActivity.getInstance() != null) {
                                    EmContactActivity.getInstance().resetGroupList();// 刷新联系人界面
                                }
                            }
                        }, null);
                break;
            case R.id.ll_quit_group: // 点击退出群
                // Owners dissolve the group with dropGroup, while admins and members leave it with
                // exitGroup. Each call passes the user's group nickname and the group name.
                if (ownerRosterType == GroupInfo.ROSTERTYPE.OWNER) {
                    CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt),
                            getString(R.string.dismiss_group), getString(R.string.confirm), getString(R.string.cancel),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    GroupInfo gi = mapGroup.get(gid);
                                    try {
                                        EmNetManager.getInstance().dropGroup(gid,
                                                gi.mapNickname.get(EmApplication.getInstance().getUserId_2()),
                                                gi.getName());
                                    } catch (RemoteException e) {
                                    }

                                    // 在sqlite中将此群所有关联聊天信息进行删除
                                    EmChatHistoryDbAdapter.getInstance(EmGroupSetNewActivity.this)
                                            .delGroupInfoByGid(gid);
                                    mapGroup.remove(gid);

                                    EmSessionActivity.instance.delSession(EmMainActivity.RECORDTYPE.GROUP, gid);
                                    if (EmContactActivity.getInstance() != null) {
                                        EmContactActivity.getInstance().delGroup(gid);
                                    }
                                    goBackForResult();
                                }
                            }, null);

                } else {
                    CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt),
                            getString(R.string.is_quit_group), getString(R.string.confirm), getString(R.string.cancel),
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    GroupInfo gi = mapGroup.get(gid);

                                    try {
                                        EmNetManager.getInstance().exitGroup(gid,
                                                gi.mapNickname.get(EmApplication.getInstance().getUserId_2()),
                                                gi.getName());
                                    } catch (RemoteException e) {
                                    }

                                    // 在sqlite中将此群所有关联聊天信息进行删除
                                    EmChatHistoryDbAdapter.getInstance(EmGroupSetNewActivity.this)
                                            .delGroupInfoByGid(gid);
                                    mapGroup.remove(gid);

                                    EmSessionActivity.instance.delSession(EmMainActivity.RECORDTYPE.GROUP, gid);
                                    if (EmContactActivity.getInstance() != null) {
                                        EmContactActivity.getInstance().delGroup(gid);
                                    }
                                    goBackForResult();

                                }
                            }, null);

                }
                break;
            case R.id.idhistory: // 查看历史记录
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putString("jid", gid);
                bd.putInt("type", 1);
                bd.putBoolean("showsync", true);
                intent.putExtras(bd);
                intent.setClass(this, EmChatHistoryActivity.class);
                // Request code 1 has no case in onActivityResult, so whatever the history screen
                // returns is ignored.
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            case R.id.idclearhistory: // 清除聊天记录
                // Once confirmed, a loading popup is shown over the row. The deletion runs on an
                // AsyncTask background thread, and its result is shown on the UI thread.
                CustomDialogFactory.showCommonDialog(this, getString(R.string.deleteprompt),
                        getString(R.string.delete_history_confirm), getString(R.string.delete_history_yes),
                        getString(R.string.delete_history_no), new OnClickListener() {

                            public void onClick(View v) {
                                final CommonDialog commonDialog = new CommonDialog(EmGroupSetNewActivity.this);
                                commonPopup = commonDialog.createPopupWindow(findViewById(R.id.idclearhistory),
                                        R.layout.popup_loading, true);
                                View contentView = commonPopup.getContentView();
                                final ImageView imageChatHistory = (ImageView) contentView
                                        .findViewById(R.id.image_delete_chat_history);
                                final ProgressBar progerssChatHistory = (ProgressBar) contentView
                                        .findViewById(R.id.progerss_delete_chat_history);
                                final TextView deleteTitle = (TextView) contentView
                                        .findViewById(R.id.title_delete_chat_history);
                                new AsyncTask<String, Integer, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(String... params) {
                                        boolean isDeleted = false;
                                        try {
                                            // Deletes the local history first, then the server
                                            // session. Any exception in either step gives false,
                                            // and the local delete may already be done when the
                                            // server step fails.
                                            EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(gid, 1);
                                            // 删除会话
                                            EmSessionManager.getInstance().deleteSessionFromServer(gid);
                                            isDeleted = true;
                                        } catch (Exception e) {
                                            isDeleted = false;
                                        }
                                        return isDeleted;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        // Open chat screens get message 100 whether or not the
                                        // deletion succeeded.
                                        if (EmContactChatActivity.getInstance() != null) {// 通知已打开的聊天窗口
                                            Message msg = new Message();
                                            msg.what = 100;
                                            EmContactChatActivity.getInstance().uiHandler.sendMessage(msg);
                                        }
                                        if (EmSmsChatActivity.instance != null) {
                                            Message msg = new Message();
                                            msg.what = 100;
                                            EmSmsChatActivity.uiHandler.sendMessage(msg);
                                        }

                                        if (result) {
                                            imageChatHistory.setImageDrawable(getResources().getDrawable(
                                                    R.drawable.popup_clear_success));
                                            deleteTitle.setText(R.string.deleted_success);
                                        } else {
                                            imageChatHistory.setImageDrawable(getResources().getDrawable(
                                                    R.drawable.popup_clear_fail));
                                            deleteTitle.setText(R.string.deleted_fail);
                                        }
                                        imageChatHistory.setVisibility(View.VISIBLE);
                                        progerssChatHistory.setVisibility(View.GONE);
                                        // The spinner is swapped for a success or failure icon,
                                        // and the dialog helper is asked to close the popup after
                                        // 1000 ms using uiHandler.
                                        commonDialog.timerContorlPopupWindow(uiHandler, 1000);
                                    }

                                }.execute();

                            }
                        }, null);
                break;
            case R.id.idgroupname: // 群名称
                // Leaves delete mode before the editor opens.
                memberAdapter.delEnabled = false;
                delEnabled = false;
                memberAdapter.notifyDataSetChanged();

                intent = new Intent();
                intent.setClass(this, EmEditorActivity.class);
                String content = ((TextView) findViewById(R.id.group_notice_content)).getText().toString();
                // Owners and admins edit the group name: limit 30, request MODIFYGROUPNAME.
                // Members get the read-only notice text with limit 150 under MODIFYGROUPPUBLIC.
                // edittype is 2 in both cases.
                if (ownerRosterType == GroupInfo.ROSTERTYPE.MEMBER) {
                    intent.putExtra("title", getResources().getString(R.string.group_proclamation));
                    intent.putExtra("limit", 150);// 最大长度
                } else {
                    content = ((TextView) findViewById(R.id.groupnamecontent)).getText().toString();
                    intent.putExtra("title", getResources().getString(R.string.group_name));
                    intent.putExtra("limit", 30);// 最大长度
                }

                intent.putExtra("content", content);
                intent.putExtra("jid", gid);
                intent.putExtra("edittype", 2);
                intent.putExtra("ownerRosterType", ownerRosterType);
                // The group-state listener is removed while the editor is open. onActivityResult
                // adds it back for both request codes.
                EmGroupStateManager.getInstance().removeInterface(this);
                if (ownerRosterType != GroupInfo.ROSTERTYPE.MEMBER) { // 如果不是一般成员，即有编辑或添加管理员权限
                    startActivityForResult(intent, MODIFYGROUPNAME);// 修改群名称
                } else {
                    startActivityForResult(intent, MODIFYGROUPPUBLIC);// 修改群公告
                }

                overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            case R.id.ll_edit_notice: // 修改群公告
                // Notice editor for owners and admins: edittype 1, limit 150, starting from the
                // editable notice text.
                intent = new Intent();
                intent.setClass(this, EmEditorActivity.class);
                intent.putExtra("content", ((TextView) findViewById(R.id.proclamationcontent)).getText().toString());
                intent.putExtra("limit", 150);// 最大长度
                intent.putExtra("jid", gid);
                intent.putExtra("edittype", 1);
                intent.putExtra("ownerRosterType", ownerRosterType);
                intent.putExtra("title", getResources().getString(R.string.group_proclamation));
                EmGroupStateManager.getInstance().removeInterface(this);
                startActivityForResult(intent, MODIFYGROUPPUBLIC);// 修改群公告
                overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                break;
            default:
                break;
        }
    }

    /**
     * HOME sends a launcher intent and keeps the screen, BACK leaves through goBack without a
     * result, and other keys use the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            this.startActivity(i);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleVCardInfo(EmVCard emVCard, String error) {
        String jid = emVCard.userid;
        String name = emVCard.name;
        String email = emVCard.email;
        String unit = emVCard.unit;
        String desc = emVCard.desc;
        String voice = emVCard.voice;
        String cell = emVCard.cell;
        String title = emVCard.title;
        String pic_ver = emVCard.pic_ver;
        PersonInfo pi = mapRoster.get(jid);
        if (pi != null) {
            PersonInfo.EMVCARD vcard = pi.getVCard();
            if (vcard == null) {
                vcard = new PersonInfo.EMVCARD();
                pi.setVCard(vcard);
            }
            vcard.desc = desc;
            vcard.name = name;
            vcard.email = email;
            vcard.unit = unit;
            vcard.voice = voice;
            vcard.cell = cell;
            vcard.title = title;
            vcard.pic_ver = pic_ver;
        }

        // Debounced redraw: each card cancels the pending message 1 and schedules another one 500
        // ms later, so a burst of cards gives a single grid refresh.
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, 500);
    }

    /**
     * Jids in the grid when the member chooser was last opened. They are sent to the chooser to
     * exclude them, and onActivityResult uses them to skip existing members.
     */
    ArrayList<String> groupMemberJids = new ArrayList<String>();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Maps the grid position to an itemsgroup index. For example, with add and delete cells,
        // position 5 is member 3; without them, position 5 is member 5.
        int itempianyi = 0;
        if (hasdelButton) {
            itempianyi = 2;
            if (position == 0) {// 点击添加群成员
                if (memberAdapter != null) {
                    // Opening the chooser also leaves delete mode.
                    if (memberAdapter.delEnabled) {
                        memberAdapter.delEnabled = false;
                        delEnabled = false;
                        memberAdapter.notifyDataSetChanged();
                    }
                    Intent intent = new Intent(this, EmConferenceChooseUI.class);
                    intent.putExtra("open_type", 6);
                    intent.putExtra("fromType", "1");
                    // The bundle is put back with putExtras so the jids list reaches the chooser
                    // along with the two extras above.
                    Bundle bundle = intent.getExtras();
                    // An empty grid skips the clear, so the list keeps the jids from the previous
                    // opening.
                    if (itemsgroup != null && itemsgroup.size() > 0) {// 将已经在群组中的人排除在外
                        groupMemberJids.clear();
                        for (EmGroupMember p : itemsgroup) {
                            String jid = p.getPersonjid();
                            groupMemberJids.add(jid);
                        }
                    }
                    bundle.putStringArrayList("jids", groupMemberJids);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, ADDGROUPMEMBER); // 添加群成员
                    overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                }

                return;
            } else if (position == 1) {// 点击删除群成员
                if (null != memberAdapter) {
                    memberAdapter.delEnabled = true;
                    delEnabled = true;
                    memberAdapter.notifyDataSetChanged();
                }
                return;
            }

        }

        EmGroupMember egm = itemsgroup.get(position - itempianyi);
        String personjid = egm.getPersonjid();
        // In delete mode a tap returns without change when the target is the user, when an admin
        // taps an owner or admin, or when the user is a plain member. Example: an owner tapping an
        // admin removes that admin.
        if (delEnabled) {
            String itemName = mapRoster.get(personjid) != null ? mapRoster.get(personjid).getName() : personjid;
            if (personjid.equals(ownerJidString)) {
                // 如果点击的是拥有者本人，则直接return;
                return;
            }
            if (ownerRosterType == GroupInfo.ROSTERTYPE.ADMIN && egm.getRosterType() != GroupInfo.ROSTERTYPE.MEMBER) {
                // 如果点击的item是群管理员或群拥有者，则直接return;
                return;
            }
            if (ownerRosterType == GroupInfo.ROSTERTYPE.MEMBER) {
                // 如果是普通成员，则不能删除
                return;
            }

            // The member is dropped from the local list and the local member table right away,
            // without waiting for a server reply. The operator sent is the user's roster name, or
            // null when the user is not in mapRoster.
            itemsgroup.remove(position - itempianyi);
            String operator = mapRoster.get(ownerJidString) != null ? mapRoster.get(ownerJidString).getName() : null;
            EmGroupStateManager.getInstance().removeUserFromGroup(gid, title, operator, personjid, itemName);
            EmChatHistoryDbAdapter.getInstance().deleteGroupMember(gid, personjid);
            memberAdapter.notifyDataSetChanged();
            return;
        }

        // Outside delete mode a tap opens the member's vCard, passing on currentJid and
        // currentType and then clearing them here.
        Intent intent = new Intent();
        Bundle bd = new Bundle();
        bd.putString("jid", personjid);
        bd.putString("currentJid", currentJid);
        bd.putInt("currentType", currentType);
        bd.putInt("backtype", 0);
        currentJid = null;
        currentType = 0;
        intent.putExtras(bd);
        intent.setClass(this, EmVCardActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
    };

    /**
     * The rebuild is wrapped in one runnable instance so addGroupMemberOneByOne can cancel and
     * re-post it.
     */
    private Runnable refreshPrivateUIRunnable = new Runnable() {

        @Override
        public void run() {
            initPrivateFunction();
        }
    };

    @Override
    public void addGroupMemberOneByOne(String groupName, String jid, String nickname, String ritherString,
            String replacebuddy, String condition) {
        if (uiHandler == null) {
            return;
        }
        if (jid != null) {// 刷新群组界面的时候需要将群内人名称对应的成员全部替换
            uiHandler.removeCallbacks(refreshPrivateUIRunnable);
            uiHandler.postDelayed(refreshPrivateUIRunnable, 300);
        }

    }

    @Override
    public void showGroupInvitation(EmGroup emGroup) {
        if (emGroup != null) {
            String groupid = emGroup.groupid;
            if (groupid != null && gid.equals(groupid)) {
                final String condition = emGroup.condition;
                final String userNameString = emGroup.invitation.InviteeNick;
                if (condition != null) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (condition.equals("group-user-max")) {// 邀请人数以到最大值
                                Toast.makeText(EmApplication.getInstance(), R.string.group_user_max, Toast.LENGTH_LONG)
                                        .show();
                            } else if (condition.equals("create-group-max")) {// 创建群组数到最大值
                                Toast.makeText(EmApplication.getInstance(), R.string.create_group_max, Toast.LENGTH_LONG)
                                        .show();
                            } else if (condition.equals("joined-group-max")) {// 当前入群总数已达到最大值
                                // For joined-group-max, the invitee's nickname is put in front of
                                // the message so the user knows who could not join.
                                Toast.makeText(
                                        EmApplication.getInstance(),
                                        userNameString
                                                + EmApplication.getInstance().getResources()
                                                        .getString(R.string.joined_group_max), Toast.LENGTH_LONG)
                                        .show();
                            } else if (condition.equals("group-admin-max")) {// 群管理员数达到最大值
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * This screen takes no action on this callback or on the other empty group callbacks below.
     */
    @Override
    public void handleGroupId(String groupId, String operater) {

    }

    @Override
    public void addGroupInfo(EmGroup emGroup) {
    }

    @Override
    public void getGroupListInfo(EmGroup emGroup) {
    }

    @Override
    public void addGroupListOneByOne(String groupId, int position, String groupName, String owner, String condition) {
    }

    @Override
    public void doEnd(String gid) {
    }

    @Override
    public void doTicked(String gid) {
    }

    @Override
    public void groupStateChangeNickName(String groupId, String fromJid, String newNickName) {
    }

    @Override
    public void groupStateNewMemberJoinGroup(String groupId, String fromJid, String newNickName, String condition) {
        // 有新成员入群时重新请求群配置，其结果刷新成员列表
        if (gid != null && gid.equals(groupId)) {
            EmGroupStateManager.getInstance().getGroupConfig(gid);
        }
    }

    @Override
    public void groupStateDoEnd(String gid) {
    }

    @Override
    public void groupStateDoTicked(String gid) {
    }

    @Override
    public void groupStateChangeGroupName(String groupId, String newGroupName) {
    }

    @Override
    public void groupStateMemberLeaveGroup(String groupId, String fromJid) {
    }

    @Override
    public void groupStateChangeGroupPublic(String groupId, final String newPublic) {
        // Only notices for this group are applied, and only to the editable notice text, on the
        // UI thread (the callback comes from the connection's thread).
        if (gid != null && groupId != null && gid.equals(groupId)) {// 比较上一级的gid与当前群组的gid是否相同
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mGroupNoticeEditContent != null) {
                        mGroupNoticeEditContent.setText(newPublic);
                    }
                }
            });
        }
    }

}
