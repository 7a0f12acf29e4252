package com.em.mobile;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.Permission.PermissionUtil;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.file.FileUpload;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.presenter.videoconf.VideoConferencePresenter;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.EmContactChatView;
import com.em.mobile.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

/**
 * Chat screen for one conversation. It handles input switching between chat and SMS editors, face
 * and extend panels, message item taps, failed-message resend and contact actions. chatType picks
 * the kind of conversation.
 */
public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, 
AdapterView.OnItemLongClickListener, TextWatcher, View.OnClickListener, View.OnTouchListener, 
ChatListView.ChatListViewinterface,
AbsListView.OnScrollListener,MyListView.ChatListViewinterface, EmGroupStateImpInterface,View.OnLongClickListener,View.OnKeyListener, EmSessionImpInterface, PermissionInterface{
	
	public static EmContactChatActivity instance = null;
	
	MyListView lvchat;			// 聊天列表
	private EmChatAdapter newlistItemchatAdapter;
	
	/**
	 * Passed to every send call so the result comes back to this screen.
	 */
	public EmChatResultImpl chatimpl;			// Service传递回来聊天信息的接口
	
	/*===== 全局变量===== */
	String jidss;			// 当前聊天Jid 个人or群组
	/**
	 * 0 for a one-to-one chat, 1 for a group, 5 for a discussion, as the send and settings paths
	 * use them.
	 */
	int chatType;			// 聊天类型
	String callType;		// 通话类型
	
	private EditText mEditerSms;			// 发短信的输入框
	private EditText mEditerChat;			// 聊天输入框
	private ImageButton mBtnReturn;			// 返回输入法的按钮
	private ImageButton mBtnFace;			// 表情按钮
	private ImageButton mBtnExtence;		// 扩展按钮
	private ImageView mBtnVoice;			// 音频按钮
	
	private PermissionHelper permissionHelper;
	
	RelativeLayout layoutFaceMenu;			// faceView的区域
	RelativeLayout rlExtendMenu;			// 扩展功能区域
	
	private List<EmMessage> chatList;			// 聊天内容
	
	String ownerName;		// 个人信息昵称
	
	/**
	 * Cached audio and picture files live here and are read back when a failed message is resent.
	 */
	private File catchDir;		// 文件缓存路径
	
	/**
	 * Labels for the SMS and call choice dialogs.
	 */
	String selectContactNumber;	// ''选择联系方式''提示
	String mobile;			// 手机选项
	String studio_camera;		// 座机选项
	String message263;		// 应用内短信
	String common_msg;		// 普通短信
	String yun_live;		// 应用内呼叫
	String common_call;		// 普通电话

	VideoConferencePresenter videoConferencePresenter;
	
	@Override
	public void onClick(final View v) {
		switch(v.getId())
		{
			case R.id.btnback:
				goBack();
				break;
			case R.id.titlelayout:
				// Tapping the title jumps back to the first message.
				lvchat.setSelection(0);
				break;
			case R.id.contacthistorybtn:		// 打开聊天设置
			{
				// The draft is read from whichever editor is showing; the chat editor is GONE
				// while SMS input is active.
				EditText view = (EditText) findViewById(R.id.chatedit);
				if (view.getVisibility() == View.GONE)
				{
					view = (EditText) findViewById(R.id.smschatedit);
				}
				String textStr = view.getText().toString();
				// Saved even when empty, which clears an earlier draft for this chat.
				saveDraft(textStr);	// 缓存草稿
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// chatType selects the settings screen: 0 for a peer, 1 for a group (keyed by the
				// id before "@"), 5 for a discussion (keyed by the full jid). Other types open
				// nothing, but the draft is still saved. Request code 1 ties the result back to
				// this screen.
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
			case R.id.btnreturn:	// 切换回聊天输入框
			{
				// Reverses the SMS switch: text typed in the SMS editor moves back to the chat
				// editor. The SMS keyboard is hidden before the toggle opens it for the chat
				// editor.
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
				if(v.getTag() != null && v.getTag() instanceof EmMessage)				// 由云应用发送消息
				{
					EmMessage appmessage = (EmMessage) v.getTag();
					// A cloud-app URL is used only when the message has no OA URL. The OA URL,
					// when present, opens in an outside viewer instead.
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
						// A session is requested only when the flag string is exactly "true".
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
				String str = this.jidss;
				int type = this.chatType;
				String jid = "";
				// Message avatars keep the jid under the tag_avatar key, while the session image
				// keeps it as its plain tag.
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

				// Without a jid nothing opens and no draft is saved.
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
				 // Unlike the settings button, only non-empty text is saved here, so opening a
				 // profile never erases a stored draft.
				 if(!TextUtils.isEmpty(textStr))
				 {
					 saveDraft(textStr);	// 缓存草稿
				 }
				break;
			}
			case R.id.btnextend:
				// Scrolls to the newest message before the panel covers the bottom of the list.
				lvchat.setSelection(chatList.size() - 1);
				// The extend menu is built lazily on first use. The keyboard and face panel are
				// closed first so the two panels never show together.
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
				// Picture clicks in this one conversation never open a viewer.
				if(!TextUtils.isEmpty(jidss) && jidss.equals("assistant#mail.example@chat.example")) return;
				String url = (String) v.getTag();
				if(TextUtils.isEmpty(url))
					return;
				String uploader = null,fileName = null,serverIP = null;
				// A tag containing "::" is a packed reference, not a URL. Three parts read as
				// server, uploader, file; two parts read as server, file, with the current user as
				// uploader. A tag without "::" is passed on unchanged as a ready URL.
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
					// A file name without its own ":" gets the offline server port appended, so
					// "pic.jpg" becomes "pic.jpg:" plus that port.
					if(!fileName.contains(":"))
					{
						fileName = fileName +":"+ IndividualSetting.getOfflineServerPort();
					}
					StringBuffer sbf = new StringBuffer(FileUpload.getDownloadServerUrl(serverIP, fileName));
					sbf.append("&uploader=").append(uploader).append("&suffix=jpeg").append("&small=false");
					// A raw "#" would start a URL fragment and cut off the query, so it is
					// percent-encoded; "a#b" becomes "a%23b".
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
			case R.id.sendfailed:			// 重新发送失败的信息
			{
				// The network check comes first, so a resend is never attempted offline and the
				// item keeps its failed state.
				if(!NetworkChecker.isNetworkConnected(this))
				{
					showToast(R.string.netcannotuse);
					return;
				}
				String msgseqId = (String) v.getTag();
				Log.d("sendfailed", "sendfailed onClick:["+msgseqId+"]");
				if(msgseqId==null || msgseqId.equals(""))
					return;
				// The failed record is looked up by sequence id and chatType, so the same id in
				// another conversation type does not match. A missing record makes the click do
				// nothing.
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
								// The in-memory item and the stored history are reset to
								// not-failed before resending, so the row shows as sending at
								// once. Any exception below marks the message failed again.
								item.isFailed = 0;
								newlistItemchatAdapter.notifyDataSetChanged();
								
								EmChatHistoryDbAdapter.getInstance().upDataChatHistoryByseqId(msgIdString, 0, null, chatType);
								
								chatEntity = item;
								break;
							}
						}
						// Audio is resent from the cached file named by the record's fid under
						// catchDir. If that file is gone, the message goes straight back to
						// failed.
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
							// For pictures the message body holds the file name relative to
							// catchDir, not a full path.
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
							// Text is routed by chatType: 0 sends to a peer, 1 to a group, 5 to a
							// discussion. Any other type resends nothing.
							if(chatType == 0)
							{
								EmNetManager.getInstance().sendMessageToPeer(jidss, entity.text, msgIdString, chatimpl, 1);
							}
							else if(chatType == 1)
							{
								// A stored @-mention list is resent with the text and then removed
								// from the history store. The message item keeps the list through
								// setAtInfo.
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
				// All session listeners and the video conference session callback are unregistered
				// before the text is sent.
				EmSessionManager.getInstance().unRgisterAll();
				videoConferencePresenter.unRegisterSessionResult();

				sendTextMessage();
			}
			break;
			case R.id.face13btn:{
				// Every face button follows the same steps. It inserts its token at the cursor,
				// re-renders the whole text so tokens show as images, then puts the cursor just
				// after the token. The offset must equal the token length, e.g. 5 for "(ORZ)" and
				// 2 for ":D".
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
			case R.id.faceview:
				showFaceView(true);
				break;
			case R.id.faceviewclose:
				showFaceView(false);
				break;
			case R.id.btnsms: {
				PersonInfo smsInfor = EmMainActivity.mapRoster.get(jidss);
				// The button works if either number exists, but each option below checks the
				// mobile number again, since both SMS paths need a mobile.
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
							// Option 0 switches input to in-app SMS. It hides the face and extend
							// buttons, moves the typed text into the SMS editor, and closes the
							// extend menu if open.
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
		
								// Toggles the keyboard so it opens on the SMS editor that takes
								// focus next.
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
								// A null mobile is turned into "" so the length check covers both
								// null and blank.
								String mobile = keyItem.getMobile() == null ? "" : keyItem.getMobile().trim();
								if (mobile != null && mobile.length() > 0) {
									Uri u = Uri.parse("smsto:" + mobile);
									Intent it = new Intent(Intent.ACTION_SENDTO,
											u);
									// Without an SMS app, startActivity throws; a toast reports
									// that the device lacks support.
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
						// Reached only when no app handles the mailto: URI; ACTION_SEND with
						// EXTRA_EMAIL lets any sharing app receive the address instead.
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
							// Outside the "alone" setting the mail app is resolved through the
							// server, and only while online; the answer arrives on
							// EmSessionResultImpl.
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
			case R.id.btncall: {
				PersonInfo temp = EmMainActivity.mapRoster.get(jidss);
				
				 // The call flow depends on which numbers exist. With both mobile and landline the
				 // user first picks a number, then in-app or ordinary call. With only a mobile the
				 // second choice comes at once. With neither mobile, the landline is used and an
				 // empty one shows a toast.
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
													// In-app calls need the online state; offline users
													// are prompted to log in again.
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
													// ACTION_DIAL only opens the dialer with the number
													// filled in, so no call-phone permission is needed.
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
			case R.id.btnset: {	
				// Group settings open only while online; offline users are asked to log in again.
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
			case R.id.tabCloudCard:
				// Only a one-to-one chat sends a cloud card; every other chat type starts a phone
				// conference.
				if(this.chatType == 0){
					onCloudCardCall();			// 单聊发送云名片
				}else{
					onPhoneConference();
				}
				break;
			case R.id.tabImage:			// 点击图片
				// From API 23 storage and camera need runtime permission. The request codes (3 for
				// image, 2 for photo) tell the permission callback which action to continue. Older
				// versions grant them at install, so the action runs directly.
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
				yunAppButtonClick(v);
				break;
				
		}
	}


	
}
