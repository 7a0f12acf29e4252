/*
 * Hosts one company work app in a WebView, with a loading and failure overlay, a JavaScript bridge
 * and an attachment downloader. setmCompanyApp must run before createView, because initData reads
 * the app to choose a load path. That path is a plain URL load, or a request through EmNetManager
 * whose EmSessionResultImpl callback builds the session URL. uiHandler is the single route from
 * the timer, binder and download threads to the views. isLoading, mTimer and m_pDialog are shared
 * between the page callbacks, the retry touch and the download thread.
 */
package com.em.mobile.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmCompanyNameAIDL;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.fragment.BaseFragment;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSessionInterface;
import android.util.Base64;
import com.em.mobile.util.DeviceUtil;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.EmWebViewDbAdapter;
import com.em.mobile.util.FileUtils;
import com.em.mobile.util.NetworkChecker;
import com.em.mobile.util.ToastUtil;
import com.em.mobile.widget.CustomDialogFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EmWorkFragment extends BaseFragment implements
DownloadListener, View.OnTouchListener {

	private final String TAG = this.getClass().getSimpleName();
	private WebView mWebView;
	/**
	 * Pending upload callback from the page's file input. It is set by openFileChooser and
	 * answered and cleared once in onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final int FILECHOOSER_RESULTCODE = 1;
	private ProgressBar mLoadProgressBar;
	private ImageView mProgressImageView, mLoadImageView;
	private TextView mLoadTextView;
	private View mLoadView;
	/**
	 * True while the overlay shows the spinner. onTouch ignores taps while it is set, so a retry
	 * cannot start during a load.
	 */
	private boolean isLoading = true;
	/**
	 * The current 30-second load timeout. startTimer replaces it, and onPageFinished cancels it.
	 */
	private Timer mTimer;
	private String appIdString = null;

	/**
	 * Login name from the last successful session result. DownLoadThread prefers it as the
	 * database name when userType is "1".
	 */
	private String currentAppUserNameString = null;
	private CompanyApp mCompanyApp;

	/**
	 * url, apptype, needsession and fromType together select the load branch in initData and
	 * refreshWeb.
	 */
	String url = null;
	String apptype = null;
	String needsession = null;

	String title = null;

	int fromType = 0;

	/**
	 * Message codes handled by uiHandler. DOWNLOADATTACHSUCCESS carries "filename" and
	 * DOWNLOADATTACHPROGRESS carries "progress".
	 */
	protected final int SHOWWEB = 0x100;
	protected final int DOWNLOADATTACHSUCCESS = 0x101;
	protected final int DOWNLOADATTACHPROGRESS = 0x102;

	/**
	 * Download progress dialog. onDownloadStart creates it, and both uiHandler and the download
	 * thread dismiss or update it.
	 */
	ProgressDialog m_pDialog;

	private EmChatHistoryDbAdapter db;

	public EmWorkFragment() {
		super();
		db = EmChatHistoryDbAdapter.getInstance();
	}

	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
	 * the fragment. Worker and binder threads post here rather than touching views.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWWEB:
				String webUrlString = msg.getData().getString("url");
				Log.d(TAG, "start load page");
				mWebView.loadUrl(webUrlString);
				break;

			// Opens the finished download. The path is rebuilt from the same external-storage
			// folder that writeToSDCard used.
			case DOWNLOADATTACHSUCCESS:
				if (m_pDialog != null) {
					m_pDialog.dismiss();
				}
				String dirPath = Environment.getExternalStorageDirectory().getPath() + "/263EM";
				String fileName = msg.getData().getString("filename");
				File file = new File(dirPath, fileName);
				Uri uri = Uri.parse("file://" + file.getPath());
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				String type = FileUtils.getMIMEType(file);
				if (type.equals("*/*")) {
					CustomDialogFactory.showCommonNoticeDialog(
							getActivity(),
							EmApplication.mContext.getResources().getString(R.string.point_out),
							EmApplication.mContext.getResources().getString(R.string.sorry),
							EmApplication.mContext.getResources().getString(R.string.affirm),
							null);
				} else {
					// startActivity throws when no installed app handles this type, so that
					// failure also falls back to the notice dialog.
					try {
						intent.setDataAndType(uri, type);
						startActivity(intent);
					} catch (Exception e) {
						CustomDialogFactory.showCommonNoticeDialog(getActivity(),
								EmApplication.mContext.getResources().getString(R.string.point_out),
								EmApplication.mContext.getResources().getString(R.string.sorry),
								EmApplication.mContext.getResources().getString(R.string.affirm), null);
					}
				}
				break;

			case DOWNLOADATTACHPROGRESS:
				// A percentage from 0 to 100 computed in writeToSDCard.
				Integer progress = msg.getData().getInt("progress");
				if (m_pDialog != null) {
					m_pDialog.setProgress(progress);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Fetches company data from EmNetManager and copies its pcloud balance URL into the static
	 * field on EmMainActivity. On RemoteException or a null result, the static field is left as it
	 * was.
	 */
	private void reLoadUrlData() {

		EmCompanyNameAIDL emCompanyNameAIDL = null;
		try {
			emCompanyNameAIDL = EmNetManager.getInstance().getCompanyName();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		if (emCompanyNameAIDL != null) {
			EmMainActivity.url_pcloud_balance = emCompanyNameAIDL.url_pcloud_balance;
		}

	}

	/**
	 * Inflates and wires the view only on the first call, so a recreated view reuses the same
	 * WebView and page. findView must precede setView, and setView must precede initData, because
	 * each uses what the previous one set.
	 */
	@Override
	protected void createView(LayoutInflater inflater) {
		if (mMainView == null) {
			mMainView = inflater.inflate(R.layout.work_fragment_layout, null);
			findView();
			setView();
			initData();
		}
	}

	@Override
	protected void findView() {
		mWebView = (WebView) findViewId(R.id.selfmail);
		mProgressImageView = (ImageView) findViewId(R.id.iv_load_bar);
		mLoadTextView = (TextView) findViewId(R.id.load_txt);
		mLoadImageView = (ImageView) findViewId(R.id.load_image);
		mLoadProgressBar = (ProgressBar) findViewId(R.id.load_progressbar);
		mLoadView = findViewId(R.id.load_view);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	protected void setView() {
		// Downloads started by the page go to onDownloadStart in this class.
		mWebView.setDownloadListener(this);

		WebSettings webSettings = mWebView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setDisplayZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);// 8M cache
		// Exposes the object from getHtmlObject to page scripts as window.jsObj. Only its
		// @JavascriptInterface methods are callable.
		mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");

		String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);

		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading");
				if (url.startsWith("tel:")) {
					Intent intent = new Intent("android.intent.action.VIEW",
							Uri.parse(url));
					startActivity(intent);
					return true;
				} else if (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost())) {
					// pages of other sites open in the system browser, out of reach of jsObj
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if (url != null) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(TAG, "loading page break down , error code : " + errorCode);
				showLoadFailedView();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e(TAG, "load page ssl error");
				handler.cancel();
				showLoadFailedView();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "load page started");
				showStartLoadingView();

				ViewGroup.LayoutParams mLayoutParams = mProgressImageView.getLayoutParams();
				mLayoutParams.width = 0;
				mProgressImageView.setLayoutParams(mLayoutParams);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "load page finished");
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
				}

				CookieSyncManager mCookieSyncManager = CookieSyncManager
						.createInstance(EmApplication.getInstance());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				mCookieSyncManager.sync();

			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			// Three overloads cover the different signatures that WebView versions call for a file
			// input. Each one keeps the callback and opens a chooser for any type of file.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				getActivity().startActivityForResult(
						Intent.createChooser(i, getActivity().getResources().getString(R.string.choose_file)),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				getActivity().startActivityForResult(
						Intent.createChooser(i, getActivity().getResources().getString(R.string.choose_file)),
						FILECHOOSER_RESULTCODE);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				getActivity().startActivityForResult(
						Intent.createChooser(i, getActivity().getResources().getString(R.string.choose_file)),
						FILECHOOSER_RESULTCODE);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				Log.d(TAG, "load page progress : " + newProgress);
				if (newProgress < 100) {
					ViewGroup.LayoutParams mLayoutParams = mProgressImageView.getLayoutParams();
					mLayoutParams.width = EmPlatFormFunction.getWidthPixs() * newProgress / 100;
					mProgressImageView.setLayoutParams(mLayoutParams);
					mProgressImageView.setVisibility(View.VISIBLE);
				} else {
					mProgressImageView.setVisibility(View.GONE);
					hideLoadingView();
				}
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				Log.d(TAG, "receive title : " + title);
				if (!TextUtils.isEmpty(title)
						&& (title.toLowerCase().contains("webpage not available") || title.toLowerCase().contains(
								"\u627e\u4e0d\u5230\u7f51\u9875")) || title.toLowerCase().contains("\u7f51\u9875\u65e0\u6cd5\u6253\u5f00")) {
					showLoadFailedView();
				}
			}
		});
		mLoadView.setOnTouchListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage)
				return;
			Uri result = data == null || resultCode != Activity.RESULT_OK ? null
					: data.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	/**
	 * Chooses how the first page is loaded. fromType 1, or the two named app types, ask
	 * EmNetManager for an app session. An app with uac flag "1" asks for a session login, and
	 * CONF_DETAIL loads a stored URL. Any other non-null apptype loads nothing here, and with
	 * neither apptype nor session set the app's own URL is loaded. Session replies arrive in
	 * EmSessionResultImpl.
	 */
	private void initData() {
		if (mCompanyApp.getAppuacFlag() != null
				&& mCompanyApp.getAppuacFlag().equals("1")) {
			needsession = "need";
		}

		url = mCompanyApp.getUrl();
		appIdString = mCompanyApp.getAppId();
		// Only the basemail app sends the stored user name with its session request; other apps
		// send null.
		String basemaiName = null;
		if (!TextUtils.isEmpty(appIdString) && !TextUtils.isEmpty(EmMainActivity.basemailAppId)
				&& appIdString.equals(EmMainActivity.basemailAppId)) {
			basemaiName = db.getUserSettings("name", "");
		}
		String userType = db.getUserSettings("userType",
				EmApplication.getInstance().getUserId_2(), "");

		// For userType "2", asks EmNetManager for company data when any of the three static URLs
		// is still empty.
		if (userType.equals("2")) {
			if (TextUtils.isEmpty(EmMainActivity.url_pcloud_balance)
					|| TextUtils.isEmpty(EmMainActivity.basemailUrl)
					|| TextUtils.isEmpty(EmMainActivity.url_95040_detail)) {

				try {
					EmNetManager.getInstance().getCompanyName();
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}

			}
		}

		try {

			if (fromType == 1) {
				EmNetManager.getInstance().getAppType(appIdString, "wm",
						new EmSessionResultImpl());
			} else if (apptype != null && apptype.equals("PCLOUD_BALANCE")) {
				EmNetManager.getInstance().getAppType(appIdString, apptype,
						new EmSessionResultImpl());
			} else if (apptype != null && apptype.equals("95040-DETAIL")) {
				EmNetManager.getInstance().getAppType(appIdString, apptype,
						new EmSessionResultImpl());
			} else if (needsession != null && needsession.equals("need")) {
				EmNetManager.getInstance().getAppSessionLoginName(appIdString,
						basemaiName, new EmSessionResultImpl(), url);

			} else if (apptype != null && apptype.equals("CONF_DETAIL")) {
				if (TextUtils.isEmpty(EmMainActivity.url_conf_detail)) {
					reLoadUrlData();
				}
				mWebView.loadUrl(EmMainActivity.url_conf_detail);
			} else if (!(apptype == null && needsession == null)) {

			} else {
				if (!TextUtils.isEmpty(url) && !url.contains("emtype=android")) {
					if (!TextUtils.isEmpty(url) && !url.contains("?")) {
						url += "?emtype=android";
					} else {
						url += "&emtype=android";
					}
				}

				mWebView.loadUrl(url);
			}

			// The overlay and timeout start after the load call in every branch, including the
			// session branches whose page arrives later through uiHandler.
			if (NetworkChecker.isNetworkConnected(getActivity())) {
				startTimer();
				showStartLoadingView();
			} else {
				Toast.makeText(getActivity(), R.string.net_connection_error_title, 2000).show();
				showLoadFailedView();
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arms a single 30-second timeout, cancelling any earlier one first, so only the latest load
	 * can time out. When it fires, the task posts the failure view to the UI thread and cancels
	 * its own timer.
	 */
	private void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				Log.e(TAG, "page load timeout");
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						ViewGroup.LayoutParams lps = mProgressImageView.getLayoutParams();
						lps.width = 0;
						mProgressImageView.setLayoutParams(lps);
						showLoadFailedView();
					}
				});
				timer.cancel();
				timer.purge();

			}
		};
		mTimer = timer;
		mTimer.schedule(task, 30 * 1000);
	}

	/**
	 * Posted through uiHandler, so the timer, binder and download threads can call it. Clearing
	 * isLoading is what enables the tap-to-retry in onTouch.
	 */
	private void showLoadFailedView() {

		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				isLoading = false;
				mWebView.setVisibility(View.GONE);
				mLoadView.setVisibility(View.VISIBLE);
				mLoadImageView.setImageResource(R.drawable.icon_failed_tag);
				mLoadTextView.setText(R.string.web_loading_failed);
				mLoadProgressBar.setVisibility(View.GONE);

			}
		});
	}

	/**
	 * Touches views directly, so callers must already be on the UI thread.
	 */
	private void showStartLoadingView() {
		isLoading = true;
		if (mLoadView.getVisibility() != View.VISIBLE) {
			mLoadView.setVisibility(View.VISIBLE);
		}
		if (mWebView.getVisibility() != View.GONE) {
			mWebView.setVisibility(View.GONE);
		}
		mLoadImageView.setImageResource(R.drawable.icon_load_bg);
		mLoadTextView.setText(R.string.web_loading);
		mLoadProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideLoadingView() {
		isLoading = false;
		mWebView.setVisibility(View.VISIBLE);
		mLoadView.setVisibility(View.GONE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.load_view:
			if (event.getAction() == MotionEvent.ACTION_DOWN && !isLoading) {
				if (NetworkChecker.isNetworkConnected(getActivity())) {
					if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
							.ordinal()) {
						showStartLoadingView();
						refreshWeb();
					} else {
						EmMainActivity.PromptToReLogin(getActivity());
					}
				} else {
					Toast.makeText(getActivity(), R.string.net_connection_error_title, 2000).show();
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Repeats the load for the current configuration after restarting the timeout. Session apps
	 * request a new session, and apps without apptype reload the page. The two named app types
	 * request their app session again. For any other apptype only the timer is restarted.
	 */
	private void refreshWeb() {
		try {
			startTimer();
			if (needsession != null && needsession.equals("need")) {
				String baseMailName = null;
				if (!TextUtils.isEmpty(appIdString) && !TextUtils.isEmpty(EmMainActivity.basemailAppId)
						&& appIdString.equals(EmMainActivity.basemailAppId)) {
					baseMailName = db.getUserSettings("name", "");
				}
				EmNetManager.getInstance().getAppSessionLoginName(appIdString,
						baseMailName, new EmSessionResultImpl(), url);
			} else if (apptype == null) {
				mWebView.reload();
			} else if (apptype != null && apptype.equals("PCLOUD_BALANCE")) {
				EmNetManager.getInstance().getAppType(appIdString, apptype,
						new EmSessionResultImpl());
			} else if (apptype != null && apptype.equals("95040-DETAIL")) {
				EmNetManager.getInstance().getAppType(appIdString, apptype,
						new EmSessionResultImpl());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives session results from EmNetManager and reaches the UI only through uiHandler or
	 * showLoadFailedView. An error that comes with a page URL still loads that page, and an error
	 * alone shows the failure view.
	 */
	class EmSessionResultImpl extends EmSessionInterface.Stub {

		@Override
		public void HandleSessionResult(String name, String pwd,
				String pageUrl, String error,
				String sessionKey, String bindId) {
			String url = null;
			if (error != null && pageUrl != null) {
				Message msg = new Message();
				msg.what = SHOWWEB;
				Bundle b = new Bundle();
				b.putString("url", pageUrl);
				msg.setData(b);
				uiHandler.sendMessage(msg);
			} else if (error != null) {
				showLoadFailedView();
			} else {

				String emName = EmApplication.getInstance().getUserId_2().split("@")[0];
				emName = emName.replace('#', '@');
				currentAppUserNameString = name;
				if (fromType == 1) {
					if (!TextUtils.isEmpty(EmMainActivity.basemailUrl) && !EmMainActivity.basemailUrl.contains("?")) {
						EmMainActivity.basemailUrl += "?";
					}
					url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
							EmMainActivity.basemailUrl, name, sessionKey, bindId);
				} else if (apptype != null && apptype.equals("PCLOUD_BALANCE")) {

					if (TextUtils.isEmpty(EmMainActivity.url_pcloud_balance)) {
						reLoadUrlData();
					}
					if (EmMainActivity.url_pcloud_balance != null) {

						if (!TextUtils.isEmpty(EmMainActivity.url_pcloud_balance)
								&& !EmMainActivity.url_pcloud_balance.contains("?")) {
							url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
									EmMainActivity.url_pcloud_balance + "?", name, sessionKey,
									bindId);
						} else {
							url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
									EmMainActivity.url_pcloud_balance, name, sessionKey,
									bindId);
						}
					}
				} else if (apptype != null && apptype.equals("95040-DETAIL")) {
					url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
							EmMainActivity.url_95040_detail, name, sessionKey, bindId);
				} else if (needsession != null && needsession.equals("need")) {
					if (!TextUtils.isEmpty(EmWorkFragment.this.url) && !EmWorkFragment.this.url.contains("?")) {
						url = String.format("%ssessionkey=%s&user=%s&bindid=%s",
								EmWorkFragment.this.url + "?", sessionKey, name,
								bindId);
					} else {
						url = String.format("%s&sessionkey=%s&user=%s&bindid=%s",
								EmWorkFragment.this.url, sessionKey, name,
								bindId);
					}
				}

				if (!TextUtils.isEmpty(url) && !url.startsWith("http")) {
					url = "http://" + url;
				}

				if (!TextUtils.isEmpty(url) && !url.contains("emtype=android")) {
					if (!TextUtils.isEmpty(url) && !url.contains("?")) {
						url += "?emtype=android";
					} else {
						url += "&emtype=android";
					}
				}

				if (url != null) {
					String appVersion = DeviceUtil.getAppVersion(getActivity());
					// The version is always appended with "&", which is safe because the emtype
					// step above has already given the URL a query.
					String appVersionUrl = url + "&version=" + appVersion;
					Message msg = new Message();
					msg.what = SHOWWEB;
					Bundle b = new Bundle();
					b.putString("url", appVersionUrl);
					msg.setData(b);
					uiHandler.sendMessage(msg);
				} else {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "url error", 2000).show();
						}
					});
				}
			}
		}

	}

	@Override
	public void onDownloadStart(final String url, String userArent, String contentDisposition, String mimetype,
			long contentLength) {
		// User click special url ,Download File
		final DownLoadThread downLoadThread = new DownLoadThread(url);
		Thread thread = new Thread(downLoadThread);

		if (m_pDialog == null || !m_pDialog.isShowing()) {
			m_pDialog = new ProgressDialog(getActivity());
			m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_pDialog.setMessage(EmApplication.mContext.getResources().getString(R.string.loading_please));
			m_pDialog.setIndeterminate(false);
			m_pDialog.setCancelable(true);
			m_pDialog.setProgress(0);
			m_pDialog.setButton(EmApplication.mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downLoadThread.cancle();
					dialog.cancel();
				}
			});
			m_pDialog.show();

		}
		thread.start();
	}

	class DownLoadThread implements Runnable {

		String url = null;

		// the site of the page shown: only it gets the session cookie
		String pageHost = Uri.parse(String.valueOf(mWebView.getUrl())).getHost();

		boolean isCancle = false;

		public DownLoadThread(String url) {
			this.url = url;
		}

		public void cancle() {
			isCancle = true;
		}

		@Override
		public void run() {
			String name = db.getUserSettings("name", "");
			String userInfoString = db.getUserSettings("userType", EmApplication.getInstance()
					.getUserId_2(), "");
			if (userInfoString.equals("1")
					&& !TextUtils.isEmpty(currentAppUserNameString)) {
				name = currentAppUserNameString;
			}

			// The cookie store is opened per user name. The stored pair is sent as the cookie name
			// and value, and "android"/"android" is used when nothing is stored.
			EmWebViewDbAdapter.createIntance(getActivity(), name);
			String[] values = EmWebViewDbAdapter.getInstance().getCookie();
			String jid = "";
			String ptype = "";
			if (values != null) {
				jid = values[0];
				ptype = values[1];
			} else {
				jid = "android";
				ptype = "android";
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			// The cookie is attached only when the download's host equals the page host captured
			// at construction.
			if (!TextUtils.isEmpty(jid) && TextUtils.equals(Uri.parse(url).getHost(), pageHost)) {
				StringBuilder cookieName = new StringBuilder();
				cookieName.append(jid);
				cookieName.append("=");
				cookieName.append(ptype);
				cookieName.append(";");
				httpget.setHeader("Cookie", cookieName.toString());
			}
			try {
				HttpResponse response = httpClient.execute(httpget);
				int res = response.getStatusLine().getStatusCode();
				String attachName = null;

				if (HttpStatus.SC_OK == res) {
					Header[] disphs = response.getHeaders("Content-Disposition");

					// Each header overwrites attachName, so the last Content-Disposition header
					// decides the name. Non-200 responses leave it null, and that ends in the
					// empty-name toast below.
					for (Header disposition : disphs) {
						int filenameIndex = 0;
						String filename = disposition.getValue();
						if ((filenameIndex = disposition
								.getValue()
								.indexOf("B?")) > 0) {
							// Takes the text between "B?" and the final two characters and
							// Base64-decodes it as UTF-8. For "...B?<data>?=", the slice is
							// "<data>". If decoding throws, the raw slice is kept.
							attachName = disposition.getValue().substring(filenameIndex + 2,
									disposition.getValue().length() - 2);
							try {

								attachName = new String(Base64.decode(attachName, Base64.DEFAULT), "UTF-8");
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if ((filenameIndex = disposition
								.getValue()
								.indexOf("utf-8")) > 0) {
							// Everything after "filename=" is URL-decoded. For example,
							// "attachment; filename=\"a%20b.txt\"" gives "\"a%20b.txt\"" and then
							// "\"a b.txt\"". The quotes are removed further down.
							filenameIndex = disposition.getValue().indexOf("filename=");
							attachName = disposition.getValue().substring(filenameIndex + 9,
									disposition.getValue().length());

							try {

								attachName = java.net.URLDecoder.decode(attachName, "utf-8");
							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();
							}
						} else {
							filenameIndex = disposition.getValue().indexOf("filename=");
							attachName = filename.substring(
									filenameIndex + 9, disposition.getValue().length());
							try {

								attachName = java.net.URLDecoder.decode(attachName, "utf-8");
							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();
							}
						}
					}

				}
				if (TextUtils.isEmpty(attachName)) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (m_pDialog != null && m_pDialog.isShowing()) {
								m_pDialog.dismiss();
								ToastUtil.getInstance(getActivity()).makeText(R.string.file_name_empty);
							}
						}
					});
					return;
				}
				// Strips one surrounding pair of quotes: "\"a.txt\"" loses its first quote and
				// becomes "a.txt\"". Then the only quote left is at index 5, which equals
				// length-1, so the result is "a.txt".
				if (attachName.indexOf('"') == 0) {
					attachName = attachName
							.substring(1, attachName.length());
				}
				if (attachName.indexOf('"') == attachName
						.length() - 1) {
					attachName = attachName.substring(0, attachName.length() - 1);
				}
				File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + "/263EM");
				// Refuses names that resolve outside the download folder, such as "../x", and
				// shows the same toast as an empty name.
				if (!isInsideDir(downloadDir, attachName)) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (m_pDialog != null && m_pDialog.isShowing()) {
								m_pDialog.dismiss();
								ToastUtil.getInstance(getActivity()).makeText(R.string.file_name_empty);
							}
						}
					});
					return;
				}

				final File file = new File(downloadDir, attachName);
				// An older file with the same name is removed, so the new download replaces it.
				if (file.exists()) {
					file.delete();
				}
				// Checking the cancel flag before and after the copy means a cancel sends no
				// success message. A cancel during the copy leaves whatever bytes were already
				// written.
				if (isCancle == false) {
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					writeToSDCard(attachName, is, entity.getContentLength());
					is.close();
				}
				if (isCancle == false) {
					Bundle bl = new Bundle();
					bl.putString("filename", attachName);
					Message msg = new Message();
					msg.setData(bl);
					msg.what = DOWNLOADATTACHSUCCESS;
					uiHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (m_pDialog != null && m_pDialog.isShowing()) {
							m_pDialog.dismiss();
							ToastUtil.getInstance(getActivity()).makeText(R.string.net_connection_error_title);
						}
					}
				});
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		/**
		 * Compares canonical paths, which resolves ".." and symbolic links. The separator appended
		 * to the base keeps a sibling such as "D2/x" from matching the folder "D".
		 */
		private boolean isInsideDir(File dir, String fileName) {
			try {
				String base = dir.getCanonicalPath() + File.separator;
				return new File(dir, fileName).getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Writes only when external storage is mounted, and creates only the last folder level.
		 * The copy uses 2048-byte reads and can be stopped by cancle between reads.
		 */
		public void writeToSDCard(String fileName, InputStream inputStream, long length) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String path = Environment.getExternalStorageDirectory().getPath();
				path += "/263EM";
				File dir = new File(path.trim());
				if (!dir.exists()) {
					dir.mkdir();
				}
				File destFile = new File(dir, fileName);

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(destFile);
					int len = 0;
					byte[] buffer = new byte[2048];
					float rece = 0;
					while (isCancle == false && (len = inputStream.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						rece += len;
						Bundle bl = new Bundle();
						// Reports progress against the declared length; for example, 1024 of 4096
						// bytes gives 25. A final 100 is sent after an uncancelled copy finishes.
						int temp = (int) (100f * rece / length);
						bl.putInt("progress", temp);
						Message msg = new Message();
						msg.setData(bl);
						msg.what = DOWNLOADATTACHPROGRESS;
						uiHandler.sendMessage(msg);
					}
					fos.flush();
					fos.close();
					if (isCancle == false) {
						Bundle bl = new Bundle();
						bl.putInt("progress", 100);
						Message msg = new Message();
						msg.setData(bl);
						msg.what = DOWNLOADATTACHPROGRESS;
						uiHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ignored) {
						}
					}
					// Wrapped so that run's catch-all reports the failure after the stream is
					// closed.
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Reads the organization data from the chat database and writes a copy through saveData. It
	 * returns "" without writing when the database has none.
	 */
	private String getOrgData() {
		String orgData = "";
		orgData = EmChatHistoryDbAdapter.getInstance().getOrgData();
		if (TextUtils.isEmpty(orgData)) {
			Log.e(TAG, "no org data find");
			return "";
		}
		saveData(orgData);
		return orgData;
	}

	/**
	 * Creates the fixed-path file if needed and overwrites it with the data in the platform's
	 * default charset. Any I/O error is logged and the write is skipped.
	 */
	private void saveData(String data) {
		String path = "/mnt/sdcard/orgData.txt";
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			fos.write(data.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the jsObj bridge. WebView calls these methods on its own background thread, so any
	 * method that touches views posts to uiHandler.
	 */
	private Object getHtmlObject() {
		Object insertObj = new Object() {
			@JavascriptInterface
			public String getOrgData() {
				String orgData = EmChatHistoryDbAdapter.getInstance().getOrgData();
				if (TextUtils.isEmpty(orgData)) {
					Log.e(TAG, "no org data find");
					orgData = "";
				}
				return orgData;
			}

			@JavascriptInterface
			public void clearAPPMsg(final String id) {
				Log.d(TAG, "clear work app msg , id : " + id);
				uiHandler.post(new Runnable() {
					public void run() {
						if (getActivity() != null && EmWorkActivity.class.isInstance(getActivity())) {
							((EmWorkActivity) getActivity()).clearAppMsg(id);
						}
					}
				});
			}

			@JavascriptInterface
			public String getAppId() {
				Log.d(TAG, "get appID  : " + mCompanyApp.getAppId());
				return mCompanyApp.getAppId();
			}

			@JavascriptInterface
			public void reload(String appId) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (NetworkChecker.isNetworkConnected(getActivity())) {
							if (EmApplication.instance
									.getOnlineState() != IndividualSetting.IndividualState.OFFLINE
									.ordinal()) {
								mWebView.removeAllViews();
								showStartLoadingView();
								refreshWeb();
							} else {
								EmMainActivity.PromptToReLogin(getActivity());
							}
						} else {
							Toast.makeText(getActivity(), R.string.net_connection_error_title, 2000).show();
						}
					}
				});

			}

			@JavascriptInterface
			public String getTestData() {
				JSONArray array = new JSONArray();
				for (int i = 0; i < 20000; i++) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("userId", "userId" + i);
					jsonObj.put("name", "name" + i);
					jsonObj.put("pinyin", "pinyin" + i);
					jsonObj.put("mobile", "mobile" + i);
					array.add(jsonObj);
				}
				String jsonString = array.toJSONString();
				Log.d(TAG, jsonString);
				return jsonString;
			}
		};
		return insertObj;
	}

	public CompanyApp getmCompanyApp() {
		return mCompanyApp;
	}

	/**
	 * Must be called before createView; initData dereferences this app without a null check.
	 */
	public void setmCompanyApp(CompanyApp mCompanyApp) {
		this.mCompanyApp = mCompanyApp;
	}

}
