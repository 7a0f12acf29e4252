/*
 * Shows a web page or web app inside a WebView with its own back, forward and refresh controls. It
 * handles downloads itself, saving them under external storage, and then asks the system to open
 * the file. onCreate reads the launch extras and either loads a plain URL or asks EmNetManager for
 * a session. The session answer comes back through EmSessionResultImpl, which builds the final URL
 * and posts it to uiHandler. A 30-second timer, the WebView callbacks and the three show/hide view
 * helpers share isLoading and the loading overlay. Pages can reach a small JavaScript bridge named
 * jsObj, and file uploads go through a system chooser whose result returns in onActivityResult.
 */
package com.em.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.aidl.EmCompanyNameAIDL;
import com.em.mobile.bean.VideoConferenceRoomInfo;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmSessionInterface;
import android.util.Base64;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.FileUtils;
import com.em.mobile.util.NetworkChecker;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 自己写的浏览器控件，为了支持web端监听下载事件
 */
public class EmSelfBrowserActivity extends EmActivity implements DownloadListener, View.OnClickListener, View.OnTouchListener
{

    /**
     * Views of the loading overlay. They are looked up near the end of onCreate, and the helper
     * methods switch them between the "loading" and "failed" looks.
     */
    private ProgressBar mLoadProgressBar;
    private View mLoadView;
    private ImageView mProgressImageView;
    private ImageView mLoadImageView;
    private TextView mLoadTextView;
    /** 是否加载中 */
    private boolean isLoading = true;

    /**
     * The single WebView for this screen. clean() destroys it, so nothing may touch it after
     * clean() runs.
     */
    private WebView mWebView;
    /**
     * Progress dialog for the current download. onDownloadStart creates it, and it is updated and
     * dismissed from uiHandler. The cancel button sets it to null, so every later use checks it
     * for null first.
     */
    ProgressDialog m_pDialog;
    /**
     * Page-load timeout timer. startTimer replaces it, and onPageFinished cancels it, so only the
     * newest load can trip it.
     */
    private Timer mTimer;

    /**
     * App id from the "appId" extra. It is passed to every EmNetManager session call and to the
     * work-app check.
     */
    private String appIdString = null;

    private String mTag = "EmSelfBrowserActivity";

