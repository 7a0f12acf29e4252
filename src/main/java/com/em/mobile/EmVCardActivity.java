/*
 * Shows one contact's card: name, avatar, phones, mail, department, position, company, employee
 * number and leader. From the card the user can call, text, mail, open a chat, start a video
 * meeting, or send or accept a friend request. onCreate fills the fields from the shared roster
 * cache and then asks EmVCardManager for the card. handleVCardInfo overwrites the fields with the
 * reply and posts to uiHandler, so updateUI redraws on the main thread. The presence, card and
 * session listeners registered here are removed in goBack and onDestroy. Friend requests run on a
 * background executor and update views through runOnUiThread.
 */
package com.em.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.Permission.PermissionHelper;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.aidl.EmPresence;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.bean.VideoConferenceRoomInfo;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.file.FileUpload;
import com.em.mobile.interfaceimpl.modle.EmPresenceImpInterface;
import com.em.mobile.interfaceimpl.modle.EmPresenceManager;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.presenter.chatmsg.ChatMessagePresenter;
import com.em.mobile.presenter.chatmsg.IChatMessagePresenter;
import com.em.mobile.presenter.videoconf.IVideoConferencePresenter;
import com.em.mobile.presenter.videoconf.VideoConferencePresenter;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.util.PackageInfoUtil;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.UUID;

/**
 * Receives presence, card and session-login callbacks from the manager singletons once it
 * registers with them. getPermissions lists no permissions for the helper.
 */
