/*
 * Shows one contact's card and offers calling, texting, mailing and adding the contact as a
 * friend. onCreate takes an "id" extra and looks it up in the shared EmMainActivity.itemsunion
 * list to fill the card; if there is no id it shows an unknown contact built from the "no" extra.
 * When online it asks EmVCardManager for the account behind the number, and handleVCardInfo stores
 * the uid, name and permission that the add-friend listener later reads. Mail either opens a mail
 * app or asks EmSessionManager for a session, whose answer comes back through handleSessionResult
 * and opens the mail page in EmSelfBrowserActivity.
 */
package com.em.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmVCard;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.file.FileUpload;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for the card's views and as the callback for both the card manager and
 * the session manager; onCreate registers it with both.
 */
public class EmMobileVCardActivity extends EmActivity implements EmVCardImpInterface,View.OnClickListener,View.OnTouchListener,EmSessionImpInterface {
	/**
	 * The itemsunion entry whose "id" matches the extra, or null when no id was given or none
	 * matched; the home and work row handlers read it directly.
	 */
	HashMap<String, Object> mapcontact=null;
	ImageView ivCardPhoto = null;
	
	/**
	 * Stays empty until handleVCardInfo fills it, and only the exact value "false" blocks adding a
	 * friend.
	 */
	private String friendOutEnable="";
	private Button mBtnAdd;
	/**
	 * Account uid from the fetched card; while it is empty, the add button sends an SMS invite
	 * instead of a friend request.
	 */
	private String uidString;
	private String nameString;
	String id;
	/**
	 * Number used for the card lookup, the call button and SMS: the contact's "phone" value, or
	 * the "no" extra for an unknown contact.
	 */
	String no;
	
	
	
