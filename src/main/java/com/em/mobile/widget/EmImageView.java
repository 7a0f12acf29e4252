/*
 * An ImageView subclass whose onTouchEvent returns true without calling super. It therefore takes
 * every touch sequence, so ImageView's own press and click handling does not run. Used as an
 * OnTouchListener, onTouch returns false and never consumes an event.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class EmImageView extends ImageView implements View.OnClickListener,
		View.OnTouchListener {
	Context context;
	String jid;

	public EmImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EmImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public EmImageView(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onClick(View v) {
		System.out.println();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		event.getAction();
		return true;
	}

}
