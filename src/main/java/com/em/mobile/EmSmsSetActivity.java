/*
 * Shows the chat-settings layout for one SMS conversation, with a back row, a history row and a
 * clear-history row wired to onClick. onCreate reads jid and type from the extras and sets up
 * uiHandler, which only dismisses the deleting popup. Clearing goes from a confirmation dialog to
 * clearHistory. There, an AsyncTask deletes the rows off the UI thread while couldBack blocks the
 * back key. Its onPostExecute then tells the open SMS chat and the session list, shows success or
 * failure, and has the popup closed after a delay through uiHandler.
 */
package com.em.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.util.CommonDialog;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.widget.CustomDialogFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * Settings of an SMS conversation, opened from EmSmsChatActivity with "jid" (contact id or
 * number), "type" (0), "showsync" and "photo". Like EmChatSettingActivity it opens the history
 * (EmChatHistoryActivity gets the same extras) and clears it. The history is local only, so
 * clearing touches no server session.
 */
public class EmSmsSetActivity extends EmActivity implements View.OnClickListener
{
	String jid;
	private int type;
	private Bundle bundle = null;
	/**
	 * False only from the start of clearHistory until onPostExecute; onKeyDown reads it.
	 */
	private boolean couldBack = true;

	Handler uiHandler;

	/** The "deleting" popup; message 921 dismisses it. */
	private PopupWindow commonPopup = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_settting);

		TextView back = (TextView) findViewById(R.id.btnback_chat_setting);
		back.setOnClickListener(this);

		RelativeLayout layoutChatHistory = (RelativeLayout) findViewById(R.id.layout_chat_history);
		layoutChatHistory.setOnClickListener(this);

		RelativeLayout layoutChatClearHistory = (RelativeLayout) findViewById(R.id.layout_clear_chat_history);
		layoutChatClearHistory.setOnClickListener(this);

		bundle = this.getIntent().getExtras();
		if (bundle == null)
		{
			// With no extras there is no jid to act on. The return skips the rest, so jid, type
			// and uiHandler stay unset.
			finish();
			return;
		}
		jid = bundle.getString("jid");
		type = bundle.getInt("type");

		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Other message codes are ignored, and the null check covers a 921 that arrives
				// before any popup exists.
				if (msg.what == 921 && commonPopup != null)
				{
					commonPopup.dismiss();
				}
			}
		};
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnback_chat_setting:
				goBack();
				break;
			case R.id.layout_chat_history:
			{
				Intent intent = new Intent();
				// Passes the whole extras bundle on, not just jid and type.
				intent.putExtras(bundle);
				intent.setClass(this, EmChatHistoryActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				break;
			}
			case R.id.layout_clear_chat_history:
				// Only the confirm button's listener starts deletion; opening the dialog deletes
				// nothing.
				CustomDialogFactory.showCommonDialog(this, getString(R.string.deleteprompt),
						getString(R.string.delete_history_confirm), getString(R.string.delete_history_yes),
						getString(R.string.delete_history_no), new View.OnClickListener()
				{
					public void onClick(View v)
					{
						clearHistory();
					}
				}, null);
				break;
		}
	}

	private void clearHistory()
	{
		final CommonDialog commonDialog = new CommonDialog(this);
		// The popup is anchored to the clear row. The views below are final so the AsyncTask
		// callbacks can update them.
		commonPopup = commonDialog.createPopupWindow(findViewById(R.id.layout_clear_chat_history),
				R.layout.popup_loading, true);
		View popView = commonPopup.getContentView();
		final ImageView imageChatHistory = (ImageView) popView.findViewById(R.id.image_delete_chat_history);
		final ProgressBar progerssChatHistory = (ProgressBar) popView.findViewById(R.id.progerss_delete_chat_history);
		final TextView deleteTitle = (TextView) popView.findViewById(R.id.title_delete_chat_history);

		// Set before execute, so back is blocked from the moment the task is queued.
		couldBack = false;
		new AsyncTask<String, Integer, Boolean>() {

			@Override protected Boolean doInBackground(String... params)
			{
				try
				{
					// Runs on a worker thread; any exception becomes false, which shows the
					// failure icon and text.
					EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(jid, type);
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}

			@Override protected void onPostExecute(Boolean aBoolean)
			{
				// The open SMS chat empties its list and drops its session (its message 100).
				if (aBoolean && EmSmsChatActivity.instance != null)
				{
					// Sent only after a successful delete, so the chat is not emptied when rows
					// may remain.
					Message message = new Message();
					message.what = 100;
					EmSmsChatActivity.uiHandler.sendMessage(message);
				}

				// Back is re-enabled on both outcomes, before the result is shown.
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
				imageChatHistory.setVisibility(View.VISIBLE);
				progerssChatHistory.setVisibility(View.GONE);
				// Hands uiHandler and a 1000 ms delay to the dialog helper, so the result stays on
				// screen about a second.
				commonDialog.timerContorlPopupWindow(uiHandler, 1000);

				if (EmSessionActivity.instance != null)
				{
					// The session list is refreshed whether or not the delete succeeded.
					Message message = new Message();
					message.what = EmSessionActivity.REFRESH_LIST;
					EmSessionActivity.instance.uiHandler.sendMessage(message);
				}
			}
		}.execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is ignored while the history is being deleted.
			if (!couldBack)
			{
				// Returning true swallows the key, so nothing closes mid-delete.
				return true;
			}
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
}
