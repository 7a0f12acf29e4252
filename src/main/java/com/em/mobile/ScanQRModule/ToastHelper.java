package com.em.mobile.ScanQRModule;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

class ToastHelper {

    /**
     * Values are passed straight to Toast as the duration and match Toast.LENGTH_SHORT and
     * Toast.LENGTH_LONG.
     */
    static final int LENGTH_SHORT = 0;
    static final int LENGTH_LONG = 1;

    /**
     * One Toast is shared, so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private static Toast mToast;

    /**
     * Position the shared Toast had when it was built, used when a message is shown without a
     * gravity.
     */
    private static int sDefaultGravity, sDefaultXOffset, sDefaultYOffset;


    /**
     * Toast 显示消息
     *
     * @param context         context
     * @param msgId           消息的ID
     * @param toastShortOrLog 显示的长短
     */
    static void showToast(Context context, @StringRes int msgId, int toastShortOrLog) {
        CharSequence text = context.getText(msgId);
        show(context, text, toastShortOrLog, null);
    }

    /**
     * Toast显示消息
     *
     * @param context         context
     * @param msg             消息内容
     * @param toastShortOrLog 显示的长短
     */
    static void showToast(Context context, CharSequence msg, int toastShortOrLog) {
        show(context, msg, toastShortOrLog, null);
    }

    /**
     * Toast 显示消息
     *
     * @param context         context
     * @param msgId           消息的ID
     * @param toastShortOrLog 显示的长短
     * @param gravity         显示的位置
     */
    static void showToast(Context context, @StringRes int msgId, int toastShortOrLog, int gravity) {
        CharSequence text = context.getText(msgId);
        show(context, text, toastShortOrLog, gravity);
    }

    /**
     * Toast 显示消息
     *
     * @param context         context
     * @param msg             消息内容
     * @param toastShortOrLog 显示的长短
     * @param gravity         显示的位置
     */
    static void showToast(Context context, CharSequence msg, int toastShortOrLog, int gravity) {
        CharSequence text = msg;
        show(context, text, toastShortOrLog, gravity);
    }

    /**
     * 取消显示的Toast
     */
    static void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /***
     * @param context 上下文
     * @param text 文本
     * @param duration  显示时间长短
     * @param gravity 显示的位置
     */
    private static void show(final Context context, final CharSequence text, final int duration, final Integer gravity) {
        // A Toast must be touched on the main thread. Off that thread the call is reposted through
        // the Activity; with any other context nothing is shown.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (mToast == null) {
                // Built from the application context so the static field never holds on to an
                // Activity.
                mToast = Toast.makeText(context.getApplicationContext(), text, duration);
                sDefaultGravity = mToast.getGravity();
                sDefaultXOffset = mToast.getXOffset();
                sDefaultYOffset = mToast.getYOffset();
            } else {
                mToast.setText(text);
                mToast.setDuration(duration);
            }
            if (gravity != null) {
                mToast.setGravity(gravity, 0, 0);
            } else {
                mToast.setGravity(sDefaultGravity, sDefaultXOffset, sDefaultYOffset);
            }
            mToast.show();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This now runs on the main thread, so the call takes the direct branch above.
                    show(context.getApplicationContext(), text, duration, gravity);
                }
            });
        }
    }
}
