package com.em.mobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.adapter.FriendMsgListAdapter;
import com.em.mobile.common.EmActivity;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.umeng.analytics.MobclickAgent;

/**
 * Friend requests received by the user (table friend_msg), opened from the friend-request
 * notification. Each row's button accepts the request (FriendMsgListAdapter). The list is read
 * again on every resume, so a new notification shows the new request.
 */
public class EmAddFriendMsgActivity extends EmActivity implements View.OnClickListener
{
	private FriendMsgListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.em_add_friend_msg);

		TextView back = (TextView) findViewById(R.id.friend_msg_back);
		back.setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.friend_msg_list);
		listView.setEmptyView(findViewById(R.id.friend_msg_empty));
		// The adapter posts its results through runOnUiThread and shows toasts through
		// EmActivity, so it gets this activity.
		adapter = new FriendMsgListAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		adapter.setMessages(EmChatHistoryDbAdapter.getInstance().getFriendMsgList(
				EmApplication.getInstance().getUserId_2()));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.friend_msg_back)
		{
			goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack()
	{
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}
}
