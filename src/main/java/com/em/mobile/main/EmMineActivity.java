/*
 * Drives the user's own settings tab: it shows the avatar, name, signature, online state and two
 * balances, and each row opens the matching screen. Background results from the vCard callback,
 * the balance callback and ConferenceBalanceRunnable are not applied to views directly; they post
 * messages, keyed by the what codes below, to uiHandler, which updates the views on the main
 * thread. An avatar change goes from camera or album, through a crop into cropImagePath, and then
 * to updateHeader, which shows the file locally and uploads it base64-encoded in the vCard. The
 * static instance is set at the end of onCreate, and other threads post through it.
 */
package com.em.mobile.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmAboutActivity;
import com.em.mobile.EmChangeStateActivity;
import com.em.mobile.EmFunctionActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmNotifyActivity;
import com.em.mobile.EmSaveActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.EmSignActivity;
import com.em.mobile.EmTransportActivity1;
import com.em.mobile.R;
import com.em.mobile.aidl.Em95040AIDL;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.Em95040Interface;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.DeviceUtil;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.util.ImageUtil;
import com.em.mobile.util.ImageUtils;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.fb.UMFeedbackService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jivesoftware.smack.util.StringUtils;

public class EmMineActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener, ImageUtil.CropHandler {
	ImageView	myphoto;
	TextView	mysign;
	private TextView	mTvName;
	
	Button btnlogoff;

	/**
	 * When true, the next SHOWSTATE or SHOWOFFLINESTATE message also shows a centred toast and
	 * then clears the flag, so one state change gives at most one toast.
	 */
	public boolean isMoreChangeState = false;

	/**
	 * Message codes handled by uiHandler; ConferenceBalanceRunnable posts SHOWCONFERENCEBALANCE
	 * (105) through instance.
	 */
	public static final int REFRESHSIGN = 101;
	public static final int SHOWBALANCE = 102;
	public static final int SHOWSTATE = 103;
	public static final int SHOWOFFLINESTATE = 104;
	
	public static final int SHOWCONFERENCEBALANCE = 105;

	RelativeLayout istate, iaccount, conferenceiaccount, itransport, idisturb, ifunction, ifeedback, ifunctionintroduce, iabout, isave, rlTopTitle;
	ScrollView svMore;
	/**
	 * Null until onCreate finishes. The vCard callback checks it before posting, and
	 * ConferenceBalanceRunnable posts through it.
	 */
	public static EmMineActivity instance = null;

	public static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
	
	TextView textbalance, conferencetextbalance;

	private String captureImagePath; // 本地图片地址
	private String cropImagePath; // 剪裁后图片的地址
	
	/**
	 * Last formatted conference balance, written by ConferenceBalanceRunnable on its worker
	 * thread; the label itself is updated from the message, not from this field.
	 */
	String balance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		// 初始化控件
		initView();

		// 添加控件监听器
		setListener();

		// 处理控件逻辑(初始化变量)
		initData();

