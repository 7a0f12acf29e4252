/*
 * Deletes every local record of the discussion whose id is in EmMainActivity.instance.tempgid:
 * history rows of kind 5, its session, stored discussion info, the map entry and the main screen
 * session, then sends message 359 with that id to the main UI handler.
 */
package com.em.mobile;

import android.os.Message;

import com.em.mobile.util.EmChatHistoryDbAdapter;

class RemoveQuitDiscussRunnable implements Runnable {
    final EmMainActivity.EMDiscussResultImpl outer;

    RemoveQuitDiscussRunnable(EmMainActivity.EMDiscussResultImpl outer) {
        this.outer = outer;
    }

    public void run() {
        // tempgid is read afresh at each step, so it must stay unchanged while this runs or the
        // steps would touch different discussions.
        EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(EmMainActivity.instance.tempgid, 5);
        EmChatHistoryDbAdapter.getInstance().deleteSessionItem(EmMainActivity.instance.tempgid);
        EmChatHistoryDbAdapter.getInstance().delDiscussInfo(EmMainActivity.instance.tempgid);
        EmMainActivity.mapDiscuss.remove(EmMainActivity.instance.tempgid);
        EmMainActivity.instance.deletesession(EmMainActivity.instance.tempgid);
        Message msg = Message.obtain();
        msg.what = 359;
        msg.obj = EmMainActivity.instance.tempgid;
        EmMainActivity.uiHandler.sendMessage(msg);
    }
}
