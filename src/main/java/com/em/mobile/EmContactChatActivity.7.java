package com.em.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmDraft;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.MyListView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener,
        View.OnFocusChangeListener, AdapterView.OnItemLongClickListener, TextWatcher, View.OnClickListener,
        View.OnTouchListener, ChatListView.ChatListViewinterface, AbsListView.OnScrollListener,MyListView.ChatListViewinterface,
        EmGroupStateImpInterface,View.OnLongClickListener,View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

    int pageId;
    String callType;
    String mobile;
    String studio_camera;
    private List<EmMessage> chatList;
    private List<AtMsgInfo> mAtMsgInfos;
    private int addmessage;
    String selectContactNumber;
    int chatType;
    String msg_select;
    String jidss;
    MyListView lvchat;
    private EmChatAdapter newlistItemchatAdapter;
    public static EmContactChatActivity instance = null;
    private int unreadCount;
    public EmChatResultImpl chatimpl;

    public static class chatListCompare implements Comparator<Object> {
        public int compare(Object lhs, Object rhs) {
            EmMessage emChatEntity1 = (EmMessage) lhs;
            EmMessage emChatEntity2 = (EmMessage) rhs;
            String temp1 = emChatEntity1.getTimeMillisecond();
            String temp2 = emChatEntity2.getTimeMillisecond();
            if (TextUtils.isEmpty(temp1))
                return -1;
            if (TextUtils.isEmpty(temp2))
                return 1;
            return temp1.compareTo(temp2);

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
                    if (pageId == 1) {
                        chatList.clear();
                    }
                    chatList.addAll(oldList);
                    showTimeList(oldList);
                    chatListCompare tempCompare = new chatListCompare();
                    Collections.sort(chatList, tempCompare);
                    final int c = oldList.size() + 1;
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
                            lvchat.setSelectionFromTop(c, (int) (lvchat.getHeaderHeight() * 2 - EmPlatFormFunction.getHeightPixs() * 5.f / 800));
                        }
                    });
                }
            }
        }).start();
    }

    // 判断是否需要显示@消息
    private boolean isNeedShowAtMsg(List<EmMessage> msgList, List<AtMsgInfo> atMsgList) {
        return (chatType == 1 || chatType == 5) && msgList != null && msgList.size() > 0 && atMsgList != null && atMsgList.size() > 0 && msgList.size() > atMsgList.size() && msgList.size() > 20 &&
                Long.valueOf(atMsgList.get(0).getMsgTime()) < Long.valueOf(msgList.get(19).getTimeMillisecond());
    }

    // 显示@提示
    private void showAtTip(int atCount) {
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
        for (int i = 0; i < mAtMsgInfos.size(); i++) {
            if (mAtMsgInfos.get(i).getMsgId().equals(mid)) {
                mAtMsgInfos.remove(i);
                updateAtMsgCount(mAtMsgInfos.size());
            }
        }
    }

    // 更新@提示中的@消息数量
    private void updateAtMsgCount(int atCount) {
        TextView textView = (TextView) findViewById(R.id.at_tip);
        if (atCount == 0) {
            hideAtTip();
        } else {
            textView.setText(String.format(getString(R.string.unread_at_msg), mAtMsgInfos.size() > 99 ? "99+" : mAtMsgInfos.size()));
        }
    }

    // 显示消息提示
    private void showUnreadTip(int msgCount) {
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
}
