/*
 * Keeps the client's connection and user settings in one shared preferences file, plus a
 * user-settings table for the saved user name, password and app version code. A singleton built
 * from a Context loads the global values into fields; after that, getters either return those
 * cached fields or read the preferences file again. Many keys get the current user's JID appended,
 * which comes from EmNetManager, so each account has its own entries next to the global ones. The
 * static preferences handle must be set by the constructor, clear or setRosterVersion before any
 * instance method runs.
 */
package com.em.mobile.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

/**
 * Xmpp连接配置项读取与配置
 */
public class EmServiceSetting {

    /**
     * The singleton. getInstance(context) and restSetting build it, clear sets it back to null,
     * and the no-argument getInstance returns it unchanged.
     */
    private static EmServiceSetting instance;     // 设置项实例
    /**
     * Shared by every instance and by the static setters. It is assigned only in the constructor,
     * clear and the two setRosterVersion overloads, and every instance method uses it.
     */
    private static SharedPreferences sp;          // 内部存储工具
    /**
     * Holds "name", "psw" and "versionCode". These live outside the preferences file, so clear
     * leaves them in place.
     */
    private static EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
    /**
     * Only setRosterVersion writes this. getRosterVersion reads the value from preferences
     * instead.
     */
    static String rosterversion; // 联系人版本号
    /**
     * Name of the single preferences file that every key below is stored in.
     */
    public static final String PREFERENCES_EM_CONFIG = "PrefenceEmConfig.pre";

    // 设置项内部存储KEY值，存储KEY值
    public final static String SIGN = "Sign";
    public final static String VERSION = "Version";
    /**
     * Stored under two different keys. The constructor reads the bare key, while setCompanyName
     * and getCompanyName use the key with a JID appended.
     */
    public final static String COMPANYNAME = "Companyname";
    public final static String AVATOR = "Avator";		// 用户头像
    public final static String ROSTERVERSION = "Rosterversion";
    public final static String SAASVERSION = "saasversion";
    public final static String QUICKHANDLE = "Quickhandle";  // 快捷呼出配置项存储KEY值
    public final static String SAVEROSTER = "Saveroster";    // 自动清理文件夹联系人配置项存储KEY值
    public final static String PWD = "Pwd";			// 用户密码
    public final static String USERNAME = "Username";			// 用户名
    public final static String LOGINNAME = "loginName";
    public final static String REMPWD = "Rempwd";		// 记住密码
    public final static String AUTOLOG = "Autolog";		// 自动登录
    public final static String MSGPUSH = "Msgpush";		// 即时消息推送
    public final static String MAILPUSH = "Mailpush";	// 邮件推送
    public final static String MSGSHAKE = "Msgshake";	// 即时消息震动
    public final static String MAILSHAKE = "Mailshake";	// 邮件震动
    public final static String MSGVOICE = "Msgvoice";	// 即时消息声音提醒
    public final static String MAILVOICE = "Mailvoice";	// 邮件声音提醒
    public final static String BREADTIP = "Breadtip";	// 荧光棒提醒
    public final static String UPBREADTIP = "UpBreadtip";	// 升级用荧光棒提醒
    public final static String SERVADDR = "Servaddr";	// 推送服务器地址
    public final static String SERVPORT = "Servport";	// 推送服务器端口
    /**
     * Always used with a user name or JID appended, so each account keeps its own cached roster
     * string.
     */
    public final static String ROSTER = "RosterstoreCache"; // 本地缓存的花名册
    /**
     * setState writes this key with a JID appended and stores the enum's ordinal. The constructor
     * reads the bare key.
     */
    public final static String STATE = "State";			// 在线状态
    public final static String UPDATETREE = "Updatetree";	// 是否需要更新组织树
    public static final String GROUPMSG = "Groupmsg"; // 是否接收群消息
    public static final String DISCUSSMSG = "Discussmsg";	 // 是否接收讨论组消息
    public static final String PUSHMSG = "Pushmsg";	 // 是否接收推送消息
    public static final String CONTACTREFRESH = "Contactrefresh";	 // 联系人列表刷新间隔
    public static final String USERTYPE = "UserType";     // 单用户多用户配置存储KEY
    public static final String LANGUAGE = "Language";     // 语言包配置存储KEY
    public static final String PROMPT = "Prompt";		// 新功能提示
    /**
     * These three address keys are global and have no JID suffix.
     */
    public static final String LAST_IP = "last_ip";      // 上次成功登陆的ip存储key
    public static final String DNS_IP = "DNS_ip";        // 域名服务器动态获取最新地址
    public static final String BACKUP_IP = "back_ip";     // 备份地址ip
    /**
     * getBack_ip and the constructor return this value when no BACKUP_IP entry has been stored.
     */
    public static final String BACKUP_IP_VALUE = "203.0.113.10"; // 备份地址ip默认地址

