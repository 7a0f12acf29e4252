/*
 * Runs the contacts screen, which has three tabs: an organization tree, a friends list with group
 * and discussion entry rows, and phone contacts. The tab changes through the radio group or a
 * horizontal fling, and `ipage` records which tab is showing. Each tab's adapter is bound to a
 * shared static list in `EmMainActivity` (`items`, `itemsgroup`, `itemsunion`), and roster lookups
 * go through `EmMainActivity.mapRoster`. Handlers edit those lists in place and then call
 * `notifyDataSetChanged`. A search overlay, whose visibility many handlers check, matches roster
 * people and phone contacts. On the friends tab, `hasbackButton` marks a drill-down into the group
 * or discussion list; the back button or Back key undoes it.
 */
package com.em.mobile.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.ITEMTYPE;
import com.em.mobile.EmMainActivity.NODE;
import com.em.mobile.EmMainActivity.NameCompare;
import com.em.mobile.EmMainActivity.PAGEMODE;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.IndividualSetting.IndividualState;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.common.PersonInfo.EMVCARD;
import com.em.mobile.common.PersonInfo.STATETYPE;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.packet.EMDiscuss;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmDepartmentAdapter;
import com.em.mobile.util.EmFriendAdapter;
import com.em.mobile.util.EmMobileAdapter;
import com.em.mobile.util.EmSearchAdapter;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.util.hz2py;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.CustomDialogFactory.BottomMenuClickListener;
import com.em.mobile.widget.EmBreadView;
import com.em.mobile.widget.EmSortListView;
import com.em.mobile.widget.MyListView;
import com.em.mobile.widget.MyListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.RosterPacket;

/**
 * The activity is itself the listener for clicks, touches, text edits, list item clicks, the
 * letter index bars, gestures, list scrolling and group state events, so each handler tells its
 * source apart by view id, list id or flag.
 */
