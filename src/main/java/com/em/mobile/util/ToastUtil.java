package com.em.mobile.util;

import android.content.Context;
import android.widget.Toast;

/**
 * One short toast for the whole app: a new text replaces the one on screen instead of queueing
 * behind it. Call on the UI thread.
 */
public class ToastUtil {

	private static ToastUtil instance;

	private Context context;
	private Toast toast;

	private ToastUtil(Context context) {
		this.context = context;
	}

	public static synchronized ToastUtil getInstance(Context context) {
		if (instance == null) {
			instance = new ToastUtil(context.getApplicationContext());
		}
		return instance;
	}

	public void makeText(int resId) {
		makeText(context.getString(resId));
	}

	public void makeText(String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