    /**
     * The fields below mirror preference values. A getter that returns a field can be stale if
     * another process writes the file; getters that read sp see the stored value.
     */
    String sign;  // 用户签名
    String version; // 软件版本号
    String companyname;  // 用户公司名
    String avatar; // 用户头像
    String saasversion; // 企业云版本
    String defaultUsername; // 保存用户名
    String loginUsername;   // 获取用户名
    String defaultPassword; // 保存密码
    IndividualState state;  // 在线状态
    boolean alone;          // 单用户多用户标识
    boolean rempassword; 	// 记住密码
    boolean autologin;   	// 自动登录
    boolean quickhandle;	// 快捷呼出
    boolean saveroster;		// 自动清理文件夹联系人
    boolean pushmsg;		// 是否接收推送
    boolean groupmsg;		// 是否接收群消息
    boolean discussmsg;		// 是否接收讨论组消息
    boolean msgpush; 		// 即时消息推送
    boolean mailpush; 		// 邮件推送
    boolean msgshake; 		// 即时消息震动
    boolean mailshake; 		// 邮件震动
    boolean msgvoice; 		// 即时消息声音提醒
    boolean mailvoice; 		// 邮件声音提醒
    boolean breadtip; 		// 荧光棒提示
    boolean upbreadtip;     // 升级用荧光棒提示
    String serveraddr; 		// 服务器地址
    String roster; 			// 本地缓存出来的联系人
    boolean updatetree;		// 是否需要更新组织树
    long serverport; 		// 服务器端口
    /**
     * Always filled by getInt in the constructor, so it is never null when getContactRefresh
     * unboxes it.
     */
    Integer contactrefresh; // 联系人几点自动刷新时间
    Integer language;
    boolean newprompt;		// 新功能提示
    String last_ip;
    String DNS_ip;
    String back_ip;

    /**
     * Wipes every key in the file, including the per-JID entries, and drops the singleton so the
     * next getInstance(context) rebuilds from defaults. sp is fetched again first, so this works
     * even if no instance was ever built.
     */
    public void clear(Context context) {
    	sp = context.getSharedPreferences(PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS); // 全局存储
    	sp.edit().clear().commit();
    	instance = null;
    }

    public String getDNS_ip() {
    	// Returns null until setDNS_ip has stored a value. The DNS_ip field is not consulted.
    	return sp.getString(DNS_IP,null);
    }

    /**
     * The write is done synchronously with commit(), and its boolean result is ignored. setLast_ip
     * below follows the same pattern.
     */
    public void setDNS_ip(String _ip) {
    	this.DNS_ip = _ip;
    	SharedPreferences.Editor edit = sp.edit();
    	edit.putString(DNS_IP, DNS_ip);
    	edit.commit();
    }

    public String getLast_ip() {
    	return sp.getString(LAST_IP,null);
    }

    public void setLast_ip(String _ip) {
    	this.last_ip = _ip;
    	SharedPreferences.Editor edit = sp.edit();
    	edit.putString(LAST_IP, last_ip);
    	edit.commit();
    }

