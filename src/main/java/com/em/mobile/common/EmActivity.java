/*
 * Base Activity that adds shared resume handling, soft keyboard helpers and toasts that any thread
 * can call. On each resume it registers itself as EmMainActivity's current activity and clears
 * notifications through EmNetManager. When that manager has no instance, it starts EmLocalService
 * again. The keyboard helpers use the window's softInputMode as a flag: showSoftKeyBoard sets it
 * to 5 and hideSoftKeyBoard resets it to 0.
 */
package com.em.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.em.mobile.EmMainActivity;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class EmActivity extends Activity {
	/**
	 * Holds the concrete subclass name, not EmActivity, because getClass runs on the actual
	 * instance.
	 */
	protected final String TAG = getClass().getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		EmMainActivity.currentactivity = this;
		
		// A RemoteException from clearing notifications is only printed, so resume still reaches
		// the service check.
		try {
			if (EmNetManager.getInstance() != null)
			{	
				EmNetManager.getInstance().clearnotify();
			}	
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		//如果切换到其他activity过程中，service被系统回收了，进入到最上层的activity，启动service，并通知EmMainActivity关闭对话框。
		if(EmNetManager.getInstance()==null)
		{
			if(EmApplication.instance!=null)
			{
				if(EmMainActivity.instance!=null)
				{
					EmMainActivity.instance.HandleServiceClosed();
				}
				Intent serviceintent = new Intent(EmApplication.instance, EmLocalService.class);
	            EmApplication.instance.getApplicationContext().startService(serviceintent);
			}
		}
	}
	
	/**
	 * A null view falls back to the decor view's window token. Resetting softInputMode to 0 lets
	 * the next showSoftKeyBoard call toggle again; any exception is swallowed.
	 */
	protected void hideSoftKeyBoard(View v)
	{
		try{
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (v==null) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}			
			this.getWindow().getAttributes().softInputMode = 0;
		} catch (Exception e) {
			
		}
	}
	
	protected void showSoftKeyBoard()
	{
		try{
			// Skips the call when the mode already reads 5, because toggleSoftInput flips
			// visibility and a second call would hide the keyboard.
			if(this.getWindow().getAttributes().softInputMode!=5)
			{
				((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
				this.getWindow().getAttributes().softInputMode = 5;		
			}
		} catch (Exception e) {
			
		}		
	}
	
	/**
	 * Toggles at once without reading or updating softInputMode, so it bypasses the 5/0 flag.
	 */
	protected void showSoftKeyBoardDelay()
	{
		((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);		
	}
	
	protected void showSoftKeyBoard(View v)
	{
		final View view = v;
		// Waits 200 ms on a Timer thread before asking the view's input manager to show the
		// keyboard. The task cancels its own timer after one run so the timer thread ends.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {  
		         @Override  
		         public void run() {  
		               InputMethodManager  inputManager = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);	
					   inputManager.showSoftInput(view,0);
					   timer.cancel();
		         }  
		     }, 200);
	}

	public void showToast(final int text) {
		// Posts to the UI thread, so background threads can call it.
		runOnUiThread(new Runnable(){
			public void run(){
				ToastUtil.getInstance(EmActivity.this).makeText(text);
			}
		});
	}

	public void showToast(final String buttonName) {
		runOnUiThread(new Runnable(){
			public void run(){
				ToastUtil.getInstance(EmActivity.this).makeText(buttonName);
			}
		});
	}
}
