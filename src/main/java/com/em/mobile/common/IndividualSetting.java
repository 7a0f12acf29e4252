/*
 * Stores app-wide and per-user settings in the Android shared-preferences file "PrefenceEmConfig",
 * opened in multi-process mode. A lazily built singleton reads many stored values into fields
 * once, at construction. Each setter commits its value at once, and many getters re-read the file
 * on every call, so they see writes made elsewhere. Per-user values sit under a constant prefix
 * joined with a user id, usually the current id from EmApplication's getUserId_2, so that id must
 * be set before those calls. A static group of accessors reopens the same file through the
 * application object and needs no instance.
 */
package com.em.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.EmServiceSetting;
import com.em.mobile.util.EmApplication;

public class IndividualSetting {
	/**
	 * Preference key names. Many are also used as prefixes joined with a user id or another key,
	 * so SIGN with user id "42" is stored under "Sign42".
	 */
	public static final String VERSION = "Version";
	public static final String LANGUAGE = "Language";
	public static final String MAILSHAKE = "Mailshake";
	public static final String MAILVOICE = "Mailvoice";
	public static final String MSGSHAKE = "Msgshake";
	public static final String MSGVOICE = "Msgvoice";
	public static final String UPBREADTIP = "UpBreadtip";
	public static final String BREADTIP = "Breadtip";
	public static final String PUSHMAIL = "Pushmail";
	public static final String PUSHMSG = "Pushmsg";
	public static final String GROUPMSG = "Groupmsg";
	public static final String DISCUSSMSG = "Discussmsg";
	public static final String AUTOLOG = "Autolog";
	public static final String CONTACTREFRESH = "Contactrefresh";
	public static final String UPDATETREE = "Updatetree";
	public static final String LOGOFF = "Logoff";
	public static final String NOCONNECT = "noconnect";
	public static final String DOMAINSERVER = "DomainServer";
	public static final String COMPANYNAME = "Companyname";
	public static final String ROSTERVERSION = "Rosterversion";
	public static final String ROSTER = "RosterstoreCache";
	public static final String SAVEROSTER = "Saveroster";
	public static final String USERNAME = "Username";
	public static final String PWD = "Pwd";
	public static final String REMPWD = "Rempwd";
	public static final String USERTYPE = "UserType";
	public static final String AVATOR = "Avator";
	public static final String SERVADDR = "Servaddr";
	public static final String SERVPORT = "Servport";
	public static final String STATE = "State";
	public static final String SIGN = "Sign";
	public static final String QUICKHANDLE = "Quickhandle";
	public static final String PRIORITY = "priority";
	public static final String PROMPT = "Prompt";
	public static final String LAST_IP="last_ip";
	public static final String DNS_IP="DNS_ip";
	public static final String BACKUP_IP="back_ip";
	/**
	 * Fallback returned by getBack_ip and loaded into back_ip when the BACKUP_IP key has never
	 * been written.
	 */
	public static final String BACKUP_IP_VALUE="203.0.113.10";
	/**
	 * Name of the preferences file. The code below opens the file with the same text as a literal
	 * rather than through this constant.
	 */
	public static final String PREFERENCES_EM_CONFIG = "PrefenceEmConfig";
	