    public String getBack_ip() {
    	// Falls back to BACKUP_IP_VALUE when the key is absent.
    	return sp.getString(BACKUP_IP,BACKUP_IP_VALUE);
    }
    /**
     * 恢复系统默认设定
     * 清楚登录信息
     */
    public static void restSetting(Context context) {
        // Resets the settings through EmNetManager when one exists, then rebuilds the local
        // singleton from whatever is now in the preferences file and the table.
        try {
            // The forwarding is skipped when the caller's context is EmMobileService itself. A
            // RemoteException is swallowed so the local rebuild below still happens.
            if (EmNetManager.getInstance() != null && !(context instanceof EmMobileService)) {
                EmNetManager.getInstance().resetServiceSetting();
            }
        }catch (RemoteException e) {
        }
        // The new instance replaces every cached field, so callers holding the old instance keep
        // its stale values.
        instance = new EmServiceSetting(context);
    }

    /**
     * 获取设置项实例
     *
     * @return 设置项实例
     */
    public static EmServiceSetting getInstance(Context context) {
        // Not synchronized. Two concurrent first calls may each construct an instance, and both
        // read the same preferences.
        if (instance == null) {
            instance = new EmServiceSetting(context);
        }
        return instance;
    }

    /**
     * Returns null before any getInstance(context) or restSetting call, and after clear.
     */
    public static EmServiceSetting getInstance(){
        return instance;
    }

    public void setCompanyName(String companyname) {
        this.companyname = companyname;
        SharedPreferences.Editor edit = sp.edit();
        // The JID is read from EmNetManager at call time, so the value is stored under whichever
        // user is current at that moment.
        edit.putString(COMPANYNAME+EmNetManager.getNetManagerInstance().getUserJid(), companyname);
        edit.commit();
    }

    public String getCompanyName(String jid) {
        // Returns the fixed default company string when this JID has no entry.
        return sp.getString(COMPANYNAME+jid, "ExampleCo");
    }

