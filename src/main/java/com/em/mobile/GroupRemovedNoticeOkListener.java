/*
 * OK button of the removed-group notice. It posts message 359 to EmMainActivity's handler carrying
 * the groupId fixed at construction, the same code EndedGroupNoticeOkListener sends.
 */
package com.em.mobile;

import android.os.Message;
import android.view.View;

class GroupRemovedNoticeOkListener implements View.OnClickListener {
    final ShowGroupRemovedNoticeRunnable outer;
    private final String groupId;

    GroupRemovedNoticeOkListener(ShowGroupRemovedNoticeRunnable outer, String groupId) {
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