	public static final String CURRENT_UID = "current_uid";
	public static final String CURRENT_EMS_PWD = "current_ems_pwd";
	public static final String OFFLINE_FILE_SERVER = "offline_file_server";
	public static final String CURRENT_USER_NAME = "current_user_name";
	public static final String CURRENT_USER_TYPE = "current_user_type";
	public static final String DEFAULT_CALL_WAY = "default_call";
	public static final String OFFLINE_FILE_SERVER_PORT = "offline_server_port";
	public static final String COMPLANY_APP_ICON_SERVER = "app_domain";
	public static final String SHOW_SESSION_HINT = "hint_session";
	public static final String SHOW_CONTACT_HINT = "hint_contact";
	public static final String SHOW_APP_HINT = "hint_app";
	public static final String SHOW_MINE_HINT = "hint_mine";
	public static final String LAST_SESSION_UPDATE_TIME = "last_session_update_time";
	public static final String LAST_MSG_UPDATE_TIME = "last_msg_update_time";
	public static final String UPDATE_ROST = "update_rost";
	/**
	 * Cached copies of stored values. Several getters ignore them and read the preferences
	 * directly, so a field may differ from the file after another instance or process writes.
	 */
	String DomainServer,defaultUsername, defaultPassword, serveraddr,
			companyname ,sign, last_ip,DNS_ip,back_ip;
	/**
	 * Static, so the static setRosterVersion can update it without an instance. Both
	 * roster-version setters write it.
	 */
	static String rosterversion;
	String roster, version, avatar;
	Integer contactrefresh, language;
	boolean alone, rempassword, autologin, discussmsg, msgvoice, msgshake,
			breadtip,upbreadtip, updatetree, logoff,noconnect, quickhandle, mailvoice,
			mailshake, saveroster, prioritysetting, pushmsg, newprompt;
	long serverport;
	IndividualState state;
	/**
	 * Shared by every instance. It is assigned only by the constructor and by clear, so static
	 * methods that use it need one of those to have run first.
	 */
	private static SharedPreferences sp;
	private static IndividualSetting instance;

	public String getDNS_ip(){
		// Reads the file rather than the DNS_ip field, and returns null when nothing was stored.
		return this.sp.getString(DNS_IP, null);
	}
	public void setDNS_ip(String ip) {
		DNS_ip = ip;
		Editor et = this.sp.edit();
		et.putString(DNS_IP, DNS_ip);
		et.commit();
	}
	public String getLast_ip(){
		return this.sp.getString(LAST_IP, null);
	}
	public void setLast_ip(String ip) {
		last_ip = ip;
		Editor et = this.sp.edit();
		et.putString(LAST_IP, last_ip);
		et.commit();
	}
	public String getBack_ip(){
		return this.sp.getString(BACKUP_IP, BACKUP_IP_VALUE);
	}
	
