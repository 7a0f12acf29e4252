/*
 * Drives the call-history screen. It loads call and conference records from EmChatHistoryDbAdapter
 * into the static lists it shares with EmMainActivity, shows them in a ListView, and runs a dial
 * pad for typing, calling and messaging a number. itemsdialback keeps every loaded record while
 * itemsdial holds what the list adapter shows, so each tab switch rebuilds itemsdial from
 * itemsdialback and then notifies the adapter. Clicks and touches from the dial pad, the list and
 * the tab bar all arrive at this one activity and are split by view id, and a GestureDetector fed
 * from dispatchTouchEvent turns horizontal flings into tab changes. Other code can refresh both
 * record lists by sending REFRESHCALLLIST to uiHandler.
 */
package com.em.mobile.main;

import static com.em.mobile.EmMainActivity.itemsdial;
import static com.em.mobile.EmMainActivity.itemsdialback;
import static com.em.mobile.EmMainActivity.itemsseesion;
import static com.em.mobile.EmMainActivity.itemstelconference;
import static com.em.mobile.EmMainActivity.mapMobileContact;
import static com.em.mobile.EmMainActivity.mapMobileNumber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.TALKMODE;
import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmSingleContactChatActivity;
import com.em.mobile.EmSmsChatActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.call.EmCallManager;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.adapter.ConferenceLogNoCursAdpter;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.net.EmNetMonitor;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmCallAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for clicks, touches, list item clicks and long clicks, and
 * gestures. onClick and onTouch both branch on the view id, so a new button needs a case in each
 * to get both its action and its pressed look.
 */
public class EmCallActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener,View.OnLongClickListener,GestureDetector.OnGestureListener{
	/**
	 * A left or right fling must move more than this many pixels horizontally to change tab; see
	 * onFling.
	 */
	public static final int FLING_MIN_DISTANCE = 200;
	/**
	 * Zero, so onFling's speed test passes for any nonzero horizontal velocity.
	 */
	public static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Upper bound, in pixels, on vertical drift in either direction for a left fling to count.
	 */
	public static final int FLING_MIN_Y_DISTANCE = 50;
	/**
	 * Message code, 256 in decimal, that uiHandler handles by refreshing both the call list
	 * adapter and the conference list adapter.
	 */
	public static final int REFRESHCALLLIST = 0x100;
	/**
	 * Set to the most recently created activity in onCreate, so other code can reach this screen
	 * through it.
	 */
	public static EmCallActivity instance = null;
	/**
	 * Current tab, set by the radio group listener. onTouch reads it to pick which list to scroll,
	 * and onFling reads it to pick the next tab.
	 */
	TALKMODE talkMode = TALKMODE.ALL;
	/**
	 * True when itemsdial holds every record from itemsdialback, and false when it holds only
	 * those whose type is 1.
	 */
	boolean showfullcall = true;
	EmCallAdapter listItemsDialAdapter = null;
	/**
	 * Repeats the delete key while it is held. A cancelled Timer can't schedule again, so onTouch
	 * replaces it with a new one on each press.
	 */
	Timer backdeleteTimer = new Timer();
	/**
	 * Index into itemsdial of the record picked by a long press. It is kept in a field because the
	 * delete dialog's callback reads it later.
	 */
	int dialindex;
	/**
	 * Created in onCreate on the main thread, so messages sent to it from any thread are handled
	 * on the UI thread.
	 */
	public Handler uiHandler;
	RelativeLayout rlTop = null;
	RadioGroup recoedNavigation;
	ListView lvdial = null;
	GestureDetector mGestureDetector;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		instance = this;
		// Clears the static EmCallManager instance before getInstance(this).init() runs below.
		EmCallManager.instance = null;
		// Uses this activity as the gesture listener. The detector only sees the events that
		// dispatchTouchEvent forwards to it.
		mGestureDetector = new GestureDetector(this);
		// onTouch has no case for these container ids and returns false, and onLongClick returns
		// false, so their events pass on unhandled.
		LinearLayout ll = (LinearLayout)findViewById(R.id.call_record_parent);
		ll.setOnTouchListener(this);
		ll.setOnLongClickListener(this);

