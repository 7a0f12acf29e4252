/*
 * Decline button of the group-invitation dialog: it makes the same call as the accept listener but
 * with false and requests no config. A RemoteException is printed and dropped.
 */
package com.em.mobile;

import android.os.RemoteException;
import android.view.View;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.service.EmNetManager;

class GroupInvitationDeclineListener implements View.OnClickListener {
    final ShowGroupInvitationRunnable outer;
    private final EmGroup info;

    GroupInvitationDeclineListener(ShowGroupInvitationRunnable outer, EmGroup info) {
        this.outer = outer;
        this.info = info;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        try {
            EmNetManager.getInstance().acceptGroupInvitation(this.info, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
