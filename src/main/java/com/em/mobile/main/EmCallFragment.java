/*
 * Runs the dial-pad and call-history screen: keypad buttons append characters to a number view,
 * and a text watcher switches the list between call history and contact search results. The
 * history list is EmMainActivity.itemsdial, rebuilt in place from the fuller
 * EmMainActivity.itemsdialback whenever the filter radio group changes, while conference records
 * live in a second list managed through EmCallManager. Placing a call on API 23+ goes through
 * PermissionsRequestActivity, and onActivityResult later calls startCall with the saved number or
 * search result. startCall then routes by IndividualSetting.getDefaultCall(): 0 opens the in-app
 * call screen and 1 dials through the system ACTION_CALL intent.
 */
package com.em.mobile.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionUtil;
import com.em.mobile.Permission.PermissionsRequestActivity;
import com.em.mobile.R;
import com.em.mobile.adapter.ContactsSearchListAdapter;
import com.em.mobile.aidl.EmConferenceinfoAIDL;
import com.em.mobile.bean.ContactsSearchResualt;
import com.em.mobile.call.EmCallManager;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.adapter.ConferenceLogNoCursAdpter;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.net.EmNetMonitor;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmCallAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.CustomDialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;


/**
 * Acts as the listener for clicks, touches, item clicks and long clicks on its own views, and each
 * handler dispatches with a switch on the view id.
 */
