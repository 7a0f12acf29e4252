package com.em.mobile;

import com.em.mobile.widget.CustomDialogFactory;

class EmMainActivity$EMGroupResultImpl$5$1 implements Runnable {
    final EmMainActivity$EMGroupResultImpl$5 outer;
    private final StringBuilder buf;
    final String gid = EmMainActivity.instance.tempgid;

    EmMainActivity$EMGroupResultImpl$5$1(EmMainActivity$EMGroupResultImpl$5 outer, StringBuilder buf) {
        this.outer = outer;
        this.buf = buf;
    }

    @Override // java.lang.Runnable
    public void run() {
        CustomDialogFactory.showCommonNoticeDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.ok), new EmMainActivity$EMGroupResultImpl$5$1$1(this));
        EmMainActivity.instance.deletesession(this.gid);
        EmMainActivity.mapGroup.remove(this.gid);
    }
}
