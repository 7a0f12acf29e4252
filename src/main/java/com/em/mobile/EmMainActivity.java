/*
 * Hosts the tabs after login and keeps the app-wide state in static fields that other screens read
 * and write. onCreate reads the login extras, registers the service callbacks, starts one
 * background load of roster, groups, call log, drafts and phone contacts, and shows the tab named
 * by the "tab" extra. Worker threads hand their results to the main thread through uiHandler,
 * which forwards messages to whichever hub is current; pages are told to redraw through their own
 * handlers. Service callbacks update the static caches, and loginOut clears them before returning
 * to the login screen.
 */
package com.em.mobile;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.aidl.EmDiscuss;
import com.em.mobile.aidl.EmDiscussItem;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmUserPara;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.aidl.RosterItem;
import com.em.mobile.bean.AtMsgInfo;
import com.em.mobile.bean.EmGroupMember;
import com.em.mobile.bean.MobileContacts;
import com.em.mobile.bean.SearchPerson;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.EM2PhoneObserver;
import com.em.mobile.common.GlobalConfig;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionManager;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.interfaceimpl.modle.EmGroupResultManager;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmMeetingImpInterface;
import com.em.mobile.interfaceimpl.modle.EmMeetingManager;
import com.em.mobile.interfaceimpl.modle.EmPresenceImpInterface;
import com.em.mobile.interfaceimpl.modle.EmPresenceManager;
import com.em.mobile.interfaceimpl.modle.EmRosterImpInterface;
import com.em.mobile.interfaceimpl.modle.EmRosterManager;
import com.em.mobile.interfaceimpl.modle.EmSaasImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSaasInfoManager;
import com.em.mobile.interfaceimpl.modle.EmSessionListManager;
import com.em.mobile.main.EmCallFragment;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmMineActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.main.EmWorkActivity;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EMDiscussInterface;
import com.em.mobile.service.aidl.EMGroupInterface;
import com.em.mobile.service.aidl.EmAddPersonInfoInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmCompanyNameInterface;
import com.em.mobile.service.aidl.EmGroupStateInterface;
import com.em.mobile.service.aidl.EmLoginResultInterface;
import com.em.mobile.service.aidl.EmMailInterface;
import com.em.mobile.service.aidl.EmMultChatInterface;
import com.em.mobile.service.aidl.EmNetStatusInterface;
import com.em.mobile.service.aidl.EmSipRegistrationInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EM2PhoneSubject;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmDraft;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.MobileContactUtil;
import com.em.mobile.util.hz2py;
import com.em.mobile.widget.CustomDialogFactory;
import com.em.mobile.widget.EmBreadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Presence;

/**
 * The main screen after login: a tab host over the session list, contacts, calls, work apps and
 * "me", and the owner of the caches the rest of the app reads (roster, groups, discussions, phone
 * contacts, call log, sessions, company URLs). It also owns the service callbacks that
 * service.EmNetManager registers again on every reconnection.
 *
 * Tabs 0 sessions, 1 contacts, 2 calls, 3 work, 4 me; the int extra "tab" selects one, also for a
 * running instance (onNewIntent). Activity pages run in this ActivityGroup, so a page's
 * startActivity goes through here and callers apply the transition on EmMainActivity.instance.
 */
