/*
 * Deletes the group whose id is in EmMainActivity.instance.tempgid from the history database (kind
 * 1 rows, session, group info) and asks the group list to refresh. It then sends message 1000 to
 * an open chat screen showing that group. If no such screen exists, it posts a notice naming the
 * group instead. The group's map entry is dropped last.
 */
package com.em.mobile;

import android.os.Message;

import com.em.mobile.common.GroupInfo;
import com.em.mobile.util.EmChatHistoryDbAdapter;

class RemoveTickedGroupRunnable implements Runnable {
    final EmMainActivity.EMGroupResultImpl outer;

    RemoveTickedGroupRunnable(EmMainActivity.EMGroupResultImpl outer) {
        this.outer = outer;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The GroupInfo is looked up before anything is removed, so the notice can still show the
        // group's name.
        GroupInfo info = EmMainActivity.mapGroup.get(EmMainActivity.instance.tempgid);
        EmChatHistoryDbAdapter.getInstance().delDatabaseItemByJid(EmMainActivity.instance.tempgid, 1);
        EmChatHistoryDbAdapter.getInstance().deleteSessionItem(EmMainActivity.instance.tempgid);
        EmChatHistoryDbAdapter.getInstance().delGroupInfoByGid(EmMainActivity.instance.tempgid);
        Message sendmsg = Message.obtain();
        sendmsg.what = EmGroupListActivity.UPDATEGROUPLIST;
        // The group list screen may not exist, so it is signalled only when it does.
        if (EmGroupListActivity.getInstance() != null) {
            EmGroupListActivity.getInstance().uiHandler.sendMessage(sendmsg);
        }
        // Only one screen is signalled. The history screen is checked first, then the chat screen,
        // and each must have type 1 and a jid equal to the group id; otherwise the notice is
        // shown.
        if (EmChatHistoryActivity.instance != null && EmChatHistoryActivity.instance.type == 1 && EmChatHistoryActivity.instance.jid.equals(EmMainActivity.instance.tempgid)) {
            Message msg = Message.obtain();
            msg.what = 1000;
            if (EmChatHistoryActivity.instance != null) {
                EmChatHistoryActivity.instance.uiHandler.sendMessage(msg);
            }
        } else if (EmContactChatActivity.instance != null && EmContactChatActivity.instance.chatType == 1 && EmContactChatActivity.instance.jidss.equals(EmMainActivity.instance.tempgid)) {
            Message msg2 = Message.obtain();
            msg2.what = 1000;
            if (EmContactChatActivity.instance != null) {
                EmContactChatActivity.instance.uiHandler.sendMessage(msg2);
            }
        } else {
            StringBuilder buf = new StringBuilder();
            // With id g1 and stored name Team this builds group-string + ":Team(g1)" +
            // groupremove-string; with no GroupInfo the name part is empty.
            buf.append(EmMainActivity.instance.getString(R.string.group)).append(":").append(info != null ? info.getName() : "").append("(").append(EmMainActivity.instance.tempgid).append(")").append(EmMainActivity.instance.getString(R.string.groupremove));
            EmMainActivity.uiHandler.post(new ShowTickedGroupNoticeRunnable(this, buf));
        }
        // Removing the map entry comes after the notice text is built, because that text depends
        // on the earlier lookup.
        EmMainActivity.mapGroup.remove(EmMainActivity.instance.tempgid);
    }
}
