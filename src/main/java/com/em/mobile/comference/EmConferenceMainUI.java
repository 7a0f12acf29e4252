/*
 * Builds and runs a phone conference: a list of ConferencePerson entries is seeded from a saved
 * history record (chosen by a guid extra) or a default compere, grown through a contact chooser or
 * typed numbers, and launched through IFUtils. On create it asks EmNetManager for a session key,
 * and that callback authenticates on a new thread to get mmSessionId, which the launch, out-call,
 * hang-up and finish requests all carry. A launch runs on the thread pool: asynCallBack shows a
 * progress dialog, the request is sent, a timeout is armed, and on success a ConferenceMsgTimer
 * polls the status that drives confereceState and the launch view. The static list, state maps,
 * confereceState and instance are shared with other classes and reset in onDestroy.
 */
package com.em.mobile.comference;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.SearchPerson;
import com.em.mobile.comference.ConferenceDialog.Affrim;
import com.em.mobile.comference.ConferenceDialog.Cancel;
import com.em.mobile.comference.ConferenceMsgTimer.Notify;
import com.em.mobile.comference.ConferenceTextView.ConferenceStateColor;
import com.em.mobile.comference.adapter.ConferenceAdpater;
import com.em.mobile.comference.bean.ConferenceInfo;
import com.em.mobile.comference.bean.MsgConference;
import com.em.mobile.comference.bean.Result;
import com.em.mobile.comference.bean.VerifyConference;
import com.em.mobile.comference.net.IFUtils;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting.IndividualState;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.net.EmNetMonitor;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSessionInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.AsynCallBack;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.NumberUtils;
import com.em.mobile.util.ThreadPoolManager;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class EmConferenceMainUI extends EmActivity implements OnClickListener,
		OnScrollListener, OnItemLongClickListener {

	private static final String TAG = EmConferenceMainUI.class.getSimpleName();

	Button left;
	TextView center;
	ImageButton right;
	/**
	 * Members shown in the list; onItemLongClick treats index 0 as the compere. It is recreated in
	 * onCreate and set to null in onDestroy, so static readers must check for null.
	 */
	public static List<ConferencePerson> list;
	ConferenceAdpater mConferenceAdpater;
	ListView list_call_log;
	ConferenceTextView launch;
	/**
	 * Updated by onScrollStateChanged; a value of 0 triggers an adapter redraw through mHandler.
	 */
	public static int scrollState;
	PopupWindow menuWindow;
	LayoutInflater inflater;
	View emptyView, emptyView2;
	String mSessionKey, mBindId;
	Dialog conferenceDialog;
	/**
	 * Cleared whenever the conference ends or is cancelled, and set to null in onDestroy.
	 */
	public static HashMap<String, MsgConference.Conference.ConferenceMember> conferenceListStates;
	public static HashMap<String, Integer> conferenceListVoiceStates;
	// 单人外呼状态
	public static HashMap<String, Integer> conferenceListCallStates;

	/**
	 * Read and reset to 0 by onResume: REFRESH_ADD_CONFERENCE only redraws, while
	 * REFRESH_CHOICE_CONFERENCE also merges the people checked in the chooser through refreshData.
	 */
	public static int enterRefrshConferece;
	public static final int REFRESH_ADD_CONFERENCE = 1;
	public static final int REFRESH_CHOICE_CONFERENCE = 2;
	public static final int REFRESH_LIST = 0;

	// 正在执行启动会议
	private boolean isConfereceExecuting;
	/**
	 * True from the start of onCreate until onDestroy.
	 */
	public static boolean isStart;

	public EmConferenceMainUI() {
	}

	/**
	 * Conference session id from the authentication call. getSessionId first sets it to an empty
	 * string, so empty means authentication has not finished yet.
	 */
	public static String mmSessionId;
	private String mmSessionKey;
	private String mmBindId;

	/**
	 * Key of the history record. It comes from the intent or is generated in recordConferenceLog,
	 * so launching again from the same screen updates that record instead of adding a new one.
	 */
	private String guid;

	/**
	 * Order matters: views and listeners come first, then the shared collections and the adapter,
	 * then initData fills list; instance is published only after that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isStart = true;
		super.onCreate(savedInstanceState);
		this.isConfereceExecuting = false;
		setContentView(R.layout.conferece_layout);
		initView();
		setListener();
		list = new ArrayList<ConferencePerson>();
		conferenceListStates = new HashMap<String, MsgConference.Conference.ConferenceMember>();
		conferenceListVoiceStates = new HashMap<String, Integer>();
		conferenceListCallStates = new HashMap<String, Integer>();
		// Must be non-null before onClick, onItemLongClick and onKeyDown call equals on it.
		confereceState = 0;
		mConferenceAdpater = new ConferenceAdpater(this, list, mmSessionId);
		list_call_log.setAdapter(mConferenceAdpater);
		initData();
		refreshView();
		instance = this;
		// Launching is refused with a toast until mmSessionKey and mmSessionId are set.
		getSessionId();
		checkListSize();
		Log.d("AAA", "launch.getState()=" + launch.getState());
	}

	/**
	 * With a guid extra, rebuilds the members from the stored comma-separated numbers; if no
	 * record is found the list stays empty. Without the extra, it starts with the compere from
	 * ConferenceUtils.initCompere when that returns one.
	 */
	private void initData() {
		String guid = getIntent().getStringExtra("guid");
		if (guid != null) {
			Log.d("CONF_TRACE", "guid=" + guid);
			this.guid = guid;
			HashMap<String, Object> telItem = EmChatHistoryDbAdapter
					.getInstance().getTelItem(guid);
			if (telItem != null) {
				String msg = (String) telItem.get("nos");
				// For example, "a,b," gives "a", "b" and an empty piece, and member2List skips the
				// empty piece.
				String[] split = msg.split(",");
				member2List(split);
			}
		} else {
			ConferencePerson conferencePerson = ConferenceUtils.initCompere();
			if (conferencePerson != null) {
				list.add(conferencePerson);
			}
		}
		mConferenceAdpater.notifyDataSetChanged();

	}

	/**
	 * Resolves each number. A roster match through mapMobileNumber gives a type 0 entry with the
	 * jid and roster name. Otherwise the entry is type 1 and named after the first itemsunion
	 * entry with the same phone; the name is null if mapMobileContact knows the number but no
	 * entry matches, and is the number itself if the contact map doesn't know it.
	 */
	private void member2List(String[] split) {
		for (String s : split) {
			if (s != null && !s.equals("")) {
				ConferencePerson conferencePerson = new ConferencePerson();
				conferencePerson.setPhoneNumber(s);
				String jid = EmMainActivity.mapMobileNumber.get(s);
				if (jid != null) {
					PersonInfo personInfo = EmMainActivity.mapRoster.get(jid);
					conferencePerson.setJid(jid);
					conferencePerson.setName(personInfo.getName());
					conferencePerson.setType(0);
				} else {
					String contactMsg = (String) EmMainActivity.mapMobileContact.get(s);
					String upperName = s;
					if (contactMsg != null) {
						upperName = null;
						// The shared itemsunion list is scanned while holding its lock, so writers
						// that use the same lock cannot change it during the scan.
						synchronized (EmMainActivity.itemsunion) {
							for (HashMap<String, Object> info : EmMainActivity.itemsunion) {
								String phone = (String) info.get("phone");
								if (phone != null && s != null && phone.equals(s)) {
									upperName = (String) info.get("name");
									break;
								}
							}
						}
					}
					conferencePerson
							.setType(1);
					conferencePerson.setName(upperName);

				}
				list.add(conferencePerson);
			}
		}
	}

	/**
	 * Appends one ConferencePerson for each row remaining after the cursor's current position. The
	 * cursor is not closed here.
	 */
	private void cursor2List(Cursor callLogCursor) {
		while (callLogCursor.moveToNext()) {
			// 获取Jabber人员Jid
			String jid = callLogCursor.getString(callLogCursor
					.getColumnIndex("person_jid"));
			// 获取姓名
			String name = callLogCursor.getString(callLogCursor
					.getColumnIndex("person_name"));
			// 获取号码
			String number = callLogCursor.getString(callLogCursor
					.getColumnIndex("person_number"));
			// 获取类型
			Integer type = callLogCursor.getInt(callLogCursor
					.getColumnIndex("person_number"));
			ConferencePerson call = new ConferencePerson();
			call.setJid(jid);
			call.setName(name);
			call.setPhoneNumber(number);
			call.setType(type);
			list.add(call);
		}
	}

	/**
	 * The ListView shows emptyView by itself when the adapter has no rows. emptyView2 is a
	 * separate guide that checkListSize toggles.
	 */
	private void initView() {
		left = (Button) findViewById(R.id.left);
		center = (TextView) findViewById(R.id.center);
		right = (ImageButton) findViewById(R.id.right);
		list_call_log = (ListView) findViewById(R.id.list_call_log);
		launch = (ConferenceTextView) findViewById(R.id.launch);
		launchParent = findViewById(R.id.launch_parent);
		emptyView = findViewById(R.id.nocall_log_textview_ll);
		emptyView2 = findViewById(R.id.nocall_log_textview_ll_2);
		list_call_log.setEmptyView(emptyView);
	}

	/**
	 * The launch view gets a color callback plus separate begin and finish listeners. It starts in
	 * state 0 and not clickable, and launchParent passes its taps on to it.
	 */
	private void setListener() {
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		findViewById(R.id.ll_add_user).setOnClickListener(this);
		list_call_log.setOnScrollListener(this);
		launchParent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// performClick lets a tap on the parent run the launch view's own click handling.
				launch.performClick();
			}
		});
		ConferenceStateColor conferenceStateRedColor = new ConferenceStateColor() {
			@Override
			public void onRed() {
				launch.setTextColor(getResources().getColor(R.color.comm_color_red));
			}

			// 绿色
			@Override
			public void onGreen() {
				launch.setTextColor(getResources().getColor(R.color.comm_color_green));
			}

			@Override
			public void onGray() {
				launch.setTextColor(android.graphics.Color.GRAY);
			}

		};
		launch.setConferenceStateColor(conferenceStateRedColor);

		launch.setBegainListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Launch needs at least one member, a network with the ONLINE state, and a session
				// key and session id, checked in that order.
				if (list == null || list.size() == 0) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.no_conference_memeber),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!EmNetMonitor.isSomeNetAvailable(getApplicationContext()) ||
						EmApplication.instance.getOnlineState() != IndividualState.ONLINE.ordinal()) {
					EmMainActivity.PromptToReLogin(EmConferenceMainUI.this);
					return;
				}
				if (mmSessionKey == null || mmSessionKey.equals("")
						|| mmSessionId == null || mmSessionId.equals("")) {
					Toast.makeText(getApplicationContext(),
							"正在认证,会议功能暂时无法使用", Toast.LENGTH_SHORT).show();
					return;

				}
				// Disabled before the task is queued, so a repeated tap cannot queue a second
				// launch.
				launch.setEnabled(false);
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						// Runs off the UI thread; asynCallBack posts its view changes back through
						// mHandler.
						launchConference2(asynCallBack, list);
					}
				});
				// The history record is written on its own thread while the launch runs, so it is
				// saved even if the launch later fails.
				recordConferenceAsyn(list);
			}
		});
		launch.setFinishListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "launch.setFinishListener");
				int currentState = launch.getState();
				// The finish result is not checked here. The polling callback's status "0" branch
				// is what sets the view back to state 0.
				launch.setState(5);
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						IFUtils.getInstance().finish4Conference("1102",mmSessionId);
					}
				});
			}
		});
		// Not clickable at start; a tap on launchParent still reaches it through performClick.
		launch.setState(0);
		launch.setClickable(false);
		list_call_log.setOnItemLongClickListener(this);
	}

	/**
	 * Recreates list and the adapter if onDestroy cleared list, then appends the people checked in
	 * EmConferenceChooseUI. During a running conference (state 1) they only get a call state of 0.
	 * Otherwise an out-call request is queued, and outCall4Conference drops it unless the poller
	 * exists and the launch view is in state 3.
	 */
	private void refreshData() {
		if (list == null) {
			list = new ArrayList<ConferencePerson>();
			mConferenceAdpater = new ConferenceAdpater(this, list, mmSessionId);
			list_call_log.setAdapter(mConferenceAdpater);
		}
		final List<ConferencePerson> persons = EmConferenceChooseUI.conferencePersonHasChecked;
		if (persons != null && persons.size() != 0) {
			list.addAll(persons);
			if (String.valueOf(confereceState).equals("1")) {
				initOutCallPersonsState(persons);
			} else {
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						outCall4Conference(persons);
					}
				});
			}
			mConferenceAdpater.notifyDataSetChanged();
		}
	}

	private void initOutCallPersonsState(List<ConferencePerson> persons) {
		for (ConferencePerson person : persons) {
			conferenceListCallStates.put(person.getPhoneNumber(), 0);
		}
	}

	/**
	 * Adding is refused with a notice once list holds 200 or more members. The back button asks
	 * for confirmation before leaving only while the conference runs (state 1).
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ll_add_user:
			if (list != null && list.size() >= 200) {
				CustomDialogFactory.showCommonNoticeDialog(EmConferenceMainUI.this, getResources().getString(R.string.cannot_add), getResources().getString(R.string.cannot_add_detail),
						getResources().getString(R.string.affirm), new OnClickListener() {

							@Override
							public void onClick(View v) {

							}
						});
				return;
			}
			btnmainright(null);
			break;

		case R.id.left:
			if (confereceState.equals(1)) {
				ConferenceDialog.ifCancleConferenceDialog(EmConferenceMainUI.this, null, new Affrim() {
					@Override
					public void onAffrim(String msg) {
						goBack();
					}
				});
			} else {
				goBack();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Both choices are matched by their display text. Inviting contacts opens EmConferenceChooseUI
	 * with request code 1, which onActivityResult handles. Adding a number opens an input dialog
	 * whose confirm goes to addMemeberAffrim.
	 */
	public void btnmainright(View view) {
		final String[] items = { getResources().getString(R.string.invite_contact),
				getResources().getString(R.string.add_number) };
		CustomDialogFactory.showSelectMenuDialog(EmConferenceMainUI.this, getString(R.string.choose_contact), items,
				new CustomDialogFactory.BottomMenuClickListener() {
					@Override
					public void onItemClick(String name) {
						if (items[0].equals(name)) {
							Intent i = new Intent(getApplicationContext(),
									EmConferenceChooseUI.class);
							i.putExtra("open_type", 1);
							startActivityForResult(i, 1);
							overridePendingTransition(R.anim.enter, R.anim.stop);
						} else if (items[1].equals(name)) {
							CustomDialogFactory
									.showCommonInputDialogWithTitle(EmConferenceMainUI.this, getString(R.string.add_phone_num), null, null,
											addMemeberAffrim);
						}
					}

					@Override
					public void onCancleClick() {
					}
				}, 0);
	}

	/**
	 * Checks and appends the typed number through execute. The returned text is shown as a toast
	 * when it contains the success string and as an error dialog otherwise, and the list, launch
	 * area and title are refreshed in both cases.
	 */
	Affrim addMemeberAffrim = new Affrim() {
		@Override
		public void onAffrim(String msg) {
			String all = execute(msg);
			if (all.contains(getResources().getString(R.string.success))) {
				Toast.makeText(getApplicationContext(), all,
						Toast.LENGTH_SHORT).show();
			} else {
				ConferenceDialog.showPhoneError(instance, all);
			}
			mConferenceAdpater.notifyDataSetChanged();
			refreshView();
			checkListSize();
		}
	};

	/**
	 * Request 0: result 1 shows the add-number dialog and result 2 opens the chooser as request 1.
	 * Request 1: result 1 only redraws and result 2 merges the chosen people. The launch area,
	 * title and guide are refreshed after every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == 1) {
				ConferenceDialog.showAddMemeberDialog(EmConferenceMainUI.this, null, addMemeberAffrim);
			} else if (resultCode == 2) {
				Intent i = new Intent(getApplicationContext(),
						EmConferenceChooseUI.class);
				i.putExtra("open_type", 1);
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.enter, R.anim.stop);
			}
		} else if (requestCode == 1) {
			if (resultCode == 1) {
				mConferenceAdpater.notifyDataSetChanged();
			} else if (resultCode == 2) {
				refreshData();
			}
		}
		refreshView();
		checkListSize();
	}

	/**
	 * Normalizes a typed number: strips a leading "+86", keeps only digits, slashes and asterisks,
	 * and turns each asterisk into a hyphen. For example, "+86 12-34" becomes "1234". The result
	 * must pass NumberUtils.isMobileNO and must not already be in list; the method returns one of
	 * three resource strings.
	 */
	private String execute(String msg) {
		if (msg.indexOf("+86") == 0) {
			msg = msg.substring(3, msg.length());
		}
		msg = msg.replaceAll("[^0-9//*]", ""); // 只保留数字、/ 和 *
		msg = msg.replaceAll("\\*", "\\-");
		if (msg == null || !NumberUtils.isMobileNO(msg)) {
			return getResources().getString(R.string.phone_number_error);
		}
		// The duplicate check compares the normalized text exactly with each stored number.
		for (ConferencePerson person : list) {
			if (msg.equals(person.getPhoneNumber())) {
				return getResources().getString(R.string.phone_number_repeat);
			}
		}

		// A search hit with a jid gives type 0 and one with a contact id gives type 1; if it has
		// neither, setType is not called. With no hit the name is "未知" and no jid is set.
		SearchPerson searchResult = EmMainActivity.instance.search(msg);
		ConferencePerson person = new ConferencePerson();
		if (searchResult == null) {
			person.setName("未知");
		} else {
			person.setJid(searchResult.getJid());
			person.setName(searchResult.getName());
			if (searchResult.getJid() != null && !"".equals(searchResult.getJid())) {
				person.setType(0);
			} else if (searchResult.getContactId() != null && !"".equals(searchResult.getContactId())) {
				person.setType(1);
			}
		}
		person.setPhoneNumber(msg);
		list.add(person);
		return getResources().getString(R.string.add_success);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Log.d(TAG, "scrollState=" + scrollState);
		EmConferenceMainUI.scrollState = scrollState;
		if (scrollState == 0) {
			// The message carries no data; any message makes mHandler redraw.
			mHandler.sendMessage(new Message());
		}
	}

	/**
	 * 发消息给listview刷新界面
	 */
	Handler mHandler = new Handler() {
		// Every message only redraws the adapter. asynCallBack also posts runnables to this
		// handler to reach the UI thread.
		@Override
		public void handleMessage(Message msg) {
			mConferenceAdpater.notifyDataSetChanged();
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Milliseconds setTimeOutTask waits before cancelling a launch that never reaches the running
	 * state: 30000 ms = 30 s.
	 */
	public final static long OUT_TIME = 30000;

	/**
	 * Set at the end of onCreate and cleared in onDestroy. The add-number error dialog and the
	 * compere-removal callback reach the screen through it.
	 */
	public static EmConferenceMainUI instance;

	public static final int CONFERENCE_TYPE_PERSON = 0;
	public static final int CONFERENCE_TYPE_GROUP = 1;
	public static final int CONFERENCE_TYPE_MOBILE = 2;
	public static final int CONFERENCE_TYPE_DISCUSS = 3;
	public static final int CONFERENCE_TYPE_CREATE_GROUP = 4;
	public static final int CONFERENCE_TYPE_CREATE_DICUSS = 5;
	public static final int CONFERENCE_TYPE_ADD_MEMBER = 6;
	public static final int CONFERENCE_TYPE_DISCUSS_ADD_MEMBER = 7;
	// 当前会议状态：0 无会议，1 进行中，2 发起中，4 结束中
	public static Integer confereceState;
	public ConferenceInfo info = null;
	/**
	 * Status poller started after a successful launch and stopped when the conference ends or is
	 * cancelled.
	 */
	ConferenceMsgTimer timer;
	/**
	 * Given to the launch progress dialog and also run by uiHandler's CANCELCONFERENCE case.
	 */
	Cancel conferenceCancel = new Cancel() {

		@Override
		public void onCancel(String msg) {
			cancelConference();
		}
	};

	// 取消组建会议
	public void cancelConference() {
		// Clearing the flag first makes a running asynLaunchConference2 return null at its next
		// check, so no launch request goes out if it has not been sent yet.
		this.isConfereceExecuting = false;
		if (launch != null) {
			launch.setState(0);
		}
		launchOffConference();
	}

	/**
	 * Replaced by setTimeOutTask each time, because a java.util.Timer cannot schedule new work
	 * once it is cancelled.
	 */
	public Timer outTimetimer = new Timer();

	/**
	 * Starts ConferenceMsgTimer polling for mmSessionId. Its Notify maps the reported status onto
	 * confereceState and the launch view: 2 means launching (button 1); 1 means running (the
	 * timeout is cancelled, the back button is hidden, the dialog is closed, button 2); 0 means
	 * ended (timers are stopped, member states cleared, button 0); 4 means ending.
	 */
	public void getConferenceMsgByTimer() {
		Log.d("conferenceDebug", "getConferenceMsgByTimer start");
		Notify notify = new Notify() {

			@Override
			public void refresh(MsgConference msgConference,
					boolean isConferenceMsgChange) {
				if (msgConference != null) {
					MsgConference.Conference conference = msgConference.getConference();
					if (conference != null) {// conference字段不为空的情况
						String status = conference.getStatus();
						if (status != null) {
							Log.d(TAG, "status=" + status);
							if (String.valueOf(status).equals("2")) {
								Log.d(TAG, "会议发起中");
								refreshConferenceListState(
										isConferenceMsgChange, 2);
								confereceState = 2;
								launch.setState(1);
							} else if (String.valueOf(status).equals("1")) {
								left.setVisibility(View.GONE);
								// Once the conference is running, the pending timeout must not
								// fire, because it would cancel the conference.
								if (outTimetimer != null) {
									outTimetimer.cancel();
								}
								Log.d(TAG, "会议开始");
								if (conferenceDialog != null
										&& conferenceDialog.isShowing()) {
									conferenceDialog.dismiss();
								}
								refreshConferenceListState(
										isConferenceMsgChange, 1);
								confereceState = 1;
								if (launch.getState() != 2) {
									launch.setState(2);
								}
								if (conferenceDialog != null
										&& conferenceDialog.isShowing()) {
									conferenceDialog.dismiss();
								}
							} else if (String.valueOf(status).equals("0")) {
								left.setVisibility(View.VISIBLE);
								launch.setState(0);
								if (timer != null) {
									timer.stop();
								}
								if (outTimetimer != null) {
									outTimetimer.cancel();
								}
								if (conferenceListStates != null) {
									conferenceListStates.clear();
								}
								if (confereceState != null) {
									confereceState = 0;
								}
								conferenceListStates.clear();
								refreshConferenceListState(
										isConferenceMsgChange, 0);
								Log.d(TAG, "会议结束");
							} else if (String.valueOf(status).equals("4")) {
								refreshConferenceListState(
										isConferenceMsgChange,
										confereceState = 4);
								Log.d(TAG, "会议结束中");
							}
						} else {
							Log.d(TAG, "status==null");
						}
					} else {// conference字段为空，流程可能存在异常。
						// With no conference object, a conferenceMsg of "-1" or a result of
						// "-1010" is handled like an ended conference; any other code is only
						// logged.
						String statusCode = msgConference.getConferenceMsg();
						String exceptionCode = msgConference.getResult();
						if ((statusCode != null && statusCode.equals("-1"))
								|| (!TextUtils.isEmpty(exceptionCode) && exceptionCode
										.equals("-1010"))) {
							Log.d(TAG, "会议结束");
							left.setVisibility(View.VISIBLE);
							launch.setState(0);
							if (timer != null) {
								timer.stop();
							}
							if (conferenceListStates != null) {
								conferenceListStates.clear();
							}
							confereceState = 0;
							refreshConferenceListState(isConferenceMsgChange,
									confereceState);
						}
						Log.d(TAG, "conference==null , conferenceString="
								+ statusCode);
					}

				}
			}

		};
		timer = new ConferenceMsgTimer(notify, mmSessionId, "1.0.0", null,
				null, null);
		timer.start();
	}

	/**
	 * 刷新成员列表
	 */
	final void refreshConferenceListState(boolean isDataChange, int state) {
		// Neither argument is read. The call redraws the adapter and updates the title and guide
		// view.
		Log.d(TAG, "refreshConferenceListState()");
		if (mConferenceAdpater != null) {
			mConferenceAdpater.notifyDataSetChanged();
		}
		checkListSize();
	}

	/**
	 * Runs on a new plain Thread and gets the live shared list, not a snapshot.
	 */
	private void recordConferenceAsyn(final List<ConferencePerson> list) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				recordConferenceLog(list);
			}
		}).start();
	}

	/**
	 * Saves the launch as a type 4 history item keyed by guid, with the numbers joined by commas.
	 * If the guid already exists, the database row is updated and the matching entry is removed
	 * from EmMainActivity.itemstelconference; otherwise a new row is added. The item is then put
	 * at the front of itemstelconference, or the list is reloaded from the database if it was
	 * null.
	 */
	private void recordConferenceLog(final List<ConferencePerson> list) {
		long currentTime = System.currentTimeMillis();
		if (list == null || list.size() == 0) {
			return;
		}
		ConferencePerson conferencePerson = list.get(0);
		if (conferencePerson == null) {
			return;
		}
		// Only the joined numbers, element 1, are stored.
		String[] split = recordConferencePerson(list, currentTime);
		String nos = split[1];
		if (guid == null || "".equals(guid)) {
			guid = UUID.randomUUID().toString().toLowerCase();
		}
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("date", currentTime);
		item.put("nos", nos);
		item.put("guid", guid);
		item.put("type", 4);
		if (EmChatHistoryDbAdapter.getInstance().getTelItem(guid) != null) {

			// 如果数据库中已存在当前电话会议
			EmChatHistoryDbAdapter.getInstance().updateTelItem2(item);
			for (HashMap<String, Object> itemSouce : EmMainActivity.itemstelconference) {
				boolean contain = itemSouce.get("guid") != null
						&& guid.equals(itemSouce.get("guid"));
				if (contain) {
					if (EmMainActivity.itemstelconference != null) {
						EmMainActivity.itemstelconference.remove(itemSouce);
					}
					// Stops the loop right after the remove, so the iterator is not advanced over
					// the changed list.
					break;
				}
			}
			EmMainActivity.instance.updateTelConferenceItemFromAll(item);
		} else {
			EmChatHistoryDbAdapter.getInstance().addTelItem(item);
			EmMainActivity.instance.AddNewTelConferenceItem(item);
		}
		if (EmMainActivity.itemstelconference == null) {
			EmMainActivity.itemstelconference = EmChatHistoryDbAdapter
					.getInstance().getTelItems();
		} else {
			EmMainActivity.itemstelconference.add(0, item);
		}
	}

	/**
	 * 返回会议元信息
	 * 
	 * @param list
	 * @param currentTime
	 * @return 参会人员名称和号码
	 */
	private String[] recordConferencePerson(
			final List<ConferencePerson> list, long currentTime) {
		// Joins names with "、" and numbers with ",". A name is added only while the names buffer
		// is 10 characters or shorter. Example: "AAAA" (length 4), then "、BBBBBB" (length 11),
		// then "CC" is skipped.
		int index = 0;
		StringBuffer names = new StringBuffer();
		StringBuffer numbers = new StringBuffer();
		for (ConferencePerson conferencePerson : list) {
			ContentValues values = new ContentValues();
			values.put("jid", EmApplication.getInstance()
					.getUserId_2());
			values.put("person_jid", conferencePerson.getJid());
			values.put("person_name", conferencePerson.getName());
			values.put("person_number",
					conferencePerson.getPhoneNumber());
			values.put("time", currentTime + "");
			values.put("type", conferencePerson.getType());
			if (names.length() == 0) {
				names.append(ConferenceUtils.filterName(conferencePerson
						.getName()));
			} else if (names.length() <= 10) {
				names.append("、"
						+ ConferenceUtils.filterName(conferencePerson.getName()));
			}
			if (index == 0) {
				numbers.append(conferencePerson.getPhoneNumber());
			} else {
				numbers.append("," + conferencePerson.getPhoneNumber());
			}
			index++;
		}
		return new String[] { names.toString(), numbers.toString() };
	}

	/**
	 * A long press removes a member after confirmation and queues a hang-up for that number. For
	 * position 0, the compere, a running conference instead offers to cancel the whole conference;
	 * otherwise the dialog adds the compere label. Returning true consumes the long press.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		Affrim delete = new Affrim() {
			@Override
			public void onAffrim(String msg) {
				final ConferencePerson mmPerson = list.remove(position);
				mConferenceAdpater.notifyDataSetChanged();
				refreshView();
				checkListSize();
				ThreadPoolManager.getInstance().addTask(new Runnable() {
					@Override
					public void run() {
						IFUtils.getInstance().hangUp4Conference(mmSessionId,
								mmPerson.getPhoneNumber());
					}
				});
			}
		};
		if (position == 0) {
			if (confereceState.equals(1)) {
				ConferenceDialog.showifDeleteCompere2(
						EmConferenceMainUI.this, new Affrim() {
							@Override
							public void onAffrim(String msg) {
								EmConferenceMainUI.instance.cancelConference();
							}
						}, list.get(position).getName());
			} else {
				ConferenceDialog.showDeleteMemeberDialog(
						EmConferenceMainUI.this, null, delete, list.get(
								position).getName()
								+ "("
								+ getResources().getString(R.string.compere)
								+ ")");
			}
		} else {
			ConferenceDialog.showDeleteMemeberDialog(
					EmConferenceMainUI.this, null, delete, list.get(position)
							.getName());
		}
		return true;
	}

	/**
	 * 外呼,启动会议
	 */
	public void launchConference2(final AsynCallBack asyncBack,
			List<ConferencePerson> list) {
		// Runs on a pool thread. It marks a launch in progress, lets asyncBack show the progress
		// dialog, sends the request and reports the result's message. A null result, when the
		// launch was cancelled before sending, skips onPostExecute.
		MobclickAgent.onEvent(this, "tele_conference");
		Log.d("conferenceDebug", "launchConference ");
		this.isConfereceExecuting = true;
		asyncBack.onPreExecute(null);
		Result result = asynLaunchConference2();
		if (result != null && asyncBack != null) {
			asyncBack.onPostExecute(result.getMsg());
		}
	}

	/**
	 * 接口调用
	 */
	private Result asynLaunchConference2() {
		Log.d("conferenceDebug", "mmSessionId " + (mmSessionId != null ? "set" : "null"));
		// The flag is checked before and after building the content, so a cancel that arrives in
		// between stops the request.
		if (!this.isConfereceExecuting) {
			return null;
		}
		String content = null;
		if (mmSessionId != null) {
			content = ConferenceUtils.produceContent4Conference(list);
			Log.d(TAG, "content=" + content);
		}
		if (!this.isConfereceExecuting) {
			return null;
		}
		Result result= IFUtils.getInstance().launch4Conference("1101",mmSessionId, content);
		// 会议发起处理
		setTimeOutTask();
		return result;
	}

	private void outCall4Conference(final List<ConferencePerson> list) {
		// Calls in newly added people only when a poller exists and the launch view is in state 3;
		// otherwise no request is made.
		if (timer == null || launch.getState() != 3) {
			Log.d(TAG, "未进入 外呼");
			return;
		}
		Log.d(TAG, "进入 外呼");
		String content = null;
		if (mmSessionId != null) {
			content = ConferenceUtils.produceContent4ConferenceOutCall(list);
			Log.d(TAG, "content=" + content);
		} else {
			Log.d(TAG, "sessionId=null");
		}
		IFUtils.getInstance().outLaunch4Conference(mmSessionId, content);
	}

	/**
	 * The local teardown always runs first. A finish request follows on a new thread only when
	 * there is a session id, a network, and an online state other than OFFLINE; the id is copied
	 * into currentSessionId before the thread starts.
	 */
	private void launchOffConference() {
		if (conferenceDialog != null && conferenceDialog.isShowing()) {
			conferenceDialog.cancel();
		}
		if (timer != null) {
			timer.stop();
		}
		if (outTimetimer != null) {
			outTimetimer.cancel();
		}
		if (conferenceListStates != null) {
			conferenceListStates.clear();
		}
		if (confereceState != null) {
			confereceState = 0;
		}
		refreshConferenceListState(false, 0);
		final String currentSessionId = mmSessionId;
		if (currentSessionId == null) {
			return;
		}
		if (EmNetMonitor.isSomeNetAvailable(getApplicationContext())
				&& EmApplication.instance.getOnlineState() != IndividualState.OFFLINE
						.ordinal()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					IFUtils.getInstance().finish4Conference("1102",currentSessionId);
				}
			}).start();
		}
	}

	/**
	 * Both callbacks are called from the pool thread and post their UI work through mHandler. A
	 * success message, either the success resource text or "success", starts polling; any other
	 * message is shown as a toast, and the launch view and dialog are reset.
	 */
	AsynCallBack asynCallBack = new AsynCallBack() {

		@Override
		public void onPreExecute(String msg) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// State 4 is shown while the launch request is in flight.
					launch.setState(4);
					conferenceDialog = ConferenceDialog.showDialog4Conference(
							EmConferenceMainUI.this, conferenceCancel);
				}
			});
		}

		@Override
		public void onPostExecute(String msg) {
			Log.d("conference", "onPostExecute");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (msg != null
							&& (msg.equals(EmApplication.mContext
									.getResources().getString(R.string.success)) || msg
									.equals("success"))) {
						getConferenceMsgByTimer();
					} else {
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
						launch.setState(0);
						if (conferenceDialog != null
								&& conferenceDialog.isShowing()) {
							conferenceDialog.dismiss();
						}
					}
				}
			});
		}
	};
	// 会议发起超时
	private void setTimeOutTask() {
		// Cancels any earlier timeout and schedules a new one. The task runs on the Timer's own
		// thread, so it posts cancelConference to uiHandler to touch views on the UI thread.
		if (outTimetimer != null) {
			outTimetimer.cancel();
		}
		outTimetimer = new Timer();
		outTimetimer.schedule(new TimerTask() {
			@Override
			public void run() {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelConference();
					}
				});
			}
		}, OUT_TIME);
	}

	/**
	 * what is set to 1, but uiHandler switches on arg1, which holds GETIMGAE_AVATAR.
	 */
	public void getImageHandle(String vcardname) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = GETIMGAE_AVATAR;
		msg.obj = vcardname;
		uiHandler.sendMessage(msg);
	}

	// 0 = 更新界面 ; 1 = 获取头像 ; 2 = 取消会议
	public static final int GETIMGAE_AVATAR = 1;
	public static final int CANCELCONFERENCE = 2;
	/**
	 * Switches on arg1, not what, so a message with arg1 left at 0 redraws the list. Runnables
	 * posted to this handler, such as the one from setTimeOutTask, run directly and do not pass
	 * through handleMessage.
	 */
	public Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "Thread ui=" + Thread.currentThread().getName());
			super.handleMessage(msg);
			switch (msg.arg1) {
			case REFRESH_LIST:
				if (mConferenceAdpater != null) {
					mConferenceAdpater.notifyDataSetChanged();
				}
				break;
			case GETIMGAE_AVATAR:
				String vcardname = (String) msg.obj;
				try {
					EmNetManager.getInstance().AsyncgetVCard(vcardname, instance.impl, true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case CANCELCONFERENCE:
				if (conferenceCancel != null) {
					conferenceCancel.onCancel(null);
				}
			}
		}
	};
	public EmVCardResultImpl impl = new EmVCardResultImpl();

	/**
	 * Binder callback that copies the received vCard fields into the roster PersonInfo for that
	 * jid, creating its EMVCARD if none exists, then unregisters itself for that jid. It runs on
	 * whichever thread delivers the call, which need not be the UI thread.
	 */
	class EmVCardResultImpl extends EmVCardInterface.Stub {

		@Override
		public void HandleVCardInfo(EmVCard vcard, String vcardid)
				throws RemoteException {
			Log.d(TAG, "Thread=" + Thread.currentThread().getName());
			String jid = vcard.userid;
			String name = vcard.name;
			String email = vcard.email;
			String unit = vcard.unit;
			String desc = vcard.desc;
			String voice = vcard.voice;
			String cell = vcard.cell;
			String title = vcard.title;
			String pic_ver = vcard.pic_ver;

			PersonInfo person = EmMainActivity.mapRoster.get(jid);
			PersonInfo.EMVCARD em = person.getVCard();
			if (em == null) {
				em = new PersonInfo.EMVCARD();
				person.setVCard(em);
			}
			em.name = name;
			em.email = email;
			em.unit = unit;
			em.desc = desc;
			em.voice = voice;
			em.cell = cell;
			em.title = title;
			em.pic_ver = pic_ver;
			try {
				// A failure to unregister is ignored.
				EmNetManager.getInstance().removeVCardInterface(this, jid);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Cancels any conference first, which may send a finish request, because cancelConference
	 * still reads confereceState and conferenceListStates; only then are the shared statics
	 * cleared.
	 */
	@Override
	protected void onDestroy() {
		isStart = false;
		super.onDestroy();
		cancelConference();
		list = null;
		confereceState = 0;
		conferenceListVoiceStates = null;
		conferenceListStates = null;
		instance = null;
		if (EmGroupMemberActivity.data != null) {
			EmGroupMemberActivity.data.clear();
		}
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	/**
	 * Back first closes a showing progress dialog. Otherwise it leaves the screen, asking first
	 * while the conference runs. Home opens the home screen, and returning true consumes both
	 * keys.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {// Home 键回到桌面
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (conferenceDialog != null && conferenceDialog.isShowing()) {
				conferenceDialog.dismiss();
			} else {
				if (confereceState.equals(1)) {
					ConferenceDialog.ifCancleConferenceDialog(
							EmConferenceMainUI.this, null, new Affrim() {
								@Override
								public void onAffrim(String msg) {
									goBack();
								}
							});
				} else {
					goBack();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (enterRefrshConferece == REFRESH_ADD_CONFERENCE) {
			Log.d(TAG, "enterRefrshConferece==REFRESH_ADD_CONFERENCE");
			mConferenceAdpater.notifyDataSetChanged();
			refreshView();
			checkListSize();
		} else if (enterRefrshConferece == REFRESH_CHOICE_CONFERENCE) {
			Log.d(TAG, "enterRefrshConferece==REFRESH_CHOICE_CONFERENCE");
			refreshData();
			refreshView();
			checkListSize();
		}
		// Resetting to 0 means a later resume won't merge the chooser's selection a second time.
		enterRefrshConferece = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	View launchParent, layout, mClose, mCloseBtn;

	/**
	 * The launch area is hidden while list is null or empty, so launching is only reachable with
	 * members.
	 */
	private void refreshView() {
		if (list == null || list.size() == 0) {
			launchParent.setVisibility(View.GONE);
		} else {
			launchParent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears all three ids before asking EmNetManager for the APP_PHONEMEETING session. A
	 * RemoteException is ignored and leaves them empty.
	 */
	private void getSessionId() {
		mmSessionKey = "";
		mmBindId = "";
		mmSessionId = "";
		try {
			if (EmNetManager.getInstance() != null) {
				EmNetManager.getInstance().getAppType(null,
						"APP_PHONEMEETING", new EmSessionResultImpl());
			}
		} catch (RemoteException e) {
		}
	}

	/**
	 * The SessionId argument becomes mmSessionKey. A new thread then trades the key and the bind
	 * id with authentication4Conference for mmSessionId, which stays empty if verification returns
	 * null.
	 */
	class EmSessionResultImpl extends EmSessionInterface.Stub {

		@Override
		public void HandleSessionResult(String Pro, String Branch,
				String ReqToken, String ChatToken, String SessionId,
				String BindId) throws RemoteException {
			mmSessionKey = SessionId;
			mmBindId = BindId;
			Log.d("CONF_TRACE", "session result received");
			new Thread(new Runnable() {
				@Override
				public void run() {
					VerifyConference verify = IFUtils.getInstance().authentication4Conference("1116",EmMainActivity.name, mmSessionKey, mmBindId);
					if (verify != null) {
						mmSessionId = verify.getSessionId();
						Log.d(TAG, "mmSessionId received");
					} else {
						Log.d(TAG, "mmSessionId=null");
					}
				}
			}).start();
		}
	}

	/**
	 * The guide view shows only when exactly one member is listed and the launch view is in state
	 * 0. The title adds the member count; for example, 3 members give the title text followed by
	 * "(3)".
	 */
	private void checkListSize() {
		if (list != null && list.size() == 1 && launch.getState() != 0) {
			// 隐藏引导视图
			emptyView2.setVisibility(View.GONE);
		} else if (list != null && list.size() == 1) {
			// 显示引导视图
			emptyView2.setVisibility(View.VISIBLE);
		} else {
			// 隐藏引导视图
			emptyView2.setVisibility(View.GONE);
		}
		if (list != null && list.size() != 0) {
			center.setText(getResources().getString(R.string.phonehuiyi)
					+ "(" + list.size() + ")");
		} else {
			center.setText(this.getResources()
					.getString(R.string.phonehuiyi));
		}

	}

}