public class EmMainActivity extends ActivityGroup implements EM2PhoneObserver,
		EmAudioSessionImpInterface, View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "EmMainActivity";

	/**
	 * Tab indices are positions in TAB_IDS and the values of the "tab" extra; selectTab maps any
	 * value outside 0..4 back to TAB_SESSION.
	 */
	public static final int TAB_SESSION = 0;
	public static final int TAB_CONTACT = 1;
	public static final int TAB_CALL = 2;
	public static final int TAB_WORK = 3;
	public static final int TAB_MINE = 4;

	// ---------------------------------------------------------------- static state
	public static EmMainActivity instance = null;
	/** Created on the main looper at class init, so senders may use it before onCreate. */
	public static Handler uiHandler = new MainHandler();
	/**
	 * Set in onResume and cleared in onDestroy only while it still points at this hub;
	 * showLoginConflict, PromptToReLogin and OnCall use it as the context for dialogs and the
	 * incoming screen when it is not finishing.
	 */
	public static Activity currentactivity = null;

	/**
	 * Roster cache keyed by bare jid, filled by addRosterItem, AddPersonResultImpl, getPerson and
	 * the stored-roster branch of loadRoster; presence updates change the PersonInfo objects in
	 * place.
	 */
	public static ConcurrentHashMap<String, PersonInfo> mapRoster = new ConcurrentHashMap<String, PersonInfo>();
	/**
	 * Group cache; displayName looks a group up by the part of its jid before '@' first and by the
	 * full jid second.
	 */
	public static Map<String, GroupInfo> mapGroup = new ConcurrentHashMap<String, GroupInfo>();
	/**
	 * Discussions keyed by guid, filled by addDiscussListOneByOne and handleInvite.
	 */
	public static Map<String, DiscussItem> mapDiscuss = new ConcurrentHashMap<String, DiscussItem>();

	/**
	 * Phone-contact rows: row 0 is a search row (type 0), then one row per contact sorted by
	 * pinyin; GetMobileContactThread replaces the content under a lock on the list, and onClick
	 * indexes it with an Integer tag.
	 */
	public static List<HashMap<String, Object>> itemsunion = new ArrayList<HashMap<String, Object>>();
	/**
	 * itemsdial is the list the call page shows, itemsdialback every call-log row; when both have
	 * the same size the page is showing all rows, and addCallItem and AddNewTelConferenceItem use
	 * that size test to decide whether a new row also joins itemsdial.
	 */
	public static List<HashMap<String, Object>> itemsdial = new ArrayList<HashMap<String, Object>>();
	public static List<HashMap<String, Object>> itemsdialback = new ArrayList<HashMap<String, Object>>();
	public static List<HashMap<String, Object>> itemstelconference = new ArrayList<HashMap<String, Object>>();
	public static List<HashMap<String, Object>> itemsseesion = new ArrayList<HashMap<String, Object>>();
	/**
	 * Session list, newest first; this class reads and writes it only inside synchronized blocks
	 * on the list object.
	 */
	public static List<EmSession> itemssessionList = new ArrayList<EmSession>();
	/**
	 * Friend page rows built by buildFriendRows; presence updates rewrite the "state" of matching
	 * rows and deleteRoster removes rows by "jid".
	 */
	public static List<HashMap<String, Object>> itemsgroup = new ArrayList<HashMap<String, Object>>();
	public static List<HashMap<String, Object>> itemssearch = new ArrayList<HashMap<String, Object>>();
	/**
	 * Organisation page rows built by setCurrentNode for the node being shown; presenceImpl
	 * rewrites "state" and "deparmentnum" (the signature) of matching rows in place.
	 */
	public static List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

	/**
	 * Phone number with spaces and dashes removed, mapped to the phone contact id; the first
	 * contact seen with a number keeps it.
	 */
	public static Map<String, String> mapMobileContact = new ConcurrentHashMap<String, String>();
	/**
	 * Mobile number to roster jid, filled together with the roster; search and the
	 * belongtodepartment flag of phone-contact rows look numbers up here.
	 */
	public static Map<String, String> mapMobileNumber = new ConcurrentHashMap<String, String>();
	/**
	 * Friend group name to its people, rebuilt by buildFriendRows; deleteRoster removes a jid from
	 * every list.
	 */
	public static Map<String, List<PersonInfo>> mapFriend = new ConcurrentHashMap<String, List<PersonInfo>>();
	/**
	 * Index letter to the position of that letter's first row, in itemsgroup here and in
	 * itemsunion for mapMobileFriendIndex.
	 */
	public static ConcurrentHashMap<String, Integer> mapFriendIndex = new ConcurrentHashMap<String, Integer>();
	public static ConcurrentHashMap<String, Integer> mapMobileFriendIndex = new ConcurrentHashMap<String, Integer>();
	public static Map<String, NOTIFICATION_INFO> mapNotify = new ConcurrentHashMap<String, NOTIFICATION_INFO>();
	public static Map<String, NOTIFICATION_MAIL> mapMailNotify = new ConcurrentHashMap<String, NOTIFICATION_MAIL>();
	public static int notifycode = 0;
	public static int mailnotifycode = 0;

	/**
	 * Drafts keyed by jid in a plain HashMap; loadDrafts merges the stored drafts into it on the
	 * main thread.
	 */
	public static HashMap<String, EmDraft> emDraftList = new HashMap<String, EmDraft>();
	/**
	 * Mention entries keyed by session jid; deletesession drops the entry of the session it
	 * removes.
	 */
	public static Map<String, AtMsgInfo> atInfoList = new ConcurrentHashMap<String, AtMsgInfo>();
	/** Number of sessions with unread messages, shown on the session tab. */
	public static int newsession = 0;

	/**
	 * One instance for the process: registerCallbacks hands it to the service, and
	 * EmGroupStateResultImpl forwards DoTicked and DoEnd to it.
	 */
	public static EMGroupResultImpl groupimpl = new EMGroupResultImpl();
	/** Keeps mapGroup's members, name and notice in step with the group notices. */
	public static EmGroupStateResultImpl groupstateimpl = new EmGroupStateResultImpl();
	/** Read by EmMobileActivity before the hub exists, so it is created at class init. */
	public static EmAddPersonInfoInterface AddPersonResultImpl = new AddPersonResultImpl();

	/**
	 * Roots of the organisation tree (maintree) and the friend tree (mainunion); loadRoster
	 * replaces both under the class lock and clearCaches resets them.
	 */
	public static NODE maintree = new NODE();
	public static NODE mainunion = new NODE();
	/**
	 * Top-level ids of the friend tree waiting to be saved; loadRoster starts EmSaveRosterService
	 * only when this was null.
	 */
	public static List<Integer> unionids = null;
	/**
	 * Roster list from login or re-read from the store; while it is non-null, loadRoster builds
	 * the trees from it instead of from stored rows.
	 */
	public static List<RosterItem> rosteritems = null;

	public static String balanceString = "0";
	public static String basemailAppId = "";
	/**
	 * The URL fields are set from the login extras in readExtras and replaced by
	 * CompanyNameResultImpl when the service reports non-null values.
	 */
	public static String basemailUrl = "";
	public static String mailUrl = "";
	/**
	 * Derived from conferenceUrl by setCisUrlHost; it keeps its previous value when the URL has no
	 * scheme or authority.
	 */
	public static String cisUrlHost = "";
	public static String conferenceUrl = "";
	public static String url_pcloud_balance = "";
	public static String url_bind95 = "";
	public static String url_app_buynumber = "";
	public static String url_95040_detail = "";
	public static String url_head_photo = "";
	public static String url_conf_detail = "";
	/**
	 * Set by saasImpl to the appId that starts with "meet@"; stays null until such an app has been
	 * reported.
	 */
	public static String videoConferenceId;
	public static String videoConferenceUrl;
	public static String voipServer = "";
	public static String serviceJid = "";
	public static String name = "";

	public static int conferenceinfo_result = -2;
	public static double conferenceinfo_balance = 0;
	public static String conferenceinfo_feature = "";
	public static String conferenceinfo_hostPasscode = "";
	public static String conferenceinfo_guestPasscode = "";

	/**
	 * handleGlobalConfig sets groupCfg and discussCfg from the reported configs by apptype prefix;
	 * they stay null until a matching config arrives.
	 */
	public static GlobalConfig groupCfg = null;
	public static GlobalConfig discussCfg = null;
	public static EmUserPara mUserPara = null;
	public static boolean meetingEnable = false;
	public static boolean groupEnable = true;
	public static boolean isAddOutFriendEnable = true;

	/**
	 * Set true on login result code 0 and false by loginOut.
	 */
	public static boolean loginsuccess = false;
	public static boolean goon = false;

	// ---------------------------------------------------------------- instance state
	/**
	 * Group or discussion being removed; RemoveTickedGroupRunnable, RemoveEndedGroupRunnable and
	 * RemoveQuitDiscussRunnable read it when they run.
	 */
	public String tempgid;
	/** App-to-app call: 0 idle, 1 dialling, 2 connected, 3 incoming ringing, 4 accepted. */
	public int ip2IpState = 0;
	/** SIP/phone call: 0 idle, 1 calling, 2 accepted, 4 incoming accepted. */
	public int ip2PhoneState = 0;

	/**
	 * Binder stubs created with each hub; registerCallbacks and ReloginThread hand them to the
	 * service, so a new hub instance brings its own stubs.
	 */
	public EmLoginResultInterface loginresultimpl = new LoginResultImpl();
	public EmNetStatusInterface netStatusResultImpl = new NetStatusResultImpl();
	public EmVCardInterface VCardResultImpl = new VCardResultImpl();
	public EmChatInterface chatResultImpl = new ChatResultImpl();
	private EmCompanyNameInterface companyResultImpl = new CompanyNameResultImpl();

	private RadioGroup tabGroup;
	private FrameLayout tabContent;
	private View fragmentContainer;
	private TextView sessionBadge;
	private TextView workBadge;
	/**
	 * -1 until the first showTab, so the first selection is never skipped by the same-tab check.
	 */
	private int currentTab = -1;
	/**
	 * Created on the first visit to the call tab and only shown afterwards; onActivityResult
	 * forwards the phone-permission results to it.
	 */
	private EmCallFragment callFragment;
	/**
	 * The one prompt this hub tracks; dismissPrompt closes it before a new conflict prompt, on
	 * login success, on service loss and in onDestroy.
	 */
	private Dialog promptDialog;

	/**
	 * Copies the meeting flag and the user parameters into static fields; registered in
	 * registerCallbacks and removed in onDestroy.
	 */
	private final EmMeetingImpInterface meetingImpl = new EmMeetingImpInterface() {
		@Override
		public void handleMeetingResult(boolean isEnable) {
			meetingEnable = isEnable;
		}

		@Override
		public void handleUserPara(EmUserPara para) {
			mUserPara = para;
			if (para != null) {
				// Only the exact lowercase text "false" disables a feature: "FALSE", any other
				// value and null leave it enabled. A null parameter object leaves both flags as
				// they were.
				groupEnable = !"false".equals(para.getGroupEnable());
				isAddOutFriendEnable = !"false".equals(para.getIsAddOutFriendEnable());
			}
		}
	};

	/** The company's app list (net263:saas:list), asked for at login. */
	private final EmSaasImpInterface saasImpl = new EmSaasImpInterface() {
		@Override
		public void handleSaasResult(List<CompanyApp> apps, String version) {
			if (apps == null) {
				return;
			}
			// The video meeting app is the one whose app account (its appid before the '@') is
			// "meet", the app type the chat and the card ask its sign-in session for.
			for (CompanyApp app : apps) {
				// The whole list is scanned, so when several appIds start with "meet@" the last
				// one wins; a null list leaves videoConferenceId unchanged.
				if (app.getAppId() != null && app.getAppId().startsWith("meet@")) {
					videoConferenceId = app.getAppId();
				}
			}
		}
	};

	// ---------------------------------------------------------------- lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// instance is set before the loaders start, so messages they post through uiHandler reach
		// this hub instead of being dropped.
		instance = this;
		setContentView(R.layout.em_main_tabs);
		tabGroup = (RadioGroup) findViewById(R.id.main_tabs);
		tabContent = (FrameLayout) findViewById(R.id.main_tab_content);
		fragmentContainer = findViewById(R.id.main_fragment_container);
		sessionBadge = (TextView) findViewById(R.id.main_session_badge);
		workBadge = (TextView) findViewById(R.id.main_work_badge);

		// readExtras runs before registerCallbacks, whose CompanyNameResultImpl may later replace
		// the same fields with the service's values.
		readExtras(getIntent().getExtras());
		EmPlatFormFunction.getInstance(getApplicationContext()).InitSound(getApplicationContext());
		// Callbacks are registered before loadCaches, so the answers to the group and discussion
		// list requests it sends reach groupimpl and EMDiscussResultImpl.
		registerCallbacks();
		loadCaches();

		// The listener is attached before selectTab, so tabGroup.check for the first tab triggers
		// showTab through it.
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(tabOfId(checkedId));
			}
		});
		// Without the extra the session tab is shown; a value outside the tab range is mapped back
		// to it by selectTab.
		int tab = getIntent().getIntExtra("tab", TAB_SESSION);
		selectTab(tab);
		refreshSessionBadge();
		refreshWorkAppMsgCount();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see the new extras; an intent without "tab" leaves
		// the current tab as it is.
		setIntent(intent);
		if (intent.hasExtra("tab")) {
			selectTab(intent.getIntExtra("tab", TAB_SESSION));
		}
	}

	/** The call tab asks for the phone permission through this activity: its answer goes back to the tab. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (callFragment != null && (requestCode == EmCallFragment.btnCall_PHONE_REQUESTCODE
				|| requestCode == EmCallFragment.clickItem_PHONE_REQUESTCODE)) {
			callFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The hub becomes the front screen again whenever it resumes.
		currentactivity = this;
		try {
			if (EmNetManager.getInstance() != null) {
				EmNetManager.getInstance().clearnotify();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// When no service manager exists, the hub goes offline through HandleServiceClosed and
		// starts EmLocalService again; the session badge is refreshed in either case.
		if (EmNetManager.getInstance() == null && EmApplication.instance != null) {
			HandleServiceClosed();
			Intent serviceintent = new Intent(EmApplication.instance, EmLocalService.class);
			EmApplication.instance.getApplicationContext().startService(serviceintent);
		}
		refreshSessionBadge();
	}

	@Override
	protected void onDestroy() {
		// Each interface registered with the managers in registerCallbacks is removed here in
		// turn.
		EmAudioSessionManager.getInstance().removeInterface(this);
		EmRosterManager.getInstance().removeInterface(rosterImpl);
		EmPresenceManager.getInstance().removeInterface(presenceImpl);
		EmMeetingManager.getInstance().removeInterface(meetingImpl);
		EmSaasInfoManager.getInstance().removeInterface(saasImpl);
		dismissPrompt();
		// The statics are cleared only while they still point at this hub, so a newer hub created
		// before this one is destroyed keeps its reference.
		if (instance == this) {
			instance = null;
		}
		if (currentactivity == this) {
			currentactivity = null;
		}
		super.onDestroy();
	}

	/** BACK leaves the app in the background, as on the tab pages. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The down event of BACK is consumed and the HOME activity is started, which moves the
		// task behind the launcher while the hub and its caches stay in memory.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	private void readExtras(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		// getString with a default keeps the current value when a key is missing or null, so a
		// relaunch without extras does not blank the names and URLs.
		name = bundle.getString("name", name);
		basemailUrl = bundle.getString("basemailUrl", basemailUrl);
		conferenceUrl = bundle.getString("conferenceUrl", conferenceUrl);
		// setCisUrlHost runs right after conferenceUrl is read, since cisUrlHost is derived from
		// it.
		setCisUrlHost();
		url_pcloud_balance = bundle.getString("url_pcloud_balance", url_pcloud_balance);
		url_bind95 = bundle.getString("url_bind95", url_bind95);
		url_app_buynumber = bundle.getString("url_app_buynumber", url_app_buynumber);
		url_95040_detail = bundle.getString("url_95040_detail", url_95040_detail);
		url_head_photo = bundle.getString("url_head_photo", url_head_photo);
		String value = bundle.getString("Companyname");
		if (value != null) {
			IndividualSetting.getInstance().setCompanyName(value);
		}
		value = bundle.getString("DomainServer");
		// An empty DomainServer is ignored, while any non-null Companyname, even an empty one, is
		// stored.
		if (value != null && value.length() > 0) {
			IndividualSetting.getInstance().setDomainServer(value);
		}
	}

	// ---------------------------------------------------------------- tabs
	private static final int[] TAB_IDS = { R.id.main_tab_session, R.id.main_tab_contact,
			R.id.main_tab_call, R.id.main_tab_work, R.id.main_tab_mine };

	/**
	 * Linear lookup over the five button ids; an unknown id falls back to the session tab.
	 */
	private int tabOfId(int id) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == id) {
				return i;
			}
		}
		return TAB_SESSION;
	}

	private void selectTab(int tab) {
		if (tab < 0 || tab >= TAB_IDS.length) {
			tab = TAB_SESSION;
		}
		// RadioGroup fires no change event for a button that is already checked, so showTab is
		// called directly in that case; otherwise check() fires the listener, which calls showTab.
		if (tabGroup.getCheckedRadioButtonId() == TAB_IDS[tab]) {
			showTab(tab);
		} else {
			tabGroup.check(TAB_IDS[tab]);
		}
	}

	/**
	 * TAB_CALL never reaches this method because showTab handles it first; it and any unknown
	 * index map to EmSessionActivity.
	 */
	private Class<?> pageClass(int tab) {
		switch (tab) {
		case TAB_CONTACT:
			return EmContactActivity.class;
		case TAB_WORK:
			return EmWorkActivity.class;
		case TAB_MINE:
			return EmMineActivity.class;
		default:
			return EmSessionActivity.class;
		}
	}

	/** Activity pages run in the LocalActivityManager; the call page is a Fragment. */
	private void showTab(int tab) {
		// Selecting the tab that is already shown does nothing.
		if (tab == currentTab) {
			return;
		}
		currentTab = tab;
		if (tab == TAB_CALL) {
			tabContent.setVisibility(View.GONE);
			fragmentContainer.setVisibility(View.VISIBLE);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The call fragment is added once under the tag "call" and later only shown; while
			// another tab is active, the container's visibility hides it.
			if (callFragment == null) {
				callFragment = new EmCallFragment();
				ft.add(R.id.main_fragment_container, callFragment, "call");
			} else {
				ft.show(callFragment);
			}
			// commitAllowingStateLoss lets the switch happen even after the state was saved, at
			// the cost of the transaction not being kept in that state.
			ft.commitAllowingStateLoss();
			return;
		}
		fragmentContainer.setVisibility(View.GONE);
		tabContent.setVisibility(View.VISIBLE);
		Intent intent = new Intent(this, pageClass(tab));
		// LocalActivityManager keeps one activity per id "tab"+n; with FLAG_ACTIVITY_SINGLE_TOP a
		// repeated start of the same page delivers onNewIntent to it instead of creating it again.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Window window = getLocalActivityManager().startActivity("tab" + tab, intent);
		View decor = window.getDecorView();
		tabContent.removeAllViews();
		// A view can have only one parent, so the page's decor view is detached from any earlier
		// parent first; otherwise addView throws IllegalStateException.
		if (decor.getParent() != null) {
			((android.view.ViewGroup) decor.getParent()).removeView(decor);
		}
		tabContent.addView(decor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/** The conference platform's (CIS) address: scheme, host and port of conferenceUrl. */
	private static void setCisUrlHost() {
		Uri uri = Uri.parse(conferenceUrl);
		if (uri.getScheme() != null && uri.getEncodedAuthority() != null) {
			cisUrlHost = uri.getScheme() + "://" + uri.getEncodedAuthority();
		}
	}

	/** Badge of the session tab from newsession. */
	private void refreshSessionBadge() {
		if (sessionBadge == null) {
			return;
		}
		// Example: newsession 7 shows "7" and 120 shows "99+"; zero or a negative count hides the
		// badge.
		if (newsession > 0) {
			sessionBadge.setVisibility(View.VISIBLE);
			sessionBadge.setText(newsession < 100 ? String.valueOf(newsession) : "99+");
		} else {
			sessionBadge.setVisibility(View.GONE);
		}
	}

	/** Work tab badge: unread messages of all work apps. */
	public void refreshWorkAppMsgCount() {
		// Each app's unread count is a database query, so the sum is built on a worker thread and
		// only the badge change runs on the UI thread. Example: apps with 3 and 98 unread give
		// 101, shown as "99+".
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				try {
					List<CompanyApp> apps = EmChatHistoryDbAdapter.getInstance().selectWorkAppList();
					if (apps != null) {
						for (CompanyApp app : apps) {
							count += EmChatHistoryDbAdapter.getInstance().getSessionUnreadMsgCount(app.getAppId());
						}
					}
				} catch (Exception e) {
					// A failure midway keeps the partial sum counted up to that point.
					e.printStackTrace();
				}
				final int total = count;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (workBadge == null) {
							return;
						}
						if (total > 0) {
							workBadge.setVisibility(View.VISIBLE);
							workBadge.setText(total < 100 ? String.valueOf(total) : "99+");
						} else {
							workBadge.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}

	// ---------------------------------------------------------------- ui handler
	/** Handler on the main looper; messages arriving while no hub exists are dropped. */
	static class MainHandler extends Handler {
		/**
		 * The main looper is named explicitly because class initialisation, which creates this
		 * handler, may run on a worker thread.
		 */
		MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages go to whichever hub exists when they are handled, not the one that existed
			// when they were sent.
			if (instance != null) {
				instance.handleUiMessage(msg);
			}
		}
	}

	void handleUiMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		case 273:
			refreshSessionBadge();
			break;
		// Makes sure a session row exists for the jid: a new row gets the display name for its
		// chat type, the current time and empty content and is stored; an existing row is left
		// unchanged before the list redraws.
		case 294: {
			String jid = data.getString("jid");
			int chattype = data.getInt("chattype", RECORDTYPE.PERSON.ordinal());
			// chattype is clamped into the RECORDTYPE range, so 7 becomes DISCUSS (ordinal 4) and
			// -1 becomes PERSON instead of throwing.
			RECORDTYPE type = RECORDTYPE.values()[Math.min(Math.max(chattype, 0), RECORDTYPE.values().length - 1)];
			EmSession session = findSession(jid);
			if (session == null && jid != null) {
				session = new EmSession();
				session.setmSessionId(jid);
				session.setmSessionName(displayName(jid, type));
				session.setSessionType(sessionTypeOf(type));
				session.setmSessionType(sessionTypeName(type));
				session.setmLastMsgTime(String.valueOf(System.currentTimeMillis()));
				session.setmLastSessionContent("");
				session.setmUnreadMsgCount("0");
				addSession(session);
				saveSession(session);
			}
			refreshSessionList();
			break;
		}
		// A sent message: the session is created if needed, given the content and the current
		// time, moved to the top and stored, and the message itself is written to the history by
		// saveSentMessage.
		case 296: {
			String jid = data.getString("jid");
			if (jid == null) {
				break;
			}
			// Draft-only updates just redraw the list; no session or message is written.
			if (data.getBoolean("isDraft", false)) {
				refreshSessionList();
				break;
			}
			// Here "type" is the chat-screen code (0, 1, 2 or 5), not a RECORDTYPE ordinal as in
			// the previous case.
			RECORDTYPE type = recordTypeOfChat(data.getInt("type", 0));
			EmSession session = findSession(jid);
			if (session == null) {
				session = new EmSession();
				session.setmSessionId(jid);
				session.setmSessionName(displayName(jid, type));
				session.setSessionType(sessionTypeOf(type));
				session.setmSessionType(sessionTypeName(type));
				session.setmUnreadMsgCount("0");
				addSession(session);
			}
			session.setmLastSessionContent(data.getString("content"));
			session.setmLastMsgTime(String.valueOf(System.currentTimeMillis()));
			String calltype = data.getString("calltype");
			if (calltype != null) {
				session.setSessionCallType(calltype);
			}
			moveSessionToTop(session);
			saveSession(session);
			saveSentMessage(data);
			refreshSessionList();
			break;
		}
		case 324: {
			String id = data.getString("id");
			String no = data.getString("no");
			// SMS: the session key is "id" when it is non-empty, else the number "no"; a new
			// session is named by "name", or by the number when the name is empty.
			String jid = !TextUtils.isEmpty(id) ? id : no;
			if (jid == null) {
				break;
			}
			EmSession session = findSession(jid);
			if (session == null) {
				session = new EmSession();
				session.setmSessionId(jid);
				String sname = data.getString("name");
				session.setmSessionName(TextUtils.isEmpty(sname) ? no : sname);
				session.setSessionType(sessionTypeOf(RECORDTYPE.SMS));
				session.setmSessionType("sms");
				session.setmUnreadMsgCount("0");
				addSession(session);
			}
			session.setmLastSessionContent(data.getString("content"));
			session.setmLastMsgTime(String.valueOf(System.currentTimeMillis()));
			moveSessionToTop(session);
			saveSession(session);
			// The chosen key is put back as "jid" because saveSentMessage reads the peer from that
			// key; unless the bundle carries a "type", it is written as chat code 0.
			data.putString("jid", jid);
			saveSentMessage(data);
			refreshSessionList();
			break;
		}
		case 340:
			if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
				EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.ALLFRESHIMG);
			}
			break;
		// msg.obj carries the session id; the friend page is asked to redraw even when the id is
		// null.
		case 359: {
			String id = (String) msg.obj;
			if (id != null) {
				deletesession(id);
			}
			if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
				EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.REFRESHFRIEND);
			}
			break;
		}
		// Drops the draft of that jid, then redraws the list and the badge.
		case 374: {
			String jid = data.getString("jid");
			if (jid != null && emDraftList != null) {
				emDraftList.remove(jid);
			}
			refreshSessionList();
			break;
		}
		default:
			break;
		}
	}

	/** The local copy of a sent message (296) goes into the history as the server's echo of it would. */
	private static void saveSentMessage(Bundle data) {
		int chatType = data.getInt("type", 0);
		String jid = data.getString("jid");
		String me = EmApplication.getInstance().getUserId_2();
		EmMessage m = new EmMessage();
		m.seqid = data.getString("seqid");
		m.body = data.getString("content");
		m.callType = data.getString("calltype");
		m.setFidString(data.getString("fid"));
		m.setFileLen(data.getInt("audio_length"));
		m.setAudioIsRead(data.getInt("audio_is_read"));
		m.setTimeMillisecond(String.valueOf(System.currentTimeMillis()));
		// Group (code 1): from is built as the group id, the group chat domain, "/", the user's
		// own roster name, "::" and the user part of the own jid, so the history records it as a
		// group message sent by this user.
		if (chatType == 1) {
			PersonInfo self = mapRoster.get(me);
			m.msgtype = org.jivesoftware.smack.packet.Message.Type.groupchat.ordinal();
			m.from = jid.split("@")[0] + "@group.chat.example/" + (self == null ? "" : self.getName()) + "::" + me.split("@")[0];
		} else {
			// Discussion (code 5) uses Message.Type.discussion and the discussion id as guid; any
			// other code is a one-to-one chat sent from the own jid with the "/android" resource.
			m.msgtype = (chatType == 5 ? org.jivesoftware.smack.packet.Message.Type.discussion
					: org.jivesoftware.smack.packet.Message.Type.chat).ordinal();
			m.from = me + "/android";
			m.to = jid;
			m.guid = chatType == 5 ? jid : null;
		}
		EmChatHistoryDbAdapter.getInstance().impl.HandleChatMessage(m);
	}

	/**
	 * Redraws the session page when it exists and the badge of this hub; every session change in
	 * this class ends here.
	 */
	private void refreshSessionList() {
		if (EmSessionActivity.instance != null && EmSessionActivity.instance.uiHandler != null) {
			EmSessionActivity.instance.uiHandler.sendEmptyMessage(EmSessionActivity.REFRESH_LIST);
		}
		refreshSessionBadge();
	}

	/**
	 * Exact match on the session id; returns the first match, and null for a null jid.
	 */
	private static EmSession findSession(String jid) {
		if (jid == null) {
			return null;
		}
		synchronized (itemssessionList) {
			for (EmSession s : itemssessionList) {
				if (jid.equals(s.getmSessionId())) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * New sessions go to index 0, the top of the newest-first list.
	 */
	private static void addSession(EmSession session) {
		synchronized (itemssessionList) {
			itemssessionList.add(0, session);
		}
	}

	/**
	 * Removing and re-inserting at 0 keeps a single copy of the session, now at the top.
	 */
	private static void moveSessionToTop(EmSession session) {
		synchronized (itemssessionList) {
			itemssessionList.remove(session);
			itemssessionList.add(0, session);
		}
	}

	/** Chat-screen codes: 0 person, 1 group, 2 mult, 5 discussion. */
	static RECORDTYPE recordTypeOfChat(int chatType) {
		// Example: 2 gives MULT, while 3, 4 and any other unlisted code give PERSON.
		switch (chatType) {
		case 1:
			return RECORDTYPE.GROUP;
		case 2:
			return RECORDTYPE.MULT;
		case 5:
			return RECORDTYPE.DISCUSS;
		default:
			return RECORDTYPE.PERSON;
		}
	}

	/** The session type the session list compares: Message.Type ordinal (chat, groupchat, discussion). */
	static int sessionTypeOf(RECORDTYPE type) {
		// MULT stores its RECORDTYPE ordinal (2) rather than a Message.Type ordinal; SMS and
		// PERSON both fall to the chat ordinal.
		switch (type) {
		case GROUP:
			return org.jivesoftware.smack.packet.Message.Type.groupchat.ordinal();
		case DISCUSS:
			return org.jivesoftware.smack.packet.Message.Type.discussion.ordinal();
		case MULT:
			return RECORDTYPE.MULT.ordinal();
		default:
			return org.jivesoftware.smack.packet.Message.Type.chat.ordinal();
		}
	}

	/**
	 * These names are the ones saveSession maps back to the stored chattype; MULT and PERSON both
	 * give "chat".
	 */
	static String sessionTypeName(RECORDTYPE type) {
		switch (type) {
		case GROUP:
			return "groupchat";
		case DISCUSS:
			return "discussion";
		case SMS:
			return "sms";
		default:
			return "chat";
		}
	}

	/**
	 * Groups are found by the part before '@' and then by the full jid, discussions by the full
	 * jid, persons through getPerson, which may read the store; any miss falls back to the jid
	 * itself.
	 */
	private static String displayName(String jid, RECORDTYPE type) {
		if (type == RECORDTYPE.GROUP) {
			GroupInfo g = mapGroup.get(jid.split("@")[0]);
			if (g == null) {
				g = mapGroup.get(jid);
			}
			return g != null ? g.getName() : jid;
		} else if (type == RECORDTYPE.DISCUSS) {
			DiscussItem d = mapDiscuss.get(jid);
			return d != null ? d.getTopic() : jid;
		}
		PersonInfo p = getPerson(jid);
		return p != null ? p.getName() : jid;
	}

	/** Writes the session row of the local store (table "session", one row per owner and jid). */
	static void saveSession(final EmSession session) {
		// The owner id is read on the calling thread; a missing owner or session id skips the
		// write entirely.
		final String ownerId = EmApplication.getInstance().getUserId_2();
		if (TextUtils.isEmpty(ownerId) || session.getmSessionId() == null) {
			return;
		}
		// Each call writes on its own new thread, so two saves of the same session may finish in
		// either order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ContentValues values = new ContentValues();
					values.put("date", session.getmLastMsgTime());
					values.put("sessioncontent", session.getmLastSessionContent());
					values.put("sessionname", session.getmSessionName());
					values.put("calltype", session.getSessionCallType());
					// The update runs first; only when no row matched is the full row inserted, so
					// an existing row keeps its chattype, begindate and unread count.
					int n = EmChatHistoryDbAdapter.getInstance().getDB().update("session", values,
							"ownerid=? and jid=?", new String[] { ownerId, session.getmSessionId() });
					if (n <= 0) {
						String t = session.getmSessionType();
						// Example: "groupchat" is stored as GROUP and "sms" as SMS, while "chat",
						// any other text and null become PERSON.
						values.put("chattype", "discussion".equals(t) ? "DISCUSS" : "groupchat".equals(t) ? "GROUP"
								: "sms".equals(t) ? "SMS" : "PERSON");
						values.put("begindate", session.getmLastMsgTime());
						values.put("unreadmsg", 0);
						values.put("jid", session.getmSessionId());
						values.put("type", session.getSessionType());
						values.put("role", 0);
						values.put("ownerid", ownerId);
						EmChatHistoryDbAdapter.getInstance().getDB().insert("session", null, values);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------- service callbacks
	/** Roster results and pushes after login (pull to refresh, friends): rebuilt from the stored roster. */
	private final EmRosterImpInterface rosterImpl = new EmRosterImpInterface() {
		@Override
		public void handleRosterInfo(List<RosterItem> changed, int entered) {
			// The changed items and the entered flag are not used: the whole stored roster is
			// re-read on a worker thread, the trees are rebuilt, and the contact page is told its
			// refresh finished.
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<RosterItem> all = new ArrayList<RosterItem>();
					for (org.jivesoftware.smack.packet.RosterPacket.Item it : EmChatHistoryDbAdapter.getInstance().getRosterItems()) {
						all.add(new RosterItem(it.getUser(), it.getName(), it.getMobile(), it.getTelephone(), it.getGroupNames(), it.getItemTop()));
					}
					// rosteritems is assigned before loadRoster so that it builds the trees from
					// this list.
					rosteritems = all;
					loadRoster();
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// the page is rebuilt at the top level of the new tree
							EmBreadView.namelist.clear();
							if (EmContactActivity.instance != null) {
								EmContactActivity.instance.onRefreshComplete();
							}
						}
					});
				}
			}).start();
		}
	};

	/** Colleagues' presence (login, logout, status, signature): into the roster and the contact lists. */
	private final EmPresenceImpInterface presenceImpl = new EmPresenceImpInterface() {
		@Override
		public void handlePresenceChanged(final EmPresence presence) {
			// A presence without a sender is dropped before anything is posted.
			if (presence.from == null) {
				return;
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The resource after '/' is removed to match the bare jids in mapRoster;
					// presences of jids not in the roster change nothing.
					String jid = presence.from.split("/")[0];
					PersonInfo pi = mapRoster.get(jid);
					if (pi == null) {
						return;
					}
					PersonInfo.STATETYPE state;
					// unavailable gives OFFLINE; available gives BUSY for dnd, AWAY for away or xa
					// and ONLINE for any other mode; every other presence type returns without
					// changes.
					if (presence.type == Presence.Type.unavailable.ordinal()) {
						state = PersonInfo.STATETYPE.OFFLINE;
					} else if (presence.type != Presence.Type.available.ordinal()) {
						return;
					} else if (presence.mode == Presence.Mode.dnd.ordinal()) {
						state = PersonInfo.STATETYPE.BUSY;
					} else if (presence.mode == Presence.Mode.away.ordinal() || presence.mode == Presence.Mode.xa.ordinal()) {
						state = PersonInfo.STATETYPE.AWAY;
					} else {
						state = PersonInfo.STATETYPE.ONLINE;
					}
					pi.setState(state);
					// A null signature keeps the stored one, so a presence without a signature
					// does not clear it.
					if (presence.sign != null) {
						pi.setSign(presence.sign);
					}
					// Rows of both contact lists are changed in place under their locks, then the
					// contact page is asked to redraw images and friends.
					synchronized (items) {
						for (HashMap<String, Object> row : items) {
							if (jid.equals(row.get("personjid"))) {
								row.put("state", state.name());
								row.put("deparmentnum", pi.getSign());
							}
						}
					}
					synchronized (itemsgroup) {
						for (HashMap<String, Object> row : itemsgroup) {
							if (jid.equals(row.get("jid"))) {
								row.put("state", state.name());
							}
						}
					}
					if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
						EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.ALLFRESHIMG);
						EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.REFRESHFRIEND);
					}
				}
			});
		}
	};

	/** The same set svc/EmNetManager registers again on every reconnection. */
	private void registerCallbacks() {
		EmAudioSessionManager.getInstance().registerInterface(this);
		EmRosterManager.getInstance().registerInterface(rosterImpl);
		EmPresenceManager.getInstance().registerInterface(presenceImpl);
		EmMeetingManager.getInstance().registerInterface(meetingImpl);
		EmSaasInfoManager.getInstance().registerInterface(saasImpl);
		// The manager registrations above need no service; the binder part below is skipped when
		// EmNetManager does not exist yet.
		if (EmNetManager.getInstance() == null) {
			return;
		}
		try {
			EmNetManager.getInstance().setLoginInterface(loginresultimpl);
			EmNetManager.getInstance().clearGroupInterface();
			EmNetManager.getInstance().setGroupInterface(groupimpl);
			EmNetManager.getInstance().setGroupInterface(EmGroupResultManager.getInstance().getImpl());
			// New discussion, mail, multi-chat, SMS and SIP stubs are created on each call of this
			// method.
			EmNetManager.getInstance().setDiscussInterface(new EMDiscussResultImpl());
			EmNetManager.getInstance().setDefaultEmMailInterface(new EmMailResultImpl());
			EmNetManager.getInstance().setDefaultMultChatInterface(new EmMultChatResultImpl());
			EmChatManager.getInstance().registerListenerToNetManager();
			EmPresenceManager.getInstance().registerListenerToNetManager();
			EmSessionListManager.getInstance().registerListenerToNetManager();
			EmNetManager.getInstance().setDefaultGroupStateInterface(groupstateimpl);
			EmGroupStateManager.getInstance();
			EmNetManager.getInstance().setNetStatusInterface(netStatusResultImpl);
			EmNetManager.getInstance().addSmsChatInterface(new EmSmsChatResultImpl());
			EmNetManager.getInstance().setEmSipRegistrationInterface(new EmSipRegistrationImpl());
			EmNetManager.getInstance().addSmsChatInterface(EmChatHistoryDbAdapter.getInstance().smsimpl);
			// the 95040 account (SIP login of cloud calls and call-backs)
			EmNetManager.getInstance().getNone95040No();
			EmNetManager.getInstance().setAddPersonInfoInterface(AddPersonResultImpl);
			EmNetManager.getInstance().getCompanySaas(companyResultImpl);
			EmNetManager.getInstance().sendUserPresenceLessParam();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The meeting flag and the app list are requested off the main thread; their answers
		// arrive in meetingImpl and saasImpl, registered above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				EmMeetingManager.getInstance().getMeetingEnableAsyn();
				EmSaasInfoManager.getInstance().getCompanyApps(getResources().getConfiguration().locale.getCountry());
			}
		}).start();
	}

	/** Login results of the (re)login the hub started. */
	class LoginResultImpl extends EmLoginResultInterface.Stub {
		/**
		 * Binder callbacks may run on a binder thread, so the dialog and list work are posted with
		 * runOnUiThread.
		 */
		@Override
		public void HandleLogin(int code, String info) throws RemoteException {
			// Code 0 is success: the online state is set in the application and in
			// IndividualSetting, the prompt closes and the sessions redraw; any other code only
			// marks the app offline.
			if (code == 0) {
				loginsuccess = true;
				EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.ONLINE.ordinal());
				IndividualSetting.getInstance().setState(IndividualSetting.IndividualState.ONLINE,
						EmApplication.getInstance().getUserId_2());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissPrompt();
						refreshSessionList();
					}
				});
			} else {
				EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.OFFLINE.ordinal());
			}
		}

		@Override
		public void SaslFailed() throws RemoteException {
			// An authentication failure goes offline and then signs out with the saved password
			// cleared.
			EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.OFFLINE.ordinal());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loginOut(true);
				}
			});
		}
	}

	/** Connection closed: go offline. Login conflict: offer to sign in again or sign out. */
	class NetStatusResultImpl extends EmNetStatusInterface.Stub {
		@Override
		public void HandleConnectionClosed() throws RemoteException {
			// A plain disconnect only changes the online state; no prompt is shown.
			EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.OFFLINE.ordinal());
		}

		@Override
		public void HandleLoginConflict() throws RemoteException {
			EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.OFFLINE.ordinal());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showLoginConflict();
				}
			});
		}
	}

	private void showLoginConflict() {
		if (isFinishing()) {
			return;
		}
		dismissPrompt();
		// The dialog opens on the front screen when it is alive, else on the hub; an earlier
		// prompt was closed just above, so only one is tracked.
		Context ctx = currentactivity != null && !currentactivity.isFinishing() ? currentactivity : this;
		// The left button signs in again with the saved account; the right one signs out and
		// forgets the saved password.
		promptDialog = CustomDialogFactory.showCommonDialog(ctx, getString(R.string.prompt),
				getString(R.string.main_login_conflict), getString(R.string.main_relogin),
				getString(R.string.iexit), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						reConnect();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loginOut(true);
					}
				});
	}

	private void dismissPrompt() {
		if (promptDialog != null) {
			// dismiss can throw when the dialog's window is already gone; the error is ignored and
			// the reference dropped either way.
			try {
				promptDialog.dismiss();
			} catch (Exception e) {
			}
			promptDialog = null;
		}
	}

	/** vCards fetched for rows of the hub's lists: cache the card and redraw. */
	class VCardResultImpl extends EmVCardInterface.Stub {
		@Override
		public void HandleVCardInfo(EmVCard vcard, String tag) throws RemoteException {
			if (EmSessionActivity.instance != null && EmSessionActivity.instance.uiHandler != null) {
				EmSessionActivity.instance.uiHandler.sendEmptyMessage(0x111);
			}
		}
	}

	/** A chat message no open screen took: the session list reloads from the store. */
	class ChatResultImpl extends EmChatInterface.Stub {
		/**
		 * The session page receives message 256 both for an unclaimed message and for a
		 * withdrawal; HandleChatConfirm has nothing to do at this level.
		 */
		@Override
		public void HandleChatMessage(EmMessage message) throws RemoteException {
			if (EmSessionActivity.instance != null && EmSessionActivity.instance.uiHandler != null) {
				EmSessionActivity.instance.uiHandler.sendEmptyMessage(256);
			}
		}

		@Override
		public void HandleChatConfirm(String seqId, int result, String dateOrReason, String jidOrGid)
				throws RemoteException {
		}

		@Override
		public void HandleMessageWithdraw(int msgType, String peerJid, String seqId, String timeMillis)
				throws RemoteException {
			if (EmSessionActivity.instance != null && EmSessionActivity.instance.uiHandler != null) {
				EmSessionActivity.instance.uiHandler.sendEmptyMessage(256);
			}
		}
	}

	/** Company settings: URLs and the group/discussion limits. */
	class CompanyNameResultImpl extends EmCompanyNameInterface.Stub {
		@Override
		public void getCompanyName(String companyName) throws RemoteException {
			// Every setter here ignores null, so a partial report keeps the earlier values.
			if (companyName != null) {
				IndividualSetting.getInstance().setCompanyName(companyName);
			}
		}

		@Override
		public void getCompanyDomainServer(String domainServer) throws RemoteException {
		}

		@Override
		public void getCompanyURL(String mail) throws RemoteException {
			if (mail != null) {
				basemailUrl = mail;
			}
		}

		@Override
		public void getConferenceUrl(String url, String detailUrl) throws RemoteException {
			// cisUrlHost is recomputed whenever a new conference URL arrives.
			if (url != null) {
				conferenceUrl = url;
				setCisUrlHost();
			}
			if (detailUrl != null) {
				url_conf_detail = detailUrl;
			}
		}

		@Override
		public void getHeadPhotoUrl(String url) throws RemoteException {
			if (url != null) {
				url_head_photo = url;
			}
		}

		@Override
		public void handleBalanceQueryUrl(String url) throws RemoteException {
			if (url != null) {
				url_pcloud_balance = url;
			}
		}

		@Override
		public void handle95040DetailUrl(String url) throws RemoteException {
			if (url != null) {
				url_95040_detail = url;
			}
		}

		@Override
		public void handleGlobalConfig(List<GlobalConfig> configs) throws RemoteException {
			if (configs == null) {
				return;
			}
			for (GlobalConfig cfg : configs) {
				String type = cfg.getApptype();
				if (type == null) {
					continue;
				}
				// The prefix test ignores case: "GroupChat" sets groupCfg and "discussion" sets
				// discussCfg; later matching entries replace earlier ones, and other types are
				// ignored.
				if (type.toLowerCase().startsWith("group")) {
					groupCfg = cfg;
				} else if (type.toLowerCase().startsWith("discuss")) {
					discussCfg = cfg;
				}
			}
		}
	}

	/** Pushed mail and the unread-mail count. */
	public class EmMailResultImpl extends EmMailInterface.Stub {
		@Override
		public void HandlePushMail(String subject, String fromJid) throws RemoteException {
		}

		@Override
		public void HandleUnReadMailCount(int count) throws RemoteException {
		}
	}

	/** Members joining and leaving a multi-user chat. */
	public class EmMultChatResultImpl extends EmMultChatInterface.Stub {
		@Override
		public void memberStatus(String roomJid, String memberJid, boolean joined, String role)
				throws RemoteException {
		}
	}

	/** SMS arriving while no SMS screen is open: the session list reloads. */
	public class EmSmsChatResultImpl extends EmSmsChatInterface.Stub {
		@Override
		public void HandleChatMessage(EmMessage message) throws RemoteException {
			if (EmSessionActivity.instance != null && EmSessionActivity.instance.uiHandler != null) {
				EmSessionActivity.instance.uiHandler.sendEmptyMessage(256);
			}
		}
	}

	/** The server asks the client to register with the SIP server again. */
	public static class EmSipRegistrationImpl extends EmSipRegistrationInterface.Stub {
		public EmSipRegistrationImpl() {
		}

		@Override
		public void OnRegistration(String from) throws RemoteException {
			if (EmNetManager.getInstance() == null) {
				return;
			}
			// Both the SIP account and its password are needed and a hub must exist; otherwise the
			// request is ignored.
			final String authid = EmNetManager.getInstance().getAuthid();
			final String pwd = EmNetManager.getInstance().getPwd95040();
			if (!TextUtils.isEmpty(authid) && !TextUtils.isEmpty(pwd) && instance != null) {
				// EM2PhoneSubject builds its handler on the calling thread's looper.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The hub is checked again inside the post because it may be destroyed
						// between posting and running.
						if (instance != null) {
							EM2PhoneSubject.getInstance(instance).setObserver(instance);
							EM2PhoneSubject.getInstance(instance).Login(authid, pwd);
						}
					}
				});
			}
		}
	}

	/** Roster entries the service reports one by one: they go into mapRoster. */
	static class AddPersonResultImpl extends EmAddPersonInfoInterface.Stub {
		@Override
		public void HandlePersonInfo(String jid, String name, String mobile, String telephone,
				String groups, String pinyin, String headPinyin, String flag) throws RemoteException {
			if (jid == null) {
				return;
			}
			// An existing entry keeps its name, numbers and state and only receives the pinyin
			// fields; a new one starts OFFLINE with top "0".
			PersonInfo info = mapRoster.get(jid);
			if (info == null) {
				info = new PersonInfo(jid, name, mobile, telephone, null, PersonInfo.STATETYPE.OFFLINE, "0");
				mapRoster.put(jid, info);
			}
			info.setPinYin(pinyin);
			info.setHeaderPinYin(headPinyin);
			// A non-empty mobile number is re-pointed to this jid each time, so the last person
			// reported with a number owns it.
			if (!TextUtils.isEmpty(mobile)) {
				mapMobileNumber.put(mobile, jid);
			}
		}
	}

	/**
	 * Group events. The work of each event runs in the separate helper classes
	 * ShowGroupRemovedNoticeRunnable, ShowGroupInvitationRunnable, FetchNewGroupConfigRunnable,
	 * RemoveTickedGroupRunnable and RemoveEndedGroupRunnable (notices, invitation dialog, removal).
	 */
	public static class EMGroupResultImpl extends EMGroupInterface.Stub {
		public EMGroupResultImpl() {
		}

		/** null marks the end of a group configuration: the contact page redraws its group entry. */
		@Override
		public void AddGroupInfo(EmGroup group) throws RemoteException {
			if (group == null || group.GroupInfoList == null) {
				if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
					EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.REFRESHFRIEND);
				}
				return;
			}
			for (com.em.mobile.aidl.EmGroupInfo gi : group.GroupInfoList) {
				if (gi == null || gi.gid == null) {
					continue;
				}
				// New gids create a GroupInfo bound to mapRoster; an existing group only takes a
				// non-null name.
				GroupInfo info = mapGroup.get(gi.gid);
				if (info == null) {
					info = new GroupInfo(gi.gid, gi.name, gi.join_sum, null, mapRoster);
					mapGroup.put(gi.gid, info);
				} else if (gi.name != null) {
					info.setName(gi.name);
				}
				if (gi.groupPublic != null) {
					info.setPublic(gi.groupPublic);
				}
			}
		}

		@Override
		public void DoEnd(String gid) throws RemoteException {
			if (instance == null || gid == null) {
				return;
			}
			// tempgid is the handoff to RemoveEndedGroupRunnable, which runs on this same thread
			// because run() is called directly.
			instance.tempgid = gid;
			new RemoveEndedGroupRunnable(this).run();
		}

		@Override
		public void DoTicked(String gid) throws RemoteException {
			// A ticked group that is not in mapGroup is ignored, while an ended one is handled
			// even when it is not cached.
			if (instance == null || gid == null || mapGroup.get(gid) == null) {
				return;
			}
			instance.tempgid = gid;
			new RemoveTickedGroupRunnable(this).run();
		}

		@Override
		public void GetGroupListInfo(EmGroup group) throws RemoteException {
			AddGroupInfo(group);
		}

		/**
		 * "invite": ask whether to join; "remove": the removal of a group the user holds (DoTicked),
		 * or else a notice that the user was removed. The text is built here, the dialogs run on
		 * the main thread in ShowGroupInvitationRunnable and ShowGroupRemovedNoticeRunnable.
		 */
		@Override
		public void ShowGroupInvitation(EmGroup info) throws RemoteException {
			if (instance == null || info == null || info.invitation == null) {
				return;
			}
			String gid = info.invitation.GroupJid;
			// The invitation may carry a full jid; only the part before '@' is used, matching the
			// keys of mapGroup.
			if (gid != null && gid.contains("@")) {
				gid = gid.split("@")[0];
			}
			StringBuilder buf = new StringBuilder();
			String groupName = TextUtils.isEmpty(info.invitation.GroupName) ? gid : info.invitation.GroupName;
			// A "remove" for a cached group takes the DoTicked path; for an unknown group only the
			// notice is posted. Every other action is treated as an invitation.
			if ("remove".equals(info.action)) {
				if (gid != null && mapGroup.get(gid) != null) {
					// The user was removed from a group it holds: history, session and group go (DoTicked).
					DoTicked(gid);
					return;
				}
				buf.append(instance.getString(R.string.main_group_removed, groupName));
				uiHandler.post(new ShowGroupRemovedNoticeRunnable(this, buf, gid));
			} else {
				buf.append(instance.getString(R.string.main_group_invite, info.invitation.GroupAdminName, groupName));
				uiHandler.post(new ShowGroupInvitationRunnable(this, buf, info, gid));
			}
		}

		@Override
		public void addGroupListOneByOne(String gid, int sum, String name, String rcvMsgSet, String publicText)
				throws RemoteException {
			if (gid == null) {
				return;
			}
			GroupInfo info = mapGroup.get(gid);
			if (info == null) {
				info = new GroupInfo(gid, name, sum, rcvMsgSet, mapRoster);
				mapGroup.put(gid, info);
			} else {
				if (name != null) {
					info.setName(name);
				}
				// rcvMsgSet is always overwritten, even with null, while a null name keeps the old
				// one.
				info.setRcvMsgSet(rcvMsgSet);
			}
			if (publicText != null) {
				info.setPublic(publicText);
			}
		}

		@Override
		public void addGroupMemberOneByOne(String gid, String jid, String nick, String msgSet, String role,
				String jointime) throws RemoteException {
			GroupInfo info = gid != null ? mapGroup.get(gid) : null;
			if (gid != null && jid == null) {
				// The header of a group's configuration: its name and, as text, its member count. The
				// reply to a notice change carries no name, and the group keeps its own.
				if (info == null) {
					// msgSet carries the member count as text here; Integer.valueOf throws
					// NumberFormatException when it is null or not a number.
					mapGroup.put(gid, new GroupInfo(gid, nick, Integer.valueOf(msgSet), null, mapRoster));
				} else if (nick != null && nick.length() > 0) {
					info.setName(nick);
				}
				return;
			}
			if (info == null || jid == null) {
				return;
			}
			// Removing first makes a repeated entry for a member replace the old one instead of
			// adding a duplicate.
			info.delMember(jid);
			GroupInfo.Member member = new GroupInfo.Member();
			member.setJid(jid);
			member.setNickName(nick);
			GroupInfo.ROSTERTYPE type = GroupInfo.ROSTERTYPE.MEMBER;
			if (role != null) {
				// Roles match ROSTERTYPE names ignoring case, so "owner" gives OWNER; a null or
				// unknown role gives MEMBER.
				for (GroupInfo.ROSTERTYPE t : GroupInfo.ROSTERTYPE.values()) {
					if (t.name().equalsIgnoreCase(role)) {
						type = t;
					}
				}
			}
			member.setType(type);
			info.addMember(member);
			if (nick != null) {
				info.mapNickname.put(jid, nick);
			}
		}

		/** The group id the server granted for a new group; its settings are fetched. */
		@Override
		public void handleGroupID(String gid, String condition) throws RemoteException {
			// Only a reply without a condition and with a gid leads to fetching the group's
			// settings, and only while a hub exists.
			if (condition == null && gid != null && instance != null) {
				uiHandler.post(new FetchNewGroupConfigRunnable(this, gid));
			}
		}
	}

	/** Discussion events; a discussion the user quit is removed by RemoveQuitDiscussRunnable. */
	public static class EMDiscussResultImpl extends EMDiscussInterface.Stub {
		public EMDiscussResultImpl() {
		}

		@Override
		public void AddDiscussMember(EmDiscussItem item) throws RemoteException {
		}

		@Override
		public void GetDiscussListInfo(EmDiscuss discuss) throws RemoteException {
		}

		/** The service passes a list or detail item in this order (EmNetManager, DiscussInfoType LIST/DETAIL). */
		@Override
		public void addDiscussListOneByOne(String guid, int usernum, String version, String topic, int recvflag,
				String jointime, String creatorJid, String creatorNick, String createtime, String lastmsgtime) throws RemoteException {
			if (guid == null) {
				return;
			}
			// Every field is overwritten, null included, so the last list or detail item for a
			// guid decides its values.
			DiscussItem item = mapDiscuss.get(guid);
			if (item == null) {
				item = new DiscussItem();
				item.setGuid(guid);
				mapDiscuss.put(guid, item);
			}
			item.setUsernum(usernum);
			item.setVersion(version);
			item.setTopic(topic);
			item.setRecvflag(recvflag);
			item.setJointime(jointime);
			item.setCreatorJid(creatorJid);
			item.setCreatorNick(creatorNick);
			item.setCreatetime(createtime);
			item.setLastmsgtime(lastmsgtime);
		}

		@Override
		public void addDiscussMemberOneByOne(String discussId, String account, String userId)
				throws RemoteException {
		}

		@Override
		public void handleInvite(String guid, String topic) throws RemoteException {
			if (guid == null) {
				return;
			}
			// An existing discussion keeps its recvflag; only its topic changes, and only when a
			// topic is given.
			DiscussItem item = mapDiscuss.get(guid);
			if (item == null) {
				item = new DiscussItem();
				item.setGuid(guid);
				// a new discussion receives its messages, as the creator's own item does
				item.setRecvflag(0);
				mapDiscuss.put(guid, item);
			}
			if (topic != null) {
				item.setTopic(topic);
			}
		}

		/** The user left the discussion: every trace of it is removed. */
		@Override
		public void handleQuitDiscuss(String guid, String quitJid, String quitNick) throws RemoteException {
			if (instance == null || guid == null) {
				return;
			}
			String me = EmApplication.getInstance().getUserId_2();
			// Quits by other members are ignored, comparing without the resource after '/'; a null
			// quitJid or an unknown own id counts as the user's own quit.
			if (quitJid != null && me != null && !quitJid.split("/")[0].equals(me)) {
				return;
			}
			final String quitGuid = guid;
			// The removal runs on the main thread, and tempgid is set just before so that
			// RemoveQuitDiscussRunnable reads this guid.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (instance != null) {
						instance.tempgid = quitGuid;
						new RemoveQuitDiscussRunnable(EMDiscussResultImpl.this).run();
					}
				}
			});
		}

		@Override
		public void updateDiscussInfoTopic(String guid, String topic) throws RemoteException {
			DiscussItem item = guid != null ? mapDiscuss.get(guid) : null;
			if (item != null && topic != null) {
				item.setTopic(topic);
			}
		}
	}

	/** Group state changes: the group notices and the groups the hub asked about (getGroupConfig). */
	public static class EmGroupStateResultImpl extends EmGroupStateInterface.Stub {
		public EmGroupStateResultImpl() {
		}

		@Override
		public void NewMemberJoinGroup(String groupId, String memberJid, String memberNick, String memberType)
				throws RemoteException {
			GroupInfo info = groupId != null ? mapGroup.get(groupId) : null;
			if (info == null || memberJid == null) {
				return;
			}
			// Same replace-then-add rule as addGroupMemberOneByOne; joins to groups that are not
			// cached are ignored.
			info.delMember(memberJid);
			GroupInfo.Member member = new GroupInfo.Member();
			member.setJid(memberJid);
			member.setNickName(memberNick);
			GroupInfo.ROSTERTYPE type = GroupInfo.ROSTERTYPE.MEMBER;
			if (memberType != null) {
				for (GroupInfo.ROSTERTYPE t : GroupInfo.ROSTERTYPE.values()) {
					if (t.name().equalsIgnoreCase(memberType)) {
						type = t;
					}
				}
			}
			member.setType(type);
			info.addMember(member);
		}

		@Override
		public void MemberLeaveGroup(String groupId, String jid) throws RemoteException {
			GroupInfo info = groupId != null ? mapGroup.get(groupId) : null;
			if (info != null && jid != null) {
				info.delMember(jid);
			}
		}

		@Override
		public void ChangeGroupName(String groupId, String name) throws RemoteException {
			GroupInfo info = groupId != null ? mapGroup.get(groupId) : null;
			if (info != null && name != null) {
				info.setName(name);
			}
		}

		@Override
		public void ChangeGroupPublic(String groupId, String text) throws RemoteException {
			GroupInfo info = groupId != null ? mapGroup.get(groupId) : null;
			// A null text is stored as it is, which clears the notice.
			if (info != null) {
				info.setPublic(text);
			}
		}

		@Override
		public void ChangeNickName(String groupId, String jid, String newNick) throws RemoteException {
			GroupInfo info = groupId != null ? mapGroup.get(groupId) : null;
			if (info != null && jid != null && newNick != null) {
				info.mapNickname.put(jid, newNick);
			}
		}

		@Override
		public void DoTicked(String groupId) throws RemoteException {
			// Ticks and ends are passed to groupimpl, so both callback paths share one removal.
			groupimpl.DoTicked(groupId);
		}

		@Override
		public void DoEnd(String groupId) throws RemoteException {
			groupimpl.DoEnd(groupId);
		}
	}

	// ---------------------------------------------------------------- login state
	/** The service process died: close the prompts and go offline. */
	public void HandleServiceClosed() {
		// The online state changes on the calling thread; only the dialog dismissal is posted to
		// the UI thread.
		EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.OFFLINE.ordinal());
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissPrompt();
			}
		});
	}

	/** Background login again with the saved account (after LoginOffline). */
	public void reConnect() {
		// ReloginThread gets this hub, so its loginresultimpl receives the login result.
		new Thread(new ReloginThread(this)).start();
	}

	/** Offline: asks the user whether to sign in again. Works with any Context. */
	public static void PromptToReLogin(Context context) {
		Context ctx = context;
		// A context that is not an Activity, or one that is finishing, cannot host a dialog, so
		// the front screen or the hub is used instead; with neither, nothing is shown.
		if (!(ctx instanceof Activity) || ((Activity) ctx).isFinishing()) {
			ctx = currentactivity != null && !currentactivity.isFinishing() ? currentactivity : instance;
		}
		if (ctx == null) {
			return;
		}
		final Context dialogContext = ctx;
		Runnable show = new Runnable() {
			@Override
			public void run() {
				try {
					CustomDialogFactory.showCommonDialog(dialogContext,
							dialogContext.getString(R.string.relogin_title),
							dialogContext.getString(R.string.relogin_prompt),
							dialogContext.getString(R.string.positive),
							dialogContext.getString(R.string.negative), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// If the hub is gone when the user confirms, the re-login runs
									// without a result callback.
									if (instance != null) {
										instance.reConnect();
									} else {
										new Thread(new ReloginThread(null)).start();
									}
								}
							}, null);
				} catch (Exception e) {
					// When the dialog cannot be shown, a toast with the same prompt text takes its
					// place.
					Toast.makeText(dialogContext, R.string.relogin_prompt, Toast.LENGTH_SHORT).show();
				}
			}
		};
		// On the main thread the dialog is shown at once; from any other thread it is posted
		// through uiHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			uiHandler.post(show);
		}
	}

	public void loginOut() {
		loginOut(true);
	}

	/**
	 * Signs out and returns to the login screen. clearPassword forgets the saved password first
	 * (callers that already cleared it pass false). May be called off the main thread.
	 */
	public void loginOut(final boolean clearPassword) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The password is cleared before the connection is torn down, so a ReloginThread
				// started meanwhile finds no password and stops.
				if (clearPassword) {
					EmChatHistoryDbAdapter.getInstance().updateUserSettings("psw", "");
				}
				try {
					if (EmNetManager.getInstance() != null) {
						EmNetManager.getInstance().LogOffAndDestroyConn(false);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.NONELOGIN.ordinal());
				loginsuccess = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// clearCaches runs on the UI thread, the thread on which the posted
						// loaders fill itemsgroup and the call lists.
						clearCaches();
						Intent intent = new Intent(EmMainActivity.this, EmLoginActivity.class);
						// CLEAR_TOP removes activities above an existing login screen in the task;
						// finish() then closes the hub itself.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				});
			}
		}).start();
	}

	private static void clearCaches() {
		mapRoster.clear();
		mapGroup.clear();
		mapDiscuss.clear();
		synchronized (itemssessionList) {
			itemssessionList.clear();
		}
		synchronized (items) {
			items.clear();
		}
		itemsgroup.clear();
		itemssearch.clear();
		itemsdial.clear();
		itemsdialback.clear();
		itemsseesion.clear();
		if (itemstelconference != null) {
			itemstelconference.clear();
		}
		mapNotify.clear();
		mapMailNotify.clear();
		atInfoList.clear();
		if (emDraftList != null) {
			emDraftList.clear();
		}
		newsession = 0;
		// Fresh root nodes replace the old ones, dropping the whole previous tree at once; URLs,
		// configs and flags are not reset here and are replaced by the next login's extras and
		// reports.
		maintree = new NODE();
		mainunion = new NODE();
		rosteritems = null;
		mUserPara = null;
	}

	/** Logs in again in the background with the saved name and password. */
	public static class ReloginThread implements Runnable {
		EmMainActivity activity;

		public ReloginThread(EmMainActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			String user = EmChatHistoryDbAdapter.getInstance().getUserSettings("name", "");
			String pwd = EmChatHistoryDbAdapter.getInstance().getUserSettings("psw", "");
			// A saved name, a saved password and an existing service are all required; otherwise
			// it returns without trying.
			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd) || EmNetManager.getInstance() == null) {
				return;
			}
			try {
				// Server address and port come from the saved settings; a port that is not a
				// number ends in the NumberFormatException branch without a login attempt.
				EmNetManager.getInstance().setServSetting(
						EmChatHistoryDbAdapter.getInstance().getUserSettings("SeverAddr", ""),
						Long.parseLong(EmChatHistoryDbAdapter.getInstance().getUserSettings("SeverPort", "5222")));
				EmNetManager.getInstance().setLoginInfo(user, pwd, "gloox2008");
				// With a hub, its login stub receives the result; without one the service keeps
				// whatever login interface it had.
				if (activity != null) {
					EmNetManager.getInstance().setLoginInterface(activity.loginresultimpl);
				}
				// setLogining(true) precedes Login(), and a RemoteException resets it to false so
				// the flag does not stay set.
				EmNetManager.getInstance().setLogining(true);
				EmNetManager.getInstance().Login();
			} catch (RemoteException e) {
				e.printStackTrace();
				try {
					EmNetManager.getInstance().setLogining(false);
				} catch (Exception e1) {
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------------------------- caches
	private void loadCaches() {
		// All loads run one after another on a single worker thread, each posting its UI part to
		// uiHandler; GetMobileContactThread is run inline, not on another thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadRoster();
				loadGroupsAndDiscussions();
				loadCallLog();
				loadDrafts();
				new GetMobileContactThread().run();
			}
		}).start();
	}

	/** From the roster the login passed in (then persisted by EmSaveRosterService), or from the store. */
	private void loadRoster() {
		// A local copy of the reference is taken so that a concurrent assignment of rosteritems
		// cannot switch branches midway.
		List<RosterItem> roster = rosteritems;
		if (roster != null) {
			// The class lock keeps two rebuilds of the trees, from login and from the roster
			// callbacks on other threads, from interleaving.
			synchronized (EmMainActivity.class) {
				maintree = new NODE();
				mainunion = new NODE();
				List<Integer> ids = new ArrayList<Integer>();
				// Node ids are handed out from 1 in creation order through this one-element array,
				// which childNamed increments.
				int[] nextId = { 1 };
				for (RosterItem item : roster) {
					addRosterItem(item, nextId);
				}
				// Only the top-level children of the friend tree are collected.
				for (NODE n = mainunion.child; n != null; n = n.brother) {
					ids.add(n.id);
				}
				// the service saves the tree and then drops unionids: while a save is pending, it saves this tree
				boolean saving = unionids != null;
				unionids = ids;
				// Only the first pending save starts the service; later rebuilds only replace
				// unionids.
				if (!saving) {
					try {
						startService(new Intent(this, EmSaveRosterService.class));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				List<org.jivesoftware.smack.packet.RosterPacket.Item> stored = EmChatHistoryDbAdapter.getInstance().getRosterItems();
				if (stored != null) {
					for (org.jivesoftware.smack.packet.RosterPacket.Item item : stored) {
						String jid = item.getUser();
						// Stored rows never replace entries already in mapRoster, which keeps
						// their presence state.
						if (jid == null || mapRoster.get(jid) != null) {
							continue;
						}
						PersonInfo pi = new PersonInfo(jid, item.getName(), item.getMobile(), item.getTelephone(),
								null, PersonInfo.STATETYPE.OFFLINE, item.getItemTop());
						pi.setPinYin(hz2py.utf8_to_pinyin(item.getName()));
						pi.setHeaderPinYin(hz2py.utf8_to_headpinyin(item.getName()));
						mapRoster.put(jid, pi);
						if (!TextUtils.isEmpty(item.getMobile())) {
							mapMobileNumber.put(item.getMobile(), jid);
						}
					}
				}
				// In this branch the organisation tree is only its stored root; setCurrentNode
				// expands it from the store when a node is visited.
				maintree.dbdt = readPrimaryDepartment();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Friend rows are built on the worker thread and swapped into itemsgroup on the UI thread,
		// together with a reset of the organisation page to its root.
		final List<HashMap<String, Object>> friendRows = buildFriendRows();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				setCurrentNode(null);
				synchronized (itemsgroup) {
					itemsgroup.clear();
					itemsgroup.addAll(friendRows);
				}
				if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
					EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.REFRESHFRIEND);
				}
			}
		});
	}

	/**
	 * Friend page rows: 0 search, 1 groups entry, 2 discussions entry (row types 0, 1, 3), then the
	 * friends of the union tree (type 2) by pinyin with their index letter; fills mapFriend
	 * (friend group name -> people) and mapFriendIndex (letter -> row).
	 */
	private static List<HashMap<String, Object>> buildFriendRows() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("type", 0);
		rows.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 1);
		rows.add(map);
		map = new HashMap<String, Object>();
		map.put("type", 3);
		rows.add(map);
		mapFriend.clear();
		// A person in several friend groups appears in every group list of mapFriend but only once
		// in the rows.
		List<String> seen = new ArrayList<String>();
		List<HashMap<String, Object>> people = new ArrayList<HashMap<String, Object>>();
		for (NODE n = mainunion.child; n != null; n = n.brother) {
			List<PersonInfo> group = new ArrayList<PersonInfo>();
			for (String jid : n.personlist) {
				PersonInfo pi = mapRoster.get(jid);
				if (pi == null) {
					continue;
				}
				group.add(pi);
				if (seen.contains(jid)) {
					continue;
				}
				seen.add(jid);
				map = new HashMap<String, Object>();
				map.put("type", 2);
				map.put("jid", jid);
				map.put("name", pi.getName());
				map.put("pinyin", pi.getPinYin());
				map.put("state", pi.getState() != null ? pi.getState().name() : "OFFLINE");
				people.add(map);
			}
			if (n.name != null) {
				mapFriend.put(n.name, group);
			}
		}
		Collections.sort(people, new NameCompare());
		ConcurrentHashMap<String, Integer> index = new ConcurrentHashMap<String, Integer>();
		for (HashMap<String, Object> row : people) {
			String py = (String) row.get("pinyin");
			// Example: pinyin "zhang" gives "Z", while "3m" or an empty pinyin gives "#".
			String letter = py != null && py.length() > 0 ? py.substring(0, 1).toUpperCase() : "#";
			if (!letter.matches("[A-Z]")) {
				letter = "#";
			}
			row.put("title", letter);
			// Rows are sorted by pinyin, so the first row of each letter is its header, and the
			// index stores its position in the full list after the three fixed rows; the first
			// person is at 3.
			row.put("header", !index.containsKey(letter));
			if (!index.containsKey(letter)) {
				index.put(letter, rows.size());
			}
			rows.add(row);
		}
		mapFriendIndex.clear();
		mapFriendIndex.putAll(index);
		return rows;
	}

	/** Root row of the stored organisation tree (table primary_department). */
	private static EmChatHistoryDbAdapter.DBDEPARTMENT readPrimaryDepartment() {
		EmChatHistoryDbAdapter.DBDEPARTMENT dt = new EmChatHistoryDbAdapter.DBDEPARTMENT();
		String owner = EmApplication.getInstance().getUserId_2();
		// String.valueOf turns a null owner into the text "null"; if several rows match, the last
		// one read wins.
		Cursor c = EmChatHistoryDbAdapter.getInstance().getDB().query("primary_department",
				new String[] { "ids", "jids" }, "jid=?", new String[] { String.valueOf(owner) }, null, null, null);
		try {
			while (c.moveToNext()) {
				String ids = c.getString(0);
				String jids = c.getString(1);
				// Both columns are split on '|'; a null column gives null ids or jids.
				dt.ids = ids != null ? ids.split("\\|") : null;
				dt.jids = jids != null ? jids.split("\\|") : null;
			}
		} finally {
			c.close();
		}
		return dt;
	}

	/**
	 * One roster entry: group names "Enterprise Address List(Reserve)::A$1::B$2[,top]" place the
	 * person in the organisation tree, "Frequent Contact List(Reserve)..." in the union tree.
	 */
	private static void addRosterItem(RosterItem item, int[] nextId) {
		String jid = item.getUser();
		if (jid == null) {
			return;
		}
		PersonInfo pi = new PersonInfo(jid, item.getName(), item.getMobile(), item.getTelephone(), null,
				PersonInfo.STATETYPE.OFFLINE, item.getItemTop());
		pi.setPinYin(hz2py.utf8_to_pinyin(item.getName()));
		pi.setHeaderPinYin(hz2py.utf8_to_headpinyin(item.getName()));
		// A fresh PersonInfo replaces the old one, carrying over only its state and its vCard.
		PersonInfo old = mapRoster.get(jid);
		if (old != null) {
			pi.setState(old.getState());
			pi.setVCard(old.getVCard());
		}
		mapRoster.put(jid, pi);
		if (!TextUtils.isEmpty(item.getMobile())) {
			mapMobileNumber.put(item.getMobile(), jid);
		}
		List<String> groups = item.getGroupNames();
		if (groups == null || groups.isEmpty()) {
			return;
		}
		for (String g : groups) {
			if (g == null) {
				continue;
			}
			String groupName = g;
			String top = "0";
			// A ",top" suffix is split off: "X::A$1,1" gives the path "X::A$1" and top "1";
			// without a comma top stays "0".
			if (groupName.contains(",")) {
				String[] parts = groupName.split(",");
				groupName = parts[0];
				if (parts.length > 1) {
					top = parts[1];
				}
			}
			String[] path = groupName.split("::");
			NODE root;
			// Names with the enterprise list prefix go into maintree and skip their first path
			// element, the prefix itself; every other name goes into mainunion with all its
			// elements.
			if (groupName.startsWith("Enterprise Address List(Reserve)")) {
				root = maintree;
			} else {
				root = mainunion;
			}
			NODE cur = root;
			// Example: "Enterprise Address List(Reserve)::A$1::B$2" walks to A$1 and then B$2
			// under maintree and places the person in B$2.
			int start = root == maintree ? 1 : 0;
			for (int i = start; i < path.length; i++) {
				cur = childNamed(cur, path[i], nextId);
			}
			if (!cur.personlist.contains(jid)) {
				cur.addPerson(jid);
			}
			if (root == maintree && cur != maintree) {
				// The department is the node name up to its first '$', so "B$2" gives "B"; it also
				// keys the person's top flag.
				String dept = cur.getName().split("\\u0024")[0];
				pi.setDepartment(dept);
				pi.mapGroup.put(dept, top);
				pi.setParentNode(cur);
			}
			// Each node from the person's node up to the root, root excluded, gains one per
			// placement: a person in B under A adds one to both B and A.
			for (NODE n = cur; n != null && n != root; n = n.father) {
				n.sum++;
			}
		}
	}

	/**
	 * Finds a child by exact name or appends a new one at the end of the sibling chain, so
	 * children keep first-seen order until sortChildren reorders them.
	 */
	private static NODE childNamed(NODE parent, String childName, int[] nextId) {
		for (NODE n = parent.child; n != null; n = n.brother) {
			if (childName.equals(n.name)) {
				return n;
			}
		}
		NODE node = new NODE();
		node.name = childName;
		node.id = nextId[0]++;
		node.setPinYin(hz2py.utf8_to_pinyin(childName));
		node.setHeaderPinYin(hz2py.utf8_to_headpinyin(childName));
		node.father = parent;
		if (parent.child == null) {
			parent.child = node;
		} else {
			NODE last = parent.child;
			while (last.brother != null) {
				last = last.brother;
			}
			last.brother = node;
		}
		return node;
	}

	private void loadGroupsAndDiscussions() {
		try {
			// Only the requests are sent here; the lists arrive later in groupimpl and
			// EMDiscussResultImpl.
			if (EmNetManager.getInstance() != null) {
				EmNetManager.getInstance().getGroupList();
				EmNetManager.getInstance().getDiscussList();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** Call log: calls and tele-conferences from the store, newest first. */
	private void loadCallLog() {
		try {
			List<HashMap<String, Object>> calls = EmChatHistoryDbAdapter.getInstance().getCallItems();
			List<HashMap<String, Object>> confs = EmChatHistoryDbAdapter.getInstance().getTelItems();
			final List<HashMap<String, Object>> all = new ArrayList<HashMap<String, Object>>();
			if (calls != null) {
				all.addAll(calls);
			}
			if (confs != null) {
				all.addAll(confs);
			}
			// Calls and conferences are merged and sorted newest first; itemsdial and
			// itemsdialback start equal, so the call page begins by showing all rows.
			Collections.sort(all, new CallCompare());
			final List<HashMap<String, Object>> tel = confs;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					itemsdialback.clear();
					itemsdialback.addAll(all);
					itemsdial.clear();
					itemsdial.addAll(all);
					if (tel != null) {
						// itemstelconference is replaced only when the store returned a conference
						// list.
						itemstelconference = tel;
					}
					notifyCallList();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadDrafts() {
		try {
			Cursor c = EmChatHistoryDbAdapter.getInstance().getDB().query("draft",
					new String[] { "jid", "content", "date" }, "ownerid=?",
					new String[] { String.valueOf(EmApplication.getInstance().getUserId_2()) }, null, null, null);
			final HashMap<String, EmDraft> drafts = new HashMap<String, EmDraft>();
			try {
				while (c.moveToNext()) {
					EmDraft d = new EmDraft();
					d.setJid(c.getString(0));
					d.setContent(c.getString(1));
					d.setDate(c.getString(2));
					// Drafts are keyed by jid, so a later draft for the same jid replaces an
					// earlier one.
					drafts.put(d.getJid(), d);
				}
			} finally {
				c.close();
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (emDraftList == null) {
						emDraftList = new HashMap<String, EmDraft>();
					}
					// putAll merges into the existing map: drafts added before the load finishes
					// survive unless the store has one for the same jid.
					emDraftList.putAll(drafts);
					refreshSessionList();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void notifyCallList() {
		if (EmCallFragment.instance != null && EmCallFragment.instance.uiHandler != null) {
			EmCallFragment.instance.uiHandler.sendEmptyMessage(EmCallFragment.REFRESHCALLLIST);
		}
	}

	/** The user type became 1 (friends only): reload the roster from the store and redraw. */
	public void refreshRoster() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same store re-read and rebuild as the roster callback; the contact page's
				// handler is messaged directly from this worker thread.
				List<RosterItem> all = new ArrayList<RosterItem>();
				for (org.jivesoftware.smack.packet.RosterPacket.Item it : EmChatHistoryDbAdapter.getInstance().getRosterItems()) {
					all.add(new RosterItem(it.getUser(), it.getName(), it.getMobile(), it.getTelephone(), it.getGroupNames(), it.getItemTop()));
				}
				rosteritems = all;
				loadRoster();
				if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
					EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.REFRESHFRIEND);
				}
			}
		}).start();
	}

	public void refreshMobileContacts() {
		new Thread(new GetMobileContactThread()).start();
	}

	/** A friend was deleted. */
	public void deleteRoster(String jid) {
		if (jid == null) {
			return;
		}
		// The person leaves mapRoster, the friend rows and every friend group list.
		mapRoster.remove(jid);
		synchronized (itemsgroup) {
			Iterator<HashMap<String, Object>> it = itemsgroup.iterator();
			while (it.hasNext()) {
				if (jid.equals(it.next().get("jid"))) {
					it.remove();
				}
			}
		}
		for (List<PersonInfo> list : mapFriend.values()) {
			Iterator<PersonInfo> it = list.iterator();
			while (it.hasNext()) {
				if (jid.equals(it.next().getJid())) {
					it.remove();
				}
			}
		}
	}

	/** Removes the session row of jid (list, unread badge, draft, mention). */
	public void deletesession(String jid) {
		if (jid == null) {
			return;
		}
		synchronized (itemssessionList) {
			Iterator<EmSession> it = itemssessionList.iterator();
			while (it.hasNext()) {
				EmSession s = it.next();
				String id = s.getmSessionId();
				// A session matches on its full id or on the part before '@', so "g1" removes the
				// session "g1@d".
				if (jid.equals(id) || (id != null && id.split("@")[0].equals(jid))) {
					String unread = s.getmUnreadMsgCount();
					// newsession counts sessions, not messages: removing one with any unread count
					// lowers it by one, never below zero.
					if (!TextUtils.isEmpty(unread) && !"0".equals(unread) && newsession > 0) {
						newsession--;
					}
					it.remove();
				}
			}
		}
		atInfoList.remove(jid);
		if (emDraftList != null) {
			emDraftList.remove(jid);
		}
		refreshSessionList();
	}

	/**
	 * The record of an ended call, from a call screen (on any thread): stored as the call log keeps
	 * its rows (date in milliseconds, a guid to delete it by), then shown first on the main thread.
	 */
	public void addCallItem(final HashMap<String, Object> item) {
		Object date = item.get("date");
		// A Date is converted to milliseconds; any other value, or none, is replaced by the
		// current time.
		item.put("date", date instanceof Date ? ((Date) date).getTime() : System.currentTimeMillis());
		item.put("guid", UUID.randomUUID().toString());
		// The row is stored on the calling thread before the list update is posted.
		EmChatHistoryDbAdapter.getInstance().addCallItem(item);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				itemsdialback.add(0, item);
				Object type = item.get("type");
				// itemsdialback already holds the new row here, so showing all means sizes differ
				// by one: 10 and 11 let the row join itemsdial, while a filtered view only takes
				// rows of type 1.
				boolean showingAll = itemsdial.size() == itemsdialback.size() - 1;
				if (showingAll || (type instanceof Integer && ((Integer) type).intValue() == 1)) {
					itemsdial.add(0, item);
				}
				Collections.sort(itemsdial, new CallCompare());
				notifyCallList();
			}
		});
	}

	public void AddNewTelConferenceItem(HashMap<String, Object> item) {
		// Here the size test runs before the insert, the opposite order to addCallItem, and the
		// row is neither stored nor sorted.
		boolean showingAll = itemsdial.size() == itemsdialback.size();
		itemsdialback.add(0, item);
		if (showingAll) {
			itemsdial.add(0, item);
		}
		notifyCallList();
	}

	public void updateTelConferenceItemFromAll(HashMap<String, Object> item) {
		Object guid = item.get("guid");
		if (guid != null) {
			removeByGuid(itemsdialback, guid.toString());
			// The updated row goes to the top of the full list, and to the top of the shown list
			// only if it was there; a row without guid only triggers the redraw.
			boolean had = removeByGuid(itemsdial, guid.toString());
			itemsdialback.add(0, item);
			if (had) {
				itemsdial.add(0, item);
			}
		}
		notifyCallList();
	}

	public void delTelConferenceItemFromAll(String guid) {
		removeByGuid(itemsdialback, guid);
		removeByGuid(itemsdial, guid);
		notifyCallList();
	}

	public void delTelConferenceItem(String guid) {
		if (itemstelconference != null) {
			removeByGuid(itemstelconference, guid);
		}
		notifyCallList();
	}

	/**
	 * Removes every row with that guid, not just the first, and reports whether any was found; a
	 * null guid removes nothing.
	 */
	private static boolean removeByGuid(List<HashMap<String, Object>> list, String guid) {
		boolean found = false;
		if (guid == null) {
			return false;
		}
		Iterator<HashMap<String, Object>> it = list.iterator();
		while (it.hasNext()) {
			if (guid.equals(it.next().get("guid"))) {
				it.remove();
				found = true;
			}
		}
		return found;
	}

	/** A number: the roster contact that owns it, else the phone contact; null if unknown. */
	public SearchPerson search(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		// The roster comes first: a colleague's mobile wins over a phone contact with the same
		// number.
		String jid = mapMobileNumber.get(number);
		if (jid != null) {
			PersonInfo pi = mapRoster.get(jid);
			SearchPerson sp = new SearchPerson();
			sp.setJid(jid);
			sp.setName(pi != null ? pi.getName() : jid);
			return sp;
		}
		String contactId = mapMobileContact.get(number);
		if (contactId != null) {
			SearchPerson sp = new SearchPerson();
			sp.setContactId(contactId);
			// The phone contact's name comes from the first itemsunion row whose phone equals the
			// number; it stays unset when that contact's row shows a different phone.
			synchronized (itemsunion) {
				for (HashMap<String, Object> row : itemsunion) {
					if (number.equals(row.get("phone"))) {
						sp.setName((String) row.get("name"));
						break;
					}
				}
			}
			return sp;
		}
		return null;
	}

	/** mapRoster entry, or the stored roster item (then cached). */
	public static PersonInfo getPerson(String jid) {
		if (jid == null) {
			return null;
		}
		// A store hit is cached as OFFLINE with its pinyin; a miss returns null and is looked up
		// again on the next call.
		PersonInfo info = mapRoster.get(jid);
		if (info == null) {
			try {
				org.jivesoftware.smack.packet.RosterPacket.Item item = EmChatHistoryDbAdapter.getInstance().getRosterItem(jid);
				if (item != null) {
					info = new PersonInfo(jid, item.getName(), item.getMobile(), item.getTelephone(), null,
							PersonInfo.STATETYPE.OFFLINE, item.getItemTop());
					info.setPinYin(hz2py.utf8_to_pinyin(item.getName()));
					info.setHeaderPinYin(hz2py.utf8_to_headpinyin(item.getName()));
					mapRoster.put(jid, info);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/** Avatars and vCards may be fetched over the network only while online. */
	public static boolean getimgbynet() {
		return EmApplication.instance != null
				&& EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()
				&& EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.NONELOGIN.ordinal();
	}

	public static boolean isAppOnForeground() {
		if (EmApplication.instance == null) {
			return false;
		}
		ActivityManager am = (ActivityManager) EmApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String pkg = EmApplication.instance.getPackageName();
		// True only when the process named like the package has foreground importance; a visible
		// process of lower importance gives false.
		for (ActivityManager.RunningAppProcessInfo p : processes) {
			if (p.processName.equals(pkg)
					&& p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds items for the organisation page at node (null = the root): search row, bread row,
	 * departments, then members sorted by name. The node's stored children are expanded once.
	 */
	public static void setCurrentNode(NODE node) {
		synchronized (items) {
			items.clear();
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The first row is always the union bread row; a second bread row appears only for a
			// node below the root.
			map.put("type", ITEMTYPE.BREADUNION.ordinal());
			items.add(map);
			NODE info = node == null ? maintree : node;
			if (info != maintree) {
				map = new HashMap<String, Object>();
				map.put("type", ITEMTYPE.BREAD.ordinal());
				map.put("refresh", true);
				items.add(map);
			}
			// The stored child ids and member jids become nodes and members on the first visit;
			// dbdt is then cleared, so later visits use the built nodes.
			if (info.dbdt != null) {
				if (info.dbdt.ids != null) {
					for (String id : info.dbdt.ids) {
						EmChatHistoryDbAdapter.DBDEPARTMENT dt = EmChatHistoryDbAdapter.getInstance().getDBDepartment(id);
						if (dt == null) {
							continue;
						}
						NODE child = new NODE();
						// Children are prepended, so they come out in reverse stored order until
						// sortChildren orders them by their $n suffix.
						child.brother = info.child;
						child.father = info;
						info.child = child;
						child.dbdt = dt;
						child.name = dt.name;
						// Integer.valueOf throws NumberFormatException on a stored id that is not
						// a number.
						child.id = Integer.valueOf(id);
						child.setPinYin(hz2py.utf8_to_pinyin(child.name));
						child.setHeaderPinYin(hz2py.utf8_to_headpinyin(child.name));
						child.sum = dt.sum;
					}
				}
				if (info.dbdt.jids != null) {
					for (String jid : info.dbdt.jids) {
						PersonInfo pi = getPerson(jid);
						if (pi != null) {
							pi.setParentNode(info);
						}
						if (!info.personlist.contains(jid)) {
							info.addPerson(jid);
						}
					}
				}
				info.dbdt = null;
			}
			sortChildren(info);
			for (NODE child = info.child; child != null; child = child.brother) {
				// When the user parameters set mGroupAddForein to "false", the child whose name
				// equals this fixed literal is left out of the rows.
				if (mUserPara != null && "false".equals(mUserPara.getmGroupAddForein())
						&& "外部联系人".equals(child.name)) {
					continue;
				}
				map = new HashMap<String, Object>();
				map.put("id", child.id);
				map.put("type", ITEMTYPE.DEPARTMENT.ordinal());
				// Example: a sum of 12 shows as "(12)".
				map.put("deparmentnum", String.format("(%d)", child.sum));
				map.put("deparmentname", child.name);
				map.put("nodeinfo", child);
				map.put("expand", false);
				items.add(map);
			}
			List<HashMap<String, Object>> people = new ArrayList<HashMap<String, Object>>();
			for (String jid : info.personlist) {
				PersonInfo pi = mapRoster.get(jid);
				if (pi == null) {
					continue;
				}
				map = new HashMap<String, Object>();
				map.put("type", ITEMTYPE.CONTACT.ordinal());
				map.put("deparmentname", pi.getName());
				map.put("pinyin", pi.getPinYin());
				map.put("deparmentnum", pi.getSign());
				map.put("personjid", pi.getJid());
				map.put("first", false);
				map.put("state", pi.getState() != null ? pi.getState().name() : "OFFLINE");
				people.add(map);
			}
			Collections.sort(people, new NameCompare());
			items.addAll(people);
		}
		// The organisation page is messaged after the lock on items is released.
		if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
			EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.ALLFRESHIMG);
		}
	}

	/** Orders children by the "$n" suffix of their names and drops the suffix (once per node). */
	private static void sortChildren(NODE info) {
		if (info.child == null || info.sort) {
			return;
		}
		List<NODE> list = new ArrayList<NODE>();
		for (NODE n = info.child; n != null; n = n.brother) {
			list.add(n);
		}
		final Map<NODE, Integer> order = new HashMap<NODE, Integer>();
		for (NODE n : list) {
			// Example: "Sales$3", "HR$1" and "Ops" order as HR, Sales, Ops and become "HR",
			// "Sales", "Ops"; a non-number after '$' still strips the suffix but sorts last with
			// the names that have none.
			int pos = n.name != null ? n.name.lastIndexOf('$') : -1;
			int value = Integer.MAX_VALUE;
			if (pos != -1) {
				try {
					value = Integer.parseInt(n.name.substring(pos + 1));
				} catch (NumberFormatException e) {
				}
				n.name = n.name.substring(0, pos);
			}
			order.put(n, value);
		}
		Collections.sort(list, new Comparator<NODE>() {
			@Override
			public int compare(NODE a, NODE b) {
				return order.get(a).compareTo(order.get(b));
			}
		});
		info.child = list.get(0);
		for (int i = 0; i < list.size(); i++) {
			list.get(i).brother = i + 1 < list.size() ? list.get(i + 1) : null;
		}
		// The flag keeps a second pass from cutting names again at a '$' that belongs to the name
		// itself.
		info.sort = true;
	}

	/**
	 * Persists the organisation tree under firstChild (table department_roster: id, name, child
	 * ids, member jids, sum). Runs inside the caller's transaction.
	 */
	public static void SortTraverse(NODE firstChild, String loginId) {
		// Depth-first: a node's row is written, then its whole subtree, then its next sibling; A
		// with children B and C writes A, B and B's subtree, then C.
		for (NODE node = firstChild; node != null; node = node.brother) {
			StringBuilder ids = null;
			for (NODE c = node.child; c != null; c = c.brother) {
				if (ids == null) {
					ids = new StringBuilder();
				} else {
					ids.append('|');
				}
				ids.append(c.id);
			}
			StringBuilder jids = null;
			for (String jid : node.personlist) {
				if (jids == null) {
					jids = new StringBuilder();
				} else {
					jids.append('|');
				}
				jids.append(jid);
			}
			ContentValues values = new ContentValues();
			values.put("jid", loginId);
			values.put("id", String.valueOf(node.id));
			values.put("name", node.name);
			// A node without children or members gets null in that column rather than an empty
			// string.
			values.put("ids", ids != null ? ids.toString() : null);
			values.put("jids", jids != null ? jids.toString() : null);
			values.put("sum", node.sum);
			EmChatHistoryDbAdapter.getInstance().getDB().insert("department_roster", null, values);
			SortTraverse(node.child, loginId);
		}
	}

	// ---------------------------------------------------------------- phone contacts
	/** Reloads the phone contacts into itemsunion, mapMobileContact and mapMobileNumber lookups. */
	public static class GetMobileContactThread implements Runnable {
		public GetMobileContactThread() {
		}

		@Override
		public void run() {
			// Runs on whatever thread calls run(): loadCaches calls it inline on its worker,
			// refreshMobileContacts on a new thread.
			Context ctx = EmApplication.instance;
			if (ctx == null) {
				return;
			}
			List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
			Map<String, String> numbers = new HashMap<String, String>();
			Set<String> contacts = new HashSet<String>();
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
								ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
				while (c != null && c.moveToNext()) {
					String id = c.getString(0);
					String cname = c.getString(1);
					String phone = c.getString(2);
					if (phone == null) {
						continue;
					}
					// Numbers are normalised by removing spaces and dashes, so "12 34-56" becomes
					// "123456".
					phone = phone.replace(" ", "").replace("-", "");
					// The first contact listed with a number owns it; later rows with the same
					// number are skipped entirely.
					if (numbers.containsKey(phone)) {
						continue;
					}
					numbers.put(phone, id);
					if (contacts.contains(id)) {
						// another number of a listed contact: its row holds it
						continue;
					}
					contacts.add(id);
					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put("type", 1);
					row.put("id", id);
					row.put("name", cname != null ? cname : phone);
					// the contact's numbers and mail as its card shows them: a mobile is the row's phone
					MobileContacts.list.clear();
					MobileContactUtil.getPhone(ctx, id, new MobileContacts());
					MobileContactUtil.getEmail(ctx, id, new MobileContacts());
					// Reads the shared static MobileContacts.list, cleared before the two calls
					// above fill it for this contact alone.
					for (HashMap<String, MobileContacts.EmMobileContact> m : MobileContacts.list) {
						MobileContacts.EmMobileContact v = m.containsKey("email") ? m.get("email") : m.get("phone");
						// Keys come from the localised type labels: mobile gives phone, home gives
						// num_home, office gives num_work and mail gives email; other types are
						// dropped, and the first entry for each key wins.
						String key = m.containsKey("email") ? "email" : ctx.getString(R.string.mobile).equals(v.getType()) ? "phone"
								: ctx.getString(R.string.home).equals(v.getType()) ? "num_home"
								: ctx.getString(R.string.office).equals(v.getType()) ? "num_work" : null;
						if (key != null && !row.containsKey(key)) {
							row.put(key, v.getValue());
						}
					}
					// Without a mobile entry the row's phone is the number from this cursor row.
					if (!row.containsKey("phone")) {
						row.put("phone", phone);
					}
					phone = (String) row.get("phone");
					// Home and work numbers equal to the row's phone are removed, so one number is
					// not shown twice.
					if (phone.equals(row.get("num_home"))) {
						row.remove("num_home");
					}
					if (phone.equals(row.get("num_work"))) {
						row.remove("num_work");
					}
					row.put("photo", MobileContactUtil.getContactPhoto(ctx, Integer.valueOf(id), R.drawable.icon_default_avatar));
					String pinyin = hz2py.utf8_to_pinyin(cname != null ? cname : phone);
					row.put("pinyin", pinyin);
					// The flag marks a phone contact whose phone is also a colleague's mobile; it
					// depends on mapMobileNumber, which loadCaches fills by running loadRoster
					// before this thread.
					row.put("belongtodepartment", mapMobileNumber.containsKey(phone));
					rows.add(row);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
			// Unlike buildFriendRows, a header is found by a change of letter from the previous
			// row; indices count the search row, so the first contact is at 1.
			Collections.sort(rows, new NameCompare());
			ConcurrentHashMap<String, Integer> index = new ConcurrentHashMap<String, Integer>();
			String last = null;
			List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> search = new HashMap<String, Object>();
			search.put("type", 0);
			result.add(search);
			for (HashMap<String, Object> row : rows) {
				String py = (String) row.get("pinyin");
				String letter = py != null && py.length() > 0 ? py.substring(0, 1).toUpperCase() : "#";
				if (!letter.matches("[A-Z]")) {
					letter = "#";
				}
				boolean header = !letter.equals(last);
				row.put("title", letter);
				row.put("header", header);
				if (header) {
					index.put(letter, result.size());
				}
				last = letter;
				result.add(row);
			}
			// itemsunion is swapped under its own lock, and the number map and letter index are
			// replaced after it.
			synchronized (itemsunion) {
				itemsunion.clear();
				itemsunion.addAll(result);
			}
			mapMobileContact.clear();
			mapMobileContact.putAll(numbers);
			mapMobileFriendIndex.clear();
			mapMobileFriendIndex.putAll(index);
			if (EmContactActivity.instance != null && EmContactActivity.instance.uiHandler != null) {
				EmContactActivity.instance.uiHandler.sendEmptyMessage(EmContactActivity.UNIONFRESHIMG);
			}
		}
	}

	// ---------------------------------------------------------------- cloud call icon in contact rows
	/** Tag: a roster jid (String) or a row of itemsunion (Integer). Calls that contact. */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		String number = null;
		String cname = null;
		String jid = null;
		// A String tag is a roster jid, called on the mobile or else the telephone; an Integer tag
		// indexes itemsunion and is checked against its bounds under the lock.
		if (tag instanceof String) {
			jid = (String) tag;
			PersonInfo pi = getPerson(jid);
			if (pi != null) {
				number = !TextUtils.isEmpty(pi.getMobile()) ? pi.getMobile() : pi.getTelephone();
				cname = pi.getName();
			}
		} else if (tag instanceof Integer) {
			int row = (Integer) tag;
			synchronized (itemsunion) {
				if (row >= 0 && row < itemsunion.size()) {
					number = (String) itemsunion.get(row).get("phone");
					cname = (String) itemsunion.get(row).get("name");
				}
			}
		}
		// A missing number is reported before the online state is checked.
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(this, R.string.no_mobile_number, Toast.LENGTH_SHORT).show();
			return;
		}
		// Offline leads to the re-login prompt instead of a call.
		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
			PromptToReLogin(this);
			return;
		}
		Intent intent = new Intent(this, EmCallOutActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("no", number);
		bundle.putString("type", "out");
		if (cname != null) {
			bundle.putString("name", cname);
		}
		if (jid != null) {
			bundle.putString("userJid", jid);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		// The transition is applied on the hub, which started the call screen.
		overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches continue to the view's own handling.
		return false;
	}

	// ---------------------------------------------------------------- EM2PhoneObserver (SIP calls)
	@Override
	public void OnLogin(int hr) {
	}

	@Override
	public void OnLoginOut(int hr) {
		// Logout, call failure, reject, hang-up and timeout all reset ip2PhoneState to 0; ring and
		// accept leave it unchanged.
		ip2PhoneState = 0;
	}

	/** An incoming SIP call: the incoming screen opens over the current screen. */
	@Override
	public void OnCall(String phoneNum) {
		// The incoming screen is started from the front screen when there is one, else from the
		// hub.
		Context from = currentactivity != null ? currentactivity : this;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("sip", phoneNum);
		intent.putExtras(bundle);
		// setClass makes EmInComingActivity the explicit target, so the HOME action and category
		// do not select the launcher; NEW_TASK allows the start from any context.
		intent.setClass(from, EmInComingActivity.class);
		from.startActivity(intent);
	}

	@Override
	public void OnCallFailed(int hr) {
		ip2PhoneState = 0;
	}

	@Override
	public void OnRing() {
	}

	@Override
	public void OnReject(int hr) {
		ip2PhoneState = 0;
	}

	@Override
	public void OnAccept() {
	}

	@Override
	public void OnHangUp() {
		ip2PhoneState = 0;
	}

	@Override
	public void OnTimeOut() {
		ip2PhoneState = 0;
	}

	// ---------------------------------------------------------------- app-to-app audio sessions
	@Override
	public void OnInComingCall(String from, String callid, String sdp) {
	}

	@Override
	public void OnAccepted(String from, String callid, String sdp) {
	}

	@Override
	public void OnDeclined(String event) {
		// Decline, stop, error and cancel all reset ip2IpState to 0; the incoming and accepted
		// events leave it unchanged.
		ip2IpState = 0;
	}

	@Override
	public void OnStoped(String event) {
		ip2IpState = 0;
	}

	@Override
	public void OnError(String event) {
		ip2IpState = 0;
	}

	@Override
	public void OnCanceled(String param) {
		ip2IpState = 0;
	}

	// ---------------------------------------------------------------- nested data types
	public enum RECORDTYPE {
		/**
		 * Ordinals matter: handleUiMessage clamps an int into this range, and sessionTypeOf stores
		 * MULT's ordinal 2.
		 */
		PERSON, GROUP, MULT, SMS, DISCUSS
	}

	/** CONTACT must stay at ordinal 2 (EmGroupMemberActivity writes the literal). */
	public enum ITEMTYPE {
		/**
		 * setCurrentNode stores these ordinals in the "type" key of the rows in items.
		 */
		BREAD, DEPARTMENT, CONTACT, GROUP, BREADUNION, DISCUSS
	}

	public enum PAGEMODE {
		DEPARTMENT, FRIEND, MOBILE
	}

	public enum TALKMODE {
		ALL, MISSED, CONFERENCE
	}

	/** Organisation-tree node with first-child / next-sibling links. */
	public static class NODE {
		public String name;
		public String pinyin;
		public String headerpinyin;
		public Integer id;
		public boolean balwayscontact = false;
		public NODE father = null;
		/**
		 * Tree links: father, first child and next sibling, the children forming a singly linked
		 * chain through brother.
		 */
		public NODE child = null;
		public NODE brother = null;
		/**
		 * Set once sortChildren has ordered the children and stripped their $n suffixes.
		 */
		public boolean sort = false;
		public int online = 0;
		/**
		 * People placed at or below this node by addRosterItem, or the stored department's sum for
		 * nodes built by setCurrentNode.
		 */
		public int sum = 0;
		/**
		 * Member jids of this node only, not of its subtree; callers check contains before
		 * addPerson so a jid is not added twice.
		 */
		public ArrayList<String> personlist = new ArrayList<String>();
		/** Stored children and members not expanded yet; cleared after the first expansion. */
		public EmChatHistoryDbAdapter.DBDEPARTMENT dbdt = null;

		public NODE() {
		}

		public void addPerson(String person) {
			personlist.add(person);
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPinYin() {
			return pinyin;
		}

		public void setPinYin(String pinyin) {
			this.pinyin = pinyin;
		}

		public String getHeaderPinYin() {
			return headerpinyin;
		}

		public void setHeaderPinYin(String headerpinyin) {
			this.headerpinyin = headerpinyin;
		}
	}

	public static class CHATITEM {
		public Calendar c;
		public String chatjid;
		public String guid;
		public String jid;
		public String msg;
		public String name;
		public String picserver;
		public String promote;
		public int role;
		public RECORDTYPE type;
		public String uac;

		public CHATITEM() {
		}

		public void setUacString(String uac) {
			this.uac = uac;
		}
	}

	public static class NOTIFICATION_INFO {
		public RECORDTYPE chattype;
		public String content;
		public String jid;
		public String member;
		public String name;
		public int msgnum;
		public int notifycode;

		public NOTIFICATION_INFO() {
		}
	}

	public static class NOTIFICATION_MAIL {
		public String fromname;
		public String subject;
		public int mailcount;
		public int notifycode;

		public NOTIFICATION_MAIL() {
		}
	}

	/** A group member passed between screens (Parcelable: "UNIONITEMLIST" extra). */
	public static class UNIONITEM implements Parcelable {
		public String jid;
		public String nickname;
		public String role;

		public UNIONITEM() {
		}

		/**
		 * Fields are read in the same order writeToParcel writes them: jid, nickname, role.
		 */
		protected UNIONITEM(Parcel in) {
			jid = in.readString();
			nickname = in.readString();
			role = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(jid);
			dest.writeString(nickname);
			dest.writeString(role);
		}

		public static final Parcelable.Creator<UNIONITEM> CREATOR = new Parcelable.Creator<UNIONITEM>() {
			@Override
			public UNIONITEM createFromParcel(Parcel in) {
				return new UNIONITEM(in);
			}

			@Override
			public UNIONITEM[] newArray(int size) {
				return new UNIONITEM[size];
			}
		};
	}

	public static class LATESTRECORD {
		public String id;
		public RECORDTYPE type;

		public LATESTRECORD() {
		}
	}

	/** Call log: newest "date" first. */
	public static class CallCompare implements Comparator<HashMap<String, Object>> {
		public CallCompare() {
		}

		@Override
		public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
			return compareDates(callDate(lhs.get("date")), callDate(rhs.get("date")));
		}

		/** The call log keeps its dates in milliseconds. */
		private static Object callDate(Object date) {
			// Example: a Long of 1000 becomes new Date(1000); a value that is neither Long nor
			// Date compares as missing and sorts last.
			return date instanceof Long ? new Date((Long) date) : date;
		}
	}

	/** Sessions: newest "Date" first. */
	public static class SessionCompare implements Comparator<HashMap<String, Object>> {
		public SessionCompare() {
		}

		@Override
		public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
			return compareDates(lhs.get("Date"), rhs.get("Date"));
		}
	}

	/**
	 * Newest first: b.compareTo(a) reverses the natural order; non-Date values go after all dates
	 * and tie with each other.
	 */
	static int compareDates(Object a, Object b) {
		if (!(a instanceof Date) && !(b instanceof Date)) {
			return 0;
		} else if (!(a instanceof Date)) {
			return 1;
		} else if (!(b instanceof Date)) {
			return -1;
		}
		return ((Date) b).compareTo((Date) a);
	}

	/** Rows by their "pinyin" key; rows without pinyin go last. */
	public static class NameCompare implements Comparator<Map<String, Object>> {
		public NameCompare() {
		}

		@Override
		public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
			return comparePinyin((String) lhs.get("pinyin"), (String) rhs.get("pinyin"));
		}
	}

	public static class WeakNameCompare implements Comparator<WeakHashMap<String, Object>> {
		public WeakNameCompare() {
		}

		@Override
		public int compare(WeakHashMap<String, Object> lhs, WeakHashMap<String, Object> rhs) {
			return comparePinyin((String) lhs.get("pinyin"), (String) rhs.get("pinyin"));
		}
	}

	/**
	 * Case-insensitive comparison, with null pinyin sorted after every non-null value.
	 */
	static int comparePinyin(String a, String b) {
		if (a == null && b == null) {
			return 0;
		} else if (a == null) {
			return 1;
		} else if (b == null) {
			return -1;
		}
		return a.compareToIgnoreCase(b);
	}

	/** Group members: owner, admins, members, each by pinyin. */
	public static class GroupMemberCompare implements Comparator<EmGroupMember> {
		public GroupMemberCompare() {
		}

		@Override
		public int compare(EmGroupMember lhs, EmGroupMember rhs) {
			// Example: OWNER ranks 0, ADMIN 1 and anything else, null included, 2; equal ranks
			// fall back to pinyin order.
			int l = rank(lhs.getRosterType());
			int r = rank(rhs.getRosterType());
			if (l != r) {
				return l - r;
			}
			return comparePinyin(lhs.getPinyin(), rhs.getPinyin());
		}

		private static int rank(GroupInfo.ROSTERTYPE type) {
			if (type == GroupInfo.ROSTERTYPE.OWNER) {
				return 0;
			} else if (type == GroupInfo.ROSTERTYPE.ADMIN) {
				return 1;
			}
			return 2;
		}
	}
}