public class EmCallFragment extends Fragment implements View.OnClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Inflated once in onCreateView and then reused, so listeners and adapters set up by initView
	 * survive later onCreateView calls.
	 */
	private View mMainView = null;

	/**
	 * The message what value uiHandler reacts to; sending it makes both the call-history and
	 * conference adapters re-read their lists.
	 */
	public static final int REFRESHCALLLIST = 256;// 刷新电话记录列表

	/**
	 * Assigned in initView, so it stays null until the fragment's view has been created.
	 */
	public Handler uiHandler;

	/**
	 * Request codes given to getActivity().startActivityForResult when the permission screen is
	 * launched; onActivityResult compares them to decide which pending call to place.
	 */
	public static final int btnCall_PHONE_REQUESTCODE = 1;
	public static final int clickItem_PHONE_REQUESTCODE = 2;

	/**
	 * Set in initView to the fragment whose view was built most recently.
	 */
	public static EmCallFragment instance;

	private Button mKeyboardDown;

	private Button mBtnCall;

	private ListView mListCall = null;

	RelativeLayout rlTop = null;

	EmCallAdapter listItemsDialAdapter;

	RadioGroup recoedNavigation;

	/**
	 * True means itemsdial holds every entry of itemsdialback; false means only entries whose
	 * "type" is 1.
	 */
	boolean showfullcall = true;

	private ContactsSearchListAdapter adapter;

	/**
	 * The search result tapped last, kept so onActivityResult can still call it after the
	 * permission screen returns.
	 */
	private ContactsSearchResualt userContactsSearchResualt;

	private PermissionHelper permissionHelper;

	/***
	 *  从外部获取主视图
	 */
	public View getmMainView() {
		return mMainView;
	}

	private Button mBtnSwitch;

	private View mKeyBoardView;

	private TextView mNumber;

	/**
	 * Duration in milliseconds of the keypad slide used by keyBoardDown and clickShowKeyboard.
	 */
	private final int TRANSLATE_ANIMA_DURATION = 150;


	private AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {
		/*滑动时收起拨号盘*/
		@Override
		public void onScrollStateChanged(AbsListView absListView, int i) {
			// Hides the keypad as soon as the user drags or flings the list; returning to
			// SCROLL_STATE_IDLE does nothing.
			if (i == SCROLL_STATE_TOUCH_SCROLL
					|| i == SCROLL_STATE_FLING) {
				keyBoardDown();
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int i, int i1, int i2) {
		}
	};

	private TextWatcher mEditNumWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1,
				int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Cancelling a running AsyncTask means its onPostExecute is not called, so results for
			// an older input cannot replace the list after the text has changed.
			if (searchContactsTask != null
					&& !searchContactsTask.isFinish()) {
				searchContactsTask.cancel(true);
			}
			// With an empty field the number bar is hidden and the history adapter is put back if
			// search results were showing.
			if (TextUtils.isEmpty(mNumber.getText())) { // 输入框为空
				mNumBarView.setVisibility(View.GONE);
				if (!(mListCall.getAdapter() instanceof EmCallAdapter)) {
					mListCall.setAdapter(listItemsDialAdapter);
				}

			} else {
				mNumBarView.setVisibility(View.VISIBLE);
				// Truncating at the start keeps the most recently typed digits visible when the
				// number is too long for the view.
				mNumber.setEllipsize(TextUtils.TruncateAt.START);
				// Searching starts only from four characters: "1380" launches a search, while
				// "138" shows the recent history again, but only when the list already has an
				// adapter.
				if (editable.toString().length() > 3) {
					if (searchContactsTask != null
							&& !searchContactsTask.isFinish()) {
						searchContactsTask.cancel(true);
					}
					// A new task is created each time because an AsyncTask instance can be
					// executed only once.
					searchContactsTask = new SearchContactsTask();
					searchContactsTask.execute(editable.toString());
				} else {// 不超过3位时显示最近通话记录
					if (mListCall.getAdapter() != null && !(mListCall.getAdapter() instanceof EmCallAdapter)) {
						mListCall.setAdapter(listItemsDialAdapter);
					}
				}
			}
		}
	};

	private View mNumBarView;

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int id) {
			switch (id) {
				case R.id.allrecord: {
					// talkMode tells onTouch which list to scroll back to the top.
					talkMode = EmMainActivity.TALKMODE.ALL;
					mMainView.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
					mMainView.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
					showfullcall = true;
					// itemsdial is cleared and refilled in place because listItemsDialAdapter
					// holds that same list object, so notifyDataSetChanged is enough to redraw it.
					EmMainActivity.itemsdial.clear();
					// showfullcall was just set to true, so only the addAll branch runs here.
					if (showfullcall) {
						EmMainActivity.itemsdial.addAll(EmMainActivity.itemsdialback);
					} else {
						for (int j = 0; j < EmMainActivity.itemsdialback.size(); j++) {
							if (((Integer) EmMainActivity.itemsdialback.get(j)
									.get("type")).intValue() == 1) {

								EmMainActivity.itemsdial.add((HashMap<String, Object>) EmMainActivity.itemsdialback
										.get(j));
							}

						}
					}
					EmMainActivity.CallCompare c = new EmMainActivity.CallCompare();
					Collections.sort(EmMainActivity.itemsdial, c);

					listItemsDialAdapter.notifyDataSetChanged();
					break;
				}
				case R.id.missrecord: {
					talkMode = EmMainActivity.TALKMODE.MISSED;
					mMainView.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
					mMainView.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
					// The missed filter keeps only entries whose "type" is 1, and unlike the "all"
					// case it does not re-sort, so the order follows itemsdialback.
					showfullcall = false;

					EmMainActivity.itemsdial.clear();
					if (showfullcall) {
						EmMainActivity.itemsdial.addAll(EmMainActivity.itemsdialback);
					} else {
						for (int j = 0; j < EmMainActivity.itemsdialback.size(); j++) {
							if (((Integer) EmMainActivity.itemsdialback.get(j)
									.get("type")).intValue() == 1) {

								EmMainActivity.itemsdial.add((HashMap<String, Object>) EmMainActivity.itemsdialback
										.get(j));
							}

						}
					}
					listItemsDialAdapter.notifyDataSetChanged();
					break;
				}
				// Hides the call list and shows the conference list, whose container is a field of
				// the EmCallManager bound to this view.
				case R.id.huiyi:{
					talkMode = EmMainActivity.TALKMODE.CONFERENCE;
					mMainView.findViewById(R.id.call_record_parent).setVisibility(View.GONE);
					mMainView.findViewById(R.id.conference_record_parent).setVisibility(View.VISIBLE);
					EmCallManager.getInstance(getActivity(), mMainView).conferenceRecordParent.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};

	EmMainActivity.TALKMODE talkMode = EmMainActivity.TALKMODE.ALL;

	/**
	 * A zero-length array used only as the monitor in beginSearch, so two search tasks never scan
	 * the shared contact collections at the same time.
	 */
	private byte[] mLock = new byte[0];


	@Override
	public void onResume() {
		super.onResume();
		// The shared lists can change while the screen is hidden, so the history adapter is
		// refreshed each time the fragment resumes.
		listItemsDialAdapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the first call inflates and initialises the view; later calls return the same view
		// without calling initView again.
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.activity_call, null);
			mMainView.setOnTouchListener(this);
			initView();
		}
		return mMainView;
	}

	private void initView() {

		// The static instance is set before any other setup, so code reaching
		// EmCallFragment.instance sees this fragment once its view exists.
		instance = this;
		// Clears EmCallManager's static instance before the getInstance calls below, each of which
		// receives this fragment's main view.
		EmCallManager.instance = null;
		// These containers get the touch listener, and onTouch returns true for them, so touches
		// on their empty space are consumed.
		mMainView.findViewById(R.id.tool_bar).setOnTouchListener(this);
		mMainView.findViewById(R.id.table).setOnTouchListener(this);
		mMainView.findViewById(R.id.layout_number_show).setOnTouchListener(this);

		((LinearLayout) mMainView.findViewById(R.id.call_record_parent)).setOnTouchListener(this);
		((LinearLayout) mMainView.findViewById(R.id.conference_record_parent)).setOnTouchListener(this);

		mKeyboardDown = (Button) mMainView.findViewById(R.id.btn_keyboard_down);
		mKeyboardDown.setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn1)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn2)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn3)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn4)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn5)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn6)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn7)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn8)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn9)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btnxing)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btn0)).setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btnjing)).setOnClickListener(this);

		((Button) mMainView.findViewById(R.id.btnAddContact))
				.setOnClickListener(this);
		mBtnCall = ((Button) mMainView.findViewById(R.id.btnCall));
		mBtnCall.setOnClickListener(this);
		((Button) mMainView.findViewById(R.id.btnDelete))
				.setOnClickListener(this);

		mListCall = ((ListView) mMainView.findViewById(R.id.listdial));
		mListCall.setOnItemClickListener(this);
		mListCall.setOnItemLongClickListener(this);
		mListCall.setOnScrollListener(listScrollListener);

		View emptyView = mMainView.findViewById(R.id.nodial);
		mListCall.setEmptyView(emptyView);
		// The adapter wraps the shared itemsdial list, and every later change to the history is
		// made by mutating that list and notifying this adapter.
		listItemsDialAdapter = new EmCallAdapter(getActivity(), EmMainActivity.itemsdial);

		mListCall.setAdapter(listItemsDialAdapter);

		EmCallManager.getInstance(getActivity(), mMainView).init();

		((ImageView) mMainView.findViewById(R.id.launch_conference))
				.setOnClickListener(this);

		recoedNavigation = (RadioGroup) mMainView
				.findViewById(R.id.recoed_navigation);
		recoedNavigation.setOnCheckedChangeListener(checkedChangeListener);
		//最初默认全部通话记录
		recoedNavigation.check(R.id.allrecord);
		// Both lists receive the same map objects, so an entry found in itemsdial can be matched
		// in itemsdialback.
		EmMainActivity.itemsdialback.clear();
		EmMainActivity.itemsdial.clear();

		List<HashMap<String, Object>> calllog = EmChatHistoryDbAdapter
				.getInstance().getCallItems();
		for (HashMap<String, Object> hashMap : calllog) {
			EmMainActivity.itemsdialback.add(hashMap);
			EmMainActivity.itemsdial.add(hashMap);
		}

		// Conference items are read from the database only while the static list is still null,
		// and later initView calls reuse the cached list.
		if(EmMainActivity.itemstelconference == null){
			EmMainActivity.itemstelconference = EmChatHistoryDbAdapter
					.getInstance().getTelItems();//电话会议
		}
		// Conference entries are appended to both history lists, so the "all" view mixes plain
		// calls and conferences, and sorting then orders them together.
		EmMainActivity.itemsdialback.addAll(EmMainActivity.itemstelconference);
		EmMainActivity.itemsdial.addAll(EmMainActivity.itemstelconference);

		EmMainActivity.CallCompare c = new EmMainActivity.CallCompare();
		Collections.sort(EmMainActivity.itemsdial, c);

		Collections.sort(EmMainActivity.itemstelconference, c);//电话会议
		
		listItemsDialAdapter.notifyDataSetChanged();

		// The manager's data field points to the same itemstelconference list, and the conference
		// adapter created next wraps it.
		EmCallManager.getInstance(getActivity(), mMainView).data = EmMainActivity.itemstelconference;
		EmCallManager.getInstance(getActivity(), mMainView).conferenceLogAdpter2 = new ConferenceLogNoCursAdpter(
				getActivity(), EmCallManager.getInstance(getActivity(), mMainView).data);
		EmCallManager.getInstance(getActivity(), mMainView).mConferenceListView
				.setAdapter(EmCallManager.getInstance(getActivity(), mMainView).conferenceLogAdpter2);//电话会议

		// Created on the UI thread, so handleMessage runs there and may touch the adapters. Only
		// REFRESHCALLLIST is handled; other messages are ignored.
		uiHandler = new Handler() {
			public synchronized void handleMessage(Message paramMessage) {
				if (paramMessage.what == REFRESHCALLLIST) {

					if (EmMainActivity.itemsdial != null) {
						int size = EmMainActivity.itemsdial.size();
						// Prints the current history size to standard output on each refresh.
						System.out.println("size:[" + size + "]");
					}

					// Refreshes the plain history first, then the conference list held by
					// EmCallManager.
					listItemsDialAdapter.notifyDataSetChanged();
					EmCallManager.getInstance(getActivity(), mMainView).conferenceLogAdpter2.notifyDataSetChanged();//电话会议
				}
			}
		};

		((RelativeLayout) mMainView.findViewById(R.id.recordlist))
				.setVisibility(View.VISIBLE);

		rlTop = (RelativeLayout) mMainView.findViewById(R.id.top);
		rlTop.setOnTouchListener(this);
		rlTop.setOnClickListener(this);

		// The keypad is hidden and shown by animating translationY: keyBoardDown moves it down by
		// its own height and clickShowKeyboard moves it back to 0.
		mKeyBoardView = mMainView.findViewById(R.id.keyboard);
		mBtnShowKeyBoard = (Button) mMainView.findViewById(R.id.btn_show_keyboard);
		mBtnShowKeyBoard.setOnClickListener(this);

		mNumber = (TextView) mMainView.findViewById(R.id.shownumber);
		mNumber.addTextChangedListener(mEditNumWatcher);
		mBtnSwitch = (Button) mMainView.findViewById(R.id.btn_switch);
		mBtnSwitch.setOnClickListener(this);
		// Applies the stored default call mode to the switch and the call button as soon as they
		// are found.
		clickSwitch(IndividualSetting.getDefaultCall());

		// The text watcher reads this view, so it must be assigned before any text change reaches
		// mEditNumWatcher.
		mNumBarView = mMainView.findViewById(R.id.layout_number_show);
	}

	/**
	 * Mode 0 shows the switch on and labels the call button with R.string.yun_live, while mode 1
	 * shows the switch off with the common call label. Either mode is persisted through
	 * IndividualSetting; any other value changes nothing.
	 */
	private void clickSwitch(int type) {

		if (type == 0) {
			mBtnSwitch.setBackgroundResource(R.drawable.keyboard_switch_on);
			mBtnCall.setBackgroundResource(R.drawable.btn_call_yun_bg);
			mBtnCall.setText(R.string.yun_live);
			IndividualSetting.setDefaultCall(type);
		} else if (type == 1) {
			mBtnSwitch.setBackgroundResource(R.drawable.keyboard_switch_off);
			mBtnCall.setBackgroundResource(R.drawable.btn_call_normal_bg);
			mBtnCall.setText(R.string.common_call);
			IndividualSetting.setDefaultCall(type);
		}
	}

	/**
	 * Builds a one-button alert that closes on confirm or on a tap outside; the title is set only
	 * when it is non-null and non-empty.
	 */
	private void showConferenceNoCsp(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		if (title != null && !title.equals("")) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(getResources().getString(R.string.affirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertdialog = builder.create();
		alertdialog.setCanceledOnTouchOutside(true);//点击外部可关闭
		alertdialog.show();
	}

	private Button mBtnShowKeyBoard;

	private void clickShowKeyboard() {
		// This is an absolute move back to the resting offset of 0.
		mKeyBoardView.animate().translationY(0).setDuration(TRANSLATE_ANIMA_DURATION);
	}

	@Override
	public void onClick(View view) {
		// The allrecord and missrecord cases repeat the radio listener's filtering but leave
		// talkMode unchanged.
		switch (view.getId()) {
			case R.id.allrecord: {//全部
				mMainView.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
				mMainView.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
				showfullcall = true;
				EmMainActivity.itemsdial.clear();
				if (showfullcall) {
					EmMainActivity.itemsdial.addAll(EmMainActivity.itemsdialback);
				} else {
					for (int j = 0; j < EmMainActivity.itemsdialback.size(); j++) {
						if (((Integer) EmMainActivity.itemsdialback.get(j).get("type")).intValue() == 1) {
							EmMainActivity.itemsdial.add((HashMap<String, Object>) EmMainActivity.itemsdialback.get(j));
						}

					}

				}
				EmMainActivity.CallCompare c = new EmMainActivity.CallCompare();
				Collections.sort(EmMainActivity.itemsdial, c);
				// onClick already runs on the UI thread, so runOnUiThread executes this
				// notification immediately.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listItemsDialAdapter.notifyDataSetChanged();
					}
				});
				break;
			}
			case R.id.btn_keyboard_down:{
				keyBoardDown();
				break;
			}
			case R.id.btncalldetail:
			case R.id.call_history_item_avatar: {
				//查看联系人
				String tag = (view.getTag() == null ? (String) view.getTag(R.id.call_history_item_avatar) : (String) view.getTag());
				if (tag != null) {
					String[] info = tag.split(":");
					if (info.length == 2) {
						if (info[0].equals("jid")) {
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putString("jid", info[1]);
							b.putInt("backtype", 0);
							i.putExtras(b);
							i.setClass(getActivity(), EmVCardActivity.class);
							startActivity(i);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
									R.anim.more_exit_left);
						} else {
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putString("id", info[1]);
							i.putExtras(b);
							i.setClass(getActivity(), EmMobileVCardActivity.class);
							startActivity(i);
							EmMainActivity.instance.overridePendingTransition(
									R.anim.more_enter_right,
									R.anim.more_exit_left);
						}

					} else {
						Intent i = new Intent();
						Bundle b = new Bundle();
						b.putString("no", tag);
						i.putExtras(b);
						i.setClass(getActivity(), EmMobileVCardActivity.class);
						startActivity(i);
						EmMainActivity.instance.overridePendingTransition(
								R.anim.more_enter_right,
								R.anim.more_exit_left);
					}

				}

				break;
			}
			case R.id.btn1: {
				// Each key plays its DTMF sound and then appends its character, and setText runs
				// mEditNumWatcher, which may start a contact search.
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_1);
				mNumber.setText(mNumber.getText().toString() + "1");
				break;
			}
			case R.id.btn2: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_2);
				mNumber.setText(mNumber.getText().toString() + "2");
				break;
			}
			case R.id.btn3: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_3);
				mNumber.setText(mNumber.getText().toString() + "3");
				break;
			}
			case R.id.btn4: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_4);
				mNumber.setText(mNumber.getText().toString() + "4");
				break;
			}
			case R.id.btn5: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_5);
				mNumber.setText(mNumber.getText().toString() + "5");
				break;
			}
			case R.id.btn6: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_6);
				mNumber.setText(mNumber.getText().toString() + "6");
				break;
			}
			case R.id.btn7: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_7);
				mNumber.setText(mNumber.getText().toString() + "7");
				break;
			}
			case R.id.btn8: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_8);
				mNumber.setText(mNumber.getText().toString() + "8");
				break;
			}
			case R.id.btn9: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_9);
				mNumber.setText(mNumber.getText().toString() + "9");
				break;
			}
			case R.id.btn0: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_0);
				mNumber.setText(mNumber.getText().toString() + "0");
				break;
			}
			case R.id.btnxing: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_star);
				mNumber.setText(mNumber.getText().toString() + "*");
				break;
			}
			case R.id.btnjing: {
				EmPlatFormFunction.getInstance(getActivity().getApplicationContext())
						.playSound(R.raw.dtmf_pound);
				mNumber.setText(mNumber.getText().toString() + "#");
				break;
			}
			// Opens the system insert-contact screen prefilled with the typed number; nothing
			// happens when the field is empty.
			case R.id.btnAddContact: {
				String mNum = ((TextView) mMainView.findViewById(R.id.shownumber))
						.getText().toString();
				if (mNum != null && mNum.length() > 0) {
					Intent willNumberIntent = new Intent(
							Intent.ACTION_INSERT,
							Uri.withAppendedPath(
									Uri.parse("content://com.android.contacts"),
									"contacts"));
					willNumberIntent.putExtra(
							ContactsContract.Intents.Insert.PHONE, mNum);

					// Request code 0 makes onActivityResult reload mobile contacts when this
					// screen returns, whatever its result.
					startActivityForResult(willNumberIntent, 0);
					EmMainActivity.instance.overridePendingTransition(
							R.anim.more_enter_right,
							R.anim.more_exit_left);
				}
				break;
			}
			case R.id.btnCall: {
				// An empty number is ignored without feedback.
				if (TextUtils.isEmpty(mNumber.getText().toString())) {
					return;
				}
				// On API 23 and above the call is deferred: the permission screen returns to
				// onActivityResult with btnCall_PHONE_REQUESTCODE, which then calls using the
				// number still in the field.
				if (Build.VERSION.SDK_INT >= 23) {
					Intent i = new Intent(this.getContext(), PermissionsRequestActivity.class);
					i.putExtra("PERMISSIONS", PermissionUtil.PermissionsForPHONE);
					i.putExtra("REQUESTCODE", 5);
					getActivity().startActivityForResult(i, btnCall_PHONE_REQUESTCODE);
				} else {
					startCall(mNumber.getText().toString(), null, null);
				}
				break;
			}
			case R.id.btnDelete:
				String mNum = ((TextView) mMainView
						.findViewById(R.id.shownumber)).getText().toString();
				if (mNum != null && mNum.length() > 0) {
					// Drops the last character, for example "1234" becomes "123"; an empty field
					// is left alone.
					mNum = mNum.substring(0, mNum.length() - 1);
					((TextView) mMainView.findViewById(R.id.shownumber))
							.setText(mNum);
				}
				break;
			case R.id.btn_show_keyboard:
				clickShowKeyboard();
				break;
			case R.id.btn_switch:
				// Toggles between modes 0 and 1; with any other stored value the button does
				// nothing.
				if (IndividualSetting.getDefaultCall() == 0) {
					clickSwitch(1);
				} else if (IndividualSetting.getDefaultCall() == 1) {
					clickSwitch(0);
				}
				break;
			case R.id.missrecord: {
				mMainView.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
				mMainView.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
				showfullcall = false;
				EmMainActivity.itemsdial.clear();
				if (showfullcall) {
					EmMainActivity.itemsdial.addAll(EmMainActivity.itemsdialback);
				} else {

					for (int j = 0; j < EmMainActivity.itemsdialback.size(); j++) {
						if (((Integer) EmMainActivity.itemsdialback.get(j).get("type")).intValue() == 1) {
							EmMainActivity.itemsdial.add((HashMap<String, Object>) EmMainActivity.itemsdialback.get(j));
						}

					}

				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listItemsDialAdapter.notifyDataSetChanged();
					}
				});
				break;
			}

			case R.id.launch_conference:// 召开新会议
				// Launching a conference needs both a network connection and a non-offline state,
				// otherwise the user is prompted to log in again.
				if(!EmNetMonitor.isSomeNetAvailable(getActivity().getApplicationContext()) ||
						EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()){
					EmMainActivity.PromptToReLogin(getActivity());
					return;
				}
				// Conference info is fetched from EmNetManager only while conferenceinfo_result is
				// -2, and is cached in EmMainActivity's static fields; any other value reuses the
				// cache.
				if (EmMainActivity.conferenceinfo_result == -2) {
					try {
						EmConferenceinfoAIDL emConferenceinfo = EmNetManager
								.getInstance().getConferenceinfo();
						EmMainActivity.conferenceinfo_result = Integer
								.parseInt(emConferenceinfo.getResult());
						EmMainActivity.conferenceinfo_hostPasscode = emConferenceinfo
								.getHostPasscode();
						EmMainActivity.conferenceinfo_guestPasscode = emConferenceinfo
								.getGuestPasscode();
						// The balance is parsed only when the service returns a non-empty string,
						// otherwise the previous value is kept.
						if (!TextUtils.isEmpty(emConferenceinfo.getBalance())) {
							EmMainActivity.conferenceinfo_balance = Double
									.parseDouble(emConferenceinfo.getBalance());
						}
						EmMainActivity.conferenceinfo_feature = emConferenceinfo
								.getFeature();

					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				// A conference may start only when the result is 0, the balance is above zero and
				// the feature is "1", "3", "4" or "5"; a feature of "2", for example, shows the
				// no_conference message instead.
				if (EmMainActivity.conferenceinfo_result == 0
						&& EmMainActivity.conferenceinfo_balance > 0
						&& (EmMainActivity.conferenceinfo_feature.equals("1")
								|| EmMainActivity.conferenceinfo_feature
										.equals("3")
								|| EmMainActivity.conferenceinfo_feature
										.equals("4") || EmMainActivity.conferenceinfo_feature
								.equals("5"))) {
					// Even when the account qualifies, the conference screen opens only if
					// meetingEnable is set, otherwise the no_csp prompt is shown.
					if (EmMainActivity.meetingEnable) {
						startActivity(new Intent(getActivity(),EmConferenceMainUI.class));
						EmMainActivity.instance.overridePendingTransition(
								R.anim.more_enter_right,
								R.anim.more_exit_left);
					} else {
						Resources res = getResources();
						String console_msg=res.getString( R.string.no_csp );
						showConferenceNoCsp(res.getString(R.string.prompt),console_msg);
					}
				} else {
					showConferenceNoCsp(null,
							getResources().getString(R.string.no_conference));

				}
				break;

		}
	}

	/**
	 * Returns 0.0 when balanceString is null or empty; a value that is not a number makes
	 * Double.valueOf throw NumberFormatException.
	 */
	public Double getBalance(){
		Double bl = 0.0;
		if (EmMainActivity.balanceString != null
				&& !EmMainActivity.balanceString.equals("")) {
			bl = Double.valueOf(EmMainActivity.balanceString);
		}
		return bl;
	}

	private void keyBoardDown() {
		// Slides by the view's current height, so before the keypad has been laid out its height
		// is 0 and it does not move.
		mKeyBoardView.animate().translationY(mKeyBoardView.getHeight()).setDuration(TRANSLATE_ANIMA_DURATION);
	}

	private void startCall(String number, String jid, String name) {
		((TextView) mMainView.findViewById(R.id.shownumber)).setText("");

		if (IndividualSetting.getDefaultCall() == 0) {
			try {
				// In-app calling (mode 0) requires a non-offline state plus non-empty values from
				// getAuthid and getPwd95040, and the extras carry the number, "out", the name and
				// the jid.
				if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
						.ordinal()
						&& EmNetManager.getInstance().getAuthid() != null
						&& EmNetManager.getInstance().getAuthid().length() > 0
						&& EmNetManager.getInstance().getPwd95040() != null
						&& EmNetManager.getInstance().getPwd95040().length() > 0) {

					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putString("no", number);
					b.putString("type", "out");
					b.putString("name", name);
					b.putString("userJid", jid);
					i.putExtras(b);
					i.setClass(getActivity(), EmCallOutActivity.class);
					startActivity(i);
				} else {
					// When online but either credential is missing, getNone95040No is called; when
					// offline, the user is prompted to log in again.
					if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
							.ordinal()) {
						EmNetManager.getInstance().getNone95040No();
					} else {
						EmMainActivity.PromptToReLogin(getActivity());
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		} else if (IndividualSetting.getDefaultCall() == 1) {
			// Mode 1 dials through the system with a tel URI, for example "tel:12345".
			Uri uri = Uri.parse("tel:" + number);
			Intent it = new Intent(Intent.ACTION_CALL, uri);
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
		}
	}

	/**
	 * Request code 0 comes from the add-contact screen. 1 and 2 come from the permission screen,
	 * which is launched for the dial button and for a search-result tap; they call only when
	 * the permission was granted (RESULT_OK).
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads mobile contacts on a new background thread so the contact just added can appear
		// in searches.
		if (requestCode == 0) {
			EmMainActivity.GetMobileContactThread runnable = new EmMainActivity.GetMobileContactThread();
			Thread thread = new Thread(runnable);
			thread.start();
		} else if (requestCode == clickItem_PHONE_REQUESTCODE && resultCode == Activity.RESULT_OK) {
			// Uses the result saved in onItemClick, so it must have been stored before the
			// permission screen was launched.
			startCall(userContactsSearchResualt.getPhoneNum(), userContactsSearchResualt.getId(), userContactsSearchResualt.getName());
		} else if (requestCode == btnCall_PHONE_REQUESTCODE && resultCode == Activity.RESULT_OK) {
			// Reads the number field at this moment, so the call depends on the typed number still
			// being there.
			startCall(mNumber.getText().toString(), null, null);
		}
	}

	/**
	 * Repeats deletion while the delete key is held; created on ACTION_DOWN and cancelled on
	 * ACTION_UP.
	 */
	Timer backdeleteTimer;

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (v.getId()) {
			case R.id.top:
				// A touch on the top bar scrolls whichever list talkMode selects back to its first
				// row.
				if (talkMode == EmMainActivity.TALKMODE.ALL) {
					if (mListCall != null)
						mListCall.setSelection(0);
				} else if (talkMode == EmMainActivity.TALKMODE.MISSED) {
					mListCall.setSelection(0);
				}else if(talkMode == EmMainActivity.TALKMODE.CONFERENCE){
					if(EmCallManager.getInstance(getActivity(), mMainView).mConferenceListView != null)
						EmCallManager.getInstance(getActivity(), mMainView).mConferenceListView.setSelection(0);
				}
				break;
			case R.id.btnDelete:
				// ACTION_DOWN starts a timer that removes one character after 500 ms and then
				// every 100 ms until ACTION_UP cancels it; timer tasks run on the timer's own
				// thread, hence runOnUiThread.
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					if (backdeleteTimer != null) {
						backdeleteTimer.cancel();
					}
				} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					backdeleteTimer = new Timer();
					backdeleteTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									TextView shownumber = (TextView) mMainView
											.findViewById(R.id.shownumber);
									String mNum = shownumber.getText().toString();
									if (mNum != null && mNum.length() > 0) {
										mNum = mNum.substring(0, mNum.length() - 1);
										((TextView) shownumber)
												.setText(mNum);
									}
								}
							});

						}
					}, 500, 100);
				}
				break;
			case R.id.table:
			case R.id.layout_number_show:
			case R.id.tool_bar:
				// Returning true marks the touch as handled so it does not reach the views behind
				// these containers.
				return true;

		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.listdial: {
				// A tap on a search result stores it and places the call, going through the
				// permission screen with clickItem_PHONE_REQUESTCODE on API 23 and above.
				if (mListCall.getAdapter() instanceof ContactsSearchListAdapter){
					adapter = (ContactsSearchListAdapter) mListCall.getAdapter();
					userContactsSearchResualt = (ContactsSearchResualt) adapter.getDatas().get(position);
					if (Build.VERSION.SDK_INT >= 23) {
						Intent i = new Intent(getActivity(), PermissionsRequestActivity.class);
						i.putExtra("PERMISSIONS", PermissionUtil.PermissionsForPHONE);
						i.putExtra("REQUESTCODE", 5);
						getActivity().startActivityForResult(i, clickItem_PHONE_REQUESTCODE);
					} else {
						startCall(userContactsSearchResualt.getPhoneNum(), userContactsSearchResualt.getId(), userContactsSearchResualt.getName());
					}
				} else if (mListCall.getAdapter() instanceof EmCallAdapter){
					// History taps are refused while offline, and the user is prompted to log in
					// again.
					if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
						EmMainActivity.PromptToReLogin(getActivity());
						return;
					}
					// position indexes itemsdial directly because the history adapter wraps that
					// list.
					HashMap<String, Object> item = EmMainActivity.itemsdial.get(position);
					Integer type = (Integer) item.get("type");

					// Types 0 to 2 reopen the call screen for the stored number without checking
					// the default call mode; any other type is treated as a conference and opens
					// EmConferenceMainUI with its "guid".
					switch (type) {
						case 0:
						case 1:
						case 2:
							// 普通通话记录，回拨该号码
							String no = (String) item.get("no");
							Intent i = new Intent();
							Bundle b = new Bundle();
							b.putString("no", no);
							b.putString("type", "out");
							i.putExtras(b);
							i.setClass(getActivity(), EmCallOutActivity.class);
							startActivity(i);
							break;
						default:
							// 会议记录，打开会议界面
							String guid = (String) item.get("guid");
							final Intent intent = new Intent(this.getActivity(), EmConferenceMainUI.class);
							intent.putExtra("guid", guid);
							startActivity(intent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);

					}
				}
				break;
			}
		}

	}

	/**
	 * Index of the long-pressed row, saved so the menu callback can find it after the dialog
	 * closes.
	 */
	int dialindex;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean isLongClick = false;
		// Long presses act only on the history list; search results are not consumed, and the
		// method returns false.
		if(parent.getId() == R.id.listdial && !(mListCall.getAdapter() instanceof ContactsSearchListAdapter))
			if(mListCall.getAdapter() instanceof EmCallAdapter){
				// The row is looked up using the id argument cast to int rather than position.
				HashMap<String, Object> item = EmMainActivity.itemsdial.get((int) id);
				Integer type = (Integer) item.get("type");

				switch (type) {
					case 0:
					case 1:
					case 2: {

						String no = (String) item.get("no");
						dialindex = (int) id;

						String[] MenuItems = {getResources().getString(R.string.delete_conference_record)};
						CustomDialogFactory.showSelectMenuDialog(getActivity(), no, MenuItems,
								new CustomDialogFactory.BottomMenuClickListener() {
									@Override
									public void onItemClick(String item) {
										// Deletion removes the first itemsdialback entry whose
										// guid ends with the selected guid (a selected "abc" also
										// matches "xabc"), then the database row, then the
										// itemsdial row at dialindex.
										if (MenuItems[0].equals(item)) {
											String callName = (String) EmMainActivity.itemsdial.get(dialindex).get("guid");
											for (HashMap<String, Object> callItem : EmMainActivity.itemsdialback) {
												String tmpCallName = (String) callItem.get("guid");
												if (tmpCallName != null && tmpCallName.endsWith(callName)) {
													EmMainActivity.itemsdialback.remove(callItem);
													// Breaking right after remove stops the for-each
													// loop before its iterator could throw
													// ConcurrentModificationException.
													break;
												}
											}
											EmChatHistoryDbAdapter
													.getInstance().delCallItem(callName);
											EmMainActivity.itemsdial.remove(dialindex);
											listItemsDialAdapter.notifyDataSetChanged();

										}
									}

									@Override
									public void onCancleClick() {
									}
								}, 0);
						isLongClick = true;
						break;
					}
					// Type 4 rows list several numbers in "nos", separated by commas, and
					// getDescribe shortens them for the dialog title.
					case 4:{
						dialindex = (int) id;
						String no = (String) item.get("nos");
						no = EmCallAdapter.getDescribe(no.split(","));//号码较多，折叠显示
						String[] MenuItems = {getResources().getString(R.string.delete_conference_record)};
						CustomDialogFactory.showSelectMenuDialog(getActivity(),no,MenuItems, new CustomDialogFactory.BottomMenuClickListener() {
							@Override
							public void onItemClick(String item) {
								if (MenuItems[0].equals(item)) {
									String callName = (String) EmMainActivity.itemsdial.get(dialindex).get("guid");
									for (HashMap<String, Object> callItem:EmMainActivity.itemsdialback) {
										String tmpCallName = (String) callItem.get("guid");
										if (tmpCallName != null && tmpCallName.endsWith(callName)){
											EmMainActivity.itemsdialback.remove(callItem);
											break;
										}
									}
									EmMainActivity.itemsdial.remove(dialindex);
									// Conference records are removed through
									// EmMainActivity.delTelConferenceItemFromAll instead of
									// delCallItem.
									EmMainActivity.instance.delTelConferenceItemFromAll(callName);
									listItemsDialAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onCancleClick() {

							}
						}, 0);
						isLongClick = true;

					}
						break;
					// Other types show no menu and return false, so the long press is not
					// consumed.
					default:
						break;
				}
			}
		return isLongClick;
	}

	private SearchContactsTask searchContactsTask;

	/**
	 * Searches contacts in the background and swaps the results into the list; isFinish turns true
	 * only in onPostExecute, so a cancelled task keeps reporting false.
	 */
	private class SearchContactsTask extends
			AsyncTask<String, String, ArrayList<ContactsSearchResualt>> {

		private String searchTxt;

		private boolean isFinish = false;

		public boolean isFinish() {
			return isFinish;
		}

		@Override
		protected ArrayList<ContactsSearchResualt> doInBackground(
				String... params) {
			// The keyword is kept so onPostExecute can pass it to the adapter together with its
			// results.
			searchTxt = params[0];
			return beginSearch(params[0]);
		}

		@Override
		protected void onPostExecute(
				ArrayList<ContactsSearchResualt> searchResultList) {
			// An existing search adapter is updated in place; otherwise a new one replaces the
			// history adapter.
			if (mListCall.getAdapter() instanceof ContactsSearchListAdapter) {
				ContactsSearchListAdapter adapter = (ContactsSearchListAdapter) mListCall
						.getAdapter();
				adapter.setDatas(searchResultList);
				adapter.setSearchTxt(searchTxt);
				adapter.notifyDataSetChanged();
			} else {
				ContactsSearchListAdapter adapter = new ContactsSearchListAdapter(
						getActivity());
				adapter.setDatas(searchResultList);
				adapter.setSearchTxt(searchTxt);
				mListCall.setAdapter(adapter);
			}
			isFinish = true;
		}
	}

	// 开始查找
	private ArrayList<ContactsSearchResualt> beginSearch(String keyword) {
		ContactsSearchResualt csr = null;
		ArrayList<ContactsSearchResualt> searchResults = new ArrayList<ContactsSearchResualt>();
		if (keyword == null || keyword.trim().length() == 0) {
			return searchResults;
		}
		synchronized (mLock) {
			if (EmMainActivity.itemsunion != null) {
				for (HashMap<String, Object> phoneContact : EmMainActivity.itemsunion) {
					String mNum = (String) phoneContact.get("phone");
					// the contact's home or work number finds it too
					for (String key : new String[] { "num_home", "num_work" }) {
						String other = (String) phoneContact.get(key);
						if (other != null && other.contains(keyword) && (mNum == null || !mNum.contains(keyword))) {
							mNum = other;
						}
					}
					if (mNum != null && mNum.contains(keyword)) {
						csr = new ContactsSearchResualt();
						csr.setId((String) phoneContact.get("id"));
						csr.setName((String) phoneContact.get("name"));
						// Mobile contacts get the localized mobile_contact label as their
						// organisation, while directory entries use their department.
						csr.setOrg(EmApplication.mContext.getResources().getString(R.string.mobile_contact));
						csr.setPhoneNum(mNum);
						csr.setPhoto((Bitmap) phoneContact.get("photo"));
						// Duplicates are skipped using contains, which compares with
						// ContactsSearchResualt.equals.
						if (!searchResults.contains(csr)) {
							searchResults.add(csr);
						}
					}

				}
			}

			for (String key : EmMainActivity.mapFriend.keySet()) {
				List<PersonInfo> userInfos = EmMainActivity.mapFriend.get(key);
				if (userInfos.size() > 0) {
					for (PersonInfo userInfo : userInfos) {
						String mNum = userInfo.getMobile();
						// indexOf(keyword) == 0 means a prefix match: "138" finds "13812345678"
						// but not "01381234567".
						if (mNum != null && mNum.indexOf(keyword) == 0) {
							csr = new ContactsSearchResualt();
							csr.setId(userInfo.getJid());
							csr.setName(userInfo.getName());
							csr.setOrg(userInfo.getDepartment());
							csr.setPhoneNum(userInfo.getMobile());
							if (!searchResults.contains(csr)) {
								searchResults.add(csr);
							}
						}
					}
				}
			}
			// Roster entries are matched by mobile-number prefix in the same way, and null entries
			// are skipped.
			if (EmMainActivity.mapRoster != null) {
				for (String key : EmMainActivity.mapRoster.keySet()) {
					PersonInfo userInfo = EmMainActivity.mapRoster.get(key);
					if (userInfo != null) {
						String mNum = userInfo.getMobile();
						if (mNum != null && mNum.indexOf(keyword) == 0) {
							csr = new ContactsSearchResualt();
							csr.setId(userInfo.getJid());
							csr.setName(userInfo.getName());
							csr.setOrg(userInfo.getDepartment());
							csr.setPhoneNum(userInfo.getMobile());
							if (!searchResults.contains(csr)) {
								searchResults.add(csr);
							}
						}
					}
				}
			}
		}
		return searchResults;
	}

}