    /**
     * 设置项构造函数
     */
    @SuppressWarnings("deprecation")
    private EmServiceSetting(Context context) {
        // MODE_MULTI_PROCESS is deprecated, which is why the warning is suppressed. With this flag
        // the file is reloaded when another process has changed it.
        sp = context.getSharedPreferences(PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS); // 全局存储

        String version = "";
        try {
            // Any failure while reading the package's versionName leaves version as the empty
            // string.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {

        }
        this.version = version;

        // Reads the bare key, not the JID-suffixed one that getCompanyName uses.
        this.companyname = sp.getString(COMPANYNAME, "ExampleCo");
        // The user name and password come from the table, not from preferences, so their defaults
        // are empty strings.
        this.defaultUsername = db.getUserSettings("name", "");
        this.defaultPassword = db.getUserSettings("psw", "");

        this.alone = sp.getBoolean(USERTYPE, false);
        // Defaults when a key is missing: rempassword is true, autologin is false, and every alert
        // and message flag is true.
        this.rempassword = sp.getBoolean(REMPWD, true);
        this.autologin = sp.getBoolean(AUTOLOG, false);
        this.groupmsg = sp.getBoolean(GROUPMSG, true);
        this.discussmsg = sp.getBoolean(DISCUSSMSG, true);
        this.msgvoice = sp.getBoolean(MSGVOICE, true);
        this.msgpush = sp.getBoolean(MSGPUSH, true);
        this.mailpush = sp.getBoolean(MAILPUSH, true);
        this.msgshake = sp.getBoolean(MSGSHAKE, true);
        this.mailvoice = sp.getBoolean(MAILVOICE, true);
        this.mailshake = sp.getBoolean(MAILSHAKE, true);
        this.breadtip = sp.getBoolean(BREADTIP, true);
        this.upbreadtip = sp.getBoolean(UPBREADTIP, true);
        // The bare ROSTER key. The setters write with a suffix and then reset this field to null.
        this.roster = (String) sp.getString(ROSTER, null);
        this.updatetree = sp.getBoolean(UPDATETREE, false);
        // Without stored values the connection uses the built-in host name and port 5222.
        this.serveraddr = (String) sp.getString(SERVADDR,"mobile.service.example");
        this.serverport = sp.getLong(SERVPORT, 5222);
        this.contactrefresh = sp.getInt(CONTACTREFRESH, 1);
        this.avatar = sp.getString(AVATOR, null);
        this.language = sp.getInt(LANGUAGE, 0);
        this.newprompt = sp.getBoolean(PROMPT, false);
        this.last_ip = sp.getString(LAST_IP,null);
        this.DNS_ip = sp.getString(DNS_IP, null);
        this.back_ip = sp.getString(BACKUP_IP, BACKUP_IP_VALUE);
        // Turns the stored number into a state, with 0 to 3 matching the enum ordinals. Any other
        // number leaves state null at construction.
        switch (sp.getInt(STATE, 0)) {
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

    public String getVersion() {
        return this.version;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
        SharedPreferences.Editor edit = sp.edit();
        // Stored per JID. getAvatar(jid) reads the same key for any user.
        edit.putString(AVATOR+EmNetManager.getNetManagerInstance().getUserJid(), avatar);
        edit.commit();
    }

    public String getAvatar(String jid) {
        return sp.getString(AVATOR+jid, null);
    }

    public void setSign(String sign) {
        this.sign = sign;
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SIGN+EmNetManager.getNetManagerInstance().getUserJid(), sign);
        edit.commit();
    }

    public String getSign(String userjid) {
        return sp.getString(SIGN+userjid, null);
    }
    /**
     * 设置快捷呼出状态
     *
     * @param quickhandle
     *            是否开启快捷呼出
     */
    public void setQuickHandle(boolean quickhandle) {
        this.quickhandle = quickhandle;
        SharedPreferences.Editor edit = sp.edit();
        // Per-JID flag. getQuickHandle defaults to false when the current JID has no entry.
        edit.putBoolean(QUICKHANDLE+EmNetManager.getNetManagerInstance().getUserJid(), quickhandle);
        edit.commit();
    }

    /**
     * 获取快捷呼出状态配置项
     *
     * @return 快捷呼出状态
     */
    @SuppressWarnings("static-access")
    public boolean getQuickHandle() {
        return sp.getBoolean(this.QUICKHANDLE+EmNetManager.getNetManagerInstance().getUserJid(), false); // 默认快捷呼出关闭
    }

    /**
     * 设置自动清除文件夹联系人状态
     *
     * @param saveroster
     *            是否开启自动清除文件夹联系人
     */
    public void setSaveRoster(boolean saveroster) {
        this.saveroster = saveroster;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(SAVEROSTER+EmNetManager.getNetManagerInstance().getUserJid(), saveroster);
        edit.commit();
    }

    /**
     * 获取自动清除文件夹联系人状态配置项
     *
     * @return 自动清除文件夹联系人状态
     */
    @SuppressWarnings("static-access")
    public boolean getSaveRoster() {
        // Defaults to false. The key uses the same current-JID suffix as setSaveRoster.
        return sp.getBoolean(this.SAVEROSTER+EmNetManager.getNetManagerInstance().getUserJid(), false); // 默认自动清除文件夹联系人关闭
    }

    
	/**
	 * 设置联系人版本号
	 */
    public static void setRosterVersion(String rosterversion,String username) {
        // Static, so it fetches sp again from the application context and works without an
        // instance. It also replaces the shared sp handle.
        EmServiceSetting.rosterversion = rosterversion;
        sp = EmApplication.getInstance().getSharedPreferences(PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS); // 全局存储
    	SharedPreferences.Editor edit = sp.edit();
    	// Suffixed with the given user name. The overload below uses the current JID, so the two
    	// write the same entry when they are equal.
    	edit.putString(ROSTERVERSION+username, rosterversion);
        edit.commit();
    }
    
	/**
	 * 设置联系人版本号
	 */
    public static void setRosterVersion(String rosterversion) {
        EmServiceSetting.rosterversion = rosterversion;
        sp = EmApplication.getInstance().getSharedPreferences(PREFERENCES_EM_CONFIG, Context.MODE_MULTI_PROCESS); // 全局存储
    	SharedPreferences.Editor edit = sp.edit();
    	edit.putString(ROSTERVERSION+EmNetManager.getNetManagerInstance().getUserJid(), rosterversion);
        edit.commit();
    }
    /**
     * 获取联系人版本号
     *
     * @return 联系人版本号
     */
    public String getRosterVersion() {
        // Returns null when no roster version has been stored for the current JID.
        return sp.getString(ROSTERVERSION+EmNetManager.getNetManagerInstance().getUserJid(), null);
    }

    public void setSaasVersion(String saasversion) {
        this.saasversion = saasversion;
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SAASVERSION+EmNetManager.getNetManagerInstance().getUserJid(), saasversion);
        edit.commit();
    }

