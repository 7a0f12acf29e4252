/*
 * Asks EmNetManager for one group's config, with a new EmGroupStateResultImpl as callback; a
 * RemoteException is printed and dropped.
 */
package com.em.mobile;

import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;

class FetchNewGroupConfigRunnable implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;
    private final String groupId;

    FetchNewGroupConfigRunnable(EmMainActivity.EMGroupResultImpl outer, String groupId) {
        this.outer = outer;
        this.groupId = groupId;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            EmNetManager.getInstance().getGroupConfig(this.groupId, new EmMainActivity.EmGroupStateResultImpl());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
