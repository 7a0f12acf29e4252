/*
 * Launch screen that decides where the app goes after start-up. onCreate records the screen size,
 * sets up analytics and feedback notices, hands the application context to the settings store and
 * setting singletons, and migrates one saved server address. It then starts the local background
 * service and posts GOTOMAIN to uiHandler after two seconds. GOTOMAIN bundles the saved
 * credentials, plus company data from the network service, and posts LOGINWITHINFO. That handler
 * opens the product intro, login or main screen based on the saved version code and credentials,
 * then finishes this activity. Roster and login callbacks registered in preparetologin feed the
 * same handler, and refused logins post LOGINWITHOUTINFO.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.em.mobile.aidl.EmCompanyNameAIDL;
import com.em.mobile.aidl.RosterItem;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.IndividualSetting.IndividualState;
import com.em.mobile.interfaceimpl.modle.EmLoginImpInterface;
import com.em.mobile.interfaceimpl.modle.EmLoginManager;
import com.em.mobile.interfaceimpl.modle.EmRosterImpInterface;
import com.em.mobile.interfaceimpl.modle.EmRosterManager;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.util.List;

public class EmMobileActivity extends EmActivity implements EmRosterImpInterface, EmLoginImpInterface {
	private String loginname;
	private String loginpassword;
	/**
	 * Message codes handled by uiHandler: LOGINWITHINFO carries a bundle to forward to the next
	 * screen, and LOGINWITHOUTINFO goes straight to the login screen.
	 */
	protected static final int LOGINWITHINFO = 324;
	protected static final int LOGINWITHOUTINFO = 325;
	public static final int GOON = 326;
	public static final int GOTOMAIN = 327;
	/**
	 * Set in onCreate and cleared in onDestroy, giving static access to the live launch screen; it
	 * is null when no such screen exists.
	 */
	public static EmMobileActivity instance = null;

	public Handler uiHandler;

	public EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();

	static {
		// Runs once when the class is initialized; if the native library cannot be loaded,
		// UnsatisfiedLinkError is thrown and the class does not load.
		System.loadLibrary("pjsipua");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "EmMobileActivity onCreate");
		super.onCreate(savedInstanceState);
		// If other activities already sit below this one in its task, this screen closes at once
		// and skips all setup, so a second launch does not restart the start-up flow.
		if (this.isTaskRoot() == false) {
			this.finish();
			return;
		}
		EmMainActivity.goon = true;
		instance = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show);

		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Records the display width and height in pixels in EmPlatFormFunction for use elsewhere.
		EmPlatFormFunction.setWidthPixs(dm.widthPixels);
		EmPlatFormFunction.setHeightPixs(dm.heightPixels);

		MobclickAgent.onError(getApplicationContext());
		// umeng
		MobclickAgent.updateOnlineConfig(getApplicationContext());

		UMFeedbackService.enableNewReplyNotification(getApplicationContext(),
				NotificationType.NotificationBar);

		EmChatHistoryDbAdapter.getInstance(getApplicationContext());
		IndividualSetting.restSetting(getApplicationContext());
		// If reading the version code fails, it stays 0, which skips the migration below.
		int appVersion = 0;
		try {
			appVersion = getVersionCode();
		} catch (Exception e) {
			e.printStackTrace();
			appVersion = 0;
		}
		String sevname = null;

		// From version code 111 onward, a saved address equal to one specific old value is
		// replaced by the default; any other saved address is kept. For example, version 110 skips
		// this block entirely.
		if (appVersion >= 111) {
			EmChatHistoryDbAdapter adapter = EmChatHistoryDbAdapter
					.getInstance();
			sevname = adapter.getUserSettings("SeverAddr", "primary.msgservice.example");
			if (sevname != null && sevname.equals("fast.msgservice.example")) {
				adapter.updateUserSettings("SeverAddr", "primary.msgservice.example");
			}
		}
		uiHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOGINWITHINFO: {
					MobclickAgent.onEvent(EmMobileActivity.this, "login");
					Bundle bd = msg.getData();
					Intent intent = new Intent();
					intent.putExtras(bd);
					IndividualSetting instance = IndividualSetting
							.getInstance();
					String userID = EmApplication.getInstance().getUserId_2();
					// The stored version code must be numeric text, and the default "0" means any
					// installed version counts as newer. For example, app 120 with 115 stored
					// clears the tips and opens the product screen; with 120 stored, it goes to
					// login or main instead.
					int localSavedVcode = Integer.parseInt(db.getUserSettings(
							"versionCode", "0"));
					int appVersionCode = 0;
					try {
						appVersionCode = getVersionCode();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (appVersionCode > localSavedVcode) {
						// 当前版本大于保存的版本信息
						instance.clearAllTip(userID);
						intent.setClass(EmMobileActivity.this,
								EmProductActivity.class);
					} else {
						// 当前版本不大于保存的版本信息
						String name = db.getUserSettings("name", "");
						String pwd = db.getUserSettings("psw", "");
						// Main is opened only when both a saved name and a saved password exist;
						// otherwise the user goes to the login screen.
						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
							intent.setClass(EmMobileActivity.this,
									EmLoginActivity.class);
						} else {
							intent.setClass(EmMobileActivity.this,
									EmMainActivity.class);
						}
					}
					startActivity(intent);
					// Finishing after startActivity keeps this splash screen out of the back
					// stack.
					EmMobileActivity.this.finish();
				}
					break;
				case LOGINWITHOUTINFO: {
					Intent intent = new Intent();
					intent.setClass(EmMobileActivity.this,
							EmLoginActivity.class);
					startActivity(intent);
					EmMobileActivity.this.finish();
				}
					break;
				case GOON:{
					// 服务挂掉，重新启动服务
					if(EmNetManager.getInstance() == null){
						if(EmApplication.instance!=null){
							if(EmMainActivity.instance!=null){
								EmMainActivity.instance.HandleServiceClosed();
							}
							Intent serviceintent =new Intent(EmApplication.instance,EmLocalService.class);
							EmApplication.instance.getApplicationContext().startService(serviceintent);
							
						}
						return;
					}
					try {
						if(EmNetManager.getInstance()!=null)
							EmNetManager.getInstance().setAddPersonInfoInterface(EmMainActivity.AddPersonResultImpl);
					} catch (RemoteException e) {
					}
					// With the service alive, the add-person callback is re-attached and the
					// online state is reset to NONELOGIN.
					EmApplication.instance.setOnlineState(IndividualState.NONELOGIN.ordinal());
				}
					break;
				case GOTOMAIN:{
					// The password is read only when a name exists; otherwise loginpassword keeps
					// its previous value, which is null at first.
					loginname = db.getUserSettings("name", "");
					if(loginname!=null && loginname.length()>0){
						loginpassword = db.getUserSettings("psw", "");
					}
				        try
				        {
				        	Bundle bd = new Bundle();
					        bd.putBoolean("quickhandle", true);
					        ////////////Domaintype////////////////////////
					        if(EmApplication.instance.getOnlineState()!=IndividualState.OFFLINE.ordinal()&&
					        	EmApplication.instance.getOnlineState()!=IndividualState.NONELOGIN.ordinal()){
					        	try
					        	{
									if(EmNetManager.getInstance()!=null){
										EmCompanyNameAIDL company = EmNetManager.getInstance().getCompanyName();
										if(company!=null){
											bd.putInt("Domaintype", company.Domaintype);
									        bd.putString("Companyname", company.companyname);
									        bd.putString("DomainServer", company.DomainServer);          
									        bd.putString("basemailUrl",company.mailurl);  
									        bd.putString("conferenceUrl",company.conferenceUrl);
									        bd.putString("url_pcloud_balance",company.url_pcloud_balance);
									        bd.putString("url_bind95",company.url_bind95);
									        bd.putString("url_app_buynumber",company.url_app_buynumber);
									        bd.putString("url_95040_detail",company.url_95040_detail);
									        IndividualSetting.getInstance().setCompanyName(company.companyname);
										}
									}
				        		}
					        	catch(Exception e){}        	
					        }
							bd.putString("name", loginname);
							bd.putString("pwd", loginpassword);
							Message msg1 = new Message();
							msg1.what = LOGINWITHINFO;
							msg1.setData(bd);
							// Posted to the same handler rather than handled inline, so
							// LOGINWITHINFO runs on a later pass of the main-thread loop.
							uiHandler.sendMessage(msg1);
				        }
				        catch(Exception ex)
				        {
	
				        }
				}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		Intent localservice = new Intent(getApplicationContext(),
				EmLocalService.class);
		startService(localservice);

		// Two-second splash delay before navigation; onDestroy removes this message if the screen
		// goes away first.
		uiHandler.sendEmptyMessageDelayed(GOTOMAIN, 2000);

	}
	
	/**
	 * With a saved name and password, this points the network manager at the stored server (port
	 * parsed from text, default 5222), sets the credentials and registers this activity for roster
	 * and login callbacks. Unless the update flag is set, it then starts an offline login on a
	 * background thread. A missing password leads to the login screen, and a missing name leads to
	 * the product or login screen.
	 */
	void preparetologin(){
		loginname = db.getUserSettings("name", "");
		if(loginname!=null && loginname.length()>0){
			loginpassword = db.getUserSettings("psw", "");
			if(loginpassword !=null && loginpassword.length()>0){  
				if(EmNetManager.getInstance()!=null)
				{
					try {			
						EmNetManager.getInstance().setServSetting(db.getUserSettings("SeverAddr", ""), 
								Integer.parseInt(db.getUserSettings("SeverPort", "5222")));
						EmNetManager.getInstance().setServerce("msgservice.example");
						EmNetManager.getInstance().setLoginInfo(loginname, loginpassword, "gloox2008");
					} catch (RemoteException e) {

					}
				}					
				// 注册回调函数
				EmRosterManager.getInstance().registerInterface(this);
				EmLoginManager.getInstance().registerInterface(this);
								
				if(!IndividualSetting.getInstance().getUpdate())
				{
					LoginOfflineThread br = new LoginOfflineThread();

					new Thread(br).start();
				}
			}
			else{
				Intent intent = new Intent();
				intent.setClass(EmMobileActivity.this, EmLoginActivity.class);
				startActivity(intent);
				EmMobileActivity.this.finish();
			}
		}
		else
		{
			Intent intent = new Intent();
			boolean isproductshow = IndividualSetting.getInstance().isProductShow();
			int localSavedVcode = Integer.parseInt(db.getUserSettings("versionCode", "0"));
			int appVersion = 0;
			try {
				appVersion = getVersionCode();
			} catch (Exception e) {
				e.printStackTrace();
				appVersion = 0;
			}
			// The login screen is chosen only if the product intro was already shown and the app
			// is not newer than the saved code. For example, with the flag set, app 120 and saved
			// 120 go to login, while app 121 goes to the product screen.
			if(isproductshow && appVersion <= localSavedVcode)
				intent.setClass(EmMobileActivity.this, EmLoginActivity.class);
			else{
				intent.setClass(EmMobileActivity.this, EmProductActivity.class);
			}
			startActivity(intent);
			EmMobileActivity.this.finish();
		}
	}

	/*
	 * 获取版本号(内部识别号)
	 */
	private int getVersionCode() throws Exception {
		// Reads versionCode from the package manager; the checked NameNotFoundException is why
		// callers wrap this in a catch.
		return getPackageManager()
				.getPackageInfo(getPackageName(), 0).versionCode;
	}

	/**
	 * Runnables that run the remote login calls off the UI thread; a RemoteException is swallowed,
	 * and nothing is done when the manager is null.
	 */
	class LoginThread implements Runnable {
		public void run() {
			try {
				if(EmNetManager.getInstance()!=null)
					EmNetManager.getInstance().Login();

			} catch (RemoteException e) {

			}
		}
	}

	class LoginOfflineThread implements Runnable {
		public void run() {
			try {
				if(EmNetManager.getInstance()!=null)
					EmNetManager.getInstance().LoginOffline();

			} catch (RemoteException e) {

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d(TAG, "EmMobileActivity onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.d(TAG, "EmMobileActivity onPause");
	};

	@Override
	protected void onDestroy() {
		// Unregistering stops the managers from calling back into a destroyed screen. Removing
		// GOTOMAIN stops the delayed navigation from firing after destruction.
		EmRosterManager.getInstance().removeInterface(this);
		EmLoginManager.getInstance().removeInterface(this);
		if (uiHandler != null)
			uiHandler.removeMessages(GOTOMAIN);
		super.onDestroy();
		instance = null;
		Log.d(TAG, "EmMobileActivity onDestroy");
	}

	@Override
	public void handleRosterInfo(List<RosterItem> rosterItems, int type) {
		// The roster is handed to the main screen through its static field before navigation.
		EmMainActivity.rosteritems = rosterItems;
		boolean quickhandle = false;
		IndividualSetting instance = IndividualSetting.getInstance();
		// quickhandle is true only when rosterItems is null and the stored quick-handle setting is
		// true; any non-null list forces false.
		quickhandle = EmMainActivity.rosteritems != null ? false : instance
				.getQuickHandle();
		Bundle bd = new Bundle();
		bd.putBoolean("quickhandle", quickhandle);
		////////////Domaintype////////////////////////
        if(EmApplication.instance.getOnlineState()!=IndividualState.OFFLINE.ordinal()&&
        	EmApplication.instance.getOnlineState()!=IndividualState.NONELOGIN.ordinal()){
        	try
        	{
				if(EmNetManager.getInstance()!=null){
					EmCompanyNameAIDL company = EmNetManager.getInstance().getCompanyName();
					if(company!=null){
						bd.putInt("Domaintype", company.Domaintype);
						bd.putString("DomainServer", company.DomainServer);
				        bd.putString("Companyname", company.companyname);
				        bd.putString("basemailUrl",company.mailurl);  
				        bd.putString("conferenceUrl",company.conferenceUrl);
				        bd.putString("url_pcloud_balance",company.url_pcloud_balance);
				        bd.putString("url_bind95",company.url_bind95);
				        bd.putString("url_app_buynumber",company.url_app_buynumber);
				        bd.putString("url_95040_detail",company.url_95040_detail);
				        IndividualSetting.getInstance().setCompanyName(company.companyname);
					}
				}
        	}
        	catch(Exception e)
        	{
        		
        	}
        }
		bd.putString("name", loginname);
		bd.putString("pwd", loginpassword);
		Message msg = new Message();
		msg.what = LOGINWITHINFO;
		msg.setData(bd);
		// Navigation goes through uiHandler, which was created in onCreate and so runs on the main
		// thread, whatever thread delivers this callback.
		uiHandler.sendMessage(msg);
	}

	@Override
	public void handleLogin(int retcode, String error) {
		// Code 0 means success: it marks the user online, clears the no-connect flag and sends
		// statistics without navigating. Codes -1 and -2, and 403, 404 or 405 with the matching
		// error text, go to the login screen. Any other code navigates nowhere. error must be
		// non-null whenever retcode is 403, 404 or 405.
		if (retcode == 0) {
			EmMainActivity.loginsuccess = true;
			EmApplication.instance.setOnlineState(IndividualState.ONLINE
					.ordinal());
			IndividualSetting.getInstance().setState(IndividualState.ONLINE,EmApplication.getInstance().getUserId_2());
			IndividualSetting.getInstance().setNoConnect(false,EmApplication.getInstance().getUserId_2());

			try {
				if (EmNetManager.getInstance() != null)
					EmNetManager.getInstance().sendStatistics();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else if (retcode == -1) {
			final Message msg = new Message();
			msg.what = LOGINWITHOUTINFO;
			uiHandler.sendMessage(msg);
		} else if (retcode == -2) {
			final Message msg = new Message();
			msg.what = LOGINWITHOUTINFO;
			uiHandler.sendMessage(msg);
		} else if (retcode == 403 && error.equals("forbidden")) {
			final Message msg = new Message();
			msg.what = LOGINWITHOUTINFO;
			uiHandler.sendMessage(msg);
		} else if (retcode == 404 && error.equals("item-not-found")) {
			final Message msg = new Message();
			msg.what = LOGINWITHOUTINFO;
			uiHandler.sendMessage(msg);
		} else if (retcode == 405 && error.equals("not-allowed")) {
			final Message msg = new Message();
			msg.what = LOGINWITHOUTINFO;
			uiHandler.sendMessage(msg);
		}
		// The logging-in flag is cleared after every result, successful or not.
		try {
			if(EmNetManager.getInstance()!=null)
				EmNetManager.getInstance().setLogining(false);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void SaslFailed() {
		// On SASL failure, the connection is torn down (argument true) before the login screen is
		// shown.
		try {
			if(EmNetManager.getInstance()!=null)
				EmNetManager.getInstance().LogOffAndDestroyConn(true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		final Message msg = new Message();
		msg.what = LOGINWITHOUTINFO;
		uiHandler.sendMessage(msg);
	}
}
