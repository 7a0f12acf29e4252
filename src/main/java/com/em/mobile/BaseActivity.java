package com.em.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Template base of EmProductActivity, EmEnterAppsActivity and main.EmAppActivity: onCreate puts
 * the layout of getLayoutId() into the window, then calls findView and setView. getLayoutId runs
 * before setContentView, so a subclass may request window features there.
 */
public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		findView();
		setView();
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T findViewId(int id) {
		return (T) findViewById(id);
	}

	protected abstract int getLayoutId();

	protected abstract void findView();

	protected abstract void setView();
}
