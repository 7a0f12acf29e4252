/*
 * Shows three message-notification switches (ring, vibrate, push) and keeps each one in step in
 * three places: the switch icon, the stored IndividualSetting value and the EmNetManager service.
 * onCreate reads the stored flags and draws the icons. onClick flips a flag and calls the matching
 * switch method. That method redraws the icon, saves the flag and then tells EmNetManager. If the
 * service call throws RemoteException, the flag, icon and stored setting are all turned back to
 * their earlier value.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息通知界面
 *
 */
public class EmNotifyActivity extends EmActivity implements View.OnTouchListener,
		View.OnClickListener {

	/**
	 * Current switch states, loaded once in onCreate; every later change goes through onClick, so
	 * these fields match the icons while the screen is open.
	 */
	boolean msgvoice, msgshake, msgpush;

	/** 第一次进入该界面时调用 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notify);

		/** 消息铃声 */
		RelativeLayout ntmsgvoice = (RelativeLayout) this
				.findViewById(R.id.msgvoice);
		// The whole row is made clickable, so a tap anywhere on it reaches onClick, not just a tap
		// on the switch icon.
		ntmsgvoice.setClickable(true);
		ntmsgvoice.setOnClickListener(this);
		
		/** 消息震动 */
		RelativeLayout ntmsgshake = (RelativeLayout) this
				.findViewById(R.id.msgshake);
		ntmsgshake.setClickable(true);
		ntmsgshake.setOnClickListener(this);
		
		/** 消息推送 */
		RelativeLayout ntmsgpush = (RelativeLayout) this
				.findViewById(R.id.msgpush);
		ntmsgpush.setClickable(true);
		ntmsgpush.setOnClickListener(this);
				
		/** 取出消息推送标识 */
		msgpush = IndividualSetting.getInstance().getPushMsg();
		/** 取出消息铃声标识 */
		msgvoice = IndividualSetting.getInstance().getMsgVoice();
		/** 取出消息震动标识 */
		msgshake = IndividualSetting.getInstance().getMsgShake();
		
		// Each icon starts from the stored flag, so the screen opens showing the saved choices.
		ImageView ntmsgvoicearrow = (ImageView) findViewById(R.id.msgvoicearrow);
		if (msgvoice) {
			ntmsgvoicearrow.setImageResource(R.drawable.keyboard_switch_on);
		} 
		else {
			ntmsgvoicearrow.setImageResource(R.drawable.keyboard_switch_off);
		} 
		
		ImageView ntmsgpusharrow = (ImageView) findViewById(R.id.msgpusharrow);
		if (msgpush) {
			ntmsgpusharrow.setImageResource(R.drawable.keyboard_switch_on);
		} 
		else {
			ntmsgpusharrow.setImageResource(R.drawable.keyboard_switch_off);
		} 
		
		ImageView ntmsgshakearrow = (ImageView) findViewById(R.id.msgshakearrow);
		if (msgshake) {
			ntmsgshakearrow.setImageResource(R.drawable.keyboard_switch_on);
		} 
		else {
			ntmsgshakearrow.setImageResource(R.drawable.keyboard_switch_off);
		} 
		
		/** 返回按钮 */
		TextView back = (TextView) findViewById(R.id.btnback);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		// Ring and vibrate are flipped here before their switch method runs, but push is flipped
		// inside switchMsgPush; switchMsgRing and switchMsgShake therefore expect the field to
		// already hold the new value.
		switch (v.getId()) {
		case R.id.msgvoice: {
			msgvoice = !msgvoice;
			switchMsgRing();
			break;
		}
		case R.id.msgshake: {
			msgshake = !msgshake;
			switchMsgShake();
			break;
		}
		case R.id.msgpush: {
			switchMsgPush();
			break;
		}
		case R.id.btnback: {
			/** 返回按钮操作 */
			goBack();
			break;
		}
		}
	}

	/** 切换消息推送开关标识 */
	private void switchMsgPush() {
		msgpush = !msgpush;
		ImageView ntmsgpusharrow = (ImageView) findViewById(R.id.msgpusharrow);
		if (msgpush) {
			ntmsgpusharrow.setImageResource(R.drawable.keyboard_switch_on);
		} 
		else {
			ntmsgpusharrow.setImageResource(R.drawable.keyboard_switch_off);
		} 
		// The setting is saved before the remote call. The catch block undoes it, so a failed call
		// leaves nothing changed: for example true becomes false, is saved as false, the service
		// throws, and the flag, icon and setting go back to true.
		IndividualSetting.getInstance().setPushMsg(msgpush);

		try {
			EmNetManager.getInstance().setMsgPush(msgpush);
		} 
		catch (RemoteException e) {
			msgpush = !msgpush;
			ntmsgpusharrow.setImageResource(msgpush ? R.drawable.keyboard_switch_on : R.drawable.keyboard_switch_off);
			IndividualSetting.getInstance().setPushMsg(msgpush);
		}
	}
	
	/** 切换消息铃声开关标识 */
	private void switchMsgRing() {
		// msgvoice already holds the new value here, because onClick flipped it first.
		ImageView ntrecvarrow = (ImageView) findViewById(R.id.msgvoicearrow);
		if (msgvoice) {
			ntrecvarrow.setImageResource(R.drawable.keyboard_switch_on);
		} else {
			ntrecvarrow.setImageResource(R.drawable.keyboard_switch_off);
		}
		IndividualSetting.getInstance().setMsgVoice(msgvoice);

		try {
			EmNetManager.getInstance().setMsgVoice(msgvoice);
		} catch (RemoteException e) {
			// Undo on service failure: flip back, redraw the icon and store the old value again.
			msgvoice = !msgvoice;
			ntrecvarrow.setImageResource(msgvoice ? R.drawable.keyboard_switch_on : R.drawable.keyboard_switch_off);
			IndividualSetting.getInstance().setMsgVoice(msgvoice);
		}
	}

	/** 切换消息震动开关标识 */
	private void switchMsgShake() {
		// msgshake already holds the new value here, because onClick flipped it first.
		ImageView ntintimatearrow = (ImageView) findViewById(R.id.msgshakearrow);
		if (msgshake) {
			ntintimatearrow.setImageResource(R.drawable.keyboard_switch_on);
		} else {
			ntintimatearrow.setImageResource(R.drawable.keyboard_switch_off);
		}
		IndividualSetting.getInstance().setMsgShake(msgshake);
		try {
			EmNetManager.getInstance().setMsgShake(msgshake);
		} catch (RemoteException e) {
			// Undo on service failure: flip back, redraw the icon and store the old value again.
			msgshake = !msgshake;
			ntintimatearrow.setImageResource(msgshake ? R.drawable.keyboard_switch_on : R.drawable.keyboard_switch_off);
			IndividualSetting.getInstance().setMsgShake(msgshake);
		}
	}
	
	/** 返回上一界面 */
    private void goBack()
    {
        /** 退出该界面 */
        finish();
        /** 设置转场动画形式 */
        this.overridePendingTransition(R.anim.forward_enter,
                R.anim.forward_exit);
    }
    
	/** 重写系统按键 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		/** 按下home键 */
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			/** 发送系统广播 */
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Returning true consumes the key, so the default handling does not also run.
			return true;
		}
		/** 按下返回键 */
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			/** 返回操作 */
			goBack();
			// Consumed after goBack, so the system back action does not finish the activity a
			// second time or skip the custom transition.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 捕获所有与触屏事件 */
	@Override
	public boolean onTouch(final View v, final MotionEvent ev) {
		// Returns false, so the touch is passed on to normal view handling.
		return false;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Umeng analytics session tracking; onResume and onPause must stay paired.
		MobclickAgent.onResume(this);
	}	

	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}		
	
}
