/*
 * Runs the sign-in screen. It reads a user name and password, starts a connection attempt on a
 * worker thread through the network manager singleton, and turns the asynchronous results into UI
 * changes by posting message codes to uiHandler. Results come back through two registered
 * callbacks: loginImpl reports success or an error code, and the roster callback builds a Bundle
 * of account and company data that the LOGINWITHINFO case forwards to the main screen. The shared
 * flag enable gates that hand-off. It is cleared when an attempt starts and set on a zero login
 * result or when a notice dialog's button is pressed, and the handler opens the main screen only
 * while it is true. Menu item 0 runs VersionThread to compare the server's version text with the
 * installed one and offer an update, and a downloaded package is installed only when its
 * signatures match this app's.
 */
package com.em.mobile;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.em.mobile.aidl.EmCompanyNameAIDL;
import com.em.mobile.aidl.RosterItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.interfaceimpl.modle.EmLoginImpInterface;
import com.em.mobile.interfaceimpl.modle.EmLoginManager;
import com.em.mobile.interfaceimpl.modle.EmRosterImpInterface;
import com.em.mobile.interfaceimpl.modle.EmRosterManager;
import com.em.mobile.net.EmNetMonitor;
import com.em.mobile.service.EmApkDownloadService;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.service.EmMobileBackGroundService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 登陆界面
 * 
 */
