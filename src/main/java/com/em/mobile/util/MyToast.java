/*
 * Shows a short toast with a custom layout: a fixed notice icon beside the text of the given
 * string resource. Each call inflates a new view and creates a new Toast.
 */
package com.em.mobile.util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.R;

public class MyToast {
    public static void show(Context mContext, int resId) {
        Toast toast = new Toast(mContext);
        View view = View.inflate(mContext, R.layout.toast, null);
        ImageView img = (ImageView) view.findViewById(R.id.iv_toast);
        TextView title = (TextView) view.findViewById(R.id.textview);
        img.setImageResource(R.drawable.icon_notice_white);
        title.setText(resId);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
