package com.em.mobile.service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.widget.EmContactChatView.ITEMRECORD;
import com.em.mobile.widget.EmContactChatView.ROLE;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every query is limited to the current user through the ownerid taken from EmNetManager, so rows
 * stored under another ownerid are never returned.
 */
public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {
    private SQLiteDatabase db;
    private static EmServiceDbAdapter instance;

    /**
     * ORDER BY direction cannot be a bound parameter, so only the literal words "desc" or "asc"
     * ever reach the SQL text. Null, blank or any other value becomes "asc", and " DESC " with
     * spaces or capitals still counts as "desc".
     */
    private static String sortDirection(String asc) {
        if (asc != null && asc.trim().equalsIgnoreCase("desc")) {
            return "desc";
        }
        return "asc";
    }

    /**
     * Returns at most ten records of one-to-one history with jid older than currentDate, windowed
     * by page from the newest end.
     */
    public List<ITEMRECORD> getPageCHByJidAndDate(String jid, int page, String asc, String currentDate){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        // The same three arguments serve both the count and the page query, so both must keep
        // their placeholders in this order. String.valueOf turns a null jid, owner or date into
        // the text "null", which matches rows holding that text, not NULL rows.
        String[] args = new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(currentDate)};
        // The date test compares text. It follows time order only while both the stored dates and
        // currentDate use the zero-padded yyyy-MM-dd HH:mm:ss form parsed below.
        String sql = "select count(*) from chathistory where jid = ? and ownerid = ? and date < ? ";
        Cursor cur = db.rawQuery(sql, args);
        // count(*) always yields exactly one row, so the loop reads it once.
        cur.moveToFirst();
        int total = 0;
        while (!cur.isAfterLast()) {
            total = cur.getInt(0);
            cur.moveToNext();
        }
        cur.close();
        // page counts rows already skipped from the newest end of the date order. With total 35
        // and page 10, 25 > 10, so the offset is 35 - 10 - 10 = 15 and rows 16 to 25 come back,
        // the ten just older than the newest ten.
        if (total-10 > page) {
            sql = "select * from chathistory where jid = ? and ownerid = ? and date < ?  order by date " + sortDirection(asc) + " limit 10 offset " + String.valueOf(total - page - 10);
            cur = db.rawQuery(sql, args);
        } else {
            // Here at most ten rows remain past page, so they are taken from the start. With total
            // 15 and page 10, size is 5 and rows 1 to 5 return. With total equal to page, limit 0
            // yields an empty list. With page beyond total the list returns empty before any
            // second query runs.
            int size = total - page;
            if (size < 0) {
                // The count cursor is already closed, so returning here leaves no cursor open.
                return recordLst;
            } else {
                sql = String.format("select * from chathistory where jid = ? and ownerid = ? and date <?  order by date " + sortDirection(asc) + " limit %d offset 0", size);
                cur = db.rawQuery(sql, args);
            }
        }
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String seqid = cur.getString(cur.getColumnIndex("seqid"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));
            int audioIsRead = cur.getInt(cur.getColumnIndex("audio_is_read"));
            int port = cur.getInt(cur.getColumnIndex("port"));
            int audioLength = cur.getInt(cur.getColumnIndex("audio_length"));
            String fid = cur.getString(cur.getColumnIndex("fid"));
            String uac = cur.getString(cur.getColumnIndex("uac"));

            // Role codes: 1 is the peer, 0 the local user, 3 a local SMS. Any other code leaves
            // the role null.
            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            // When date is null or not in this format the parse throws, the exception is
            // swallowed, and the record keeps the current time.
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.seqid = seqid;
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            record.audioIsRead = audioIsRead;
            record.port = port;
            record.fileLenght = audioLength;
            record.fid = fid;
            record.uac = uac;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    public List<ITEMRECORD> getPageCHByJid(String jid, int page, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String[] args = new String[]{String.valueOf(jid), String.valueOf(ownerid)};
        String sql = "select count(*) from chathistory where jid = ? and ownerid = ? ";
        Cursor cur = db.rawQuery(sql, args);
        cur.moveToFirst();
        int total = 0;
        while (!cur.isAfterLast()) {
            total = cur.getInt(0);
            cur.moveToNext();
        }
        cur.close();
        // Same windowing as getPageCHByJidAndDate without the date bound, for example total 35 and
        // page 10 give offset 15.
        if (total-10 > page) {
            sql = "select * from chathistory where jid = ? and ownerid = ?  order by date " + sortDirection(asc) + " limit 10 offset " + String.valueOf(total - page - 10);
            cur = db.rawQuery(sql, args);
        } else {
            int size = total - page;
            if (size < 0) {
                return recordLst;
            } else {
                sql = String.format("select * from chathistory where jid = ? and ownerid = ?  order by date " + sortDirection(asc) + " limit %d offset 0", size);
                cur = db.rawQuery(sql, args);
            }
        }
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            // Audio, port, fid and uac columns are not read here, so those record fields are left
            // unset.
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String seqid = cur.getString(cur.getColumnIndex("seqid"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.seqid = seqid;
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Returns at most the ten newest rows strictly older than timeStr, newest first. seqid is not
     * copied onto these records.
     */
    public List<ITEMRECORD> getPageTimeCHByJid(String jid,String timeStr){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from chathistory where jid = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(timeStr)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String callType = cur.getString(cur.getColumnIndex("calltype"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            String date = cur.getString(cur.getColumnIndex("date"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            String yunappTitle = cur.getString(cur.getColumnIndex("yunapptitle"));
            String yunappUrl = cur.getString(cur.getColumnIndex("yunappurl"));
            String apppw = cur.getString(cur.getColumnIndex("apppw"));
            String domain = cur.getString(cur.getColumnIndex("domain"));
            String echodataBody = cur.getString(cur.getColumnIndex("echodatabody"));
            String yunappPicUrl = cur.getString(cur.getColumnIndex("yunapppicurl"));
            int msgButton=cur.getInt(cur.getColumnIndex("hasbutton"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else if (role==0) {
                //自己
                tmpRole = ROLE.LOCAL;
            } else if (role == 3){
                //自己短信
                tmpRole = ROLE.LOCALSMS;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record = new ITEMRECORD(tmpRole, cal, content);
            record.callType = callType;
            record.picserver = picserver;
            record.yunappTitle=yunappTitle;
            record.yunappUrl=yunappUrl;
            record.msghasButton= msgButton;
            record.apppw = apppw;
            record.domain = domain;
            record.echodataBody = echodataBody;
            record.yunappPicUrl = yunappPicUrl;
            record.isFailed = isFailed;
            recordLst.add(record);
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Counts the current owner's rows with this jid, or 0 when the cursor has no row.
     */
    public int getCHTotalByJid(String jid){
        String sql = "select count(*) as total from chathistory where jid = ? and ownerid = ?";
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid())});
        int total = 0;
        if (cur.moveToFirst()){
            total = cur.getInt(cur.getColumnIndex("total"));
        }
        cur.close();
        return total;
    }

    /**
     * t selects the table: 1 is groupchathistory keyed by gid, 5 is discusschathistory keyed by
     * guid, anything else chathistory keyed by jid. Only these fixed names are formatted into the
     * SQL.
     */
    public String getSeqIdsByJid(String jid, int t){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ?";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        } else if (t== 5){
            table_name="discusschathistory";
            column_name = "guid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        // Drops the trailing comma, so three rows give "a,b,c". No rows gives null rather than an
        // empty string.
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
            return buf.toString();
        }
        return null;
    }

    /**
     * offset is a 1-based page number of ten rows by newest date: 1 reads rows 1 to 10, 3 skips
     * the first 20.
     */
    public String getSeqIdsByJid(String jid, int t, int offset){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? order by date desc limit 10 offset " + (offset-1)*10;
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }else if (t== 5){
            table_name="discusschathistory";
            column_name = "guid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
            return buf.toString();
        }
        return null;
    }

    /**
     * Unlike getSeqIdsByJid, offset here is a row count, not a page number. Only t == 1 switches
     * tables, so 5 still reads chathistory. The result is an empty string, not null, when nothing
     * matches.
     */
    public String getSeqIdsByTime(String jid, int t, String timeStr, String searchType, int offset){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? order by date desc limit 10 offset %d";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }
        sql = String.format(sql, table_name, column_name, offset);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
        }
        return buf.toString();
    }

    /**
     * Up to ten seqids strictly older than timeStr, newest first, joined by commas. Returns an
     * empty string when none match, and any t other than 1 reads chathistory.
     */
    public String getSeqIdsByTime(String jid, int t, String timeStr){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        StringBuffer buf = new StringBuffer();
        int total = 0;
        String table_name = "chathistory";
        String column_name = "jid";
        String sql = "select seqid from %s where %s = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
        if (t==1){
            table_name = "groupchathistory";
            column_name = "gid";
        }
        sql = String.format(sql, table_name, column_name);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(jid), String.valueOf(ownerid), String.valueOf(timeStr)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            ++total;
            buf.append(cur.getString(cur.getColumnIndex("seqid")));
            buf.append(",");
            cur.moveToNext();
        }
        cur.close();
        if (total>0){
            buf.deleteCharAt(buf.lastIndexOf(","));
        }
        return buf.toString();
    }

    /**
     * Reads every matching row with no limit. Any role other than 1 is treated as the local user.
     */
    public List<ITEMRECORD> getChatHistoryByGid(String gid, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from groupchathistory where gid = ? and ownerid = ? order by date " + sortDirection(asc);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(gid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String jid = cur.getString(cur.getColumnIndex("chatjid"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else {
                //自己
                tmpRole = ROLE.LOCAL;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            // Peer rows carry the sender name and chatjid. Local rows are built without them, and
            // the name column is read only for peer rows.
            ITEMRECORD record;
            if (tmpRole==ROLE.LOCAL){
                record = new ITEMRECORD(tmpRole, cal, content);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }else{
                String name = cur.getString(cur.getColumnIndex("name"));
                record = new ITEMRECORD(name, tmpRole, cal, content, jid);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }

    /**
     * Same reading as getChatHistoryByGid, on discusschathistory keyed by guid.
     */
    public List<ITEMRECORD> getChatHistoryByGuid(String guid, String asc){
        String ownerid = EmNetManager.getNetManagerInstance().getUserJid();
        List<ITEMRECORD> recordLst = new ArrayList<ITEMRECORD>();
        String sql = "select * from discusschathistory where guid = ? and ownerid = ? order by date " + sortDirection(asc);
        Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(guid), String.valueOf(ownerid)});
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            String content = cur.getString(cur.getColumnIndex("content"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String jid = cur.getString(cur.getColumnIndex("chatjid"));
            String picserver = cur.getString(cur.getColumnIndex("picserver"));
            int role = cur.getInt(cur.getColumnIndex("role"));
            int isFailed = cur.getInt(cur.getColumnIndex("isfailed"));

            ROLE tmpRole = null;
            if (role == 1) {
                //别人
                tmpRole = ROLE.PEER;
            } else {
                //自己
                tmpRole = ROLE.LOCAL;
            }
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
            } catch (Exception e) {
            }
            ITEMRECORD record;
            if (tmpRole==ROLE.LOCAL){
                record = new ITEMRECORD(tmpRole, cal, content);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }else{
                String name = cur.getString(cur.getColumnIndex("name"));
                record = new ITEMRECORD(name, tmpRole, cal, content, jid);
                record.picserver = picserver;
                record.isFailed = isFailed;
                recordLst.add(record);
            }
            cur.moveToNext();
        }
        cur.close();
        return recordLst;
    }
}
