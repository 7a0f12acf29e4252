package com.em.mobile.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Black overlay for calls: while the phone is held to the ear it covers the screen, takes every
 * touch and dims the activity's window. It starts hidden.
 */
public class ScreenLocker extends FrameLayout {

	private Activity mActivity;

	public ScreenLocker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setVisibility(View.GONE);
	}

	/** The activity whose window is dimmed; null when it is destroyed. */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		setBrightness(0.01f);
	}

	public void hide() {
		setVisibility(View.GONE);
		setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
	}

	private void setBrightness(float brightness) {
		if (mActivity == null) {
			return;
		}
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.screenBrightness = brightness;
		mActivity.getWindow().setAttributes(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