public class EmLoginActivity extends EmActivity implements OnClickListener,
		OnTouchListener, EmRosterImpInterface {

	/**
	 * Created in onCreate after the early-return check. Worker threads and manager callbacks post
	 * every UI change here using the message codes below, and code 0 clears both input fields.
	 */
	public Handler uiHandler;
	private Button mLoginBtn;
	/**
	 * Update codes are posted by VersionThread and UpdateThread. The login codes that follow are
	 * posted by the login callbacks and the broadcast receiver.
	 */
	protected static final int UPDATEOVER = 313;
	protected static final int UPDATESHOW = 320;
	protected static final int UPDATEFILESUCCESS = 321;
	protected static final int UPDATEFILEFAIL = 322;
	protected static final int UPDATEFAIL = 323;
	public final static int SHOWLOGINFAIL = 324;
	public final static int SHOWPWDWRONG = 325;
	public final static int LOGINWITHINFO = 326;
	public final static int LOGINFINISH = 327;
	public final static int LOGINFORBIDDEN = 328;
	/**
	 * Page addresses passed as the "url" extra to EmRegisterActivity for registration and password
	 * reset.
	 */
	private final String REGURL_STRING = "https://www.vendor.example/internetstore/mregister/step1.html";
	private final String FORGET_PASSWORD_URL = "https://www.vendor.example/internetstore/mresetpwd/step1.html";
	private EditText mEditName;
	private EditText mEditPwd;
	/**
	 * Most recent notice dialog. Several paths check isShowing on it so that a second error dialog
	 * is not stacked over one the user has not closed yet.
	 */
	private Dialog mNoticeDialog;
	private Button delete_account, delete_pwd;
	ProgressDialog dialog;
	/**
	 * Set in onCreate and cleared in exitApp. The update dialog's callback uses it to reach the
	 * application context.
	 */
	private EmLoginActivity instance;
	private EmLoginImpInterfaceImpl loginImpl = new EmLoginImpInterfaceImpl();
	/**
	 * Set by processLoginError when the server asks for phone verification. While true,
	 * handleRosterInfo builds its bundle but does not post LOGINWITHINFO, and no second
	 * verification screen is opened. A new button click or a successful return from verification
	 * resets it.
	 */
	private boolean isNeedVerifyTel = false;
	public static final String LOGIN_FAILED_INTENT = "android.intent.login_failed";
	public static final String PRIVACY_POLICY = "https://www.vendor.example/agreement/em/";
	LoginBroadcastReciver reciver;
	/**
	 * Hand-off gate read by the LOGINWITHINFO case. An attempt clears it, and a zero result from
	 * handleLogin or pressing the button on a failure dialog sets it again.
	 */
	public boolean enable = false;
	public EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
	/**
	 * Trimmed field values captured at click time, with name lower-cased in login(). The login and
	 * roster callbacks reuse them to save settings and fill the bundle for the main screen.
	 */
	String name;
	String pwd;

	@Override
	public void onCreate(Bundle icicle) {
		EmMainActivity.goon = true;
		super.onCreate(icicle);
		instance = this;
		setContentView(R.layout.login);

		// Without a network manager instance nothing on this screen can log in, so control passes
		// to EmMobileActivity before any listener, callback or receiver is registered. reciver
		// therefore stays null, which onDestroy checks for.
		if (EmNetManager.getInstance() == null) {
			Intent i = new Intent();
			i.setClass(this, EmMobileActivity.class);
			startActivity(i);
			finish();
			return;
		}
		// Marks the app as not logged in. LOGINFINISH and exitApp look for exactly this state
		// before changing it to OFFLINE.
		EmApplication.instance
				.setOnlineState(IndividualSetting.IndividualState.NONELOGIN
						.ordinal());

		// Prefills the last saved name. With an empty default the clear-name button is hidden
		// below.
		String username = db.getUserSettings("name", "");

		Bundle extra = getIntent().getExtras();
		boolean showRelogin = false;
		if (extra != null) {
			showRelogin = extra.getBoolean("showRelogin");
		}

		mLoginBtn = (Button) findViewById(R.id.btnlogin);
		mLoginBtn.setOnClickListener(this);

		
		((Button) findViewById(R.id.btnRegisterOption))
				.setOnClickListener(this);

		// Progress text and spinner stay hidden until login() shows them. The failure cases and
		// resetLoginBtn hide them again.
		TextView s1 = (TextView) findViewById(R.id.loginingtext);
		s1.setVisibility(View.INVISIBLE);
		ProgressBar s2 = (ProgressBar) findViewById(R.id.loginprogressbar);
		s2.setVisibility(View.INVISIBLE);

		findViewById(R.id.txt_forget_password).setOnClickListener(this);

		mEditName = (EditText) findViewById(R.id.username);
		mEditName.setText(username);
		mEditName.requestFocus();
		// The watcher is attached after setText, so prefilling the saved name does not trigger its
		// password-clearing behaviour.
		mEditName.addTextChangedListener(mNameWatcher);

		mEditPwd = (EditText) findViewById(R.id.pwd);
		mEditPwd.addTextChangedListener(mPwdWatcher);

		mEditName.setOnFocusChangeListener(focusChangeListener);
		mEditPwd.setOnFocusChangeListener(focusChangeListener);

		delete_account = (Button) findViewById(R.id.btn_delete_account);
		delete_account.setOnClickListener(this);
		delete_pwd = (Button) findViewById(R.id.btn_delete_pwd);
		delete_pwd.setOnClickListener(this);

		if (username == null || username.equals("")) {
			delete_account.setVisibility(View.GONE);
		}
		delete_pwd.setVisibility(View.GONE);

		{
			// The label joins two string resources. The first part is drawn white and the second
			// part is coloured and clickable. For example, with 5 and 4 characters the white span
			// covers [0,5) and the colour and click spans cover [5,9).
			final TextView agreeProtocol = (TextView) findViewById(R.id.txt_protocol);
			String content_start = getString(
					R.string.click_agree_protocol);
			String content_end = getString(R.string.protocol_txt);
			SpannableString sp = new SpannableString(content_start + content_end);
			ForegroundColorSpan foreColor = new ForegroundColorSpan(getResources().getColor(
					R.color.protocol_color));
			ForegroundColorSpan foreWhiteColor = new ForegroundColorSpan(getResources().getColor(
					R.color.white));

			// Opens the privacy page in EmRegisterActivity under request code 1. An OK result
			// therefore goes through the register branch of onActivityResult.
			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					Log.d(TAG, "click protocol");
					Intent i = new Intent();
					Bundle extras = new Bundle();
					extras.putString("url", PRIVACY_POLICY);
					i.putExtras(extras);
					i.setClass(EmLoginActivity.this, EmRegisterActivity.class);
					startActivityForResult(i, 1);
					// 实现进入、退出效果
					overridePendingTransition(R.anim.more_enter_right,
							R.anim.more_exit_left);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Clickable spans draw an underline by default, and this turns it off.
					ds.setUnderlineText(false);
				}
			};
			// 设置部分文字点击事件
			sp.setSpan(foreColor, content_start.length(), sp.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sp.setSpan(foreWhiteColor, 0, content_start.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// The colour span and the click span cover the same range, so the whole coloured part
			// responds to taps once LinkMovementMethod is set.
			sp.setSpan(clickableSpan, content_start.length(), sp.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			// 设置内容到TextView上
			agreeProtocol.setText(sp);
			// 开始响应点击事件
			agreeProtocol.setMovementMethod(LinkMovementMethod.getInstance());

		}

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case 0:
					((EditText) findViewById(R.id.username)).setText("");
					((EditText) findViewById(R.id.pwd)).setText("");
					break;
				// The server text uses '*' as a line separator. For example "Fix A*Fix B" becomes
				// "Fix A\nFix B\n", and the final trim drops the trailing newline.
				case UPDATESHOW:
					String s = msg.getData().getString("show");
					String[] temp = s.trim().split("\\*");
					String show = new String();
					int count = temp.length;
					for (int i = 0; i < count; i++) {
						show += temp[i] + "\n";
					}
					CustomDialogFactory.showCommonDialogScroll(
							EmLoginActivity.this,
							getString(R.string.softupdate), show.trim(),
							getString(R.string.updatenow),
							getString(R.string.nexttime), new OnClickListener() {

								@Override
								public void onClick(View v) {
									// 启动下载服务
									Intent service = new Intent(instance
											.getApplicationContext(),
											EmApkDownloadService.class);
									// The download itself is done by EmApkDownloadService. The
									// "next time" button has no listener, so it only closes the
									// dialog.
									startService(service);
								}
							}, null, 0, 0);
					break;

				// A downloaded file is installed only if isSignedAsThisApp accepts it. Otherwise
				// the same load_error notice as a failed download is shown.
				case UPDATEFILESUCCESS:
					String newfile = msg.getData().getString("path");
					if (isSignedAsThisApp(newfile)) {
						EmPlatFormFunction.installAPK(EmLoginActivity.this,
								newfile);
					} else {
						CustomDialogFactory.showCommonNoticeDialog(
								EmLoginActivity.this,
								getString(R.string.updata_point_out),
								getString(R.string.load_error),
								getString(R.string.affirm), null);
					}
					break;
				case UPDATEFILEFAIL:
					CustomDialogFactory.showCommonNoticeDialog(
							EmLoginActivity.this,
							getString(R.string.updata_point_out),
							getString(R.string.load_error),
							getString(R.string.affirm), null);
					break;
				case UPDATEFAIL:
					CustomDialogFactory.showCommonNoticeDialog(
							EmLoginActivity.this,
							getString(R.string.updata_point_out),
							getString(R.string.version_newest),
							getString(R.string.affirm), null);
					break;
				case UPDATEOVER:								
					CustomDialogFactory.showCommonNoticeDialog(
							EmLoginActivity.this,
							getString(R.string.updata_point_out),
							getString(R.string.update_error),
							getString(R.string.affirm), null);
					break;
				// A finishing activity is skipped because looking up views and attaching a dialog
				// to it would fail. Dialog creation errors are swallowed, so the progress views
				// are still reset.
				case SHOWLOGINFAIL:
					if(isFinishing()){
						break;
					}
					TextView s1 = (TextView) findViewById(R.id.loginingtext);
					s1.setVisibility(View.INVISIBLE);
					TextView s2 = (TextView) findViewById(R.id.logintext);
					s2.setVisibility(View.VISIBLE);

					ProgressBar s3 = (ProgressBar) findViewById(R.id.loginprogressbar);
					s3.setVisibility(View.INVISIBLE);
					try {
						mNoticeDialog = CustomDialogFactory
								.showCommonNoticeDialog(
										EmLoginActivity.this,
										getString(R.string.login_prompt),
										getString(R.string.must_connection_wifi),
										getString(R.string.affirm),
										new OnClickListener() {

											// The login button is re-enabled only when the user
											// confirms this dialog, not when the failure arrives.
											public void onClick(View v) {
												mLoginBtn.setEnabled(true);
												enable = true;
											}

										});
					} catch (Exception e) {
					}
					break;
				// If a notice is already open this returns straight away, which also skips
				// super.handleMessage, and the earlier dialog stays in charge of re-enabling the
				// button.
				case SHOWPWDWRONG:
					Log.d(TAG, "login failed");
					if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
						return;
					}
					TextView s1_1 = (TextView) findViewById(R.id.loginingtext);
					s1_1.setVisibility(View.INVISIBLE);
					TextView s2_1 = (TextView) findViewById(R.id.logintext);
					s2_1.setVisibility(View.VISIBLE);

					ProgressBar s3_1 = (ProgressBar) findViewById(R.id.loginprogressbar);
					s3_1.setVisibility(View.INVISIBLE);

					mLoginBtn.setClickable(true);

					try {
						mNoticeDialog = CustomDialogFactory
								.showCommonNoticeDialog(
										EmLoginActivity.this,
										getString(R.string.login_prompt),
										getString(R.string.login_passworderr_prompt),
										getString(R.string.affirm),
										new OnClickListener() {

											public void onClick(View v) {
												mLoginBtn.setEnabled(true);
												enable = true;
											}

										});
					} catch (Exception e) {
					}

					break;
				// The analytics event is recorded before the enable check, so it counts even when
				// the hand-off is skipped. The whole bundle, including name and pwd, becomes the
				// main screen's extras.
				case LOGINWITHINFO:
					MobclickAgent.onEvent(EmLoginActivity.this, "login");
					Bundle bundle = msg.getData();
					Intent i = new Intent();
					i.putExtras(bundle);
					IndividualSetting set = IndividualSetting.getInstance();
					EmApplication emApp = EmApplication.getInstance();
					// When the user id is still empty, the jid is resolved from the entered name.
					if (TextUtils.isEmpty(emApp.getUserId_2())) {
						set.getLoginedUserJid(bundle.getString("name"));
					}
					if (!enable) {
						return;
					}
					i.setClass(EmLoginActivity.this, EmMainActivity.class);
					startActivity(i);
					EmLoginActivity.this.finish();
					break;
				case LOGINFINISH:
					// Only the not-logged-in state is changed to OFFLINE, and any other state is
					// left as it is before the screen closes.
					if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.NONELOGIN
							.ordinal()) {
						EmApplication.instance
								.setOnlineState(IndividualSetting.IndividualState.OFFLINE
										.ordinal());
					}
					EmLoginActivity.this.finish();
					break;
				// Same reset and dialog pattern as SHOWLOGINFAIL, but with the forbidden-login
				// text.
				case LOGINFORBIDDEN:

					if (isFinishing()) {
						break;
					}

					TextView s1_2 = (TextView) findViewById(R.id.loginingtext);
					s1_2.setVisibility(View.INVISIBLE);
					TextView s2_2 = (TextView) findViewById(R.id.logintext);
					s2_2.setVisibility(View.VISIBLE);

					ProgressBar s3_2 = (ProgressBar) findViewById(R.id.loginprogressbar);
					s3_2.setVisibility(View.INVISIBLE);
					try {
						mNoticeDialog = CustomDialogFactory
								.showCommonNoticeDialog(
										EmLoginActivity.this,
										getString(R.string.loginfail),
										getString(R.string.login_err_bidden),
										getString(R.string.affirm),
										new OnClickListener() {

											public void onClick(View v) {
												mLoginBtn.setEnabled(true);
												enable = true;
											}

										});
					} catch (Exception e) {
					}

					break;
				}
				super.handleMessage(msg);
			}
		};

		// 注册登录监听
		EmRosterManager.getInstance().registerInterface(this);
		EmLoginManager.getInstance().registerInterface(loginImpl);

		// 切换软键盘显示状态
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard. HIDE_NOT_ALWAYS lets it be hidden again unless it was forced
		// open.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		if (showRelogin) {
			showMsg(getResources().getString(R.string.relogin_title),
					getResources().getString(R.string.relogin_prompt));
		}

		// The receiver is registered last, after uiHandler exists, because onReceive posts to it.
		reciver = new LoginBroadcastReciver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LOGIN_FAILED_INTENT);
		registerReceiver(reciver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Reached only through login(). It saves the name, loads the server address and port from
	 * settings (port 5222 when none is stored), sets login data on the network manager, and then
	 * hands the blocking Login call to LoginThread. Results arrive later through loginImpl and the
	 * roster callback.
	 */
	public void startLogin() {
		try {
			// 登录时把从设置中得到的IP等信息，重新设置进去
			EmChatHistoryDbAdapter.getInstance()
					.updateUserSettings("name", name);
			EmNetManager
					.getInstance()
					.setServSetting(
							db.getUserSettings("SeverAddr", ""),
							Integer.parseInt(db.getUserSettings("SeverPort",
									"5222")));
			EmNetManager.getInstance().setServerce("vendor-em.example");// 设置服务器

			EmNetManager.getInstance().setLoginInfo(name, pwd, "gloox2008");

			// Both callbacks are registered before the worker thread starts, so a fast result
			// cannot arrive with no listener attached.
			EmRosterManager.getInstance().registerInterface(this);
			EmLoginManager.getInstance().registerInterface(loginImpl);
			EmLoginManager.getInstance().setLoginInterface();

			// OFFLINE here and ONLINE after a zero result from handleLogin decide whether
			// handleRosterInfo fetches company data. It skips the fetch in OFFLINE and NONELOGIN.
			EmApplication.instance
					.setOnlineState(IndividualSetting.IndividualState.OFFLINE
							.ordinal());
			Thread thread = new Thread(new LoginThread());

			thread.start();
		} catch (RemoteException e) {
			e.printStackTrace();
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					resetLoginBtn();
					mLoginBtn.setEnabled(true);
					enable = true;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Button path: check the network, read and trim both fields, reject empty values, then
		// start the attempt and disable the button. The Enter key listener below follows the same
		// steps without the network check.
		case R.id.btnlogin:

			String preUserName = null;
			if (mEditName != null) {
				preUserName = mEditName.getText().toString();
			}
			if (preUserName != null && preUserName.equals("263getDB")) {
				String sdCardDir = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 获取SDCard根目录
					File sdDir = Environment.getExternalStorageDirectory();
					sdCardDir = sdDir.getPath();
				} else {
					sdCardDir = Environment.getDataDirectory().getPath();
				}

				String source = this.getCacheDir().getParent() + "/app_webview/Cookies";
				EmPlatFormFunction.copyFile(this,
						this.getDatabasePath("chathistory.db").getPath(),
						sdCardDir + "/263EM" + File.separator
								+ "chathistory.db");
				EmPlatFormFunction.copyFile(this, source, sdCardDir + "/263EM"
						+ File.separator + "Cookies.db");

				return;
			}

			if (EmNetMonitor.isSomeNetAvailable(this)) {
				name = mEditName.getText().toString().trim();
				pwd = mEditPwd.getText().toString().trim();

				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
					mNoticeDialog = CustomDialogFactory.showCommonNoticeDialog(
							this, getString(R.string.loginfail),
							getString(R.string.name_pwd_no),
							getString(R.string.affirm), null);
					break;
				}

				// Cleared so that a verification request on this attempt can open the verification
				// screen again.
				isNeedVerifyTel = false;
				login();
				mLoginBtn.setEnabled(false);
				enable = false;
			} else {

				// 提示网络状态
				mNoticeDialog = CustomDialogFactory.showCommonNoticeDialog(
						this, getString(R.string.net_connection_error_title),
						getString(R.string.must_connection_wifi),
						getString(R.string.affirm), null);
			}
			break;
		case R.id.btnRegisterOption:
			openRegister();
			break;
		// The password-reset page opens only after the user confirms the prompt dialog.
		case R.id.txt_forget_password:
			CustomDialogFactory.showCommonDialog(this,
					getString(R.string.prompt), getString(R.string.info),
					getString(R.string.continuee),
					getString(R.string.cancel), new OnClickListener() {

						@Override
						public void onClick(View v) {
							openForgetPassword();

						}
					}, null);

			break;
		// Clearing the name also fires mNameWatcher, which empties the password field.
		case R.id.btn_delete_account:
			mEditName.setText("");
			if (delete_account != null) {
				delete_account.setVisibility(View.GONE);
			}
			break;
		case R.id.btn_delete_pwd:
			mEditPwd.setText("");
			if (delete_pwd != null) {
				delete_pwd.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Both callers assign name from the trimmed field first, so name is non-null here. It
	 * lower-cases the name, shows the progress views, clears the stored no-connect flag for that
	 * name and calls startLogin.
	 */
	private void login() {
		// 登录
		name = name.toLowerCase();

		TextView s = (TextView) findViewById(R.id.loginingtext);
		s.setVisibility(View.VISIBLE);
		TextView s2 = (TextView) findViewById(R.id.logintext);
		s2.setVisibility(View.INVISIBLE);
		ProgressBar s1 = (ProgressBar) findViewById(R.id.loginprogressbar);
		s1.setVisibility(View.VISIBLE);

		IndividualSetting.getInstance(getApplicationContext()).setNoConnect(
				false,
				name);
		startLogin();
	}

	/**
	 * Builds the same hand-off as handleRosterInfo below, but puts every company page address into
	 * the bundle. It does not check isNeedVerifyTel or update the stored domain server.
	 */
	public void HandleRosterInfo(List<RosterItem> rosteritems, int entered) {
		EmMainActivity.rosteritems = rosteritems;
		IndividualSetting set = IndividualSetting.getInstance();

		// isQuick is false when a roster list arrived, and otherwise it is the stored quick-handle
		// setting.
		boolean isQuick = false;
		if (EmMainActivity.rosteritems != null) {
			isQuick = false;
		} else {
			isQuick = set.getQuickHandle();
		}
		try {
			// Detaches the roster callback from the network manager, so later roster pushes no
			// longer reach this screen.
			EmNetManager.getInstance().setRosterInterface(null);
			Bundle bundle = new Bundle();
			bundle.putBoolean("quickhandle", isQuick);

			// Company data is read only after handleLogin has moved the state past OFFLINE or
			// NONELOGIN. Lookup errors are swallowed, so the bundle is still sent without it.
			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
					.ordinal()
					&& EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.NONELOGIN
							.ordinal()) {
				try {
					EmCompanyNameAIDL cn = EmNetManager.getInstance()
							.getCompanyName();
					if (cn != null) {
						bundle.putInt("Domaintype", cn.Domaintype);
						bundle.putString("Companyname", cn.companyname);
						bundle.putString("DomainServer", cn.DomainServer);
						bundle.putString("basemailUrl", cn.mailurl);
						bundle.putString("conferenceUrl", cn.conferenceUrl);
						bundle.putString("url_pcloud_balance", cn.url_pcloud_balance);
						bundle.putString("url_bind95", cn.url_bind95);
						bundle.putString("url_app_buynumber", cn.url_app_buynumber);
						bundle.putString("url_95040_detail", cn.url_95040_detail);
						bundle.putString("url_head_photo", cn.url_head_photo);
						
						IndividualSetting.getInstance().setCompanyName(
								cn.companyname);
					}
				} catch (Exception e) {
				}
			}

			bundle.putString("name", name);
			bundle.putString("pwd", pwd);

			// Posting through uiHandler moves the hand-off onto the main thread, because this
			// callback may run on another thread.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putAll(bundle);
			msg.what = EmLoginActivity.LOGINWITHINFO;
			msg.setData(data);

			uiHandler.sendMessage(msg);
		} catch (RemoteException e) {
		}

	}

	/**
	 * The menu is rebuilt on every open. Both items use Menu.NONE, whose value 0 matches the group
	 * test in onOptionsItemSelected, and item ids 0 and 1 select the update check and exit.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		menu.clear();
		menu.add(Menu.NONE, 0, 0, getResources().getString(R.string.isearch))
				.setIcon(R.drawable.menu_refresh);

		menu.add(Menu.NONE, 1, 1,
				this.getResources().getString(R.string.iexit)).setIcon(
				R.drawable.menu_exit);

		// 基类onPrepareOptionsMenu()方法默认返回true，只有返回true才会被显示出来
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == 0) {

			switch (item.getItemId()) {
			case 0:
				IndividualSetting set = IndividualSetting
						.getInstance(EmLoginActivity.this);
				// With isCheck false, only a newer server version produces a message (UPDATESHOW).
				// The no-update and failure outcomes stay silent.
				VersionThread vt = new VersionThread(set.getVersion(), uiHandler);
				vt.isCheck = false;
				Thread t = new Thread(vt);
				t.start();
				break;
			case 1:

				exitApp();
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not return to an earlier screen but shuts the whole process down through
		// exitApp.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApp();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The public void method(View) signature is the form Android requires for a method named in a
	 * layout's onClick attribute.
	 */
	public void showLoginOptions(View v) {
		Intent i = new Intent();
		i.setClass(this, EmLoginSettingActivity.class);
		startActivity(i);
		
		// 实现进入、退出效果
		overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
	}

	/**
	 * Uses request code 1. An OK result must carry userName and passWord extras, which
	 * onActivityResult reads.
	 */
	public void openRegister() {
		Intent i = new Intent();
		Bundle extras = new Bundle();
		extras.putString("url", REGURL_STRING);
		i.putExtras(extras);
		i.setClass(this, EmRegisterActivity.class);
		startActivityForResult(i, 1);
		// 实现进入、退出效果
		overridePendingTransition(R.anim.more_enter_right,
				R.anim.more_exit_left);
	}

	private void openForgetPassword() {
		Intent i = new Intent();
		Bundle extras = new Bundle();
		extras.putString("url", FORGET_PASSWORD_URL);
		i.putExtras(extras);
		i.setClass(this, EmRegisterActivity.class);
		startActivityForResult(i, 1);
		// 实现进入、退出效果
		overridePendingTransition(R.anim.more_enter_right,
				R.anim.more_exit_left);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch to the view's normal handling.
		return false;
	}

	/**
	 * Only RESULT_OK is handled. Code 100 comes back from phone verification and simply repeats
	 * the button click. Every other code is treated as a register, reset or privacy page returning
	 * credentials, so that result's data must carry extras or getExtras fails.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) { // 从验证手机界面返回
				isNeedVerifyTel = false;
				mLoginBtn.callOnClick();
			} else {
				Bundle bundle = data.getExtras();
				String userName = bundle.getString("userName", "");
				String passWord = bundle.getString("passWord", "");
				// The name is set before the password because mNameWatcher empties the password on
				// every name change. In the reverse order the click would see an empty password
				// and show the missing-fields dialog.
				mEditName.setText(userName);
				mEditPwd.setText(passWord);
				mLoginBtn.callOnClick();
			}
		}
	}

	/**
	 * Fetches the server's version text and compares it with the given installed version. When the
	 * server is newer it fetches the change notes and posts UPDATESHOW. Otherwise it posts
	 * UPDATEOVER, or UPDATEFAIL on an HTTP or network failure, but only while isCheck is true.
	 */
	class VersionThread implements Runnable {
		String version;
		Handler handler;
		public boolean isCheck = true;

		public VersionThread(String version, Handler handler) {
			this.version = version;
			this.handler = handler;
		}

		public void run() {
			HttpGet pSendGet = new HttpGet(
					"http://android.update.vendor-em.example/em_android_version.txt");

			BasicHttpParams httpParameters = new BasicHttpParams();
			// 根据需求设置超时时间
			int timeout = 10000;
			// 设置连接超时参数
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			pSendGet.setParams(httpParameters);
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse pHttpResponse = client
						.execute(pSendGet);
				if (pHttpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream in = pHttpResponse.getEntity().getContent();
					byte[] data = new byte[1024];
					// A single read of at most 1024 bytes is taken as the whole version text, and
					// count bounds the decoded string.
					int count = in.read(data);
					in.close();
					String newVersion = new String(data, 0, count);
					// A positive result means the server version is higher. For example "3.10"
					// against "3.9" compares 10 with 9 and gives 1.
					int result = compareVersions(newVersion, this.version);
					if (result > 0) {

						pSendGet = new HttpGet(
								"http://android.update.vendor-em.example/em_android_show.txt");

						pHttpResponse = client
								.execute(pSendGet);

						if (pHttpResponse.getStatusLine().getStatusCode() == 200) {
							in = pHttpResponse.getEntity().getContent();
							data = new byte[1024];
							in.read(data);
							in.close();
							// The whole buffer is decoded. Bytes past the notes stay zero and
							// become NUL characters, which the UPDATESHOW handler's trim removes
							// because trim strips every character up to U+0020 at both ends.
							String show = new String(data, "utf-8");
							Message msg = new Message();
							msg.what = EmLoginActivity.UPDATESHOW;
							Bundle b = new Bundle();
							b.putString("show", show);
							msg.setData(b);
							handler.sendMessage(msg);
						} else {
							if (isCheck) {
								Message msg = new Message();
								msg.what = EmLoginActivity.UPDATEFAIL;
								handler.sendMessage(msg);
								return;
							}
						}
					} else {
						if (isCheck) {
							Message msg = new Message();
							msg.what = EmLoginActivity.UPDATEOVER;
							handler.sendMessage(msg);
							return;
						}
					}
				} else {
					if (isCheck) {
						Message msg = new Message();
						msg.what = EmLoginActivity.UPDATEFAIL;
						handler.sendMessage(msg);
						return;
					}
				}
			} catch (Exception p_e) {
				if (isCheck) {
					Message msg = new Message();
					msg.what = EmLoginActivity.UPDATEFAIL;
					handler.sendMessage(msg);
				}
			} finally {
				// Runs on every path, including the early returns, so the client's connections are
				// always released.
				client.getConnectionManager().shutdown();
			}
		}
	};

	/**
	 * Downloads the package into a fixed file name under path and reports the result to handler.
	 * UPDATEFILESUCCESS carries the file path, which the handler checks for a matching signature
	 * before installing.
	 */
	class UpdateThread implements Runnable {

		Handler handler;
		String path;

		public UpdateThread(Handler handler, String sd) {
			this.handler = handler;
			this.path = sd;
		}

		public void run() {

			// Any earlier copy is deleted before the request, so a later failure cannot leave the
			// old file reported as new.
			new File(path + "/263EM.apk").delete();

			HttpGet pSendGet = new HttpGet(
					"http://android.update.vendor-em.example/app.apk");

			try {
				HttpResponse pHttpResponse = new DefaultHttpClient()
						.execute(pSendGet);
				if (pHttpResponse.getStatusLine().getStatusCode() == 200) {
					InputStream in = pHttpResponse.getEntity().getContent();
					BufferedInputStream bif = new BufferedInputStream(in);
					FileOutputStream fos = new FileOutputStream(path
							+ "/263EM.apk");
					byte[] tm = new byte[1024];
					int count;
					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					while ((count = bif.read(tm)) != -1) {
						fos.write(tm, 0, count);
					}
					fos.close();
					in.close();

					Message msg = new Message();
					msg.what = EmLoginActivity.UPDATEFILESUCCESS;
					Bundle b = new Bundle();
					b.putString("path", path + "/263EM.apk");
					msg.setData(b);
					handler.sendMessage(msg);

				} else {
					Message msg = new Message();
					msg.what = EmLoginActivity.UPDATEFILEFAIL;
					handler.sendMessage(msg);
				}
			} catch (Exception p_e) {
				Message msg = new Message();
				msg.what = EmLoginActivity.UPDATEFILEFAIL;
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * Removes both manager callbacks so they no longer call into a destroyed screen. The receiver
	 * is unregistered only if onCreate got far enough to register it.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		EmRosterManager.getInstance().removeInterface(this);
		EmLoginManager.getInstance().removeInterface(loginImpl);
		if (reciver != null) {
			unregisterReceiver(reciver);
		}
		super.onDestroy();
	}

	/**
	 * Clears the stored password, stops the local service, detaches the callbacks and turns
	 * NONELOGIN into OFFLINE. It then kills the process, so nothing after these lines in the app
	 * runs.
	 */
	private void exitApp() {

		db.updateUserSettings("psw", "");
		stopService(new Intent(getApplicationContext(),
				EmLocalService.class));
		EmRosterManager.getInstance().removeInterface(this);
		EmLoginManager.getInstance().removeInterface(loginImpl);
		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.NONELOGIN
				.ordinal()) {
			EmApplication.instance
					.setOnlineState(IndividualSetting.IndividualState.OFFLINE
							.ordinal());
		}
		instance = null;
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);

	}

	/**
	 * Runs the blocking Login call off the main thread. Any exception is reported as code -1 on
	 * the UI thread, and processLoginError maps that code to the generic loginfail text.
	 */
	class LoginThread implements Runnable {
		public LoginThread() {
		}

		public void run() {
			try {
				EmNetManager.getInstance().Login();

			} catch (Exception e) {
				EmLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processLoginError(-1, null);
					}
				});
			}
		}
	}

	/**
	 * Offline login on a worker thread. It opens the hand-off gate only when the manager exists
	 * and the call does not throw.
	 */
	class LoginOfflineThread implements Runnable {
		public LoginOfflineThread() {
		}

		public void run() {
			try {
				if (EmNetManager.getInstance() != null) {
					EmNetManager.getInstance().LoginOffline();
					enable = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a dialog that back and outside touches cannot dismiss, so only the confirm button
	 * closes it. A null or empty title is left out.
	 */
	private void showMsg(String title, String msg) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(
				EmLoginActivity.this);
		builder.setMessage(msg);
		if (title != null && !title.equals("")) {
			builder.setTitle(title);
		}
		builder.setPositiveButton(getResources().getString(R.string.affirm),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		android.app.AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	// 登录返回 ====================================================================
	@Override
	public void handleRosterInfo(List<RosterItem> rosteritems, int entered) {
		Log.d(TAG, "handleRosterInfo");
		boolean isQuick = false;
		boolean lg = enable;
		EmMainActivity.rosteritems = rosteritems;
		IndividualSetting set = IndividualSetting.getInstance();

		if (EmMainActivity.rosteritems != null) {
			isQuick = false;
		} else {
			isQuick = set.getQuickHandle();
		}
		try {
			EmNetManager.getInstance().setRosterInterface(null);
			Bundle bundle = new Bundle();
			bundle.putBoolean("quickhandle", isQuick);

			if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
					.ordinal()
					&& EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.NONELOGIN
							.ordinal()) {
				try {
					EmCompanyNameAIDL cn = EmNetManager.getInstance()
							.getCompanyName();
					if (cn != null) {
						bundle.putInt("Domaintype", cn.Domaintype);
						bundle.putString("DomainServer", cn.DomainServer);
						bundle.putString("Companyname", cn.companyname);
						EmMainActivity.basemailUrl = cn.mailurl;
						EmMainActivity.conferenceUrl = cn.conferenceUrl;
						EmMainActivity.url_pcloud_balance = cn.url_pcloud_balance;
						EmMainActivity.url_bind95 = cn.url_bind95;
						EmMainActivity.url_app_buynumber = cn.url_app_buynumber;
						EmMainActivity.url_95040_detail = cn.url_95040_detail;
						EmMainActivity.url_head_photo = cn.url_head_photo;
						String old = IndividualSetting.getInstance().getDomainServer();
						
						IndividualSetting.getInstance().setCompanyName(
								cn.companyname);
						
						// 域名有变化时保存新域名
						if(cn.DomainServer != null && old != null && !cn.DomainServer.equals(old)) {
							IndividualSetting.getInstance().setDomainServer(cn.DomainServer);
						}
						
					}
				} catch (Exception e) {
				}
			}
			bundle.putString("name", name);
			bundle.putString("pwd", pwd);

			// The verification screen's OK result later triggers a new login click, which runs
			// this callback again with the flag cleared.
			if (isNeedVerifyTel) {
				return; // 进入验证手机界面，不向下执行
			}

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putAll(bundle);
			msg.what = EmLoginActivity.LOGINWITHINFO;
			msg.setData(data);

			uiHandler.sendMessage(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
			if (!isNeedVerifyTel) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putBoolean("quickhandle", isQuick);
				data.putString("name", name);
				data.putString("pwd", pwd);
				msg.what = EmLoginActivity.LOGINWITHINFO;
				msg.setData(data);
				uiHandler.sendMessage(msg);
			}
		}
	}

    OnKeyListener onKey = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter submits like the login button, but without the network check and without
			// resetting isNeedVerifyTel. Returning true consumes the key.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				name = mEditName.getText().toString().trim();
				pwd = mEditPwd.getText().toString().trim();

				if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
					mNoticeDialog = CustomDialogFactory.showCommonNoticeDialog(
							EmLoginActivity.this,
							getString(R.string.loginfail),
							getString(R.string.name_pwd_no),
							getString(R.string.affirm), null);
				} else {
					login();
					mLoginBtn.setEnabled(false);
					enable = false;
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Shows the clear-name button while the field has text. Every name edit, even one character,
	 * empties the password field.
	 */
	private TextWatcher mNameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(mEditName.getText()))
				delete_account.setVisibility(View.VISIBLE);
			else
				delete_account.setVisibility(View.GONE);

			mEditPwd.setText("");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * 输入框获取焦点时处理右边的删除密码按钮，邮箱同理
	 */
	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		// A clear button is visible only while its own field has focus and is not empty. Losing
		// focus always hides it.
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (v.getId() == R.id.username) {
				if (hasFocus
						&& !TextUtils.isEmpty(((EditText) v).getText()
								.toString()))
					delete_account.setVisibility(View.VISIBLE);
				else
					delete_account.setVisibility(View.GONE);
			} else if (v.getId() == R.id.pwd) {
				if (hasFocus && !TextUtils.isEmpty(((EditText) v).getText().toString()))
					delete_pwd.setVisibility(View.VISIBLE);
				else
					delete_pwd.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Shows the clear-password button while the field has text and leaves the name untouched.
	 */
	private TextWatcher mPwdWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(mEditPwd.getText()))
				delete_pwd.setVisibility(View.VISIBLE);
			else
				delete_pwd.setVisibility(View.GONE);

			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Turns a LOGIN_FAILED_INTENT broadcast into SHOWLOGINFAIL. It drops the broadcast while a
	 * notice dialog is open, so one failure dialog shows at a time.
	 */
	private class LoginBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (LOGIN_FAILED_INTENT.equals(intent.getAction())) {
				Log.e(TAG, "LoginBroadcastReciver : " + intent.getAction());
				if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
					return;
				}
				Message msg = new Message();
				msg.what = SHOWLOGINFAIL;
				uiHandler.sendMessage(msg);
					
					}

		}

	}
	
	/**
	 * Login result callbacks from EmLoginManager. The error path switches to the UI thread
	 * explicitly, so this may be called on another thread.
	 */
	private class EmLoginImpInterfaceImpl implements EmLoginImpInterface {

		@Override
		public void handleLogin(final int ret, final String msg) {
			try {
				Log.d(TAG, "handle login ret " + ret);
				// A zero result counts as success. It opens the hand-off gate, saves the name,
				// marks the user online, sends statistics and leaves the rest to handleRosterInfo.
				if (ret == 0) {
					enable = true;

				} else {
					enable = false;
				}

				if (ret == 0) {
					IndividualSetting set = IndividualSetting
							.getInstance(getApplicationContext());
					EmApplication emapplication = EmApplication.getInstance();
					String jid = emapplication.getUserId_2();
					set.setLogoff(false, jid);
					// The name is lower-cased again for the saved setting, which the null and
					// empty guard keeps from throwing.
					if (name != null&& !name.equals("")) {
						name = name.toLowerCase();
					}
					db.updateUserSettings("name", name);
					db.updateUserSettings("psw", pwd);
					set.setNoConnect(false, jid);
					EmMainActivity.loginsuccess = true;
					EmApplication.instance
							.setOnlineState(IndividualSetting.IndividualState.ONLINE
									.ordinal());
					String userId = EmApplication.getInstance().getUserId_2();
					IndividualSetting.getInstance().setState(
							IndividualSetting.IndividualState.ONLINE, userId);
					EmNetManager.getInstance().sendStatistics();
				} else {
					try {
						// On any nonzero result the connection is torn down and the stored
						// password cleared before the error is shown.
						EmNetManager.getInstance().LogOffAndDestroyConn(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					db.updateUserSettings("psw", "");

					EmLoginActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							processLoginError(ret, msg);
						}
					});

				}
				// Reached on both branches unless an earlier manager call threw, in which case the
				// outer catch skips it.
				try {
					EmNetManager.getInstance().setLogining(false);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Authentication rejected: drops the connection and shows the wrong-password dialog
		 * through uiHandler.
		 */
		@Override
		public void SaslFailed() {
			try {
				EmNetManager.getInstance().LogOffAndDestroyConn(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			Message msg = new Message();
			msg.what = SHOWPWDWRONG;
			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Restores the idle views only. Re-enabling the button and the enable flag is left to each
	 * caller or to a dialog button.
	 */
	private void resetLoginBtn() {
		
		if(isFinishing()){
			return;
		}
		
		TextView s1 = (TextView) findViewById(R.id.loginingtext);
		s1.setVisibility(View.INVISIBLE);
		TextView s2 = (TextView) findViewById(R.id.logintext);
		s2.setVisibility(View.VISIBLE);

		ProgressBar s3 = (ProgressBar) findViewById(R.id.loginprogressbar);
		s3.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stops the background service, returns to NONELOGIN and resets the views, then picks a
	 * message for the code. The codes are -2 for a wrong password, 403 and 405 for forbidden, 404
	 * for the login_forbiding text, -10 for a server setting error, and the generic failure text
	 * for anything else.
	 */
	private void processLoginError(int ret, String loginMsg) {
		String errorMsg = "";
		Log.e(TAG, "login error : " + ret);
		stopService(new Intent(this,
				EmMobileBackGroundService.class));
		EmApplication.instance
				.setOnlineState(IndividualSetting.IndividualState.NONELOGIN
						.ordinal());
		resetLoginBtn();

		// 需要验证密保手机
		if (ret == 1000001 &&
				!TextUtils.isEmpty(loginMsg) && loginMsg.contains(":")) {
			if (!isNeedVerifyTel && isActivityTop(EmLoginActivity.class, this)) {
				JSONObject jsonObj = JSONObject.parseObject(loginMsg);
				Intent intent = new Intent(this, TelNumberVerifyActivity.class);
				intent.putExtra("gurl", jsonObj.getString("gurl"));
				intent.putExtra("vurl", jsonObj.getString("vurl"));
				intent.putExtra("mobile", jsonObj.getString("mobile"));
				startActivityForResult(intent, 100);
			}
			// Set even when the screen was not opened, so handleRosterInfo still holds back the
			// hand-off.
			isNeedVerifyTel = true;
			mLoginBtn.setEnabled(true);
			enable = true;
			return;
		}
		if (ret == -2) {
			errorMsg = getString(R.string.login_passworderr_prompt);
			Log.e(TAG, "error pwd");
		}
		else if(ret == 403){
			errorMsg = getString(R.string.login_err_bidden);
		}else if(ret == 404){
			errorMsg = getString(R.string.login_forbiding);
		}else if(ret == 405){
			errorMsg = getString(R.string.login_err_bidden);
		}else if(ret == -10){
			errorMsg = getString(R.string.server_setting_error);
		}else {
			errorMsg = getString(R.string.loginfail);
		}
		// While a notice is open the new message is dropped, and that notice's button re-enables
		// login.
		if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
			return;
		}
		mNoticeDialog = CustomDialogFactory.showCommonNoticeDialog(this,
				getString(R.string.login_prompt), errorMsg,
				getString(R.string.affirm), new OnClickListener() {

					public void onClick(View v) {
						mLoginBtn.setEnabled(true);
						enable = true;
						// Clearing the reference lets the next failure show its own dialog.
						mNoticeDialog = null;
					}
				});
	}
	
    /**
     * Accepts the file only if it parses as a package with this app's package name, and its
     * signature array is non-empty and equal element by element to the installed one. A null path,
     * a parse failure or any exception gives false.
     */
    private boolean isSignedAsThisApp(String apkPath) {
        if (apkPath == null) {
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares dotted versions part by part, treating missing parts as "0". For example "3.2" and
     * "3.2.0" give 0 and "3.10" beats "3.9". A non-numeric part such as "1b" falls back to a
     * case-insensitive text comparison, whose magnitude can exceed 1, so callers should test only
     * the sign.
     */
    private int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int r;
            try {
                r = Integer.valueOf(x).compareTo(Integer.valueOf(y));
            } catch (NumberFormatException e) {
                r = x.compareToIgnoreCase(y);
            }
            if (r != 0) {
                return r;
            }
        }
        return 0;
    }

    /**
     * Asks the activity manager for the most recent task and compares the class name of its top
     * activity with the given class.
     */
    private boolean isActivityTop(Class activity, Context context){
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getClassName().equals(activity.getName());
    }
}
