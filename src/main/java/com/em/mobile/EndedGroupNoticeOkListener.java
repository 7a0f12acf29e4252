/*
 * Posts message 359 with the gid taken from its notice to EmMainActivity's handler when that
 * notice's OK button is tapped.
 */
package com.em.mobile;

import android.os.Message;
import android.view.View;

class EndedGroupNoticeOkListener implements View.OnClickListener {
    final ShowEndedGroupNoticeRunnable outer;

    EndedGroupNoticeOkListener(ShowEndedGroupNoticeRunnable outer) {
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
