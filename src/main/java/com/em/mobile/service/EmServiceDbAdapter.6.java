package com.em.mobile.service;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.common.CompanyApp;
import com.em.mobile.service.aidl.EmChatInterface;
import com.em.mobile.service.aidl.EmSmsChatInterface;
import com.em.mobile.widget.EmContactChatView.ITEMRECORD;
import com.em.mobile.widget.EmContactChatView.ROLE;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every query and delete here filters on ownerid equal to the current user's jid from
 * EmNetManager, so rows stored under other owners are never read or changed.
 */
public class EmServiceDbAdapter implements EmChatInterface, EmSmsChatInterface {
	private SQLiteDatabase db;
	private static EmServiceDbAdapter instance = null;

	// 群聊天分页查询，position 为已加载的条数
	public List<ITEMRECORD> getPageCHByGid(String gid, int position, String sortOrder) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(gid), String.valueOf(userId) };

		Cursor countCursor = db.rawQuery("select count(*) from groupchathistory where gid = ? and ownerid = ? ", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		// A full page of 10 is taken when more than 9 rows remain past position. For total 50 and
		// position 0 this reads limit 10 offset 41, counted in the order sortOrder gives.
		if (total - 10 > position - 1) {
			// sortOrder is pasted into the SQL text rather than bound, so it must be a bare
			// ordering keyword such as asc or desc.
			String pageSql = "select * from groupchathistory where gid = ? and ownerid = ?  order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10 + 1);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			// Fewer than 10 rows remain here. A count of 0 or below returns the empty list;
			// otherwise count + 1 rows are read from the start, e.g. total 8 and position 0 gives
			// limit 9 offset 0.
			int count = total - position;
			if (count - 1 < 0) {
				return history;
			}
			String pageSql = String.format("select * from groupchathistory where gid = ? and ownerid = ?  order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count + 1));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content"));
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			// Only role 1 counts as the peer; any other stored value, including a null column that
			// getInt reads as 0, is treated as the local user.
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				// A date that does not match this pattern leaves c at the current time, so the
				// item still carries a timestamp.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}

	// 按时间之前的记录进行群聊天分页查询
	public List<ITEMRECORD> getPageCHByGidAndDate(String gid, int position, String sortOrder, String curTime) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(gid), String.valueOf(userId), String.valueOf(curTime) };

		Cursor countCursor = db.rawQuery("select count(*) from groupchathistory where gid = ? and ownerid = ? and date < ?", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		// For total 50 and position 0 this reads limit 10 offset 40, so in ascending order the
		// page is the 10 latest rows before curTime.
		if (total - 10 > position) {
			String pageSql = "select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			// A count of 0 still runs the query with limit 0 and yields an empty list; only a
			// negative count returns early. For total 12 and position 5 this reads limit 7 offset
			// 0.
			int count = total - position;
			if (count < 0) {
				return history;
			}
			String pageSql = String.format("select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			// Content is trimmed here, unlike in getPageCHByGid, so leading and trailing
			// whitespace is dropped.
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content")).trim();
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}

	// 按时间之前的记录进行讨论组聊天分页查询
	public List<ITEMRECORD> getPageCHByGuidAndDate(String guid, int position, String sortOrder, String curTime) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		String[] args = new String[] { String.valueOf(guid), String.valueOf(userId), String.valueOf(curTime) };

		Cursor countCursor = db.rawQuery("select count(*) from discusschathistory where guid = ? and ownerid = ? and date < ?", args);
		countCursor.moveToFirst();
		int total = 0;
		while (!countCursor.isAfterLast()) {
			total = countCursor.getInt(0);
			countCursor.moveToNext();
		}
		countCursor.close();

		Cursor pageCursor;
		// Same arithmetic as the group variant, over discussion rows before curTime: total 50 and
		// position 0 gives limit 10 offset 40.
		if (total - 10 > position) {
			String pageSql = "select * from discusschathistory where guid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit 10 offset " + String.valueOf(total - position - 10);
			pageCursor = db.rawQuery(pageSql, args);
		} else {
			int count = total - position;
			if (count < 0) {
				return history;
			}
			String pageSql = String.format("select * from discusschathistory where guid = ? and ownerid = ? and date < ? order by date "
					+ sortOrder + " limit %d offset 0", Integer.valueOf(count));
			pageCursor = db.rawQuery(pageSql, args);
		}

		pageCursor.moveToFirst();
		while (!pageCursor.isAfterLast()) {
			String chatContent = pageCursor.getString(pageCursor.getColumnIndex("content")).trim();
			String date = pageCursor.getString(pageCursor.getColumnIndex("date"));
			String chatjid = pageCursor.getString(pageCursor.getColumnIndex("chatjid"));
			String seqid = pageCursor.getString(pageCursor.getColumnIndex("seqid"));
			String picServer = pageCursor.getString(pageCursor.getColumnIndex("picserver"));
			int role = pageCursor.getInt(pageCursor.getColumnIndex("role"));
			int isFailed = pageCursor.getInt(pageCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				String name = pageCursor.getString(pageCursor.getColumnIndex("name"));
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.seqid = seqid;
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			pageCursor.moveToNext();
		}
		pageCursor.close();
		return history;
	}
	
	// 根据时间使其中断群聊天分页查询
	public List<ITEMRECORD> getPageTimeCHByGid(String gid, String curTime) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		List<ITEMRECORD> history = new ArrayList<ITEMRECORD>();
		
		// Always the 10 newest rows before curTime, newest first; this method takes no sortOrder.
		String firstGroupChatSql = "select * from groupchathistory where gid = ? and ownerid = ? and date < ? order by date desc limit 10 offset 0";
		
		Cursor firstCursor = db.rawQuery(firstGroupChatSql,new String[] { String.valueOf(gid), String.valueOf(userId), String.valueOf(curTime) });
		
		firstCursor.moveToFirst();
		String name = "";
		while (!firstCursor.isAfterLast()) {
			String chatContent = firstCursor.getString(firstCursor.getColumnIndex("content"));
			String date = firstCursor.getString(firstCursor.getColumnIndex("date"));
			String chatjid = firstCursor.getString(firstCursor.getColumnIndex("chatjid"));
			String picServer = firstCursor.getString(firstCursor.getColumnIndex("picserver"));
			int role = firstCursor.getInt(firstCursor.getColumnIndex("role"));
			int isFailed = firstCursor.getInt(firstCursor.getColumnIndex("isfailed"));
			ROLE mrole = role == 1 ? ROLE.PEER : ROLE.LOCAL;
			Calendar c = Calendar.getInstance();
			try{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(sdf.parse(date));
			}catch(Exception e){
				//添加异常，保证c不等于空
			}
			if(mrole==ROLE.LOCAL){
				ITEMRECORD item = new ITEMRECORD(mrole,c,chatContent);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}else{
				name = firstCursor.getString(firstCursor.getColumnIndex("name"));
				// seqid is not read in this method, so peer items built here leave it unset.
				ITEMRECORD item = new ITEMRECORD(name,mrole,c,chatContent,chatjid);
				item.picserver = picServer;
				item.isFailed = isFailed;
				history.add(item);
			}
			
			firstCursor.moveToNext();
		}
		firstCursor.close();
		return history;
		
	}


	/**
	 * Returns 0 when the query gives no row.
	 */
	public int getCHTotalByGid(String gid) {
		String sql = "select count(*) as total from groupchathistory where gid = ? and ownerid = ?";
		Cursor totalCur = db.rawQuery(sql, new String[] { String.valueOf(gid), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		int total = 0;
		if(totalCur.moveToFirst()){
			total = totalCur.getInt(totalCur.getColumnIndex("total"));
		}
		totalCur.close();
		return total;
	}

	public String getRecentTimeMillByType(String info, int type) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		// Type 0 reads one-to-one history keyed by jid; any other type reads group history keyed
		// by gid.
		String sql = "select date from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? order by date desc";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(info), String.valueOf(userId) });
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = "";
		// With no rows date stays empty, which fails to parse and makes the method return an empty
		// string.
		if(c.moveToFirst()){
			date = c.getString(c.getColumnIndex("date"));
		}
		c.close();
		long timeMill;
		try {
			// The text is read in the device's default time zone, so the same stored date gives
			// different milliseconds on devices set to different zones.
			timeMill = sdf.parse(date).getTime();
		} catch (ParseException e) {
			return "";
		}
		return String.valueOf(timeMill);
	}

	public String getTimeMillByPosition(String info, int type, int position) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		// position is an offset from the newest row: 0 gives the latest date, 1 the one before it,
		// and an offset past the end gives an empty string.
		String sql = "select date from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? order by date desc limit 1 offset " + position;
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(info), String.valueOf(userId) });
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = "";
		if(c.moveToFirst()){
			date = c.getString(c.getColumnIndex("date"));
		}
		c.close();
		long timeMill;
		try {
			timeMill = sdf.parse(date).getTime();
		} catch (ParseException e) {
			return "";
		}
		return String.valueOf(timeMill);
	}

	public boolean isSameMsgByType(String jid,String seqID,int type) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		String sql = "select seqid from "+(type==0?"chathistory":"groupchathistory")+" where "+(type==0?"jid":"gid")+" = ? and ownerid = ? and seqid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(jid), String.valueOf(userId), String.valueOf(seqID) });
		// A row only counts as the same message when its stored seqid is non-empty.
		if(c.moveToFirst()){
			String seqid = c.getString(c.getColumnIndex("seqid"));
			if(!TextUtils.isEmpty(seqid)){
				c.close();
				return true;
			}
		}
		c.close();
		return false;
	}

	//添加某新应用列表
	public void addSaasAppList(List<CompanyApp> cmpAppList) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		// Each app is its own statement; one that fails is logged and skipped, so the apps before
		// and after it are still saved.
		for (CompanyApp cmpapp : cmpAppList) {
			try {
				// INSERT OR REPLACE overwrites a row that clashes on the table's unique key
				// instead of failing.
				db.execSQL("INSERT OR REPLACE INTO saasapp ( appid, ownerid, apppwd, domain, name, Description"
								+ ", icontype, sort, show, appuacflag, appurl, appshowtype, awwidth, awheigth"
								+ ", sessurl, sessshowtype, swwidth, swheigth,sessuacflag) VALUES ( ? , ? , ? , ? , ? , ? , ?"
								+ " , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ? , ?);",
								new Object[] { cmpapp.getAppId(), userId, cmpapp.getApppwd(), cmpapp.getDomain(),
										cmpapp.getName(), cmpapp.getDescription(), cmpapp.getIconType(),
										cmpapp.getSort(), cmpapp.getShow(), cmpapp.getAppuacFlag(), cmpapp.getUrl(),
										cmpapp.getAppshowtype(), cmpapp.getAwwidth(), cmpapp.getAwheigth(),
										cmpapp.getSessurl(), cmpapp.getSessshowtype(), cmpapp.getSwwidth(),
										cmpapp.getSwheigth(),cmpapp.getSessuacflag() });
			} catch (Exception ex) {
				Log.e("addSaasAppList error:", ex.getMessage().toString());
			}
		}
		
	}
	
	
	public void saveSaasAppButtonList(String msgID, String from,List<EmCompanyAppButton> appButtonList) {
		String userId = EmNetManager.getNetManagerInstance().getUserJid();
		// Keeps only the part before the first slash, e.g. "a/b" becomes "a", so rows carry the
		// bare jid that delSaasAppButtonList deletes by. The length check covers a from made only
		// of slashes, which splits into an empty array.
		String[] str=from.split("/");
		if(str!=null&&str.length>0){
			from=str[0];
		}
		for (EmCompanyAppButton btnItem : appButtonList) {
			try {
				// Every button is stored under msgID as its seqid, which is how
				// selectSaasAppButtonList finds them again.
				db.execSQL("INSERT OR REPLACE INTO emsaasappbutton ( seqid, buttonid, buttonOutstand, buttonname, ownerid,jid,optype,opdata,url,uac,errurl,param,cmd)"
								+ " VALUES ( ? , ? , ? , ? , ? ,?,?,?,?,?,?,?,?);",
								new Object[] {msgID,btnItem.buttonId, btnItem.buttonOutstand, btnItem.buttonName, userId,from,btnItem.optype,btnItem.opdata,btnItem.url,btnItem.uac,btnItem.errurl,btnItem.param,btnItem.cmd });
			} catch (Exception ex) {
				Log.e("addSaasAppButtonList error:", ex.getMessage().toString());
			}
		}
	}
	
	/**
	 * 设置某一Jid的按钮列表清空
	 */
	public void delSaasAppButtonList(String jid) {
		String sql = "delete from emsaasappbutton where jid = ? and ownerid = ?";
		db.execSQL(sql, new Object[] { jid, EmNetManager.getNetManagerInstance().getUserJid() });
	}
	
	
	/**
	 * 按seqId 获取按钮列表信息 
	 */
	public List<EmCompanyAppButton> selectSaasAppButtonList(String seqId) {
		List<EmCompanyAppButton> history = new ArrayList<EmCompanyAppButton>();
		String sql = "select * from emsaasappbutton where seqid = ? and ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(seqId), String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Only id, name and outstand flag are read back; the other stored columns keep the
			// values of a new EmCompanyAppButton.
			EmCompanyAppButton item= new EmCompanyAppButton();
			item.buttonId=c.getString(c.getColumnIndex("buttonid"));
			item.buttonName=c.getString(c.getColumnIndex("buttonname"));
			item.buttonOutstand=c.getString(c.getColumnIndex("buttonOutstand"));
			history.add(item);
			c.moveToNext();
		}
		c.close();	
		return history;
	}

	public void clearSaasAppList() {
		// Removes only the current user's apps, so a later addSaasAppList starts from an empty
		// list for this owner.
		String sql = "delete from saasapp where ownerid = ?";
		db.execSQL(sql, new Object[] { EmNetManager.getNetManagerInstance().getUserJid() });
	}

	//查询SaasApp应用列表
	public List<CompanyApp> selectSaasAppList() {
		List<CompanyApp> cmpAppList = new ArrayList<CompanyApp>();
		String sql = "select * from saasapp where ownerid = ?";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(EmNetManager.getNetManagerInstance().getUserJid()) });
		c.moveToFirst();
		while (!c.isAfterLast()) {
			CompanyApp item = new CompanyApp();
			item.setAppId(c.getString(c.getColumnIndex("appid")));
			item.setApppwd(c.getString(c.getColumnIndex("apppwd")));
			item.setDomain(c.getString(c.getColumnIndex("domain")));
			item.setName(c.getString(c.getColumnIndex("name")));
			item.setDescription(c.getString(c.getColumnIndex("Description")));
			item.setIconType(c.getString(c.getColumnIndex("icontype")));
			item.setSort(c.getInt(c.getColumnIndex("sort")));
			item.setShow(c.getInt(c.getColumnIndex("show")));
			item.setAppuacFlag(c.getString(c.getColumnIndex("appuacflag")));
			item.setUrl(c.getString(c.getColumnIndex("appurl")));
			item.setAppshowtype(c.getString(c.getColumnIndex("appshowtype")));
			item.setAwwidth(c.getInt(c.getColumnIndex("awwidth")));
			item.setAwheigth(c.getInt(c.getColumnIndex("awheigth")));
			item.setSessurl(c.getString(c.getColumnIndex("sessurl")));
			item.setSessshowtype(c.getString(c.getColumnIndex("sessshowtype")));
			item.setSwwidth(c.getInt(c.getColumnIndex("swwidth")));
			item.setSwheigth(c.getInt(c.getColumnIndex("swheigth")));
			item.setSessuacflag(c.getString(c.getColumnIndex("sessuacflag")));
			cmpAppList.add(item);
			c.moveToNext();
		}
		c.close();	
		return cmpAppList;
	}
	
}
