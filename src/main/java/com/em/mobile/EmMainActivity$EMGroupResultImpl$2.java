package com.em.mobile;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.widget.CustomDialogFactory;

class EmMainActivity$EMGroupResultImpl$2 implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;
    private final EmGroup info;
    private final StringBuilder buf;
    private final String groupId;

    EmMainActivity$EMGroupResultImpl$2(EmMainActivity.EMGroupResultImpl outer, StringBuilder buf, EmGroup info, String groupId) {
        this.outer = outer;
        this.buf = buf;
        this.info = info;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public void run() {
        if (!EmMainActivity.instance.isFinishing()) {
            CustomDialogFactory.showCommonDialog(EmMainActivity.instance, EmMainActivity.instance.getString(R.string.groupmessage), this.buf.toString(), EmMainActivity.instance.getString(R.string.positive), EmMainActivity.instance.getString(R.string.negative), new EmMainActivity$EMGroupResultImpl$2$1(this, this.info, this.groupId), new EmMainActivity$EMGroupResultImpl$2$2(this, this.info));
        }
    }
}
