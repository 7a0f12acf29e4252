package com.em.mobile.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.service.aidl.EmAddPersonInfoInterface;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.hz2py;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.jivesoftware.smack.packet.RosterPacket;

// Wraps SQLite access for departments, roster entries, latest records,
// sessions, calls and tel conferences.
public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {
    private SQLiteDatabase db;
    /**
     * When null, getRosterItems skips the per-person callback.
     */
    EmAddPersonInfoInterface addinterface;

    /**
     * Department record parsed from "|"-joined columns. ids and jids are null when the column is
     * null.
     */
    public static class DBDEPARTMENT {
        public String id;
        public String name;
        public String[] ids;
        public String[] jids;
        public int sum;
    }

    /**
     * Joins ids and jids with "|", so ids 3, 7, 9 become "3|7|9". A null or empty list stores a
     * null column. Each call inserts another row for the user rather than replacing one.
     */
    public void addPrimaryDepartmentItem(List<Integer> ids, List<String> jids) {
        String idsStr = null, jidsStr = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        if ((ids != null) && (ids.size() > 0)) {
            idsStr = String.format("%d", ids.get(0));
            if (ids.size() > 1) {
                int len = ids.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%d", ids.get(i));
                    idsStr += value;
                }
            }
        }

        if ((jids != null) && (jids.size() > 0)) {
            jidsStr = jids.get(0);
            if (jids.size() > 1) {
                int len = jids.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%s", jids.get(i));
                    jidsStr += value;
                }
            }
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("jid", jid);
        initialValues.put("ids", idsStr);
        initialValues.put("jids", jidsStr);

        db.insert("primary_department", null, initialValues);
    }

    /**
     * Reads the user's primary row into a record; only ids and jids are filled. If several rows
     * match, the last one read wins.
     */
    public DBDEPARTMENT getPrimaryInfos() {
        DBDEPARTMENT dbDepartment = new DBDEPARTMENT();

        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String ids = c.getString(c.getColumnIndex("ids"));
            if (ids != null) {
                if (ids.contains("|") == true) {
                    dbDepartment.ids = ids.split("\\|");
                }
            }
            String jids = c.getString(c.getColumnIndex("jids"));
            if (jids != null) {
                if (jids.contains("|") == true) {
                    dbDepartment.jids = jids.split("\\|");
                } else {
                    // A single jid without a separator becomes a one-element array.
                    dbDepartment.jids = new String[1];
                    dbDepartment.jids[0] = jids;
                }
            }

            c.moveToNext();
        }

        c.close();
        return dbDepartment;
    }

    public String[] getPrimaryDepartments() {
        String[] ids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String id_s = null;
            id_s = c.getString(c.getColumnIndex("ids"));
            if (id_s == null) {
                c.close();
                return null;
            }

            if (id_s.contains("|") == true) {
                ids = id_s.split("\\|");
            } else {
                ids = new String[1];
                ids[0] = id_s;
            }
            c.moveToNext();
        }

        c.close();
        // Ids come back in the reverse of their stored order, so the id appended last comes first.
        // If several rows match, only the last row read survives. A row with null ids makes the
        // whole call return null.
        reverseArray(ids);
        return ids;
    }

    //数组反转
    private void reverseArray(String[] array) {
        if (array == null) {
            return;
        }

        // Swaps pairs from both ends toward the middle, in place. For five items len is 4: i=0
        // swaps 0 and 4, i=1 swaps 1 and 3, then 4 > 4 fails and index 2 stays. One item gives len
        // 0 and no swap. An empty array gives -1 and no loop.
        int len = array.length - 1;
        int i = 0;
        while (len > (i * 2)) {
            String temp = array[i];
            array[i] = array[len - i];
            array[len - i] = temp;
            i++;
        }
    }

    /**
     * Same parsing as getPrimaryDepartments, but jids keep their stored order. A null column
     * returns null.
     */
    public String[] getPrimaryPersons() {
        String[] jids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from primary_department where jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String personids_s = null;
            personids_s = c.getString(c.getColumnIndex("jids"));
            if (personids_s == null) {
                c.close();
                return null;
            }

            if (personids_s.contains("|") == true) {
                jids = personids_s.split("\\|");
            } else {
                jids = new String[1];
                jids[0] = personids_s;
            }
            c.moveToNext();
        }

        c.close();
        return jids;
    }

    /*从数据库删除部门以及所包含的人员*/
    public void delDepartment() {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        // Clears every department row of the current user in one statement.
        String sql = "delete from department_roster where jid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    /**
     * Stores one department row per call, with ids and jids joined by "|" as in
     * addPrimaryDepartmentItem. sum is saved as given.
     */
    public void addDepartmentItem(Integer department, String name, List<Integer> ds, List<String> js, int sum) {
        String ids = null, jids = null;
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        if ((ds != null) && (ds.size() > 0)) {
            ids = String.format("%d", ds.get(0));
            if (ds.size() > 1) {
                int len = ds.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%d", ds.get(i));
                    ids += value;
                }
            }
        }

        if ((js != null) && (js.size() > 0)) {
            jids = String.format("%s", js.get(0));
            if (js.size() > 1) {
                int len = js.size();
                for (int i = 1; i < len; i++) {
                    String value = String.format("|%s", js.get(i));
                    jids += value;
                }
            }
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put("jid", jid);
        initialValues.put("id", String.format("%d", department));
        initialValues.put("name", name);
        initialValues.put("ids", ids);
        initialValues.put("jids", jids);
        initialValues.put("sum", sum);

        db.insert("department_roster", null, initialValues);
    }


    public void addDepartmentItemid(Integer id, Integer did) {
        String idsString = null;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        String sql = "select * from department_roster where jid = ? and id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.format("%d", id)});

        c.moveToFirst();

        // Appends did to the department's ids: "3|7" plus 9 gives "3|7|9", and a null column
        // starts with just "9". If no row matches, the value stays null and the update below
        // changes nothing.
        while (c.isAfterLast() == false) {
            idsString = c.getString(c.getColumnIndex("ids"));
            if (idsString == null) {
                idsString = String.format("%d", did);
            } else {
                idsString += String.format("|%d", did);
            }

            c.moveToNext();
        }
        c.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put("ids", idsString);
        db.update("department_roster", initialValues, "jid=? and id=?", new String[]{jid, String.format("%d", id)});
    }

    public void addDepartmentItemjid(Integer id, String dname) {
        String jidString = null;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();

        String sql = "select * from department_roster where jid = ? and id = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.format("%d", id)});

        c.moveToFirst();

        // Same append as for ids, applied to the jids column with the given name.
        while (c.isAfterLast() == false) {
            jidString = c.getString(c.getColumnIndex("jids"));
            if (jidString == null) {
                jidString = String.format("%s", dname);
            } else {
                jidString += String.format("|%s", dname);
            }

            c.moveToNext();
        }
        c.close();

        ContentValues initialValues = new ContentValues();
        initialValues.put("jids", jidString);
        db.update("department_roster", initialValues, "jid=? and id=?", new String[]{jid, String.format("%d", id)});
    }

    /**
     * Builds the department record for the current user. Ids are reversed as in
     * getPrimaryDepartments, while jids keep their stored order. With no matching row only id is
     * set, and sum stays 0.
     */
    public DBDEPARTMENT getDBDepartment(String department) {
        String[] ids = null;
        String[] jids = null;
        String name = null;

        DBDEPARTMENT dbDepartment = new DBDEPARTMENT();
        dbDepartment.id = department;

        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from department_roster where jid = ? and id = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(department)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            name = c.getString(c.getColumnIndex("name"));
            String ids_s = c.getString(c.getColumnIndex("ids"));
            String jids_s = c.getString(c.getColumnIndex("jids"));

            int person_sum = c.getInt(c.getColumnIndex("sum"));

            // A column without a separator becomes a one-element array; a null column stays null.
            if (ids_s != null) {
                if (ids_s.contains("|") == true) {
                    ids = ids_s.split("\\|");
                } else {
                    ids = new String[1];
                    ids[0] = ids_s;
                }
            } else {
                ids = null;
            }

            if (jids_s != null) {
                if (jids_s.contains("|") == true) {
                    jids = jids_s.split("\\|");
                } else {
                    jids = new String[1];
                    jids[0] = jids_s;
                }
            } else {
                jids = null;
            }

            dbDepartment.id = department;
            dbDepartment.name = name;
            reverseArray(ids);
            dbDepartment.ids = ids;
            dbDepartment.jids = jids;
            dbDepartment.sum = person_sum;

            c.moveToNext();
        }
        c.close();
        return dbDepartment;
    }

    public void delDatabaseItemByJid(String jid, int tableId) {
        String sql = null;
        // 0: single chat history, 5: discussion history, otherwise group chat history
        if (tableId == 0) {
            sql = "delete from chathistory where jid = ?";
        } else if (tableId == 5) {
            sql = "delete from discusschathistory where guid = ?";
        } else {
            sql = "delete from groupchathistory where gid = ?";
        }

        // The same argument is matched against jid, guid or gid, depending on the table chosen
        // above.
        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    public void addLatestItems(Collection<EmMainActivity.LATESTRECORD> records, String ownerid) {
        // Replaces the owner's whole list. Old rows are deleted first and every record is inserted
        // again, so an empty collection leaves the owner with no rows.
        String sql = "delete from latest where ownerid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(ownerid)});

        Iterator<EmMainActivity.LATESTRECORD> rec = records.iterator();
        while (rec.hasNext()) {
            EmMainActivity.LATESTRECORD record = rec.next();

            ContentValues initialValues = new ContentValues();
            initialValues.put("id", record.id);
            initialValues.put("ownerid", ownerid);
            // The enum ordinal is stored, so reordering or inserting constants in the record type
            // changes the meaning of rows already saved.
            initialValues.put("type", record.type.ordinal());
            db.insert("latest", null, initialValues);
        }
    }

    public void addRosterItems(final Collection<RosterPacket.Item> rosterItems, boolean force) {
        String groupsString = "";
        String ownerjid = EmNetManager.getNetManagerInstance().getUserJid();

        // All rows of the batch are written inside one transaction so they are committed together.
        db.beginTransaction();
        Iterator<RosterPacket.Item> rosterItem = rosterItems.iterator();
        while (rosterItem.hasNext()) {
            RosterPacket.Item item = rosterItem.next();
            Iterator<String> nameIter = item.getGroupNames().iterator();
            // Reset for each item so groups do not carry over from the previous entry. Names are
            // joined with a trailing separator that is cut below: A and B give "A|B|", then "A|B".
            // An item with no groups keeps null, and the groups column is then left out.
            groupsString = null;
            while (nameIter.hasNext()) {
                String name = nameIter.next();
                if (groupsString == null) {
                    groupsString = name + "|";
                } else {
                    groupsString += name + "|";
                }
            }

            if (groupsString != null) {
                groupsString = groupsString.substring(0, groupsString.length() - 1);
            }

            addRosterItem(ownerjid, item.getUser(), item.getName(), item.getMobile(), item.getTelephone(), item.getItemTop(), groupsString, item.getAsk(), item.getSubscription(), force);
            // The in-memory roster map is refreshed alongside the database, keyed by user.
            EmNetManager.getNetManagerInstance().mapRoster.put(item.getUser(), item);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void addRosterItem(String jid, String user, String name, String mobile, String telephone, String top, String groups, String ask, String subscription, boolean force) {
        ContentValues initialValues = new ContentValues();

        initialValues.put("jid", jid);
        initialValues.put("user", user);
        initialValues.put("name", name);
        // Full and initial-letter pinyin are derived from the display name on every write, so a
        // name change refreshes both.
        String py = hz2py.utf8_to_pinyin(name);
        initialValues.put("pinyin", py);
        py = hz2py.utf8_to_headpinyin(name);
        initialValues.put("headpinyin", py);

        if (null != mobile) {
            initialValues.put("mobile", mobile);
        }

        if (null != telephone) {
            initialValues.put("telephone", telephone);
        }

        if (null != groups) {
            initialValues.put("groups", groups);
        }

        if (null != ask) {
            initialValues.put("ask", ask);
        }

        if (null != subscription) {
            initialValues.put("subscription", subscription);
        }

        // With force the row is inserted without looking for an existing one. Otherwise the row
        // keyed by owner jid and user is updated, and a new row is inserted only when nothing
        // matched. Null optional fields are left out, so an update keeps their stored values.
        if (true == force) {
            db.insert("roster", null, initialValues);
        } else {
            int count = db.update("roster", initialValues, "jid=? and user=?", new String[]{jid, user});
            if (count <= 0) {
                db.insert("roster", null, initialValues);
            }
        }
    }

    /**
     * Returns the user of the first matching row with a mutual subscription, or null.
     */
    public String getRosterItemJidbyMobile(String mobile) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select user from roster where jid = ? and mobile = ? and subscription ='both'";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(mobile)});
        if (c.moveToFirst()) {
            String jidString = c.getString(c.getColumnIndex("user"));
            c.close();
            return jidString;
        } else {
            c.close();
            return null;
        }
    }

    public RosterPacket.Item getRosterItem(String user) {
        // The owner is taken from the application's user id here, not from EmNetManager.
        String jid = EmApplication.getInstance().getUserId_2();
        String sql = "select * from roster where jid = ? and user = ? and subscription ='both'";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(user)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String userString = c.getString(c.getColumnIndex("user"));
            String nameString = c.getString(c.getColumnIndex("name"));
            String mobileString = c.getString(c.getColumnIndex("mobile"));
            String telephoneString = c.getString(c.getColumnIndex("telephone"));
            String groupsString = c.getString(c.getColumnIndex("groups"));
            String groupsStrings[] = null;

            // Rows without groups are skipped. Only the first row that has groups is returned;
            // otherwise null.
            if (groupsString == null) {
                c.moveToNext();
                continue;
            }

            if (groupsString.contains("|") == true) {
                // A value without a separator is added below as a single group name.
                groupsStrings = c.getString(c.getColumnIndex("groups")).split("\\|");

            }

            RosterPacket.Item item = new RosterPacket.Item(userString, nameString, mobileString, telephoneString, "0");

            if (groupsStrings != null) {
                for (String group : groupsStrings) {
                    item.addGroupName(group);
                }
            } else {
                item.addGroupName(groupsString);
            }

            c.close();
            return item;
        }
        c.close();
        return null;
    }

    public List<RosterPacket.Item> getRosterItems() {
        List<RosterPacket.Item> items = new ArrayList<RosterPacket.Item>();
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        // Only rows with a mutual subscription are loaded.
        String sql = "select * from roster where jid = ? and subscription ='both'";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid)});

        c.moveToFirst();

        while (c.isAfterLast() == false) {
            String userString = c.getString(c.getColumnIndex("user"));
            String nameString = c.getString(c.getColumnIndex("name"));
            String mobileString = c.getString(c.getColumnIndex("mobile"));
            String telephoneString = c.getString(c.getColumnIndex("telephone"));
            String groupsString = c.getString(c.getColumnIndex("groups"));
            String groupsStrings[] = null;
            String pinyinName = c.getString(c.getColumnIndex("pinyin"));
            String headPinyin = c.getString(c.getColumnIndex("headpinyin"));

            // When the roster holds an entry whose user ends with the owner jid, its name becomes
            // the user's display name.
            if (userString.endsWith(jid)) {
                EmNetManager.getNetManagerInstance().setUserName(nameString);
            }

            // Entries without groups are dropped entirely: they are not returned, not put in the
            // roster map and not passed to the callback.
            if (groupsString == null) {
                c.moveToNext();
                continue;
            }

            if (groupsString.contains("|") == true) {
                groupsStrings = c.getString(c.getColumnIndex("groups")).split("\\|");
            }

            RosterPacket.Item item = new RosterPacket.Item(userString, nameString, mobileString, telephoneString, "0", groupsString, pinyinName, headPinyin);

            if (groupsStrings != null) {
                for (String group : groupsStrings) {
                    item.addGroupName(group);
                }
            } else {
                item.addGroupName(groupsString);
            }

            EmNetManager.getNetManagerInstance().mapRoster.put(userString, item);

            if (addinterface != null) {
                // A failed remote call is ignored so the remaining rows still load.
                try {
                    addinterface.HandlePersonInfo(userString, nameString, mobileString, telephoneString, groupsString, pinyinName, headPinyin, "0");
                } catch (RemoteException e) {
                }
            }
            items.add(item);
            c.moveToNext();
        }

        c.close();

        return items;
    }

    public void deleteAllSessionItems() {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from session where ownerid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid)});
    }

    public void clearSessionItemMsgNum(String name) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "select * from session where ownerid = ? and jid = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(name)});

        c.moveToFirst();

        // The select only tests for a match. Each pass runs the same update, which zeroes the
        // count on every matching row.
        while (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("unreadmsg", 0);
            db.update("session", initialValues, "ownerid=? and jid=?", new String[]{jid, name});
            c.moveToNext();
        }
        c.close();
    }

    public void delCallItem(String name) {
        String jid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from calltable where ownerid = ? and guid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(jid), String.valueOf(name)});
    }

    public void updateCallItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from calltable where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        // Acts as an upsert on owner and guid. An update rewrites only type, name, count, date and
        // prompt; jid, no and isMobileContact keep their first stored values.
        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("type", (Integer) call.get("type"));
            initialValues.put("name", (String) call.get("name"));
            initialValues.put("count", (Integer) call.get("count"));
            initialValues.put("date", (Long) call.get("date"));
            initialValues.put("prompt", (String) call.get("prompt"));
            db.update("calltable", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addCallItem(call);
        }
    }

    public void addCallItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        ContentValues initialValues = new ContentValues();
        initialValues.put("ownerid", ownerid);
        // Map values must have exactly these types or the cast throws ClassCastException. A
        // missing key stores null.
        initialValues.put("type", (Integer) call.get("type"));
        initialValues.put("name", (String) call.get("name"));
        initialValues.put("count", (Integer) call.get("count"));
        initialValues.put("date", (Long) call.get("date"));
        initialValues.put("prompt", (String) call.get("prompt"));

        String sjid = (String) call.get("jid");
        initialValues.put("jid", sjid);

        String sno = (String) call.get("no");
        initialValues.put("no", sno);

        String sguid = (String) call.get("guid");
        initialValues.put("guid", sguid);

        Boolean ismobile = (Boolean) call.get("isMobileContact");
        // Only an explicit false stores 0. A missing or null flag counts as a mobile contact and
        // stores 1.
        if ((ismobile != null) && (ismobile == false)) {
            initialValues.put("isMobileContact", 0);
        } else {
            initialValues.put("isMobileContact", 1);
        }

        db.insert("calltable", null, initialValues);
    }

    public void delTelItem(String name) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String sql = "delete from tel_conference where ownerid = ? and guid = ?";
        db.execSQL(sql, new Object[]{String.valueOf(ownerid), String.valueOf(name)});
    }

    public void updateTelItem2(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from tel_conference where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        // Upsert on owner and guid. An update changes only date and nos.
        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("date", (Long) call.get("date"));
            initialValues.put("nos", (String) call.get("nos"));
            db.update("tel_conference", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addTelItem(call);
        }
    }

    public void updateTelItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        String guid = (String) call.get("guid");

        String sql = "select * from calltable where ownerid = ? and guid = ?";

        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(ownerid), String.valueOf(guid)});

        c.moveToFirst();

        if (!c.isAfterLast()) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("date", (Integer) call.get("date"));
            initialValues.put("nos", (String) call.get("nos"));

            db.update("tel_conference", initialValues, "ownerid=? and guid=?", new String[]{ownerid, guid});
            c.close();
        } else {
            c.close();
            addTelItem(call);
        }
    }

    public void addTelItem(HashMap<String, Object> call) {
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();

        ContentValues initialValues = new ContentValues();
        initialValues.put("ownerid", ownerid);
        initialValues.put("date", (Long) call.get("date"));
        initialValues.put("nos", (String) call.get("nos"));

        String sguid = (String) call.get("guid");
        initialValues.put("guid", sguid);

        // insert returns the new row id, or -1 if the row could not be written.
        long id = db.insert("tel_conference", null, initialValues);
        Log.d("DB", "id=" + id);
    }
}
