/*
 * Describes one chat session and sends it across a Parcel: its id, type, last content and time,
 * name, unread count, delete flag and a groupat string. writeToParcel and readFromParcel handle
 * eight strings in matching order, and CREATOR fills a default-constructed instance through
 * readFromParcel. Equality and hashing depend only on mSessionId, so sessions with the same id
 * collapse in sets and maps. chatJid, sessionCallType, sessionTitle and sessionType are not
 * parcelled and arrive null or 0.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmSession implements Parcelable {
    private String mSessionId;
    private String mSessionType;
    private String mLastSessionContent;
    private String mLastMsgTime;
    private String mSessionName;
    /**
     * The unread count is a string, so callers parse it themselves; a null survives the parcel as
     * null.
     */
    private String mUnreadMsgCount;
    private String mSessionIsDelFlag;

    private String chatJid;//会话标识符
    private String sessionCallType;
    private String sessionTitle;
    private String groupat;
    /**
     * sessionType is an int separate from the string mSessionType, and only the string one is
     * parcelled.
     */
    private int sessionType;

    public EmSession() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @param o
     *            EmSession
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Returns true only when this session's id is non-null and equal to the other's id. With a
        // null id, the result is false for every argument.
        return mSessionId != null && mSessionId.equals(((EmSession) o).getmSessionId());
    }

    /**
     * @return int
     */
    @Override
    public int hashCode() {
        // Returns 0 for a null id. Because equals compares ids alone, equal sessions always get
        // equal hashes.
        return mSessionId == null ? 0 : mSessionId.hashCode();
    }

    /**
     * @return String
     */
    public String getSessionCallType() {
        return sessionCallType;
    }

    /**
     * @return int
     */
    public int getSessionType() {
        return sessionType;
    }

    /**
     * @param type
     */
    public void setSessionType(int type) {
        this.sessionType = type;
    }

    /**
     * @param type
     */
    public void setSessionCallType(String type) {
        this.sessionCallType = type;
    }

    /**
     * @return String
     */
    public String getSessionTitle() {
        return sessionTitle;
    }

    /**
     * @param type
     */
    public void setSessionTitle(String type) {
        this.sessionTitle = type;
    }

    /**
     * @return String
     */
    public String getmSessionId() {
        return mSessionId;
    }

    /**
     * @param mSessionId
     *            String
     */
    public void setmSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }

    /**
     * @return String
     */
    public String getmSessionType() {
        return mSessionType;
    }

    /**
     * @param mSessionType
     *            String
     */
    public void setmSessionType(String mSessionType) {
        this.mSessionType = mSessionType;
    }

    /**
     * @return String
     */
    public String getmLastMsgTime() {
        return mLastMsgTime;
    }

    /**
     * @param mLastMsgTime
     *            String
     */
    public void setmLastMsgTime(String mLastMsgTime) {
        this.mLastMsgTime = mLastMsgTime;
    }

    /**
     * @return String
     */
    public String getmLastSessionContent() {
        return mLastSessionContent;
    }

    /**
     * @param mLastSessionContent
     *            String
     */
    public void setmLastSessionContent(String mLastSessionContent) {
        this.mLastSessionContent = mLastSessionContent;
    }

    /**
     * @return String
     */
    public String getmSessionName() {
        return mSessionName;
    }

    /**
     * @param mSessionName
     *            String
     */
    public void setmSessionName(String mSessionName) {
        this.mSessionName = mSessionName;
    }

    /**
     * @return String
     */
    public String getmUnreadMsgCount() {
        return mUnreadMsgCount;
    }

    /**
     * @param mUnreadMsgCount
     *            String
     */
    public void setmUnreadMsgCount(String mUnreadMsgCount) {
        this.mUnreadMsgCount = mUnreadMsgCount;
    }

    /**
     * @return String
     */
    public String getmSessionIsDelFlag() {
        return mSessionIsDelFlag;
    }

    /**
     * @param mSessionIsDelFlag
     *            String
     */
    public void setmSessionIsDelFlag(String mSessionIsDelFlag) {
        this.mSessionIsDelFlag = mSessionIsDelFlag;
    }

    /**
     * @return String
     */
    public String getChatJid() {
        return chatJid;
    }

    /**
     * @param jid
     *            String
     */
    public void setChatJid(String jid) {
        this.chatJid = jid;
    }

    /**
     * mLastMsgTime is written before mLastSessionContent, the reverse of their declaration order,
     * and groupat goes last. readFromParcel mirrors this, so any new field needs the same position
     * there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSessionId);
        dest.writeString(mSessionType);
        dest.writeString(mLastMsgTime);
        dest.writeString(mLastSessionContent);
        dest.writeString(mSessionName);
        dest.writeString(mUnreadMsgCount);
        dest.writeString(mSessionIsDelFlag);
        dest.writeString(groupat);
    }

    public static final Parcelable.Creator<EmSession> CREATOR = new Parcelable.Creator<EmSession>() {
        public EmSession createFromParcel(Parcel in) {
            // Uses the public no-arg constructor and then readFromParcel, so fields left out of
            // the parcel keep their null or 0 defaults.
            EmSession session = new EmSession();
            session.readFromParcel(in);
            return session;
        }

        public EmSession[] newArray(int size) {
            return new EmSession[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field. The four fields it skips keep whatever this instance
     * already held, which for CREATOR means their defaults.
     */
    public void readFromParcel(Parcel in) {
        mSessionId = in.readString();
        mSessionType = in.readString();
        mLastMsgTime = in.readString();
        mLastSessionContent = in.readString();
        mSessionName = in.readString();
        mUnreadMsgCount = in.readString();
        mSessionIsDelFlag = in.readString();
        groupat = in.readString();
    }

    /**
     * 获取groupat字符串
     *
     * @return String
     */
    public String getGroupat() {
        return groupat;
    }

    /**
     * 设置groupat字符串
     *
     * @param groupat
     */
    public void setGroupat(String groupat) {
        this.groupat = groupat;
    }
}