    /**
     * Launch extras copied in onCreate. url may later get a scheme or an emtype parameter added
     * before it is loaded.
     */
    String url = null;
    String apptype = null;
    String needsession = null;
    String title = null;
    private String showTypeString;
    /**
     * A value of 1 takes the first branch in onCreate and in HandleSessionResult. There it
     * requests app type "wm" and builds the URL from EmMainActivity.basemailUrl, ahead of any
     * apptype check.
     */
    int fromType = 0;
    /**
     * what-codes for uiHandler: load a URL, open a finished download, and update download
     * progress.
     */
    protected final int SHOWWEB = 0x100;
    protected final int DOWNLOADATTACHSUCCESS = 0x101;
    protected final int DOWNLOADATTACHPROGRESS = 0x102;
    /**
     * 更新ui的handler
     */
    private Handler uiHandler = new Handler()
    {

        // Runs on the thread that built the handler, which is the UI thread during activity
        // construction. That lets session callbacks and download threads hand UI work over by
        // sending these messages.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case SHOWWEB:
            {
                // The URL comes in the "url" bundle key, set either by HandleSessionResult or by
                // the timeout path. If clean() has already nulled the view out, the message is
                // ignored.
                String webUrl = msg.getData().getString("url");
                Log.d(TAG, "start load page : " + webUrl);

                if (mWebView != null)
                {
                    mWebView.loadUrl(webUrl);
                }

            }
                break;
            case DOWNLOADATTACHSUCCESS:
            {
                if (m_pDialog != null)
                {
                    m_pDialog.dismiss();
                }
                // Rebuilds the same directory that writeToSDCard writes to, so the file name alone
                // is enough to find the saved download.
                String downloadpath = Environment.getExternalStorageDirectory().getPath() + "/263EM";
                String filename = msg.getData().getString("filename");
                File file = new File(downloadpath, filename);
                Uri path = Uri.parse("file://" + file.getPath());
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                String type = FileUtils.getMIMEType(file);
                if (!type.equals("*/*"))
                {
                    try
                    {
                        intent.setDataAndType(path, type);
                        startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        AlertDialog dialog = new AlertDialog.Builder(EmSelfBrowserActivity.this)
                                .setTitle(
                                        EmApplication.mContext.getResources().getString(R.string.point_out))
                                .setMessage(
                                        EmApplication.mContext.getResources().getString(R.string.sorry))
                                .setCancelable(true)
                                .setPositiveButton(
                                        EmApplication.mContext.getResources().getString(R.string.affirm),
                                        null).create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }
                else
                {
                    // 文件类型不可识别
                    AlertDialog dialog = new AlertDialog.Builder(EmSelfBrowserActivity.this)
                            .setTitle(EmApplication.mContext.getResources().getString(R.string.point_out))
                            .setMessage(EmApplication.mContext.getResources().getString(R.string.sorry))
                            .setCancelable(true)
                            .setPositiveButton(
                                    EmApplication.mContext.getResources().getString(R.string.affirm), null)
                            .create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
                break;
            case DOWNLOADATTACHPROGRESS:
            {
                // Percentage 0–100 computed in writeToSDCard. It only moves the bar while the
                // dialog is showing, so progress for a cancelled dialog is dropped.
                Integer progress = msg.getData().getInt("progress");
                if (m_pDialog != null && m_pDialog.isShowing())
                {
                    m_pDialog.setProgress(progress);
                }
                break;
            }
            default:
                break;
            }
            // Passed on to Handler's default handling after every case, including unknown codes.
            super.handleMessage(msg);
        }

    };

    /**
     * Fetches company configuration over the remote service, on the calling thread, and copies its
     * balance URL into the shared static. If the call fails or returns null, the static keeps its
     * old value.
     */
    private void reLoadUrlData()
    {
        EmCompanyNameAIDL name = null;
        try
        {
            name = EmNetManager.getInstance().getCompanyName();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        if (name != null)
        {
            // Only url_pcloud_balance is refreshed here, even when this is called from the
            // CONF_DETAIL branch.
            EmMainActivity.url_pcloud_balance = name.url_pcloud_balance;
        }
    }

    /**
     * Returns false at the first permission not granted. It returns true when every permission is
     * granted, and also when the array is null or empty.
     */
    public boolean checkPermission(Context content, String[] permissions){
        boolean isSuccess = true;
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if(ContextCompat.checkSelfPermission(content, permissions[i]) != PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
            return isSuccess;
        }
        return isSuccess;
    }
    /**
     * Request code that onRequestPermissionsResult matches against. Results carrying any other
     * code are ignored.
     */
    private int Code = 100;

    /**
     * Storage read/write permissions, the set this class builds for the download directory.
     */
    private String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Stops at the first denied permission and logs it. "success" is logged only when every
        // entry was granted.
        if(requestCode == Code){
            for (int i = 0; i < permissions.length; i++) {
                if(grantResults[i] == PackageManager.PERMISSION_DENIED){
                    Log.i("test", "获取权限失败： " + permissions[i]);
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    return ;
                }
            }
            Log.i("test", "success ");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState)
    {
        // setContentView must come before the early-exit branches. The finish() paths still need a
        // valid content view during creation.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.selfbrowser);

        // Without a live EmMainActivity, the static URLs and app ids read below are not set. So
        // the user is sent to EmMobileActivity and this screen closes.
        if (EmMainActivity.instance == null)
        {
            Intent goIntent = new Intent();
            goIntent.setClass(this, EmMobileActivity.class);
            startActivity(goIntent);
            finish();
            return;
        }
        Bundle extras = getIntent().getExtras();

        if (null != extras)
        {
            apptype = extras.getString("apptype");
            needsession = extras.getString("needsession");
            url = extras.getString("url");
            title = extras.getString("title");
            fromType = extras.getInt("from", 0);
            appIdString = extras.getString("appId");
            showTypeString = extras.getString("show");
        }
        else
        {
            // There is nothing to show without launch extras, so the activity closes before any
            // view setup.
            finish();
            return;
        }

        String name = null;
        // The stored login name is sent only when this app id equals basemailAppId. For every
        // other app, name stays null in the session request.
        if (!TextUtils.isEmpty(appIdString) && !TextUtils.isEmpty(EmMainActivity.basemailAppId)
                && appIdString.equals(EmMainActivity.basemailAppId))
        {
            name = db.getUserSettings("name", "");
        }

        // For user type "2", when any of the three configured URLs is still empty, getCompanyName
        // is called on a new thread. This keeps the remote call off the UI thread. Its return
        // value is dropped here.
        if (db.getUserSettings("userType", EmApplication.getInstance().getUserId_2(), "").equals("2")
                && (TextUtils.isEmpty(EmMainActivity.url_pcloud_balance)
                        || TextUtils.isEmpty(EmMainActivity.basemailUrl)
                        || TextUtils.isEmpty(EmMainActivity.url_95040_detail)))
        {
            new Thread(new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        EmNetManager.getInstance().getCompanyName();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        Button rightbButton = (Button) this.findViewById(R.id.rightbtn);

        // The right button exists only for PCLOUD_BALANCE. onClick opens a second instance of this
        // screen with apptype "95040-DETAIL".
        if (apptype != null && apptype.equals("PCLOUD_BALANCE"))
        {
            rightbButton.setVisibility(View.VISIBLE);
            rightbButton.setOnClickListener(this);
        }
        else
        {
            rightbButton.setVisibility(View.GONE);
        }

        TextView headName = (TextView) findViewById(R.id.title);

        // When apptype is set but matches none of the three known values, the layout's default
        // title text stays.
        if (apptype != null && apptype.equals("PCLOUD_BALANCE"))
        {
            headName.setText(R.string.account_enquired);
        }
        else if (apptype != null && apptype.equals("95040-DETAIL"))
        {
            headName.setText(R.string.xiangdanchaxun);
        }
        else if (apptype != null && apptype.equals("CONF_DETAIL"))
        {
            headName.setText(R.string.xiangdanchaxun);
        }
        else if (apptype == null)
        {
            if (title != null)
            {
                headName.setText(title);
            }
        }

        View backImageView = findViewById(R.id.btnback);
        backImageView.setOnClickListener(this);

        // Back and forward start disabled. onPageFinished enables them from the WebView's history
        // after each load.
        ImageButton backImageButton = (ImageButton) findViewById(R.id.backbtn);
        backImageButton.setOnClickListener(this);
        backImageButton.setOnTouchListener(this);
        backImageButton.setEnabled(false);
        backImageButton.setBackgroundResource(R.drawable.btn_browser_back_disable);

        ImageButton forwardImageButton = (ImageButton) findViewById(R.id.forwardbtn);
        forwardImageButton.setOnClickListener(this);
        forwardImageButton.setOnTouchListener(this);
        forwardImageButton.setEnabled(false);
        forwardImageButton.setBackgroundResource(R.drawable.btn_browser_forward_disable);

        // Refresh stays enabled at all times. Its handler covers both an empty WebView and a
        // loaded one.
        ImageButton refreshImageButton = (ImageButton) findViewById(R.id.refreshbtn);
        refreshImageButton.setOnClickListener(this);
        refreshImageButton.setOnTouchListener(this);
        refreshImageButton.setEnabled(true);

        mWebView = (WebView) findViewById(R.id.selfmail);
        mWebView.setDownloadListener(this);

        WebSettings websettings = mWebView.getSettings();
        // JavaScript is required by the jsObj bridge added below and by the session-based pages.
        websettings.setJavaScriptEnabled(true);
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setSupportZoom(true);
        // Wide viewport plus overview mode fits desktop-width pages to the screen.
        // setTextZoom(100) pins the font scale so the system text size does not resize the page.
        websettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        websettings.setBuiltInZoomControls(true);
        websettings.setDisplayZoomControls(false);
        websettings.setTextZoom(100);
        mWebView.getSettings().setDomStorageEnabled(true);
        // The app cache is limited to 8 MB (8 * 1024 * 1024 bytes) and stored in the app's private
        // cache directory, set two lines below.
        mWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		// Exposes the object from getHtmlObject to page scripts as window.jsObj. Its methods are
		// the only native calls a page can make.
		mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // 别的网站的页面交给系统浏览器打开，它们调用不到jsObj
                if (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(String.valueOf(view.getUrl())).getHost()))
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

            // Any load error shows the failure overlay. The user then taps it to retry through
            // onTouch.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "loading page break down , error code : " + errorCode);
                showLoadFailedView();
            }

            // Certificate errors are never bypassed. The request is cancelled and the failure
            // overlay is shown.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                Log.e(TAG, "load page ssl error");
                handler.cancel();
                showLoadFailedView();
            }

            // Each new navigation resets the overlay to "loading" and shrinks the progress strip
            // to zero width before onProgressChanged grows it.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                Log.d(TAG, "load page started : " + url);
                showStartLoadingView();

                ViewGroup.LayoutParams lp = mProgressImageView.getLayoutParams();
                lp.width = 0;
                mProgressImageView.setLayoutParams(lp);
            }

            // A finished page cancels the timeout timer so that startTimer's task cannot later
            // mark this page as failed.
            @Override
            public void onPageFinished(final WebView view, String url)
            {
                Log.d(TAG, "load page finished ： " + url);

                if (mTimer != null)
                {
                    mTimer.cancel();
                    mTimer.purge();
                }

                // Turns cookies on and syncs them. DownLoadThread copies this cookie jar into its
                // own HTTP request, so the download shares the page's login.
                CookieSyncManager.createInstance(EmSelfBrowserActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                CookieSyncManager.getInstance().sync();

                // The back and forward buttons are re-synced with the WebView history after every
                // finished page. Their drawables switch between the "up" and "disable" looks.
                if (view.canGoBack())
                {
                    ImageButton backImageButton = (ImageButton) findViewById(R.id.backbtn);

                    backImageButton.setEnabled(true);
                    backImageButton.setBackgroundResource(R.drawable.btn_browser_back_up);
                }
                else
                {
                    ImageButton backImageButton = (ImageButton) findViewById(R.id.backbtn);

                    backImageButton.setEnabled(false);
                    backImageButton.setBackgroundResource(R.drawable.btn_browser_back_disable);
                }

                if (view.canGoForward())
                {
                    ImageButton forwardImageButton = (ImageButton) findViewById(R.id.forwardbtn);

                    forwardImageButton.setEnabled(true);
                    forwardImageButton.setBackgroundResource(R.drawable.btn_browser_forward_up);
                }
                else
                {
                    ImageButton forwardImageButton = (ImageButton) findViewById(R.id.forwardbtn);

                    forwardImageButton.setEnabled(false);
                    forwardImageButton.setBackgroundResource(R.drawable.btn_browser_forward_disable);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            // Newer WebView path. The callback is stored, and onActivityResult completes it with
            // the chosen URIs. Returning true tells the WebView the chooser was handled.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
            {
                mUploadMessageAboveL = filePathCallback;
                openFileChooserActivity();
                return true;
            }

            // Older WebView file chooser callbacks
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType)
            {
                mUploadMessage = valueCallback;
                openFileChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback)
            {
                mUploadMessage = valueCallback;
                openFileChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture)
            {
                mUploadMessage = valueCallback;
                openFileChooserActivity();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
                Log.d(TAG, "load page progress : " + newProgress);

                // Below 100% the strip width is the screen width scaled by progress. For example,
                // 1080 px at 40% gives 1080 * 40 / 100 = 432 px. At 100% the strip is hidden and
                // the WebView replaces the overlay.
                if (newProgress < 100)
                {
                    ViewGroup.LayoutParams lp = mProgressImageView.getLayoutParams();

                    lp.width = EmPlatFormFunction.getWidthPixs() * newProgress / 100;
                    mProgressImageView.setLayoutParams(lp);
                    mProgressImageView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mProgressImageView.setVisibility(View.GONE);
                    hideLoadingView();
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                Log.d(TAG, "receive title : " + title);

                // WebView的内置错误页面视为加载失败
                if (!TextUtils.isEmpty(title))
                {
                    // Titles of the WebView's own error pages are matched in lower case, so the
                    // failure overlay appears even when onReceivedError was not called.
                    if ((title.toLowerCase().contains("webpage not available") || title.toLowerCase().contains("找不到网页"))
                            || title.toLowerCase().contains("网页无法打开"))
                    {
                        showLoadFailedView();
                    }
                }
            }
        });

        try
        {
            Log.e(TAG, "start get sessionkey ");
            // The order of the checks decides the path. fromType 1 wins over everything, then the
            // two apptype session calls, then needsession "need", then CONF_DETAIL. Only apptype
            // and needsession both null load url directly. Any other apptype loads nothing here
            // and is left to the timeout.
            if (fromType == 1)
            {
                // The session calls answer asynchronously through
                // EmSessionResultImpl.HandleSessionResult, which builds the final URL and sends
                // SHOWWEB.
                EmNetManager.getInstance().getAppType(appIdString, "wm", new EmSessionResultImpl());
            }
            else if (apptype != null && apptype.equals("PCLOUD_BALANCE"))
            {
                EmNetManager.getInstance().getAppType(appIdString, apptype, new EmSessionResultImpl());
            }
            else if (apptype != null && apptype.equals("95040-DETAIL"))
            {
                EmNetManager.getInstance().getAppType(appIdString, apptype, new EmSessionResultImpl());
            }
            else if (needsession != null && needsession.equals("need"))
            {
                EmNetManager.getInstance().getAppSessionLoginName(appIdString, name, new EmSessionResultImpl(), url);
            }
            else if (apptype != null && apptype.equals("CONF_DETAIL"))
            {
                // 会议详单直接加载配置的地址
                if (TextUtils.isEmpty(EmMainActivity.url_conf_detail))
                {
                    // When the conference-detail URL is still empty, a synchronous refresh is
                    // attempted first. That refresh only updates url_pcloud_balance, and the
                    // static is loaded as it stands.
                    reLoadUrlData();
                }

                mWebView.loadUrl(EmMainActivity.url_conf_detail);
            }
            else if (apptype == null && needsession == null)
            {
                if ("2".equals(showTypeString))
                {
                    try
                    {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (!TextUtils.isEmpty(url) && !url.startsWith("http"))
                        {
                            url = "http://" + url;
                        }
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Tags the URL unless it already carries emtype=android. For example, "h/p"
                    // becomes "h/p?emtype=android" and "h/p?a=1" becomes "h/p?a=1&emtype=android".
                    if (!TextUtils.isEmpty(url) && !url.contains("emtype=android"))
                    {
                        if (!TextUtils.isEmpty(url) && !url.contains("?"))
                        {
                            url += "?emtype=android";
                        }
                        else
                        {
                            url += "&emtype=android";
                        }
                    }
                    mWebView.loadUrl(url);
                }

            }

            // The timeout is started after any branch that did not throw, including the ones that
            // hand off to the browser.
            startTimer();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        // These overlay views are found only here, after the WebView and its callbacks are set up.
        // The helper methods that use them run from callbacks later on.
        mProgressImageView = (ImageView) findViewById(R.id.iv_load_bar);
        mLoadTextView = (TextView) findViewById(R.id.load_txt);
        mLoadImageView = (ImageView) findViewById(R.id.load_image);
        mLoadProgressBar = (ProgressBar) findViewById(R.id.load_progressbar);
        mLoadView = findViewById(R.id.load_view);
        mLoadView.setOnTouchListener(this);

        // Apps that count as work apps hide the bottom back/forward/refresh bar, leaving only the
        // page and title bar.
        if( EmChatHistoryDbAdapter.getInstance().isWorkApp(appIdString) ){
            // 工作应用隐藏底部栏
            findViewById(R.id.browserbottom).setVisibility(View.GONE);
        }

        // With no network the failure overlay is shown at once. A later tap on it retries through
        // onTouch.
        if (NetworkChecker.isNetworkConnected(this))
        {
            showStartLoadingView();
        }
        else
        {
            Toast.makeText(this, R.string.net_connection_error_title, 2000).show();
            showLoadFailedView();
        }
    }

    /**
     * Pending upload callbacks, one per WebView API style. onActivityResult delivers to whichever
     * is set and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessageAboveL;
    /**
     * Request code for the file chooser, checked in onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Opens the system content picker for any openable file type, wrapped in a chooser with a
     * localized title. The result arrives in onActivityResult with FILECHOOSER_RESULTCODE.
     */
    private void openFileChooserActivity()
    {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(
                Intent.createChooser(i, getResources().getString(R.string.choose_file)),
                FILECHOOSER_RESULTCODE);
    }

    /**
     * Arms a one-shot 30-second timeout. If it fires, the progress strip is reset and the failure
     * view is shown on the UI thread.
     */
    private void startTimer()
    {
        TimerTask task = new TimerTask()
        {

            @Override
            public void run()
            {
                Log.e(TAG, "page load timeout");
                // The TimerTask runs on the Timer's own thread, so the view changes are posted to
                // uiHandler.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        ViewGroup.LayoutParams lp = mProgressImageView.getLayoutParams();
                        lp.width = 0;
                        mProgressImageView.setLayoutParams(lp);
                        showLoadFailedView();
                    }
                });

                // After firing, the task cancels its own Timer, since the timer has no further
                // work.
                mTimer.cancel();
                mTimer.purge();
            }
        };

        // Cancels any earlier timer first, so only one timeout is pending at a time.
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
        }

