/*
 * Shows the group-invitation dialog on EmMainActivity with the prepared text. The positive button
 * goes to GroupInvitationAcceptListener, which also fetches the config, and the negative to
 * GroupInvitationDeclineListener, both for the same EmGroup. While the activity is finishing no
 * dialog is shown, so neither listener ever runs.
 */
package com.em.mobile;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.widget.CustomDialogFactory;

class ShowGroupInvitationRunnable implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;
    private final EmGroup info;
    private final StringBuilder buf;
    private final String groupId;

    ShowGroupInvitationRunnable(EmMainActivity.EMGroupResultImpl outer, StringBuilder buf, EmGroup info, String groupId) {
        this.outer = outer;
        this.buf = buf;
        this.info = info;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (!EmMainActivity.instance.isFinishing()) {
            CustomDialogFactory.showCommonDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.positive), EmMainActivity.instance.getString(R.string.negative), new GroupInvitationAcceptListener(this, this.info, this.groupId), new GroupInvitationDeclineListener(this, this.info));
        }
    }
}
