/*
 * Shows a fixed text page with a back control; the back button and the BACK key both finish it
 * with the forward transition, and resume and pause are reported to MobclickAgent in pairs.
 */
package com.em.mobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * "Functions" page of the Me tab: a fixed text that lists what the application offers.
 */
public class EmFunctionActivity extends EmActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.em_function);

		TextView back = (TextView) findViewById(R.id.function_back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.function_back)
		{
			goBack();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// BACK is consumed here by returning true, so the default finish, which would run without
		// the forward transition, never happens.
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
