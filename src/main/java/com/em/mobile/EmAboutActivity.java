/*
 * Shows the about page: a back control and a version line filled through the about_version format
 * string with the package's versionName. The back button and the BACK key both finish the page
 * with the forward transition, and resume and pause are reported to MobclickAgent in pairs.
 */
package com.em.mobile;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * About page: the application's name and version.
 */
public class EmAboutActivity extends EmActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.em_about);

		TextView back = (TextView) findViewById(R.id.about_back);
		back.setOnClickListener(this);

		// If the package lookup fails, the version stays empty and the format string still
		// receives an empty argument.
		String versionName = "";
		try
		{
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		TextView version = (TextView) findViewById(R.id.about_version);
		version.setText(getString(R.string.about_version, versionName));
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.about_back)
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
		// overridePendingTransition must follow finish() so that the forward animations replace
		// the default closing animation.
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
