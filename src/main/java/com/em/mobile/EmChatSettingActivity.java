/*
 * Shows chat settings for one contact: opening its chat history and clearing it. onCreate reads
 * jid, type and backtype from the extras, finishing at once if there are none, and fills name,
 * email, unit, title and desc from the roster. Clearing runs after a confirm dialog: a loading
 * popup is shown, an AsyncTask deletes the local rows and the server session, then on the UI
 * thread the chat screens and the session list are told to refresh, the popup shows success or
 * failure and is dismissed through uiHandler. couldBack blocks the back key while the deletion
 * runs.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmSessionManager;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.util.CommonDialog;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 聊天记录
 *
 *
 */
public class EmChatSettingActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener
{

	String jid;
	String name;
	String cell;
	String email;
	String unit;
	String title;
	String desc;
	String voice;
	byte[] imagebytes;
	int backtype = 0;
	private int type;
	/**
	 * Message code held for card updates.
	 */
	protected static final int CARDUPDATE = 0x210;

	Handler uiHandler;
	private Bundle bundle = null;
	/**
	 * False only while the clear-history task runs; onKeyDown swallows back while it is false.
	 */
	private boolean couldBack = true;

	/**
	 * 弹出的popwindow
	 */
	private PopupWindow commonPopup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_settting);

		// 共有的记录,左上角返回键
		TextView chat_history_back_btn = (TextView) findViewById(R.id.btnback_chat_setting);
		chat_history_back_btn.setOnTouchListener(this);
		chat_history_back_btn.setOnClickListener(this);

		// 聊天记录
		RelativeLayout layoutChatHistory = (RelativeLayout) findViewById(R.id.layout_chat_history);
		layoutChatHistory.setOnClickListener(this);

		//删除聊天记录
		RelativeLayout layoutChatClearHistory = (RelativeLayout) findViewById(R.id.layout_clear_chat_history);
		layoutChatClearHistory.setOnClickListener(this);

		bundle = this.getIntent().getExtras();
		// Without extras the activity finishes and returns before jid, type or uiHandler are set.
		if(bundle == null)
		{
			finish();
			return;
		}
		jid = bundle.getString("jid");
		type = bundle.getInt("type");
		Integer backtypeValue = bundle.getInt("backtype");
		if (backtypeValue == null)
			backtype = 0;
		else
			backtype = backtypeValue;
		// 初始化,先读数据库，然后获取服务器的名片
		PersonInfo item = EmMainActivity.mapRoster.get(jid);



		if (item != null)
		{
			if (item.getVCard() != null)
			{
				title = item.getVCard().title;
				desc = item.getVCard().desc;
			}
			name = item.getName();

			String strsplit = jid.split("@")[0];
			strsplit = strsplit.replace("#", "@");
			email = strsplit;
			unit = item.getDepartment();
		}
		//定时关闭popupwindow窗口
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Dismisses the popup on message 921; onPostExecute passes this handler to
				// timerContorlPopupWindow with a 1000 ms delay.
				if (msg.what == 921 && commonPopup != null)
				{
					commonPopup.dismiss();
				}
			}
		};
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public void onClick(View v)
	{
		Intent intent = null;
		switch (v.getId())
		{
			case R.id.btnback_chat_setting:
				// 返回
				goBack();
				break;
			case R.id.layout_chat_history:
				// 聊天记录
				intent = new Intent();
				// The whole incoming bundle, including jid and type, is forwarded to
				// EmChatHistoryActivity with request code 0x01.
				intent.putExtras(bundle);
				intent.setClass(this, EmChatHistoryActivity.class);
				startActivityForResult(intent, 0x01);
				EmChatSettingActivity.this.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				break;
			case R.id.layout_clear_chat_history:
				// 清空聊天记录
				CustomDialogFactory.showCommonDialog(this, getString(R.string.deleteprompt),
						getString(R.string.delete_history_confirm), getString(R.string.delete_history_yes),
						getString(R.string.delete_history_no), new View.OnClickListener()
				{
					public void onClick(View v)
					{

						CommonDialog commonDialogUpdateSuccess = new CommonDialog(EmChatSettingActivity.this);
						commonPopup = commonDialogUpdateSuccess.createPopupWindow(
								findViewById(R.id.layout_clear_chat_history), R.layout.popup_loading, true);
						View popView = commonPopup.getContentView();
						final ImageView imageChatHistory = (ImageView) popView
								.findViewById(R.id.image_delete_chat_history);
						final ProgressBar progerssChatHistory = (ProgressBar) popView
								.findViewById(R.id.progerss_delete_chat_history);
						final TextView deleteTitle = (TextView) popView.findViewById(R.id.title_delete_chat_history);

						// Back is blocked from here until onPostExecute sets couldBack again.
						couldBack = false;
						new AsyncTask<String, Integer, Boolean>() {

							@Override protected Boolean doInBackground(String... params)
							{
								try
								{
									// Local rows are deleted by both jid and type before the
									// server session is removed; any exception in either step
									// makes the task return false.
									EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(jid,type);
									int index = jid.indexOf("@chat.example");
									if (index != -1)
									{
										String userName = jid.substring(0, index);
										EmSessionManager.getInstance().deleteSessionFromServer(userName);
									}
									else
									{
										EmSessionManager.getInstance().deleteSessionFromServer(jid);
									}
									return true;
								}
								catch (Exception e)
								{
									return false;
								}
							}

							@Override protected void onPostExecute(Boolean aBoolean)
							{
								// Message 100 goes to the open contact chat and SMS chat screens
								// whether or not the deletion succeeded.
								if (EmContactChatActivity.getInstance() != null)
								{
									Message message = new Message();
									message.what = 100;
									EmContactChatActivity.getInstance().uiHandler.sendMessage(message);
								}
								if (EmSmsChatActivity.instance != null)
								{
									Message message = new Message();
									message.what = 100;
									EmSmsChatActivity.uiHandler.sendMessage(message);
								}

								couldBack = true;
								if (aBoolean)
								{
									imageChatHistory.setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_success));
									deleteTitle.setText(R.string.deleted_success);
								}
								else
								{
									imageChatHistory.setImageDrawable(getResources().getDrawable(R.drawable.popup_clear_fail));
									deleteTitle.setText(R.string.deleted_fail);
								}

								// The spinner is replaced by the result icon before the popup is
								// scheduled to close.
								imageChatHistory.setVisibility(View.VISIBLE);
								progerssChatHistory.setVisibility(View.GONE);
								commonDialogUpdateSuccess.timerContorlPopupWindow(uiHandler, 1000);

								// The session list, if open, gets REFRESH_LIST.
								Message message = new Message();
								message.what = EmSessionActivity.REFRESH_LIST;
								if (EmSessionActivity.instance != null)
								{
									EmSessionActivity.instance.uiHandler.sendMessage(message);
								}
							}
						}.execute();
					}
				}, null);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				return true;
			}
			case KeyEvent.KEYCODE_BACK:
			{

				// While the deletion runs, back is consumed and the screen stays open.
				if (!couldBack)
				{
					return true;
				}

				goBack();
				// 返回
				return super.onKeyDown(keyCode, event);
			}
			default:
			{
				if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal())
				{

				}
				return super.onKeyDown(keyCode, event);
			}
		}
	}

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

	private void goBack()
	{
		this.finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 0x00 && resultCode == 0x01)
		{
		}
	}
}