    public String getSaasVersion() {
        return sp.getString(SAASVERSION+EmNetManager.getNetManagerInstance().getUserJid(), null);
    }

    /**
     * Returns the value loaded at construction or set later through setServAddr on this instance.
     */
    public String getServAddr() {
        return this.serveraddr;
    }

    /**
     * 设置服务器地址
     *
     * @param serveraddr
     *            服务器地址
     */
    public void setServAddr(String serveraddr) {
        // Global key. The field and the file are updated together, so getServAddr sees the change
        // at once.
        this.serveraddr = serveraddr;
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SERVADDR, serveraddr);
        edit.commit();
    }

    public long getServPort() {
        return this.serverport;
    }

    /**
     * 设置服务器端口
     *
     * @param serverport
     *            服务器端口
     */
    public void setServPort(long serverport) {
        this.serverport = serverport;
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(SERVPORT, serverport);
        edit.commit();
    }

    public String getDefaultUserName() {
        // Returns the cached field. getLoginUserName reads the table on each call instead.
        return this.defaultUsername;
    }

    /**
     * 设置用户名
     * @param username
     *            用户名
     */
    public void setDefaultUserName(String username) {
        this.defaultUsername = username;
        // setDefaultUserName and setLoginUserName both write the same "name" entry in the table.
        db.updateUserSettings("name", username);
    }

    public String getLoginUserName() { //获取用户名
    	String username = db.getUserSettings("name", "");
    	return username;
    }

    public void setLoginUserName(String username ) {
        this.loginUsername = username;
        db.updateUserSettings("name", username);
    }

    public String getDefaultPassword() { //获取密码
        String t = EmNetManager.getNetManagerInstance().getUserJid();
        // Reads the single "psw" entry in the table.
        String res = db.getUserSettings("psw", "");
        return res;
    }

    public String getDefaultPassword(String jid) { // 获取密码
        // Returns the same "psw" entry as the no-argument overload.
        String res = db.getUserSettings("psw", "");
        return res;
    }

    /**
     * 设置密码
     * @param password
     *            密码
     */
    public void setDefaultPassword(String password,String jid) {
        // A null jid returns without storing anything and leaves the field unchanged. Otherwise
        // jid plays no part in the stored key.
        if(jid == null) {
            return ;
        }
        this.defaultPassword = password;
        db.updateUserSettings("psw", password);
    }

    public boolean getRempassword() {
        return this.rempassword;
    }

    /**
     * 设置记住密码状态
     *
     * @param rempassword
     *            是否记住密码
     */
    public void setRempassword(boolean rempassword) {
        this.rempassword = rempassword;
        SharedPreferences.Editor edit = sp.edit();
        // Global key. Together with the constructor's default, getRempassword returns true until
        // this is set to false.
        edit.putBoolean(REMPWD, rempassword);
        edit.commit();
    }

    /**
     * 设置缓存的联系人
     *
     * @param roster
     *            缓存的花名册
     */
    public void setRoseter(String roster,String username) {
        this.roster = roster;
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(ROSTER+username, roster);
        edit.commit();
        // Cleared after commit, so the roster is not held in memory. Readers go through getRoster,
        // which reads the file.
        this.roster=null;
    }

    /**
     * 获取该用户上一次缓存的全部联系人
     *
     * @return 缓存的花名册
     */
    public String getRoster(String username) {
        // Returns null when nothing has been cached for this user name.
        return sp.getString(ROSTER+username, null);
    }
    /**
     * 设置缓存的联系人
     * 
     * @param roster
     *            缓存的花名册
     */
    public void setRoseter(String roster) {
        this.roster = roster;
        SharedPreferences.Editor edit = sp.edit();
    	edit.putString(ROSTER+EmNetManager.getNetManagerInstance().getUserJid(), roster);
        edit.commit();
        // Same as the overload above, but the key suffix is the current JID from EmNetManager.
        this.roster=null;
    }

    /**
     * 获取即时消息推送配置项
     *
     * @return 是否开启即时消息推送
     */
    public boolean getPushMsg() {
        // Reads the file on each call with a default of true. No field backs this value.
        return sp.getBoolean(PUSHMSG, true);
    }

    /**
     * 设置即时消息推送
     *
     * @param pushmsg - 是否开启即时消息推送
     */
    public void setPushMsg(boolean pushmsg) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PUSHMSG, pushmsg);
        edit.commit();
    }

    /**
     * 获取是否接收群消息配置项
     *
     * @return 是否接收群消息
     */
    public boolean getRecvGroupMsg() {
        // Reads the same GROUPMSG key as getGroupMsg, so both report the same value.
        return sp.getBoolean(GROUPMSG, true);
    }

    /**
     * 设置是否接收消息
     *
     * @param recvgroupmsg - 是否接群消息
     */
    public void setRecvGroupMsg(boolean recvgroupmsg) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(GROUPMSG, recvgroupmsg);
        edit.commit();
    }





    /**
     * 荧光棒提示
     *
     * @return 获取荧光棒的提示
     */
    public boolean getBreadTip() {
    	
    	// Per-JID key, default true. It is separate from the bare BREADTIP key that the
    	// constructor loads.
    	String loginJid = EmNetManager.getNetManagerInstance().getUserJid();
    	
        return (boolean) sp.getBoolean(BREADTIP+loginJid, true);
    }

    /**
     * 设置是否提示用户
     *
     * @param breadtip
     *            是否提示用户
     */
    public void setBreadTip(boolean breadtip) {
    	
    	String loginJid = EmNetManager.getNetManagerInstance().getUserJid();
        this.breadtip = breadtip;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(BREADTIP+loginJid, breadtip);
        edit.commit();
    }

    /**
     * 荧光棒提示
     *
     * @return 获取荧光棒的提示
     */
    public boolean getUpBreadTip(String jid) {
        // The JID is passed in rather than taken from EmNetManager. The default is true.
        return (boolean) sp.getBoolean(UPBREADTIP+jid, true);
    }

    /**
     * 设置升级用荧光棒提示
     *
     * @param breadtip
     *            是否提示用户
     */
    public void setUpBreadTip(boolean breadtip,String jid) {
        this.upbreadtip = breadtip;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(UPBREADTIP+jid, breadtip);
        edit.commit();
    }


    public boolean getUpdate() {
        // Reads the file rather than the updatetree field. It defaults to false.
        return sp.getBoolean(UPDATETREE, false); // 默认不更新
    }

    public void setUpdate(boolean updatetree) {
        this.updatetree = updatetree;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(UPDATETREE, updatetree);
        edit.commit();
    }

    /**
     * 获取用户是否为单用户
     *
     * @param jid - Jid号码
     * @return true为单用户
     */
    public boolean getAlone(String jid) {
        // Reads USERTYPE with the JID appended. The constructor's alone field comes from the bare
        // USERTYPE key.
        return sp.getBoolean(USERTYPE + jid, false);
    }

    /**
     * 设置用户是否为单用户
     *
     * @param alone - 是否为单用户
     */
    public void setAlone(boolean alone) {
    	// The current JID is taken here, so setAlone writes the key that getAlone(currentJid)
    	// reads.
    	String loginJid = EmNetManager.getNetManagerInstance().getUserJid();
        this.alone = alone;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(USERTYPE + loginJid, alone);
        edit.commit();
    }

    /**
     * 联系人列表刷新间隔时间
     *
     * @return 设定刷新间隔时间
     */
    public int getContactRefresh() {
        // Returns the cached value, which is 1 when nothing was stored.
        return this.contactrefresh;
    }

    /**
     * 设置联系人刷新间隔
     *
     * @param contactrefresh - 刷新间隔
     */
    public void setContactRefresh(int contactrefresh) {
        this.contactrefresh = contactrefresh;
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(CONTACTREFRESH, contactrefresh);
        edit.commit();
    }

    public int getLanguage() {
        // Returns the cached value, which is 0 when nothing was stored.
        return this.language;
    }

    /**
     * 设置语言包
     *
     * @param language - 语言类型
     */
    public void setLanguage(int language) {
        this.language = language;
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(LANGUAGE, language);
        edit.commit();
    }

    public boolean getAutologin() {
        return this.autologin;
    }

    /**
     * 设置是否自动登录
     *
     * @param autologin
     *            是否自动登录
     */
    public void setAutologin(boolean autologin) {
        this.autologin = autologin;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(AUTOLOG, autologin);
        edit.commit();
    }

    public boolean getMsgPush() {
        // Reads the file again and refreshes the field, so writes from another process show up
        // here. getMsgVoice and getMsgShake work the same way.
        this.msgpush = sp.getBoolean(MSGPUSH, true);
        return this.msgpush;
    }

    public void setMsgPush(boolean msgpush) {
        this.msgpush = msgpush;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MSGPUSH, msgpush);
        edit.commit();
    }

    public boolean getMailPush() {
        this.mailpush = sp.getBoolean(MAILPUSH, true);
        return this.mailpush;
    }

    public void setMailPush(boolean mailpush) {
        this.mailpush = mailpush;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MAILPUSH, mailpush);
        edit.commit();
    }

    public boolean getMsgVoice() {
        this.msgvoice = sp.getBoolean(MSGVOICE, true);
        return this.msgvoice;
    }

    public void setMsgVoice(boolean msgvoice) {
        this.msgvoice = msgvoice;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MSGVOICE, msgvoice);
        edit.commit();
    }

    public boolean getMsgShake() {
        this.msgshake = sp.getBoolean(MSGSHAKE, true);
        return this.msgshake;
    }

    public void setMsgShake(boolean msgshake) {
        this.msgshake = msgshake;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MSGSHAKE, msgshake);
        edit.commit();
    }

    public boolean getMailVoice() {
        // Returns the field loaded at construction. Unlike getMsgVoice, it does not read the file
        // again.
        return this.mailvoice;
    }

    public void setMailVoice(boolean mailpush) {
        this.mailvoice = mailpush;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MAILVOICE, mailpush);
        edit.commit();
    }

    public boolean getMailShake() {
        // Also returns the cached field loaded at construction.
        return this.mailshake;
    }

    public void setMailShake(boolean mailshake) {
        this.mailshake = mailshake;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(MAILSHAKE, mailshake);
        edit.commit();
    }

    public boolean getGroupMsg() {

        return sp.getBoolean(GROUPMSG, true);
    }

    public void setGroupMsg(boolean gmsg) {
        this.groupmsg = gmsg;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(GROUPMSG, gmsg);
        edit.commit();
    }

    public boolean getDiscussMsg() {

        // Reads the file on each call with a default of true, and matches what setDiscussMsg
        // writes.
        return sp.getBoolean(DISCUSSMSG, true);
    }

    public void setDiscussMsg(boolean dmsg) {
        this.discussmsg = dmsg;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(DISCUSSMSG, dmsg);
        edit.commit();
    }

    /**
     * 获取是否提示新功能
     *
     * @return 是否提示新功能
     */
    public boolean getNewprompt() {
        // Cached value. The default is false when PROMPT was never stored.
        return this.newprompt;
    }

    public void setNewprompt(boolean newprompt) {
        this.newprompt = newprompt;
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PROMPT, newprompt);
        edit.commit();
    }

    public void setIsProductShow() {
        SharedPreferences.Editor edit = sp.edit();
        // A global flag whose literal key ends in a colon. clearAllTip sets it back to false.
        edit.putBoolean("productShow:" , true);
        edit.commit();
    }

    public boolean isProductShow() {
        return sp.getBoolean("productShow:", false);
    }

    public void setLoginedUserJid(String jid,String loginedUserJid) { //存储登录成功啊的用户数据
        SharedPreferences.Editor edit = sp.edit();
        // Key is "LOGINID:" plus jid. getLoginedUserJid returns "" when the key is absent.
        edit.putString("LOGINID:" + jid, loginedUserJid);
        edit.commit();
    }

    public String getLoginedUserJid(String jid) { //获取登录成功的用户数据

        return sp.getString("LOGINID:" + jid, "");
    }

    public IndividualState getState(String jid) {
        String TemState = STATE+jid;
        // The number is decoded the same way as in the constructor; for example, stored 2 gives
        // BUSY. A number outside 0 to 3 returns the previous state field unchanged.
        switch (sp.getInt(TemState, 0)) {
            case 0:this.state = IndividualState.ONLINE;break;
            case 1:this.state = IndividualState.HIDE;break;
            case 2:this.state = IndividualState.BUSY;break;
            case 3:this.state = IndividualState.OFFLINE;break;
        }
        return this.state;
    }

    /**
     * 设置在线状态
     *
     * @param state
     *            在线状态
     */
    public void setState(IndividualState state,String jid) {
        // 非离线或者无人登录才保存
        if (state != IndividualState.OFFLINE && state != IndividualState.NONELOGIN ) {
            // OFFLINE and NONELOGIN are filtered out above, so setState only ever stores ordinals
            // 0 to 2, which getState maps back.
            this.state = state;

            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(STATE+jid, this.state.ordinal());
            edit.commit();
        }
    }

    public void setCallFirstTip() {
        SharedPreferences.Editor edit = sp.edit();
        // A one-way flag. Only clearAllTip sets it back to false, and setMailFirstTip works the
        // same way.
        edit.putBoolean("IsCallFirstTip" ,true);
        edit.commit();
    }
    public boolean isCallFirstTip() {
        return sp.getBoolean("IsCallFirstTip", false);
    }
    public void setMailFirstTip() {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("IsMailFirstTip" ,true);
        edit.commit();
    }
    public boolean isMailFirstTip() {
        return sp.getBoolean("IsMailFirstTip", false);
    }

    /**
     * 设置app版本号,差分包使用
     */
    public void setAppVersion(int versionCode) {
        // The int is stored as text; for example, 37 becomes "37".
        db.updateUserSettings("versionCode",versionCode + "");
    }

    /**
     * 获取app版本号,差分包使用
     */
    public int getAppVersion() {
        // Returns 0 when nothing was stored. Text that is not a number makes parseInt throw
        // NumberFormatException.
        return  Integer.parseInt(db.getUserSettings("versionCode", "0"));
    }

    /**
     * 清除提示信息
     */
    public void clearAllTip(String jid) {
          SharedPreferences.Editor edit = sp.edit();
          // Writes false rather than removing the keys, so isMailFirstTip, isCallFirstTip and
          // isProductShow all return false afterwards.
          edit.putBoolean("IsMailFirstTip",false);
          edit.putBoolean("IsCallFirstTip",false);
          edit.putBoolean("productShow:",false);
          edit.commit();
    }

    /**
     * setState persists the ordinal and the switches decode numbers 0 to 3, so reordering these
     * constants changes what stored values mean.
     */
    public static enum IndividualState {
        ONLINE,
        HIDE,
        BUSY,
        OFFLINE, // 离线
        NONELOGIN;//无人登陆
    }
}
