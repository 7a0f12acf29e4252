package com.em.mobile;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.VideoConferenceRoomInfo;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.presenter.chatmsg.IChatMessagePresenter;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener, TextWatcher, View.OnTouchListener, ChatListView.ChatListViewinterface, AbsListView.OnScrollListener, MyListView.ChatListViewinterface,
        EmGroupStateImpInterface, View.OnLongClickListener, View.OnKeyListener,EmSessionImpInterface,PermissionInterface{

    String TAG;

    public EmChatResultImpl chatimpl;
    private EmConferenceinfoResultImpl mConferenceinfoResultImpl;

    private ImageButton mBtnFace;
    private ImageButton mBtnCloceFace;
    private ArrayList<EmAtSelectMemberActivity.SelectMember> mAtMembers;
    String jidss, name;
    
    public HashMap<String, EmVCard> mapTempVcard;
    
    public boolean isMessageDel = false;
    int chatType;
    String callType;

    private EMGroupResultImpl mGroupResultImpl;
    EmPresenceResultImpl presence;
    EMDiscussResultImpl discussImpl; 
    
    String ownerJidString;
    
    public static EmContactChatActivity instance;
    public HashMap<String, Object> showTime;
    
    private List<EmMessage> chatList;
    private long currentShowTime;
    private long nextShowTime;
    public Handler uiHandler;
    RelativeLayout rlExtendMenu;
    IChatMessagePresenter chatMessagePresenter;
    private EditText mEditerChat;
    private EmChatAdapter newlistItemchatAdapter;
    private String chatCaptureImagePath;
    /**
     * 获取@消息信息, 每个成员格式为 jid::@nickname::pos::length$
     *  
     * @return 格式
     */
    private String getAtMsgInfo(String content){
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
      int end = jid.indexOf("@im.example");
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
            if (resultCode != RESULT_OK) {
                return;
            }
            switch (requestCode) {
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
            case 3:
                // 从相册中选择图片
                if ((data == null) || (data.getData() == null)) {
                    showToast(R.string.load_image_failed);
                    break;
                }
                sendImageMessage(data.getData().toString(), null);
                break;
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

        EmMainActivity.atInfoList.remove(jidss);
        finish();
        this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
        EmSessionManager.getInstance().unRgisterAll();
    }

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
    
}