public class EmVCardActivity extends EmActivity implements View.OnClickListener,
		View.OnTouchListener, EmPresenceImpInterface, EmVCardImpInterface,
		EmSessionImpInterface, PermissionInterface {

	/**
	 * The viewed contact's jid, taken from the "jid" extra. onCreate splits it on "@", so it must
	 * be present in the extras.
	 */
	String jid;
	String name;
	String company;
	String employeeNum;
	String leader;

	/**
	 * The what code posted after a card arrives. uiHandler redraws for any message, so the value
	 * only labels the message.
	 */
	protected static final int CARDUPDATE = 0x210;
	/**
	 * Card fields. The roster cache fills them first and handleVCardInfo overwrites them. updateUI
	 * hides the row of any field that is empty.
	 */
	String title, unit, email, cell, desc, voice;
	/**
	 * Matched against the "id" value of the maps in EmMainActivity.itemsunion to find this
	 * contact's phone-book entry.
	 */
	private String contactId;
	/**
	 * The chat the caller came from, with its type. Opening a new chat detaches that chat and then
	 * clears both values.
	 */
	String currentJid = null;
	int currentType = 0;
	/**
	 * Phone-book entry holding "num_home", "num_work" and "id". It stays null when no id was
	 * passed or no entry matched.
	 */
	HashMap<String, Object> mapcontact = null;
	private Button mBtnAdd;
	private TextView mSessionBtn;
	private ImageView avatarImage;
	/**
	 * Set from the card. Adding a friend is refused only when it holds "false"; the empty default
	 * lets it through.
	 */
	private String friendOutEnable = "";
	private PermissionHelper permissionHelper;

	/**
	 * The helper is created in the constructor, before onCreate, with this activity as both
	 * context and permission callback.
	 */
	public EmVCardActivity() {
		permissionHelper = new PermissionHelper(this, this);
	}

	/**
	 * 刷新名片页面
	 */
	Handler uiHandler;

	/**
	 * Pushes the current field values into the views. It runs once from onCreate when the roster
	 * knows the contact, and again on every uiHandler message.
	 */
	private void updateUI() {
        // One fixed push-account jid shows a bundled drawable instead of a downloaded avatar.
        if (!TextUtils.isEmpty(jid) && jid.equals("oapush#corp.example@im.example")) {
            //设置默认头像
            avatarImage.setImageResource(R.drawable.oapush);
        } else {
            ImageLoaderUtil.getInstance().displayAvatarImage(jid, avatarImage);
        }
		// The name view keeps its previous text when name is null or empty, so a blank card cannot
		// erase a known name.
		if (name != null && name.length() > 0) {
			TextView txtname = (TextView) findViewById(R.id.vcardnickname);
			txtname.setText(name);
		}
		// The call shortcut is shown only when a mobile number exists.
		if (!TextUtils.isEmpty(cell)) {
			findViewById(R.id.startcall).setVisibility(View.VISIBLE);
			TextView txtcell = (TextView) findViewById(R.id.mobileoptiontext1);
			txtcell.setText(cell);
		} else {
			findViewById(R.id.startcall).setVisibility(View.GONE);
		}
		View phonerl = findViewById(R.id.telephonerl);
		// The landline row is shown only when voice holds a number.
		if (TextUtils.isEmpty(voice)) {
			phonerl.setVisibility(View.GONE);
		} else {
			phonerl.setVisibility(View.VISIBLE);
			TextView txtvoice = (TextView) findViewById(R.id.phoneoptiontext);
			txtvoice.setText(voice);
		}
		if (desc != null && desc.length() > 0) {
			TextView txtsign = (TextView) findViewById(R.id.textsign);
			txtsign.setVisibility(View.VISIBLE);
			txtsign.setText(desc);
		} else {
			findViewById(R.id.textsign).setVisibility(View.GONE);
		}
		// 用户信息显示:部门
		String deptName = unit;
		View departLayout = findViewById(R.id.depart_layout);
		if (TextUtils.isEmpty(deptName)) {
			departLayout.setVisibility(View.GONE);
		} else {
			departLayout.setVisibility(View.VISIBLE);
			TextView txtdept = (TextView) findViewById(R.id.vcardrolename);
			txtdept.setText(deptName);
		}
		View mailrl = findViewById(R.id.mailrl);
		// The mail row is not hidden here, because onCreate always makes it visible. The same
		// address also fills the video conference account label.
		if (!TextUtils.isEmpty(email)) {
			mailrl.setVisibility(View.VISIBLE);
			TextView txtsign = (TextView) findViewById(R.id.mailoptiontext);
			txtsign.setText(email);

			TextView tvAccount = (TextView) findViewById(R.id.textViewVideoConferenceAccount);
			tvAccount.setText(email);

		}
		// 职位
		String positionName = title;
		View positionLayout = findViewById(R.id.position_layout);
		if (TextUtils.isEmpty(positionName)) {
			positionLayout.setVisibility(View.GONE);
		} else {
			positionLayout.setVisibility(View.VISIBLE);
			TextView txtposition = (TextView) findViewById(R.id.vcard_txt_position);
			txtposition.setText(positionName);
		}
		// 公司
		String complanyName = company;
		View complanyLayout = findViewById(R.id.ll_complany);
		View titlevcard = findViewById(R.id.titlevcard);
		// Without a company row the title block uses the smaller height dimension, so the header
		// does not leave an empty gap.
		if (TextUtils.isEmpty(complanyName)) {
			complanyLayout.setVisibility(View.GONE);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titlevcard
					.getLayoutParams();
			params1.height = getResources().getDimensionPixelSize(
					R.dimen.vcard_title_h_small);
			titlevcard.setLayoutParams(params1);
		} else {
			complanyLayout.setVisibility(View.VISIBLE);
			TextView txtposition = (TextView) findViewById(R.id.vcard_company);
			txtposition.setText(complanyName);
			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) titlevcard
					.getLayoutParams();
			params1.height = getResources().getDimensionPixelSize(
					R.dimen.vcard_title_h);
			titlevcard.setLayoutParams(params1);
		}
		// 工号
		String employeeNum1 = employeeNum;
		View employeeLayout = findViewById(R.id.employee_layout);
		// Employee number and leader follow the same rule as the rows above: the row is gone when
		// the value is empty and shown when it is filled.
		if (TextUtils.isEmpty(employeeNum1)) {
			employeeLayout.setVisibility(View.GONE);
		} else {
			TextView txtData = (TextView) findViewById(R.id.vcard_employee);
			txtData.setText(employeeNum1);
			employeeLayout.setVisibility(View.VISIBLE);
		}
		// 直接主管
		String leader1 = leader;
		View leaderLayout = findViewById(R.id.leader_layout);
		if (TextUtils.isEmpty(leader1)) {
			leaderLayout.setVisibility(View.GONE);
		} else {
			TextView txtData = (TextView) findViewById(R.id.vcard_leader);
			txtData.setText(leader1);
			leaderLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires requestWindowFeature before setContentView, so this call must stay
		// ahead of the layout inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newvcard);
		String server = IndividualSetting.getInstance().getDomainServer();
		TextView textView = (TextView) findViewById(R.id.btnback);
		textView.setOnTouchListener(this);
		textView.setOnClickListener(this);

		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();

		ImageButton newsmsbtn = (ImageButton) findViewById(R.id.newsmsbtn1);
		String hostJid = EmApplication.getInstance().getUserId_2();

		// getUserSettings falls back to "0" when userType is unset, so only a stored "1" hides the
		// SMS button.
		if (db.getUserSettings("userType", hostJid, "0").equals(
				"1")) {
			newsmsbtn.setVisibility(View.GONE);
		} else {
			newsmsbtn.setOnClickListener(this);
		}
		RelativeLayout telephonerl = (RelativeLayout) findViewById(R.id.telephonerl);
		telephonerl.setClickable(true);
		telephonerl.setOnClickListener(this);
		RelativeLayout mobilerl;
		mobilerl = (RelativeLayout) findViewById(R.id.mobilerl1);
		mobilerl.setClickable(true);
		mobilerl.setOnClickListener(this);
		RelativeLayout mailrl;

		mailrl = (RelativeLayout) findViewById(R.id.mailrl);
		// In both branches the mail row stays visible. Clicks on the row and on the send-mail
		// button are wired only when the domain server is null or differs from "1800".
		if (server == null || server == null || !server.equals("1800")) {
			mailrl.setVisibility(View.VISIBLE);
			mailrl.setClickable(true);
			mailrl.setOnClickListener(this);
			findViewById(R.id.btn_send_mail).setOnClickListener(this);
		} else {
			mailrl.setVisibility(View.VISIBLE);
		}
		Bundle bundle = getIntent().getExtras();
		// With no extras there is no jid to show, so the activity finishes before registering any
		// listener.
		if (bundle == null) {
			finish();
			return;
		}
		currentJid = bundle.getString("currentJid");
		currentType = bundle.getInt("currentType");
		jid = bundle.getString("jid");
		contactId = bundle.getString("id");
		// Presence is requested by the part before "@". For example, "a#b.c@d" asks for "a#b.c".
		String[] strsp = jid.split("@");
		// 连接上就订阅点信息
		EmPresenceManager.getInstance().registerInterface(this);
		EmPresenceManager.getInstance().getUserPresenceAlone(strsp[0]);
		if (!TextUtils.isEmpty(contactId)) {
			// itemsunion is a static shared list, so the scan holds its lock, and stops at the
			// first map whose "id" equals contactId.
			synchronized (EmMainActivity.itemsunion) {
				for (HashMap<String, Object> map : EmMainActivity.itemsunion) {
					String id = (String) map.get("id");
					if (contactId.equals(id)) {
						mapcontact = map;
						break;
					}
				}
			}
		}
		String home = null;
		String worker = null;
		if (mapcontact != null) {
			home = (String) mapcontact.get("num_home");
			worker = (String) mapcontact.get("num_work");
		}

		// The home row appears only when the phone-book entry has a home number. That guarantees
		// mapcontact is non-null whenever its click handlers run.
		if (!TextUtils.isEmpty(home)) {
			View phoneHome = findViewById(R.id.phone_home);
			phoneHome.setVisibility(View.VISIBLE);
			phoneHome.setOnClickListener(this);
			findViewById(R.id.startcall_home).setOnClickListener(this);
			// The same userType rule as the SMS button above hides the home SMS shortcut for type
			// "1" users.
			if ("1".equals(db.getUserSettings("userType", hostJid, "0"))) {
				findViewById(R.id.startsendsms_home).setVisibility(View.GONE);
			} else {
				findViewById(R.id.startsendsms_home).setOnClickListener(this);
			}
			TextView mobileTxt = (TextView) findViewById(R.id.txt_phone_home);
			mobileTxt.setText(home);
		}

		if (!TextUtils.isEmpty(worker)) {
			View phoneWork = findViewById(R.id.phone_work);
			phoneWork.setVisibility(View.VISIBLE);
			phoneWork.setOnClickListener(this);
			findViewById(R.id.startcall_work).setOnClickListener(this);

			if ("1".equals(db.getUserSettings("userType", hostJid, "0"))) {
				findViewById(R.id.startsendsms_work).setVisibility(View.GONE);
			} else {
				findViewById(R.id.startsendsms_work).setOnClickListener(this);
			}
			TextView phoneWorkTxt = (TextView) findViewById(R.id.txt_phone_work);
			phoneWorkTxt.setText(worker);
		}
		mSessionBtn = (TextView) findViewById(R.id.newsessionbtn);

		// A pending friend invite from this contact relabels the chat button, and onClick then
		// accepts the invite instead of opening a chat.
		EmMessage emMessage = EmChatHistoryDbAdapter.getInstance(this)
				.checkHasFriendMsgByJid(
						EmApplication.getInstance().getUserId_2(), jid);
		if (emMessage != null) {
			mSessionBtn.setText(R.string.accept_friend);
		}
		avatarImage = (ImageView) findViewById(R.id.vcardphoto);
		// mapRoster is the shared roster cache keyed by full jid. A cached contact is drawn right
		// away, before any network reply.
		PersonInfo info = EmMainActivity.mapRoster.get(jid);

		if (info != null) {
			if (info.getVCard() != null) {
				title = info.getVCard().title;
				desc = info.getVCard().desc;
				if (!TextUtils.isEmpty(info.getVCard().email)) {
					email = info.getVCard().email;
				}
			}
			name = info.getName();
			cell = info.getMobile();
			voice = info.getTelephone();
			// getSign overwrites the desc copied from the cached card just above, so the roster
			// signature wins.
			desc = info.getSign();
			unit = info.getDepartment();
			if (TextUtils.isEmpty(email)) {
				email = jid.split("@")[0];
				email = email.replace("#", "@");
			}
			updateUI();
		}
		final String userName = EmApplication.getInstance().getUserId_2();
		mBtnAdd = (Button) findViewById(R.id.btn_add_friend);
		// The add button is shown only for another user who is not yet a friend in the chat
		// history database. Viewing yourself hides it.
		if (!(jid.equals(userName))
				&& !EmChatHistoryDbAdapter.getInstance().checkIsFriend(
						userName, jid)) {
			mBtnAdd.setOnClickListener(addClickListener);
		} else {
			mBtnAdd.setVisibility(View.GONE);
		}
		if (jid.equals(userName)) {
			findViewById(R.id.ll_setup_chat).setVisibility(View.GONE);
		} else {
			findViewById(R.id.ll_setup_chat).setOnClickListener(this);
		}
		// The fresh card is requested only while online. Offline, the page shows only what the
		// roster cached.
		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				.ordinal()) {
			EmVCardManager.getInstance().registerInterface(this);// 订阅名片信息
			EmVCardManager.getInstance().AsyncgetVCard(jid, false);
		}
		// Created on the main thread, so handleMessage, and with it updateUI, runs there even when
		// the card reply arrives on another thread.
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateUI();
				super.handleMessage(msg);
			}
		};

		itemVideoConferenceLayout = findViewById(R.id.item_video_conference);
		itemVideoConferenceLayout.setOnClickListener(this);

	}

	/**
	 * Shows a bottom menu with a single call item, so tapping any item dials callNum. A null or
	 * empty number shows a toast instead.
	 */
	private void showBottomMenu(final String callNum) {
		if (callNum != null && callNum.length() > 0) {
			CustomDialogFactory.BottomMenuClickListener menClickListener = new CustomDialogFactory.BottomMenuClickListener() {
				@Override
				public void onItemClick(String itemText) {
					CallNormal(callNum);
				}

				@Override
				public void onCancleClick() {

				}
			};
			CustomDialogFactory.createBottomMenu(EmVCardActivity.this,
					new String[] { getString(R.string.common_call) },
					menClickListener, 0);
		} else {
			showToast(R.string.no_mobile_number);
		}
	}

	private void Call263(String jid) {

		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				.ordinal()) {
			Intent iCallOut = new Intent();
			Bundle bCallOut = new Bundle();
			bCallOut.putString("no", jid.trim());
			bCallOut.putString("type", "out");
			iCallOut.putExtras(bCallOut);
			iCallOut.setClass(EmVCardActivity.this, EmCallOutActivity.class);
			startActivity(iCallOut);
		} else {
			EmMainActivity.PromptToReLogin(EmVCardActivity.this);
		}
	}

	View itemVideoConferenceLayout;

	/**
	 * ACTION_CALL places the call directly rather than opening the dialer, which Android allows
	 * only when the app holds CALL_PHONE.
	 */
	private void CallNormal(String Num) {
		Uri uri = Uri.parse("tel:" + Num.trim());
		Intent i = new Intent(Intent.ACTION_CALL, uri);
		startActivity(i);
		overridePendingTransition(R.anim.more_enter_right,
				R.anim.more_exit_left);
	}

	/**
	 * Shared presenter instance. The mail and video paths use it to decide whether it or this
	 * activity gets the session-login reply.
	 */
	IVideoConferencePresenter videoConferencePresenter = VideoConferencePresenter.Companion.getIns();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_send_mail:
			case R.id.mailrl:
				// The mail path takes the login reply for this activity, so handleSessionResult
				// builds the mail page. onVideoConfBtnClick does the reverse.
				videoConferencePresenter.unRegisterSessionResult();
				EmSessionManager.getInstance().registerInterface(EmVCardActivity.this);
				// When getAlone is true for the signed-in user, the device's mail app is used.
				// Otherwise a web mail page is opened through a session login.
				if (IndividualSetting.getInstance().getAlone(
						EmApplication.getInstance().getUserId_2())) {
					Uri uri = Uri.parse(String.format("mailto:%s", email));
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					// If no app handles mailto, a plain-text ACTION_SEND carrying the address in
					// EXTRA_EMAIL is tried instead.
					try {
						MobclickAgent.onEvent(this, "email");
						startActivity(intent);
						overridePendingTransition(R.anim.more_enter_right,
								R.anim.more_exit_left);
						goBack();
					} catch (ActivityNotFoundException e) {
						Intent data = new Intent(Intent.ACTION_SEND);
						data.setType("text/plain");
						data.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
						startActivity(data);
						overridePendingTransition(R.anim.more_enter_right,
								R.anim.more_exit_left);
						goBack();
					}
				} else {
					if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
							.ordinal()) {
						MobclickAgent.onEvent(this, "email");
						// With no mail app id configured, nothing happens after the analytics
						// event.
						if (EmMainActivity.basemailAppId != null) {
							// The mail URL is looked up once from the stored SaaS app list and
							// cached in the static field for later clicks.
							if (EmMainActivity.basemailUrl == null) {
								CompanyApp info = EmChatHistoryDbAdapter
										.getInstance().selectSaasApp(
												EmMainActivity.basemailAppId);
								if (info != null) {
									EmMainActivity.basemailUrl = info.getUrl();
								}
							}
							String userName = EmChatHistoryDbAdapter
									.getInstance().getUserSettings("name", "");
							// The login reply arrives later in handleSessionResult, which opens
							// the browser. The "wm" type tags this request as mail.
							EmSessionManager.getInstance()
									.getAppTypeLoginUserName(
											EmMainActivity.basemailAppId,
											"wm", userName);
						}
					} else {
						EmMainActivity.PromptToReLogin(EmVCardActivity.this);
					}
				}
				break;
			case R.id.btnback:
				goBack();
				break;

			case R.id.item_video_conference:
				onVideoConfBtnClick();
				break;

			case R.id.ll_setup_chat:
			// The friend-invite lookup is repeated at click time, because an invite may have been
			// accepted since onCreate.
			case R.id.newsessionbtn:{
                //检查是否有加我为好友的消息，如果有则接受，如果没有，则正常跳转到会话页
                EmMessage message = EmChatHistoryDbAdapter.getInstance(this).checkHasFriendMsgByJid(
                        EmApplication.getInstance().getUserId_2(), jid);
                if (message == null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("jid", jid);// 接收方jid
                    bundle.putString("who", "vcard");
                    bundle.putInt("type", 0);
                    bundle.putString("name", name);

                    // Coming from a chat of type 1 or 5, the session screen is told about the old
                    // chat through message 0x105, and that chat's listener is removed before the
                    // new chat opens.
                    if ((currentType == 1 || currentType == 5)
                            && currentJid != null) {
                        Bundle current_bundle = new Bundle();
                        current_bundle.putString("jid", currentJid);
                        Message uimessage = Message.obtain();

                        uimessage.setData(current_bundle);
                        uimessage.what = 0x105;
                        EmSessionActivity.instance.uiHandler.sendMessage(uimessage);

                        try {
                            if (currentType == 1) {
                                // Type 1 stores a bare id, so the group domain suffix is added.
                                // Type 5 already holds a full jid.
                                EmNetManager.getInstance().removeUserChat(currentJid + "@group.im.example",
                                        EmContactChatActivity.getInstance().chatimpl);
                            } else if (currentType == 5) {
                                EmNetManager.getInstance().removeUserChat(currentJid,
                                        EmContactChatActivity.getInstance().chatimpl);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared so a second tap does not detach the previous chat again.
                    currentType = 0;
                    currentJid = null;
                    // A matching chat session and the fall-through path both launch the same chat
                    // screen with this bundle. The loop only ends the method early.
                    synchronized (EmMainActivity.itemssessionList) {
                        for (EmSession item : EmMainActivity.itemssessionList) {
                            int type = item.getSessionType();
                            // Session types are stored as the ordinal of Smack's Message.Type, so
                            // chat sessions are matched by that ordinal.
                            if (type == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()) {
                                String curjid = item.getmSessionId();
                                if (jid.equals(curjid)) {
                                    bundle.putString("jid", jid);// 接收方jid
                                    intent.putExtras(bundle);
                                    intent.setClass(this, EmContactChatActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                                    goBack();
                                    return;
                                }
                            }
                        }
                    }
                    intent.putExtras(bundle);
                    intent.setClass(this, EmContactChatActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
                    goBack();
                } else {
                    acceptFriendMsg();
                }
                break;
            }

			case R.id.mobilerl1:
				// The card's cell number, when present, is copied into the roster's mobile before
				// the menu reads it, so the newer value is dialed.
				PersonInfo info = EmMainActivity.mapRoster.get(jid);

				if (info != null && info.getVCard() != null && info.getVCard().cell != null)
					info.setMobile(info.getVCard().cell);
				showBottomMenu(info == null || info.getMobile() == null ? "" : info.getMobile().trim());
				break;
			case R.id.newsmsbtn1:
                // SMS mode needs a mobile number in the roster cache. The card's cell is not
                // consulted here.
                PersonInfo info1 = EmMainActivity.mapRoster.get(jid);
                if (info1 == null || info1.getMobile() == null
						|| info1.getMobile().length() == 0) {
					showToast(R.string.no_mobile_number);
					return;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jid", jid);// 接收方jid
				bundle.putString("who", "vcard");
				bundle.putInt("type", 0);
				bundle.putBoolean("smsmode", true);
				synchronized (EmMainActivity.itemssessionList) {
					for (EmSession item : EmMainActivity.itemssessionList) {
						int type = item.getSessionType();
						if (type == org.jivesoftware.smack.packet.Message.Type.chat.ordinal()) {
							String curjid = item.getmSessionId();
							if (jid.equals(curjid)) {
								bundle.putString("jid", jid);// 接收方jid
								String newmsgcount = item.getmUnreadMsgCount();
								// An existing session with unread messages lowers the global
								// unread-session count by one, whatever the count is ("3" still
								// subtracts 1). Message 273 is then sent to the main screen's
								// handler.
								if (!TextUtils.isEmpty(newmsgcount)
										&& Integer.valueOf(newmsgcount) > 0) {
									EmMainActivity.newsession--;
									Message message = Message.obtain();

									message.what = 273;
									EmMainActivity.uiHandler.sendMessage(message);

								}
								intent.putExtras(bundle);
								intent.setClass(EmVCardActivity.this,
										EmContactChatActivity.class);
								startActivity(intent);
								overridePendingTransition(
										R.anim.more_enter_right,
										R.anim.more_exit_left);
								goBack();
								return;
							}
						}
					}
				}
				// Without a matching session the chat opens in SMS mode, but this card is not
				// closed, unlike the other chat paths.
				intent.putExtras(bundle);
				intent.setClass(EmVCardActivity.this, EmContactChatActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
				break;

			case R.id.phone_home:
			case R.id.startcall_home:
				// mapcontact is non-null here because these views get listeners only after a home
				// or work number was read from it.
				String homePhone = (String) mapcontact.get("num_home");
				showBottomMenu(homePhone);
				break;

			case R.id.phone_work:
			case R.id.startcall_work:
				String workerPhone = (String) mapcontact.get("num_work");
				showBottomMenu(workerPhone);
				break;

			case R.id.startsendsms_home:
				if (mapcontact != null) {
					String home1 = (String) mapcontact.get("num_home");
					// Only a missing number shows the toast. An empty string still opens the SMS
					// screen.
					if (home1 == null) {
						showToast(R.string.no_mobile_number);
						break;
					}
					String scid = (String) mapcontact.get("id");
					Intent iCallOut = new Intent();
					Bundle bCallOut = new Bundle();
					bCallOut.putString("id", scid);
					bCallOut.putString("no", home1);
					iCallOut.putExtras(bCallOut);
					iCallOut.setClass(this, EmSmsChatActivity.class);
					startActivity(iCallOut);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				}
				break;
			case R.id.startsendsms_work:
				if (mapcontact != null) {
					String work = (String) mapcontact.get("num_work");
					if (work == null) {
						showToast(R.string.no_mobile_number);
						break;
					}
					String scid = (String) mapcontact.get("id");
					Intent iCallOut = new Intent();
					Bundle bCallOut = new Bundle();
					bCallOut.putString("id", scid);
					bCallOut.putString("no", work);
					iCallOut.putExtras(bCallOut);
					iCallOut.setClass(this, EmSmsChatActivity.class);
					startActivity(iCallOut);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				}
				break;

			case R.id.telephonerl:
				PersonInfo info3 = EmMainActivity.mapRoster.get(jid);
				// A missing roster entry gives an empty number, so showBottomMenu shows the
				// no-number toast.
				String voice = info3 == null ? "" : info3.getTelephone();
				showBottomMenu(voice);
				break;
			default:
				break;
		}
	}

	/**
	 * Needs a fixed package to be installed and the user online. It then asks for a login name of
	 * type "meet" for the video conference app id.
	 */
	private void onVideoConfBtnClick() {
		if (new PackageInfoUtil().isApplicationAvilible(this, "com.net263.videoconference")) {
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
					.ordinal()) {
				// Clearing all session listeners before registering the presenter sends the login
				// reply to the presenter rather than to handleSessionResult.
				EmSessionManager.getInstance().unRgisterAll();
				videoConferencePresenter.registerSessionResult();
				videoConferencePresenter.setContext(EmVCardActivity.this);
				if (EmMainActivity.videoConferenceId != null) {
					if (EmMainActivity.videoConferenceUrl == null) {
						CompanyApp info = EmChatHistoryDbAdapter.getInstance()
								.selectSaasApp(EmMainActivity.videoConferenceId);
						if (info != null) {
							EmMainActivity.videoConferenceUrl = info.getUrl();
						}
					}
					String userName = EmChatHistoryDbAdapter.getInstance()
							.getUserSettings("name", "");
					EmSessionManager.getInstance()
							.getAppTypeLoginUserName(
									EmMainActivity.videoConferenceId,
									"meet", userName);
				}
			} else {
				EmMainActivity.PromptToReLogin(EmVCardActivity.this);
			}
		} else {
			Toast.makeText(this, "请先安装263视频会议", Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only this request and result code pair carries VIDEO_CONFERENCE_ROOM_INFO in the
		// returned intent.
		if (requestCode == 11129 &&
				resultCode == 11130) {
			VideoConferenceRoomInfo roomInfo = data.getParcelableExtra("VIDEO_CONFERENCE_ROOM_INFO");
			String meetDetail = "vcsmeeting263:///meetDetail";
			// The room's passcode and this contact's name become query parameters. For passcode
			// "123" and name "Li", the query is "?passcode=123&name=Li&token=n&checkCode=n".
			String param = "?passcode=" + roomInfo.getMsg().getHpcode() + "&name=" +
					name + "&token=n&checkCode=n";

			String url = meetDetail + param;
			// The link is opened locally first, then the same link is sent to the contact as a
			// text message.
			startVideoConference(url);

			//发送会议链接消息
			IChatMessagePresenter chatMessagePresenter = new ChatMessagePresenter();
			// A lower-case random UUID serves as the message id, so the sent message and its saved
			// copy share one id.
			String msgId = UUID.randomUUID().toString().toLowerCase();
			String msg = "点击 " + url + " 进入会议";
			chatMessagePresenter.sendTextMessage(jid, msg, msgId, emChatInterface, "", "", currentType);
			chatMessagePresenter.saveToDB(jid, msgId, currentType, msg, 296);
		}
	}

	private void startVideoConference(String url) {
		// ACTION_VIEW on the custom-scheme URL opens whatever app handles that scheme.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Listeners are removed before finishing, so no card, presence or session reply reaches a
	 * closing activity. The presenter is released after the exit animation is set.
	 */
	private void goBack() {
		EmPresenceManager.getInstance().removeInterface(this);
		EmVCardManager.getInstance().removeInterface(this);
		EmSessionManager.getInstance().unRgisterAll();
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		videoConferencePresenter.unRegisterSessionResult();
	}

	@Override
	protected void onDestroy() {
		// Covers exits that skip goBack. Removing a listener twice is how both exit paths share
		// this cleanup.
		EmPresenceManager.getInstance().removeInterface(this);
		EmVCardManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home starts the launcher, and Back runs goBack so its listener cleanup happens. Both
		// keys are consumed.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Presence is requested in onCreate, but the reply is ignored.
	 */
	@Override
	public void handlePresenceChanged(EmPresence presence) {
	}

	@Override
	public void handleVCardInfo(EmVCard vcard, String err) {

		if (vcard != null) {
			if (!TextUtils.isEmpty(jid)) {
				// Cards for another user are ignored. With jid "u1@s" a card for "u1" is accepted
				// and one for "u2" returns. A card with an empty userid is always accepted.
				if (!TextUtils.isEmpty(vcard.userid) && !jid.contains(vcard.userid)) {
					return;
				}
			}
			name = vcard.name;
			email = vcard.email;
			unit = vcard.unit;
			desc = vcard.desc;
			voice = vcard.voice;
			cell = vcard.cell;
			company=vcard.getCompany();
			employeeNum=vcard.getEmployeeNum();
			leader=vcard.getLeader();
			friendOutEnable = vcard.getFriendOutEnable();
			title = vcard.title;
			// The shared cache entry is updated under the card's own userid, so other screens see
			// the new mobile, landline and card fields.
			PersonInfo info = EmMainActivity.mapRoster.get(vcard.userid);
			if (info != null) {
				info.setMobile(vcard.cell);
				PersonInfo.EMVCARD ev = info.getVCard();
				if (ev == null) {
					ev = new PersonInfo.EMVCARD();
					info.setVCard(ev);
				}
				ev.name = vcard.name;
				ev.email = vcard.email;
				ev.unit = vcard.unit;
				ev.desc = vcard.desc;
				ev.voice = vcard.voice;
				ev.cell = vcard.cell;
				ev.title = vcard.title;
				info.setTelephone(vcard.voice);
			}
			// After one accepted card the activity stops listening, so later card broadcasts do
			// not redraw it.
			EmVCardManager.getInstance().removeInterface(this);
			Message msg = Message.obtain();
			// The redraw goes through uiHandler because this callback may not run on the main
			// thread.
			msg.what = CARDUPDATE;
			uiHandler.sendMessage(msg);
			// The cached avatar file is cleared before loading, so a changed photo is fetched
			// again instead of served from disk.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageLoaderUtil.getInstance().clearCacheFile(
                            ImageLoaderUtil.getInstance().getUrl(jid));
                    ImageLoaderUtil.getInstance().displayAvatarImage(jid, avatarImage);
				}
			});
			Message pmessage;
			pmessage = Message.obtain();
			pmessage.what = 257;
			// The contact list is notified only if it exists. The session list is sent
			// REFRESH_LIST.
			if (EmContactActivity.instance != null) {
				EmContactActivity.instance.uiHandler.sendMessage(pmessage);
			}
			pmessage = Message.obtain();
			pmessage.what = EmSessionActivity.REFRESH_LIST;
			EmSessionActivity.instance.uiHandler.sendMessage(pmessage);

		}
		// Runs also when vcard is null, so a failed lookup ends the subscription too.
		EmVCardManager.getInstance().removeInterface(this);
	}

	@Override
	public void handleSessionResult(final String account,
			final String password, final String url, String userId,
			String sessionKey, String bindId) {
		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				.ordinal()) {
			Bundle bundle = new Bundle();
			bundle.putString("jid", jid);// 接收方jid
			bundle.putInt(
					"chattype",
					EmMainActivity.RECORDTYPE.PERSON.ordinal());
			Message message = Message.obtain();

			message.setData(bundle);
			message.what = 294;
			// Message 294 carries this contact's jid and the person record type to the main
			// screen's handler before the browser starts.
			EmMainActivity.uiHandler.sendMessage(message);

			// Only the part before the first "&" of the base URL is kept, and a "?" is added if it
			// has none. A base "x?a=1&b=2" keeps "x?a=1"; a null base gives "?", and the result
			// starts "?&user=".
			String[] sourcearray = (EmMainActivity.basemailUrl == null ? ""
					: EmMainActivity.basemailUrl).split("&");
			if (sourcearray[0] != null && !sourcearray[0].contains("?")) {

				sourcearray[0] += "?";
			}
			EmMainActivity.mailUrl = String
					.format("%s&user=%s&sessionkey=%s&bindid=%s&imfunc=writemail&receiver=%s",
							sourcearray[0], account, sessionKey, bindId, email);
			Intent intent = new Intent();
			Bundle bundle1 = new Bundle();
			// "emtype=android" is added once: with "?" after a "&", otherwise after a "?". The
			// built URL already contains "?", so the "&" form is the usual one.
			if (!TextUtils.isEmpty(EmMainActivity.mailUrl)
					&& !EmMainActivity.mailUrl.contains("emtype=android")) {
				if (!TextUtils.isEmpty(EmMainActivity.mailUrl)
						&& !EmMainActivity.mailUrl.contains("?"))
					EmMainActivity.mailUrl += "?emtype=" + "android";
				else
					EmMainActivity.mailUrl += "&emtype=" + "android";
			}

			// A URL from the login reply wins when userId and url are both present. Otherwise the
			// built mail URL is used.
			if (userId != null && url != null) {
				bundle1.putString("url", url);
			} else {
				bundle1.putString("url", EmMainActivity.mailUrl);
			}
			bundle1.putString("title", getString(R.string.domail));
			intent.putExtras(bundle1);
			intent.setClass(this, EmSelfBrowserActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
		}
	}

	/**
	 * Parses the shared balance string. Null or empty gives 0.0.
	 */
	public Double getBalance() {
		Double dbholdtotal = 0.0;

		if (EmMainActivity.balanceString != null
				&& !EmMainActivity.balanceString.equals(""))
			dbholdtotal = Double.valueOf(EmMainActivity.balanceString);

		return dbholdtotal;
	}

	/**
	 * Accepts the pending invite from this contact. If the local database already lists the
	 * contact as a friend, only the "deal" reply is sent; otherwise the friendship is set up first
	 * on a background thread.
	 */
	private void acceptFriendMsg() {

		final EmMessage message = EmChatHistoryDbAdapter.getInstance(this)
				.checkHasFriendMsgByJid(
						EmApplication.getInstance().getUserId_2(), jid);
		// Already a friend: the "deal" reply and the stored invite status are updated
		// synchronously. A RemoteException shows the failure toast and leaves the button label
		// unchanged.
		boolean isFriend = EmServiceDbAdapter.getInstance(this).isFriend(jid);
		if (isFriend) {
			try {
				EmNetManager.getInstance().sendAddFriendMessage(
						EmApplication.getInstance().getUserId_2(),
						getString(R.string.add_friend_msg), message.seqid,
						null, getString(R.string.friend_invite_msg),
						message.getComment(), message.getInviteJid(),
						message.getInviteName(), "deal");
				message.setInviteStatus("deal");
				EmServiceDbAdapter.getInstance(this).insertAddFriendMsg(
						EmApplication.getInstance().getUserId_2(), message);
				mSessionBtn.setText(R.string.huihua);
			} catch (RemoteException e1) {
				showToast(R.string.add_friend_failed);
				e1.printStackTrace();
			}
			return;
		}
		// splitUp and the confirm and subscribe requests run off the main thread. View changes go
		// back through runOnUiThread.
		ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							boolean isSameDomain = EmServiceDbAdapter.getInstance(EmVCardActivity.this).isSameDomamin(jid);

							// A false return from splitUp, or any exception, ends with the failure
							// toast and sends no reply.
							if (EmNetManager.getInstance().splitUp(null,
									message.getInviteName(), jid)) {
									// Same-domain contacts need no confirm or subscribe step. The
									// invite is marked "deal" and the button flips to a chat
									// button at once.
									if(isSameDomain){
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													message.setInviteStatus("deal");
													EmServiceDbAdapter.getInstance(EmVCardActivity.this).insertAddFriendMsg(
															EmApplication.getInstance()
																	.getUserId_2(),
															message);
													mSessionBtn.setText(R.string.huihua);
													mBtnAdd.setVisibility(View.GONE);
												}
											});
											// The "deal" reply and the two new-friend notices are
											// sent from this thread, after the UI update has been
											// queued, so they do not wait for it.
											EmNetManager.getInstance().sendAddFriendMessage(
													EmApplication.getInstance()
															.getUserId_2(),
													getString(R.string.add_friend_msg),
													message.seqid, null,
													getString(R.string.friend_invite_msg),
													message.getComment(),
													message.getInviteJid(),
													message.getInviteName(),
													"deal");
                                        EmNetManager.getInstance().sendMessageToPeer(message.getInviteJid(), getString(R.string.new_friend_msg), FileUpload.getRadomString(), null,0);
                                            EmNetManager.getInstance().sendMessageToPeerWithFromJid(EmApplication.getInstance().getUserId_2(), getString(R.string.new_friend_msg),FileUpload.getRadomString(), null,0, message.getInviteJid());

									}else{
										// The subscribe request is sent only when the friend
										// confirmation succeeded; otherwise subscribetosucc stays
										// false and the failure toast shows.
										boolean isFriendconfirmed = EmNetManager.getInstance().sendFriendConfirmReq(jid);
										boolean subscribetosucc = isFriendconfirmed ? EmNetManager.getInstance().sendSubscribeReq(EmApplication.getInstance()
												.getUserId_2(), jid) : isFriendconfirmed;
										if (subscribetosucc) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													message.setInviteStatus("deal");
													EmServiceDbAdapter.getInstance(EmVCardActivity.this).insertAddFriendMsg(
															EmApplication.getInstance()
																	.getUserId_2(),
															message);
													mSessionBtn.setText(R.string.huihua);
													mBtnAdd.setVisibility(View.GONE);
												}
											});
											EmNetManager.getInstance().sendAddFriendMessage(
													EmApplication.getInstance()
															.getUserId_2(),
													getString(R.string.add_friend_msg),
													message.seqid, null,
													getString(R.string.friend_invite_msg),
													message.getComment(),
													message.getInviteJid(),
													message.getInviteName(),
													"deal");
                                        EmNetManager.getInstance().sendMessageToPeer(message.getInviteJid(), getString(R.string.new_friend_msg), FileUpload.getRadomString(), null,0);
                                            EmNetManager.getInstance().sendMessageToPeerWithFromJid(EmApplication.getInstance().getUserId_2(), getString(R.string.new_friend_msg),FileUpload.getRadomString(), null,0, message.getInviteJid());

                                        }else{
											showToast(R.string.add_friend_failed);
										}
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

	/**
	 * 加好友的点击事件
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Outside the user's domain, adding is allowed only when
			// EmMainActivity.isAddOutFriendEnable is set. A card's friendOutEnable of "false" also
			// blocks it.
			final boolean isSameDomain = EmServiceDbAdapter.getInstance(EmVCardActivity.this).isSameDomamin(jid);
			if (!isSameDomain && !EmMainActivity.isAddOutFriendEnable) {
				showToast(R.string.no_add_parmission);
				return;
			}
			if ("false".equals(friendOutEnable)) {
				showToast(R.string.no_add_parmission);
				return;
			}

			//加为好友时，友好提示
			PersonInfo personInfo = EmMainActivity.mapRoster.get(EmApplication.getInstance().getUserId_2());
			// A missing roster entry or name shows an empty name in the dialog hint. inviteName
			// keeps the raw value for the invite message.
			String provideName = personInfo == null ? "" : personInfo.getName();
			String friendName = provideName == null ? "" : provideName;
			final String inviteName = provideName;
			String dialogTitle = getString(R.string.add_comment);
			String dialogHint = String.format(getString(R.string.add_friend_comment), friendName);
			// The network work starts only after the user confirms the dialog. The entered text
			// becomes the comment on the invite.
			CustomDialogFactory.showCommonInputDialogWithTitle(EmVCardActivity.this, dialogTitle, dialogHint, getString(R.string.affirm), new ConferenceDialog.Affrim() {
				@Override
				public void onAffrim(final String comment) {
					ThreadExecutorFactory.getCacheExecutor().runOnBackgroundThread(new Runnable() {
						@Override
						public void run() {
							try {
								// A null contact name is sent as "". A false result shows the
								// failure toast and leaves the button visible.
								if (EmNetManager.getInstance().splitUp(null, name == null ? "" : name, jid)) {
									// Same-domain contacts only need splitUp, so the button is
									// simply hidden.
									if (isSameDomain) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												v.setVisibility(View.GONE);
											}
										});
									} else {
										//向域外用户发送订阅请求
										boolean isSendSubscribe = EmNetManager.getInstance().sendSubscribeReq(EmApplication.getInstance().getUserId_2(), jid);
										// For other domains the subscribe request must succeed
										// before the button is hidden and the invite is sent.
										if (isSendSubscribe) {
											//把加好友按钮隐藏掉
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													v.setVisibility(View.GONE);
													showToast(R.string.add_friend_request_send);
												}
											});
											// The invite goes to this contact with the user as
											// inviter and a fresh random id. The "invite" status
											// marks it as a request, unlike the "deal" reply.
											EmNetManager.getInstance().sendAddFriendMessage(jid,
													getString(R.string.add_friend_msg),
													FileUpload.getRadomString(),
													null,
													getString(R.string.friend_invite_msg),
													comment,
													EmApplication.getInstance().getUserId_2(),
													inviteName,
													"invite");
										}else{
											showToast(R.string.add_friend_failed);
										}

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
	};

	/**
	 * Callback passed when the meeting link is sent in onActivityResult. Its message, confirm and
	 * withdraw callbacks do nothing.
	 */
	EmChatInterface.Stub emChatInterface = new EmChatInterface.Stub() {
		@Override
		public void HandleChatMessage(EmMessage message) throws RemoteException {
		}

		@Override
		public void HandleChatConfirm(String to, int nType, String seqid, String err)
				throws RemoteException {
		}

        @Override
        public void HandleMessageWithdraw(int nType, String from, String seqid, String seqidop) throws RemoteException {

        }
    };

	@Override
	public String[] getPermissions() {
		return new String[0];
	}

	@Override
	public int getPermissionsRequestCode() {
		return 0;
	}

	@Override
	public void requestPermissionsSuccess(int requestCode) {

	}

	@Override
	public void requestPermissionsFail(int requestCode) {

	}
}
