/*
 * Runs a contact picker for conferences, groups and discussions, collecting the chosen people in
 * the static map conferencePersonMember while the user browses the organisation tree, personal
 * friends, phone contacts, the checked list and search results. The open_type extra decides what
 * confirming does. Conference modes check every number on a worker thread and then go to
 * EmConferenceMainUI. Modes 4 and 6 hand the chosen jids on, mode 5 creates a discussion through
 * EmDiscussManager and waits for handleInvite, and mode 7 returns its jids as the result. Public
 * static helpers (load2Father, loadChildNodesForConference, refreshLists) keep department
 * selection maps and adapters consistent. They depend on the static mHandler and adapters that
 * onCreate sets up and onDestroy clears.
 */
package com.em.mobile.comference;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDiscussListActivity;
import com.em.mobile.EmGroupCreatActivity;
import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.Node;
import com.em.mobile.comference.adapter.ConferenceCheckedAdapter;
import com.em.mobile.comference.adapter.EmBreadView;
import com.em.mobile.comference.adapter.EmDepartmentAdapter;
import com.em.mobile.comference.adapter.EmFriendAdapter;
import com.em.mobile.comference.adapter.EmMobileAdapter;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmDiscussImpInterface;
import com.em.mobile.interfaceimpl.modle.EmDiscussManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.AsynCallBack;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmSearchAdapter;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.util.NumberUtils;
import com.em.mobile.util.hz2py;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.EmSortListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The activity is its own listener for list clicks, tab changes, search text, sidebar letters and
 * discussion callbacks, so each handler below works out which view fired by comparing view or
 * adapter ids.
 */
public class EmConferenceChooseUI extends EmActivity implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		View.OnFocusChangeListener, TextWatcher, EmSortListView.OnTouchingLetterChangedListener, EmDiscussImpInterface {
	private static final String TAG = EmConferenceChooseUI.class
			.getSimpleName();

	/**
	 * The three list adapters are static so that static helpers such as refreshLists and the vCard
	 * callback can notify them; onDestroy sets them back to null, and every use checks for null
	 * first.
	 */
	public static EmFriendAdapter listItemgroupAdapter;
	public static EmDepartmentAdapter listItemallAdapter;
	public static EmMobileAdapter listItemunionAdapter;
	/**
	 * Spinner shown by the static callback call while a department subtree is being selected or
	 * cleared on a worker thread; it is created in initDialog.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Set in onCreate and init and cleared in onDestroy; sortCheckedListRunnable uses it as the
	 * adapter context and showmemberMax reads conference_type and resources through it, so both
	 * need a live screen.
	 */
	public static EmConferenceChooseUI instance;
	ViewGroup orgnizationListLL, friendListLL, checkedListLL, mobileListLL ;
	ListView orgnizationList, friendList, checkedList, mobileList, searchList;
	EmSortListView friendsortlist, checkedsortlist, mobilesortlist;
	private ViewGroup top;
	private TextView center;
	private TextView left;
	private TextView right;
	/**
	 * Same button as mRadioCheck, kept static so that loadConferenceSize can rewrite its label
	 * with the current selection count from any thread.
	 */
	private static RadioButton checked;
	private RadioGroup radioGroup;
	private RadioButton mRadioCheck, mRadioOrg, mRadioFriends, mRadioPhone;
	public EmVCardResultImpl impl = new EmVCardResultImpl();
	/**
	 * DEPARTMENT makes the back key walk up the breadcrumb before leaving; every other tab sets
	 * FRIEND, so back then finishes at once.
	 */
	private EmMainActivity.PAGEMODE ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
	EditText searchET;

	ListView lvMobile = null;
	SideBarFriend sbMobile = null;
	/**
	 * Replaced in initData by the list object held by EmMainActivity, so this screen and the main
	 * screen share the same rows instead of copies.
	 */
	private List<HashMap<String, Object>> itemsgroup = new ArrayList<HashMap<String, Object>>();
	/**
	 * Phone contact rows, also shared with EmMainActivity; beginSearch scans them for name,
	 * pinyin, initials and phone matches.
	 */
	private List<HashMap<String, Object>> itemsunion = new ArrayList<HashMap<String, Object>>();
	EmSearchAdapter listItemsearchAdapter;

	/**
	 * Department id, as a string, mapped to its name for every department whose whole subtree is
	 * selected; load2Father and loadChildNodesForConference keep it apart from the partial map.
	 */
	public static HashMap<String, String> conferenceDepartmentMember;
	/**
	 * Department id mapped to name for departments that are only partly selected; a department id
	 * should be in at most one of these two maps.
	 */
	public static HashMap<String, String> conferenceNotAllDepartmentMember;
	/**
	 * The two group maps are recreated in init and nulled in onDestroy; nothing else in this file
	 * reads them.
	 */
	public static HashMap<String, String> conferenceGroups;
	public static HashMap<String, String> conferenceNotAllGroup;
	/**
	 * The current selection; the key is the phone number while isChecknumber is true and the jid
	 * when it is false, so adding and removing must use the same key rule. It is a LinkedHashMap,
	 * so snapshots keep the order of selection.
	 */
	public static HashMap<String, ConferencePerson> conferencePersonMember;
	/**
	 * Filled by checkMobiles with people whose cleaned number passed validation, each holding the
	 * digits-only number.
	 */
	public static List<ConferencePerson> conferencePersonHasChecked;
	/**
	 * People whose number failed validation or duplicated a conference member; nextCallBack shows
	 * a warning when it is non-empty.
	 */
	public static List<ConferencePerson> notFitNumberRuleList;

	/** 点击确定按钮后校验号码时显示 **/
	static ProgressDialog check4ConferenceDialog;

	/**
	 * Used for both the group list and the discussion list; onActivityResult only refreshes the
	 * adapters, since those screens change the shared selection directly.
	 */
	public static final Integer REQUEST_GROUP_CODE = 0;

	/**
	 * Rebuilt on the main thread by sortCheckedListRunnable each time the checked tab is shown or
	 * the search bar is cancelled.
	 */
	public static ConferenceCheckedAdapter mAdapter;
	/**
	 * Snapshot of conferencePersonMember values taken on the main thread, so the worker that sorts
	 * it does not iterate the live map.
	 */
	public static ArrayList<ConferencePerson> conferencesChecked;
	/**
	 * Letter or "#" mapped to the list position where that section starts; the friend and phone
	 * maps come from EmMainActivity and the checked map is filled by initChekedSortList.
	 */
	public static ConcurrentHashMap<String, Integer> mapFriendIndex;
	public static ConcurrentHashMap<String, Integer> mapMobileFriendIndex;
	public static ConcurrentHashMap<String, Integer> mapCheckedIndex;

	public static final String MOBILE_SUFFIX = "@sms.mobile.example";
	/**
	 * 打开类型 0：邀请单个联系人，1：邀请群成员，2：邀请传入的人员，4:建立群 5:建立讨论组，
	 * 6:创建群时同时选择成员，7:创建讨论组时同时选择成员
	 */
	String conference_type = "";
	/**
	 * Guid of the discussion this screen is creating in mode 5; handleInvite ignores invitations
	 * whose guid differs, including every invitation while this is null.
	 */
	private String currentGuid = null;
	/**
	 * True for conference modes and false for modes 4 to 7; it decides whether people without a
	 * number can be chosen and whether the member map is keyed by number or jid.
	 */
	private static boolean isChecknumber = true;

