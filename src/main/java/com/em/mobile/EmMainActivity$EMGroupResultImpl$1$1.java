package com.em.mobile;

import android.os.Message;
import android.view.View;

class EmMainActivity$EMGroupResultImpl$1$1 implements View.OnClickListener {
    final EmMainActivity$EMGroupResultImpl$1 outer;
    private final String groupId;

    EmMainActivity$EMGroupResultImpl$1$1(EmMainActivity$EMGroupResultImpl$1 outer, String groupId) {
        this.outer = outer;
        this.groupId = groupId;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        Message msg = Message.obtain();
        msg.what = 359;
        msg.obj = this.groupId;
        EmMainActivity.uiHandler.sendMessage(msg);
    }
}
