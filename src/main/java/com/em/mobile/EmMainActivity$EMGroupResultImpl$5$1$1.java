package com.em.mobile;

import android.os.Message;
import android.view.View;

class EmMainActivity$EMGroupResultImpl$5$1$1 implements View.OnClickListener {
    final EmMainActivity$EMGroupResultImpl$5$1 outer;

    EmMainActivity$EMGroupResultImpl$5$1$1(EmMainActivity$EMGroupResultImpl$5$1 outer) {
        this.outer = outer;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Message msg = Message.obtain();
        msg.what = 359;
        msg.obj = this.outer.gid;
        EmMainActivity.uiHandler.sendMessage(msg);
    }
}