		instance = EmMineActivity.this;
	}
	
	/**
	 * Looks up every row. For a user whose stored "userType" is "1" (the default is "0"), it hides
	 * the account, conference account and change-password rows. The conference label starts from
	 * the balance cached in EmMainActivity and is refreshed on each resume.
	 */
	private void initView() {
		istate = (RelativeLayout) findViewById(R.id.istate);
		iaccount = (RelativeLayout) findViewById(R.id.iaccount);
		conferenceiaccount = (RelativeLayout) findViewById(R.id.conferenceiaccount);
		String username = EmApplication.getInstance().getUserId_2();
		String userType = db.getUserSettings("userType", username, "0");
		if (userType.equals("1")){
			iaccount.setVisibility(View.GONE);
			conferenceiaccount.setVisibility(View.GONE);
			findViewById(R.id.mod_pwd).setVisibility(View.GONE);
		}
		itransport = (RelativeLayout) findViewById(R.id.itransport);
		idisturb = (RelativeLayout) findViewById(R.id.idisturb);
		ifunction = (RelativeLayout) findViewById(R.id.ifunction);
		mysign = (TextView) findViewById(R.id.mysign);
		ifeedback = (RelativeLayout) findViewById(R.id.ifeedback);

		ifunctionintroduce = (RelativeLayout) findViewById(R.id.ifunctionintroduce);
		iabout = (RelativeLayout) findViewById(R.id.iabout);
		btnlogoff = (Button) findViewById(R.id.btnlogoff);
		myphoto = (ImageView) findViewById(R.id.myphoto);
		textbalance = (TextView) findViewById(R.id.textbalance);
		
		conferencetextbalance = (TextView) findViewById(R.id.text_conference_balance);
		// This local variable shadows the balance field, so the field is left untouched here.
		String balance = getResources().getString(R.string.conference_balance) + EmMainActivity.conferenceinfo_balance;
		conferencetextbalance.setText(balance);
		isave = (RelativeLayout) findViewById(R.id.isave);
		rlTopTitle = (RelativeLayout) findViewById(R.id.rl_more_top);
		svMore = (ScrollView) findViewById(R.id.sv_more);
		mTvName = (TextView) findViewById(R.id.tv_name);
	}

	/**
	 * Every row routes to onClick. mysign, btnlogoff and the title bar also get onTouch, but only
	 * the title bar reacts there.
	 */
	private void setListener() {
		istate.setOnClickListener(this);
		iaccount.setOnClickListener(this);
		conferenceiaccount.setOnClickListener(this);
		itransport.setOnClickListener(this);
		idisturb.setOnClickListener(this);
		ifunction.setOnClickListener(this);
		mysign.setOnClickListener(this);
		mysign.setOnTouchListener(this);
		ifeedback.setOnClickListener(this);
		ifunctionintroduce.setOnClickListener(this);
		iabout.setOnClickListener(this);
		btnlogoff.setOnClickListener(this);
		btnlogoff.setOnTouchListener(this);
		isave.setOnClickListener(this);
		rlTopTitle.setOnClickListener(this);
		rlTopTitle.setOnTouchListener(this);
		myphoto.setOnClickListener(this);
		findViewById(R.id.iv_arrow).setOnClickListener(this);
		findViewById(R.id.mod_pwd).setOnClickListener(this);
	}

	private void initData() {
		// 设置本地图片地址和剪裁后图片地址
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dirPath = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/263EM");
			if (!dirPath.exists()) {
				dirPath.mkdirs();
			}
			captureImagePath = Environment.getExternalStorageDirectory()
					.getPath() + "/263EM/captureImage.jpeg";
			cropImagePath = Environment.getExternalStorageDirectory().getPath()
					+ "/263EM/crop_photo_tmp.jpeg";
		} else {
			captureImagePath = getCacheDir().getAbsolutePath()
					+ "/captureImage.jpeg";
			cropImagePath = getCacheDir().getAbsolutePath()
					+ "/crop_photo_tmp.jpeg";
		}
		
		// mMyJid must be set here, because showAvatarUploadFailed reloads the avatar for this id
		// later.
		mMyJid = EmApplication.getInstance().getUserId_2();

		ImageLoaderUtil.getInstance().displayAvatarImage(mMyJid,
				myphoto);

		// 在线时获取个人名片，离线时使用本地保存的签名
		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				.ordinal()) {
			try {
				EmNetManager.getInstance().AsyncgetVCardForce(mMyJid,
						new EmVCardResultImpl());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Bundle bundle = this.getIntent().getExtras();
			String jid = null;
			if (bundle != null) {
				String username = bundle.getString("name");
				// The intent's "name" extra has '@' replaced by '#' and the chat domain appended
				// to form the jid; without extras, the current user id is used.
				username = username.replace('@', '#');
				jid = username + "@chat.example";
			} else {
				jid = EmApplication.getInstance().getUserId_2();
			}

			IndividualSetting globalInstance = IndividualSetting
					.getInstance(getApplicationContext());

			if (jid != null) {
				String sign = globalInstance.getSign(jid);
				if (sign != null) {
					mysign.setText(EmChatContent.convertXmlStr(sign));
				}
				String name = null;
				// The roster is looked up by mMyJid, not by jid. The name falls back to
				// IndividualSetting.getCurrentUserName when the roster has no entry or the entry
				// has an empty name.
				PersonInfo info = EmMainActivity.mapRoster.get(mMyJid);
				if (info != null) {
					name = info.getName();
				}
				if (TextUtils.isEmpty(name)) {
					name = IndividualSetting.getCurrentUserName();
				}
				mTvName.setText(name);
			}
		}
		
		// The state label is filled in through the handler. Because isMoreChangeState still holds
		// its initial false, no toast appears.
		Message message = new Message();
		message.what = SHOWSTATE;
		uiHandler.sendMessage(message);
		
	}

	// 返回键处理
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back sends the user to the home screen instead of finishing this activity, and returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes the state label on each resume and saves the ONLINE or HIDE state again, using the
	 * same mapping as SHOWSTATE but without a toast. It then starts both balance queries: the
	 * service call answers through Em95040ResultImpl with SHOWBALANCE, and a new thread runs
	 * ConferenceBalanceRunnable for SHOWCONFERENCEBALANCE.
	 */
	protected void onResume() 
	{
		super.onResume();

		TextView textstate = (TextView) findViewById(R.id.textstate);
		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.ONLINE
						.ordinal()) {
			IndividualSetting.getInstance().setState(
					IndividualSetting.IndividualState.ONLINE,
					EmApplication.getInstance().getUserId_2());
			textstate.setText(R.string.online);
		} else if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.HIDE
						.ordinal()) {
			IndividualSetting.getInstance().setState(
					IndividualSetting.IndividualState.HIDE,
					EmApplication.getInstance().getUserId_2());

			textstate.setText(getResources().getString(R.string.hide));
		} else {
			textstate.setText(R.string.offline);
		}

		// A RemoteException is ignored, so the balance label simply keeps its old text.
		try {
			EmNetManager.getInstance().get95040Balance(new Em95040ResultImpl());
		} catch (RemoteException e) {
		}
		// Each resume starts a fresh thread, so quick resumes can run several queries at once, and
		// the last one to finish sets the label.
		new Thread(new ConferenceBalanceRunnable(this)).start();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
		// 退出
		case R.id.btnlogoff:
			// The confirm dialog appears only while EmMainActivity.instance exists. On confirm, a
			// worker thread clears the stored password and the "verifyed" flag and only then calls
			// loginOut(false), so the data is already cleared when loginOut runs.
			if (EmMainActivity.instance != null) {
				CustomDialogFactory.showCommonDialog(this,
						getString(R.string.prompt),
						getString(R.string.is_logoff),
						getString(R.string.confirm),
						getString(R.string.cancel), new View.OnClickListener() {

							@Override
							public void onClick(View paramView) {
								if (EmMainActivity.instance != null) {
									
									// 退出之前，先清除已保存的密码和登录标识。
									new Thread(new Runnable() {

										@Override
										public void run() {
											// 清理数据库
											db.updateUserSettings("psw", "");
											IndividualSetting.setString(
													"verifyed",
													"");
											EmMainActivity.instance.loginOut(false);
										}
									}).start();

								}
							}
						}, null);
			}

			break;
		// The conference account opens the built-in browser in CONF_DETAIL mode with "needsession"
		// set; the plain account row below sends PCLOUD_BALANCE without a session flag.
		case R.id.conferenceiaccount:
			bundle = new Bundle();
			bundle.putString("apptype", "CONF_DETAIL");
			bundle.putString("needsession", "need");
			bundle.putString("url", EmMainActivity.url_conf_detail);
			intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(EmMineActivity.this,
					EmSelfBrowserActivity.class);
			EmMineActivity.this.startActivity(intent);
			// The slide transition is applied through EmMainActivity.instance, while mod_pwd uses
			// this activity's own overridePendingTransition.
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.iaccount:
			bundle = new Bundle();
			bundle.putString("apptype", "PCLOUD_BALANCE");
			intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(EmMineActivity.this,
					EmSelfBrowserActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.idisturb:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmNotifyActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.ifeedback:
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(EmMineActivity.this);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.ifunction:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmFunctionActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.ifunctionintroduce:
			bundle = new Bundle();
			bundle.putString("title", EmApplication.mContext.getResources().getString(R.string.function_introduce));
			bundle.putString("url", "http://www.vendor.example/intro/");
			intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(EmMineActivity.this, EmSelfBrowserActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,R.anim.more_exit_left);
			break;
		case R.id.isave:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmSaveActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.istate:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmChangeStateActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
		case R.id.itransport:
			// Transfer needs a connection; when offline, the user is prompted to log in again
			// instead.
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
					.ordinal()) {
				intent = new Intent();
				intent.setClass(EmMineActivity.this,
						EmTransportActivity1.class);
				EmMineActivity.this.startActivity(intent);
				EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
						R.anim.more_exit_left);
			} else {
				EmMainActivity.PromptToReLogin(EmMineActivity.this);
			}
			break;
		case R.id.iabout:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmAboutActivity.class);
			EmMineActivity.this.startActivity(intent);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
			// The arrow and the signature both open the signature editor, preloaded with the
			// current text, under request code 6.
			case R.id.iv_arrow:
		case R.id.mysign:
			intent = new Intent();
			intent.setClass(EmMineActivity.this, EmSignActivity.class);
			intent.putExtra("sign", mysign.getText().toString());
			EmMineActivity.this.startActivityForResult(intent, 6);
			EmMainActivity.instance.overridePendingTransition(R.anim.more_enter_right,
					R.anim.more_exit_left);
			break;
			case R.id.mod_pwd:
				// Password change requires being online; the page URL is read from the stored
				// "key_mod_pwd" setting, and the page is opened with a session.
				if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
						.ordinal()) {
					bundle = new Bundle();
					bundle.putString("title", getString(R.string.mod_pwd));
					bundle.putString("url", EmChatHistoryDbAdapter.getInstance().getUserSettings("key_mod_pwd", ""));
					bundle.putString("needsession", "need");
					intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(this, EmSelfBrowserActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				} else {
					EmMainActivity.PromptToReLogin(this);
				}
				break;
		// Offers camera or album in a bottom menu. When the upper-cased hardware identifier
		// contains "MI", the ImageUtil crop helper builds the intents (codes 161 and 160);
		// otherwise system intents are used. The camera writes to captureImagePath (code 25), and
		// the album pick crops 1:1 to 256x256 straight into cropImagePath (code 26).
		case R.id.myphoto:
			final String[] optionStrings = new String[] {
					getString(R.string.photograph),
					getString(R.string.selection_of_photo_album) };
			CustomDialogFactory.createBottomMenu(this, optionStrings,
					new CustomDialogFactory.BottomMenuClickListener() {

						@Override
						public void onItemClick(String item) {
							if (optionStrings[0].equals(item)) {
								if (DeviceUtil.getHardwareIndentifier()
										.toUpperCase().contains("MI")) {
									Intent takeIntent = ImageUtil.getCropHelperInstance()
											.buildCameraIntent();
									startActivityForResult(takeIntent, 161);
								} else {
									Intent takeIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									File captureFile = new File(captureImagePath);
									takeIntent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(captureFile));
									startActivityForResult(takeIntent, 25);
								}

							} else if (optionStrings[1].equals(item)) {
								if (DeviceUtil.getHardwareIndentifier()
										.toUpperCase().contains("MI")) {
									Intent galleryIntent = ImageUtil.getCropHelperInstance()
											.buildGalleryIntent();
									startActivityForResult(galleryIntent, 160);
								} else {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_PICK);
									intent.setType("image/*");
									intent.putExtra("crop", "true");
									// The crop target is deleted and recreated empty before the
									// pick, so a stale image is never taken for the new one;
									// updateHeader rejects a file that stays at zero length. If
									// the file can't be created, the pick is not started.
									File cropFile = new File(cropImagePath);
									if (cropFile.exists()) {
										cropFile.delete();
									}
									try {
										cropFile.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
										return;
									}
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(cropFile));
									intent.putExtra("aspectX", 1);
									intent.putExtra("aspectY", 1);
									intent.putExtra("outputX", 256);
									intent.putExtra("outputY", 256);
									intent.putExtra("return-data", false);
									startActivityForResult(intent, 26);
								}
							}
						}

						@Override
						public void onCancleClick() {

						}
					}, 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Copies the received vCard fields into the roster entry's EMVCARD, creating it if it is
	 * absent, so that updateHeader can later send them back unchanged along with a new avatar. It
	 * then unregisters itself for this jid. Only when the card belongs to the current user, and
	 * instance exists, does it post REFRESHSIGN with the name and the desc field as the signature.
	 */
	class EmVCardResultImpl extends EmVCardInterface.Stub {

		@Override
		public void HandleVCardInfo(EmVCard vcardinfo, String errMsg)
				throws RemoteException {
			String jid = vcardinfo.userid;
			String myid = EmApplication.getInstance().getUserId_2();

			String sname = vcardinfo.name;
			String disp = vcardinfo.email;
			String uunit = vcardinfo.unit;
			String ucell = vcardinfo.cell;
			String ubak = vcardinfo.desc;
			String uname = sname;
			String udisp = disp;
			String ustatus = vcardinfo.voice;
			String utitle = vcardinfo.title;
			String pic_ver = vcardinfo.pic_ver;
			PersonInfo info = EmMainActivity.mapRoster.get(jid);
			if (info != null) {
				PersonInfo.EMVCARD vcard = info.getVCard();
				if (vcard == null) {
					vcard = new PersonInfo.EMVCARD();
					info.setVCard(vcard);
				}
				Log.d("PHOTO", "HandleVCardInfo jid=" + myid);
				vcard.desc = ubak;
				vcard.name = uname;
				vcard.email = udisp;
				vcard.unit = uunit;
				vcard.voice = ustatus;
				vcard.cell = ucell;
				vcard.title = utitle;
				vcard.pic_ver = pic_ver;
			}

			try {
				EmNetManager.getInstance().removeVCardInterface(this, jid);
			} catch (RemoteException e) {
			}

			if (instance != null && myid != null && jid != null
					&& jid.equals(myid)) {
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("name", uname);
				b.putString("sign", ubak);
				msg.setData(b);
				msg.what = REFRESHSIGN;
				instance.uiHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * A non-null balance is posted as SHOWBALANCE, and a null one is only logged. In both cases
	 * the callback unregisters itself afterwards, so each query gets a single answer.
	 */
	class Em95040ResultImpl extends Em95040Interface.Stub {

		@Override
		public void Handle95040Param(Em95040AIDL param) throws RemoteException {
			if (param.balance != null) {

				Bundle b = new Bundle();
				b.putString("balance", param.balance);
				Message msg = new Message();
				msg.setData(b);

				msg.what = SHOWBALANCE;
				uiHandler.sendMessage(msg);
			} else {
				Log.d("PHOTO", "null");
			}
			
			try {
				EmNetManager.getInstance().remove95040Balance(this);
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so every message is
	 * handled there; this is why background callbacks post here instead of touching views.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			Bundle b;
			switch (msg.what) {
			// Maps the online state to the label and toast text, and saves ONLINE or HIDE again
			// through setState; any other state shows offline. The toast uses
			// EmMainActivity.instance as its context and is skipped when that is null, but the
			// flag is cleared either way.
			case SHOWSTATE:
				TextView textstate = (TextView) findViewById(R.id.textstate);
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast, null);
				TextView textview = (TextView) layout
						.findViewById(R.id.textview);

				if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.ONLINE
						.ordinal()) {
					IndividualSetting.getInstance().setState(
							IndividualSetting.IndividualState.ONLINE,
							EmApplication.getInstance().getUserId_2());
					textstate.setText(R.string.online);
					textview.setText(R.string.toonline);
				} else if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.HIDE
						.ordinal()) {
					IndividualSetting.getInstance().setState(
							IndividualSetting.IndividualState.HIDE,
							EmApplication.getInstance().getUserId_2());

					textstate.setText(getResources().getString(R.string.hide));
					textview.setText(getResources().getString(R.string.tohide));
				} else {
					textstate.setText(R.string.offline);
					textview.setText(R.string.offline);
				}

				if (isMoreChangeState) {
					if(EmMainActivity.instance != null )
					{
						Toast toast = new Toast(EmMainActivity.instance);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(layout);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					isMoreChangeState = false;
				}
				break;
			// Always shows offline, whatever getOnlineState returns, with the same one-shot toast
			// rule as SHOWSTATE.
			case SHOWOFFLINESTATE:
				TextView offlinetextstate = (TextView) findViewById(R.id.textstate);
				LayoutInflater offlineinflater = getLayoutInflater();
				View offlinelayout = offlineinflater
						.inflate(R.layout.toast, null);
				TextView offlinetextview = (TextView) offlinelayout
						.findViewById(R.id.textview);

				offlinetextstate.setText(R.string.offline);
				offlinetextview.setText(R.string.offline);
				if (isMoreChangeState) {
					if(EmMainActivity.instance != null )
					{
						Toast toast = new Toast(EmMainActivity.instance);
						toast.setDuration(Toast.LENGTH_SHORT);
						toast.setView(offlinelayout);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					
					isMoreChangeState = false;
				}
				break;
			// The prefix string is joined to the raw value; for example, a prefix "Balance: " and
			// a value "12.5" show "Balance: 12.5".
			case SHOWBALANCE:
				b = msg.getData();
				String balance = b.getString("balance");
				String text = getString(R.string.balance)
						+ balance;
				TextView textbalance = (TextView) findViewById(R.id.textbalance);
				textbalance.setText(text);
				break;
				
			// The text was already prefixed by ConferenceBalanceRunnable, so it is set as it is.
			case SHOWCONFERENCEBALANCE:
				b = msg.getData();
				String balance_conference = b.getString("balance");
				if (conferencetextbalance != null) {
					conferencetextbalance.setText(balance_conference);
				}
				break;

			// The signature is unescaped with convertXmlStr and made scrollable. The name falls
			// back from the message to the roster entry to the current user name, as in initData.
			case REFRESHSIGN:
				b = msg.getData();
				String sign = b.getString("sign");

				if (sign != null) {
					mysign.setText(EmChatContent.convertXmlStr(sign));
					mysign.setMovementMethod(ScrollingMovementMethod
							.getInstance());
				}

				String name = b.getString("name");
				if (!TextUtils.isEmpty(name)) {
					mTvName.setText(name);
				} else {
					PersonInfo info = EmMainActivity.mapRoster.get(EmApplication
							.getInstance().getUserId_2());
					if (info != null) {
						name = info.getName();
					}
					if (TextUtils.isEmpty(name)) {
						name = IndividualSetting.getCurrentUserName();
					}
					mTvName.setText(name);
				}
				break;
			}
		}
	};

	private String mMyJid;

	/**
	 * When offline, the user is prompted to log in again, and a missing or empty file gives a
	 * toast. Otherwise a background task first shows the new file on the UI thread, clearing its
	 * cached copy so the old image isn't reused, and then uploads it. If the net manager, user id,
	 * roster entry or vCard is missing, it returns silently, so the image is shown locally but not
	 * uploaded.
	 */
	private void updateHeader(final String cropImagePath) {
		if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
				.ordinal()) {
			final File imgFile = new File(cropImagePath);
			if (imgFile.exists() && imgFile.length() > 0) {
				ThreadExecutorFactory.getCacheExecutor()
						.runOnBackgroundThread(new Runnable() {

							@Override
							public void run() {
								try {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ImageLoaderUtil.getInstance()
													.clearCacheFile(
															"file://"
																	+ cropImagePath);
											ImageLoaderUtil.getInstance()
													.displayLocalImage(
															"file://"
																	+ cropImagePath,
															myphoto);

										}
									});

									// Reads the whole file into memory in 10 KB chunks; for
									// example, a 25 KB crop takes three reads before read returns
									// -1.
									FileInputStream fis = new FileInputStream(
											imgFile);
									ByteArrayOutputStream out = new ByteArrayOutputStream();
									byte[] buf = new byte[10 * 1024];

									int len;
									while ((len = fis.read(buf)) != -1) {
										out.write(buf, 0, len);
									}
									fis.close();
									out.close();
									byte[] avatarBuffer = out.toByteArray();

									if (EmNetManager.getInstance() == null
											|| EmApplication
													.getInstance()
													.getUserId_2() == null) {

										return;
									}
									PersonInfo info = EmMainActivity.mapRoster
											.get(EmApplication.getInstance()
													.getUserId_2());
									if (info == null) {

										return;
									}
									PersonInfo.EMVCARD vcard = info.getVCard();
									if (vcard == null) {

										return;
									}

									// The base64 avatar is stored in the roster card too, and the
									// other text fields are copied from it, so that the upload
									// replaces only the picture.
									vcard.avatar = StringUtils
											.encodeBase64(avatarBuffer);
									EmVCard emVCard = new EmVCard();
									emVCard.avatar = vcard.avatar;
									emVCard.cell = vcard.cell;
									emVCard.name = vcard.name;
									emVCard.email = vcard.email;
									emVCard.unit = vcard.unit;
									emVCard.desc = vcard.desc;
									emVCard.voice = vcard.voice;
									emVCard.title = vcard.title;
									
									// Clears the cached image for the user's avatar URL so that
									// the next load fetches the new picture.
									ImageLoaderUtil.getInstance().clearCacheFile(ImageLoaderUtil.getInstance().getUrl(EmApplication.getInstance().getUserId_2()));

									try {
										EmNetManager.getInstance()
												.setUserVCard(emVCard);
									} catch (RemoteException e) {
										// On a failed upload, and on any exception below, the
										// cached avatar is shown again in place of the local
										// image, together with a toast.
										showAvatarUploadFailed();
									}
								} catch (Exception e) {
									e.printStackTrace();
									showAvatarUploadFailed();

								}

							}
						});

			} else {
				Log.e(TAG, "file null or empty");
				showToast(R.string.load_image_failed);
			}
		} else {
			EmMainActivity.PromptToReLogin(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode=" + requestCode + ",resultCode=" + resultCode + ",");
		// -1 is Activity.RESULT_OK; cancelled or failed results are ignored for every request
		// code.
		if (resultCode == -1) {
			// After the camera, it checks the connection again and then crops the capture into a
			// freshly emptied cropImagePath, 1:1 at 256x256, under code 27.
			if (requestCode == 25) {
				if(EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
					EmMainActivity.PromptToReLogin(this);
					return;
				}
				Intent intent = new Intent("com.android.camera.action.CROP");
				File fileCapture = new File(captureImagePath);
				intent.setDataAndType(
						Uri.fromFile(fileCapture), "image/*");
				File cropFile = new File(cropImagePath);
				if (cropFile.exists()) {
					cropFile.delete();
				}
				try {
					cropFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cropFile));
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 256);
				intent.putExtra("outputY", 256);
				intent.putExtra("return-data", false);
				startActivityForResult(intent, 27);
			} else if (requestCode == 26) {
				updateHeader(cropImagePath);
			} else if (requestCode == 27) {
				// The raw capture is no longer needed once it has been cropped, so it is deleted
				// before upload.
				deleteImageFile(captureImagePath);
				updateHeader(cropImagePath);
			} else if (requestCode == 160 
						|| requestCode == 161 
						|| requestCode == 127 
						|| requestCode ==128) {
				// Results for the crop helper's codes are forwarded to it, with this activity
				// passed as the CropHandler.
				ImageUtil.getCropHelperInstance().sethandleResultListerner(this, requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Can be called from the background upload thread, so the view work is moved onto the UI
	 * thread; it reloads the avatar for mMyJid, replacing the locally shown new image.
	 */
	private void showAvatarUploadFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageLoaderUtil.getInstance().displayAvatarImage(mMyJid, myphoto);
				showToast(R.string.load_image_failed);
			}
		});
	}

	private void deleteImageFile(String filePath) {
		File file = new File(filePath);
		if(file.exists())
			file.delete();
	}

	@Override
	public boolean onTouch(View view, MotionEvent arg1) {
		if( view.getId() == R.id.rl_more_top)
		{
			svMore.scrollTo(0, 0);
		}
		return false;
	}

	@Override
	public void onPhotoCropped(Bitmap bitmap, int requestType) {
		if (requestType ==127 || requestType == 128) {
			ImageUtils.saveLocalImage(cropImagePath, bitmap, 256, Bitmap.CompressFormat.JPEG);
			updateHeader(cropImagePath);
		}
		
	}

	@Override
	public void onCropFailed(String errMsg) {
		showToast(R.string.load_image_failed);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
	public void onCropCancel() {
		
	}
}