public class EmContactActivity extends EmActivity implements TextWatcher,
		OnClickListener, OnTouchListener, OnItemClickListener,
		EmSortListView.OnTouchingLetterChangedListener,
		OnLongClickListener, GestureDetector.OnGestureListener,
		OnScrollListener, EmGroupStateImpInterface {

	/**
	 * Set in `onCreate`; `getInstance` and the offline refresh dialog read it, and it stays null
	 * until the first `onCreate`.
	 */
	public static EmContactActivity instance = null;
	private PopupWindow mPopupMenu;
	private View mMainView;
	private View mAddButton;
	private View mTitleView;
	private RadioGroup mRadioGroup;
	private RadioButton mRadioOrg;
	private RadioButton mRadioFriends;
	private RadioButton mRadioMobile;
	private TextView mTitleTextView;
	private ImageButton mDeleteBtn;
	List<HashMap<String, Object>> itemssearch;
	/**
	 * What codes the `uiHandler` switch recognizes: `ALLFRESHIMG` refreshes the department list,
	 * `UNIONFRESHIMG` the phone list, and `REFRESHFRIEND` the friends list.
	 */
	public static final int ALLFRESHIMG = 0X101;
	public static final int UNIONFRESHIMG = 0X100;
	public static final int REFRESHFRIEND = 0X102;
	GestureDetector mGestureDetector;
	/**
	 * `onFling` uses these three limits. A leftward swipe must move more than 300 px in X and less
	 * than 40 px in Y. A velocity limit of 0 lets any nonzero horizontal speed pass.
	 */
	public static final int FLING_MIN_DISTANCE = 300; // View X距离大于这个值，识别为Fling
	public static final int FLING_MIN_Y_DISTANCE = 40;
	public static final int FLING_MIN_VELOCITY = 0;

	EmMobileAdapter listItemunionAdapter;
	EmDepartmentAdapter listItemallAdapter;
	EmFriendAdapter listItemgroupAdapter;
	TextView backButton;

	/**
	 * Passed to the friends adapter so that vcard replies refresh the friends list.
	 */
	EmVCardResultImpl friend = new EmVCardResultImpl();
	/**
	 * Passed to the department adapter so that vcard replies refresh the organization list.
	 */
	EmVCardResultImpl2 department = new EmVCardResultImpl2();

    /**
     * Receives a vcard reply and copies it into the matching roster `PersonInfo`, creating its
     * `EMVCARD` when missing. It then refreshes the department adapter and unregisters itself for
     * that user id, so each registration handles one reply.
     */
    class EmVCardResultImpl2 extends EmVCardInterface.Stub {

		@Override
		public void HandleVCardInfo(EmVCard _vcard, String type) {
			String userId = _vcard.userid;
			String name = _vcard.name;
			String email = _vcard.email;
			String unit = _vcard.unit;
			String desc = _vcard.desc;
			String voice = _vcard.voice;
			String cell = _vcard.cell;
			String title = _vcard.title;
			String pic_ver = _vcard.pic_ver;

			PersonInfo pi = EmMainActivity.mapRoster.get(userId);
			if (pi != null) {
				EMVCARD vc = pi.getVCard();
				if (vc == null) {
					vc = new EMVCARD();
					pi.setVCard(vc);
				}

				// `desc` is copied on every reply. The remaining fields are copied only when
				// `type` is non-null, so a null type updates just the description.
				vc.desc = desc;

				if (type != null) {
					vc.name = name;
					vc.email = email;
					vc.unit = unit;
					vc.voice = voice;
					vc.cell = cell;
					vc.title = title;
					vc.pic_ver = pic_ver;
				}
			}
			// The refresh runs even when the user id is not in the roster, and no card is touched
			// in that case.
			listItemallAdapter.refresh();
			try {
				EmNetManager.getInstance().removeVCardInterface(this, _vcard.userid);
			} catch (RemoteException e) {
			}
		}

	}

	/**
	 * Same copy-and-unregister logic as the class above, except that it refreshes the friends
	 * adapter instead of the department one.
	 */
	class EmVCardResultImpl extends EmVCardInterface.Stub {

		@Override
		public void HandleVCardInfo(EmVCard _vcard, String type) {
			String userId = _vcard.userid;
			String name = _vcard.name;
			String email = _vcard.email;
			String unit = _vcard.unit;
			String desc = _vcard.desc;
			String voice = _vcard.voice;
			String cell = _vcard.cell;
			String title = _vcard.title;
			String pic_ver = _vcard.pic_ver;

			PersonInfo pi = EmMainActivity.mapRoster.get(userId);
			if (pi != null) {
				EMVCARD vc = pi.getVCard();
				if (vc == null) {
					vc = new EMVCARD();
					pi.setVCard(vc);
				}

				vc.desc = desc;

				if (type != null) {
					vc.name = name;
					vc.email = email;
					vc.unit = unit;
					vc.voice = voice;
					vc.cell = cell;
					vc.title = title;
					vc.pic_ver = pic_ver;
				}
			}
			listItemgroupAdapter.refresh();
			try {
				EmNetManager.getInstance().removeVCardInterface(this, _vcard.userid);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * The switch below picks which adapter gets `notifyDataSetChanged`; codes it does not list are
	 * ignored.
	 */
	public Handler uiHandler;
	/**
	 * Changed only by the `changeTabTo*` methods and by a search result that jumps into the tree.
	 * Back key handling, flings and title taps branch on it.
	 */
	public PAGEMODE ipage = PAGEMODE.DEPARTMENT;// 0 department, 1 friend, 2mobile

	/**
	 * Read once, when the activity object is built. It is the key for the `userType` setting that
	 * decides which tabs exist and how flings cycle.
	 */
	public String ownerId = EmApplication.getInstance().getUserId_2();
	private EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();

	/**
	 * Pull-to-refresh list for the organization tree. `onItemClick` treats its positions as
	 * shifted by one from `EmMainActivity.items`.
	 */
	MyListView lvall = null;// 组织结构构
	ListView lvunion = null;// 移动通信录
	ListView lvgroup = null; // 群组列表
	public static LinearLayout llSearch;
	EmSearchAdapter listItemsearchAdapter;
	EmSortListView sortListView;

	public static EmContactActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainView = LayoutInflater.from(this).inflate(
				R.layout.activity_contact, null);
		setContentView(mMainView);
		// Must be assigned before `lvall.setonClickListener(instance)` below; otherwise that call
		// would pass null.
		instance = this;

		// Fed from `dispatchTouchEvent`, with this activity as the gesture listener, so flings are
		// seen over every child view.
		mGestureDetector = new GestureDetector(this);

		mRadioOrg = (RadioButton) findViewById(R.id.radio_org);
		mRadioFriends = (RadioButton) findViewById(R.id.radio_friends);
		mRadioFriends.setOnClickListener(this);
		mRadioMobile = (RadioButton) findViewById(R.id.radio_phone);
		mRadioMobile.setOnClickListener(this);
		backButton = (TextView) findViewById(R.id.btnback);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.GONE);

		LinearLayout ll_ing = (LinearLayout) findViewById(R.id.listgroupLayout);
		ll_ing.setOnLongClickListener(this);
		LinearLayout liunion = (LinearLayout) findViewById(R.id.listunionLayout);
		liunion.setOnLongClickListener(this);
		final ListView lvsearch = (ListView) findViewById(R.id.listsearch);
		TextView tempView1 = (TextView) findViewById(R.id.nosearch);
		lvsearch.setEmptyView(tempView1);

		// The search adapter wraps this same list object, so `beginSearch` and `afterTextChanged`
		// only mutate it and notify; they never replace it.
		if (itemssearch == null)
			itemssearch = new ArrayList<HashMap<String, Object>>();
		itemssearch.clear();
		listItemsearchAdapter = new EmSearchAdapter(EmContactActivity.this,
				itemssearch);
		lvsearch.setAdapter(listItemsearchAdapter);
		lvsearch.setOnItemClickListener(EmContactActivity.this);
		llSearch = (LinearLayout) findViewById(R.id.layoutsearch);
		// Whether this layout is visible is the flag many handlers use to mean "search is open".
		llSearch.setVisibility(View.INVISIBLE);

		lvall = (MyListView) findViewById(R.id.listall);
		lvall.setonRefreshListener(dropDownListener);
		lvall.setonClickListener(instance);
		lvunion = (ListView) findViewById(R.id.listunion);

		TextView tempView2 = (TextView) findViewById(R.id.nonemobilecontact);
		// The same empty view serves both the phone list and the friends list below.
		lvunion.setEmptyView(tempView2);

        lvgroup = (ListView) findViewById(R.id.listgroup);
        lvgroup.setEmptyView(tempView2);

        mAddButton = findViewById(R.id.btn_add);
        mAddButton.setOnClickListener(this);

        mTitleView = findViewById(R.id.rl_contact_title);
        mRadioGroup = (RadioGroup) findViewById(R.id.title_radioGroup);
        mRadioGroup.setOnCheckedChangeListener(onRadiOnCheckedChangeListener);
        mTitleTextView = (TextView) findViewById(R.id.txt_title);

        mDeleteBtn = (ImageButton) findViewById(R.id.ib_search_del);
        // The touch listener swaps the pressed and released images, and the click listener clears
        // the search text.
        mDeleteBtn.setOnTouchListener(this);
        mDeleteBtn.setOnClickListener(this);

		// Letter index bar for the friends list. The phone list has its own bar, and
		// `onTouchingLetterChanged` tells them apart by `sFlag`. Both stay hidden until their tab
		// shows them.
		sortListView = (EmSortListView) findViewById(R.id.friendsortlist);
		sortListView.setVisibility(View.INVISIBLE);
		sortListView.setOnTouchingLetterChangedListener(this);

		EmSortListView mobilesortlist = (EmSortListView) findViewById(R.id.mobilesortlist);
		mobilesortlist.setVisibility(View.INVISIBLE);
		mobilesortlist.setOnTouchingLetterChangedListener(this);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.topsearch);
		rl.setVisibility(View.INVISIBLE);
		// `onTouch` returns true for this view, so touches on the search bar are consumed there.
		rl.setOnTouchListener(this);

        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.rl_contact_title);
        titleLayout.setOnClickListener(this);
        titleLayout.setOnTouchListener(this);

		EditText editSearch = (EditText) findViewById(R.id.editsearch);
		editSearch.addTextChangedListener(this);

		Button button = (Button) findViewById(R.id.btncancel);
		button.setOnClickListener(this);
		// The three adapters share the static lists owned by `EmMainActivity`, so changes made
		// elsewhere show up here after a notify.
		listItemallAdapter = new EmDepartmentAdapter(this,
				EmMainActivity.items, department);
		lvall.setAdapter(listItemallAdapter);

		listItemgroupAdapter = new EmFriendAdapter(this,
				EmMainActivity.itemsgroup, friend);
		lvgroup.setAdapter(listItemgroupAdapter);

		listItemunionAdapter = new EmMobileAdapter(this,
                EmMainActivity.itemsunion);
		lvunion.setAdapter(listItemunionAdapter);
		lvgroup.setOnItemClickListener(this);
		lvgroup.setOnItemLongClickListener(onItemLongClickListener);

		lvunion.setOnItemClickListener(this);
		lvall.setOnItemClickListener(this);

		lvall.setOnScrollListener(this);
		lvgroup.setOnScrollListener(this);

		uiHandler = new Handler() {
			@Override
			public synchronized void handleMessage(Message _msg) {
				switch (_msg.what) {
				case UNIONFRESHIMG:
					listItemunionAdapter.notifyDataSetChanged();
					break;
				case ALLFRESHIMG:
					listItemallAdapter.notifyDataSetChanged();
					break;
				case REFRESHFRIEND:
					Log.d(TAG, "add friend step9  size : "
							+ EmMainActivity.itemsgroup.size());
					Log.d(TAG,
							"size : " + listItemgroupAdapter.getCount());
					listItemgroupAdapter.notifyDataSetChanged();
					break;
				}
			}
		};

		// A `userType` of "1" (default "0") removes the organization tab and opens friends, and
		// the friends button then takes the leftmost tab background. Any other value keeps the
		// organization list and hides the friends and phone layouts until their tabs are chosen.
		if (db.getUserSettings("userType", ownerId, "0").equals("1")) {
			mRadioOrg.setVisibility(View.GONE);
			changeTabToFriends();
			mRadioFriends.setBackgroundResource(R.drawable.tab_org_selector);
		
		}else{
		    ll_ing.setVisibility(View.GONE);
		    liunion.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
        
		// Passes the scroll state to the matching adapter. When scrolling stops, a full notify
		// redraws the rows so the adapter renders them while seeing the idle state.
		if (view == lvall) {
			listItemallAdapter.scrollState = scrollState;
			if (scrollState == SCROLL_STATE_IDLE) {
				listItemallAdapter.notifyDataSetChanged();
			}
		} else if (view == lvgroup) {
			listItemgroupAdapter.scrollState = scrollState;
			if (scrollState == SCROLL_STATE_IDLE) {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Records the visible range in the adapter. For example, first 5 with 8 visible gives last
		// 12. When nothing is visible, `lastVisibleItem` keeps its previous value.
		if (view == lvall) {
			listItemallAdapter.firstVisibleItem = firstVisibleItem;
			if (visibleItemCount > 0)
				listItemallAdapter.lastVisibleItem = firstVisibleItem
						+ visibleItemCount - 1;
		} else if (view == lvgroup) {
			listItemgroupAdapter.firstVisibleItem = firstVisibleItem;
			if (visibleItemCount > 0)
				listItemgroupAdapter.lastVisibleItem = firstVisibleItem
						+ visibleItemCount - 1;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
    
	}

	/**
	 * Rebuilds `itemssearch` from roster people and phone contacts. The caller passes text already
	 * trimmed and lower-cased, and every match becomes a type 8 row.
	 */
	void beginSearch(final String strSearch) {
		itemssearch.clear();
		// The roster lock is held over both loops, so code that also locks `mapRoster` cannot
		// change it during the scan.
		synchronized (EmMainActivity.mapRoster) {
			if (EmMainActivity.mapRoster != null) {
				Set<String> set = EmMainActivity.mapRoster.keySet();
				Iterator<String> it = set.iterator();

				while (it.hasNext()) {

					String unionJid = it.next();
					// Roster keys may carry a "#" suffix, and only the part before it is matched.
					String jid = unionJid.split("#")[0];
					PersonInfo pi = EmMainActivity.mapRoster.get(unionJid);

					// Roster match rules: the lower-cased jid, pinyin or header pinyin contains
					// the query, or the name contains it as stored, or the mobile number starts
					// with the query. The mobile test needs at least 3 characters. For example,
					// "138" matches "13800…", but "800" does not match it.
					if (pi != null
							&& (jid != null)
							&& ((jid.toLowerCase().contains(strSearch) ||

							pi.getName().contains(strSearch)
									|| (pi.getPinYin() != null && pi
											.getPinYin().toLowerCase()
											.contains(strSearch))
									|| (pi.getHeaderPinYin() != null && pi
											.getHeaderPinYin().toLowerCase()
											.contains(strSearch)) || (strSearch
									.length() >= 3
									&& pi.getMobile() != null && pi.getMobile()
									.indexOf(strSearch) == 0)))) {

						HashMap<String, Object> map = new HashMap<String, Object>();
                        // Type 8 marks a person result. `onItemClick` opens the IM card when
                        // `personjid` is set, and the phone card when it is null.
                        map.put("type", 8);
						map.put("personname", pi.getName());
						map.put("personjid", pi.getJid());

						// Falls back to the "unknown" string when the department is null or empty.
						if (!TextUtils.isEmpty(pi.getDepartment()))
							map.put("deparmentname", pi.getDepartment());
						else
							map.put("deparmentname", getString(R.string.unknown));

						itemssearch.add(map);
					}
				}

				// mobile contacts
				for (HashMap<String, Object> hashMap : EmMainActivity.itemsunion) {
					String name=(String)hashMap.get("name");
					String id=(String)hashMap.get("id");
					String phone=(String)hashMap.get("phone");
					String home=(String)hashMap.get("num_home");
					String work=(String)hashMap.get("num_work");
					String headpinyin=(String)hashMap.get("headpinyin");
					String pinyin=(String)hashMap.get("pinyin");
					Bitmap photo=(Bitmap)hashMap.get("photo");
					// Phone contact rules: name, pinyin or header pinyin contains the query as
					// stored, or, for queries of 3 or more characters, the query appears anywhere
					// in the phone, home or work number.
					if((name!=null&&name.contains(strSearch))||
							(pinyin!=null&&pinyin.contains(strSearch))||
							(headpinyin!=null&&headpinyin.contains(strSearch))||
							(strSearch.length() >= 3&&((phone!=null&&phone.contains(strSearch))||
									(home!=null&&home.contains(strSearch))||(work!=null&&work.contains(strSearch))))){
						HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("type", 8);
						map.put("personname", name);
						// A null jid is what routes a tap on this row to the phone contact card.
						map.put("personjid",null);
						map.put("id",id);
						map.put("photo",photo);
						map.put("deparmentname",
								EmApplication.mContext.getResources().getString(
										R.string.mobile_contact));
						itemssearch.add(map);
					}
					
				}
				
			
			}
		}

		// Notifies even when nothing matched, so stale results disappear.
		listItemsearchAdapter.notifyDataSetChanged();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Whitespace-only input counts as empty: results are cleared and the delete button hidden.
		// Otherwise the trimmed, lower-cased text is searched.
		if (s.toString().trim().length() > 0) {
			beginSearch(s.toString().trim().toLowerCase());
			mDeleteBtn.setVisibility(View.VISIBLE);
		} else {
			itemssearch.clear();
			listItemsearchAdapter.notifyDataSetChanged();
			mDeleteBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the search overlay. Clearing the text fires `afterTextChanged`, which empties the
	 * results and hides the delete button.
	 */
	private void cancelSearch() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
		ll.setVisibility(View.INVISIBLE);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.topsearch);
		rl.setVisibility(View.INVISIBLE);

		EditText editText = (EditText) findViewById(R.id.editsearch);
		editText.setText("");

		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the search field's window token before the input type is reset.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * Each tab switch sets all three radio states, `ipage`, the visible list layout and both index
	 * bars. Checking a button inside the group can fire the group listener, which calls back into
	 * the same switch; by then the state matches, so that nested pass changes nothing.
	 */
	private void changeTabToOrg() {
		mRadioMobile.setChecked(false);
		mRadioOrg.setChecked(true);
		mRadioFriends.setChecked(false);
		ipage = PAGEMODE.DEPARTMENT;
		backButton.setVisibility(View.GONE);
		LinearLayout listallLayout = (LinearLayout) findViewById(R.id.listallLayout);
		listallLayout.setVisibility(View.VISIBLE);
		LinearLayout listgroupLayout = (LinearLayout) findViewById(R.id.listgroupLayout);
		listgroupLayout.setVisibility(View.INVISIBLE);
		LinearLayout liunion = (LinearLayout) findViewById(R.id.listunionLayout);
		liunion.setVisibility(View.INVISIBLE);

		sortListView.setVisibility(View.INVISIBLE);
		EmSortListView mobilesortlist = (EmSortListView) findViewById(R.id.mobilesortlist);
		mobilesortlist.setVisibility(View.INVISIBLE);
		// With the organization tab present, the friends button is the middle tab, so it uses the
		// middle background.
		mRadioFriends.setBackgroundResource(R.drawable.tab_mid_selector);
	}

	private void changeTabToFriends() {

		mRadioMobile.setChecked(false);
		mRadioOrg.setChecked(false);
		mRadioFriends.setChecked(true);
		ipage = PAGEMODE.FRIEND;
		// In a group or discussion drill-down the back button shows and the letter bar is hidden,
		// because the letters index the friends list, not the group rows.
		if (hasbackButton) {
			backButton.setVisibility(View.VISIBLE);
			sortListView.setVisibility(View.INVISIBLE);
		} else {
			backButton.setVisibility(View.GONE);
			sortListView.setVisibility(View.VISIBLE);
			// Raised above the list so the bar receives touches.
			sortListView.bringToFront();
			sortListView.setFocusable(true);
		}
		LinearLayout listallLayout = (LinearLayout) findViewById(R.id.listallLayout);
		listallLayout.setVisibility(View.INVISIBLE);
		LinearLayout listgroupLayout = (LinearLayout) findViewById(R.id.listgroupLayout);
		listgroupLayout.setVisibility(View.VISIBLE);
		LinearLayout liunion = (LinearLayout) findViewById(R.id.listunionLayout);
		liunion.setVisibility(View.INVISIBLE);

		EmSortListView mobilesortlist = (EmSortListView) findViewById(R.id.mobilesortlist);
		mobilesortlist.setVisibility(View.INVISIBLE);
	}

	private void changeTabToPhone() {
		mRadioMobile.setChecked(true);
		mRadioOrg.setChecked(false);
		mRadioFriends.setChecked(false);
		ipage = PAGEMODE.MOBILE;
		backButton.setVisibility(View.GONE);
		LinearLayout listallLayout = (LinearLayout) findViewById(R.id.listallLayout);
		listallLayout.setVisibility(View.INVISIBLE);
		LinearLayout listgroupLayout = (LinearLayout) findViewById(R.id.listgroupLayout);
		listgroupLayout.setVisibility(View.INVISIBLE);
		LinearLayout liunion = (LinearLayout) findViewById(R.id.listunionLayout);
		liunion.setVisibility(View.VISIBLE);

		sortListView.setVisibility(View.INVISIBLE);
		EmSortListView mobilesortlist = (EmSortListView) findViewById(R.id.mobilesortlist);
		mobilesortlist.setVisibility(View.VISIBLE);
		mobilesortlist.bringToFront();
		mobilesortlist.setFocusable(true);
		// The friends button's background depends on whether it is the leftmost tab ("1") or a
		// middle one.
		if (db.getUserSettings("userType", ownerId, "0").equals("1")
				) {
			mRadioFriends.setBackgroundResource(R.drawable.tab_org_selector);
		} else {
			mRadioFriends.setBackgroundResource(R.drawable.tab_mid_selector2);
		}
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		case R.id.btn_add:
			showPopMenu();
			break;
		case R.id.btncancel:
			cancelSearch();
			break;
		case R.id.btnback:
			// A fresh friends adapter is built over `itemsgroup`, because the drill-down replaced
			// the adapter with one over a group or discussion list whose view type is set to 4 or
			// 5.
			listItemgroupAdapter = new EmFriendAdapter(this,
					EmMainActivity.itemsgroup, friend);
			lvgroup.setAdapter(listItemgroupAdapter);
			listItemgroupAdapter.notifyDataSetChanged();
			hasbackButton = false;
			sortListView.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.GONE);
			// The drill-down lists are emptied; `initGroupList` and `initDiscussList` refill them
			// on the next entry.
			itemsDiscussList.clear();
			itemsgroupList.clear();
			mRadioGroup.setVisibility(View.VISIBLE);
			mTitleTextView.setVisibility(View.GONE);
			mAddButton.setVisibility(View.VISIBLE);
			// Pairs with the `registerInterface` call in `initGroupList`.
			EmGroupStateManager.getInstance().removeInterface(this);
			break;
		case R.id.head_tips_refresh:

			 Log.d(TAG, "onClick head_tips_refresh");
			 
			 lvall.refresh();
			break;
		case R.id.ib_search_del:
			EditText et = (EditText) findViewById(R.id.editsearch);
			et.setText("");
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		switch (id) {
		case R.id.ib_search_del:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.delete_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.delete_down);
			}
			break;
		case R.id.rl_contact_title:
			if (llSearch.getVisibility() == View.VISIBLE) {
				break;
			}
			if (ipage == PAGEMODE.DEPARTMENT) {
				if (lvall != null) {
					lvall.setSelection(0);
					break;
				}
			}
			if (ipage == PAGEMODE.FRIEND) {
				if (lvgroup != null) {
					lvgroup.setSelection(0);
					break;
				}
			}
			if (ipage == PAGEMODE.MOBILE) {
				if (lvunion != null) {
					lvunion.setSelection(0);
					break;
				}
			}
			break;
		case R.id.topsearch:
			return true;
		}
		return false;
	}

	/**
	 * Long-press on the friends list. It is consumed and ignored during a drill-down. Rows of type
	 * 2 offer a single "delete friend" action; other rows return false, so no menu appears.
	 */
	private OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int iposition, long id) {
			if (hasbackButton) {
				return true;
			}
			int rsType = (Integer) EmMainActivity.itemsgroup.get(iposition)
					.get("type");
			if (rsType == 2) {
				String[] strArr = new String[1];
				strArr[0] = EmContactActivity.this
						.getString(R.string.delete_friend);
				CustomDialogFactory.showSelectMenuDialog(EmContactActivity.this,
						EmContactActivity.this.getString(R.string.select_operation), strArr,
						new BottomMenuClickListener() {

							@Override
							public void onItemClick(String strItem) {
								// delete friend;
								ThreadExecutorFactory.getCacheExecutor().executeOnBackgroundThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The jid is read from `itemsgroup` at the captured
											// position when the background task runs, not at
											// long-press time. The local `deleteRoster` runs only
											// after `delFriendReq` returns true.
											String jid = (String) EmMainActivity.itemsgroup.get(iposition).get("jid");
											if (EmNetManager.getInstance().delFriendReq(jid)) {
												showToast(R.string.delete_friend_success);
												EmMainActivity.instance.deleteRoster(jid);
											} else {
												showToast(R.string.delete_friend_failed);
											}
										} catch (Exception e) {
											showToast(R.string.delete_friend_failed);
											e.printStackTrace();
										}
									}
								});
							}

							@Override
							public void onCancleClick() {

							}
						}, 0);
				// Returning true consumes the long-press so that no item click follows it.
				return true;
			}
			return false;
		}
	};
	/**
	 * Rows of the group drill-down list, rebuilt by `initGroupList`. Row 0 is a type 0 placeholder
	 * that lines up with the search position.
	 */
	List<HashMap<String, Object>> itemsgroupList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Rows of the discussion drill-down list, rebuilt by `initDiscussList`, also starting with a
	 * type 0 placeholder.
	 */
	List<HashMap<String, Object>> itemsDiscussList = new LinkedList<HashMap<String, Object>>();
	/**
	 * True while the friends tab shows a group or discussion list instead of the friend rows.
	 */
	boolean hasbackButton = false;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int iposition,
			long id) {
		if (parent.getId() == R.id.listall) {
			// Maps a `listall` position to an `items` index. Position 3 reads `items[2]`, while
			// both 0 and 1 read `items[0]`.
			if (iposition > 0) {
				iposition -= 1;
			}
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			synchronized (EmMainActivity.items) {
				HashMap<String, Object> hmTemp = EmMainActivity.items
						.get(iposition);
				Integer iType = (Integer) hmTemp.get("type");
				// A type 4 row is the search entry; tapping it opens the overlay, focuses the
				// field and shows the keyboard.
				if (iType == 4) {
					LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
					ll.setVisibility(View.VISIBLE);

					RelativeLayout rl = (RelativeLayout) findViewById(R.id.topsearch);
					rl.setVisibility(View.VISIBLE);

					EditText editText = (EditText) findViewById(R.id.editsearch);
					editText.requestFocus();
					showSoftKeyBoardDelay();
				} else if (iType == ITEMTYPE.DEPARTMENT.ordinal()) {
					Boolean bExpand = (Boolean) hmTemp.get("expand");
					NODE nCur = (NODE) hmTemp.get("nodeinfo");
					ArrayList<String> lid = null;
					if (nCur.dbdt != null) {
						String[] zzjg = nCur.dbdt.ids;
						String[] zzry = nCur.dbdt.jids;
						
						if (zzjg != null) {
							// Each child id becomes a node pushed onto the front of `nCur.child`
							// through `brother`. So ids [a, b] yield b first, then a.
							for (String sid : zzjg) {
								NODE node = new NODE();
								node.brother = nCur.child;
								node.father = nCur;
								nCur.child = node;
								
								EmChatHistoryDbAdapter.DBDEPARTMENT dt = EmChatHistoryDbAdapter
										.getInstance().getDBDepartment(sid);
								node.dbdt = dt;
								node.name = dt.name;
								node.id=Integer.valueOf(sid);
								node.setPinYin(hz2py.utf8_to_pinyin(node.name));
								node.setHeaderPinYin(hz2py.utf8_to_headpinyin(node.name));
								node.sum = dt.sum;
								
							}
						}
						
						// People missing from the roster are loaded from the stored roster item as
						// offline entries and added to `mapRoster`. Ids with no stored item are
						// skipped.
						if (zzry != null) {
							for (String sjid : zzry) {
								PersonInfo pi = EmMainActivity.mapRoster
										.get(sjid);
								if (pi == null) {
									RosterPacket.Item item = EmChatHistoryDbAdapter
											.getInstance().getRosterItem(sjid);
									if (item == null) {
										continue;
									}
									
									pi = new PersonInfo(sjid, item.getName(),
											item.getMobile(),
											item.getTelephone(), null,
											STATETYPE.OFFLINE,
											item.getItemTop());
									// A group name may end in ",top", where "top" is its pin flag
									// and defaults to "0". For example, "…::Sales$x,1" gives the
									// name "…::Sales$x" and pin "1".
									for (String sGroup : item.getGroupNames()) {
										String groupName = sGroup;
										String itemTop = "0";
										if (groupName.contains(",")) {
											String[] strArray = groupName
													.split(",");
											groupName = strArray[0];
											itemTop = strArray[1];
										}
										if (groupName
												.startsWith("Enterprise Address List(Reserve)")) {
											if (zzjg != null) {

												// The path is split on "::", and the segment at
												// min(child-id count, segment count) − 1 is taken.
												// In the example, 3 child ids and 2 segments pick
												// "Sales$x".
												String[] sArray = groupName
														.split("::");
												if (sArray != null) {
													int max = zzjg.length;
													if (zzjg.length > sArray.length) {
														max = sArray.length;// 最长匹配
													}
													groupName = sArray[max - 1];
													if (groupName != null) {
														// Split on "$"; the part before it ("Sales" in the
														// example) becomes the department and the key for
														// the pin flag.
														sArray = groupName
																.split("\\u0024");
														pi.setDepartment(sArray[0]);
														pi.mapGroup.put(
																sArray[0],
																itemTop);
													}
												}
											}
										}
									}
									
									pi.setHeaderPinYin(hz2py.utf8_to_headpinyin(item.getName()));
									pi.setPinYin(hz2py.utf8_to_pinyin(item.getName()));
									EmMainActivity.mapRoster.put(sjid, pi);
								}
								
								nCur.addPerson(sjid);
								
							}
						}
						
						// Clearing `dbdt` makes this database load run only on the first tap of a
						// node.
						nCur.dbdt = null;
					}

					// A collapsed node with child departments is entered through the breadcrumb. A
					// leaf node is expanded in place by inserting its people right after the
					// tapped row.
					if (!bExpand) {
						if (nCur.child != null) {
							EmBreadView.namelist.add(nCur);
							EmMainActivity.setCurrentNode(nCur);
						} else {
							hmTemp.put("expand", true);
							List<HashMap<String, Object>> newItems = new ArrayList<HashMap<String, Object>>();
							lid = new ArrayList<String>();
							for (int i = 0; i < nCur.personlist.size(); i++) {
								// The part of the jid before "@" is collected for the presence
								// request sent after the notify.
								String uid = nCur.personlist.get(i).split("@")[0];
								lid.add(uid);
								PersonInfo pi = EmMainActivity.mapRoster
										.get(nCur.personlist.get(i));
								HashMap<String, Object> hmperson =null;
								if (pi == null) {
									hmperson = new HashMap<String, Object>();
									// Type 3 marks a person row. It starts as "OFFLINE" until the
									// presence reply arrives; a person not in the roster shows the
									// raw jid as name and pinyin.
									hmperson.put("type", 3);
									hmperson.put("itemtop", "0");
									hmperson.put("deparmentname",
											nCur.personlist.get(i)); // unknown
									hmperson.put("pinyin",
											nCur.personlist.get(i));
									hmperson.put("deparmentnum", "");
									hmperson.put("personjid",
											nCur.personlist.get(i));
									hmperson.put("state", "OFFLINE");
								} else {
									hmperson = new HashMap<String, Object>();
									hmperson.put("type", 3);
									hmperson.put("deparmentname", pi.getName());
									hmperson.put("pinyin", pi.getPinYin());
									hmperson.put("deparmentnum", pi.getSign());
									hmperson.put("personjid", pi.getJid());
									hmperson.put("state", "OFFLINE");
									// The pin flag is looked up by this department's name and
									// defaults to "0".
									String itemTop = pi.mapGroup
											.get(nCur.getName());
									if (itemTop == null) {
										itemTop = "0";
									}
									hmperson.put("itemtop", itemTop);
								}
								
								newItems.add(hmperson);
							}
							// Rows are sorted by `NameCompare` before insertion, so they appear
							// sorted under their department.
							Collections.sort(newItems, new NameCompare());
							EmMainActivity.items.addAll(iposition + 1,
									newItems);
						}
					} else {
						hmTemp.put("expand", false);
						for (int i = 0; i < nCur.personlist.size(); i++) {
							// Collapsing removes as many rows after the tapped row as the node has
							// people. This stays correct only while `personlist` has not changed
							// since it was expanded.
							EmMainActivity.items.remove(iposition + 1);
						}
					}
					
					listItemallAdapter.notifyDataSetChanged();
					// Presence is requested only when a leaf was just expanded with at least one
					// person.
					if (lid != null) {
						if (lid.size() > 0) {
							try {
								EmNetManager.getInstance().getUserPresence(lid);
							} catch (RemoteException e) {
							}
						}
					}
				} else if (iType == 2 || iType == 3) {
					String imid = (String) hmTemp.get("personjid");
					Intent intent = new Intent();
					Bundle extras = new Bundle();
					extras.putString("jid", imid);
					extras.putInt("backtype", 0);
					intent.putExtras(extras);
					intent.setClass(this, EmVCardActivity.class);
					this.startActivity(intent);
					EmMainActivity.instance.overridePendingTransition(
							R.anim.more_enter_right,
							R.anim.more_exit_left);
				}
			}
		} else if (parent.getId() == R.id.listgroup) {
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			// On the friends list, position 0 is the search entry.
			if (iposition == 0) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
				ll.setVisibility(View.VISIBLE);

				RelativeLayout rl = (RelativeLayout) findViewById(R.id.topsearch);
				rl.setVisibility(View.VISIBLE);

				EditText editText = (EditText) findViewById(R.id.editsearch);
				editText.requestFocus();
				showSoftKeyBoardDelay();
			} else {
				if (hasbackButton) {
					// group
					if (mRadioGroup.getVisibility() == View.GONE) {
						// In a drill-down, the adapter's view type decides the action: 4 opens the
						// group chat, 5 opens the discussion. Both radio-group states lead to the
						// same result.
						if (listItemgroupAdapter != null&& listItemgroupAdapter.getItemViewType() == 4) {
							itemClickforGroup(iposition);
						}
						else if (listItemgroupAdapter != null&& listItemgroupAdapter.getItemViewType() == 5) {
							itemClickfordiscuss(iposition);
						} 
					} else {
						if (listItemgroupAdapter != null&& listItemgroupAdapter.getItemViewType() == 5) {
							itemClickfordiscuss(iposition);
						} 
						else if (listItemgroupAdapter != null&& listItemgroupAdapter.getItemViewType() == 4) {
							itemClickforGroup(iposition);
						}
					}
					return;
				} else {
					// 点击群组
					if (iposition == 1) {
						// In the main friends list, position 1 opens the group list, position 2
						// the discussion list, and later positions are friend rows from
						// `itemsgroup`.
						initGroupList();
					}
					else if (iposition == 2) {
						initDiscussList();
					} else {

						String imid = (String) EmMainActivity.itemsgroup
								.get(iposition).get("jid");
						Intent intent = new Intent();
						Bundle extras = new Bundle();
						extras.putString("jid", imid);
						extras.putInt("backtype", 0);
						intent.putExtras(extras);
						intent.setClass(this, EmVCardActivity.class);
						this.startActivity(intent);
						EmMainActivity.instance.overridePendingTransition(
								R.anim.more_enter_right,
								R.anim.more_exit_left);
					}
				}
			}

		} else if (parent.getId() == R.id.listunion) {
			if (llSearch.getVisibility() == View.VISIBLE) {
				return;
			}
			// On the phone list, position 0 is the search entry, and later positions index
			// `itemsunion` directly.
			if (iposition == 0) {
				LinearLayout ll = (LinearLayout) findViewById(R.id.layoutsearch);
				ll.setVisibility(View.VISIBLE);

				RelativeLayout rl = (RelativeLayout) findViewById(R.id.topsearch);
				rl.setVisibility(View.VISIBLE);

				EditText editText = (EditText) findViewById(R.id.editsearch);
				editText.requestFocus();
				showSoftKeyBoardDelay();
				

				return;
			}
			HashMap<String, Object> hashMap = EmMainActivity.itemsunion
					.get(iposition);
			String jid=(String)hashMap.get("jid");
			// A phone contact linked to an IM jid opens the IM card, with the phone id passed
			// along. Otherwise the phone card opens.
			if (jid!=null) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("jid", jid);
				extras.putInt("backtype", 0);
				extras.putString("id", (String)hashMap.get("id"));
				intent.putExtras(extras);
				intent.setClass(this, EmVCardActivity.class);
				this.startActivity(intent);
				EmMainActivity.instance
						.overridePendingTransition(
								R.anim.more_enter_right,
								R.anim.more_exit_left);
			} else {
				String imid = (String)hashMap.get("id");
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				extras.putString("id", imid);
				intent.putExtras(extras);
				intent.setClass(this, EmMobileVCardActivity.class);
				this.startActivity(intent);
				EmMainActivity.instance
						.overridePendingTransition(
								R.anim.more_enter_right,
								R.anim.more_exit_left);
			}

		} else if (parent.getId() == R.id.listsearch) {
			// Search results are read from `itemssearch` by position. Here `beginSearch` produces
			// only type 8 rows.
			HashMap<String, Object> hmTemp = itemssearch.get(iposition);

			Integer iType = (Integer) hmTemp.get("type");
			if (iType == 9) {
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.menubk);
				rl.setVisibility(View.VISIBLE);

				NODE nA = (NODE) hmTemp.get("nodeinfo");
				// A node directly under `mainunion` only reveals the tab layouts. Any other node
				// switches to the department tab and rebuilds the breadcrumb path to it.
				if (nA.father == EmMainActivity.mainunion) {
					rl = (RelativeLayout) findViewById(R.id.tabcontact);
					rl.setVisibility(View.VISIBLE);
				} else {
					rl = (RelativeLayout) findViewById(R.id.tabcontact);
					rl.setVisibility(View.VISIBLE);
					ipage = PAGEMODE.DEPARTMENT;
					// 使用系统目录树
					List<NODE> llgetpath = new ArrayList<NODE>();
					// Walks up from the node to `maintree`, then reverses the list. For the path
					// maintree→A→B, tapping B collects [B, A] and the breadcrumb becomes [A, B].
					NODE nCur = nA;
					while (nCur != EmMainActivity.maintree) {
						llgetpath.add(nCur);
						nCur = nCur.father;
					}
					synchronized (EmMainActivity.items) {
						EmBreadView.namelist.clear();
						for (int i = llgetpath.size() - 1; i >= 0; i--) {
							EmBreadView.namelist.add(llgetpath.get(i));
						}
						EmMainActivity.setCurrentNode(nA);
					}
				}
			} else if (iType == 8) {
				Intent intent = new Intent();
				Bundle extras = new Bundle();
				String jid = (String) hmTemp.get("personjid");
				if (jid != null) {
					extras.putString("jid", jid);
					extras.putInt("backtype", 0);
					intent.putExtras(extras);
					intent.setClass(this, EmVCardActivity.class);
					this.startActivity(intent);
					EmMainActivity.instance.overridePendingTransition(
							R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					String imid = (String)hmTemp.get("id");
					Intent intent2 = new Intent();
					Bundle extras2 = new Bundle();
					extras2.putString("id", imid);
					intent2.putExtras(extras2);
					intent2.setClass(this, EmMobileVCardActivity.class);
					this.startActivity(intent2);
					EmMainActivity.instance
							.overridePendingTransition(
									R.anim.more_enter_right,
									R.anim.more_exit_left);
				}

			}
		}
	}

	@Override
	public void onTouchingLetterChanged(final int iId, final String sFlag) {
		// Letter jumps are ignored while search is open.
		if (llSearch.getVisibility() == View.VISIBLE) {
			return;
		}
		if (sFlag.equals("friend")) {
			ListView lv1 = (ListView) findViewById(R.id.listgroup);
			// Friends bar: indices 0 and 1 select rows 0 and 1 directly, which are the search and
			// group rows.
			if(iId == 0 || iId == 1)
				lv1.setSelection(iId);
			else if(iId < 28){
			
			// Indices 2 to 27 map to 'A' to 'Z' (2→'A', 27→'Z'), and the row comes from
			// `mapFriendIndex`. A letter with no entry leaves the selection unchanged; index 28
			// and above jumps to "#".
			char cBar = (char) (iId + 65 - 2);
			String sBar = String.format("%c", cBar);
			Integer iSel = EmMainActivity.mapFriendIndex.get(sBar);
			if (iSel != null) {
				lv1.setSelection(iSel);
			}
			}else{
				Integer iSel = EmMainActivity.mapFriendIndex.get("#");
				if (iSel != null) {
					lv1.setSelection(iSel);
				}
			}
		} else {
			ListView lv1 = (ListView) findViewById(R.id.listunion);
			if (iId == 0) {
				lv1.setSelection(iId);
			} else {
				if (iId < (27)) {
					// This bar has no group row: index 1 gives 'A'. Only index 0 is a direct
					// row, and indices from 27 up jump to the "#" section.
					char cBar = (char) (iId + 65 - 1);
					// For example, index 1 gives 'A' and index 26 gives 'Z'.
					String sBar = String.format("%c", cBar);
					Integer iSel = EmMainActivity.mapMobileFriendIndex.get(sBar);
					if (iSel != null) {
						lv1.setSelection(iSel);
					}

				} else{
					Integer iSel = EmMainActivity.mapMobileFriendIndex
							.get("#");
					if (iSel != null) {
						lv1.setSelection(iSel);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key unwinds in this order: group or discussion drill-down, then the open
		// search, then one breadcrumb level of the tree. Only when none of these applies does it
		// go to the home screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (ipage == PAGEMODE.FRIEND && hasbackButton) {
				// Restores the friends adapter and the title bar like the `btnback` click does,
				// and stops group state events.
				listItemgroupAdapter = new EmFriendAdapter(this,
						EmMainActivity.itemsgroup, friend);
				lvgroup.setAdapter(listItemgroupAdapter);
				listItemgroupAdapter.notifyDataSetChanged();
				hasbackButton = false;
				sortListView.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.GONE);
				mRadioGroup.setVisibility(View.VISIBLE);
				mTitleTextView.setVisibility(View.GONE);
				mAddButton.setVisibility(View.VISIBLE);
				EmGroupStateManager.getInstance().removeInterface(this);
				return true;
			}
			// 如果当前为搜索页面，则关闭搜索页面
			if (llSearch.getVisibility() == View.VISIBLE) {

				cancelSearch();
				return true;
			}

			// 如果当前为机构
			if (ipage == PAGEMODE.DEPARTMENT) {
				// The breadcrumb is changed under the `items` lock, the same lock used when
				// expanding tree rows.
				synchronized (EmMainActivity.items) {
					if (!EmBreadView.namelist.isEmpty()) {
						int iLevel = EmBreadView.namelist.size();
						// Pops the last breadcrumb level. With 3 levels, index 2 is removed and
						// index 1 becomes the current node. If none is left, the top level is
						// shown with a null node.
						EmBreadView.namelist.remove(iLevel - 1);

						if (EmBreadView.namelist.isEmpty()) {
							// 返回第一层，画第一层
							EmMainActivity.setCurrentNode(null);
							return true;
						}

						EmMainActivity
								.setCurrentNode(EmBreadView.namelist
										.get(iLevel - 2));
						return true;
					}// 判断一层还是多级
				}// end sync
			}// end if org

			// 返回
			Intent i = new Intent(Intent.ACTION_MAIN);
			// Sends the user to the home screen instead of finishing this activity.
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is shown to the gesture detector first, so flings are seen even over lists
		// that consume the touch themselves.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings do nothing while search is open. While the add button is hidden, which happens
		// during a drill-down, they are consumed without switching tabs.
		if (llSearch.getVisibility() == View.VISIBLE) {
			return false;
		}
		if (mAddButton.getVisibility() == View.GONE) {
			return true;
		}
		// A left swipe cycles department→friends→phone. From phone it goes back to department only
		// for `userType` "2", otherwise to friends.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY
				&& Math.abs(e1.getY() - e2.getY()) < FLING_MIN_Y_DISTANCE) {
			if (ipage == PAGEMODE.DEPARTMENT) {
				changeTabToFriends();

			} else if (ipage == PAGEMODE.FRIEND) {
				changeTabToPhone();
			} else if (ipage == PAGEMODE.MOBILE) {
				if (db.getUserSettings("userType", ownerId, "0").equals("2")
				) {
					changeTabToOrg();
				} else {
					changeTabToFriends();
				}
			}
			return true;
		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (ipage == PAGEMODE.DEPARTMENT) {
				changeTabToPhone();

			} else if (ipage == PAGEMODE.FRIEND) {
				if (db.getUserSettings("userType", ownerId, "0").equals("2")
				) {
					changeTabToOrg();
				} else {
					changeTabToPhone();
				}
			} else if (ipage == PAGEMODE.MOBILE) {
				changeTabToFriends();
			}
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
        return false;
	}



	/**
	 * Listener that handles refresh requests
	 */
	MyListView.OnRefreshListener dropDownListener = new OnRefreshListener() {

		// Pull-to-refresh handler. When online, it reloads the roster on a new thread. When
		// offline, it stops the refresh at once and shows a network notice dialog.
		@Override
		public void onRefresh() {
			Log.e("baoshan", "OnRefreshListener onRefresh");
			
	        if(EmApplication.instance.getOnlineState() != IndividualState.OFFLINE.ordinal()){

				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							EmNetManager.getInstance().reLoadRoster();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else{
	        	// offline: stop refreshing and show the network notice
	        	onRefreshComplete();
				if(EmContactActivity.instance != null)
					CustomDialogFactory.showCommonNoticeDialog(EmContactActivity.instance,
							EmContactActivity.instance.getResources().getString(R.string.net_connection_error_title),
							EmContactActivity.instance.getResources().getString(R.string.must_connection_wifi),
							EmContactActivity.instance.getResources().getString(R.string.affirm), null);
			}
						
		}
	};

	/**
	 * Call onRefreshComplete when your list has been refreshed.
	 */
	public void onRefreshComplete() {
		// Ends the pull-to-refresh state of the organization list.
		lvall.onRefreshComplete();
	}
	
	public void onRefreshFailed() {
		// Puts the organization list's pull-to-refresh into its failed state.
		lvall.onRefreshFailed();
	}
	
	public void refreshContact() {
		// Starts the organization list's refresh, the same action as tapping the refresh tip.
		lvall.refresh();
	}

	/**
	 * Switches tabs when a radio button is checked, unless search is open.
	 */
	private RadioGroup.OnCheckedChangeListener onRadiOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, final int checkedId) {
            switch (checkedId) {
                case R.id.radio_org:
                    if (llSearch.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    changeTabToOrg();
                    break;
                case R.id.radio_friends:
                    if (llSearch.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    changeTabToFriends();
                    break;
                case R.id.radio_phone:
                    if (llSearch.getVisibility() == View.VISIBLE) {
                        break;
                    }
                    changeTabToPhone();
                    break;
            }
        }
    };

    private void showPopMenu() {
        // The popup is built once on first use and kept; later calls only show or dismiss it.
        if (mPopupMenu == null) {
        	View contentView = LayoutInflater.from(this).inflate(R.layout.contacts_pop_menu, null);
        	Button btnCreateGroup = (Button) contentView.findViewById(R.id.btn_create_group);
        	Button btnCreateDisscuss = (Button) contentView.findViewById(R.id.btn_create_discuss);
           
        	OnClickListener listener = new OnClickListener() {
        		@Override
				public void onClick(View v) {
					// "Create discussion" opens the chooser with `open_type` 5. "Create group"
					// uses `open_type` 4 and also needs `EmMainActivity.groupEnable`. Both first
					// check the network, and the popup closes after any tap.
					switch (v.getId()) {
					case R.id.btn_create_discuss:
						if(!NetworkChecker.isNetworkConnected(EmContactActivity.this)){
							showToast(R.string.netcannotuse);
						}else{
							Intent intent = new Intent(EmContactActivity.this, EmConferenceChooseUI.class);
							intent.putExtra("open_type", 5);
							intent.putExtras(intent.getExtras());
							startActivity(intent);
						}
						break;
					case R.id.btn_create_group:
						if(!NetworkChecker.isNetworkConnected(EmContactActivity.this)){
							showToast(R.string.netcannotuse);
						}else{
							if (!EmMainActivity.groupEnable){
								showToast(R.string.groupenable);
								break;
							}
							Intent intent = new Intent(EmContactActivity.this, EmConferenceChooseUI.class);
							intent.putExtra("open_type", 4);
							intent.putExtras(intent.getExtras());
							startActivity(intent);
						}
						break;
					default:
						break;
					}
					mPopupMenu.dismiss();
				}
        	};
        	
        	// Any touch on the popup content dismisses it, and returning false lets buttons still
        	// receive the click.
        	contentView.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mPopupMenu.dismiss();
					return false;
				}
			});
           
        	btnCreateGroup.setOnClickListener(listener);
        	btnCreateDisscuss.setOnClickListener(listener);
            // Spans the screen width and drops down right under the title bar.
            mPopupMenu = new PopupWindow(contentView,
                    getResources().getDisplayMetrics().widthPixels, LayoutParams.WRAP_CONTENT);
            mPopupMenu.setOutsideTouchable(true);
            // A background drawable is set so that the outside-touch dismissal of `PopupWindow`
            // takes effect.
            mPopupMenu.setBackgroundDrawable(new ColorDrawable(0));
            mPopupMenu.setFocusable(true);
            mPopupMenu.setAnimationStyle(R.style.PopupAnimation);
        }

        if (mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        } else {
            mPopupMenu.showAsDropDown(mTitleView, 0, 0);
        }
    }

    private void initGroupList(){
    	itemsgroupList.clear();
		Set<String> sSet = EmMainActivity.mapGroup.keySet();
		Iterator<String> it = sSet.iterator();
		// Registers for group state events while the group list is shown. The btnback handler
		// and the Back key unregister it.
		EmGroupStateManager.getInstance().registerInterface(this);
        // The type 0 first row lines up with the search entry at position 0.
        HashMap<String, Object> hashmap = new HashMap<String, Object>();
        hashmap.put("type", 0);
        itemsgroupList.add(hashmap);
        
		// Rows follow `mapGroup`'s key iteration order, with "number" formatted like "(12)" from
		// the member count.
		while (it.hasNext()) {
			hashmap = new HashMap<String, Object>();
			String sTemp = it.next();
			GroupInfo gi = EmMainActivity.mapGroup.get(sTemp);
			String recvMsgSet=gi.getRcvMsgSet();
			hashmap.put("type",4);

			hashmap.put("number",String.format("(%d)", gi.sum));
			hashmap.put("name", gi.getName());
			hashmap.put("groupinfo", gi);
			hashmap.put("gid", gi.getGroupId());
			// A group is marked blocked when its receive setting is either no-show option, or when
			// group messages are switched off globally.
			if((recvMsgSet != null && (recvMsgSet.equals("OPT_NO_RECV_NO_SHOW") || 
					recvMsgSet.equals("OPT_RECV_NO_SHOW")))
					|| (IndividualSetting.getInstance().getGroupMsg()==false)) {
				hashmap.put("isblock", true);
			} else {
				hashmap.put("isblock", false);
			}
			itemsgroupList.add(hashmap);
		}
		
		// More than 1 row means at least one real group beyond the placeholder. Only then does the
		// view switch to the drill-down; otherwise a toast says there is nothing to show.
		if(itemsgroupList.size() > 1){
			listItemgroupAdapter = new EmFriendAdapter(this,
					itemsgroupList, friend);
			listItemgroupAdapter.setItemViewType(4);
			lvgroup.setAdapter(listItemgroupAdapter);
			listItemgroupAdapter.notifyDataSetChanged();
			backButton.setVisibility(View.VISIBLE);
			sortListView.setVisibility(View.INVISIBLE);
			hasbackButton = true;
			mRadioGroup.setVisibility(View.GONE);
			mAddButton.setVisibility(View.GONE);
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleTextView.setText(R.string.group);
		}else
			Toast.makeText(EmContactActivity.this, R.string.no_group_or_discuss, 2000).show();
    }
    
    private void itemClickforGroup(int iposition){
    	// The group id is sent as "jid" with type 1, using request code 4.
    	String imid=(String) itemsgroupList.get(iposition).get("gid");
    	Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("jid", imid);
		extras.putInt("type", 1);
		intent.putExtras(extras);
		intent.setClass(EmContactActivity.this, EmContactChatActivity.class);
		startActivityForResult(intent, 4);
		EmContactActivity.this.overridePendingTransition(
				R.anim.more_enter_right, R.anim.more_exit_left);
    }
     
    private void initDiscussList(){ 
    	itemsDiscussList.clear();
		 HashMap<String, Object> hashmap = new HashMap<String, Object>();
		 hashmap.put("type", 0);
		 itemsDiscussList.add(hashmap);
                 // Discussions come from the locally stored discussion info, not from the network.
                 LinkedList<EMDiscuss.Item> itemlist = EmChatHistoryDbAdapter.getInstance().getDiscussLoacalInfo().getItemList();
                 if(itemlist!=null && itemlist.size()>0){
                         synchronized(itemsDiscussList){
                             Iterator<EMDiscuss.Item> iterator = itemlist.iterator();
                             while(iterator.hasNext()) {
                                 EMDiscuss.Item item = iterator.next();
                                 HashMap<String, Object> hashmap1 = new HashMap<String, Object>();
                                 hashmap1.put("type", 5);
                                 hashmap1.put("creatorjid", item.getCreatorJid());
                                 hashmap1.put("guid", item.getGuid());
                                 hashmap1.put("topic", item.getTopic());
                                 hashmap1.put("usernum", item.getUsernum());
                                 hashmap1.put("recvflag", item.getRecvflag());
                                 // `HashMap` equality compares all six entries, so only rows
                                 // identical in every field are skipped as duplicates.
                                 if(itemsDiscussList != null && !itemsDiscussList.contains(hashmap1))
                                     itemsDiscussList.add(hashmap1);
                             }
                         }
                                            
                         listItemgroupAdapter = new EmFriendAdapter(this,
                                 itemsDiscussList, friend);
						listItemgroupAdapter.setItemViewType(5);
                         lvgroup.setAdapter(listItemgroupAdapter);
                         listItemgroupAdapter.notifyDataSetChanged();
                         backButton.setVisibility(View.VISIBLE);
                         sortListView.setVisibility(View.INVISIBLE);
                         hasbackButton = true;
                         mRadioGroup.setVisibility(View.GONE);
                         mAddButton.setVisibility(View.GONE);
                         mTitleTextView.setVisibility(View.VISIBLE);
                         mTitleTextView.setText(R.string.discuss);
                 }else{
                     Toast.makeText(EmContactActivity.this, R.string.no_group_or_discuss, 2000).show();
                 }
    }
    
    private void itemClickfordiscuss(int iposition){
		// Positions past the end of the discussion list are ignored.
		if(iposition >= itemsDiscussList.size())
			return;
    	
    	// The discussion guid is sent as both "jid" and "guid", with type 5 and "who" set to
    	// "discusslist".
    	String imid=(String) itemsDiscussList.get(iposition).get("guid");
    	Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("jid", imid);
		extras.putString("guid", imid);
		extras.putString("who", "discusslist");
		extras.putInt("type", 5);		
		intent.putExtras(extras);
		intent.setClass(EmContactActivity.this, EmContactChatActivity.class);
		startActivityForResult(intent, 4);
		EmContactActivity.this.overridePendingTransition(
				R.anim.more_enter_right, R.anim.more_exit_left);
    }

	/**
	 * Recomputes the blocked flag of every group row with the same rule as `initGroupList`. The
	 * placeholder row has no gid and is skipped. The notify runs on the UI thread, so callers may
	 * be on any thread.
	 */
	public void resetGroupList(){
		for (HashMap<String, Object> hashmap : itemsgroupList) {
        	String gid =(String) hashmap.get("gid");
        	if(gid ==null)continue;
        	String recvMsgSet=EmMainActivity.mapGroup.get(gid).getRcvMsgSet();
        	
			if((recvMsgSet != null && (recvMsgSet.equals("OPT_NO_RECV_NO_SHOW") || 
					recvMsgSet.equals("OPT_RECV_NO_SHOW")))
					|| (IndividualSetting.getInstance().getGroupMsg()==false)) {
				
				hashmap.put("isblock", true);
			}else{
				hashmap.put("isblock", false);
			}
			
        }
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	public void delGroup(String gid){
		// Removes the first row with this group id. The loop ends right after the removal, because
		// the for-each iterator rejects a list that changed under it.
		for (HashMap<String, Object> hashmap : itemsgroupList) {
        	String sgid =(String) hashmap.get("gid");
        	if((sgid !=null)&&sgid.equals(gid)){
        		itemsgroupList.remove(hashmap);
        		break;
        	}
        }
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void resetDiscussList(){
		// Copies each discussion's current receive flag from `EmMainActivity.mapDiscuss` into its
		// row, skipping the placeholder row.
		for (HashMap<String, Object> hashmap : itemsDiscussList) {
        	String gid =(String) hashmap.get("guid");
        	if(gid ==null)continue;
			hashmap.put("recvflag", EmMainActivity.mapDiscuss.get(gid).getRecvflag());
        }
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		});
	}
	
	public void delDiscuss(String guid){
		// Removes the first row with this guid and stops, as `delGroup` does. The guid argument is
		// dereferenced, so it must not be null.
		for (HashMap<String, Object> hashmap : itemsDiscussList) {
        	String gid =(String) hashmap.get("guid");
        	if(gid !=null){
        		if(guid.equals(gid)){
        			itemsDiscussList.remove(hashmap);
        			break;
        		}
        	}
        }
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void groupStateNewMemberJoinGroup(String groupid, String from, String username, String affiliation) {
		}

	@Override
	public void groupStateMemberLeaveGroup(String groupid, String from) {
	}

	@Override
	public void groupStateChangeGroupName(final String groupid, final String name) {
		// Of the group state events, only a name change affects this screen: it renames the
		// matching row. An empty group id matches nothing, and the list still notifies.
		for (HashMap<String, Object> hashmap : itemsgroupList) {
        	String sgid =(String) hashmap.get("gid");
        	if((sgid !=null)&&(!TextUtils.isEmpty(groupid))&&groupid.equals(sgid)){
        		hashmap.put("name", name);
        		break;
        	}
        }
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listItemgroupAdapter.notifyDataSetChanged();
			}
		});
	}

	
	@Override
	public void groupStateChangeNickName(String groupid, String from, String nickname) {
		
	}

	@Override
	public void groupStateDoEnd(String fromGroupName) {
		}

	@Override
	public void groupStateDoTicked(String fromGroupName) {
		}

	@Override
	public void groupStateChangeGroupPublic(final String fromGroupName, final String ispublic) {
		
	}

    
}
