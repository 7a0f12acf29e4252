/*
 * Shows a long custom toast with the given message, anchored at the bottom of the screen.
 */
package com.em.mobile.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.R;

public class EmToastUtil {
    public static void show(Context context, String msg, int posX,int posY) {
        Toast toast = new Toast(context);
        View view = View.inflate(context, R.layout.toast_call_tip, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_tip);
        tv.setText(msg);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        // posX and posY are pixel offsets from the bottom-gravity anchor, not absolute screen
        // coordinates.
        toast.setGravity(Gravity.BOTTOM, posX, posY);
        toast.show();
    }
}