        mTimer = new Timer();
        /** 超过30秒没加载成功就视为失败 */
        mTimer.schedule(task, 30000L);
    }

    /**
     * Can be called from any thread, because the body runs through runOnUiThread. Setting
     * isLoading to false lets a tap on the overlay trigger a retry in onTouch.
     */
    private void showLoadFailedView()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run()
            {
                // The overlay stays visible while the WebView is hidden. Only its image, text and
                // spinner switch to the failed state.
                isLoading = false;

                mWebView.setVisibility(View.GONE);
                mLoadImageView.setImageResource(R.drawable.icon_failed_tag);
                mLoadTextView.setText(R.string.web_loading_failed);
                mLoadProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must run on the UI thread. Callers are WebView callbacks, onCreate and onTouch. It sets
     * isLoading to true so taps on the overlay are ignored during a load.
     */
    private void showStartLoadingView()
    {
        isLoading = true;
        if (mLoadView.getVisibility() != View.VISIBLE)
        {
            mLoadView.setVisibility(View.VISIBLE);
        }

        if (mWebView.getVisibility() != View.GONE)
        {
            mWebView.setVisibility(View.GONE);
        }
        mLoadImageView.setImageResource(R.drawable.icon_load_bg);
        mLoadTextView.setText(R.string.web_loading);
        mLoadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called when progress reaches 100. It reveals the WebView and removes the overlay.
     */
    private void hideLoadingView()
    {
        isLoading = false;
        mWebView.setVisibility(View.VISIBLE);
        mLoadView.setVisibility(View.GONE);
    }

    /**
     * Binder callback object given to EmNetManager. Its method may run on a binder thread, so
     * every UI change goes through uiHandler or runOnUiThread.
     */
    class EmSessionResultImpl extends EmSessionInterface.Stub
    {

        @Override
        public void HandleSessionResult(String fetion_no, String userkey, String targeturl,
                String errordetail, String sessionkey, String bindid)
        {
            Log.e(TAG, "HandleSessionResult " + sessionkey);
            // Three outcomes. An error with a target URL loads that target. An error alone shows
            // failure. No error builds a session URL from the parameters.
            if (errordetail != null && targeturl != null)
            {
                Message msg = new Message();
                msg.what = SHOWWEB;

                Bundle bundle = new Bundle();

                bundle.putString("url", targeturl);
                msg.setData(bundle);

                uiHandler.sendMessage(msg);
            }
            else if (errordetail != null)
            {
                showLoadFailedView();
            }
            else
            {
                String userID = EmApplication.getInstance().getUserId_2().split("@")[0].replace('#', '@');

                String mw_url = null;

                if (fromType == 1)
                {
                    if( !TextUtils.isEmpty(EmMainActivity.basemailUrl) ){
                        if( !EmMainActivity.basemailUrl.contains("?") ){
                            EmMainActivity.basemailUrl += "?";
                        }
                    }

                    mw_url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
                            EmMainActivity.basemailUrl, fetion_no, sessionkey, bindid);
                }
                else
                {
                    if (apptype != null && apptype.equals("PCLOUD_BALANCE"))
                    {
                        // The balance URL may still be empty, so it is refreshed synchronously on
                        // this callback thread before use.
                        if (TextUtils.isEmpty(EmMainActivity.url_pcloud_balance))
                        {
                            reLoadUrlData();
                        }

                        if (EmMainActivity.url_pcloud_balance != null)
                        {
                            if( !TextUtils.isEmpty(EmMainActivity.url_pcloud_balance)
                                    && !EmMainActivity.url_pcloud_balance.contains("?") ){
                                mw_url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
                                        EmMainActivity.url_pcloud_balance + "?", fetion_no, sessionkey, bindid);
                            }
                            else {
                                mw_url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
                                        EmMainActivity.url_pcloud_balance, fetion_no, sessionkey, bindid);
                            }
                        }
                    }
                    else if (apptype != null && apptype.equals("95040-DETAIL"))
                    {
                        // The detail URL is used as stored. Its parameters always start with "&".
                        mw_url = String.format("%s&user=%s&sessionkey=%s&bindid=%s",
                                EmMainActivity.url_95040_detail, fetion_no, sessionkey, bindid);
                    }
                    else if (needsession != null && needsession.equals("need"))
                    {
                        if( !TextUtils.isEmpty(url) && !url.contains("?") ){
                            mw_url = String.format("%ssessionkey=%s&user=%s&bindid=%s",
                                    url + "?",
                                    sessionkey, fetion_no, bindid);
                        }
                        else {
                            mw_url = String.format("%s&sessionkey=%s&user=%s&bindid=%s", url,
                                    sessionkey, fetion_no, bindid);
                        }
                    }
                }

                if( !TextUtils.isEmpty(mw_url) && !mw_url.startsWith("http") ){
                    mw_url = "http://" + mw_url;
                }

                // Same emtype tagging as in onCreate. Every path above leaves a "?" in the URL, so
                // this usually appends "&emtype=android".
                if( !TextUtils.isEmpty(mw_url) && !mw_url.contains("emtype=android") ){
                    if( !TextUtils.isEmpty(mw_url) && !mw_url.contains("?") ){
                        mw_url += "?emtype=android";
                    } else {
                        mw_url += "&emtype=android";
                    }
                }

                // mw_url stays null when no branch matched or the balance URL is still null. That
                // case only shows an "url error" toast.
                if (mw_url != null)
                {
                    // Show type "2" opens the finished session URL in the system browser and
                    // closes this screen on the UI thread.
                    if ("2".equals(showTypeString))
                    {
                        try
                        {
                            final String urlString = mw_url;

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run()
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(urlString));
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Otherwise the URL goes to uiHandler's SHOWWEB case, which loads it in
                        // the WebView.
                        Message msg = new Message();
                        msg.what = SHOWWEB;

                        Bundle bundle = new Bundle();
                        bundle.putString("url", mw_url);
                        msg.setData(bundle);
                        uiHandler.sendMessage(msg);
                    }
                }
                else
                {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            Toast.makeText(EmSelfBrowserActivity.this, "url error", 2000).show();
                        }
                    });
                }
            }

        }
    }

    /**
     * Reports the screen's resume and pause to the analytics agent. These calls must stay paired
     * with the matching lifecycle calls.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Swaps the button drawables on press and release. It returns false for those buttons so their
     * onClick still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (v.getId())
        {
        case R.id.forwardbtn:
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.setBackgroundResource(R.drawable.btn_browser_forward_up);
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.btn_browser_forward_down);
            }
            break;
        }
        case R.id.refreshbtn:
        {
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                v.setBackgroundResource(R.drawable.btn_browser_refresh_up);
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                v.setBackgroundResource(R.drawable.btn_browser_refresh_down);
            }
            break;
        }
        // A tap on the overlay retries only when nothing is loading, which means after a failure.
        // It then needs a network connection and a non-offline account state. Offline state asks
        // the user to log in again instead.
        case R.id.load_view:
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN && !isLoading)
            {
                if (NetworkChecker.isNetworkConnected(this))
                {
                    if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal())
                    {
                        showStartLoadingView();
                        refreshWeb();
                    }
                    else
                    {
                        EmMainActivity.PromptToReLogin(this);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.net_connection_error_title, 2000).show();
                }
            }
            // Touches on the overlay are always consumed so they do not fall through to the hidden
            // WebView.
            return true;
        }
        default:
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        // Opens a new instance of this screen for the detail view. The only extra is apptype
        // "95040-DETAIL", which onCreate reads and uses.
        case R.id.rightbtn:
        {
            Bundle bundle = new Bundle();
            String deatilString = "95040-DETAIL";

            bundle.putString("apptype", deatilString);

            Intent goToIntent = new Intent();
            goToIntent.putExtras(bundle);
            goToIntent.setClass(this, EmSelfBrowserActivity.class);
            startActivity(goToIntent);
            overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
            break;
        }
        // The title-bar back button tears down the WebView and closes, whatever page history there
        // is.
        case R.id.btnback:
        {
            clean();
            break;
        }
        case R.id.backbtn:
        {
            mWebView.goBack();
            break;
        }
        case R.id.forwardbtn:
        {
            mWebView.goForward();
            break;
        }
        case R.id.refreshbtn:
        {
            refreshWeb();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Restarts the timeout, then either repeats the session request or reloads. The session
     * request is needed when the WebView never got a URL, for example when the first session call
     * failed.
     */
    private void refreshWeb()
    {
        startTimer();

        // An empty current URL means the first load never started. The original request is
        // repeated with the same branch order as onCreate, except that fromType and CONF_DETAIL
        // are not handled here.
        if (TextUtils.isEmpty(mWebView.getUrl()))
        {
            Log.d(TAG, "page url is null");
            try
            {
                if (needsession != null && needsession.equals("need"))
                {
                    String userAccount = null;

                    // Same basemail check as in onCreate: the stored login name is only sent for
                    // that app.
                    if( !TextUtils.isEmpty(appIdString) && !TextUtils.isEmpty(EmMainActivity.basemailAppId) && appIdString.equals(EmMainActivity.basemailAppId) ){
                        userAccount = db.getUserSettings("name", "");
                    }

                    EmNetManager.getInstance().getAppSessionLoginName(appIdString, userAccount,
                            new EmSessionResultImpl(), url);
                }
                else if (apptype == null)
                {
                    mWebView.reload();
                }
                else if (apptype != null && apptype.equals("PCLOUD_BALANCE"))
                {
                    EmNetManager.getInstance().getAppType(appIdString, apptype, new EmSessionResultImpl());
                }
                else if (apptype != null && apptype.equals("95040-DETAIL"))
                {
                    EmNetManager.getInstance().getAppType(appIdString, apptype, new EmSessionResultImpl());
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d(TAG, "reload page");
            // With a page already loaded, a plain reload is enough and reuses the URL with its
            // session parameters.
            mWebView.reload();
        }
    }

	private Object getHtmlObject() {
		Object insertObj = new Object() {
			// Returns the stored organization data string to the page, or "" when none is stored,
			// so scripts never receive null.
			@JavascriptInterface
			public String getOrgData() {
				String orgData = EmChatHistoryDbAdapter.getInstance().getOrgData( );
				if( TextUtils.isEmpty( orgData ) ){
					Log.e( TAG, "no org data find" );
					orgData = "";
				}
				return orgData;
			}

			// Builds a JSON array of 20000 objects, each with userId, name, pinyin and mobile set
			// to the field name plus the index (for example "name7"). It logs the array and
			// returns it.
			@JavascriptInterface
			public String getTestData() {
				JSONArray arr = new JSONArray();
				for( int i = 0; i < 20000; ++ i ){
					JSONObject object = new JSONObject();
					object.put( "userId", "userId" + i );
					object.put( "name", "name" + i );
					object.put( "pinyin", "pinyin" + i );
					object.put( "mobile", "mobile" + i );
					arr.add( object );
				}

				String data = arr.toJSONString( );
				Log.d( TAG, data );
				return data;
			}

			// Hands the JSON string to handleVideoConferenceInfoFormJavascript and then echoes the
			// same string back to the page.
			@JavascriptInterface
			public String openVideoMeetingRoom(String tag) {
				Log.d(mTag, "dateMessage" + tag);
				handleVideoConferenceInfoFormJavascript(tag);
				return tag;
			}
		};
		return insertObj;
	}

    /**
     * The single exit path for back navigation. It unregisters from EmNetManager, destroys the
     * WebView and closes. Because mWebView is destroyed but not nulled, nothing may use the view
     * after this.
     */
    void clean()
    {
        try
        {
            EmNetManager.getInstance().removeAppInterface();
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        if (mWebView != null)
        {
            // The WebView client is removed before destroy, so late page callbacks cannot touch
            // the overlay views of a closing screen.
            mWebView.clearCache(true);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.destroy();
        }

        System.gc();
        finish();
        // The exit animation must be set right after finish() to replace the default transition.
        overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
    }

    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * The shared chat-history database adapter. It is set at construction, so it is ready before
     * onCreate reads user settings.
     */
    private EmChatHistoryDbAdapter db=EmChatHistoryDbAdapter.getInstance();

    /**
     * Time of the last back press that was not part of a double press. onKeyDown compares the next
     * press against it.
     */
    private long lastClickTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_BACK:{

                // Two presses within 300 ms exit right away. Otherwise one step of page history is
                // popped, or the screen closes when there is none. For example, presses at 1000 ms
                // and 1200 ms exit on the second press.
                long currentTime = System.currentTimeMillis();

                // 300毫秒以内点击了两次，直接返回
                if (currentTime - lastClickTime < 300) {
                    clean();
                    return true;
                }
                else {
                    lastClickTime = System.currentTimeMillis();
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        clean();
                    }
                    return true;
                }
            }
            }
        }
        // Keys other than back, and key-up events, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every download request starts a new download thread. A new progress dialog is made only when
     * none is showing, so concurrent downloads share one dialog.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength)
    {
        if (m_pDialog == null || !m_pDialog.isShowing())
        {
            m_pDialog = new ProgressDialog(this);
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_pDialog.setMessage(EmApplication.mContext.getResources().getString(
                    R.string.loading_please));
            m_pDialog.setIndeterminate(false);
            m_pDialog.setCancelable(true);
            m_pDialog.setProgress(0);
            // Cancel nulls the field. Later progress messages and the success handler then skip
            // the dialog, but the download thread keeps running.
            m_pDialog.setButton(EmApplication.mContext.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            m_pDialog.cancel();
                            m_pDialog = null;
                        }
                    });
            m_pDialog.show();
        }

        // The Content-Disposition from the WebView is passed along as a fallback for naming the
        // file.
        DownLoadThread downLoadThread = new DownLoadThread(url, contentDisposition, contentLength);
        new Thread(downLoadThread).start();
    }

    /**
     * 下载发送附件线程。
     */
    class DownLoadThread implements Runnable
    {

        /**
         * Resolved file name. It is first filled from the response headers and then from the
         * WebView's Content-Disposition.
         */
        String filename = null;
        String url;
        String contentDisposition;

        public DownLoadThread(String url, String contentDisposition, long contentLength)
        {
            this.url = url;
            this.contentDisposition = contentDisposition;
        }

        @Override
        public void run()
        {
            Log.d(TAG, "start download file");

            // A separate HTTP client is used for the download. It is shut down in the finally
            // block whether the download succeeds or fails.
            HttpClient client = new DefaultHttpClient();

            // Copies the WebView's cookies for this URL into the request, so login-protected files
            // come through the page's session.
            String cookie = CookieManager.getInstance().getCookie(url);

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Cookie", cookie);

            try
            {
                HttpResponse response = client.execute(httpGet);

                int status_code = response.getStatusLine().getStatusCode();

                // Names are read only from a 200 response. For any other status, filename stays
                // null and the empty-name path below ends the download.
                if (HttpURLConnection.HTTP_OK == status_code)
                {
                    for (Header header : response.getHeaders("Content-Disposition"))
                    {
                        // A value containing "B?" is treated as a Base64 encoded name. The text
                        // between the marker and the last two characters is decoded as UTF-8
                        // bytes, and a decode error leaves the raw substring.
                        int filenameIndex = header.getValue().indexOf("B?");
                        if (filenameIndex > 0)
                        {
                            filename = header.getValue().substring(filenameIndex + 2,
                                    header.getValue().length() - 2);
                            try
                            {
                                filename = new String(Base64.decode(filename, Base64.DEFAULT), "UTF-8");
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // Otherwise the name follows "filename=". When "utf-8" appears in the
                            // value, all text after "filename=" is taken. Without it, the quoted
                            // form is expected: attachment; filename="a.txt" gives the text from
                            // after filename=" to before the last character, which is a.txt.
                            if (header.getValue().indexOf("utf-8") > 0)
                            {
                                int filenameIndex2 = header.getValue().indexOf("filename=");
                                filename = header.getValue().substring(filenameIndex2 + 9,
                                        header.getValue().length());
                            }
                            else
                            {
                                int filenameIndex3 = header.getValue().indexOf("filename=\"");
                                filename = header.getValue().substring(filenameIndex3 + 10,
                                        header.getValue().length() - 1);
                            }

                            try
                            {
                                // Header text reaches here as ISO-8859-1 characters. Re-encoding
                                // those bytes as UTF-8 restores names that were sent as UTF-8.
                                filename = new String(filename.getBytes("ISO-8859-1"), "utf8");
                            }
                            catch (UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Falls back to the WebView's header when the response gave no usable name.
                    // For example, attachment; filename="r%20a.txt" gives "r%20a.txt" once the
                    // quotes are removed, and URL-decoding turns that into "r a.txt".
                    if (TextUtils.isEmpty(filename) && !TextUtils.isEmpty(contentDisposition)){
                        int filenameIndex = contentDisposition.indexOf("filename=");
                        if (filenameIndex > 0){
                            String temp =  contentDisposition.substring(filenameIndex + 9, contentDisposition.length());
                            filename = temp;
                            if(!TextUtils.isEmpty(temp)){
                                filename = filename.replace("\"", "");
                            }
                            try {
                                filename = URLDecoder.decode(filename,"utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Keeps only the last path segment, so any directory parts a server puts in the
                // name are dropped before the file is created.
                filename = lastPathSegment(filename);

                // With no name there is nothing to save. The dialog is dismissed with a toast, and
                // the method returns before the body is read.
                if (TextUtils.isEmpty(filename))
                {
                    // 文件名空
                    Log.e(TAG, "file name is null");

                    uiHandler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            if (m_pDialog != null && m_pDialog.isShowing())
                            {
                                m_pDialog.dismiss();
                                showToast(R.string.file_name_empty);
                            }
                        }
                    });

                    return;
                }

                File sddir = Environment.getExternalStorageDirectory();
                File file = new File(new File(sddir, "263EM"), filename);

                // An earlier file with the same name is deleted before writing a fresh copy.
                if (file.exists())
                {
                    file.delete();
                }

                HttpEntity entity = response.getEntity();

                InputStream input = entity.getContent();

                // The entity's declared length is the divisor for progress in writeToSDCard.
                long fileLength = entity.getContentLength();
                writeToSDCard(filename, input, fileLength);
                input.close();

                // The success message carries only the name. uiHandler rebuilds the full path from
                // the same directory.
                Bundle bundle = new Bundle();

                bundle.putString("filename", filename);

                Message msg = new Message();
                msg.setData(bundle);
                msg.what = DOWNLOADATTACHSUCCESS;

                uiHandler.sendMessage(msg);

            }
            catch (Exception e)
            {
                // Failures anywhere in the request, in naming or in writing end up here, including
                // the RuntimeException thrown by writeToSDCard. The dialog is dismissed with a
                // failure toast on the UI thread.
                e.printStackTrace();

                uiHandler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        if (m_pDialog != null && m_pDialog.isShowing())
                        {
                            m_pDialog.dismiss();
                            showToast(R.string.file_download_failed);
                        }
                    }
                });
            }
            finally
            {
                client.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Returns the final name after backslashes are turned into slashes. For example,
     * "..\\x\\a.txt" becomes "../x/a.txt" and then "a.txt". "." and ".." become "" so the caller
     * treats them as empty, and null stays null.
     */
    private static String lastPathSegment(String name)
    {
        if (name == null)
        {
            return null;
        }
        String base = new File(name.replace('\\', '/')).getName();
        if (".".equals(base) || "..".equals(base))
        {
            return "";
        }
        return base;
    }

    /**
     * Streams the input into a file of the given name inside the download directory and reports
     * progress. If external storage is not mounted it writes nothing and returns without throwing.
     */
    public void writeToSDCard(String fileName, InputStream input, long fileLength)
    {
        String path = null;

        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        {
            File file;
            path = Environment.getExternalStorageDirectory().getPath() + "/263EM";

            File f = new File(path.trim());
            // mkdir creates only the one directory level under the storage root.
            if (!f.exists())
            {
                f.mkdir();
            }

            file = new File(f, fileName);
            FileOutputStream fs = null;

            try
            {
                // Compares canonical paths, so a name that resolves outside the directory is
                // refused before any file is opened. For example, with the base "/s/263EM/", the
                // name "a.txt" resolves to "/s/263EM/a.txt" and passes.
                String basePath = f.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(basePath))
                {
                    Log.e(TAG, "download file path outside folder");
                    return;
                }

                fs = new FileOutputStream(file);

                // Copies in 10 KB chunks and sends a progress message after each one. For example,
                // 30 KB read of a 120 KB entity gives 30 * 100 / 120 = 25.
                byte[] buffer = new byte[10 * 1024];
                int n = 0;
                float totalRead = 0;
                while ((n = input.read(buffer)) != -1)
                {
                    fs.write(buffer, 0, n);
                    totalRead += n;

                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", (int) (totalRead * 100 / fileLength));
                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = DOWNLOADATTACHPROGRESS;

                    uiHandler.sendMessage(msg);
                }
                // A final 100% message is sent after the stream closes, so the bar ends full even
                // if the last chunk rounded down.
                fs.flush();
                fs.close();

                Bundle bundle = new Bundle();
                bundle.putInt("progress", 100);
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = DOWNLOADATTACHPROGRESS;

                uiHandler.sendMessage(msg);
            }
            catch (Exception e)
            {
                Log.e(TAG, "download file exception");
                e.printStackTrace();
                // Errors are rethrown unchecked so DownLoadThread's catch shows the failure toast
                // instead of sending the success message.
                throw new RuntimeException(e);
            }
            finally
            {
                if (fs != null)
                {
                    try
                    {
                        fs.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Handles only the chooser's request code. It delivers the result to whichever upload callback
     * is pending and clears it, so the page can open the chooser again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == FILECHOOSER_RESULTCODE)
        {
            if (null == mUploadMessage && null == mUploadMessageAboveL){
                return;
            }
            // A cancelled or empty result becomes null. The WebView needs that null answer before
            // it accepts another file request.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array-style callback takes priority. Its own method also reads multiple
            // selections from ClipData.
            if (mUploadMessageAboveL != null)
            {
                onActivityResultAboveL(requestCode, resultCode, data);
            }
            else if (mUploadMessage != null)
            {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Builds the URI array for the newer callback. Any result other than RESULT_OK, or no intent,
     * delivers null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections come in ClipData, one URI per item. When the intent also has
                // a single data URI, that one-element array replaces the list.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // The callback is answered exactly once and then cleared, even with null.
        mUploadMessageAboveL.onReceiveValue(results);
        mUploadMessageAboveL = null;
    }

    /**
     * 从js获取VideoConferenceRoomInfo数据
     * @param info
     */
	private void handleVideoConferenceInfoFormJavascript(String info) {
		// Parses the page's JSON into a VideoConferenceRoomInfo with Gson and returns it to the
		// caller in the "VIDEO_CONFERENCE_ROOM_INFO" extra with result code 11130. The screen then
		// finishes.
		Gson gson = new Gson();
		VideoConferenceRoomInfo conferenceRoomInfo = gson.fromJson(info, VideoConferenceRoomInfo.class);

		Intent intent = new Intent();
		intent.putExtra("VIDEO_CONFERENCE_ROOM_INFO", conferenceRoomInfo);
		setResult(11130, intent);
		finish();
	}
}