	/**
	 * Listeners are set before the extras are checked, so the views are wired even when the
	 * activity finishes at once for lack of a bundle.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		String domainServer = IndividualSetting.getInstance().getDomainServer();
		setContentView(R.layout.newmobilevcard);
		
		TextView btnBack = (TextView) findViewById(R.id.btnback);
		btnBack.setOnTouchListener(this);
		btnBack.setOnClickListener(this);
		
		ImageButton imgbtnstartcal = (ImageButton) findViewById(R.id.startcall);
		imgbtnstartcal.setOnClickListener(this);
		EmChatHistoryDbAdapter dbAdapter = EmChatHistoryDbAdapter.getInstance();
		ImageButton imgBtnStartSms = (ImageButton) findViewById(R.id.startsendsms);
		 IndividualSetting.getInstance(EmApplication.getInstance());
		// A "userType" setting of "1" hides the SMS button; the default "0" applies when the
		// setting is absent.
		if (dbAdapter.getUserSettings("userType", EmApplication
				.getInstance().getUserId_2(), "0").equals("1")) {
			imgBtnStartSms.setVisibility(View.GONE);
		} else {
			imgBtnStartSms.setOnClickListener(this);
		}

		RelativeLayout mobileRL=(RelativeLayout)findViewById(R.id.mobilerl);
		mobileRL.setClickable(true);
		mobileRL.setOnClickListener(this);
		
		RelativeLayout telRL=(RelativeLayout)findViewById(R.id.telephonerl);
		telRL.setClickable(true);
		telRL.setOnClickListener(this);

		RelativeLayout mailRL=(RelativeLayout)findViewById(R.id.mailrl);
		mailRL.setVisibility(View.VISIBLE);
		// Simplifies to "domainServer is not exactly 1800", null included; otherwise the mail row
		// stays visible but reacts to no click.
		if(domainServer==null || (domainServer!=null && !domainServer.equals("1800"))){
				mailRL.setClickable(true);
				mailRL.setOnClickListener(this);
				// 发邮件
				View btnDomail = findViewById(R.id.btn_send_mail);
				btnDomail.setOnClickListener(this);
		}

		// Registered before any mail click can start a session request; goBack's unRgisterAll
		// undoes this, not onDestroy.
		EmSessionManager.getInstance().registerInterface(this);
		Bundle bundle = this.getIntent().getExtras();
		String name="";
		String email="";
		String userphone="";
		String company="";
		Bitmap photoBitmap=null;
		String num_home=null;
		String num_work=null;
		// Without extras the activity just finishes; everything below runs only inside the else
		// branch.
		if(bundle==null){
			EmMobileVCardActivity.this.finish();
		}
		else{
		id=bundle.getString("id");
		if (!TextUtils.isEmpty(id)) {
			// Locks the shared list while scanning it; the first entry with an equal "id" wins,
			// and entries with no "id" are skipped.
			synchronized (EmMainActivity.itemsunion) {
				for (HashMap<String, Object> item : EmMainActivity.itemsunion) {
					String id1 = (String) item.get("id");
					if (id1 != null) {
						if (id.equals(id1)) {
							mapcontact = item;
							break;
						}
					}
				}
			}
			
			// With no match the defaults remain: an empty name and phone, and null email, photo,
			// company and extra numbers, so those rows end up hidden.
			if (mapcontact != null) {
				name = (String) mapcontact.get("name");
				userphone = (String) mapcontact.get("phone"); 
				email = (String) mapcontact.get("email");
				photoBitmap = (Bitmap) mapcontact.get("photo");
				company = (String) mapcontact.get("company");
				num_home = (String) mapcontact.get("num_home");
				num_work = (String) mapcontact.get("num_work");
			}
			
				ivCardPhoto = (ImageView) findViewById(R.id.vcardphoto);
				if (photoBitmap != null) {
					ivCardPhoto.setImageBitmap(photoBitmap);
				}
				TextView txtname = (TextView) findViewById(R.id.vcardname);
				// A null "name" value would be shown as the text "null" by String.format.
				txtname.setText(String.format("%s", name));

				if (userphone != null) {
					TextView m_mobileoption = (TextView) findViewById(R.id.mobileoptiontext);
					m_mobileoption.setText(userphone);
				}

				// An empty email hides the mail row again, overriding the VISIBLE set above.
				if (!TextUtils.isEmpty(email)) {
					TextView m_mailoption = (TextView) findViewById(R.id.mailoptiontext);
					m_mailoption.setText(email);
				} else {
					RelativeLayout m_mailrl = (RelativeLayout) findViewById(R.id.mailrl);
					m_mailrl.setVisibility(View.GONE);
				}
				// For a known contact the lookup and call number is the contact's phone value,
				// which may be null if the entry has none.
				no = userphone;
				if (!TextUtils.isEmpty(company)) {
					TextView m_btncompany = (TextView) findViewById(R.id.vcard_company);
					m_btncompany.setText(company);
				} else {
					findViewById(R.id.ll_complany).setVisibility(View.GONE);
				}

				// The home-number row and its buttons are wired only when the entry has that
				// number, so the click handlers that read mapcontact for it only run with a
				// non-null map.
				if (!TextUtils.isEmpty(num_home)) {
					View phones = findViewById(R.id.phone_home);
					phones.setVisibility(View.VISIBLE);
					phones.setOnClickListener(this);
					findViewById(R.id.startcall_home).setOnClickListener(this);
					 IndividualSetting.getInstance(EmApplication.getInstance());
					if (dbAdapter.getUserSettings("userType", EmApplication
							.getInstance().getUserId_2(), "0").equals("1")) {
						findViewById(R.id.startsendsms_home).setVisibility(
								View.GONE);
					} else {
						findViewById(R.id.startsendsms_home).setOnClickListener(
								this);
					}
					TextView txtphone_home = (TextView) findViewById(R.id.txt_phone_home);
					txtphone_home.setText(num_home);
				}
				// The work-number row follows the same rule as the home row.
				if (!TextUtils.isEmpty(num_work)) {

					View phones = findViewById(R.id.phone_work);
					phones.setVisibility(View.VISIBLE);
					phones.setOnClickListener(this);
					findViewById(R.id.startcall_work).setOnClickListener(this);
					if (dbAdapter.getUserSettings("userType", EmApplication
							.getInstance().getUserId_2(), "0").equals("1")) {
						findViewById(R.id.startsendsms_work).setVisibility(
								View.GONE);
					} else {
						findViewById(R.id.startsendsms_work).setOnClickListener(
								this);
					}

					TextView txtphone_home = (TextView) findViewById(R.id.txt_phone_work);
					txtphone_home.setText(num_work);
				}
			}
			else {
			
			// Unknown contact: a placeholder name and photo, with the telephone and mail rows
			// hidden and only the passed number shown.
			TextView txtname = (TextView) findViewById(R.id.vcardname);
			txtname.setText(R.string.unkown_contact);
			ivCardPhoto = (ImageView) findViewById(R.id.vcardphoto);
			ivCardPhoto.setImageResource(R.drawable.photounknownpersonsession);

			RelativeLayout m_tellrl = (RelativeLayout) findViewById(R.id.telephonerl);
			m_tellrl.setVisibility(View.GONE);
			RelativeLayout mailRldsitabced = (RelativeLayout) findViewById(R.id.mailrl);
			mailRldsitabced.setVisibility(View.GONE);			

			
			no=bundle.getString("no");
			TextView m_mobileoption = (TextView) findViewById(R.id.mobileoptiontext);
			m_mobileoption.setText(no);

			RelativeLayout mobileRLls = (RelativeLayout) findViewById(R.id.mobilerl);
			

		}
		
		// The add button's visibility is not set here; handleVCardInfo and the SMS result decide
		// whether it shows.
		mBtnAdd=(Button)findViewById(R.id.btn_add_friend);
		mBtnAdd.setOnClickListener(addClickListener);
		
		// Offline, no card is fetched, so uidString stays null and adding falls back to an SMS
		// invite when a number is known.
		if(EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()){
			EmVCardManager.getInstance().registerInterface(this);
			EmVCardManager.getInstance().AsyncgetVCard(no,false);
		}
		}
		
	}

	
	// 添加好友
	private View.OnClickListener addClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// A global switch checked before the contact's own permission.
			if(!EmMainActivity.isAddOutFriendEnable){
				showToast(R.string.add_friend_failed);
				return;
			}
			if("false".equals(friendOutEnable)){
				showToast(R.string.no_add_parmission);
				return;
				
			}
			EmMainActivity emMainActivity=EmMainActivity.instance;
			String myName="";
			// Looks up the user's own roster entry by their user id; a null entry leaves myName
			// empty.
			PersonInfo myInfo=emMainActivity.mapRoster.get(EmApplication.getInstance().getUserId_2());
			if(myInfo==null){
				
			}else{
				myName=myInfo.getName();
			}
			
			// No account but a number: an SMS invite carrying the user's name and, if known, their
			// mobile; a name "A" with mobile "123" becomes "A(123)".
			if ((TextUtils.isEmpty(uidString)&&!TextUtils.isEmpty(no))) {
				if (myInfo != null) {
					myName = myInfo.getName() + (TextUtils.isEmpty(myInfo.getMobile()) ? "" : ("(" + myInfo.getMobile() + ")"));
				}
				doSendSMSTo(no, String.format(getString(R.string.sms_friend_msg),myName));
			} else if (!TextUtils.isEmpty(uidString)) {
				
				final String myName2=myName;
				String title=getString(R.string.add_comment);
				String message=String.format(getString(R.string.add_friend_comment), myName != null ? myName : "");
				String affirm=getString(R.string.affirm);

				
				// With an account, a dialog first asks for a comment, and the network calls run on
				// a background thread after confirmation.
				CustomDialogFactory.showCommonInputDialogWithTitle(EmMobileVCardActivity.this,
						title, message, affirm, new ConferenceDialog.Affrim() {
							@Override
							public void onAffrim(final String myComment) {
								ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(new Runnable() {
									@Override
									public void run() {
										try {
											// Each step must succeed before the next one: splitUp,
											// then the subscribe request, then the invite message;
											// a false result or an exception shows the failure
											// toast.
											if (EmNetManager.getInstance().splitUp(null, nameString == null ? "" : nameString,
													uidString)) {
												if (EmNetManager.getInstance().sendSubscribeReq(EmApplication.getInstance().getUserId_2(),
														uidString)) {
													// Hides the button on the UI thread so the same
													// request is not sent twice from this screen.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															view.setVisibility(View.GONE);
															showToast(R.string.add_friend_request_send);
														}
													});

													// Sent after the UI update is posted; its result is
													// not checked.
													EmNetManager.getInstance().sendAddFriendMessage(uidString,
															getString(R.string.add_friend_msg),
															FileUpload.getRadomString(), null, getString(R.string.friend_invite_msg),
															myComment, EmApplication.getInstance().getUserId_2(),myName2,"invite");
												} else {
													showToast(R.string.add_friend_failed);
												}
											} else {
												showToast(R.string.add_friend_failed);
											}
										} catch (Exception e) {
											showToast(R.string.add_friend_failed);
											e.printStackTrace();
										}
									}
								});
							}
						});
				
			}
		}

		
	};
	
	
	private void sendSMS(String no, String sms) {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent,
				0);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					showToast("");
					break;
				}
			}

		}, new IntentFilter(SENT_SMS_ACTION));

		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
				deliverIntent, 0);
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				showToast("");
			}
		}, new IntentFilter(DELIVERED_SMS_ACTION));
		
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> msgs = smsManager.divideMessage(sms);
		for (String msg : msgs) {
			smsManager.sendTextMessage(no, null, msg, sentPI, deliverPI);
		}
	}
	
	/**
	 * Opens the system SMS composer only when the number passes isGlobalPhoneNumber; otherwise
	 * nothing happens. Request code 20 is matched in onActivityResult.
	 */
	private void doSendSMSTo(String phoneNumber, String message){
		if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber)) { 
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+phoneNumber)); 
			intent.putExtra("sms_body", message); 
			startActivityForResult(intent,20);
		} 
	}
	
	/**
	 * Only a RESULT_OK return from the SMS composer (code 20) hides the add button; cancelling
	 * leaves it visible.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (resultCode == RESULT_OK) {
    		switch (requestCode) {
			case 20:
				mBtnAdd.setVisibility(View.GONE);
				break;
			default:
				break;
			}
    	}
    }
	
	/**
	 * Only the card callback is removed here; the session registration is cleared in goBack.
	 */
	protected void onDestroy() {
		super.onDestroy();
		EmVCardManager.getInstance().removeInterface(this);
	}
	
	/**
	 * Shows a one-item menu whose single entry dials the number; a null or empty number shows a
	 * toast instead.
	 */
	private void showBottomMenu(final String callNum) {
		if (callNum != null && callNum.length() > 0) {

			CustomDialogFactory.createBottomMenu(EmMobileVCardActivity.this,
					new String[] {((String) getString(R.string.common_call))},
					new CustomDialogFactory.BottomMenuClickListener() {

						@Override
						public void onItemClick(String itemName) {
							// The chosen item name is ignored because the menu has only one entry.
							CallNormal(callNum);
						}

						@Override
						public void onCancleClick() {
						}
					}, 0);
		} else {
			Toast.makeText(EmMobileVCardActivity.this, R.string.no_mobile_number,
					Toast.LENGTH_LONG).show();
		}
	}

	private void Call263(String no){
		if(EmApplication.instance.getOnlineState()!= IndividualSetting.IndividualState.OFFLINE.ordinal()){
			
		
	    Intent intentString=new Intent();
		Bundle strings=new Bundle();
		strings.putString("no", no.trim());
		strings.putString("type", "out");
		intentString.putExtras(strings);
		intentString.setClass(EmMobileVCardActivity.this, EmCallOutActivity.class);
		startActivity(intentString);	
	
     }else{
       EmMainActivity.PromptToReLogin(EmMobileVCardActivity.this); 
     }
	}

	
	/**
	 * ACTION_CALL dials at once instead of opening the dialer, and needs the platform's call
	 * permission; the number is trimmed first.
	 */
	private void CallNormal(String no){
		 Uri uri = Uri.parse("tel:" + no.trim());     
	     Intent intent = new Intent(Intent.ACTION_CALL, uri);     
	     startActivity(intent); 
	     overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
	}
	
	
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnback:
				 goBack();
			break;
		case R.id.btn_send_mail:
		case R.id.mailrl:{
			
			// The address is read back from the shown text, so it is whatever onCreate displayed.
			String emailAddress = ((TextView)findViewById(R.id.mailoptiontext)).getText().toString();

			if (emailAddress != null && emailAddress.length() > 0) {
				
				// When getAlone is true the system mail app is used; if no app handles mailto, a
				// plain-text ACTION_SEND chooser is tried instead.
				if(IndividualSetting.getInstance().getAlone(EmApplication.getInstance().getUserId_2())){
					Uri uri = Uri.parse(String.format("mailto:%s", emailAddress));
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					try {
						MobclickAgent.onEvent(EmMobileVCardActivity.this,"email");
						startActivity(it);
						overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
					} catch (ActivityNotFoundException ex) {
					
						Intent eintent = new Intent(android.content.Intent.ACTION_SEND);
						eintent.setType("text/plain");
						eintent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{emailAddress});
						startActivity(eintent); 
						overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                     }

				}else{
					// Otherwise mail goes through a web session: the base URL is resolved once
					// from the stored app and cached in a static field, then the session request
					// is made. Its answer arrives in handleSessionResult. If no mail app id is
					// set, nothing follows the analytics event.
					if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal()) {
						MobclickAgent.onEvent(EmMobileVCardActivity.this,"email");
						if(EmMainActivity.basemailAppId!=null){
							if(EmMainActivity.basemailUrl==null){
								CompanyApp cAppTemp = EmChatHistoryDbAdapter.getInstance().selectSaasApp(EmMainActivity.basemailAppId);
								if(cAppTemp!=null){
									EmMainActivity.basemailUrl = cAppTemp.getUrl();	
								}
							}
							String localEmail=EmChatHistoryDbAdapter.getInstance().getUserSettings("name", "");
							
							EmSessionManager.getInstance().getAppTypeLoginUserName(EmMainActivity.basemailAppId, "",localEmail);
						}
						
					} else {		
						EmMainActivity.PromptToReLogin(EmMobileVCardActivity.this); 
					}
				}
				
			}
		}
			break;
		case R.id.mobilerl:
			// Uses the displayed text, so an unknown contact dials the passed number.
			String mobile=((TextView) findViewById(R.id.mobileoptiontext)).getText().toString();
			showBottomMenu(mobile);
			break;
		case R.id.telephonerl:
			String tel=((TextView) findViewById(R.id.telephoneoptiontext)).getText().toString();
			showBottomMenu(tel);
			break;
		case R.id.startcall:
			
			showBottomMenu(no);
			
			break;
		case R.id.startsendsms:
			// For a known contact the chat gets both the id and the phone; for an unknown one only
			// the number is passed, after checking that it is not blank.
			if (mapcontact != null) {
				String num = (String) mapcontact.get("phone");
				if (num != null) {
					String id = (String) mapcontact.get("id");
					Intent intentS = new Intent();
					Bundle sb = new Bundle();
					sb.putString("id", id);
					sb.putString("no", num);
					intentS.putExtras(sb);
					intentS.setClass(EmMobileVCardActivity.this,
							EmSmsChatActivity.class);
					startActivity(intentS);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					Toast.makeText(EmMobileVCardActivity.this,
							R.string.no_mobile_number, Toast.LENGTH_LONG).show();
				}
			} else {
				if(TextUtils.isEmpty(no.trim())){
					Toast.makeText(EmMobileVCardActivity.this, R.string.no_mobile_number,
						Toast.LENGTH_LONG).show();
				}else{
				Intent intentS = new Intent();
				Bundle sb = new Bundle();
				sb.putString("no", no);
				intentS.putExtras(sb);
				intentS.setClass(EmMobileVCardActivity.this,
						EmSmsChatActivity.class);
				startActivity(intentS);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);}
			}
			break;
		// mapcontact is non-null here because these views get listeners only after a matching
		// entry supplied the number.
		case R.id.phone_work:
			showBottomMenu((String) mapcontact.get("num_work"));
			break;
		case R.id.phone_home:
			showBottomMenu((String) mapcontact.get("num_home"));
			break;
		case R.id.startcall_work:
			showBottomMenu((String) mapcontact.get("num_work"));
			break;
		case R.id.startcall_home:
			showBottomMenu((String) mapcontact.get("num_home"));
			break;

		case R.id.startsendsms_home:
			if (mapcontact != null) {
				String num = (String) mapcontact.get("num_home");
				if (num != null) {
					String id = (String) mapcontact.get("id");
					Intent intentS = new Intent();
					Bundle sb = new Bundle();
					sb.putString("id", id);
					sb.putString("no", num);
					intentS.putExtras(sb);
					intentS.setClass(EmMobileVCardActivity.this,
							EmSmsChatActivity.class);
					startActivity(intentS);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					Toast.makeText(EmMobileVCardActivity.this,
							R.string.no_mobile_number, Toast.LENGTH_LONG).show();
				}
			}

			break;
		case R.id.startsendsms_work:
			if (mapcontact != null) {
				String num = (String) mapcontact.get("num_work");
				if (num != null) {
					String id = (String) mapcontact.get("id");
					Intent intentS = new Intent();
					Bundle sb = new Bundle();
					sb.putString("id", id);
					sb.putString("no", num);
					intentS.putExtras(sb);
					intentS.setClass(EmMobileVCardActivity.this,
							EmSmsChatActivity.class);
					startActivity(intentS);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					Toast.makeText(EmMobileVCardActivity.this,
							R.string.no_mobile_number, Toast.LENGTH_LONG).show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Removes every session callback before finishing, so a late session answer cannot open the
	 * mail page after leaving; used by both the back button and the back key.
	 */
	private void goBack(){
		EmSessionManager.getInstance().unRgisterAll();
		EmMobileVCardActivity.this.finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
	
	/**
	 * HOME starts the launcher without finishing this screen; BACK goes through goBack so
	 * callbacks are removed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returning false lets the back button's click listener still receive the tap.
	 */
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}	
	
	/**
	 * Builds the mail page URL from the cached base URL. For example, a base of "h/m" gains "?" to
	 * become "h/m?". split("&")[0] keeps the part before any "&", giving
	 * "h/m?&usr=U&sessionkey=P&bindid=I&imfunc=writemail&receiver=R". Because that contains "?",
	 * "&emtype=android" is appended. With a null base the result starts at "&usr=" and gets
	 * "?emtype=android" instead.
	 */
	public void handleSessionResult(String userNameEncode, String type,String finalUrl,String originUrl,String tempPass,String partnerId) {
		
		TextView m_mailoption = (TextView) findViewById(R.id.mailoptiontext);
		String receiverEmail = m_mailoption.getText().toString();
		String userEmail = EmApplication.getInstance().getUserId_2();
		String userNum = userEmail.split("@")[0].replace("#", "@");
		if(!TextUtils.isEmpty(EmMainActivity.basemailUrl) && !EmMainActivity.basemailUrl.contains("?")){
			EmMainActivity.basemailUrl = EmMainActivity.basemailUrl + "?";
		}
		
		EmMainActivity.mailUrl = String.format("%s&usr=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",(EmMainActivity.basemailUrl == null ? "" : EmMainActivity.basemailUrl).split("&")[0],userNameEncode,tempPass,partnerId,receiverEmail);
		// String.format always yields text, so this branch always runs; the emtype check keeps the
		// marker from being added twice.
		if(!TextUtils.isEmpty(EmMainActivity.mailUrl)){
			if(!EmMainActivity.mailUrl.contains("emtype=android")){
				if(!TextUtils.isEmpty(EmMainActivity.mailUrl) && !EmMainActivity.mailUrl.contains("?")){		
					EmMainActivity.mailUrl = EmMainActivity.mailUrl + "?emtype=android";
				}else{
					EmMainActivity.mailUrl = EmMainActivity.mailUrl + "&emtype=android";
				}
			}
		}
		
		Intent i = new Intent();
		Bundle b1 = new Bundle();
		// A final URL from the session result is preferred only when both it and the origin URL
		// are present.
		if(originUrl!=null && finalUrl!=null){
			b1.putString("url", finalUrl);
		}else{
		    b1.putString("url", EmMainActivity.mailUrl);
		}
		b1.putString("title", getString(R.string.domail));
		i.putExtras(b1);
		i.setClass(EmMobileVCardActivity.this,
				EmSelfBrowserActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		
	}
	
	/**
	 * Parses the shared balance text; null or empty gives 0.0, and text that is not a number makes
	 * Double.valueOf throw NumberFormatException.
	 */
	public Double getBalance()
	{
		Double balance = 0.0;
		if(EmMainActivity.balanceString != null && !EmMainActivity.balanceString.equals(""))
		{
			balance = Double.valueOf(EmMainActivity.balanceString);
		}
		return balance;
	}

	@Override
	public void handleVCardInfo(final EmVCard vCard, String traceId) {
		if(vCard==null || TextUtils.isEmpty(vCard.getUidString())){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mBtnAdd.setVisibility(View.VISIBLE);
				}
			});
		}else{
			// Stored before the UI post; the add-friend listener reads these fields later.
			uidString=vCard.getUidString();
			nameString=vCard.name;
			friendOutEnable=vCard.getFriendOutEnable();
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Shows the button only when the card is not the user's own (own id starting
					// with the uid) and the uid is not already a friend.
					if(!EmApplication.getInstance().getUserId_2().startsWith(vCard.getUidString())&&!EmServiceDbAdapter.getInstance(EmMobileVCardActivity.this).isFriend(vCard.getUidString()+"")){
							mBtnAdd.setVisibility(View.VISIBLE);
					}
				}
			});
			
		}
		
	}
}
