/*
 * Lets the user switch their own presence between online and hidden. onCreate marks the row
 * matching the state stored in EmApplication, or neither for any other state. Tapping a row while
 * not offline updates the markers, stores the new state, queries a content provider to send the
 * presence, and tells EmMineActivity through its handler that the state changed. While offline, a
 * tap only prompts to log in again.
 */
package com.em.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.main.EmMineActivity;
import com.em.mobile.util.EmApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 更多 更改状态
 *
 */
public class EmChangeStateActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener
{
	HashMap<Integer, Integer> mapRes;
	int nIndexCheck = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changestate);

		TextView btnback = (TextView) findViewById(R.id.btnback);
		btnback.setOnClickListener(this);
		btnback.setVisibility(View.VISIBLE);

		RelativeLayout ionline = (RelativeLayout) findViewById(R.id.ionline);
		ionline.setOnClickListener(this);

		RelativeLayout ihide = (RelativeLayout) findViewById(R.id.ihide);
		ihide.setOnClickListener(this);

		// 初始化
		if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.HIDE.ordinal())
		{
			((ImageView) findViewById(R.id.checkonline)).setVisibility(View.INVISIBLE);
			((ImageView) findViewById(R.id.checkhide)).setVisibility(View.VISIBLE);
		}
		else if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.ONLINE.ordinal())
		{
			((ImageView) findViewById(R.id.checkonline)).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.checkhide)).setVisibility(View.INVISIBLE);
		}
		else
		{
			((ImageView) findViewById(R.id.checkonline)).setVisibility(View.INVISIBLE);
			((ImageView) findViewById(R.id.checkhide)).setVisibility(View.INVISIBLE);
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public void onClick(View v)
	{

		switch (v.getId())
		{
			case R.id.ionline:
				// The state can only be changed while not offline; otherwise PromptToReLogin is
				// shown and nothing is stored.
				if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
					((ImageView) findViewById(R.id.checkonline)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.checkhide)).setVisibility(View.INVISIBLE);
					// The state is stored before the provider query, so the presence sent there
					// reflects the new choice.
					EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.ONLINE.ordinal());

					// The query is made only to reach the provider at this URI; the returned
					// cursor is not kept.
					Uri uriAppStart = Uri
							.parse("content://com.em.mobile.service.EmSendUserPresenceLessParamtContentProvider");
					getContentResolver().query(uriAppStart, null, null, null, null);
					//更改上方状态
					Message msgUpdatePresence = new Message();
					// Message 103 is sent only if EmMineActivity exists, and isMoreChangeState is
					// set before sending so its handler sees the flag.
					msgUpdatePresence.what = 103;
					EmMineActivity mineInstance = EmMineActivity.instance;
					if (mineInstance != null)
					{
						mineInstance.isMoreChangeState = true;
						mineInstance.uiHandler.sendMessage(msgUpdatePresence);
					}
				}
				else
				{
					EmMainActivity.PromptToReLogin(this);
				}
				break;
			// Same steps as the online row, storing HIDE and checking the hide marker instead.
			case R.id.ihide:
				if (EmApplication.instance.getOnlineState() != IndividualSetting.IndividualState.OFFLINE.ordinal())
				{
					((ImageView) findViewById(R.id.checkonline)).setVisibility(View.INVISIBLE);
					((ImageView) findViewById(R.id.checkhide)).setVisibility(View.VISIBLE);
					EmApplication.instance.setOnlineState(IndividualSetting.IndividualState.HIDE.ordinal());

					Uri uriAppStart = Uri
							.parse("content://com.em.mobile.service.EmSendUserPresenceLessParamtContentProvider");
					getContentResolver().query(uriAppStart, null, null, null, null);
					//更改上方状态

					Message msgUpdatePresence = new Message();
					msgUpdatePresence.what = 103;
					EmMineActivity mineInstance = EmMineActivity.instance;
					if (mineInstance != null)
					{
						mineInstance.isMoreChangeState = true;
						mineInstance.uiHandler.sendMessage(msgUpdatePresence);
					}
				}
				else
				{
					EmMainActivity.PromptToReLogin(this);
				}
				break;
			case R.id.btnback:
				goBack();
				break;
		}
	}

	private void goBack()
	{
		this.finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// The home key opens the home screen and is consumed; this activity is not finished.
			case KeyEvent.KEYCODE_HOME:
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
				return true;
			}
			// Back finishes with the same transition as the back button.
			case KeyEvent.KEYCODE_BACK:
			{
				goBack();
				return true;
			}
			default:
			{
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

}
