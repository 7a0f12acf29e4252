/*
 * Shows the group notice dialog on the main activity, titled with the group-message string and
 * holding the text gathered in buf, then removes that group's conversation. The OK button gets a
 * GroupRemovedNoticeOkListener that is bound to this runnable and to the same group id.
 */
package com.em.mobile;

import com.em.mobile.widget.CustomDialogFactory;

class ShowGroupRemovedNoticeRunnable implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;
    private final StringBuilder buf;
    private final String groupId;

    ShowGroupRemovedNoticeRunnable(EmMainActivity.EMGroupResultImpl outer, StringBuilder buf, String groupId) {
        this.outer = outer;
        this.buf = buf;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public void run() {
        CustomDialogFactory.showCommonNoticeDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.ok), new GroupRemovedNoticeOkListener(this, this.groupId));
        // The session is deleted as soon as the dialog is shown, without waiting for OK.
        EmMainActivity.instance.deletesession(this.groupId);
    }
}
