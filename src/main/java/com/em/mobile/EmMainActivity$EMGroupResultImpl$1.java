package com.em.mobile;

import com.em.mobile.widget.CustomDialogFactory;

class EmMainActivity$EMGroupResultImpl$1 implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;
    private final StringBuilder buf;
    private final String groupId;

    EmMainActivity$EMGroupResultImpl$1(EmMainActivity.EMGroupResultImpl outer, StringBuilder buf, String groupId) {
        this.outer = outer;
        this.buf = buf;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public void run() {
        CustomDialogFactory.showCommonNoticeDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.ok), new EmMainActivity$EMGroupResultImpl$1$1(this, this.groupId));
        EmMainActivity.instance.deletesession(this.groupId);
    }
}
