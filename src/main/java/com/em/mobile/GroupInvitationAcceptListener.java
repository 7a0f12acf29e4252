/*
 * Accept button of the group-invitation dialog: it accepts the invitation in info, then requests
 * the group's config. Both calls share one try block, so a RemoteException from the accept skips
 * the config request and is only printed.
 */
package com.em.mobile;

import android.os.RemoteException;
import android.view.View;

import com.em.mobile.aidl.EmGroup;
import com.em.mobile.service.EmNetManager;

class GroupInvitationAcceptListener implements View.OnClickListener {
    final ShowGroupInvitationRunnable outer;
    private final EmGroup info;
    private final String groupId;

    GroupInvitationAcceptListener(ShowGroupInvitationRunnable outer, EmGroup info, String groupId) {
        this.outer = outer;
        this.info = info;
        this.groupId = groupId;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        try {
            EmNetManager.getInstance().acceptGroupInvitation(this.info, true);
            EmNetManager.getInstance().getGroupConfig(this.groupId, new EmMainActivity.EmGroupStateResultImpl());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
