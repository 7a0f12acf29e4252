/*
 * Cleans up after a group has ended, keyed by EmMainActivity.instance.tempgid, which is read again
 * at each use. It does nothing when mapGroup has no entry for that id. Otherwise it deletes the
 * group's type-1 chat rows, its session and its stored info, and asks the group list to refresh.
 * It then either posts ShowEndedGroupNoticeRunnable to the main handler or sends message 1000 to
 * an open history screen on that group.
 */
package com.em.mobile;

import android.os.Message;

import com.em.mobile.common.GroupInfo;
import com.em.mobile.util.EmChatHistoryDbAdapter;

class RemoveEndedGroupRunnable implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;

    RemoveEndedGroupRunnable(EmMainActivity.EMGroupResultImpl outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        GroupInfo info = EmMainActivity.mapGroup.get(EmMainActivity.instance.tempgid);
        // With no map entry, nothing is deleted and no message is sent.
        if (info != null) {
            EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(EmMainActivity.instance.tempgid, 1);
            EmChatHistoryDbAdapter.getInstance().deleteSessionItem(EmMainActivity.instance.tempgid);
            EmChatHistoryDbAdapter.getInstance().delGroupInfoByGid(EmMainActivity.instance.tempgid);
            Message sendmsg = Message.obtain();
            sendmsg.what = EmGroupListActivity.UPDATEGROUPLIST;
            // The refresh is sent only while the group list instance exists.
            if (EmGroupListActivity.getInstance() != null) {
                EmGroupListActivity.getInstance().uiHandler.sendMessage(sendmsg);
            }
            // Unless a chat-history screen is open on this group with type 1, a notice is posted
            // and the map entry is removed here.
            if (EmChatHistoryActivity.instance == null || EmChatHistoryActivity.instance.type != 1 || !EmChatHistoryActivity.instance.jid.equals(EmMainActivity.instance.tempgid)) {
                StringBuilder buf = new StringBuilder();
                buf.append(EmMainActivity.instance.getString(R.string.group)).append(":").append(info.getName()).append("(").append(EmMainActivity.instance.tempgid).append(")").append(EmMainActivity.instance.getString(R.string.groupended));
                // ShowEndedGroupNoticeRunnable copies tempgid into its gid when built here, so its
                // later cleanup targets this group even if tempgid changes first.
                EmMainActivity.uiHandler.post(new ShowEndedGroupNoticeRunnable(this, buf));
                // Removed now, before the posted notice runs; the notice removes the same key
                // again by its own gid.
                EmMainActivity.mapGroup.remove(EmMainActivity.instance.tempgid);
                return;
            }
            // The open-chat path sends message 1000 and leaves the mapGroup entry in place.
            Message msg = Message.obtain();
            msg.what = 1000;
            if (EmChatHistoryActivity.instance != null) {
                EmChatHistoryActivity.instance.uiHandler.sendMessage(msg);
            }
        }
    }
}
