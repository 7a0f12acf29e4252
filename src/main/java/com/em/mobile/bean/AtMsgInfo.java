/*
 * Holds one mention record as five strings, with equality and hashing based only on the message
 * id.
 */
package com.em.mobile.bean;

import android.text.TextUtils;

public class AtMsgInfo {

    private String ownerJid;
    private String msgId;
    private String senderJid;
    private String memberList;
    private String msgTime;

    public AtMsgInfo() {
    }

    public String getOwnerJid() {
        return ownerJid;
    }

    public void setOwnerJid(String ownerJid) {
        this.ownerJid = ownerJid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    public String getMemberList() {
        return memberList;
    }

    public void setMemberList(String memberList) {
        this.memberList = memberList;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when both ids are non-empty and match. If either id is null or empty, the
        // result is false, even when comparing an object with itself.
        if(!TextUtils.isEmpty(msgId) && o instanceof AtMsgInfo){
            AtMsgInfo msgInfo = (AtMsgInfo) o;
            if(!TextUtils.isEmpty(msgInfo.getMsgId())){
                return msgId.equals(msgInfo.getMsgId());
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal records share the same non-empty id. A null id hashes to
        // 0, the same as an empty one.
        return msgId == null ? 0 : msgId.hashCode();
    }
}
