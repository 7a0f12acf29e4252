/*
 * A settings screen with three groups of options. The first picks how the contact list refreshes:
 * stored value 0 for automatic, 1 for Wi-Fi, 2 for never, with exactly one check mark shown. The
 * second is the address-book update flag. The third is a group/discussion message switch. onCreate
 * reads every value from IndividualSetting and draws it, and onClick writes changes back. The
 * message switch works only when the user is online and a network is available. It stores the new
 * value, applies it to both group and discussion receipt through EmNetManager, and asks the
 * session list to refresh. On RemoteException it puts the previous value back.
 */
package com.em.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.umeng.analytics.MobclickAgent;

public class EmSaveActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * Address-book update flag; loaded in onCreate and flipped by the updatetree row.
	 */
	boolean bUpdate;

	/** 是否接受讨论组消息标识 */
	boolean bRecvDiscussMsg;

	/** 是否接受群聊消息标识 */
	boolean bRecvGroupMsg;

	/**
	 * Its handleMessage does nothing beyond the default; onActivityResult posts to it.
	 */
	Handler uiHandler;

	/** 第一次进入该界面时调用 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save);

		/** 返回按钮 */
		TextView back = (TextView)this.findViewById(R.id.btnback);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE);

		/** 自动刷新联系人列表 */
		RelativeLayout intimatearrow = (RelativeLayout)this.findViewById(R.id.iautorefresh);
		intimatearrow.setClickable(true);
		intimatearrow.setOnClickListener(this);

		/** WIFI刷新联系人列表 */
		intimatearrow = (RelativeLayout)this.findViewById(R.id.iwifirefresh);
		intimatearrow.setClickable(true);
		intimatearrow.setOnClickListener(this);

		/** 从不刷新联系人列表 */
		intimatearrow = (RelativeLayout)this.findViewById(R.id.ineverrefresh);
		intimatearrow.setClickable(true);
		intimatearrow.setOnClickListener(this);

		/** 刷新通讯录 */
		RelativeLayout defaultarrow = (RelativeLayout)this.findViewById(R.id.updatetree);
		defaultarrow.setClickable(true);
		defaultarrow.setOnClickListener(this);

		/** 接受讨论组/群组消息 */
		RelativeLayout recvgroupmsg = (RelativeLayout)this.findViewById(R.id.recvgroupmsg);
		// If no main activity instance exists, the row is hidden and gets no click listener, so
		// its toggle cannot be reached.
		if (EmMainActivity.instance == null)
		{
			recvgroupmsg.setVisibility(View.GONE);
		}
		else
		{
			recvgroupmsg.setClickable(true);
			recvgroupmsg.setOnClickListener(this);
		}

		/** 取出接受讨论组/群组消息标识 */
		bRecvGroupMsg = IndividualSetting.getInstance().getGroupMsg();

		/** 接受讨论组/群组消息 */
		ImageView recvarrow = (ImageView)findViewById(R.id.recvarrow);
		if (bRecvGroupMsg)
		{
			recvarrow.setImageResource(R.drawable.keyboard_switch_on);
		}
		else
		{
			recvarrow.setImageResource(R.drawable.keyboard_switch_off);
		}

		/** 取出自动升级标识 */
		bUpdate = IndividualSetting.getInstance().getUpdate();
		ImageView updatearrow = (ImageView)findViewById(R.id.updatearrow);
		if (bUpdate)
		{
			updatearrow.setImageResource(R.drawable.keyboard_switch_on);
		}
		else
		{
			updatearrow.setImageResource(R.drawable.keyboard_switch_off);
		}

		// The stored refresh type picks which of the three check marks is visible. A value outside
		// 0 to 2 matches no case and leaves the marks as the layout defines them.
		int refreshType = IndividualSetting.getInstance().getContactRefresh();
		switch (refreshType)
		{
			case 0:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.VISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.INVISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.INVISIBLE);
				break;
			}
			case 1:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.INVISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.VISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.INVISIBLE);
				break;
			}
			case 2:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.INVISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.INVISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.VISIBLE);
				break;
			}
		}

		/** 界面消息处理 */
		uiHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
			}
		};
	}

	/** 按钮点击操作事件 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnback:
			{
				/** 返回按钮操作 */
				goBack();
				break;
			}
			case R.id.iautorefresh:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.VISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.INVISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.INVISIBLE);
				// Stores 0, the same code onCreate maps to the auto check mark; Wi-Fi stores 1 and
				// never stores 2 below.
				IndividualSetting.getInstance().setContactRefresh(0);
				break;
			}
			case R.id.iwifirefresh:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.INVISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.VISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.INVISIBLE);
				IndividualSetting.getInstance().setContactRefresh(1);
				break;
			}
			case R.id.ineverrefresh:
			{
				ImageView autocheck = (ImageView)findViewById(R.id.iautocheck);
				autocheck.setVisibility(View.INVISIBLE);
				ImageView wificheck = (ImageView)findViewById(R.id.iwificheck);
				wificheck.setVisibility(View.INVISIBLE);
				ImageView nevercheck = (ImageView)findViewById(R.id.inevercheck);
				nevercheck.setVisibility(View.VISIBLE);
				IndividualSetting.getInstance().setContactRefresh(2);
				break;
			}
			case R.id.recvgroupmsg:
			{
				/** 获取用户网络连接信息 */
				ConnectivityManager conMan = (ConnectivityManager)this.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when there is no active network, which the
				// test below treats the same as offline.
				NetworkInfo netInfo = conMan.getActiveNetworkInfo();
				// Keeps the old value, so the catch block can restore it exactly.
				boolean bPrevRecvGroupMsg = bRecvGroupMsg;

				try
				{

					/** 如果用户处于离线登录或者没有网络 */
					if (EmApplication.instance
							.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
									.ordinal()
							|| netInfo == null
							|| !netInfo.isAvailable())
					{
						/** 提示用户重新登录 */
						EmMainActivity.PromptToReLogin(EmSaveActivity.this);
						/** 退出操作 */
						break;
					}

					// This point is reached only when the user is online and the network is
					// available; the earlier break leaves the switch without changing anything.
					bRecvGroupMsg = !bRecvGroupMsg;

					IndividualSetting.getInstance().setGroupMsg(bRecvGroupMsg);

					/** 更新是否接收讨论组/群聊消息界面 */
					ImageView recvarrow = (ImageView)findViewById(R.id.recvarrow);
					if (bRecvGroupMsg)
					{
						recvarrow.setImageResource(R.drawable.keyboard_switch_on);
					}
					else
					{
						recvarrow.setImageResource(R.drawable.keyboard_switch_off);
					}

					/** 设置是否接收讨论组/群聊消息 */
					EmNetManager.getInstance().setAllGroupMsgRecv(bRecvGroupMsg);
					EmNetManager.getInstance().setAllDiscussMsgRecv(bRecvGroupMsg);

					// Tells the session list, if it exists, to rebuild through its own handler, so
					// the list reflects the new receipt setting.
					if (EmSessionActivity.instance != null)
					{
						Message msg = Message.obtain();
						/** 消息标识 */
						msg.what = EmSessionActivity.REFRESH_LIST;
						EmSessionActivity.instance.uiHandler.sendMessage(msg);
					}
				}
				catch (RemoteException e)
				{
					/** 服务调用失败，恢复原设置及界面 */
					bRecvGroupMsg = bPrevRecvGroupMsg;
					// The restored value is saved and drawn again, so the stored setting and the
					// icon match the flag.
					IndividualSetting.getInstance().setGroupMsg(bRecvGroupMsg);
					((ImageView)findViewById(R.id.recvarrow)).setImageResource(bRecvGroupMsg ? R.drawable.keyboard_switch_on : R.drawable.keyboard_switch_off);
				}
				break;
			}
			case R.id.updatetree:
			{
				// This toggle changes only the local setting; no service call is made.
				bUpdate = !bUpdate;
				IndividualSetting.getInstance().setUpdate(bUpdate);

				ImageView updatearrow = (ImageView)findViewById(R.id.updatearrow);
				if (bUpdate)
				{
					updatearrow.setImageResource(R.drawable.keyboard_switch_on);
				}
				else
				{
					updatearrow.setImageResource(R.drawable.keyboard_switch_off);
				}
				break;
			}
		}
	}

	/** 返回上一界面 */
	private void goBack()
	{
		/** 退出该界面 */
		finish();
		/** 设置转场动画形式 */
		this.overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	/** 重写系统按键 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		/** 按下home键 */
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			/** 发送系统广播 */
			Intent intent   =   new   Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			// Returning true consumes the key after starting the home screen.
			return true;
		}
		/** 按下返回键 */
		else if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			/** 返回操作 */
			goBack();
			// Back runs goBack and is consumed, so the custom exit animation is used.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 捕获所有与触屏事件 */
	@Override
	public boolean onTouch(final View v, final MotionEvent ev)
	{
		return false;
	}

	/** 处理请求返回事件 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 0 posts an empty message to uiHandler.
		if (requestCode == 0)
		{
			Message msg = new Message();
			uiHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// After the analytics resume, the notification with id 0 is cancelled each time this
		// screen comes to the front.
		MobclickAgent.onResume(this);

		/** 取得通知栏 */
		NotificationManager manager = (NotificationManager)this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		/** 关闭第一条通知栏 */
		manager.cancel(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
