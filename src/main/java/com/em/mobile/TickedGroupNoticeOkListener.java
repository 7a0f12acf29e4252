/*
 * Handles the neutral OK button of the dialog that ShowTickedGroupNoticeRunnable builds, and only
 * dismisses that dialog.
 */
package com.em.mobile;

import android.content.DialogInterface;

class TickedGroupNoticeOkListener implements DialogInterface.OnClickListener {
    final ShowTickedGroupNoticeRunnable outer;

    TickedGroupNoticeOkListener(ShowTickedGroupNoticeRunnable outer) {
        this.outer = outer;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
