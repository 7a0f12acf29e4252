package com.em.mobile;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.presenter.videoconf.VideoConferencePresenter;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.util.PackageInfoUtil;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 聊天界面
 */
public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener,View.OnFocusChangeListener,AdapterView.OnItemLongClickListener,
		TextWatcher,View.OnClickListener,View.OnTouchListener, ChatListView.ChatListViewinterface,AbsListView.OnScrollListener,MyListView.ChatListViewinterface,
		EmGroupStateImpInterface , View.OnLongClickListener,View.OnKeyListener, EmSessionImpInterface,PermissionInterface{
	
	String TAG = "EmContactChatActivity";
	public static EmContactChatActivity instance = null;
	
	public EmChatResultImpl chatimpl;  
	private List<EmMessage> chatList;//消息集合
	MyListView lvchat;
	int newMsg;
	String jidss;
	int chatType;// 0 :单聊  1：群聊 2：同事短信 5：讨论组
	String ownerName;
	
	private String chatCaptureImagePath;
	private EditText mEditerChat;
	RelativeLayout layoutFaceMenu;
	RelativeLayout rlExtendMenu;
	private Button mBtnRecord;
	private ImageView mBtnVoice;
	private ImageButton mBtnFace;
	private ImageButton mBtnCloceFace;
	private Button mBtnSend;
	private View.OnTouchListener recordButtonTouchListener;
	
	String common_call;

	
	boolean meetingEnable;
	
	VideoConferencePresenter videoConferencePresenter;

	private ArrayList<EmAtSelectMemberActivity.SelectMember> mAtMembers;// 消息@的成员列表
	private String beforTextChangeTxt;// textwather改变前的字符串

	private void onPhoneConference() {

		// Requires a network connection and an online state of ONLINE or HIDE; any other state
		// shows the toast.
		if(!NetworkChecker.isNetworkConnected(getApplicationContext()) || (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.ONLINE.ordinal() && EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.HIDE.ordinal()) ){
			showToast(R.string.netcannotuse_conference);
			return ;
		}

		// Only while the cached result is still -2 is the conference info fetched from the service
		// and stored in EmMainActivity's static fields. If RemoteException is thrown, the fields
		// keep their old values, so a -2 result fails the check below.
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
				// An empty balance leaves the previously cached balance in place.
				if (!TextUtils.isEmpty(aidl.getBalance())) {
					EmMainActivity.conferenceinfo_balance = Double
							.parseDouble(aidl.getBalance());
				}
				EmMainActivity.conferenceinfo_feature = aidl.getFeature();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Conferencing is offered only when the result is 0, the balance is above 0 and the
		// feature is "1", "3", "4" or "5".
		if (EmMainActivity.conferenceinfo_result == 0 && !(EmMainActivity.conferenceinfo_balance<=0)
				&& (EmMainActivity.conferenceinfo_feature.equals("1")
						 || EmMainActivity.conferenceinfo_feature.equals("3") || EmMainActivity.conferenceinfo_feature.equals("4") || EmMainActivity.conferenceinfo_feature.equals("5"))) {// 开启会议

			if(meetingEnable){
				Intent intent=new Intent(EmContactChatActivity.this,EmConferenceChooseUI.class);// 点击语音电话图标进入选择界面
				// Types 0 and 2 open the choose screen with the jid, and type 1 opens group
				// members with the id as "gid". Type 5 opens discussion members with request code
				// 4. Any other type does nothing.
				if(chatType==0){//单聊点击语音电话跳入此界面
					
					intent.putExtra("open_type", 0);
					intent.putExtra("jid", jidss);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					
				}
				else if(chatType==1){//跳入群成员界面
					Bundle bundle;
					// The intent is rebuilt here, so the EmConferenceChooseUI target set above is
					// not used for groups.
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

	 private void onGetImage()
	    {
	    	// The fixed assistant jid cannot pick images; the same check in onTakePhoto and
	    	// afterTextChanged blocks photos and sending.
	    	if (!TextUtils.isEmpty(jidss) && jidss.equals("assistant#corp.example@im.example")) {
	    		return;
			}
	    	Intent photoPickerIntent = new Intent();
	        /* 开启Pictures画面Type设定为image */
	    	 photoPickerIntent.setAction(Intent.ACTION_PICK);
	    	 photoPickerIntent.setType("image/*");
	    	 startActivityForResult(Intent.createChooser(photoPickerIntent,getResources().getString(R.string.select_picture)), 3); 
	    }
	    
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

	        
	        // The file name is the current time in milliseconds. The file is created before the
	        // camera starts so FileProvider can hand out a URI for it; a failed createNewFile is
	        // only logged and the camera still launches, with request code 2.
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
	        // The authority must match the one the provider is declared with, here the package
	        // name plus ".fileprovider".
	        Uri mPhotoOutput = FileProvider.getUriForFile(EmContactChatActivity.this,getPackageName() + ".fileprovider", sJpgFile);
	        i.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoOutput);
	 		startActivityForResult(i, 2);
	        overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
	        }else
	    	{
	        	showToast(R.string.sdcard_not_exist);
		  }
	    }
	    
	    private void onCloudCardCall(){
	    	
	    	PersonInfo person = EmMainActivity.mapRoster.get(jidss);
			if (person.getVCard() != null) {
				// A vCard cell number, when present, overwrites the stored mobile before it is
				// read.
				if (person.getVCard().cell != null)
					person.setMobile(person.getVCard().cell);
			}
			String mobile = person.getMobile();
			// The number is trimmed. A null or empty number makes showBottomMenu show a toast
			// instead of the menu.
			showBottomMenu(mobile != null ? mobile.trim() : null);
	    }
	    
	    private void CallNormal(String strCallPhone) {
			Uri uri = Uri.parse("tel:" + strCallPhone.trim());
	        // ACTION_CALL dials straight away instead of opening the dialer first.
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

	private void onVideoConferenceTabClicked() {
	    PackageInfoUtil util = new PackageInfoUtil();
	    Boolean flag = util.isApplicationAvilible(this, "com.net263.videoconference");
	    
	    if(!flag){
	        Toast.makeText(instance,"\u8bf7\u5148\u5b89\u88c5263\u89c6\u9891\u4f1a\u8bae",Toast.LENGTH_SHORT).show();
	        return;
	    }
        // When offline, the user is prompted to log in again. Otherwise all session listeners are
        // unregistered before the presenter registers, even if the method then returns because
        // videoConferenceId is null.
        if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
            EmMainActivity.PromptToReLogin(this);
        } else {
            EmSessionManager.getInstance().unRgisterAll();
            videoConferencePresenter.registerSessionResult();
            videoConferencePresenter.setContext(this);
			if (EmMainActivity.videoConferenceId == null)
				return;
			// The app URL is looked up only once and cached in a static field; if no app is found,
			// it stays null.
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
		// Returns "" when needLoad is false or no vCard is found; otherwise it returns the vCard
		// email as it is, which may be null.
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
		// This activity registers with the session manager before requesting the login name for
		// the mail app.
		EmSessionManager.getInstance().registerInterface(this);
		EmChatHistoryDbAdapter dbAdapter = EmChatHistoryDbAdapter.getInstance();
		String loginName = dbAdapter.getUserSettings("name", "");
		EmSessionManager.getInstance().getAppTypeLoginUserName(EmMainActivity.basemailAppId, "wm", loginName);
	}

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
	 * Toggles the input mode: if the record button is showing, return to text input; otherwise
	 * switch to voice.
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
	 * The record layout sits in a ViewStub that can be inflated only once. A null mBtnRecord means
	 * it has not been inflated yet, so every later call skips inflation.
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
			mBtnRecord.setVisibility(View.GONE);
			mEditerChat.setVisibility(View.VISIBLE);
			if (rlExtendMenu != null)
			{
				rlExtendMenu.setVisibility(View.GONE);
			}
            if (mEditerChat.getVisibility() == View.VISIBLE) {
				mEditerChat.requestFocus();
				// The keyboard is shown only when the face panel is hidden, so the two are never
				// open together.
				if(layoutFaceMenu.getVisibility() != View.VISIBLE){
					showSoftKeyBoard();
				}
				
				// The send button is restored only when the editor already holds text.
				if (mEditerChat.getText().length() > 0) {
					mBtnSend.setVisibility(View.VISIBLE);
				}
			}
		}
	}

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
	
	   void CloseFaceAndOpenInput() {
		   	layoutFaceMenu.setVisibility(View.GONE);
			mBtnFace.setVisibility(View.VISIBLE);
			mBtnCloceFace.setVisibility(View.GONE);
			showSoftKeyBoard();
			EditText editerChat = (EditText) findViewById(R.id.chatedit);
			editerChat.requestFocus();
	    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.chatedit:

			mEditerChat.setFocusableInTouchMode(true);
			mEditerChat.requestFocus();

			if (newMsg != 0)
				hideNewMsgTip();


			// Tapping the editor closes whichever panel is open, extend or face, and brings up the
			// keyboard.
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

		// Returning false lets the EditText still handle the touch itself.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back runs goBack and then still passes to super. Home starts the launcher and consumes
		// the key.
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
	 * Compares "@" plus each nickname with the whole token and returns the first match, or -1.
	 * With duplicate nicknames, the earlier entry wins.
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

	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG,"EmContactChatActivity onResume");
			
		
		MobclickAgent.onResume(this);
		
		//清除消息栏信息
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is cancelled along with ids 1 through notifycode. If notifycode is
		// below 1, the loop does not run.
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
		// Saved for afterTextChanged, which compares lengths to tell an insertion from a deletion.
		// TextWatcher always calls this first, so the value is set before it is read.
		beforTextChangeTxt = s.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText editer = (EditText) findViewById(R.id.chatedit);
		if(editer.getVisibility() == View.GONE){
			editer = (EditText) findViewById(R.id.smschatedit);
		}
		String txt = editer.getText().toString();
		// Empty or blank text, or the fixed assistant jid, hides the send button. The @ member
		// list is also cleared, but only while the main editor is visible, so pending @ selections
		// do not outlive the text that held them.
		if (txt.trim().length() == 0||(!TextUtils.isEmpty(jidss) && jidss.equals("assistant#corp.example@im.example"))) {
			if(mEditerChat.getVisibility() == View.VISIBLE){
				mBtnSend.setVisibility(View.GONE);
				mAtMembers.clear();
			}
			return;
		}
		mBtnSend.setVisibility(View.VISIBLE);
		// Only an insertion can open the member picker: the text before the cursor must now end in
		// "@" and the chat must not be one-to-one. For example, "hi @" opens the picker, but
		// "abc@" does not, because the character before "@" is a letter or digit.
		if (txt.length() > beforTextChangeTxt.length()) {
			int selectionStart = editer.getSelectionStart();
			String currentStr = txt.substring(0, selectionStart);
			if (chatType!=0 && currentStr.endsWith("@")) {
				if (currentStr.length() == 1) { // 说明@的前面是空字符串，可以被@
					startSelectMembser();
					hideSoftKeyBoard(mEditerChat);
				} else {
				    // Safe index because this branch only runs when currentStr has at least two
				    // characters; the one-character case is handled above.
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

	private void startSelectMembser() {
		Intent intent = new Intent(EmContactChatActivity.this, EmAtSelectMemberActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("chat_type", chatType);
		bundle.putString("id", jidss);
		intent.putExtras(bundle);
		startActivityForResult(intent, 10);
	}

	private void sendTextMessage() {
		EditText editText = (EditText) findViewById(R.id.chatedit);
		String content = editText.getText().toString();
		if (TextUtils.isEmpty(content.trim())) {
			return;
		}

		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
            EmMainActivity.PromptToReLogin(this);
			return;
		}

        // One lowercase UUID links the outgoing message, the local copy and the notice posted to
        // the main activity's handler.
        String seqId = UUID.randomUUID().toString().toLowerCase();
		String atExtrInfo = "";
		// The @ info is built from the untouched content first. Tabs are replaced with spaces only
		// when members were @-ed, and that changed text is what gets sent and stored.
		if (mAtMembers.size() > 0) {
			atExtrInfo = getAtMsgInfo(content);
			// 去除Tab
			content = content.replace("\t", " ");
		}
		try {

			// 0 goes to a peer, 1 to a group, 5 to a discussion group. Every other type, including
			// 2, goes through sendMessageToMult.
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

        // The local copy is added even when the send threw RemoteException.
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

        // Clearing the editor fires afterTextChanged with empty text, which hides the send button
        // and clears mAtMembers. The draft is then overwritten with "".
        editText.setText("");
        saveDraft("");
	}

}
