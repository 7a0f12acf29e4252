/*
 * Shows the text-message conversation with one phone number: it builds list rows from stored
 * history and from live messages, and it sends new texts. onCreate reads the "id" and "no" extras,
 * finds the contact row in EmMainActivity.itemsunion when an id is given, loads history from
 * EmChatHistoryDbAdapter and installs the static uiHandler. After startup, sent texts (send263Sms)
 * and received ones (handleChatMessage) both become rows through message 1 of that handler, on the
 * main thread. Rows in contactchatitems carry "type" 0 for time labels, 5 for sent and 6 for
 * received texts. The conference button starts an asynchronous check through EmMeetingManager,
 * whose answer arrives in handleMeetingResult; both managers are registered in onCreate and
 * removed in onDestroy and goBack.
 */
package com.em.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmMeetingImpInterface;
import com.em.mobile.interfaceimpl.modle.EmMeetingManager;
import com.em.mobile.interfaceimpl.modle.EmSmsImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSmsManager;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.net.EmNetMonitor;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.MyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class EmSmsChatActivity extends EmActivity implements
		TextWatcher, View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemLongClickListener ,MyListView.ChatListViewinterface,EmMeetingImpInterface,
		EmSmsImpInterface{
	private final static String TAG ="EmSmsChatActivity"; 
	/**
	 * Static text held between a long-click and the dialog choice: onItemLongClick sets it and the
	 * Copy item's listener reads it.
	 */
	protected static String copycontent;
	/**
	 * Static so that send263Sms and handleChatMessage can post rows by class name; each onCreate
	 * replaces it with a new handler bound to that activity's list.
	 */
	public static Handler uiHandler = null;
	/**
	 * Set in onCreate and cleared in goBack; handleChatMessage reads instance.no to decide whether
	 * an incoming text belongs to this chat.
	 */
	public static EmSmsChatActivity instance = null;
	/**
	 * Conference party built in onCreate with type 1, the contact's name (or the unknown label)
	 * and the number; passed to EmConferenceChooseUI when the meeting check succeeds.
	 */
	private ConferencePerson conferencePerson = null;

	/**
	 * id is null when the chat is for a bare number; then no is the key used for history lookup
	 * and for the "jid" extras.
	 */
	String id = null, no = null, name = null;
	Bitmap photo = null;
	EmChatAdapter listItemchatAdapter = null;
	/**
	 * The row of EmMainActivity.itemsunion whose "id" equals id; name and photo are read from it.
	 */
	HashMap<String, Object> mapcontact = null;
	/**
	 * Backing list of listItemchatAdapter; every map has a "type" key. It is also the lock used by
	 * the handler and onItemLongClick, and goBack sets it to null.
	 */
	List<HashMap<String, Object>> contactchatitems = new ArrayList<HashMap<String, Object>>();

	RelativeLayout rlExtend = null;
	RelativeLayout rlTitle = null;
	EditText etSms = null;// 短信编辑文本框
	/**
	 * Assigned only in ListViewOnSizeChanged, so a title-bar touch in onTouch scrolls nothing
	 * before the list's first size change.
	 */
	MyListView lvchat = null;// 对话历史记录列表
	/**
	 * lasttime and first are the state addShowTime hands to getCurrentShowTime to decide whether a
	 * time label is due.
	 */
	Calendar lasttime = null;
	boolean first = true;
	
	/**
	 * Set true just before the meeting-check thread starts and false in handleMeetingResult; while
	 * true, conference taps return at once.
	 */
	public boolean isCspExecuting = false;
	
	/**
	 * Asks EmChatContent for a label between lasttime and currenttime. Only a non-null answer adds
	 * a type 0 row, moves lasttime forward and clears first. The handler calls this inside its
	 * lock on contactchatitems.
	 */
	void addShowTime(Calendar currenttime) {
		String tmpstr = EmChatContent.getCurrentShowTime(lasttime,
				currenttime, first);
		if (tmpstr != null) {
			first = false;
			lasttime = currenttime;
			HashMap<String, Object> tmpmap = new HashMap<String, Object>();
			tmpmap.put("type", 0);
			tmpmap.put("content", tmpstr);
			contactchatitems.add(tmpmap);
		}
	}
	
	/**
	 * Reached through listviewinterface, which onCreate sets. Each time the list changes size it
	 * selects the last row; with 10 rows it selects index 9.
	 */
	public void ListViewOnSizeChanged(int w, int h, int oldw, int oldh){
		lvchat = (MyListView)findViewById(R.id.chatlist);
		lvchat.setSelection(contactchatitems.size()-1);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature must be requested before setContentView installs the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.smschat);

		Bundle bundle = null;// 传递过来的数据
		Intent intent = this.getIntent();
		instance = this;
		conferencePerson = new ConferencePerson();
		conferencePerson.setType(1);
		bundle = intent.getExtras();
		// Registration happens before the extras check, so an intent without extras still
		// registers before finish; onDestroy removes it.
		EmMeetingManager.getInstance().registerInterface(this);
		if (bundle != null) {
			id = bundle.getString("id");
			no = bundle.getString("no");
			if (id != null) {// 从通讯录选中的
				// itemsunion is shared with EmMainActivity, so the scan runs under its lock and
				// stops at the first map whose "id" matches.
				synchronized (EmMainActivity.itemsunion) {
					for (HashMap<String, Object> mapper : EmMainActivity.itemsunion) {
						String tmpid = (String) mapper.get("id");
						if (null != tmpid) {
							if (id.equals(tmpid)) {
								mapcontact = mapper;
								break;
							}
						}
					}
				}
				name = (String) mapcontact.get("name");
				photo = (Bitmap)mapcontact.get("photo");
				((TextView) findViewById(R.id.chatname)).setText(name);
				conferencePerson.setName(name);
				((TextView) findViewById(R.id.chatno)).setText(no);
			} else {
				((TextView) findViewById(R.id.chatname)).setText(R.string.unkown_contact);
				((TextView) findViewById(R.id.chatno)).setText(no);
				// Without an id, the title shows the unknown-contact text and the conference party
				// gets the generic unknown name.
				conferencePerson.setName(getResources().getString(R.string.unknown));
			}
			conferencePerson.setPhoneNumber(no);
			rlExtend = (RelativeLayout) findViewById(R.id.extendmenu);
			// The extension panel starts GONE; switchExtendPanel counts GONE as hidden, so the
			// first tap on btnextend opens it.
			rlExtend.setVisibility(View.GONE);

			rlTitle = (RelativeLayout) findViewById(R.id.titlelayout);
			rlTitle.setOnTouchListener(this);
			rlTitle.setOnClickListener(this);

			Button btnSend = (Button) findViewById(R.id.sendbtn);
			btnSend.setOnClickListener(this);
			btnSend.setOnTouchListener(this);
			// Alpha 0x64 gives translucent white, the same look afterTextChanged uses for the
			// disabled, empty state.
			btnSend.setTextColor(0x64ffffff);

			ImageButton btnExtend = (ImageButton) findViewById(R.id.btnextend);
			btnExtend.setOnClickListener(this);
			btnExtend.setVisibility(View.VISIBLE);

			TextView btnBack = (TextView) findViewById(R.id.btnback);
			btnBack.setOnClickListener(this);
			btnBack.setOnTouchListener(this);
			btnBack.setVisibility(View.VISIBLE);

			ImageButton btnCntHistory = (ImageButton) findViewById(R.id.contacthistorybtn);
			btnCntHistory.setOnClickListener(this);
			btnCntHistory.setOnTouchListener(this);

			ImageButton btnCall = (ImageButton) findViewById(R.id.callbtn);
			btnCall.setOnClickListener(this);
			btnCall.setOnTouchListener(this);
			
			ImageButton conferenceBtn = (ImageButton) findViewById(R.id.conferencebtn);
			conferenceBtn.setOnClickListener(this);
			conferenceBtn.setOnTouchListener(this);

			etSms = (EditText) findViewById(R.id.smschatedit);
			etSms.setOnTouchListener(this);
			// The Enter key sends through onKey as well as the send button.
			etSms.setOnKeyListener(onKey);
			etSms.addTextChangedListener(this);
			etSms.setVisibility(View.VISIBLE);

			RelativeLayout titlelayout = (RelativeLayout) findViewById(R.id.titlelayout);
			titlelayout.setClickable(true);
			titlelayout.setOnClickListener(this);

			// A local reference; lvchat stays unset here and is assigned only by the size
			// callback.
			MyListView lv = (MyListView) findViewById(R.id.chatlist);
			lv.setOnItemLongClickListener(this);
			lv.setOnTouchListener(this);
			lv.listviewinterface = this;
			listItemchatAdapter = new EmChatAdapter(contactchatitems, this);
			lv.setAdapter(listItemchatAdapter);

			// Key for both history and session messages: the contact id when known, otherwise the
			// phone number.
			String tmpcontact = id == null ? no : id;
			// the stored texts of this contact, as case 1 builds its rows: sent (role 0) right, received left
			for (EmMessage m : EmChatHistoryDbAdapter.getInstance().getChatHistoryByJid(tmpcontact, "asc")) {
				HashMap<String, Object> tmpmap = new HashMap<String, Object>();
				tmpmap.put("type", m.getRoleType() == 0 ? 5 : 6);
				tmpmap.put("id", id);
				if (id != null) {
					tmpmap.put("jid", id);
				}
				tmpmap.put("content", m.getBody());
				tmpmap.put("photo", photo);
				contactchatitems.add(tmpmap);
			}
			// One refresh after all history rows, then scroll to the newest; with no history the
			// index is -1.
			listItemchatAdapter.notifyDataSetChanged();
			lv.setSelection(contactchatitems.size()-1);
			
			// Message codes: 0 only redraws, 1 appends a text, 100 clears the conversation and
			// tells the session list.
			uiHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// goBack sets the list to null, so messages still queued after leaving are
					// dropped here.
					if (contactchatitems == null) {
						return;
					}
					int type;
					Bundle b;
					switch (msg.what) {
					case 0:
						listItemchatAdapter.notifyDataSetChanged();
						break;
					// One message can yield several rows: convertXmlStr then getChatContent split
					// the content into nodes. Each node becomes a row with the same type, name and
					// photo, marked "last".
					case 1: {
						b = msg.getData();
						String content = b.getString("content");
						type = b.getInt("type");
						// send263Sms and handleChatMessage put no "name", so for them it is null.
						String name = b.getString("name");
						
						for (EmChatContent.EMCHATNODE node : EmChatContent
								.getChatContent(EmChatContent
										.convertXmlStr(content))) {
							HashMap<String, Object> tmpmap = new HashMap<String, Object>();
							tmpmap.put("type", type);
							tmpmap.put("id", id);
							if(id !=null)
							{
								tmpmap.put("jid", id);
							}
							tmpmap.put("content", node.content);
							tmpmap.put("name", name);
							tmpmap.put("last", true);
							tmpmap.put("photo", photo);

							synchronized (contactchatitems) {
								// Clears "last" on the current final row so that only the new row
								// carries it. For example, with [label, text] the text gets
								// last=false, a label may follow, then the new row. With one row
								// or none, nothing is cleared.
								if (contactchatitems.size() > 1)
									contactchatitems.get(
											contactchatitems.size() - 1).put(
											"last", false);
								
								addShowTime(Calendar.getInstance());
								contactchatitems.add(tmpmap);
							}
						}
						listItemchatAdapter.notifyDataSetChanged();
						((ListView) findViewById(R.id.chatlist))
								.setSelection(contactchatitems.size() - 1);
						break;
					}
					// Empties the list and sends message 261 to EmSessionActivity with
					// isMessageDel, keyed by id or number as the history is.
					case 100:{
						contactchatitems.clear();
						listItemchatAdapter.notifyDataSetChanged();
						Bundle bundle = new Bundle();
						if (id != null) {
							bundle.putString("jid", id);
						} else {
							bundle.putString("jid", no);
						}
						bundle.putBoolean("isMessageDel", true);
						Message bmsg = new Message();
						bmsg.setData(bundle);
						bmsg.what = 261;
						EmSessionActivity.instance.uiHandler.sendMessage(bmsg);
						break;
					}
					}
				}
			};

			EmSmsManager.getInstance().registerInterface(this);
		} else {
			finish();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Kept from the last onNewIntent; an intent without extras leaves the previous value in place.
	 */
	boolean isMessageDel;

	/**
	 * 提供Activity接受新的请求 而不用重复创建的方法
	 * @param intent	启动本Activity的Intent
	 */
	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    Bundle bundle = intent.getExtras();
	    if(bundle!=null)
	    	isMessageDel=bundle.getBoolean("isMessageDel");
	    // Clears the rows only; lasttime and first keep their values, so the next label is decided
	    // from the old last time.
	    if(isMessageDel){
	    	contactchatitems.clear();
	    	listItemchatAdapter.notifyDataSetChanged();
	    }
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// goBack removes these registrations before finish as well, so on that path removal runs
		// twice.
		EmMeetingManager.getInstance().removeInterface(this);
		EmSmsManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		InputMethodManager imm = null;
		switch (view.getId()) {
		case R.id.sendbtn:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_send_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_send_down);
			}
			break;
		// Touching the editor while the panel is open closes the panel, toggles the keyboard back
		// and restores text input type 1, which switchExtendPanel had set to 0.
		case R.id.smschatedit: {
			if (rlExtend.getVisibility() == View.VISIBLE) {
				switchExtendPanel();

				imm = (InputMethodManager) EmSmsChatActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				etSms.requestFocus();
				etSms.setInputType(1);

			}
			break;
		}
		case R.id.chatlist:
			if (event.getAction() == MotionEvent.ACTION_UP) {
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				EditText etcontent = (EditText) findViewById(R.id.smschatedit);
				imm = (InputMethodManager) EmSmsChatActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etcontent.getWindowToken(), 0);
				etcontent.setInputType(1);
				if (((RelativeLayout) findViewById(R.id.extendmenu))
						.getVisibility() == View.VISIBLE) {
					((RelativeLayout) findViewById(R.id.extendmenu))
							.setVisibility(View.INVISIBLE);
					RelativeLayout rl = (RelativeLayout) findViewById(R.id.contactchatmenu);
					RelativeLayout.LayoutParams params_rl = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, rl
									.getHeight());
					// -1 is RelativeLayout.TRUE; the menu keeps its measured height and sits at
					// the parent's bottom.
					params_rl
							.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
					rl.setLayoutParams(params_rl);
					ListView lv = (ListView) findViewById(R.id.chatlist);
					LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
					RelativeLayout.LayoutParams params_ll = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					params_ll.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
					params_ll.addRule(RelativeLayout.BELOW, R.id.titlelayout);
					ll.setLayoutParams(params_ll);
					EditText etSms = (EditText) findViewById(R.id.smschatedit);
					InputMethodManager immS = (InputMethodManager) (EmSmsChatActivity.this
							.getSystemService(INPUT_METHOD_SERVICE));
					immS.hideSoftInputFromWindow(etSms.getWindowToken(), 0);
					etSms.setInputType(1);
				}
			}
			break;
			/**
			 * 标题栏，处理与聊天容器交互
			 */
		case R.id.titlelayout:
			// A touch on the title bar jumps the conversation to its first row.
			if (lvchat != null) {
				lvchat.setSelection(0);
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		InputMethodManager imm = null;

		Bundle bundle = null;
		Intent intent = null;

		switch (view.getId()) {
		case R.id.btnback:
			goBack();
			break;
		case R.id.btnextend:
			switchExtendPanel();
			break;
		case R.id.sendbtn:
			send263Sms();
				break;
		case R.id.callbtn: {
			getBalance();
			// 当前是离线状态，则需要重新登录
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				intent = new Intent();
				bundle = new Bundle();
				bundle.putString("no", no.trim());
				bundle.putString("type", "out");
				intent.putExtras(bundle);
				intent.setClass(EmSmsChatActivity.this, EmCallOutActivity.class);
				startActivity(intent);
			} else {
				EmMainActivity.PromptToReLogin(this);
			}
			break;
		}
		case R.id.conferencebtn: 
			// Guards run in order: some network and ONLINE state, no check already running, result
			// code 0 with positive balance, then a feature code of "1", "3", "4" or "5". For
			// example, result 0, balance 5 and feature "2" shows the no-conference notice.
			if(!EmNetMonitor.isSomeNetAvailable(getApplicationContext()) || 
					EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.ONLINE.ordinal()){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.netcannotuse_conference), Toast.LENGTH_SHORT).show();
				return;
			}
			if(isCspExecuting){
				return;
			}
			if(EmMainActivity.conferenceinfo_result != 0 || EmMainActivity.conferenceinfo_balance<=0){
				showConferenceNoCsp(null, getResources().getString(R.string.no_conference));
				return;
			}
			if(!EmMainActivity.conferenceinfo_feature.equals("1") && 
					!EmMainActivity.conferenceinfo_feature.equals("3") && 
					!EmMainActivity.conferenceinfo_feature.equals("4") && 
					!EmMainActivity.conferenceinfo_feature.equals("5")){
				showConferenceNoCsp(null, getResources().getString(R.string.no_conference));
				return;
			}
			// The flag is set before the thread starts so that a second tap during the check is
			// ignored; the answer comes back in handleMeetingResult.
			isCspExecuting = true;
			new Thread(new Runnable() {
				public void run() {
					// 检查当前是否能使用多方会议功能
					Log.d("HUZHI", "RUN");
					EmMeetingManager.getInstance().getMeetingEnableAsyn();
				}
			}).start();
			break;
		case R.id.contacthistorybtn: {
			// Opens EmSmsSetActivity for this contact with type 0 and sync hidden, keyed like the
			// history.
			intent = new Intent();
			bundle = new Bundle();
			if (id != null)
				bundle.putString("jid", id);
			else
				bundle.putString("jid", no);
			bundle.putInt("type", 0);
			bundle.putBoolean("showsync", false);
			bundle.putParcelable("photo", photo);
			intent.putExtras(bundle);
			intent.setClass(this, EmSmsSetActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
		}
			break;
		case R.id.sessionImage: {
			// The view's tag holds a contact id; with one the card is opened by id, otherwise by
			// this chat's number.
			String tag = (String)view.getTag();
			if(tag != null){
				intent = new Intent();
				bundle = new Bundle();
				bundle.putString("id", tag);
				intent.putExtras(bundle);
				intent.setClass(this, EmMobileVCardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			}else{
				intent = new Intent();
				bundle = new Bundle();
				bundle.putString("no", no);
				intent.putExtras(bundle);
				intent.setClass(this, EmMobileVCardActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			}
		}
		default:
			break;
		}
	}

	/**
	 * Toggles the extension panel below the input menu. Any visibility other than INVISIBLE or
	 * GONE counts as open. Opening hides the keyboard, sets input type 0 so a tap on the editor
	 * does not bring it back, and places the menu above the panel. Closing pins the menu to the
	 * bottom again. Both branches keep the menu's current height via getHeight.
	 */
	private void switchExtendPanel() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.extendmenu);
		// 当前状态为可见，则切换到隐藏状态
		if (rl.getVisibility() != View.INVISIBLE
				&& rl.getVisibility() != View.GONE) {
			((RelativeLayout) findViewById(R.id.extendmenu))
					.setVisibility(View.INVISIBLE);
			RelativeLayout r_contactchat = (RelativeLayout) findViewById(R.id.contactchatmenu);

			r_contactchat.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params_rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, r_contactchat
							.getHeight());
			params_rl
					.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			r_contactchat.setLayoutParams(params_rl);

			ListView l_chatlist = (ListView) findViewById(R.id.chatlist);

			LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);

			RelativeLayout.LayoutParams params_ll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params_ll.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
			params_ll.addRule(RelativeLayout.BELOW, R.id.titlelayout);
			ll.setLayoutParams(params_ll);

			EditText etSms = (EditText) findViewById(R.id.smschatedit);
			InputMethodManager immS = (InputMethodManager) (EmSmsChatActivity.this
					.getSystemService(INPUT_METHOD_SERVICE));
			immS.hideSoftInputFromWindow(etSms.getWindowToken(), 0);
			etSms.setInputType(1);
		} else {
			EditText etSms = (EditText) findViewById(R.id.smschatedit);
			InputMethodManager immS = (InputMethodManager) (EmSmsChatActivity.this
					.getSystemService(INPUT_METHOD_SERVICE));
			immS.hideSoftInputFromWindow(etSms.getWindowToken(), 0);
			// Input type 0 is TYPE_NULL; onTouch restores type 1 when the editor is touched with
			// the panel open.
			etSms.setInputType(0);

			((RelativeLayout) findViewById(R.id.extendmenu))
					.setVisibility(View.VISIBLE);
			RelativeLayout r_contactchat = (RelativeLayout) findViewById(R.id.contactchatmenu);
			r_contactchat.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params_rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, r_contactchat
							.getHeight());
			params_rl.addRule(RelativeLayout.ABOVE, R.id.extendmenu);
			r_contactchat.setLayoutParams(params_rl);

			ListView l_chatlist = (ListView) findViewById(R.id.chatlist);

			LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayout01);
			RelativeLayout.LayoutParams params_ll = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			params_ll.addRule(RelativeLayout.ABOVE, R.id.contactchatmenu);
			params_ll.addRule(RelativeLayout.BELOW, R.id.titlelayout);
			ll.setLayoutParams(params_ll);
		}
	}

	/**
	 * Empty text returns silently; more than 256 typed characters shows a toast. Offline prompts a
	 * new login. Otherwise the text goes out and the editor is cleared. The 256 limit applies
	 * before the signature suffix is added.
	 */
	private void send263Sms() {
		getBalance();
		EditText etcontent = null;
		try {
			etcontent = (EditText) findViewById(R.id.smschatedit);
			String smstext = etcontent.getText().toString();
			if( null ==smstext ||  smstext.length()==0){
				return;
			}
			if(null != smstext 
					&& smstext.length()>256){
				Toast.makeText(EmSmsChatActivity.this,
						R.string.msg_too_long, Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// 当前是离线状态，则需要重新登录
			if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				EmMainActivity.PromptToReLogin(this);
			}else{
				String userId = EmApplication.getInstance().getUserId_2();
				PersonInfo info = EmMainActivity.mapRoster.get(userId);
				String username = "";
				if(info==null){
					username = "";
				}else{
					username = info.getName();
				}
				// Appends "-" and the user's roster name: "hello" with name "X" becomes "hello-X",
				// and a missing roster entry gives "hello-".
				smstext = smstext +String.format("-%s", username);
				Message msg = new Message();
				msg.what = 1;
				Bundle b = new Bundle();
				b.putInt("type", 5);
				b.putString("content", smstext);
				msg.setData(b);
				// The sent row is shown as type 5 through the handler before the network send is
				// attempted.
				EmSmsChatActivity.uiHandler.sendMessage(msg);
				
				// One lower-case random id ties the network send to the copy forwarded to
				// EmMainActivity as message 324 with role 3.
				String seqid = UUID.randomUUID().toString().toLowerCase();
				EmNetManager.getInstance().sendSmsMessageToPeer(no,smstext,
						seqid);
				Bundle bundle_forward = new Bundle();
				bundle_forward.putString("id", id);
				bundle_forward.putString("no", no);
				bundle_forward.putString("seqid", seqid);
				bundle_forward.putString("content", smstext);
				bundle_forward.putString("name", name);
				
				bundle_forward.putInt("role", 3);
				bundle_forward.putParcelable("photo", photo);
				Message msg1 = new Message();
				msg1.setData(bundle_forward);
				msg1.what = 324;
				EmMainActivity.uiHandler.sendMessage(msg1);
				
				// Clears whichever editor is showing; when smschatedit is hidden, chatedit is
				// cleared instead.
				if (etcontent.getVisibility() == View.VISIBLE)
					etcontent.setText("");
				else
					((EditText) findViewById(R.id.chatedit)).setText("");
			}
		
		} catch (RemoteException e) {
		}
	}

	View.OnKeyListener onKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The action is not checked, so key down and key up each call send263Sms; after a
			// send, the second call finds the field cleared and returns at the empty check.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				send263Sms();
				return true;
			}
			return false;
		}
	};

	/**
	 * 长按一条短信消息时弹出复制菜单
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View itemView, int position,
			long rowId) {

		// The item is read at position minus one. Only types 5 and 6 can be copied; time labels
		// and untyped rows return true, which consumes the long-click without a dialog.
		synchronized (contactchatitems) {
			Integer type = (Integer) contactchatitems.get(position - 1).get("type");

			if (null == type
					|| (type != 5 && type != 6)) {
				return true;
			}
			copycontent = (String) contactchatitems.get(position - 1).get("content");
		}
		String[] func = new String[1];
		func[0] = getResources().getString(R.string.copy);

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.msg_select);
		build.setCancelable(true);
		build.setItems(func, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cmb.setText(copycontent);
			}

		});
		AlertDialog alert = build.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
		return true;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		EditText etcontent = (EditText) findViewById(R.id.smschatedit);

		// The button state follows the trimmed text, so whitespace alone leaves Send greyed out
		// and disabled.
		String smstext = etcontent.getText().toString().trim();
		Button btnSend = (Button) findViewById(R.id.sendbtn);

		if (smstext.length() == 0) {
			btnSend.setTextColor(0x64ffffff);
			btnSend.setEnabled(false);
		} else {
			@SuppressWarnings("unused")
			String smsctext = etcontent.getText().toString();
			btnSend.setTextColor(android.graphics.Color.WHITE);
			btnSend.setEnabled(true);
		}
	}

	/**
	 * Order matters: the adapter is cancelled and detached before the list is cleared and set to
	 * null, which makes the handler drop later messages. Both managers are unregistered before
	 * finish, and the transition is set after finish.
	 */
	private void goBack() {
		instance = null;
		listItemchatAdapter.cancel();
		lvchat.setAdapter(null);
		contactchatitems.clear();
		contactchatitems = null;
		EmMeetingManager.getInstance().removeInterface(this);
		EmSmsManager.getInstance().removeInterface(this);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home launches the launcher instead of the default handling; Back goes through goBack so
		// that the cleanup runs.
		if ((keyCode == KeyEvent.KEYCODE_HOME)) {
			Intent myIntent = new Intent(Intent.ACTION_MAIN);
			myIntent.addCategory(Intent.CATEGORY_HOME);
			this.startActivity(myIntent);
			return true;
		}else if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shown when the meeting check reports that conferencing is not enabled; Confirm only
	 * dismisses it.
	 */
	private void showConferenceNoCsp() {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String msg = resources.getString(R.string.no_csp);
		build.setMessage(msg);
		build.setTitle(resources.getString(R.string.prompt));
		build.setPositiveButton(resources.getString(R.string.affirm), new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = build.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * The title argument is not used; the heading is always the point_out string.
	 */
	private void showConferenceNoCsp(String title,String msg){
		CustomDialogFactory.showCommonNoticeDialog(this, getString(R.string.point_out), msg, getString(R.string.affirm), null);
	}
	@Override
	public void handleMeetingResult(final boolean meetingEnable) {		
		isCspExecuting = false;
		Log.d("HUZHI", "HandleMeetingResult meetingEnable=" + meetingEnable);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("HUZHI", "meetingEnable=" + meetingEnable);
				if (meetingEnable) {
					Intent intent = new Intent(EmSmsChatActivity.this, EmConferenceChooseUI.class);
					intent.putExtra("open_type", 1);
					intent.putExtra("conference_person", conferencePerson);
					EmSmsChatActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					showConferenceNoCsp();
				}
			}
		});
	}
	
	
	@Override
	public void handleChatMessage(EmMessage message) {	
		// Compares the sender's number with the open chat's number through the static instance; a
		// match is appended as a received row (type 6) through message 1.
		if(message.src_mobile.equals(instance.no))
		{
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putInt("type", 6);
			b.putString("content", message.getBody());
			msg.setData(b);
			EmSmsChatActivity.uiHandler.sendMessage(msg);
		}
	}
	
	@Override
	public void handleUserPara(final EmUserPara msg) {
		
	}
	/**
	 * Parses EmMainActivity.balanceString: "12.5" gives 12.5, null or empty gives 0.0, and
	 * non-numeric text makes Double.valueOf throw NumberFormatException.
	 */
	public Double getBalance()
	{
		if(EmMainActivity.balanceString != null && !EmMainActivity.balanceString.equals(""))
			return Double.valueOf(EmMainActivity.balanceString);
		else
		{
		    return 0.0;
		}
	}

}