	/**
	 * Empties every key in the file, including those written by the static accessors, because they
	 * share the same file. Dropping the singleton makes the next getInstance(Context) build a
	 * fresh object that reloads the defaults. Until then, getInstance() returns null.
	 */
	public void clear(Context context) {
		sp = context.getSharedPreferences("PrefenceEmConfig",
				context.MODE_MULTI_PROCESS);
		sp.edit().clear().commit();
		instance = null;
	}
	// 单例
	public static IndividualSetting getInstance(Context context) {
		// Only the first call creates the object. Later calls ignore the context passed in.
		if (instance == null)
			instance = new IndividualSetting(context);
		return instance;
	}
	/**
	 * Always replaces the singleton, so every cached field is reloaded from the file.
	 */
	public static void restSetting(Context context){
		instance = new IndividualSetting(context);
	}
	/**
	 * Never creates the object and returns null if no context-taking call has built one. When an
	 * instance exists, it copies the network service's roster version into the preferences under
	 * the current user's key. A RemoteException is printed, and the instance is returned anyway.
	 */
	public static IndividualSetting getInstance() {
		if (instance != null) {
			try {
				if(EmNetManager.getInstance()!=null){
					String temp = EmNetManager.getInstance().getRosterVersion();
	    			if(temp!=null){
	    				setRosterVersion(temp);
	    			}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}

	// 企业名
	public void setCompanyName(String value) {
		// Written under COMPANYNAME plus the current user id. Readers must pass that same id to
		// getCompanyName to see it.
		this.companyname = value;
		Editor et = this.sp.edit();
		et.putString(COMPANYNAME + EmApplication.getInstance().getUserId_2(),
				companyname);
		et.commit();
	}

	public String getCompanyName(String userId) {
		// Falls back to a fixed name when this user has no entry.
		return this.sp.getString(COMPANYNAME + userId, "ExampleCo");
	}

	public void setDomainServer(String value) {
		this.DomainServer = value;
		Editor et = this.sp.edit();
		et.putString(DOMAINSERVER + EmApplication.getInstance().getUserId_2(),
				DomainServer);
		et.commit();
	}

	/**
	 * Keyed by the current user id, so the result changes when the logged-in user changes.
	 */
	public String getDomainServer() {
		return this.sp.getString(
				DOMAINSERVER + EmApplication.getInstance().getUserId_2(),
				"ExampleCo");
	}

	// 构造
	private IndividualSetting(Context context) {
		// Opens the shared file before any field is loaded from it.
		sp = context.getSharedPreferences("PrefenceEmConfig",
				context.MODE_MULTI_PROCESS);
		String v = "";
		// Any failure while reading the package info leaves version as the empty string.
		try {
			PackageManager pm = context.getPackageManager();
			v = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		this.version = v;
		// These reads use bare keys without a user suffix. For example, serverport becomes 5222
		// when SERVPORT was never written.
		this.companyname = this.sp.getString(COMPANYNAME, "ExampleCo");
		this.defaultUsername = this.sp.getString(USERNAME, "");
		this.defaultPassword = this.sp.getString(PWD, "");
		this.alone = this.sp.getBoolean(USERTYPE, false);
		this.rempassword = this.sp.getBoolean(REMPWD, true);
		this.autologin = this.sp.getBoolean(AUTOLOG, false);
		this.discussmsg = this.sp.getBoolean(DISCUSSMSG, true);
		this.msgvoice = this.sp.getBoolean(MSGVOICE, true);
		this.msgshake = this.sp.getBoolean(MSGSHAKE, true);
		this.mailvoice = this.sp.getBoolean(MAILVOICE, true);
		this.mailshake = this.sp.getBoolean(MAILSHAKE, true);
		this.breadtip = this.sp.getBoolean(BREADTIP, true);
		this.upbreadtip = this.sp.getBoolean(UPBREADTIP, true);
		this.roster = this.sp.getString(ROSTER, null);
		this.updatetree = this.sp.getBoolean(UPDATETREE, false);
		this.serveraddr = this.sp.getString(SERVADDR, "mobile.im-service.example");
		this.serverport = this.sp.getLong(SERVPORT, 5222);
		this.logoff = this.sp.getBoolean(LOGOFF, false);
		this.noconnect = this.sp.getBoolean(NOCONNECT, false);
		this.prioritysetting=this.sp.getBoolean(PRIORITY, false);
		this.contactrefresh = this.sp.getInt(CONTACTREFRESH, 1);
		this.avatar = this.sp.getString(AVATOR, null);
		this.last_ip=this.sp.getString(LAST_IP, null);
		this.DNS_ip=this.sp.getString(DNS_IP,null);
		this.back_ip=this.sp.getString(BACKUP_IP,BACKUP_IP_VALUE);
		this.language = this.sp.getInt(LANGUAGE, 0);

		// The stored int is an IndividualState ordinal. Values 0 to 3 map to a state, and any
		// other value leaves state null here.
		switch (this.sp.getInt(STATE, 0)) {
		case 0:
			this.state = IndividualState.ONLINE;
			break;
		case 1:
			this.state = IndividualState.HIDE;
			break;
		case 2:
			this.state = IndividualState.BUSY;
			break;
		case 3:
			this.state = IndividualState.OFFLINE;
			break;
		}
	}
	public boolean isPrioritysetting(String key) {
		// Keyed by PRIORITY plus the caller's key, and false when absent.
		return sp.getBoolean(PRIORITY+key, false);
	}
	public void setPrioritysetting(boolean prioritysetting,String key) {
		this.prioritysetting = prioritysetting;
		Editor et = sp.edit();
		et.putBoolean(PRIORITY+key, this.prioritysetting);
		et.commit();
	}
	public String getVersion() {
		// Version name read from the package manager at construction, or "" if that read failed.
		return this.version;
	}

	public void setAvatar(String value) {
		this.avatar = value;
		Editor et = this.sp.edit();
		// Stored under the current user id. getAvatar takes the id explicitly and returns null
		// when absent.
		et.putString(AVATOR + EmApplication.getInstance().getUserId_2(),
				avatar);
		et.commit();
	}

	public String getAvatar(String userId) {
		return this.sp.getString(AVATOR + userId, null);
	}

	public void setSign(String value) {
		this.sign = value;
		Editor et = this.sp.edit();
		et.putString(SIGN + EmApplication.getInstance().getUserId_2(), sign);
		et.commit();
	}

	public String getSign(String userId) {
		// Returns null when this user never saved a signature.
		return this.sp.getString(SIGN + userId, null);
	}

	public void setQuickHandle(boolean value) {
		this.quickhandle = value;
		Editor et = this.sp.edit();
		et.putBoolean(QUICKHANDLE + EmApplication.getInstance().getUserId_2(),
				quickhandle);
		et.commit();
	}

	public boolean getQuickHandle() {
		// Re-reads the file for the current user and defaults to false.
		return this.sp.getBoolean(
				QUICKHANDLE + EmApplication.getInstance().getUserId_2(), false);
	}

	public void setSaveRoster(boolean value) {
		this.saveroster = value;
		Editor et = this.sp.edit();
		et.putBoolean(SAVEROSTER + EmApplication.getInstance().getUserId_2(),
				saveroster);
		et.commit();
	}

	public boolean getSaveRoster() {
		// Current-user key, default false. The saveroster field is written but not read here.
		return this.sp.getBoolean(
				SAVEROSTER + EmApplication.getInstance().getUserId_2(), false);
	}

	/**
	 * Uses the given user id instead of the current one, which allows writing a version for a user
	 * other than the one logged in.
	 */
	public void setRosterVersion(String value, String userId) {
		IndividualSetting.rosterversion = value;
		Editor et = this.sp.edit();
		et.putString(ROSTERVERSION + userId, rosterversion);
		et.commit();
	}

	public static void setRosterVersion(String value) {
		IndividualSetting.rosterversion = value;
		// Uses the static sp, so an instance must have been constructed first.
		Editor et = sp.edit();
		et.putString(
				ROSTERVERSION + EmApplication.getInstance().getUserId_2(),
				rosterversion);
		et.commit();
	}

	public String getRosterVersion() {
		// Returns null when no version was stored for the current user. getInstance() refreshes
		// this value from the network service.
		return this.sp.getString(
				ROSTERVERSION + EmApplication.getInstance().getUserId_2(), null);
	}

	public String getServAddr() {
		// Returns the field, loaded at construction with a default host and updated by
		// setServAddr.
		return this.serveraddr;
	}

	public void setServAddr(String value) {
		this.serveraddr = value;
		Editor et = this.sp.edit();
		et.putString(SERVADDR, this.serveraddr);
		et.commit();
	}

	public long getServPort() {
		return this.serverport;
	}

	public void setServPort(long value) {
		this.serverport = value;
		Editor et = this.sp.edit();
		et.putLong(SERVPORT, this.serverport);
		et.commit();
	}

	public String getDefaultUserName() {
		return this.defaultUsername;
	}

	public void setDefaultUserName(String value) {
		this.defaultUsername = value;
		Editor et = this.sp.edit();
		et.putString(USERNAME, this.defaultUsername);
		et.commit();
	}

	public String getDefaultPassword() {
		// Reads the per-user key, so the result is null when absent. The defaultPassword field
		// instead defaults to "" from the bare PWD key.
		String userId = EmApplication.getInstance().getUserId_2();
		return this.sp.getString(PWD + userId, null);
	}
	public boolean getLogoff(String userId) {
		return this.sp.getBoolean(LOGOFF + userId, false);
	}

	/**
	 * Also drops the cached roster field.
	 */
	public void setLogoff(boolean value,String userId) {
		this.logoff = value;
		Editor et = this.sp.edit();
		et.putBoolean(LOGOFF + userId, logoff);
		et.commit();
		this.roster = null;
	}
	public boolean getNoConnect(String key) {
		// Keyed by NOCONNECT plus the caller's key, and false when absent.
		return this.sp.getBoolean(NOCONNECT + key, false);
	}

	public void setNoConnect(boolean value,String key) {
		this.noconnect = value;
		Editor et = this.sp.edit();
		et.putBoolean(NOCONNECT + key, this.noconnect);
		et.commit();
		this.roster = null;
	}
	public String getDefaultPassword(String userId) {
		return this.sp.getString(PWD + userId, null);
	}

	public void setDefaultPassword(String value, String userId) {
		// A null user id writes nothing and leaves defaultPassword unchanged.
		if (userId == null)
			return;
		this.defaultPassword = value;
		Editor et = this.sp.edit();
		et.putString(PWD + userId, this.defaultPassword);
		et.commit();
	}

	public boolean getRempassword() {
		return this.rempassword;
	}

	public void setRempassword(boolean value) {
		this.rempassword = value;
		Editor et = this.sp.edit();
		et.putBoolean(REMPWD, this.rempassword);
		et.commit();
	}

	/**
	 * After the commit, the roster field is set back to null, so the roster text lives only in the
	 * file. getRoster reads it from there.
	 */
	public void setRoseter(String value, String userId) {
		roster = value;
		Editor et = sp.edit();
		et.putString(ROSTER + userId, value);
		et.commit();
		roster = null;
	}

	public String getRoster(String userId) {
		return this.sp.getString(ROSTER + userId, null);
	}

	/**
	 * Same as the two-argument version, but keyed by the current user id.
	 */
	public void setRoseter(String value) {
		roster = value;
		Editor et = sp.edit();
		et.putString(ROSTER + EmApplication.getInstance().getUserId_2(), value);
		et.commit();
		roster = null;
	}

	public boolean getPushMsg() {
		// A global key that defaults to true. The setter does not touch any field.
		return this.sp.getBoolean(PUSHMSG, true);
	}

	public void setPushMsg(boolean value) {
		Editor et = this.sp.edit();
		et.putBoolean(PUSHMSG, value);
		et.commit();
	}

	public boolean getPushMail() {
		return this.sp.getBoolean(PUSHMAIL, true);
	}

	public void setPushMail(boolean value) {
		Editor et = this.sp.edit();
		et.putBoolean(PUSHMAIL, value);
		et.commit();
	}

	public boolean getBreadTip() {
		// Per-user key, default true when this user never set it.
		String userId = EmApplication.getInstance().getUserId_2();
		return this.sp.getBoolean(BREADTIP + userId, true);
	}

	public void setBreadTip(boolean value) {
		String userId = EmApplication.getInstance().getUserId_2();
		this.breadtip = value;
		Editor et = this.sp.edit();
		et.putBoolean(BREADTIP + userId, value);
		et.commit();
	}
	
	public boolean getUpBreadTip(String key) {
		// Keyed by UPBREADTIP plus the caller's key, default true.
		return this.sp.getBoolean(UPBREADTIP + key, true);
	}

	public void setUpBreadTip(boolean value,String key) {
		this.upbreadtip = value;
		Editor et = this.sp.edit();
		et.putBoolean(UPBREADTIP + key, value);
		et.commit();
	}

	public boolean getUpdate() {
		return this.sp.getBoolean(UPDATETREE, false);
	}

	public void setUpdate(boolean value) {
		this.updatetree = value;
		Editor et = this.sp.edit();
		et.putBoolean(UPDATETREE, value);
		et.commit();
		// Hands the value to EmServiceSetting as well, so the service's own copy matches this one.
		EmServiceSetting.getInstance(EmApplication.getInstance()).setUpdate(value);
	}

	public boolean getAlone(String userId) {
		// Per-user USERTYPE key. The constructor's alone field reads the bare key instead.
		return this.sp.getBoolean(USERTYPE + userId, false);
	}

	public void setAlone(boolean value) {
		String userId = EmApplication.getInstance().getUserId_2();
		this.alone = value;
		Editor et = this.sp.edit();
		et.putBoolean(USERTYPE + userId, value);
		et.commit();
	}

	public int getContactRefresh() {
		// Returns the cached field, which defaults to 1 when CONTACTREFRESH was never written.
		return this.contactrefresh;
	}

	public void setContactRefresh(int value) {
		this.contactrefresh = value;
		Editor et = this.sp.edit();
		et.putInt(CONTACTREFRESH, this.contactrefresh);
		et.commit();
		// The service fetches cards by its own copy of the policy: it is handed over and reloaded.
		EmServiceSetting.getInstance(EmApplication.getInstance()).setContactRefresh(value);
		EmServiceSetting.restSetting(EmApplication.getInstance());
	}

	public int getLanguage() {
		// Field loaded at construction, default 0.
		return this.language;
	}

	public void setLanguage(int value) {
		this.language = value;
		Editor et = this.sp.edit();
		et.putInt(LANGUAGE, this.language);
		et.commit();
	}

	public boolean getAutologin() {
		// Cached field, not re-read.
		return this.autologin;
	}

	public void setAutologin(boolean value) {
		this.autologin = value;
		Editor et = this.sp.edit();
		et.putBoolean(AUTOLOG, this.autologin);
		et.commit();
	}

	public boolean getMsgVoice() {
		// Re-reads the file and refreshes the field in one expression, so a write from another
		// process shows up. Mail voice, mail shake and shake work the same way.
		return this.msgvoice = this.sp.getBoolean(MSGVOICE, true);
	}

	public void setMsgVoice(boolean value) {
		this.msgvoice = value;
		Editor et = this.sp.edit();
		et.putBoolean(MSGVOICE, this.msgvoice);
		et.commit();
	}

	public boolean getMsgShake() {
		return this.msgshake = this.sp.getBoolean(MSGSHAKE, true);
	}

	public void setMsgShake(boolean value) {
		this.msgshake = value;
		Editor et = this.sp.edit();
		et.putBoolean(MSGSHAKE, this.msgshake);
		et.commit();
	}

	public boolean getMailVoice() {
		return this.mailvoice = this.sp.getBoolean(MAILVOICE, true);
	}

	public void setMailVoice(boolean value) {
		this.mailvoice = value;
		Editor et = this.sp.edit();
		et.putBoolean(MAILVOICE, this.mailvoice);
		et.commit();
	}

	public boolean getMailShake() {
		return this.mailshake = this.sp.getBoolean(MAILSHAKE, true);
	}

	public void setMailShake(boolean value) {
		this.mailshake = value;
		Editor et = this.sp.edit();
		et.putBoolean(MAILSHAKE, this.mailshake);
		et.commit();
	}

	public boolean getGroupMsg() {
		// Per-user key, default true. No field is kept for it.
		return this.sp.getBoolean(
				GROUPMSG + EmApplication.getInstance().getUserId_2(), true);
	}

	public void setGroupMsg(boolean value) {
		Editor et = this.sp.edit();
		et.putBoolean(GROUPMSG + EmApplication.getInstance().getUserId_2(),
				value);
		et.commit();
	}

	public boolean getDiscussMsg() {
		// Global key, default true.
		return this.sp.getBoolean(DISCUSSMSG, true);
	}

	public void setDiscussMsg(boolean value) {
		this.discussmsg = value;
		Editor et = this.sp.edit();
		et.putBoolean(DISCUSSMSG, this.discussmsg);
		et.commit();
	}

	public boolean getNewprompt() {
		// Default false when PROMPT is absent.
		return this.newprompt = this.sp.getBoolean(PROMPT, false);
	}

	public void setNewprompt(boolean newprompt) {
		this.newprompt = newprompt;
		Editor et = this.sp.edit();
		et.putBoolean(PROMPT, this.newprompt);
		et.commit();
	}

	/**
	 * Only ever sets the flag to true. clearAllTip is the place that resets it to false.
	 */
	public void setIsProductShow() {
		Editor et = this.sp.edit();
		et.putBoolean("productShow:", true);
		et.commit();
	}

	public boolean isProductShow() {
		return this.sp.getBoolean("productShow:", false);
	}

	/**
	 * Stores the login type under "LOGINID:" plus the jid. getLoginedUserJid returns "" when
	 * nothing was stored.
	 */
	public void setLoginedUserJid(String userJid, String loggined_type) {
		Editor et = this.sp.edit();
		et.putString("LOGINID:" + userJid, loggined_type);
		et.commit();
	}

	public String getLoginedUserJid(String userJid) {
		return this.sp.getString("LOGINID:" + userJid, "");
	}

	// 当前状态
	public IndividualState getState(String userId) {
		// For example, a stored 2 yields BUSY. A value outside 0 to 3 leaves the previously held
		// state unchanged and returns it.
		String state_key = STATE + userId;
		switch (this.sp.getInt(state_key, 0)) {
		case 0:
			this.state = IndividualState.ONLINE;
			break;
		case 1:
			this.state = IndividualState.HIDE;
			break;
		case 2:
			this.state = IndividualState.BUSY;
			break;
		case 3:
			this.state = IndividualState.OFFLINE;
			break;
		}
		return this.state;
	}

	public void setState(IndividualState state, String userId) {
		// OFFLINE and NONELOGIN are never stored, so a later getState still returns the last
		// stored online-type state.
		if (state == IndividualState.OFFLINE || state == IndividualState.NONELOGIN)
			return;
		this.state = state;
		Editor et = this.sp.edit();
		// Stores the ordinal, so HIDE is stored as 1, which getState maps back to HIDE.
		et.putInt(STATE + userId, this.state.ordinal());
		et.commit();
	}

	public void setCallFirstTip() {
		Editor et = this.sp.edit();
		et.putBoolean("IsCallFirstTip", true);
		et.commit();
	}

	public boolean isCallFirstTip() {
		// Default false until setCallFirstTip runs. The mail tip works the same way.
		return this.sp.getBoolean("IsCallFirstTip", false);
	}

	public void setMailFirstTip() {
		Editor et = this.sp.edit();
		et.putBoolean("IsMailFirstTip", true);
		et.commit();
	}

	public boolean isMailFirstTip() {
		return this.sp.getBoolean("IsMailFirstTip", false);
	}

	public void setAppVersion(int version) {
		Editor et = this.sp.edit();
		et.putInt("AppVersion", version);
		et.commit();
	}

	public int getAppVersion() {
		// Returns 0 when no version was ever saved.
		return this.sp.getInt("AppVersion", 0);
	}

	/**
	 * Resets the three one-time flags to false, so the related is-methods return false again.
	 * These keys are global, not per user.
	 */
	public void clearAllTip(String userId) {
		Editor et = this.sp.edit();
		et.putBoolean("IsMailFirstTip", false);
		et.putBoolean("IsCallFirstTip", false);
		et.putBoolean("productShow:", false);
		et.commit();
	}

	/**
	 * The ordinal is what gets persisted, so reordering these constants would change what stored
	 * numbers mean.
	 */
	public static enum IndividualState {
		ONLINE, HIDE, BUSY, OFFLINE, NONELOGIN;
	}

	/**
	 * Reassigned on each getSharedPreferences call and not read elsewhere in this class.
	 */
	private static SharedPreferences mSharedPreferences;

	public static void setCurrentUid(String uid) {
		// The static accessors below all go through getSharedPreferences, so they work without a
		// singleton as long as EmApplication exists.
		getSharedPreferences().edit().putString(CURRENT_UID, uid).commit();

	}

	public static String getCurrentUid() {
		return getSharedPreferences().getString(CURRENT_UID, "");
	}

	public static void setCurrentEmsPwd(String pwd) {
		getSharedPreferences().edit().putString(CURRENT_EMS_PWD, pwd).commit();

	}

	public static String getCurrentEmsPwd() {
		return getSharedPreferences().getString(CURRENT_EMS_PWD, "YOUR_EMS_PASSWORD");
	}

	public static void setOfflineServer(String url) {
		getSharedPreferences().edit().putString(OFFLINE_FILE_SERVER, url).commit();
	}

	public static String getOfflineServer() {
		return getSharedPreferences().getString(OFFLINE_FILE_SERVER, "offline.im-service.example");
	}
	public static String getOfflineServerPort() {
		// The port is kept as a string, default "8080".
		return getSharedPreferences().getString(OFFLINE_FILE_SERVER_PORT, "8080");
	}
	public static void setOfflineServerPort(String port) {
		getSharedPreferences().edit().putString(OFFLINE_FILE_SERVER_PORT, port).commit();
	}
	public static void setAppIconServer(String url){
		getSharedPreferences().edit().putString(COMPLANY_APP_ICON_SERVER, url).commit();
	}
	public static String getAppIconServer(){
		return getSharedPreferences().getString(COMPLANY_APP_ICON_SERVER, "img.im-service.example");
	}
	public static void setCurrentUserName(String userName) {
		getSharedPreferences().edit().putString(CURRENT_USER_NAME, userName).commit();
	}

	public static String getCurrentUserName() {
		return getSharedPreferences().getString(CURRENT_USER_NAME, "");
	}
	public static void setDefaultCall(int callWay){
		getSharedPreferences().edit().putInt(DEFAULT_CALL_WAY, callWay).commit();
	}
	public static int getDefaultCall(){
		// Default 1 when no call way was chosen.
		return getSharedPreferences().getInt(DEFAULT_CALL_WAY, 1);
	}
	public static void setHintSession(int flag){
		getSharedPreferences().edit().putInt(SHOW_SESSION_HINT, flag).commit();
	}
	public static int getHintSession(){
		return getSharedPreferences().getInt(SHOW_SESSION_HINT, 0);
	}
	public static void setHintContact(int flag){
		getSharedPreferences().edit().putInt(SHOW_CONTACT_HINT, flag).commit();
	}
	public static int getHintContact(){
		return getSharedPreferences().getInt(SHOW_CONTACT_HINT, 0);
	}
	public static void setHintApp(int flag){
		getSharedPreferences().edit().putInt(SHOW_APP_HINT, flag).commit();
	}
	public static int getHintApp(){
		return getSharedPreferences().getInt(SHOW_APP_HINT, 0);
	}
	public static void setHintMine(int flag){
		getSharedPreferences().edit().putInt(SHOW_MINE_HINT, flag).commit();
	}
	public static int getHintMine(){
		return getSharedPreferences().getInt(SHOW_MINE_HINT, 0);
	}
	public static void setCurrentUserType(int type) {
		getSharedPreferences().edit().putInt(CURRENT_USER_TYPE, type).commit();
	}

	public static int getCurrentUserType() {
		// Default 2 when no user type was stored.
		return getSharedPreferences().getInt(CURRENT_USER_TYPE, 2);
	}
	public static void setSessionUpdateTime(String time) {
		// Per-user key. The getter returns "0" when unset.
		getSharedPreferences().edit().putString(LAST_SESSION_UPDATE_TIME+EmApplication.getInstance().getUserId_2(), time).commit();
	}

	public static String getSessionUpdateTime() {
		return getSharedPreferences().getString(LAST_SESSION_UPDATE_TIME+EmApplication.getInstance().getUserId_2(), "0");
	}
	public static void setMsgSyncTime(String time) {
		// Writes only when the new time compares greater than the stored one, so the value never
		// moves backwards. String.compareTo compares character by character, so times must share
		// one fixed-width format to order correctly. With nothing stored, "0" is the baseline, so
		// a first time of "5" is stored.
		if(time.compareTo(getMsgSyncTime())>0)
			getSharedPreferences().edit().putString(LAST_MSG_UPDATE_TIME+EmApplication.getInstance().getUserId_2(), time).commit();
	}

	public static String getMsgSyncTime() {
		return getSharedPreferences().getString(LAST_MSG_UPDATE_TIME+EmApplication.getInstance().getUserId_2(), "0");
	}
	public static void setUpdateRost(String time) {
		// Per-user key, default "0", with no ordering check, unlike setMsgSyncTime.
		getSharedPreferences().edit().putString(UPDATE_ROST+EmApplication.getInstance().getUserId_2(), time).commit();
	}

	public static String getUpdateRost() {
		return getSharedPreferences().getString(UPDATE_ROST+EmApplication.getInstance().getUserId_2(), "0");
	}
	/**
	 * 保存数据到配置文件
	 * 
	 * @param key
	 * @param value
	 */
	public static void setString(String key, String value) {
		// Writes any key into the same file that the instance methods use.
		getSharedPreferences().edit().putString(key, value).commit();
	}
	

	/**
	 * 从配置文件获取保存的数据
	 * 
	 * @param key
	 * @param obj
	 * @return
	 */
	public static String getString(String key, String obj) {
		// Returns obj when the key is absent.
		return getSharedPreferences().getString(key, obj);
	}
	public static SharedPreferences getSharedPreferences() {
		// Reopens the file through the application context on every call, using the same name and
		// mode as the constructor, so both paths share data.
		mSharedPreferences = EmApplication.getInstance().getSharedPreferences("PrefenceEmConfig",
				EmApplication.getInstance().MODE_MULTI_PROCESS);
		return mSharedPreferences;
	}
}
