package com.em.mobile;

import com.em.mobile.widget.CustomDialogFactory;

class ShowEndedGroupNoticeRunnable implements Runnable {
    final RemoveEndedGroupRunnable outer;
    private final StringBuilder buf;
    /**
     * Initialised during construction, on the posting thread, so it holds tempgid as it was when
     * the notice was queued.
     */
    final String gid = EmMainActivity.instance.tempgid;

    ShowEndedGroupNoticeRunnable(RemoveEndedGroupRunnable outer, StringBuilder buf) {
        this.outer = outer;
        this.buf = buf;
    }

    @Override // java.lang.Runnable
    public void run() {
        CustomDialogFactory.showCommonNoticeDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.ok), new EndedGroupNoticeOkListener(this));
        EmMainActivity.instance.deletesession(this.gid);
        EmMainActivity.mapGroup.remove(this.gid);
    }
}
