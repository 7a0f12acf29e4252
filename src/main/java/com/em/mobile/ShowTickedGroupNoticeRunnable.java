/*
 * Builds a one-button notice dialog from buf's text, shows it, and then deletes the conversation
 * of the group id captured when the object was created. TickedGroupNoticeOkListener closes the
 * dialog on OK.
 */
package com.em.mobile;

import android.app.AlertDialog;

class ShowTickedGroupNoticeRunnable implements Runnable {
    final RemoveTickedGroupRunnable outer;
    private final StringBuilder buf;
    /**
     * This field initialiser runs at construction, so a later change to
     * EmMainActivity.instance.tempgid does not change which session run() deletes.
     */
    private final String gid = EmMainActivity.instance.tempgid;

    ShowTickedGroupNoticeRunnable(RemoveTickedGroupRunnable outer, StringBuilder buf) {
        this.outer = outer;
        this.buf = buf;
    }

    @Override // java.lang.Runnable
    public void run() {
        AlertDialog.Builder alertDialog;
        // The activity in front owns the dialog when one is recorded; otherwise the main activity
        // does.
        if (EmMainActivity.currentactivity != null) {
            alertDialog = new AlertDialog.Builder(EmMainActivity.currentactivity);
        } else {
            alertDialog = new AlertDialog.Builder(EmMainActivity.instance);
        }
        alertDialog.setMessage(this.buf.toString()).setTitle(EmMainActivity.instance.getString(R.string.groupmessage)).setNeutralButton(EmMainActivity.instance.getString(R.string.ok), new TickedGroupNoticeOkListener(this));
        AlertDialog dialog = alertDialog.create();
        // Tapping outside the dialog closes it just as OK does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // The deletion follows show() at once and does not wait for the user to answer.
        EmMainActivity.instance.deletesession(this.gid);
    }
}