	/**
	 * Confirm button; onClick sends its clicks to the conference-size check followed by
	 * checkMobilesAsyn.
	 */
	static View next;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		// The setup order matters: init creates the items list before initData hands it to the
		// department adapter, initData creates mHandler before loadConferenceSize posts to it, and
		// handEnter runs after the adapters exist so it can pass the mode to them.
		Log.d(TAG, " onCreate()");

		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.conference_choose_layout);
		instance = this;
		currentGuid = null;
		isChecknumber = true;
		// Registers for discussion callbacks so that handleInvite hears about the discussion
		// created in mode 5; onDestroy and mode 7 unregister.
		EmDiscussManager.getInstance().registerInterface(this);

		init();
		initDialog();
		initView();
		setListener();
		initData();
		// The friend and phone sidebar indexes are shared with EmMainActivity; only the checked
		// list index is owned here.
		mapFriendIndex = EmMainActivity.mapFriendIndex;
		mapMobileFriendIndex = EmMainActivity.mapMobileFriendIndex;
		mapCheckedIndex = new ConcurrentHashMap<String, Integer>();
		// All sidebars start hidden because the organisation tab, which has none, is shown first;
		// onCheckedChanged reveals the matching one.
		mobilesortlist.setVisibility(ViewGroup.GONE);
		friendsortlist.setVisibility(ViewGroup.GONE);
		checkedsortlist.setVisibility(ViewGroup.GONE);

		loadConferenceSize();
		handEnter();
		// A stored userType of "1" hides the organisation tab and selects the friends tab instead,
		// which fires onCheckedChanged and shows the friend list.
		String order = EmChatHistoryDbAdapter
				.getInstance()
				.getUserSettings(
						"userType",
						EmApplication.getInstance().getUserId_2(),
						"0");
		if(order.equals("1"))
		{
			//限制组织架构
			mRadioOrg.setVisibility(View.GONE);
			
			mRadioFriends.setBackgroundResource(R.drawable.radio_left_bg);
			findViewById(R.id.split1).setVisibility(View.GONE);
			mRadioFriends.setChecked(true);
		}
	}

	/**
	 * Reads the open mode and any people passed in, adds them to the selection and then switches
	 * the adapters to match the mode.
	 */
	private void handEnter() {
		currentGuid = null;

		// The int extra is turned into its decimal string, so a missing extra gives "-1", which
		// matches no branch and keeps conference behaviour with number checks on.
		conference_type = getIntent().getIntExtra("open_type", -1) + "";
		currentGuid = getIntent().getStringExtra("gid");
		if (conference_type != null) {
			if (listItemallAdapter != null) {
				listItemallAdapter.setConference_type(conference_type);
			}
			if (listItemgroupAdapter != null) {
				listItemgroupAdapter.setConference_type(conference_type);
			}
			if (listItemsearchAdapter != null) {
				listItemsearchAdapter.setConference_type(conference_type);
			}
			// Mode 0 preselects the single chat partner, keyed by phone number like the rest of
			// the conference modes; an unknown jid or a person with no number adds nothing.
			if (conference_type.equals("0")) {
				// 邀请个人联系人

				String chatjid = getIntent().getStringExtra("jid");
				// 被邀请参加会议的人
				PersonInfo personInfo = EmMainActivity.getPerson(chatjid);
				// The mobile number wins over the telephone number; the telephone is used only
				// when the mobile is null.
				if (personInfo != null) {
					ConferencePerson person = new ConferencePerson();
					person.setJid(chatjid);
					person.setName(personInfo.getName());

					// 手机优先
					String number = personInfo.getMobile() != null ? personInfo
							.getMobile() : personInfo.getTelephone();

					person.setPhoneNumber(number);
					person.setType(0);
					if (person.getPhoneNumber() != null) {
						conferencePersonMember.put(person.getPhoneNumber(),
								person);
					}
				}
			} else if (conference_type.equals("1")) {

				// Type 1 copies the member map filled in by the group member screen, with whatever
				// keys that screen used, and empties it so that a later pick brings only its own.
				HashMap dataMap = EmGroupMemberActivity.data;

				// The raw casts let the map filled by the group member screen be copied in
				// whatever key scheme that screen used.
				for (String key : (Set<String>) dataMap.keySet()) {
					((HashMap) conferencePersonMember).put(key, dataMap.get(key));
				}
				dataMap.clear();
				loadConferenceSize();
			} else if (conference_type.equals("2")) {
				// 邀请固定传递过来的人员

				ConferencePerson person = (ConferencePerson) getIntent()
						.getSerializableExtra("conference_person");
				// The passed-in person is added only when it has a phone number, since conference
				// modes key by number.
				if (person.getPhoneNumber() != null) {
					conferencePersonMember.put(person.getPhoneNumber(), person);
				}
			}
			// Adapters redraw so that the preselected people show as checked.
			refreshLists();
			// Group and discussion modes switch number checks off on each adapter and in the
			// static flag; from here on people are keyed by jid, and a person with no number is
			// still added.
			if (conference_type.equals("4") || conference_type.equals("6")
					|| conference_type.equals("7")
					|| conference_type.equals("5")) {
				// 不校验手机号码
				if (listItemallAdapter != null) {
					listItemallAdapter.setChecknumber(false);
				}
				if (listItemsearchAdapter != null) {
					listItemsearchAdapter.setChecknumber(false);
				}
				if (listItemgroupAdapter != null) {
					listItemgroupAdapter.setChecknumber(false);
				}
				isChecknumber = false;
				// Preselected members for group or discussion creation come as a jid list; jids
				// not known to EmMainActivity.getPerson are skipped.
				Bundle extras = getIntent().getExtras();
				if (extras != null) {// 传入的成员JID
					ArrayList<String> jids = extras.getStringArrayList("jids");
					if (jids != null && !jids.equals("")) {
						for (String jid : jids) {
							PersonInfo personInfo = EmMainActivity
									.getPerson(jid);
							if (personInfo != null) {
								ConferencePerson person = new ConferencePerson();
								person.setJid(jid);
								person.setName(personInfo.getName());
								String number = personInfo.getMobile() != null ? personInfo
										.getMobile() : personInfo
										.getTelephone();
								person.setPhoneNumber(number);
								person.setType(0);
								conferencePersonMember.put(person.getJid(),
										person);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * conferencePersonMember is reused when it already exists, so entries put there before this
	 * screen opens are kept; all the other selection containers are always recreated empty.
	 */
	private void init() {

		items = new ArrayList<HashMap<String, Object>>();

		if (conferencePersonMember == null) {
			conferencePersonMember = new LinkedHashMap<String, ConferencePerson>();
		}

		conferenceDepartmentMember = new HashMap<String, String>();
		conferenceNotAllDepartmentMember = new HashMap<String, String>();
		conferenceGroups = new HashMap<String, String>();
		conferenceNotAllGroup = new HashMap<String, String>();
		conferencePersonHasChecked = new ArrayList<ConferencePerson>();
		instance = this;
	}

	/**
	 * Two dialogs with separate owners: progressDialog is driven by the static call during subtree
	 * selection, check4ConferenceDialog by nextCallBack during number checks.
	 */
	private void initDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.loadingconferencemember);
		progressDialog.setMessage(this.getResources().getString(
				R.string.loading));

		check4ConferenceDialog = new ProgressDialog(this);
		check4ConferenceDialog.setProgress(0);
		check4ConferenceDialog.setTitle(R.string.check_phone_number);
		check4ConferenceDialog.setMessage(this.getResources().getString(
				R.string.please_waitting));

	}

	/**
	 * Binds views and hides tabs by mode: the phone tab appears only for open mode 1, and in other
	 * modes the friends tab is also hidden when the user parameters say group-add-friend is
	 * "false".
	 */
	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.rg_contact);
		mRadioOrg = (RadioButton) findViewById(R.id.rb_org);
		mRadioFriends = (RadioButton) findViewById(R.id.rb_friend);
		mRadioCheck = (RadioButton) findViewById(R.id.checked);
		mRadioPhone = (RadioButton) findViewById(R.id.rb_mobile);
		// The default here is 0, while handEnter uses -1; both differ from 1, so a missing extra
		// hides the phone tab.
		if (this.getIntent().getIntExtra("open_type", 0) != 1) {
			mRadioPhone.setVisibility(View.GONE);
			findViewById(R.id.split_mobile).setVisibility(View.GONE);
			if (EmMainActivity.mUserPara != null &&
				"false".equals(EmMainActivity.mUserPara.getmGroupAddFriend())) {
				mRadioFriends.setVisibility(View.GONE);
			}
		}		

		orgnizationListLL = (ViewGroup) findViewById(R.id.listallLayout);
		friendListLL = (ViewGroup) findViewById(R.id.listfriendLayout);
		mobileListLL = (ViewGroup) findViewById(R.id.listunionLayout);

		orgnizationList = (ListView) findViewById(R.id.listall);
		friendList = (ListView) findViewById(R.id.listfriend);
		mobileList = (ListView) findViewById(R.id.listunion);
		friendsortlist = (EmSortListView) findViewById(R.id.friendsortlist);
		mobilesortlist = (EmSortListView) findViewById(R.id.mobilesortlist);
		checkedsortlist = (EmSortListView) findViewById(R.id.checkedsortlist);
		checkedListLL = (ViewGroup) findViewById(R.id.listcheckedll);

		checkedList = (ListView) findViewById(R.id.listchecked);
		searchList = (ListView) findViewById(R.id.listsearch);
		searchET = (EditText) findViewById(R.id.editsearch);

		findViewById(R.id.friendsortlist);
		next = findViewById(R.id.next);

		top = (ViewGroup) findViewById(R.id.top);
		center = (TextView) top.findViewById(R.id.center);
		left = (TextView) findViewById(R.id.left);
		right = (TextView) top.findViewById(R.id.right);

		// Refers to the same view as mRadioCheck; the static copy is the one loadConferenceSize
		// updates.
		checked = (RadioButton) radioGroup.findViewById(R.id.checked);
		
		// Both search bars start hidden; list clicks at position 0 or the union row show them
		// again.
		RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
		
		mTopSearch.setVisibility(View.GONE);
		LinearLayout mLinearSearch = (LinearLayout) findViewById(R.id.layoutsearch);
		mLinearSearch.setVisibility(View.GONE);
	}

	/**
	 * mDeleteView is bound here, and onTextChanged uses it, so listeners must be set before any
	 * text reaches the search box.
	 */
	private void setListener() {
		orgnizationList.setOnItemClickListener(this);
		friendList.setOnItemClickListener(this);
		mobileList.setOnItemClickListener(this);
		radioGroup.setOnCheckedChangeListener(this);
		next.setOnClickListener(this);

		friendsortlist.setOnTouchingLetterChangedListener(this);

		mobilesortlist.setOnTouchingLetterChangedListener(this);
		checkedsortlist.setOnTouchingLetterChangedListener(this);
		searchET.addTextChangedListener(this);
		findViewById(R.id.btncancel).setOnClickListener(this);
		left.setOnClickListener(this);
		right.setOnClickListener(this);

		mDeleteView = findViewById(R.id.ib_search_del);
		mDeleteView.setOnClickListener(this);
	}

	private void initData() {
		center.setText(this.getResources().getString(R.string.choose_contact));
		// The static mHandler is created here and bound to the main thread; loadConferenceSize,
		// call, nextCallBack and the vCard callback all post through it.
		mHandler = new Handler();

		// The department adapter gets the static items list, which setCurrentNode clears and
		// refills in place, so the adapter never needs to be replaced.
		listItemallAdapter = new EmDepartmentAdapter(this, items);
		orgnizationList.setAdapter(listItemallAdapter);

		itemsgroup = EmMainActivity.itemsgroup;// 获取个人联系人
		listItemgroupAdapter = new EmFriendAdapter(this, itemsgroup);
		friendList.setAdapter(listItemgroupAdapter);

		itemsunion = EmMainActivity.itemsunion;// 获取手机联系人
		TextView emptyTV = (TextView) findViewById(R.id.nonemobilecontact);
		mobileList.setEmptyView(emptyTV);
		listItemunionAdapter = new EmMobileAdapter(this, itemsunion);
		mobileList.setAdapter(listItemunionAdapter);

		listItemsearchAdapter = new EmSearchAdapter(this, itemssearch, true);
		searchList.setAdapter(listItemsearchAdapter);
		// isChecknumber is still true at this point, because handEnter runs later and switches the
		// adapters off itself for group and discussion modes.
		if (listItemallAdapter != null) {
			listItemallAdapter.setChecknumber(isChecknumber);
		}
		if (listItemsearchAdapter != null) {
			listItemsearchAdapter.setChecknumber(isChecknumber);
		}
		if (listItemgroupAdapter != null) {
			listItemgroupAdapter.setChecknumber(isChecknumber);
		}
		checkedList.setAdapter(null);
		// Resets the shared breadcrumb path and its flags so that the organisation tree starts at
		// the root.
		if (EmBreadView.namelist == null) {
			EmBreadView.namelist = new ArrayList<EmMainActivity.NODE>();
		} else {
			EmBreadView.namelist.clear();
		}
		EmBreadView.bRefresh = true;
		EmBreadView.clearclickitems = true;
		EmBreadView.bToLeft = true;
		EmBreadView.bToRight = true;
		// Passing null shows the root of the organisation tree.
		setCurrentNode((EmMainActivity.NODE) null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Conference modes refuse more than 200 selected people, for example 201, with a toast;
		// modes 4 to 7 go on to the number check without this limit.
		case R.id.next:
			if (conferencePersonMember.size() > 200) {
				// 建群和讨论组不限制人数
				if (conference_type != null && !conference_type.equals("4")
						&& !conference_type.equals("5")
						&& !conference_type.equals("6")
						&& !conference_type.equals("7")) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.conference_exceed),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			checkMobilesAsyn();

			break;

		// Closes the search UI, empties the query and hides the keyboard; if the checked list is
		// already built, it re-sorts the current selection so that picks made during the search
		// appear.
		case R.id.btncancel:
			LinearLayout layout_search = (LinearLayout) findViewById(R.id.layoutsearch);
			layout_search.setVisibility(View.GONE);

			RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
			mTopSearch.setVisibility(View.GONE);
			searchET = (EditText) findViewById(R.id.editsearch);
			searchET.setText("");
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
			searchET.setInputType(InputType.TYPE_CLASS_TEXT);
			if (mAdapter != null
					&& conferencePersonMember.size() > 0) {
				ConferencePerson[] s = conferencePersonMember.values().toArray(
						new ConferencePerson[conferencePersonMember.size()]);
				ArrayList<ConferencePerson> checkedList = new ArrayList<ConferencePerson>();
				for (ConferencePerson item : s) {
					checkedList.add(item);
				}
				conferencesChecked = checkedList;
				new Thread(sortCheckedListRunnable).start();
				mAdapter.notifyDataSetChanged();
			}

			break;
		// Leaving with a non-empty selection asks for confirmation first, because finishing drops
		// the picks.
		case R.id.left:
			if (conferencePersonMember.size() > 0) {
				showifBack();
			} else {
				finish();
				overridePendingTransition(R.anim.stop, R.anim.exit);
			}
			break;
		// Confirm from the title bar; an empty selection does nothing.
		case R.id.right:
			if (conferencePersonMember == null
					|| conferencePersonMember.size() == 0) {
				return;
			}

			// People already in a running conference count toward the limit too: for example, 150
			// picked plus 60 in EmConferenceMainUI.list gives 210, which is over 200 and blocked
			// outside modes 4 to 7.
			int size = 0;
			if (EmConferenceMainUI.instance != null) {
				if (EmConferenceMainUI.list != null) {
					size = EmConferenceMainUI.list.size();
				}
			}
			if (conferencePersonMember.size() + size > 200) {
				// 建群和讨论组不限制人数
				if (conference_type != null && !conference_type.equals("4")
						&& !conference_type.equals("5")
						&& !conference_type.equals("6")
						&& !conference_type.equals("7")) {
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.conference_exceed),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			ArrayList<String> memberChecked = new ArrayList<String>();
			// 建立群非同时
			if (conference_type != null
					&& conference_type.equals("4")) {
				// Mode 4 passes every chosen jid, in selection order, to the group creation screen
				// and closes this one.
				if (conferencePersonMember.size() > 0) {
					for (Map.Entry<String, ConferencePerson> e : conferencePersonMember
							.entrySet()) {
						memberChecked.add(e.getValue().getJid());
					}
				}
				Intent intent = new Intent();
				intent.setClass(this, EmGroupCreatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("jids", memberChecked);
				intent.putExtras(bundle);
				startActivity(intent);
				// 屏幕切换动画
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
				EmConferenceChooseUI.this.finish();
				return;
			}

			// 建立群同时
			if (conference_type != null
					&& conference_type.equals("6")) {
				// Mode 6 was opened for a result, so the jids go back through setResult instead of
				// starting a new screen.
				if (conferencePersonMember.size() > 0) {
					for (Map.Entry<String, ConferencePerson> e : conferencePersonMember
							.entrySet()) {
						memberChecked.add(e.getValue().getJid());
					}
				}

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("jids", memberChecked);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

				EmConferenceChooseUI.this.finish();

				return;
			}

			// Mode 5 creates a discussion: it needs a network, swaps the button for a spinner, and
			// the actual invite runs on a background executor.
			if(conference_type != null && conference_type.equals("5"))
			{
				//建立讨论组
				if(!NetworkChecker.isNetworkConnected(this))
				{
					showToast(R.string.netcannotuse);
					return;
				}
				findViewById(R.id.title_right_loading).setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
				
				ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(new Runnable() {
					@Override
					public void run() {
						
						// A fresh lowercase UUID names the new discussion, and the creator's own
						// jid is added after the chosen members.
						String guid = UUID.randomUUID().toString().toLowerCase();
						if(conferencePersonMember.size() > 0)
						{
							for (Map.Entry<String, ConferencePerson> e : conferencePersonMember.entrySet()) {
								String jid = e.getValue().getJid();
								memberChecked.add(jid);
							}
						}
						
						String ownerJid = EmApplication.getInstance().getUserId_2();
						memberChecked.add(ownerJid);
						
						// currentGuid is set before the invite is sent so that a handleInvite
						// arriving for this guid is recognised.
						currentGuid = guid;
						boolean sucess = EmDiscussManager.getInstance().inviteDiscussMember(guid,"", memberChecked);
						// Only a failed send restores the button here; after success, navigation
						// is left to handleInvite.
						if (!sucess) 
						{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									findViewById(R.id.title_right_loading).setVisibility(View.GONE);
									view.setVisibility(View.VISIBLE);
								}
							});
							
						}
					}
				});
				
				return;
			}
			
			if (conference_type != null
					&& conference_type.equals("7")) {
				// Mode 7 collects the jids on a background thread, then returns them through
				// setResult on the UI thread and unregisters the discussion callback before
				// finishing.
				findViewById(R.id.title_right_loading).setVisibility(View.VISIBLE);
				view.setVisibility(View.GONE);
				
				if(conferencePersonMember.size() > 0)
				{
					ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							for (Map.Entry<String, ConferencePerson> e : conferencePersonMember.entrySet()) {
								String jid = e.getValue().getJid();
								memberChecked.add(jid);
							}
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putStringArrayList("jids", memberChecked);
									intent.putExtras(bundle);
									setResult(RESULT_OK, intent);
									EmDiscussManager.getInstance().removeInterface(EmConferenceChooseUI.this);
									EmConferenceChooseUI.this.finish();
								}
							});
						}
					});
				}
				return;
				
			}
			
			
			// The remaining conference modes validate numbers on a worker thread; nextCallBack
			// then decides the next screen.
			checkMobilesAsyn();

			break;
		// Clearing the text fires onTextChanged, which hides this button and empties the search
		// results.
		case R.id.ib_search_del:

			EditText edittextsearch = (EditText) findViewById(R.id.editsearch);
			edittextsearch.setText("");

			break;
		}
	}

	/**
	 * Callbacks for checkMobilesAsyn, invoked from the worker thread, so each one posts its UI
	 * work to mHandler.
	 */
	public AsynCallBack nextCallBack = new AsynCallBack() {

		@Override
		public void onPreExecute(String e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The dialog is shown and the confirm button disabled, which keeps a second
					// tap from starting another check while one is running.
					check4ConferenceDialog.show();
					right.setEnabled(false);
				}
			});

		}

		@Override
		public void onPostExecute(String e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (check4ConferenceDialog != null
							&& check4ConferenceDialog.isShowing()) {
						check4ConferenceDialog.cancel();
					}
					// Any rejected person leads to the warning dialog, whose confirm follows the
					// same route as the else branch.
					if (notFitNumberRuleList != null
							&& notFitNumberRuleList.size() > 0) {
						showIfNext(notFitNumberRuleList);
					} else {
						// The value 2 is handed to EmConferenceMainUI before returning to it; if
						// that screen is not running, it is started.
						EmConferenceMainUI.enterRefrshConferece = 2;
						if (EmConferenceMainUI.isStart) {
							EmConferenceChooseUI.this.finish();
							overridePendingTransition(R.anim.stop, R.anim.exit);
						} else {
							EmConferenceChooseUI.this.finish();
							Intent intent = new Intent(
									getApplicationContext(),
									EmConferenceMainUI.class);
							 startActivity(intent);
							overridePendingTransition(R.anim.stop, R.anim.exit);
						}

					}
				}
			});

		}

	};

	/**
	 * Runs pre-callback, checkMobiles and post-callback in that order on one new thread, so the
	 * dialog is up for the whole check.
	 */
	private void checkMobilesAsyn() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				nextCallBack.onPreExecute(null);
				checkMobiles();
				nextCallBack.onPostExecute(null);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Sorts every selected person into passing or failing lists; it holds the member map's lock so
	 * that other synchronized users cannot change it mid-walk.
	 */
	private void checkMobiles() {
		// 把手机号码验证规则，做一下处理
		synchronized (conferencePersonMember) {
			Iterator<Map.Entry<String, ConferencePerson>> it = conferencePersonMember
					.entrySet().iterator();
			// The failure list is created on first use and cleared on each run, so it only
			// reflects the latest check.
			if (notFitNumberRuleList == null) {
				notFitNumberRuleList = new ArrayList<ConferencePerson>();
			}
			notFitNumberRuleList.clear();
			while (it.hasNext()) {
				ConferencePerson person = it.next().getValue();

				// A missing number becomes "", which then fails validation and lands in the
				// failure list.
				String num = person.getPhoneNumber();
				if(num==null)
				{
					num="";
				}
				// A leading "+86" is dropped only when it is the very first text; digits-only
				// cleanup comes afterwards.
				if (num.indexOf("+86") == 0) {
					num = num.substring(3, num.length());
				}

				
				// The current user is skipped, and ends in neither list, but only when both their
				// jid and the person's jid are non-empty and equal.
				String selfJid = EmApplication.getInstance().getUserId_2();
				if (TextUtils.isEmpty(selfJid)
						|| TextUtils.isEmpty(person.getJid())) {
				} else if (selfJid.equals(person.getJid())) {
					continue;
				}

				// Example: "+86 138-0000-0000" loses the prefix, then every non-digit, leaving
				// "13800000000" for validation.
				num = num.replaceAll("[^0-9]", "");

				// A number passes only if NumberUtils accepts it as a mobile number and
				// checkRepeat finds no clash with the conference.
				boolean notQuality = NumberUtils.isMobileNO(num)
						&& checkRepeat(num);

				if (notQuality) {
					// 去除号码中的特殊符号
					person.setPhoneNumber(num);
					// The cleaned number is written back into the person, so the map value now
					// holds digits only while its key stays the old text.
					conferencePersonHasChecked.add(person);
				} else {
					// 把不符合规则的人员加到另一个集合
					notFitNumberRuleList.add(person);
				}
			}
		}
	}

	/**
	 * 检查手机号不在会议成员中，也不是主持人的号码
	 * 
	 * @param mobile
	 * @return true 表示号码未重复
	 */
	private boolean checkRepeat(String mobile) {
		// Compares by exact string equality, so both sides must already be in the same cleaned
		// form for a match.
		List<ConferencePerson> members = EmConferenceMainUI.list;
		if (members != null) {
			for (ConferencePerson p : members) {
				if (mobile.equals(p.getPhoneNumber())) {
					return false;
				}
			}
		} else {
			// With no conference member list, only the host's number from
			// ConferenceUtils.initCompere is checked.
			ConferencePerson compere = ConferenceUtils.initCompere();
			if (compere != null) {
				if (mobile.equals(compere.getPhoneNumber())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Shows exactly one of the four panels; the sidebar of the shown panel is brought to the front
	 * so it is drawn above the list.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_org) {
			Log.d(TAG, "ipage = PAGEMODE.DEPARTMENT");
			ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
			orgnizationListLL.setVisibility(LinearLayout.VISIBLE);
			friendListLL.setVisibility(LinearLayout.GONE);
			mobileListLL.setVisibility(LinearLayout.GONE);
			checkedListLL.setVisibility(LinearLayout.GONE);
			mobilesortlist.setVisibility(ViewGroup.GONE);
			friendsortlist.setVisibility(ViewGroup.GONE);
			checkedsortlist.setVisibility(ViewGroup.GONE);
		} else if (checkedId == R.id.rb_friend) {
			// The friend tab sets FRIEND, so back no longer walks the department breadcrumb.
			ipage = EmMainActivity.PAGEMODE.FRIEND;
			orgnizationListLL.setVisibility(LinearLayout.GONE);
			friendListLL.setVisibility(LinearLayout.VISIBLE);
			mobileListLL.setVisibility(LinearLayout.GONE);
			checkedListLL.setVisibility(LinearLayout.GONE);
			mobilesortlist.setVisibility(ViewGroup.GONE);
			friendsortlist.setVisibility(ViewGroup.VISIBLE);
			checkedsortlist.setVisibility(ViewGroup.GONE);
			friendsortlist.bringToFront();

		} else if (checkedId == R.id.rb_mobile) {
			// The phone contact tab uses FRIEND as well; ipage only tells the department tab apart
			// from the rest.
			ipage = EmMainActivity.PAGEMODE.FRIEND;

			orgnizationListLL.setVisibility(LinearLayout.GONE);
			friendListLL.setVisibility(LinearLayout.GONE);
			mobileListLL.setVisibility(LinearLayout.VISIBLE);

			checkedListLL.setVisibility(LinearLayout.GONE);
			mobilesortlist.setVisibility(ViewGroup.VISIBLE);
			friendsortlist.setVisibility(ViewGroup.GONE);
			checkedsortlist.setVisibility(ViewGroup.GONE);
			mobilesortlist.bringToFront();
		} else {
			orgnizationListLL.setVisibility(LinearLayout.GONE);
			friendListLL.setVisibility(LinearLayout.GONE);
			mobileListLL.setVisibility(LinearLayout.GONE);
			checkedListLL.setVisibility(LinearLayout.VISIBLE);
			// The checked tab snapshots the selection, installs a click handler and sorts on a
			// worker thread; the adapter is swapped in later on the main thread.
			ipage = EmMainActivity.PAGEMODE.FRIEND;
			mobilesortlist.setVisibility(ViewGroup.GONE);
			friendsortlist.setVisibility(ViewGroup.GONE);
			checkedsortlist.setVisibility(ViewGroup.VISIBLE);
			checkedsortlist.bringToFront();

			ConferencePerson[] s = conferencePersonMember.values().toArray(
					new ConferencePerson[conferencePersonMember.size()]);
			ArrayList<ConferencePerson> checkedList = new ArrayList<ConferencePerson>();
			for (ConferencePerson item : s) {
				checkedList.add(item);
			}
			conferencesChecked = checkedList;
			System.gc();
			this.checkedList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> pParent,
								View pView, int pPosition, long pId) {
							// Row 0 is the header row that initChekedSortList puts first; it opens
							// the search bar, and the keyboard is toggled 500 ms later, once the
							// box has focus.
							if (pPosition == 0) {
								LinearLayout layout_search = (LinearLayout) findViewById(R.id.layoutsearch);
								layout_search.setVisibility(View.VISIBLE);

								RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
								mTopSearch.setVisibility(View.VISIBLE);

								EditText edittextsearch = (EditText) findViewById(R.id.editsearch);
								edittextsearch.requestFocus();
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
										inputManager.toggleSoftInput(0,
												InputMethodManager.HIDE_NOT_ALWAYS);
									}
								}, 500);

								itemssearch.clear();
							} else {
								// Other rows forward the tap to the row's attend control, whose
								// handler changes the selection.
								pView.findViewById(R.id.attend).performClick();
							}

						}
					});
			new Thread(sortCheckedListRunnable).start();
		}
	}

	@Override
	public void onFocusChange(View pV, boolean pHasFocus) {
		// Swaps the search hint through the view tag: on gaining focus the hint is saved in the
		// tag and cleared; on losing focus with empty text the saved hint comes back, so the gain
		// path must run first.
		EditText editText = (EditText) pV;
		EditText search = (EditText) findViewById(R.id.editsearch);
		if (!pHasFocus && pV.equals(search)
				&& TextUtils.isEmpty(search.getText().toString().trim())) {
			search.setHint(search.getTag().toString());
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} else {
			editText.setTag(editText.getHint().toString());
			editText.setHint("");
			String content = editText.getText().toString();
			int index = editText.getSelectionStart();

			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

			// An empty box gets a single space at the cursor; a space-only query trims to "" in
			// onTextChanged.
			if (content == null || content.equals("")) {
				// 内容为空时插入一个空格
				editText.getText().insert(index, " ");

			}

		}
	}

	@Override
	public void afterTextChanged(Editable pS) {

	}

	@Override
	public void beforeTextChanged(CharSequence pS, int pStart, int pCount,
			int pAfter) {

	}

	@Override
	public void onTextChanged(CharSequence pS, int pStart, int pBefore,
			int pCount) {
		// Any text, even spaces, starts a search; the query is trimmed and lowercased, so a
		// space-only query becomes "" and matches every entry in both sources.
		if (pS.toString().length() > 0) {
			mDeleteView.setVisibility(View.VISIBLE);

			beginSearch(pS.toString().trim().toLowerCase());

		} else {
			mDeleteView.setVisibility(View.GONE);
			itemssearch.clear();
			listItemsearchAdapter.notifyDataSetChanged();
		}
	}

	void beginSearch(String pQueryString) {
		// Rebuilds itemssearch from scratch on each keystroke: roster people first, then phone
		// contacts, all as type 8 rows.
		itemssearch.clear();
		PersonInfo personInfo;
		// The roster walk holds the roster map's lock, which loadChildNodesForConference also
		// takes while it adds people.
		synchronized (EmMainActivity.mapRoster) {
			if (EmMainActivity.mapRoster == null) {
				return;
			}

			for (String key : EmMainActivity.mapRoster.keySet()) {
				// Only the text before the first "#" in a roster key is compared; that part is
				// lowercased, while name, pinyin and initials are compared exactly as stored.
				String namejid = key.split("#")[0];
				personInfo = EmMainActivity.mapRoster.get(key);
				// A mobile number matches only as a prefix and only for queries of 3 or more
				// characters; for example, "138" matches "13800000000" but "000" does not.
				if (personInfo != null
						&& ((namejid != null && (namejid.toLowerCase()
								.contains(pQueryString)))
								|| (personInfo.getName() != null && (personInfo
										.getName().contains(pQueryString)))
								|| (personInfo.getPinYin() != null && (personInfo
										.getPinYin().contains(pQueryString)))
								|| (personInfo.getHeaderPinYin() != null && (personInfo
										.getHeaderPinYin()
										.contains(pQueryString))) || (pQueryString
								.length() >= 3 && personInfo.getMobile() != null && personInfo
								.getMobile().indexOf(pQueryString) == 0))) {
					// The row carries name, jid, department (empty when unknown) and the mobile
					// number, or the telephone number when there is no mobile.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", 8);
					map.put("personname", personInfo.getName());
					map.put("personjid", personInfo.getJid());
					if (personInfo.getDepartment() == null) {
						map.put("deparmentname", "");
					} else {
						map.put("deparmentname", personInfo.getDepartment());
					}
					map.put(
							"number",
							personInfo.getMobile() != null ? personInfo
									.getMobile() : personInfo.getTelephone());

					itemssearch.add(map);
				}

			}
			// Phone contacts match on name, full pinyin or initials, or, for 3 or more characters,
			// on a phone substring anywhere in the number.
			for (HashMap<String, Object> item : itemsunion) {

				// 姓名
				String name = (String) item.get("name");
				// id
				String id = (String) item.get("id");
				// 联系方式
				String phone = (String) item.get("phone");

				// 拼音
				String pinyin = (String) item.get("headpinyin");
				String quanPinyin = (String) item.get("pinyin");
				// 头像
				Bitmap pic = (Bitmap) item.get("photo");
				if ((name != null && (name.contains(pQueryString)))
						|| (quanPinyin != null && (quanPinyin
								.contains(pQueryString)))
						|| (pinyin != null && (pinyin.contains(pQueryString)))
						|| (pQueryString.length() >= 3 && phone != null && phone
								.contains(pQueryString))) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("type", 8);
					map.put("personname", name);
					// A null jid marks a phone contact; the search click handler then opens the
					// mobile card by the contact id instead.
					map.put("personjid", null);
					map.put("id", id);
					map.put("deparmentname", "手机联系人");
					map.put("number", phone);
					map.put("photo", pic);
					itemssearch.add(map);
				}

			}
		}
		// Only at the end is the adapter told, so the list redraws once per query.
		listItemsearchAdapter.notifyDataSetChanged();

	}

	/**
	 * Writes the node's child ids and its person jids into "|"-separated strings; for example,
	 * children 3 then 5 give "3|5", and a node with no children gets "".
	 */
	private static void loadNodeChild(Node info) {

		StringBuffer buffer = new StringBuffer();

		StringBuffer jeBuffer = new StringBuffer();

		Node node = info.child;
		while (node != null) {
			if (buffer.length() == 0) {
				buffer.append(node.id);

			} else {
				buffer.append("|" + node.id);
			}
			node = node.brother;
		}
		info.ids = buffer.toString();

		for (String jid : info.personlist) {
			if (jeBuffer.length() == 0) {
				jeBuffer.append(jid);
			} else {
				jeBuffer.append("|" + jid);
			}
		}
		info.jids = jeBuffer.toString();
	}

	/**
	 * Counts the direct children by following the brother chain from the first child.
	 */
	private static int test(Node node) {
		int counter = 0;
		Node info = node.child;
		while (info != null) {

			counter++;
			info = info.brother;

		}

		return counter;
	}
	


	/**
	 * Binder callback for vCard results: it copies the card into the cached PersonInfo, redraws
	 * the lists on the main thread and then unregisters itself for that jid.
	 */
	public class EmVCardResultImpl extends EmVCardInterface.Stub {
		EmVCardResultImpl() {

		}

		/**
		 * The jid must already be in EmMainActivity.mapRoster, because the cached entry is read
		 * without a null check; a missing vCard object is created and attached first.
		 */
		@Override
		public void HandleVCardInfo(EmVCard emVCard, String resource) {
			String jid = emVCard.userid;
			String name = emVCard.name;
			String email = emVCard.email;
			String unit = emVCard.unit;
			String desc = emVCard.desc;
			String voice = emVCard.voice;
			String cell = emVCard.cell;
			String title = emVCard.title;
			String pic_ver = emVCard.pic_ver;
			PersonInfo info = EmMainActivity.mapRoster.get(jid);
			PersonInfo.EMVCARD myCard = info.getVCard();
			if (myCard == null) {
				myCard = new PersonInfo.EMVCARD();
				info.setVCard(myCard);
			}
			myCard.name = name;
			myCard.email = email;
			myCard.unit = unit;
			myCard.desc = desc;
			myCard.voice = voice;
			myCard.cell = cell;
			myCard.title = title;
			myCard.pic_ver = pic_ver;
			// The callback arrives on a binder thread, so adapter refreshes are posted to the main
			// thread handler.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (listItemallAdapter != null) {
						listItemallAdapter.notifyDataSetChanged();
					}
					if (listItemgroupAdapter != null) {
						listItemgroupAdapter.notifyDataSetChanged();
					}
					if (listItemunionAdapter != null) {
						listItemunionAdapter.notifyDataSetChanged();
					}
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			// Unregistering means each request gets at most one delivery; a RemoteException while
			// doing so is ignored.
			try {
				EmNetManager.getInstance().removeVCardInterface(this, jid);
			} catch (RemoteException e) {

			}
		}
	}

	/**
	 * Builds the sectioned checked list off the main thread, then creates the adapter on the main
	 * thread, because views may only be touched there.
	 */
	Runnable sortCheckedListRunnable = new Runnable() {

		@Override
		public void run() {
			final ArrayList<SortItem> d = initChekedSortList();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// A new adapter is made each time instead of updating data, so mAdapter always
					// matches the latest snapshot in conferencesChecked.
					mAdapter = new ConferenceCheckedAdapter(instance, null, d);
					checkedList.setAdapter(mAdapter);
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		// Clearing instance first stops static helpers that check it from reaching this destroyed
		// screen.
		instance = null;
		super.onDestroy();
		// The letter overlay views were added through the window manager, so they are removed
		// explicitly before the screen goes away.
		if (tvFriendDialog != null) {
			mWindowManager.removeView(tvFriendDialog);
		}

		if (tvMobileDialog != null) {
			mWindowManager.removeView(tvMobileDialog);
		}

		// All static selection state is dropped, so the next opening starts with a new member map
		// created by init.
		listItemallAdapter = null;
		listItemgroupAdapter = null;
		listItemunionAdapter = null;
		conferencePersonMember = null;
		conferenceDepartmentMember = null;
		conferenceNotAllDepartmentMember = null;
		conferenceGroups = null;
		conferenceNotAllGroup = null;
		conferencePersonHasChecked = null;
		notFitNumberRuleList = null;
		EmDiscussManager.getInstance().removeInterface(this);
		System.gc();
	}

	/**
	 * Rows of the organisation tab; setCurrentNode and onItemClick change it in place and hold its
	 * lock while the tree is walked.
	 */
	public static List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	/**
	 * Rows of the search results, filled by beginSearch and cleared when search opens or the text
	 * empties.
	 */
	public static List<HashMap<String, Object>> itemssearch = new ArrayList<HashMap<String, Object>>();

	/**
	 * Rebuilds the organisation tab for one node: a search row, a breadcrumb row for anything but
	 * the root, then child departments in sortList order, then the node's people sorted by name.
	 */
	public static void setCurrentNode(EmMainActivity.NODE info) {

		items.clear();
		System.gc();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", EmMainActivity.ITEMTYPE.BREADUNION.ordinal());
		items.add(map);

		// Null means the root EmMainActivity.maintree; only non-root nodes get the breadcrumb row.
		if (info == null) {
			info = EmMainActivity.maintree;
		} else {
			if (info != EmMainActivity.maintree) {
				map = new HashMap<String, Object>();
				map.put("type", EmMainActivity.ITEMTYPE.BREAD.ordinal());
				map.put("refresh", true);
				items.add(map);
			}
		}
		// dbdt holds not-yet-loaded database data; it is expanded into child nodes and roster
		// entries once and then set to null, so later visits use the in-memory tree.
		if (info.dbdt != null) {
			String[] ids = info.dbdt.ids;
			String[] jids = info.dbdt.jids;
			if (ids != null) {
				for (String id : ids) {
					EmMainActivity.NODE child = new EmMainActivity.NODE();
					// Each new child is put at the head of the chain, so ids [a, b, c] end up as
					// c, b, a until sortList reorders them.
					child.brother = info.child;
					child.father = info;
					info.child = child;
					EmChatHistoryDbAdapter.DBDEPARTMENT department = EmChatHistoryDbAdapter
							.getInstance().getDBDepartment(id);
					child.dbdt = department;
					child.name = department.name;
					child.id = Integer.valueOf(id);
					child.setPinYin(hz2py.utf8_to_pinyin(child.name));
					child.setHeaderPinYin(hz2py.utf8_to_headpinyin(child.name));
					child.sum = department.sum;
					Log.d(TAG, "id=" + child.id);
				}
			} else {
				Log.d(TAG, "departments ==NULL");
			}
			if (jids != null) {
				for (String jid : jids) {
					// Roster entries missing from memory are built from the stored roster item, or
					// skipped if the database has none; every kept person gets this node as
					// parent.
					if (EmMainActivity.mapRoster.get(jid) == null) {
						RosterPacket.Item contact = EmChatHistoryDbAdapter
								.getInstance().getRosterItem(jid);
						if (contact == null) {
							continue;
						}

						PersonInfo personinfo = new PersonInfo(jid,
								contact.getName(), contact.getMobile(),
								contact.getTelephone(), null,
								PersonInfo.STATETYPE.OFFLINE, contact.getItemTop());
						personinfo.setHeaderPinYin(hz2py
								.utf8_to_headpinyin(contact.getName()));
						personinfo.setPinYin(hz2py.utf8_to_pinyin(contact
								.getName()));
						personinfo.setParentNode(info);
						EmMainActivity.mapRoster.put(jid, personinfo);
					}
					EmMainActivity.mapRoster.get(jid).setParentNode(info);
					info.addPerson(jid);
				}
			}
			info.dbdt = null;
		} else {
			Log.d(TAG, "info.dbdt == null;");
			info.dbdt = null;
		}
		// Children are ordered by the "$" number in their names before rows are built.
		sortList(info);
		EmMainActivity.NODE node = info.child;
		while (node != null) {
			
			// When the user parameters set the foreign-contacts flag to "false", the child whose
			// name equals the fixed literal is left out of the rows.
			if(EmMainActivity.mUserPara != null 
					&& "false".equals(EmMainActivity.mUserPara.getmGroupAddForein()))
			{
				if(node.name.equals("外部联系人"))
				{
					node = node.brother;
					continue;
				}
			}
			map = new HashMap<String, Object>();
			map.put("id", node.id);
			map.put("type", EmMainActivity.ITEMTYPE.DEPARTMENT.ordinal());
			// The count is shown in brackets, for example a sum of 12 gives "(12)".
			map.put("deparmentnum", String.format("(%d)", node.sum));
			map.put("deparmentname", node.name);

			map.put("nodeinfo", node);
			map.put("expand", false);
			items.add(map);
			node = node.brother;
		}

		List<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
		List<String> snapshot = new ArrayList<String>();
		for (String jid : info.personlist) {
			snapshot.add(jid.split("@")[0]);
			PersonInfo personinfo = EmMainActivity.mapRoster.get(jid);
			if (personinfo != null) {
				
				boolean state = false;
				map = new HashMap<String, Object>();
				map.put("type", EmMainActivity.ITEMTYPE.CONTACT.ordinal());
				map.put("deparmentname", personinfo.getName());
				map.put("pinyin", personinfo.getPinYin());
				map.put("deparmentnum", personinfo.getSign());
				map.put("personjid", personinfo.getJid());
				map.put("first", state);
				map.put("state", "OFFLINE");
				al.add(map);
			}

		}
		// People are sorted by EmMainActivity.NameCompare before being appended after the
		// departments.
		Collections.sort(al, new EmMainActivity.NameCompare());
		items.addAll(al);

		// This uses listItemallAdapter without a null check, so it needs a live screen.
		listItemallAdapter.notifyDataSetChanged();

	}

	/**
	 * 按名称中 $ 后的序号对子部门排序，并去掉名称中的序号
	 * 
	 * @param info
	 */
	private static void sortList(EmMainActivity.NODE info) {
		// Runs once per node: the sort flag is set at the end, and the method stops early if there
		// are no children or a child's name is null or has no "$".
		if (info.child == null || info.sort) {
			return;
		}
		// Children are bucketed by the number after "$"; equal numbers share a bucket and keep
		// their chain order.
		Map<Integer, List<EmMainActivity.NODE>> sort = new HashMap<Integer, List<EmMainActivity.NODE>>();
		EmMainActivity.NODE child = info.child;
		int i = 0;
		int itemid = 0;
		int maxid = 0, minid = 0;
		while (child != null) {
			String name = child.getName();
			if (name == null) {
				return;
			}
			int len = name.length();
			int pos = name.indexOf("$");
			if (pos == -1) {
				return;
			}
			String sub = name.substring(pos + 1, len);
			int id = Integer.parseInt(sub);
			// The first child sets the starting minimum; later children widen the minimum or
			// maximum.
			if (i == 0) {
				minid = id;
			}
			if (id > maxid) {
				maxid = id;
			} else if (id < minid) {
				minid = id;
			}
			// The "$" and its number are removed from the shown name once the number has been
			// read.
			child.setName(name.substring(0, pos));

			List<EmMainActivity.NODE> ids = sort.get(id);
			if (ids == null) {
				ids = new ArrayList<EmMainActivity.NODE>();
				ids.add(child);
			} else {
				ids.add(child);
			}

			sort.put(id, ids);
			i++;
			child = child.brother;
		}
		// Relinks the chain from the smallest number to the largest. For example, "Sales$2",
		// "HR$1", "IT$2" becomes HR, Sales, IT; numbers without a bucket give null and are
		// skipped.
		List<EmMainActivity.NODE> ids = sort.get(minid);
		info.child = ids.get(0);
		child = info.child;
		ids.remove(0);
		itemid = minid;
		while (ids != null || itemid < maxid) {
			if (ids != null) {
				Iterator<EmMainActivity.NODE> it = ids.iterator();
				while (it.hasNext()) {
					child.brother = it.next();
					child = child.brother;
				}
			}
			itemid++;
			ids = sort.get(itemid);
		}
		// The last relinked child is closed off so that the old chain cannot continue past it.
		child.brother = null;
		info.sort = true;
		sort.clear();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, final View view,
			int position, long id) {
		// Organisation tab clicks hold the items lock because expanding or collapsing changes the
		// list while positions are being used.
		if (adapterView.getId() == R.id.listall) {
			synchronized (items) {
				HashMap<String, Object> map = items.get(position);
				Integer type = (Integer) map.get("type");
				Log.d(TAG, "onItemClick() type=" + type);
				// The search row opens the search bar, and the keyboard is toggled 500 ms later,
				// once focus has settled.
				if (type == EmMainActivity.ITEMTYPE.BREADUNION.ordinal()) {

					LinearLayout layout_search = (LinearLayout) findViewById(R.id.layoutsearch);
					layout_search.setVisibility(View.VISIBLE);

					RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
					mTopSearch.setVisibility(View.VISIBLE);

					EditText edittextsearch = (EditText) findViewById(R.id.editsearch);
					edittextsearch.requestFocus();
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.toggleSoftInput(0,
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}, 500);

					itemssearch.clear();
				} else if (type == EmMainActivity.ITEMTYPE.DEPARTMENT.ordinal()) {
					Boolean expand = (Boolean) map.get("expand");
					EmMainActivity.NODE info = (EmMainActivity.NODE) map.get("nodeinfo");
					ArrayList<String> param = null;
					// The same lazy database expansion as setCurrentNode, so a department first
					// clicked here is loaded the same way.
					if (info.dbdt != null) {
						String[] ids = info.dbdt.ids;
						String[] jids = info.dbdt.jids;
						if (ids != null) {
							for (String id1 : ids) {
								EmMainActivity.NODE child = new EmMainActivity.NODE();
								child.brother = info.child;
								child.father = info;
								info.child = child;
								EmChatHistoryDbAdapter.DBDEPARTMENT department = EmChatHistoryDbAdapter
										.getInstance().getDBDepartment(id1);
								child.dbdt = department;
								child.name = department.name;
								child.id = Integer.valueOf(id1);
								child.setPinYin(hz2py
										.utf8_to_pinyin(child.name));
								child.setHeaderPinYin(hz2py
										.utf8_to_headpinyin(child.name));
								child.sum = department.sum;
							}
						}
						if (jids != null) {
							for (String jid : jids) {
								if (EmMainActivity.mapRoster.get(jid) == null) {
									RosterPacket.Item contact = EmChatHistoryDbAdapter
											.getInstance().getRosterItem(jid);
									if (contact == null) {
										continue;
									}
									PersonInfo personinfo = new PersonInfo(jid,
											contact.getName(),
											contact.getMobile(),
											contact.getTelephone(), null,
											PersonInfo.STATETYPE.OFFLINE,
											contact.getItemTop());
									personinfo.setHeaderPinYin(hz2py
											.utf8_to_headpinyin(contact
													.getName()));
									personinfo.setPinYin(hz2py
											.utf8_to_pinyin(contact.getName()));
									personinfo.setParentNode(info);
									EmMainActivity.mapRoster.put(jid,
											personinfo);
								}
								EmMainActivity.mapRoster.get(jid)
										.setParentNode(info);
								info.addPerson(jid);
							}
						}
						info.dbdt = null;
					}
					if (!expand) {
						// A department with sub-departments is entered like a folder: it is pushed
						// onto the breadcrumb and the list is rebuilt for it.
						if (info.child != null) {
							EmBreadView.namelist.add(info);
							setCurrentNode(info);
						} else {
							// A department with only people is expanded in place: one row per jid
							// in personlist is inserted right below it, unknown people showing a
							// fixed unknown-contact label.
							map.put("expand", true);
							List<HashMap<String, Object>> al = new ArrayList<HashMap<String, Object>>();
							param = new ArrayList<String>();
							PersonInfo personinfo;
							for (String jid : info.personlist) {
								// The part of each jid before "@" is collected so that presence
								// can be requested for these people after the redraw.
								param.add(jid.split("@")[0]);
								personinfo = EmMainActivity.mapRoster.get(jid);
								map = new HashMap<String, Object>();
								map.put("type", 3);
								if (personinfo == null) {
									map.put(
											"deparmentname",
											EmApplication.mContext
													.getResources()
													.getString(
															R.string.unkown_contact));
								} else {
									map.put("deparmentname",
											personinfo.getName());
									map.put("pinyin", personinfo.getPinYin());
									map.put("deparmentnum",
											personinfo.getSign());
								}
								map.put("personjid", jid);
								map.put("state", "OFFLINE");
								al.add(map);

							}
							Collections.sort(al, new EmMainActivity.NameCompare());
							items.addAll(position + 1, al);
						}
					} else {
						// Collapsing removes personlist.size() rows below the department, which
						// works only because expansion inserted exactly that many.
						map.put("expand", false);
						for (int i = 0; i < info.personlist.size(); i++) {
							items.remove(position + 1);
						}
					}
					listItemallAdapter.notifyDataSetChanged();
					// Presence is requested only after an expansion; a RemoteException is ignored.
					if (param != null && param.size() > 0) {

						try {
							EmNetManager.getInstance().getUserPresence(param);
						} catch (RemoteException e) {

						}
					}
				} else if (type == 2 || type == 3) {

					// Person rows of types 2 and 3 forward the tap to the attend control, whose
					// handler changes the selection.
					view.findViewById(R.id.attend).performClick();
				}
			}
		} else if (adapterView.getId() == R.id.listfriend) {
			// In the friend tab, fixed rows come first: 0 opens search, 1 the group list, 2 the
			// discussion list; later rows are people.
			if (position == 0) {
				LinearLayout layout_search = (LinearLayout) findViewById(R.id.layoutsearch);
				layout_search.setVisibility(View.VISIBLE);

				RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
				mTopSearch.setVisibility(View.VISIBLE);

				Button mBtnCancel = (Button) findViewById(R.id.btncancel);
				mBtnCancel.setOnClickListener(this);
				EditText edittextsearch = (EditText) findViewById(R.id.editsearch);
				edittextsearch.requestFocus();

				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 500);

				itemssearch.clear();
			} else if (position == 1) {
				// The group and discussion lists get isChecknumber so that they apply the same
				// number rule and key scheme.
				Intent intent = new Intent();
				intent.putExtra("isChecknumber", isChecknumber);
				intent.setClass(EmConferenceChooseUI.this,
						ConferenceGroupListActivity.class);
				startActivityForResult(intent, REQUEST_GROUP_CODE);
				// 屏幕切换动画
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			}else if (position == 2) {
				Intent intent = new Intent();
				intent.putExtra("isConference", true);
				intent.putExtra("isChecknumber", isChecknumber);
				intent.setClass(EmConferenceChooseUI.this,
						EmDiscussListActivity.class);
				startActivityForResult(intent, REQUEST_GROUP_CODE);
				// 屏幕切换动画
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			} else if (position > 2) {
					view.findViewById(R.id.attend).performClick();
				
			}
		} else if (adapterView.getId() == R.id.listunion) {
			// In the phone tab, row 0 is search and every other row is a contact whose attend
			// control gets the tap.
			if (position == 0) {
				LinearLayout layout_search = (LinearLayout) findViewById(R.id.layoutsearch);
				layout_search.setVisibility(View.VISIBLE);

				RelativeLayout mTopSearch = (RelativeLayout) findViewById(R.id.topsearch);
				mTopSearch.setVisibility(View.VISIBLE);
				EditText edittextsearch = (EditText) findViewById(R.id.editsearch);
				edittextsearch.requestFocus();

				Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}, 500);

				itemssearch.clear();
			} else {
				view.findViewById(R.id.attend).performClick();
			}
		} else if (adapterView.getId() == R.id.listsession) {
			synchronized (EmMainActivity.itemssessionList) {
				{

					// A list header shifts positions by one, so the session index is corrected
					// before it is used.
					int pos = position;
					if (((ListView) findViewById(R.id.listsession))
							.getHeaderViewsCount() > 0) {
						pos--;
					}
					// While the add button is invisible, session taps are ignored.
					if (findViewById(R.id.btn_add).getVisibility() == View.INVISIBLE) {

					} else {
						EmSession session = EmMainActivity.itemssessionList
								.get(pos);
						int type = session.getSessionType();

						String num = session.getmUnreadMsgCount();
						// Opening a session with unread messages lowers the global unread-session
						// count and tells EmMainActivity.uiHandler, then clears the count both in
						// memory and in the database.
						if (!TextUtils.isEmpty(num) && Integer.valueOf(num) > 0) {
							EmMainActivity.newsession--;
							Message m = new Message();
							m.what = 273;
							EmMainActivity.uiHandler.sendMessage(m);
						}
						session.setmUnreadMsgCount("");
						EmChatHistoryDbAdapter.getInstance()
								.clearSessionItemMsgNum(session.getmSessionId());
						// Chat sessions open the chat screen with type 0 and group chats with type
						// 1, both for result with request code 4.
						if (type == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()) {

							Intent intent = new Intent();

							Bundle bundle = new Bundle();

							bundle.putString("jid", session.getmSessionId());
							bundle.putString("who", "conference");
							bundle.putInt("type", 0);
							intent.putExtras(bundle);
							intent.setClass(EmConferenceChooseUI.this,
									EmContactChatActivity.class);
							startActivityForResult(intent, 4);
						} else if (type == org.jivesoftware.smack.packet.Message.Type.groupchat
								.ordinal()) {
							Intent intent = new Intent();

							Bundle bundle = new Bundle();

							bundle.putString("jid", session.getmSessionId());
							bundle.putString("who", "conference");
							bundle.putInt("type", 1);
							intent.putExtras(bundle);
							intent.setClass(EmConferenceChooseUI.this,
									EmContactChatActivity.class);
							startActivityForResult(intent, 4);
						}
					}
				}
			}
			listItemallAdapter.notifyDataSetChanged();
		} else if (R.id.listdial == adapterView.getId()) {
			// Dial entries do nothing while the user is offline; otherwise the stored number
			// starts an outgoing call.
			if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
				return;
			}
			HashMap<String, Object> map = EmMainActivity.itemsdial.get(position);
			String no = (String) map.get("no");
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("no", no);
			bundle.putString("type", "out");
			intent.putExtras(bundle);
			intent.setClass(this, EmCallOutActivity.class);
			startActivity(intent);
		} else if (adapterView.getId() == R.id.listsearch) {

			// Search clicks read their row from EmMainActivity.itemssearch; type 9 rows are
			// departments and type 8 rows are people.
			HashMap<String, Object> map = EmMainActivity.itemssearch
					.get(position);
			Integer type = (Integer) map.get("type");
			if (type == 9) {
				RelativeLayout mMenuBK = (RelativeLayout) findViewById(R.id.menubk);
				mMenuBK.setVisibility(View.VISIBLE);
				EmMainActivity.NODE info = (EmMainActivity.NODE) map.get("nodeinfo");
				if (info.father == EmMainActivity.mainunion) {
					RelativeLayout tabcontact = (RelativeLayout) findViewById(R.id.tabcontact);
					tabcontact.setVisibility(View.VISIBLE);
				} else {
					RelativeLayout tabcontact = (RelativeLayout) findViewById(R.id.tabcontact);
					tabcontact.setVisibility(View.VISIBLE);
					ipage = EmMainActivity.PAGEMODE.DEPARTMENT;
					// For a department outside the union root, the path from the node up to the
					// root is collected and then reversed into the breadcrumb, so back walks up
					// from it.
					List<EmMainActivity.NODE> namelist = new ArrayList<EmMainActivity.NODE>();
					EmMainActivity.NODE p = info;
					while (p != EmMainActivity.maintree) {
						namelist.add(p);
						p = p.father;
					}

					synchronized (items) {
						EmBreadView.namelist.clear();
						for (int i = namelist.size() - 1; i >= 0; i--) {
							EmBreadView.namelist.add(namelist.get(i));
						}
						setCurrentNode(info);
					}
				}
			} else if (type == 8) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String jid = (String) map.get("personjid");
				// A jid opens the regular contact card; a null jid marks a phone contact, opened
				// by its contact id.
				if (jid != null) {
					bundle.putString("jid", jid);
					bundle.putInt("backtype", 0);
					intent.putExtras(bundle);
					intent.setClass(this, EmVCardActivity.class);
					startActivity(intent);
				} else {
					String mobileId = (String) map.get("id");
					Intent intent1 = new Intent();
					Bundle bundle1 = new Bundle();
					bundle1.putString("id", mobileId);
					intent1.putExtras(bundle1);
					intent1.setClass(EmConferenceChooseUI.this,
							EmMobileVCardActivity.class);
					startActivity(intent1);
				}
			}
		}
	}

	/**
	 * 接收键盘事件
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open search bar and empties the query, without leaving the
			// screen.
			if (findViewById(R.id.topsearch).getVisibility() == ViewGroup.VISIBLE
					|| findViewById(R.id.layoutsearch).getVisibility() == ViewGroup.VISIBLE) {
				findViewById(R.id.topsearch).setVisibility(ViewGroup.GONE);
				findViewById(R.id.layoutsearch).setVisibility(ViewGroup.GONE);
				((EditText) findViewById(R.id.editsearch)).setText("");
				return true;
			} else {

				if (ipage == EmMainActivity.PAGEMODE.DEPARTMENT) {

					synchronized (items) {
						// In the department tab back pops one breadcrumb level: for example, [A,
						// B] drops B and shows A via get(size - 2), while [A] drops A and shows
						// the root.
						if (!EmBreadView.namelist.isEmpty()) {
							int size = EmBreadView.namelist.size();
							EmBreadView.namelist.remove(size - 1);
							if (EmBreadView.namelist.isEmpty()) {
								setCurrentNode(null);
							} else {
								setCurrentNode(EmBreadView.namelist
										.get(size - 2));
							}
							return true;
						}

					}

					// At the root, leaving with selections asks for confirmation first; other tabs
					// finish directly without asking.
					if (conferencePersonMember != null
							&& conferencePersonMember.size() > 0) {
						showifBack();
					} else {
						finish();
						overridePendingTransition(R.anim.stop, R.anim.exit);
					}
					return true;

				} else {
					finish();
					overridePendingTransition(R.anim.stop, R.anim.exit);
					return true;
				}

			}
		} else if (pKeyCode == KeyEvent.KEYCODE_HOME) {
			// Home starts the launcher directly instead of passing the key on.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		// The search key is consumed and does nothing.
		if (pKeyCode == KeyEvent.KEYCODE_SEARCH) {

			return true;
		}
		return super.onKeyDown(pKeyCode, pEvent);
	}

	@Override
	public void onTouchingLetterChanged(int s, String panelid) {

		// The friend list has two fixed rows, so sidebar index 0 and 1 select them, 2 to 27 map to
		// A to Z (for example, 4 gives "C"), and 28 or more map to "#".
		if (panelid.equals("friend")) {
			if (s == 0) {
				friendList.setSelection(0);
			} else if (s == 1) {
				friendList.setSelection(1);
			} else {
				if (s < 28) {
					String key = String.format("%c", (char) ('A' + s - 2));
					Integer findindex = mapFriendIndex.get(key);
					if (findindex != null) {
						friendList.setSelection(findindex);
					} else {
						Log.d(TAG, "findindex == null");
					}

				} else {
					Integer findindex = mapFriendIndex.get("#");
					if (findindex != null) {
						friendList.setSelection(findindex);
					}
				}
			}
		} else if (panelid.equals("mobile")) {
			// The phone list has one fixed row, so 1 to 26 map to A to Z (for example, 4 gives
			// "D"), and 27 or more map to "#".
			if (s == 0) {
				mobileList.setSelection(s);
			} else {
				if (s < 27) {
					String key = String.format("%c", (char) ('A' + s - 1));
					Integer findindex = mapMobileFriendIndex.get(key);
					if (findindex != null) {
						mobileList.setSelection(findindex);
					} else {
						Log.d(TAG, "findindex == null null");
					}
				} else {
					Integer findindex = mapMobileFriendIndex.get("#");
					if (findindex != null) {
						mobileList.setSelection(findindex);
					}
				}
			}
		} else {
			// The checked list uses the same scheme as the phone list, and the positions come from
			// initChekedSortList.
			if (s == 0) {
				checkedList.setSelection(s);
			} else {
				if (s < 27) {
					int t = 'A' + s - 1;
					String key = String.format("%c", (char) t);
					Integer findindex = mapCheckedIndex.get(key);
					if (findindex != null) {
						checkedList.setSelection(findindex);
					} else {
						Log.d(TAG, "findindex == null null");
					}
					Log.d(TAG, "c=" + t + ",findindex=" + findindex);
				} else {
					Integer findindex = mapCheckedIndex.get("#");
					if (findindex != null) {
						checkedList.setSelection(findindex);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, " onResume()");
		super.onResume();
		// Analytics session tracking needs the resume and pause hooks as a pair.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Updates the department that holds one person, then its ancestors: a person counts when they
	 * have a number, and as chosen when that number is a key in the member map.
	 */
	public static void load2Father(String jid, boolean isProgressDialog) {
		PersonInfo personInfo = EmMainActivity.getPerson(jid);
		EmMainActivity.NODE info = null;
		if (personInfo != null) {
			Log.d(TAG, "personInfo!=null");
			info = personInfo.getParentNode();
		} else {
			Log.d(TAG, "personInfo==null");
		}
		if (info == null) {
			return;
		}
		// pnumber counts people with a mobile or telephone number; pchecked counts those whose
		// number is selected; a person without a number counts toward neither.
		int pnumber = 0;
		int pchecked = 0;
		if (info.personlist != null) {
			for (String person : info.personlist) {
				personInfo = EmMainActivity.getPerson(person);
				String num = null;
				if (personInfo != null) {
					num = personInfo.getMobile();
					if (num == null) {
						num = personInfo.getTelephone();
					}
				}
				
				if (num != null)
				{
					pnumber++;
				}
				
				if (conferencePersonMember.get(num) != null) {
					pchecked++;
				}
			}
		}

		int dnumber = 0;
		int dchecked = 0;
		boolean hasNotChecked = false;
		// Child departments count as fully chosen when they are in the full map, and any child in
		// the partial map makes this node at least partial.
		EmMainActivity.NODE child = info.child;
		while (child != null) {
			dnumber++;
			if (conferenceNotAllDepartmentMember.get(String.valueOf(child.id)) != null
					|| conferenceNotAllDepartmentMember.get(String
							.valueOf(child.id)) != null) {
				hasNotChecked = true;
			}
			if (conferenceDepartmentMember
					.get(String.valueOf(child.id)) != null) {
				dchecked++;
			}
			child = child.brother;
		}

		// The node's state is then set: nothing chosen removes it from both maps, everything
		// chosen moves it to the full map, and anything else moves it to the partial map.
		if (pchecked == 0 && dchecked == 0 && !hasNotChecked) {
			conferenceDepartmentMember.remove(String.valueOf(info.id));
			conferenceNotAllDepartmentMember.remove(String.valueOf(info.id));
			Log.d("CC", "未选   node.id=" + info.id);
		} else if (pchecked == pnumber && dnumber == dchecked) {
			Log.d("CC", "全选    node.id=" + info.id);
			conferenceDepartmentMember.put(String.valueOf(info.id), info.name);
			conferenceNotAllDepartmentMember.remove(String.valueOf(info.id));
		} else {
			Log.d("CC", "部分选    node.id=" + info.id);
			conferenceNotAllDepartmentMember.put(String.valueOf(info.id),
					info.name);
			conferenceDepartmentMember.remove(String.valueOf(info.id));
		}

		// The rest of the chain is handled by the node-based overload, starting from the parent.
		load2Father(info.father);
	}

	/**
	 * One row of the checked list; type 1 marks the search row at position 0, header marks the
	 * first person in a letter section, and title holds that letter or "#".
	 */
	public static class SortItem {
		public int type;
		public String title;

		public boolean header;

		public ConferencePerson conferencePerson;

		public String pinyin;
		public String headpinyin;
	}

	/**
	 * Recomputes one department's state from its people and direct children, then repeats for each
	 * ancestor until father is null.
	 */
	public static void load2Father(EmMainActivity.NODE info) {
		if (info == null) {
			return;
		}
		int mobilelNumber = 0,

		checkedMobileNumber = 0;
		if (info.personlist != null) {
			for (String jid : info.personlist) {
				PersonInfo personInfo = EmMainActivity.getPerson(jid);

				String mobile = null;
				if (personInfo != null) {
					mobile = (personInfo.getMobile() == null ? personInfo
							.getTelephone() : personInfo.getMobile());
				}

				// When number checks are off (group and discussion modes), every person counts as
				// countable and is looked up by jid.
				if (mobile != null || !isChecknumber) {

					mobilelNumber++;
				}
				
				// The lookup key follows the member map's key scheme: phone number with checks on,
				// jid with checks off.
				if (conferencePersonMember.get(isChecknumber ? mobile : jid) != null) {
					checkedMobileNumber++;
				}
			}
		}

		// A department with no countable people gives 0 == 0, so its people do not stop a full
		// state.
		boolean allMobleMemberChecked = mobilelNumber == checkedMobileNumber;

		int departmentsize = 0;

		int selectdepartmentsize = 0;
		boolean hasNotChecked = false;
		EmMainActivity.NODE child = info.child;
		while (child != null) {
			departmentsize++;
			if (conferenceNotAllDepartmentMember.get(String.valueOf(child.id)) != null
					|| conferenceNotAllDepartmentMember.get(String
							.valueOf(child.id)) != null) {
				hasNotChecked = true;
				Log.d("CC", "检查 部分选   node.id=" + info.id);
			}
			if (conferenceDepartmentMember
					.get(String.valueOf(child.id)) != null) {
				selectdepartmentsize++;
				Log.d("CC", "检查 全选   node.id=" + info.id);
			}
			Log.d("CC", "检查 都未选   node.id=" + info.id);
			child = child.brother;
		}

		// Example: 3 people, 1 chosen, and no chosen child departments is neither empty nor full,
		// so the node goes into the partial map.
		if (checkedMobileNumber == 0 && selectdepartmentsize == 0 && !hasNotChecked) {
			conferenceDepartmentMember.remove(String.valueOf(info.id));
			conferenceNotAllDepartmentMember.remove(String.valueOf(info.id));
		} else if (allMobleMemberChecked && departmentsize == selectdepartmentsize) {
			conferenceDepartmentMember.put(String.valueOf(info.id), info.name);
			conferenceNotAllDepartmentMember.remove(String.valueOf(info.id));
		} else {
			conferenceNotAllDepartmentMember.put(String.valueOf(info.id),
					info.name);

			conferenceDepartmentMember.remove(String.valueOf(info.id));
		}
		load2Father(info.father);
	}

	/**
	 * Both branches put the node into the partial map, so the whole ancestor chain ends up marked
	 * partly selected; refreshLists runs once per level as the recursion unwinds.
	 */
	public static void load2Father(EmMainActivity.NODE info, boolean isChecked) {
		if (info != null) {
			if (isChecked) {
				conferenceNotAllDepartmentMember.put(String.valueOf(info.id), info.name);
			} else {
				conferenceNotAllDepartmentMember.put(String.valueOf(info.id), info.name);
			}
			load2Father(info.father, isChecked);
		}
		refreshLists();
	}

	/**
	 * Selects (true) or clears (false) a whole department subtree: every child department goes
	 * into or out of the full map, and every person with a number, or every person when checks are
	 * off, goes into or out of the member map.
	 */
	public static void loadChildNodesForConference(EmMainActivity.NODE info,
			boolean isProgressDialog) {
		if (info == null) {
			Log.d(TAG, "实例化info==null");
			return;
		}
		// Unloaded nodes are expanded from the database as they are visited, so one call both
		// builds and selects the subtree, and dbdt is cleared at the end.
		if (info.dbdt != null) {
			Log.d(TAG, "从数据库实例化");
			String[] ids = info.dbdt.ids;
			String[] jids = info.dbdt.jids;
			if (ids != null) {
				for (String id : ids) {
					EmMainActivity.NODE child = new EmMainActivity.NODE();
					child.brother = info.child;
					child.father = info;
					EmChatHistoryDbAdapter.DBDEPARTMENT department = EmChatHistoryDbAdapter
							.getInstance().getDBDepartment(id);
					child.dbdt = department;
					child.name = department.name;
					child.id = Integer.valueOf(id);
					child.setPinYin(hz2py.utf8_to_pinyin(child.name));
					child.setHeaderPinYin(hz2py.utf8_to_headpinyin(child.name));
					child.sum = department.sum;
					info.child = child;

					// Each child leaves the partial map before it is marked fully chosen or
					// removed, so it never sits in both maps.
					conferenceNotAllDepartmentMember.remove(id);

					if (isProgressDialog) {
						Log.d(TAG, "put id=" + id);
						conferenceDepartmentMember.put(id, child.name);
					} else {

						conferenceDepartmentMember.remove(id);
					}
					// Recursion happens per child before the node's own people are handled, so
					// deep trees are walked depth-first.
					loadChildNodesForConference(child, isProgressDialog);
				}
			}
			// Adding people takes the roster lock, as beginSearch does while reading the roster.
			synchronized (EmMainActivity.mapRoster) {
				if (jids != null) {
					for (String jid : jids) {
						PersonInfo personinfo = null;

						if ((EmMainActivity.mapRoster.get(jid)) == null) {
							RosterPacket.Item contact = EmChatHistoryDbAdapter
									.getInstance().getRosterItem(jid);

							if (contact != null) {
								personinfo = new PersonInfo(jid,
										contact.getName(), contact.getMobile(),
										contact.getTelephone(), null,
										PersonInfo.STATETYPE.OFFLINE, contact.getItemTop());
							}
							if (personinfo != null) {
								personinfo.setHeaderPinYin(hz2py
										.utf8_to_headpinyin(contact.getName()));
								personinfo.setPinYin(hz2py.utf8_to_pinyin(contact
										.getName()));
								personinfo.setParentNode(info);
								EmMainActivity.mapRoster.put(jid, personinfo);
							}
						} else {
							personinfo = EmMainActivity.mapRoster.get(jid);
							personinfo.setParentNode(info);
						}
						// The jid is added to the node even when no roster item was found, but
						// such a person gets no member entry.
						info.addPerson(jid);

						if (personinfo != null) {

							String mobile = personinfo.getMobile() == null ? personinfo
									.getTelephone() : personinfo.getMobile();

							// With checks on, people with neither mobile nor telephone are
							// skipped, so they can never be selected through a department.
							if (mobile == null && isChecknumber == true) {
								continue;
							}

							if (isProgressDialog) {
								ConferencePerson person = new ConferencePerson();
								person.setJid(jid);
								person.setName(personinfo.getName());
								person.setPhoneNumber(mobile);
								person.setType(0);
								// Keys follow isChecknumber so that load2Father and the adapters
								// can find the same entries later.
								if (isChecknumber) {
									conferencePersonMember.put(
											person.getPhoneNumber(), person);
								} else {
									conferencePersonMember.put(
											person.getJid(), person);
								}
							} else {
								if (isChecknumber) {
									conferencePersonMember.remove(mobile);
								} else {
									conferencePersonMember.remove(jid);
								}
							}
						}
					}
				}
			}
			info.dbdt = null;
		} else {
			Log.d(TAG, "从内存实例化");
			// Already-loaded nodes take the same path over the in-memory children and personlist,
			// with the same key rules.
			EmMainActivity.NODE child = info.child;

			while (child != null) {
				String id = String.valueOf(child.id);
				conferenceNotAllDepartmentMember.remove(id);
				if (isProgressDialog) {
					conferenceDepartmentMember.put(id, child.name);
				} else {
					conferenceDepartmentMember.remove(id);
				}
				loadChildNodesForConference(child, isProgressDialog);
				child = child.brother;
			}

			int plen = info.personlist.size();
			Log.d(TAG, "info.personlist.size()=" + plen);
			if (info != null) {
				Log.d(TAG, "内存遍历  info.name=" + info.name);
			}
			for (String jid : info.personlist) {
				PersonInfo personinfo = EmMainActivity.getPerson(jid);
				if (personinfo != null) {
					Log.d(TAG, "personinfo.getName()=" + personinfo.getName());
					ConferencePerson person = new ConferencePerson();

					String mobile = personinfo.getMobile() == null ? personinfo
							.getTelephone() : personinfo.getMobile();

					if (mobile == null && isChecknumber) {
						continue;
					}

					if (isProgressDialog) {
						person.setJid(jid);
						person.setName(personinfo.getName());
						person.setPhoneNumber(mobile);
						person.setType(0);
						if (isChecknumber) {
							conferencePersonMember.put(person.getPhoneNumber(),
									person);
						} else {

							conferencePersonMember.put(person.getJid(), person);
						}
					} else {
						if (isChecknumber) {
							conferencePersonMember
									.remove(mobile);
						} else {
							conferencePersonMember.remove(jid);
						}
					}
				}
			}

		}
	}

	/**
	 * 异步加载部门下的成员，并更新上级部门的选中状态
	 * 
	 * @param parent
	 * @param isProgressDialog
	 */

	public static void loadChildNodesForConferenceAsyn(final EmMainActivity.NODE parent,
			final boolean isProgressDialog) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				call.onPreExecute(null);
				long s = System.currentTimeMillis();
				// Runs on a new thread with the progress dialog around it; the parent's ancestors
				// are updated after the subtree, so parent must not be null.
				loadChildNodesForConference(parent, isProgressDialog);
				// 更新父部门的状态
				load2Father(parent.father);
				// The elapsed milliseconds are only logged.
				long e = System.currentTimeMillis();
				Log.d(TAG, "consume time = " + (e - s));
				call.onPostExecute(null);
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Static pre and post hooks for loadChildNodesForConferenceAsyn; they post to mHandler because
	 * they run on the worker thread.
	 */
	public static AsynCallBack call = new AsynCallBack() {

		@Override
		public void onPreExecute(String e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					progressDialog.show();
				}
			});
		}

		@Override
		public void onPostExecute(String e) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// After the subtree changes, the adapters redraw so checkboxes match the
					// member map, and the count label is updated separately below.
					refreshLists();
				}
			});
			loadConferenceSize();
		}
	};

	/**
	 * Posts to the main thread because callers run on worker threads; the label is only updated
	 * while both the checked button and EmMainActivity.instance exist, since that screen supplies
	 * the resources.
	 */
	public static void loadConferenceSize() {

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				int size = 0;
				if (conferencePersonMember != null) {
					size = conferencePersonMember.size();
				}
				if (checked != null && EmMainActivity.instance != null) {
					checked.setText(EmMainActivity.instance.getResources()
							.getString(R.string.choosed)
							+ "(" + size + ")");
				}
			}
		});
	}

	static int counter = 0;

	private View mDeleteView;

	static ListView lvFriend;

	static SideBarFriend sbFriend;

	/**
	 * Static and created in initData; the static posting helpers must not run before a screen has
	 * been created.
	 */
	static Handler mHandler;

	/**
	 * Letter overlay views removed in onDestroy when they are non-null.
	 */
	TextView tvFriendDialog;

	TextView tvMobileDialog;

	WindowManager mWindowManager;

	void beginSearchMobile(String pQueryString) {

	}

	void beginSearchTraverse(Node info, String pQueryString) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 covers both the group and discussion lists; the shared selection may have
		// changed there, so the lists redraw.
		if(requestCode == REQUEST_GROUP_CODE)
		{
			refreshLists();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Redraws the three tab adapters that exist; the checked list adapter is rebuilt separately by
	 * sortCheckedListRunnable.
	 */
	public static void refreshLists() {
		if (listItemallAdapter != null)
			listItemallAdapter.notifyDataSetChanged();
		if (listItemgroupAdapter != null)
			listItemgroupAdapter.notifyDataSetChanged();
		if (listItemunionAdapter != null)
			listItemunionAdapter.notifyDataSetChanged();
			
	}

	private ArrayList<SortItem> initChekedSortList() {

		// The index is rebuilt with the rows, so sidebar jumps always match the current list.
		mapCheckedIndex.clear();

		ArrayList<SortItem> list = new ArrayList<SortItem>();

		Map<String, List<SortItem>> items = new HashMap<String, List<SortItem>>();

		// Row 0 is the type 1 search row, which is why the position counter sum starts at 1.
		SortItem item = new SortItem();
		item.type = 1;
		list.add(item);

		for (ConferencePerson person : conferencesChecked) {
			item = new SortItem();

			// A person without a name is filed under their phone number instead.
			String name = person.getName();
			if (name == null) {
				name = person.getPhoneNumber();
			}

			String headPinYin = hz2py.utf8_to_headpinyin(name);
			String key = "#";
			// The section key is the uppercased first initial when it is a letter, otherwise "#".
			if (!TextUtils.isEmpty(headPinYin)
					&& headPinYin.substring(0, 1).matches("[a-zA-Z]*")) {
				key = headPinYin.substring(0, 1).toUpperCase();
			}
			List<SortItem> si = items.get(key);
			if (si == null) {
				si = new ArrayList<SortItem>();
				items.put(key, si);
			}
			item.conferencePerson = person;
			item.title = key;
			si.add(item);
		}
		int sum = 1;
		// Sections go A to Z and then "#"; inside a section, people keep the selection order from
		// conferencesChecked.
		for (char c = 'A'; c <= 'Z'; c++) {
			String key = String.format("%c", c);
			List<SortItem> si = items.get(key);
			if (si == null) {
				continue;
			}
			boolean once = true;
			for (SortItem i : si) {
				if (once) {
					i.header = true;
					// Masking with 0xFF leaves A to Z unchanged; for example, initials A, B, B and
					// a digit give header positions A=1, B=2 and #=4.
					mapCheckedIndex.put(
							String.format("%c", c & 0xFF), sum);
					once = false;
				} else {
					i.header = false;
				}
				list.add(i);
				sum++;
			}
		}

		List<SortItem> si = items.get("#");
		if (si != null) {
			boolean once = true;
			for (SortItem i : si) {
				if (once == true) {
					i.header = true;
					mapCheckedIndex.put("#", sum);
					once = false;
				} else {
					i.header = false;
				}
				list.add(i);
				sum++;
			}
		}
		return list;
	}

	/**
	 * Copies the people picked on the group member screen into the selection, empties that
	 * screen's map and then switches to the checked tab, which rebuilds the sorted list.
	 */
	public void addGroupMember() {
		HashMap dataMap = EmGroupMemberActivity.data;
		for (String key : (Set<String>) dataMap.keySet()) {
			((HashMap) conferencePersonMember).put(key, dataMap.get(key));
		}
		dataMap.clear();
		mRadioCheck.setChecked(true);
		loadConferenceSize();
	}

	/**
	 * Adds nothing to the map itself; it only switches to the checked tab and refreshes the count.
	 */
	public void addDiscussMember() {
		mRadioCheck.setChecked(true);
		loadConferenceSize();
	}

	/**
	 * Asks before leaving with a selection; confirming finishes, and the null cancel listener just
	 * closes the dialog.
	 */
	private void showifBack() {
		CustomDialogFactory.showCommonDialog(this, getString(R.string.prompt),
				getString(R.string.is_cancel_checked_person),
				getString(R.string.affirm), getString(R.string.cancel),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(R.anim.stop, R.anim.exit);
					}
				}, null);
	}

	/**
	 * Builds the warning text: the first four names are joined with "、", further middle names are
	 * left out, and the last name is followed by the single-error text or by the count text.
	 */
	private void showIfNext(List<ConferencePerson> list) {
		Resources res = getResources();
		StringBuffer sBuilder = new StringBuffer();
		int count = 0;
		for (ConferencePerson p : list) {
			count++;

			// For example, six rejected people give names 1 to 4, then name 6, then the count text
			// with 6.
			if (count == list.size()) {
				sBuilder.append(p.getName());
				if (count == 1) {
					sBuilder.append(res
							.getString(R.string.conference_err));
				} else {
					sBuilder.append(String.format(res
							.getString(R.string.conference_err_member), count));
				}
			} else {
				if (count < 5) {
					sBuilder.append(p.getName());
					sBuilder.append("、");
				}
			}
		}
		String TitiString = res.getString(R.string.number_error);
		String confirm = res.getString(R.string.affirm);
		// Confirming the warning takes the same route as a check with no failures in nextCallBack.
		CustomDialogFactory.showCommonNoticeDialog(this, TitiString,
				sBuilder.toString(), confirm, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EmConferenceMainUI.enterRefrshConferece = 2;
						if (EmConferenceMainUI.isStart) {
							EmConferenceChooseUI.this.finish();
							overridePendingTransition(R.anim.stop, R.anim.exit);
						} else {
							EmConferenceChooseUI.this.finish();
							Intent intent = new Intent(getApplicationContext(),
									EmConferenceMainUI.class);
							startActivity(intent);
							overridePendingTransition(R.anim.stop, R.anim.exit);
						}
					}
				});

	}

	/**
	 * Tells the user that the member limit for a group (modes 4 and 6) or a discussion (modes 5
	 * and 7) is reached, and unchecks the checkbox on confirm; other modes show nothing. instance
	 * must be set.
	 */
	public static void showmemberMax(int memberMax, final CheckBox mCheckBox) {
		Resources res = instance.getResources();
		if (instance.conference_type != null
				&& (instance.conference_type.equals("4")
						|| instance.conference_type.equals("6")
						)) {
			int MAX = memberMax;
			String contentMsg = String.format(
					res.getString(R.string.group_add_member_max), MAX);

			// A limit of zero or less uses a different text instead of formatting the number.
			if (MAX <= 0) {
				contentMsg = res.getString(R.string.group_add_member_max1);
			}

			CustomDialogFactory.showCommonNoticeDialog(instance,
					res.getString(R.string.point_out), contentMsg,
					res.getString(R.string.affirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCheckBox.setChecked(false);
							return;
						}
					});
		} else if(instance.conference_type != null && (instance.conference_type.equals("5")
				|| instance.conference_type.equals("7")))
		{

			int MAX = memberMax;
			String contentMsg = String.format(
					res.getString(R.string.discuss_add_member_max), MAX);

			if (MAX <= 0) {
				contentMsg = res.getString(R.string.discuss_add_member_max1);
			}

			CustomDialogFactory.showCommonNoticeDialog(instance,
					res.getString(R.string.point_out), contentMsg,
					res.getString(R.string.affirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCheckBox.setChecked(false);
							return;
						}
					});
			
		}
	}

	/**
	 * Discussion-creation callback: it only acts when the guid matches the one this screen
	 * generated in mode 5.
	 */
	@Override
	public void handleInvite(String guid, String topic) {
		if(guid == null || currentGuid == null)
		{
			return;
		}
		if(currentGuid.equals(guid))
		{
			// Mode 7 does not navigate from here; it returns through setResult in onClick.
			if(conference_type != null && conference_type.equals("7"))
			{
				//创建讨论组时同时选择成员的不跳转
				return;
			}
			
			// The new discussion is cached in EmMainActivity.mapDiscuss with recvflag 0, its
			// details are requested, and its chat opens with type 5.
			DiscussItem item = new DiscussItem();
			item.setTopic(topic);
			item.setGuid(guid);
			item.setRecvflag(0);
			
			EmMainActivity.mapDiscuss.put(item.getGuid(), item);
			
			Intent intent = new Intent();

			Bundle bundle = new Bundle();

			bundle.putString("jid", guid);
			bundle.putString("guid", guid);
			bundle.putString("who", "discusslist");
			bundle.putInt("type", 5);
			intent.putExtras(bundle);
			
			EmDiscussManager.getInstance().getDiscussDetail(guid);
			intent.setClass(this,
					EmContactChatActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);

			// The picker closes once the chat screen has been started, so back from the chat does
			// not come back here.
			finish();
		}
		
	}

	/**
	 * The remaining discussion callbacks are required by EmDiscussImpInterface but do nothing on
	 * this screen.
	 */
	@Override
	public void handleQuitDiscuss(String guid, String jid, String username) {

	}

	@Override
	public void addDiscussListOneByOne(String guid, int count, String name,
			String ownerid, int total, String jid1, String jid2, String jid3,
			String jid4, String jid5) {

	}

	@Override
	public void addDiscussMemberOneByOne(String guid, String jid,
			String username) {
		
	}

	@Override
	public void addDiscussMember(EmDiscussItem item) {
		
	}

	@Override
	public void getDiscussListInfo(EmDiscuss mDiscuss) {
		
	}

	@Override
	public void updateDiscussInfoTopic(String guid, String topic) {
		
	}


}
