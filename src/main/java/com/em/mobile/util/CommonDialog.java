package com.em.mobile.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Small popup shown over a screen (e.g. R.layout.popup_loading while a chat history is deleted).
 * The caller fills the content view and dismisses the popup itself when its handler gets
 * message 921, which timerContorlPopupWindow sends after a delay.
 */
public class CommonDialog {

	/** what of the message that tells the caller's handler to dismiss the popup. */
	private static final int DISMISS_POPUP = 921;

	private Context mContext;

	public CommonDialog(Context context) {
		mContext = context;
	}

	/**
	 * Inflates layoutId and shows it in the middle of the window that holds parent.
	 */
	public PopupWindow createPopupWindow(View parent, int layoutId, boolean focusable) {
		View contentView = LayoutInflater.from(mContext).inflate(layoutId, null);
		PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		return popupWindow;
	}

	/** Sends message 921 to handler after delayMillis. */
	public void timerContorlPopupWindow(Handler handler, int delayMillis) {
		handler.sendEmptyMessageDelayed(DISMISS_POPUP, delayMillis);
	}
}
