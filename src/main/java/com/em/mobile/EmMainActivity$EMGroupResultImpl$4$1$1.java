package com.em.mobile;

import android.content.DialogInterface;

class EmMainActivity$EMGroupResultImpl$4$1$1 implements DialogInterface.OnClickListener {
    final EmMainActivity$EMGroupResultImpl$4$1 outer;

    EmMainActivity$EMGroupResultImpl$4$1$1(EmMainActivity$EMGroupResultImpl$4$1 outer) {
        this.outer = outer;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
