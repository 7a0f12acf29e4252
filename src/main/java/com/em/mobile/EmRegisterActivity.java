/*
 * Hosts a full-screen WebView that loads the registration page given in the "url" intent extra.
 * Links on the same host stay inside the WebView. Other http(s) links are handed to an external
 * ACTION_VIEW handler, so those pages cannot reach the "jsObj" bridge. Through that bridge, page
 * script calls returnApp to close the screen, or loginApp to send a name and password back to the
 * caller as a RESULT_OK result.
 */
package com.em.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class EmRegisterActivity extends Activity {

	/** 注册界面的调用地址 */
	private String REGURL_STRING;

	private WebView mWebView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWebView();
	}
	
	@Override  
	protected void onDestroy() {  
		// onDestroy clears the cache, detaches the client and destroys the WebView before the
		// activity is torn down; it relies on showWebView having created mWebView.
		mWebView.clearCache(true);  
		mWebView.setWebViewClient(null);  
		mWebView.destroy();  
		super.onDestroy();  
	}	
	
	/** 生成WebView */
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
		// Any exception during setup is printed, and the remaining steps after the throwing line
		// are skipped.
		try
		{
			mWebView = new WebView(this);
			this.setContentView(mWebView);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// If the "url" key is missing, getString returns null and trim throws, which lands
				// in the catch below before anything loads.
				REGURL_STRING = extras.getString("url").trim();	
			}

			mWebView.requestFocus();

			mWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
				}
			});

			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// 别的网站的页面交给系统浏览器打开，它们调用不到jsObj
					if (url.startsWith("http") && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(REGURL_STRING).getHost())) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					}
					// Same-host links load in this WebView; returning true means the WebView does
					// not also handle the URL itself.
					view.loadUrl(url);
					return true;
				}


			});

			WebSettings webSettings = mWebView.getSettings();
			// 设置与Js交互的权限
			webSettings.setJavaScriptEnabled(true);

			webSettings.setDefaultTextEncodingName("utf-8");

			// 设置DOM Storage 可用
			webSettings.setDomStorageEnabled(true);

			// 设置应用程序缓存支持
			String dir = this.getApplicationContext().getCacheDir().getAbsolutePath();	
			webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
			webSettings.setAppCachePath(dir);
			webSettings.setAllowFileAccess(true);
			webSettings.setAppCacheEnabled(true);
			mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");
			
			// CookieSyncManager must be created before getInstance is used; cookies are accepted
			// and synced before the first load.
			CookieSyncManager.createInstance(this);  
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true); 
			CookieSyncManager.getInstance().sync();

			
			mWebView.loadUrl(REGURL_STRING);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * 提供给JavaScript调用的接口对象
	 */
	private Object getHtmlObject()
	{
		// An anonymous object whose public methods become callable from page script under the name
		// "jsObj".
		Object insert = new Object()
		{
			/** 关闭当前web浏览界面 */
			@SuppressWarnings("unused")
			public void returnApp()
			{
				EmRegisterActivity.this.finish();
			}
			
			/** 自动注册与登录 */
			@SuppressWarnings("unused")
			public void loginApp(String name, String pwd)
			{
				registered(name, pwd);
			}
		};
		return insert;
	}
	
	/** 将用户名和密码返回给调用界面 */
	private void registered(String name, String pwd) 
	{
		Intent mIntent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putString("userName", name);
		mBundle.putString("passWord", pwd);
		mIntent.putExtras(mBundle);
		/** 调用setResult方法表示我将Intent对象返回給之前的那个Activity, 这样就可以在onActivityResult方法中得到Intent对象。 */
		setResult(RESULT_OK, mIntent);
		finish();// 结束注册
	}
}
