/*
 * Rebuilds the locally stored organisation data on the IntentService worker thread, reading from
 * the static trees held by EmMainActivity. It deletes the department and union tables, writes the
 * unions and their members, marks the reserved frequent-contact union, and walks the main tree
 * inside one database transaction. It then stores the ids of the top-level departments and posts
 * message 340 to the main activity's handler.
 */
package com.em.mobile;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import android.util.Log;

import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.ArrayList;
import java.util.List;

public class EmSaveRosterService extends IntentService {
    public EmSaveRosterService() {
        super("EmSaveRosterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The old rows are deleted first, so the writes below replace the stored data instead of
        // adding to it.
        EmChatHistoryDbAdapter.getInstance().delPrimaryDepartment();
        EmChatHistoryDbAdapter.getInstance().delDepartment();
        EmChatHistoryDbAdapter.getInstance().delUnionRoster();
        EmChatHistoryDbAdapter.getInstance().delUnion();
        EmChatHistoryDbAdapter.getInstance().addUnionItems(EmMainActivity.unionids);
        // The union id list is used up: it is cleared and set to null once it has been written.
        EmMainActivity.unionids.clear();
        EmMainActivity.unionids = null;
        for (EmMainActivity.NODE node = EmMainActivity.mainunion.child; node != null; node = node.brother) {
            EmChatHistoryDbAdapter.getInstance().addUnionRosterItem(node.id, node.name,
                    node.personlist);
        }
        for (EmMainActivity.NODE node = EmMainActivity.mainunion.child; node != null; node = node.brother) {
            // Only the first union with this reserved name is flagged as always-contact and given
            // the localized name.
            if (node.getName().equals("Frequent Contact List(Reserve)")) {
                node.balwayscontact = true;
                node.setName(EmMainActivity.instance.getString(R.string.frequentcontact)
                        .toString());
                break;
            }
        }

        Log.d("SQLiteDatabase0000000000000000000000000000000000000000000000",
                "begin");

        String loginid = EmApplication.getInstance().getUserId_2();
        SQLiteDatabase db = EmChatHistoryDbAdapter.getInstance().getDB();
        // The writes made during SortTraverse are batched in one transaction; endTransaction
        // commits them because setTransactionSuccessful was called first.
        db.beginTransaction();
        EmMainActivity.SortTraverse(EmMainActivity.maintree.child, loginid);
        db.setTransactionSuccessful();
        db.endTransaction();

        Log.d("SQLiteDatabase0000000000000000000000000000000000000000000000",
                "end");

        // Collects the ids of the main tree's direct children, which are stored together with the
        // root's person list.
        List<Integer> mylist = new ArrayList<Integer>();
        ArrayList<String> personlist = EmMainActivity.maintree.personlist;
        for (EmMainActivity.NODE node = EmMainActivity.maintree.child; node != null; node = node.brother) {
            mylist.add(node.id);
        }
        EmChatHistoryDbAdapter.getInstance().addPrimaryDepartmentItem(mylist, personlist);
        mylist.clear();

        Message msg = new Message();
        // Posted only after every database write above has finished.
        msg.what = 340;
        EmMainActivity.uiHandler.sendMessage(msg);
    }
}