		ll = (LinearLayout)findViewById(R.id.conference_record_parent);
		ll.setOnTouchListener(this);
		ll.setOnLongClickListener(this);
		// Every dial pad key gets the same two listeners: onTouch swaps its pressed or released
		// drawable, and onClick performs its action.
		View ibutton = findViewById(R.id.dialsendmessage);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn1);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn2);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn3);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn4);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn5);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn6);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn7);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn8);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn9);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btnxing);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btn0);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btnjing);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btnAddContact);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btnCall);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		ibutton = findViewById(R.id.btnDelete);
		ibutton.setOnTouchListener(this);
		ibutton.setOnClickListener(this);
		
		// setEmptyView shows the nodial view in place of the list whenever the adapter has no
		// rows.
		lvdial = (ListView)this.findViewById(R.id.listdial);
		lvdial.setOnItemClickListener(this);
		lvdial.setOnItemLongClickListener(this);
		View ivdial = this.findViewById(R.id.nodial);
		lvdial.setEmptyView(ivdial);
		// The adapter wraps the static itemsdial list itself, so any code that edits itemsdial
		// must call notifyDataSetChanged afterwards for the screen to match.
		listItemsDialAdapter = new EmCallAdapter(this,itemsdial);
		lvdial.setAdapter(listItemsDialAdapter);
		
		// Initialises the call manager before its conference views and adapter are used further
		// down and in the tab listener.
		EmCallManager.getInstance(this).init();
		ImageView launchConference = (ImageView)findViewById(R.id.launch_conference);
		launchConference.setOnClickListener(this);
		recoedNavigation =(RadioGroup)findViewById(R.id.recoed_navigation);
		recoedNavigation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab case sets talkMode and shows either the call record container or the
				// conference record container.
				switch (checkedId) {
				case R.id.allrecord:
					talkMode = TALKMODE.ALL;
					EmCallActivity.this.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
					EmCallActivity.this.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
					showfullcall = true;
					// itemsdial is emptied and refilled from itemsdialback. With showfullcall just
					// set to true, every backed-up record is copied back and then resorted with
					// CallCompare.
					EmMainActivity.itemsdial.clear();
					if (showfullcall)
						EmMainActivity.itemsdial.addAll(itemsdialback);
					else {
						HashMap<String, Object> tempmap;
						for (int i =0; i < itemsdialback.size(); i++) {
							tempmap = (HashMap<String, Object>)itemsdialback.get(i);
							Integer type = (Integer)tempmap.get("type");
							if (type.intValue() == 1)
								itemsdial.add(tempmap);
						}
					}

					EmMainActivity.CallCompare compcall=new EmMainActivity.CallCompare();
					Collections.sort(EmMainActivity.itemsdial, compcall);
					listItemsDialAdapter.notifyDataSetChanged();
					break;
				// This tab keeps only the records whose type is 1. For example, backed-up types 0,
				// 1, 1 and 4 leave two rows. No sort runs in this case, so the filtered rows keep
				// their order from itemsdialback.
				case R.id.missrecord:
					talkMode = TALKMODE.MISSED;
					EmCallActivity.this.findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
					EmCallActivity.this.findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
					showfullcall = false;
					EmMainActivity.itemsdial.clear();
					if (showfullcall)
						EmMainActivity.itemsdial.addAll(itemsdialback);
					else {
						HashMap<String, Object> tempmap;
						for (int i =0; i < itemsdialback.size(); i++) {
							tempmap = itemsdialback.get(i);
							Integer type = (Integer)tempmap.get("type");
							if (type.intValue() == 1)
								itemsdial.add(tempmap);
						}
					}
					listItemsDialAdapter.notifyDataSetChanged();
					break;
				// The conference tab leaves itemsdial untouched and only swaps which container is
				// visible.
				case R.id.huiyi:
					talkMode = TALKMODE.CONFERENCE;
					EmCallActivity.this.findViewById(R.id.call_record_parent).setVisibility(View.GONE);
					EmCallActivity.this.findViewById(R.id.conference_record_parent).setVisibility(View.VISIBLE);
					EmCallManager.getInstance(EmCallActivity.this).conferenceRecordParent.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		});
		// Checking the tab here fires the listener above before any records are loaded. The lines
		// after it then rebuild both lists from the database.
		recoedNavigation.check(R.id.allrecord);
		// Both static lists are cleared first, so reopening the screen does not add the same
		// records a second time.
		itemsdialback.clear();
		EmMainActivity.itemsdial.clear();
		// Each call record map is added to both lists, so the two lists share the same map
		// objects. Removing an entry from one list does not remove it from the other.
		List<HashMap<String, Object>> listcalls = EmChatHistoryDbAdapter.getInstance().getCallItems();
		for(HashMap<String, Object> one : listcalls){
			EmMainActivity.itemsdialback.add(one);
			EmMainActivity.itemsdial .add(one);
		}
		// Conference records are read from the database only while the shared list is null. Later
		// calls reuse the list already held in EmMainActivity.itemstelconference.
		if(itemstelconference == null){
			itemstelconference = EmChatHistoryDbAdapter.getInstance().getTelItems();
		}
		itemsdialback.addAll(itemstelconference);
		itemsdial.addAll(itemstelconference);
        // The shown list and the conference list are sorted with CallCompare, while itemsdialback
        // stays in load order.
        EmMainActivity.CallCompare compcall=new EmMainActivity.CallCompare();
		Collections.sort(EmMainActivity.itemsdial, compcall);
		Collections.sort(EmMainActivity.itemstelconference, compcall);
		listItemsDialAdapter.notifyDataSetChanged();
		// The conference adapter is built on the same itemstelconference list object, so changes
		// to that list appear once conferenceLogAdpter2 is notified.
		EmCallManager.getInstance(this).data = EmMainActivity.itemstelconference;
		EmCallManager.getInstance(this).conferenceLogAdpter2 = new ConferenceLogNoCursAdpter(this,
				EmCallManager.getInstance(this).data);
		EmCallManager.getInstance(this).mConferenceListView.setAdapter(EmCallManager.getInstance(this).conferenceLogAdpter2);
		
		// uiHandler is assigned only after both adapters exist, which its REFRESHCALLLIST case
		// relies on.
		uiHandler = new Handler() {
			public synchronized void handleMessage(Message msg) {
				switch (msg.what) {

				case REFRESHCALLLIST:
					listItemsDialAdapter.notifyDataSetChanged();
					EmCallManager.getInstance(EmCallActivity.this).conferenceLogAdpter2.notifyDataSetChanged();
					break;
				default:
					break;
				}
			}
		};
		EmCallManager.getInstance(this).conferenceLogAdpter2.notifyDataSetChanged();
		// The screen opens on the record list with the dial pad hidden; expand(true) swaps them.
		RelativeLayout rtHorizontal = (RelativeLayout) findViewById(R.id.recordlist);
		rtHorizontal.setVisibility(View.VISIBLE);
		rlTop = (RelativeLayout) findViewById(R.id.top);
		rlTop.setOnTouchListener(this);
		rlTop.setOnClickListener(this);
		RelativeLayout diallayout = (RelativeLayout) findViewById(R.id.dial);
		diallayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows either the record list or the dial pad, one at a time. INVISIBLE keeps the hidden
	 * layout's space rather than collapsing it.
	 */
	public void expand(boolean openDial) {
		if (!openDial) {
			RelativeLayout rtlayout = (RelativeLayout) findViewById(R.id.recordlist);
			rtlayout.setVisibility(View.VISIBLE);
			RelativeLayout rtlayout1 = (RelativeLayout) findViewById(R.id.dial);
			rtlayout1.setVisibility(View.INVISIBLE);
		} else {
			RelativeLayout rtlayout = (RelativeLayout) findViewById(R.id.recordlist);
			rtlayout.setVisibility(View.INVISIBLE);
			RelativeLayout rtlayout1 = (RelativeLayout) findViewById(R.id.dial);
			rtlayout1.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the no_csp message in a dialog with one button. It is reached from the
	 * launch_conference click when EmMainActivity.meetingEnable is false.
	 */
	private void showConferenceNoCsp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		builder.setMessage(resources.getString(R.string.no_csp));
		builder.setTitle(resources.getString(R.string.prompt));
		builder.setPositiveButton(resources.getString(R.string.affirm),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Dispatches on the clicked view id. The allrecord and missrecord cases repeat the radio
	 * group's list rebuild, but they leave talkMode unchanged.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.allrecord:
				findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
				findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
				showfullcall = true;
				EmMainActivity.itemsdial.clear();
				if (showfullcall)
					EmMainActivity.itemsdial.addAll(itemsdialback);
				else {
					HashMap<String, Object> tempmap;
					for (int i =0; i < itemsdialback.size(); i++) {
						tempmap = (HashMap<String, Object>)itemsdialback.get(i);
						if (((Integer)tempmap.get("type")).intValue() == 1)
							itemsdial.add(tempmap);
					}
				}

				EmMainActivity.CallCompare compcall=new EmMainActivity.CallCompare();
				Collections.sort(EmMainActivity.itemsdial, compcall);
				// runOnUiThread runs the notify at once, because onClick is already on the UI
				// thread.
				runOnUiThread(new Runnable(){
					public void run(){
						listItemsDialAdapter.notifyDataSetChanged();
					}
				});
				break;
			case R.id.missrecord:
				findViewById(R.id.call_record_parent).setVisibility(View.VISIBLE);
				findViewById(R.id.conference_record_parent).setVisibility(View.GONE);
				showfullcall = false;
				EmMainActivity.itemsdial.clear();
				if (showfullcall)
					EmMainActivity.itemsdial.addAll(itemsdialback);
				else {
					HashMap<String, Object> tempmap;
					for (int i =0; i < itemsdialback.size(); i++) {
						tempmap = (HashMap<String, Object>)itemsdialback.get(i);
						if (((Integer)tempmap.get("type")).intValue() == 1)
							itemsdial.add(tempmap);
					}
				}
				runOnUiThread(new Runnable(){
					public void run(){
						listItemsDialAdapter.notifyDataSetChanged();
					}
				});
				break;
			case R.id.launch_conference:
				// If no network is available or the state is OFFLINE, the user is sent to log in
				// again and the case stops here. If the state query throws RemoteException, the
				// error is dropped and the meeting check below still runs.
				try{
					if(!EmNetMonitor.isSomeNetAvailable(this.getApplicationContext())||
							EmNetManager.getInstance().getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()){
						EmMainActivity.PromptToReLogin(this);
						break;
					}
				}catch(RemoteException e){
					
				}
				// Opens the conference screen only when meetings are enabled, and otherwise shows
				// the no_csp dialog.
				if(EmMainActivity.meetingEnable){
		    		final Intent mIntent = new Intent(this, EmConferenceMainUI.class);
		    			startActivity(mIntent);
		    			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		    		
		    	}else{
		    		showConferenceNoCsp();
		    	}
				break;
			// Picks where a message for the typed number goes. If mapMobileNumber maps it to a
			// jid, an internal chat opens. If mapMobileContact knows it, an SMS chat opens by
			// contact id. Otherwise an SMS chat opens to the bare number. An empty number does
			// nothing.
			case R.id.dialsendmessage:
				TextView tv = (TextView) findViewById(R.id.shownumber);
				String no = tv.getText().toString();
				if (no != null && no.length() > 0) {
					String jid = mapMobileNumber.get(no);
					if (jid != null) {

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("jid", jid);
						bundle.putString("who", "call");
						bundle.putInt("type", 0);
						bundle.putBoolean("smsmode", true);
						// Sessions are searched while holding the itemsseesion lock. A matching
						// person session with unread messages lowers EmMainActivity.newsession by
						// one and tells the main handler before the chat opens.
						synchronized (itemsseesion) {
							HashMap<String, Object> mapSession;
							EmMainActivity.RECORDTYPE chattype;
							ArrayList<HashMap<String, Object>> list;

							for (int i = 0; i < itemsseesion.size(); i++) {
								mapSession = (HashMap<String, Object>)itemsseesion.get(i);
								chattype = (EmMainActivity.RECORDTYPE)mapSession.get("chattype");
								list = (ArrayList<HashMap<String, Object>>)mapSession.get("chatitems");
								if (chattype == EmMainActivity.RECORDTYPE.PERSON) {
									String jidsession = (String)mapSession.get("jid");
									if (jid.equals(jidsession)) {
										bundle.putString("jid", jid);
										Integer msgnum = (Integer)mapSession.get("msgnum");
										if (msgnum.intValue() > 0) {
											EmMainActivity.newsession--;
											Message sendmsg = new Message();
											sendmsg.what = 273;
											EmMainActivity.uiHandler.sendMessage(sendmsg);
										}

										intent.putExtras(bundle);
										intent.setClass(this, EmSingleContactChatActivity.class);
										startActivity(intent);
										EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
										// Returning here skips the second chat launch below, which
										// handles a jid that has no existing session.
										return;
									}
								}
							}
						}

						intent.putExtras(bundle);
						intent.setClass(this, EmSingleContactChatActivity.class);
						startActivity(intent);
						EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					} else {
						String jid1 = mapMobileContact.get(no);
						if (jid1 != null) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("id", jid1);
							intent.putExtras(bundle);
							intent.setClass(this, EmSmsChatActivity.class);
							startActivity(intent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						} else {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("no", no);
							intent.putExtras(bundle);
							intent.setClass(this, EmSmsChatActivity.class);
							startActivity(intent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						}
					}
				}
				break;
			// Each digit, star and pound key plays its DTMF tone and appends its character to the
			// shownumber text. For example, pressing 1 then 2 on an empty field gives "12".
			case R.id.btn1: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_1);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "1");
			}
				break;
			case R.id.btn2: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_2);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "2");
			}
				break;
			case R.id.btn3: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_3);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "3");
			}
				break;
			case R.id.btn4: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_4);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "4");
			}
				break;
			case R.id.btn5: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_5);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "5");
			}
				break;
			case R.id.btn6: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_6);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "6");
			}
				break;
			case R.id.btn7: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_7);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "7");
			}
				break;
			case R.id.btn8: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_8);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "8");
			}
				break;
			case R.id.btn9: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_9);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "9");
			}
				break;
			case R.id.btnxing: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_star);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "*");
			}
				break;
			case R.id.btn0: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_0);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "0");
			}
				break;
			case R.id.btnjing: {
				EmPlatFormFunction.getInstance(getApplicationContext()).playSound(R.raw.dtmf_pound);
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				showtv.setText(showtext + "#");
			}
				break;
			// Opens the system insert-contact screen with the typed number prefilled. Request code
			// 0 makes onActivityResult reload mobile contacts when that screen returns.
			case R.id.btnAddContact:
				TextView tv01 = (TextView) findViewById(R.id.shownumber);
				String no01 = tv01.getText().toString();
				if ((no01 != null) && (no01.length() > 0)) {
					Intent mIntent = new Intent(Intent.ACTION_INSERT,
							Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));

					mIntent.putExtra(ContactsContract.Intents.Insert.PHONE, no01);
					startActivityForResult(mIntent, 0);
					EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				}
				break;
			case R.id.btnCall:
				// Calling needs an online state plus a non-empty auth id and pwd95040. If those
				// values are missing while the user is online, getNone95040No is called instead,
				// and users who are offline are asked to log in again. An empty number starts no
				// call.
				try {
					if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()
						&& EmNetManager.getInstance().getAuthid() != null
						&& EmNetManager.getInstance().getAuthid().length() > 0
						&& EmNetManager.getInstance().getPwd95040() != null
						&& EmNetManager.getInstance().getPwd95040().length() > 0) {
						TextView tv02 = (TextView) findViewById(R.id.shownumber);
						if ((tv02.getText().toString() != null) && (tv02.getText().toString().length() > 0)) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("no", tv02.getText().toString());
							bundle.putString("type", "out");
							intent.putExtras(bundle);
							intent.setClass(this, EmCallOutActivity.class);
							startActivity(intent);
						}
					} else {
						if (EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
							EmNetManager.getInstance().getNone95040No();
						}
						else{
							EmMainActivity.PromptToReLogin(this);
						}
					}
				} catch (RemoteException e) {
				}
				break;
			// Removes one trailing character, so "123" becomes "12". An empty field is left as it
			// is.
			case R.id.btnDelete: {
				TextView showtv = (TextView) findViewById(R.id.shownumber);
				String showtext = showtv.getText().toString();
				if (showtext != null && showtext.length() > 0) {
					showtv.setText(showtext.substring(0, showtext.length() - 1));
				}
			}
				break;
			// The button's tag has the form prefix:value. "jid:abc" opens EmVCardActivity for jid
			// abc. Any other two-part tag, such as "m:12", opens EmMobileVCardActivity with id 12.
			// A tag with no colon, or with more than one, such as "138", is passed whole as the
			// number.
			case R.id.btncalldetail:
				String jid = (String) view.getTag();
				if (jid != null) {
					String[] jids = jid.split(":");
					if (jids.length == 2) {
						if (jids[0].equals("jid")) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("jid", jids[1]);
							bundle.putInt("backtype", 0);
							intent.putExtras(bundle);
							intent.setClass(EmCallActivity.this, EmVCardActivity.class);
							startActivity(intent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						} else {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("id", jids[1]);
							intent.putExtras(bundle);
							intent.setClass(EmCallActivity.this, EmMobileVCardActivity.class);
							startActivity(intent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						}
					} else {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("no", jid);
						intent.putExtras(bundle);
						intent.setClass(EmCallActivity.this, EmMobileVCardActivity.class);
						startActivity(intent);
						EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					}
				}
				break;
		}
	}

	/**
	 * Only request code 0, from the add-contact button, is handled. The contact reload runs on a
	 * new thread whatever the result code is, so a cancelled insert triggers it too.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultode, Intent data) {
		switch (requestCode) {
		case 0: {
			EmMainActivity.GetMobileContactThread getmobileThread = new EmMainActivity.GetMobileContactThread();
			Thread t = new Thread(getmobileThread);
			t.start();
		}
			break;
		}

	}

	/**
	 * Sets each key's pressed or released drawable. Returning false leaves the event unconsumed,
	 * so the view's click listener still runs.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(view.getId()){
		// Touching the top bar scrolls the current tab's list back to its first row.
		case R.id.top:
			if(talkMode == TALKMODE.ALL && lvdial != null){
				lvdial.setSelection(0);
			}else if(talkMode == TALKMODE.MISSED){
				lvdial.setSelection(0);
			}else if(talkMode == TALKMODE.CONFERENCE && EmCallManager.getInstance(this).mConferenceListView != null){
				EmCallManager.getInstance(this).mConferenceListView.setSelection(0);
			}
			break;
		case R.id.dialsendmessage:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_dial_sendmsg_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_dial_sendmsg_down);
			}
			break;
		case R.id.btn1:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_1_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_1_down);
			}
			break;
		case R.id.btn2:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_2_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_2_down);
			}
			break;
		case R.id.btn3:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_3_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_3_down);
			}
			break;
		case R.id.btn4:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_4_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_4_down);
			}
			break;
		case R.id.btn5:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_5_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_5_down);
			}
			break;
		case R.id.btn6:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_6_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_6_down);
			}
			break;
		case R.id.btn7:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_7_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_7_down);
			}
			break;
		case R.id.btn8:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_8_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_8_down);
			}
			break;
		case R.id.btn9:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_9_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_9_down);
			}
			break;
		case R.id.btnxing:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.xing_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.xing_down);
			}
			break;
		case R.id.btn0:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_0_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_0_down);
			}
			break;
		case R.id.btnjing:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.jing_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.jing_down);
			}
			break;
		case R.id.btnAddContact:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_dial_add_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_dial_add_down);
			}
			break;
		case R.id.btnCall:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				view.setBackgroundResource(R.drawable.btn_dial_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_dial_down);
			}
			break;
		// The delete key is the only one that also resets on ACTION_CANCEL, which stops the repeat
		// timer when the touch is taken away from it.
		case R.id.btnDelete:
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				view.setBackgroundResource(R.drawable.btn_dial_delete_up);
				backdeleteTimer.cancel();
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				view.setBackgroundResource(R.drawable.btn_dial_delete_down);
				// The old timer is cancelled before a new one is made, so two repeat tasks never
				// run at once.
				backdeleteTimer.cancel();
				// keep deleting the last digit while the button is held down
				backdeleteTimer = new Timer();
				// The first repeat comes after 500 ms and then one every 100 ms, so a 1-second
				// hold deletes six characters, at 500, 600, 700, 800, 900 and 1000 ms. The edit is
				// posted to the UI thread because the TimerTask runs on the timer's own thread.
				backdeleteTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						EmCallActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								TextView showtv = (TextView) findViewById(R.id.shownumber);
								String showtext = showtv.getText().toString();
								if (showtext != null && showtext.length() > 0) {
									showtv.setText(showtext.substring(0, showtext.length() - 1));
								}
							}
						});
					}
				}, 500, 100);
			}
			break;
		}
		return false;
	}

	/**
	 * Tapping a record works only while online. Types 0, 1 and 2 start an outgoing call to the
	 * record's number, and any other type opens the conference screen for its guid. A
	 * RemoteException from the state query is dropped, and then nothing opens.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		int id1 = (int)parent.getId();
		try{
			switch(id1){
				case R.id.listdial:
					if(EmNetManager.getInstance().getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal() ){
						HashMap<String, Object> mapCall = itemsdial.get(position);
						Integer type = (Integer)mapCall.get("type");
						if(type == 0 || type == 1 || type == 2){
							String no =(String)mapCall.get("no");
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("no", no);
							bundle.putString("type", "out");
							intent.putExtras(bundle);
							intent.setClass(this, EmCallOutActivity.class);
							startActivity(intent);
						}else{
							String guid = (String)mapCall.get("guid");
							final Intent mIntent = new Intent(this, EmConferenceMainUI.class);
							mIntent.putExtra("guid", guid);
							startActivity(mIntent);
							EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
						}
					}else{
						EmMainActivity.PromptToReLogin(this);
					}
					break;
				default:
					break;
					}
			}catch(RemoteException e){}
	}

	/**
	 * Offers a single delete option for call records of types 0, 1 and 2 and for conference
	 * records of type 4. Returning true consumes the long press so no item click follows, and
	 * every other type returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int index,
			long longIndex) {
		int id =(int) parent.getId();
		switch(id){
		case R.id.listdial:
			// The row id, not the position, is used as the index into itemsdial. It is saved in
			// dialindex so the dialog callback can find the same record.
			HashMap<String, Object> map = itemsdial.get((int)longIndex);
			Integer type = (Integer)map.get("type");
			if(type == 0 || type == 1 || type == 2){
				// 单张通话记录删除
				String no = (String)map.get("no");
				dialindex = (int)longIndex;
				String [] mList = {
						getResources().getString(R.string.delete_conference_record),
				};
				AlertDialog.Builder listDia = new AlertDialog.Builder(this);
				listDia.setTitle(no);
				listDia.setCancelable(true);
				listDia.setItems(mList,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String guid;
						String thisguid;
						HashMap<String,Object> mapItem;
						
						// Removes the first backup entry whose guid ends with the chosen guid, so
						// a chosen "ab" matches both "ab" and "xab". Entries without a guid are
						// skipped. The record is then deleted from the database and from
						// itemsdial.
						guid = (String)itemsdial.get(dialindex).get("guid");
						
						for(int i=0;i<itemsdialback.size();i++){
							mapItem = itemsdialback.get(i);
							thisguid = (String)mapItem.get("guid");
							if(thisguid !=null){
								if(thisguid.endsWith(guid)){
									// 通话记录的guid
									itemsdialback.remove(mapItem);
									break;
								}
							}
						}
						EmChatHistoryDbAdapter.getInstance().delCallItem(guid);
						itemsdial.remove(dialindex);
						int count = itemsdial.size();
						listItemsDialAdapter.notifyDataSetChanged();

					}
				});
				AlertDialog dialog = listDia.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}else if(type == 4){
				//电话会议的删除
				String nos;
				dialindex = (int)longIndex;
				// The "nos" field is a comma-separated list of numbers, which
				// EmCallAdapter.getDescribe turns into the dialog title.
				nos = (String) map.get("nos");
				String [] numbers = nos.split(",");
				int length = numbers.length;
				nos = EmCallAdapter.getDescribe(numbers);
				String[] mList = {
						getResources().getString(R.string.delete_conference_record),
				};
				AlertDialog.Builder listDia =  new AlertDialog.Builder(this);
				listDia.setTitle(nos);
				listDia.setCancelable(true);
				listDia.setItems(mList,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String guid;
						String thisguid;
						HashMap<String,Object> mapItem;
						
						guid =(String) itemsdial.get(dialindex).get("guid");
						
						for(int i=0;i < itemsdialback.size();i++){
							mapItem = itemsdialback.get(i);
							thisguid = (String)mapItem.get("guid");
							if(thisguid !=null){
								if(thisguid.endsWith(guid)){
									// 通话记录的guid
									itemsdialback.remove(mapItem);
									break;
								}
							}
						}
						// Unlike the call branch, this one makes no direct database call. The guid
						// is handed to EmMainActivity.delTelConferenceItemFromAll instead.
						itemsdial.remove(dialindex);
						EmMainActivity.instance.delTelConferenceItemFromAll(guid);// 删除所有的
						listItemsDialAdapter.notifyDataSetChanged();
					}
				});
				AlertDialog dialog = listDia.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				return true;
			}
			break;
			default:
				break;
			}
		
	return false;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen rather than finishing this activity, so its lists and tab
		// state are not discarded by this key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent home = new Intent(Intent.ACTION_MAIN);    
	        home.addCategory(Intent.CATEGORY_HOME);     
	        startActivity(home);
	        return true;
		}
		return super.onKeyDown(keyCode, event);	
	}
	/**
	 * These gesture callbacks do nothing and return false; only onFling acts on gestures.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		// A left swipe needs the finger to travel more than 200 px to the left and less than
		// 50 px up or down. For example, x from 500 to 250 with y from 300 to 320 moves to the
		// next tab. FLING_MIN_VELOCITY is 0, so any nonzero horizontal speed passes.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				if( (e1.getY() - e2.getY() < FLING_MIN_Y_DISTANCE)
						&& (e2.getY() - e1.getY() < FLING_MIN_Y_DISTANCE) ){
					// A left swipe cycles from all to missed, then to conference, then back to
					// all. Checking the radio button fires its listener, which updates talkMode
					// and the shown list.
					if (talkMode == TALKMODE.ALL)
						recoedNavigation.check(R.id.missrecord);
					else if (talkMode == TALKMODE.MISSED)
						recoedNavigation.check(R.id.huiyi);
					else if (talkMode == TALKMODE.CONFERENCE)
						recoedNavigation.check(R.id.allrecord);

				}
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			if (talkMode == TALKMODE.ALL)
				recoedNavigation.check(R.id.huiyi);
			else if (talkMode == TALKMODE.MISSED)
				recoedNavigation.check(R.id.allrecord);
			else if (talkMode == TALKMODE.CONFERENCE)
				recoedNavigation.check(R.id.missrecord);

		}
			return false;
		}

	@Override
	public boolean onLongClick(View v) {
		
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch on the screen is first fed to the gesture detector and then dispatched as
		// usual, so flings over the list or the dial pad are seen without blocking their clicks.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
}
