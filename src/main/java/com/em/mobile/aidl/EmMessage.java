/*
 * Holds one chat message with its routing, content, app-notification, file, invitation and display
 * fields, and moves it between processes as a Parcel. writeToParcel emits 42 values (37 strings
 * and 5 ints) in a fixed order, and readFromParcel reads them back in that same order. CREATOR
 * calls the private constructor, which runs the field initializers before reading. Fields left out
 * of that sequence reach the receiver with their initializer values: chatjid, roleType,
 * isWithdraw, emButtonList, and the hasgetImg, isPic, downloadFailed and isFailed flags. The
 * getters and setters read or assign fields directly, with no checks.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EmMessage implements Parcelable {
    public String to = null;// to:消息目的地 from:消息来源
    public String from = null;
    /**
     * chatjid is not written to the parcel, so a copy created through CREATOR has it null until
     * setChatjid is called.
     */
    private String chatjid = null;

    public String time;
    public String src_mobile;
    /**
     * msgtype is the fifth parcel value and the first int. It is written with writeInt, so reading
     * it any other way would shift every later field.
     */
    public int msgtype;
    public String guid;
    public String date;
    public String body;
    public String seqid;
    public String subject;
    /**
     * name and title are declared together but cross the parcel as title, then name. getNickName
     * returns name, not fromnick.
     */
    public String name = null, title = null;
    // 收到消息的群名称或用户昵称
    public String fromnick;
    /**
     * hasgetImg and isPic, like downloadFailed and isFailed below, are not parcelled, so a
     * received message starts with false or 0 in them.
     */
    public boolean hasgetImg = false;
    public boolean isPic = false;
    public String callType;

    /**
     * These eleven strings are parcelled as one contiguous block right after callType, in the
     * order declared here.
     */
    public String picserver, appid, apppw, domain, yunappurl,componentId,
            notifyUserId, attendeeUserId, notifiyAuthId, function, echodataBody;
    public String yunappPicUrl;
    public boolean downloadFailed = false;
    public int isFailed;
    /**
     * hasButton is parcelled as an int between echodataBody and yunappPicUrl.
     */
    public int hasButton;
    private String fidString;

    /**
     * roleType is not parcelled, so a copy built by CREATOR reads 0 until setRoleType is called.
     */
    private int roleType = 0;

    /**
     * timeMillisecond is held as a string and parcelled between inviteStatus and localImagePath.
     */
    private String timeMillisecond;//生成的时间戳

    private String comment;// 消息

    private String inviteName;// 邀请对象名字

    private String inviteJid;// 邀请对象jid

    private String inviteStatus;// 邀请状态

    private String atInfo;// @信息的字符串

    private String localImagePath;//本地图片地址

    /**
     * isWithdraw is left out of the parcel, so isWithdraw() on a received copy returns false
     * whatever the sender's value was.
     */
    private boolean isWithdraw = false;//是否撤回


    private String sender;
    /**
     * Starts as an empty ArrayList on every instance, including ones built from a parcel, because
     * the list is neither written nor read.
     */
    public List<EmCompanyAppButton> emButtonList = new ArrayList<EmCompanyAppButton>();


    //通知相关的内容
    private String oaname; //oa通知名称
    private String oaurl; //oa通知url

    public EmMessage() {

    }

    /**
     * The field initializers run first, so fields absent from the parcel keep them (null, 0, false
     * or a new empty list). The parcelled fields are then filled in order.
     */
    private EmMessage(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 获取seqId
     *
     * @return String
     */
    public String getSeqId() {
        return seqid;
    }

    /**
     * 获取from nick
     *
     * @return String
     */
    public String getNickName() {
        return name;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Any field added must go at the same
     * position in both methods, or every value after it lands in the wrong field.
     */
    public void readFromParcel(Parcel in) {
        to = in.readString();
        from = in.readString();
        time = in.readString();
        src_mobile = in.readString();
        msgtype = in.readInt();
        guid = in.readString();
        date = in.readString();
        body = in.readString();
        seqid = in.readString();
        subject = in.readString();
        title = in.readString();
        name = in.readString();
        fromnick = in.readString();
        callType = in.readString();

        picserver = in.readString();
        appid = in.readString();
        apppw = in.readString();
        domain = in.readString();
        yunappurl = in.readString();
        componentId = in.readString();
        notifyUserId = in.readString();
        attendeeUserId = in.readString();
        notifiyAuthId = in.readString();
        function = in.readString();
        echodataBody = in.readString();
        hasButton = in.readInt();
        yunappPicUrl = in.readString();

        // audioIsRead, fileLen and port are ints read after yunappPicUrl, even though their
        // declarations sit further down the class.
        audioIsRead = in.readInt();
        fileLen = in.readInt();
        port = in.readInt();
        fidString = in.readString();
        uacString = in.readString();
        comment = in.readString();
        inviteName = in.readString();
        inviteJid = in.readString();
        inviteStatus = in.readString();
        timeMillisecond = in.readString();
        localImagePath = in.readString();
        atInfo = in.readString();
        sender = in.readString();
        oaname = in.readString();
        oaurl = in.readString();

    }

    public boolean isWithdraw() {
        return isWithdraw;
    }

    public void setWithdraw(boolean withdraw) {
        isWithdraw = withdraw;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getOaname() {
        return oaname;
    }

    public void setOaname(String oaname) {
        this.oaname = oaname;
    }

    public String getOaurl() {
        return oaurl;
    }

    public void setOaurl(String oaurl) {
        this.oaurl = oaurl;
    }

    public String getChatjid() {
        return chatjid;
    }

    public void setChatjid(String chatjid) {
        this.chatjid = chatjid;
    }

    public int getRoleType() {
        return roleType;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public String getTimeMillisecond() {
        return timeMillisecond;
    }

    public void setTimeMillisecond(String timeMillisecond) {
        this.timeMillisecond = timeMillisecond;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInviteName() {
        return inviteName;
    }

    public void setInviteName(String inviteName) {
        this.inviteName = inviteName;
    }

    public String getInviteJid() {
        return inviteJid;
    }

    public void setInviteJid(String inviteJid) {
        this.inviteJid = inviteJid;
    }

    public String getInviteStatus() {
        return inviteStatus;
    }

    public void setInviteStatus(String inviteStatus) {
        this.inviteStatus = inviteStatus;
    }

    /**
     * 获取from属性
     *
     * @return String
     */
    public String getFrom() {
        return this.from;
    }

    /**
     * 设置from属性
     *
     * @param type
     *            String
     */
    public void setFrom(String type) {
        this.from = type;
    }

    /**
     * 获取to属性
     *
     * @return String
     */
    public String getTo() {
        return this.to;
    }

    public void setTo(String type) {
        this.to = type;
    }

    public String getSubject() {
        return subject;
    }

    public String getTitle() {
        return title;
    }

    public String getFromnick() {
        return this.fromnick;
    }

    /**
     * 获取@信息
     *
     * @return String
     */
    public String getAtInfo() {
        return atInfo;
    }

    /**
     * 设置@信息
     *
     * @param atInfo
     *            String
     */
    public void setAtInfo(String atInfo) {
        this.atInfo = atInfo;
    }

    /**
     * 获取本地图片地址
     *
     * @return String
     */
    public String getLocalImagePath() {
        return localImagePath;
    }

    /**
     * 设置本地图片地址
     *
     * @param localImagePath
     *            String
     */
    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }

    /**
     * 获取固定uac字符串
     *
     * @return String
     */
    public String getUacString() {
        return uacString;
    }

    /**
     * 设置固定uac字符串
     *
     * @param uacString
     */
    public void setUacString(String uacString) {
        this.uacString = uacString;
    }

    /**
     * uacString is declared after its accessors but is parcelled right after fidString.
     */
    private String uacString;// 固定uac字符串

    /**
     * 获取文件长度
     *
     * @return int
     */
    public int getFileLen() {
        return fileLen;
    }

    /**
     * 设置文件长度
     *
     * @param fileLen
     *            file length
     */
    public void setFileLen(int fileLen) {
        this.fileLen = fileLen;
    }

    /**
     * 获取端口
     *
     * @return int
     */
    public int getPort() {
        return port;
    }

    /**
     * 设置端口
     *
     * @param port
     *            int
     */
    public void setPort(int port) {
        this.port = port;
    }

    private int fileLen;// 文件长度
    private int port;// 端口

    /**
     * 获取语音是否已播放
     *
     * @return int
     */
    public int getAudioIsRead() {
        return audioIsRead;
    }

    /**
     * 设置语音是否已播放
     *
     * @param audioIsRead
     *            int
     */
    public void setAudioIsRead(int audioIsRead) {
        this.audioIsRead = audioIsRead;
    }

    private int audioIsRead;

    /**
     * 获取fid string
     *
     * @return String
     */
    public String getFidString() {
        return fidString;
    }

    /**
     * 设置fid 串
     *
     * @param fid
     *            String
     */
    public void setFidString(String fid) {
        this.fidString = fid;
    }

    /**
     * 获取yun app url
     *
     * @return String
     */
    public String getYunappurl() {
        return yunappurl;
    }

    /**
     * 设置云appurl
     *
     * @param yunappurl
     */
    public void setYunappurl(String yunappurl) {
        this.yunappurl = yunappurl;
    }

    /**
     * 获取呼叫类型
     *
     * @return String
     */
    public String getCallType() {
        return callType;
    }

    /**
     * 设置呼叫类型
     *
     * @param callType
     */
    public void setCallType(String callType) {
        this.callType = callType;
    }

    /**
     * 获取消息guid
     *
     * @return String
     */
    public String getGuid() {
        return guid;
    }

    /**
     * 设置消息guid
     *
     * @param guid
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * 获取消息的内容
     *
     * @return String
     */
    public String getBody() {
        return body;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 42 values in a single fixed layout; the flags argument is not consulted, so every
     * write looks the same.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(to);
        dest.writeString(from);
        dest.writeString(time);
        dest.writeString(src_mobile);
        dest.writeInt(msgtype);
        dest.writeString(guid);
        dest.writeString(date);
        dest.writeString(body);
        dest.writeString(seqid);
        dest.writeString(subject);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(fromnick);
        dest.writeString(callType);

        dest.writeString(picserver);
        dest.writeString(appid);
        dest.writeString(apppw);
        dest.writeString(domain);
        dest.writeString(yunappurl);
        dest.writeString(componentId);
        dest.writeString(notifyUserId);
        dest.writeString(attendeeUserId);
        dest.writeString(notifiyAuthId);
        dest.writeString(function);
        dest.writeString(echodataBody);
        dest.writeInt(hasButton);
        dest.writeString(yunappPicUrl);
        dest.writeInt(audioIsRead);
        dest.writeInt(fileLen);
        dest.writeInt(port);
        dest.writeString(fidString);
        dest.writeString(uacString);
        dest.writeString(comment);
        dest.writeString(inviteName);
        dest.writeString(inviteJid);
        dest.writeString(inviteStatus);
        dest.writeString(timeMillisecond);
        dest.writeString(localImagePath);
        dest.writeString(atInfo);
        dest.writeString(sender);
        dest.writeString(oaname);
        dest.writeString(oaurl);
    }

    /**
     * Parcelable type necessary to make the EmMessage class Parcelable
     */
    public static final Parcelable.Creator<EmMessage> CREATOR = new Parcelable.Creator<EmMessage>() {
        // Delegates to the private constructor, so each unparcelling yields a fresh instance.
        public EmMessage createFromParcel(Parcel in) {
            return new EmMessage(in);
        }

        public EmMessage[] newArray(int size) {
            return new EmMessage[size];
        }
    };

}
