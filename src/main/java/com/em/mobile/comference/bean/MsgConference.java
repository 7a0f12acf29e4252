/*
 * Turns the JSON answers of the multi-party call management interface into a MsgConference that
 * may hold a Conference with a list of ConferenceMember entries. It reads two formats.
 * parseFromJson, through readConfeneceMessage, takes a flat object with result, lastActive, update
 * and a conference object keyed status, hostNum, mute, record, lock and partition.
 * readConfeneceMessageForCIS takes a result object that wraps errorCode, lastActiveTime and a
 * conference keyed muteStatus, recrodStatus, lockStatus and partyList. Both walk the text once
 * with a streaming JsonReader, skip unknown keys and keep the fields already set when a parse
 * error stops them.
 */
package com.em.mobile.comference.bean;

import android.util.Log;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 多方通话管理接口返回实体类，通过对象化字段判断当前通话状态<br>
 * 
 */
public class MsgConference implements Serializable {

    /**
     * 会议已结束
     */
    public static final String CONFERENCE_FINISH = "0";

    /**
     * 会议开始
     */
    public static final String CONFERENCE_BEGAIN = "1";

    /**
     * 会议正在创建中
     */
    public static final String CONFERENCE_LAUNCHING = "2";

    /**
     * 会议正在结束中
     */
    public static final String CONFERENCE_FINISHING = "4";

    /**
     * Fixed serial version, so serialized instances stay readable while the field layout stays
     * compatible; Conference and ConferenceMember each carry their own value.
     */
    private static final long serialVersionUID = 1000000000000000001L;

    private static final String TAG = MsgConference.class.getSimpleName();

    // 返回码
    /*
     * 操作结果 0：表示成功，其他见返回码列表
     */
    private String errorCode;

    // 返回结果
    private String result;

    /**
     * Filled from "lastActive" by readConfeneceMessage, and from "lastActiveTime" by
     * readConfeneceMessageForCIS, either inside the result object or at the top level.
     */
    private String lastActive;

    /**
     * 更新状态 0：代表没更新，1：代表更新的通话
     */
    private String update;

    /**
     * Set only when the "conference" value is a JSON object and that object was read to its
     * closing brace; otherwise it stays null.
     */
    private Conference conference;

    /**
     * Written only by readConfeneceMessage, when the "conference" value is a string or number
     * rather than an object; in that case conference is not built from that key.
     */
    private String conferenceMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getLastActive() {
        return lastActive;
    }

    public void setLastActive(String lastActive) {
        this.lastActive = lastActive;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public Conference getConference() {
        return conference;
    }

    public void setConference(Conference conference) {
        this.conference = conference;
    }

    public String getConferenceMsg() {
        return conferenceMsg;
    }

    public void setConferenceMsg(String conferenceMsg) {
        this.conferenceMsg = conferenceMsg;
    }

    /**
     * 解析json数据
     * 
     * @param jsonStr json数据
     * @return 对象
     */
    public static MsgConference parseFromJson(String jsonStr) {
        // No answer (a failed request) gives null, which the polling timer skips.
        if (null == jsonStr) {
            return null;
        }
        // A fresh reader over the whole string; the finally block closes it whether parsing
        // returns or throws.
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        try {
            // readConfeneceMessage catches its own exceptions and returns a partly filled object,
            // so non-null input normally gives a non-null result even when the JSON is malformed,
            // e.g. {"result":"0",x} gives an object with result "0" and the other fields null.
            return readConfeneceMessage(reader);
        } catch (Exception e) {
            Log.d(TAG, "异常  e=" + e.toString());
            return null;
        } finally {
            // 要将此流关闭
            try {
                // A failure to close is only printed and does not change the value already chosen
                // for return.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读多方通话json数据并生成对象
     * 
     * @param reader jsonreader
     * @return 对象
     */
    private static MsgConference readConfeneceMessage(JsonReader reader) {
        // Reused for keys at every nesting level, so after an inner loop it holds the last inner
        // key, not the outer one.
        String name = "";
        // Created before parsing so fields read before an error survive in the returned object;
        // errorCode is never set on this path.
        MsgConference smoConferenceMessage = new MsgConference();
        try {
            // The input must be a JSON object; an array or a bare value throws here, and the empty
            // message is returned.
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                // nextString accepts a string or a number, which it returns as text (0 becomes
                // "0"); a boolean, null or nested value throws and ends parsing with the fields
                // read so far.
                if (name.equals("result")) {
                    smoConferenceMessage.setResult(reader.nextString());
                } else if (name.equals("lastActive")) {
                    smoConferenceMessage.setLastActive(reader.nextString());
                } else if (name.equals("update")) {
                    smoConferenceMessage.setUpdate(reader.nextString());
                } else if (name.equals("conference") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    // Filled field by field and attached to the message only after its closing
                    // brace is consumed, so an error inside leaves conference null.
                    Conference smoConference = new Conference();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("status")) {
                            String status = reader.nextString();
                            Log.d(TAG, "status=" + status);
                            smoConference.setStatus(status);
                        } else if (name.equals("hostNum")) {
                            smoConference.setHostNum(reader.nextString());
                        } else if (name.equals("mute")) {
                            smoConference.setMute(reader.nextString());
                        } else if (name.equals("record")) {
                            smoConference.setRecord(reader.nextString());
                        } else if (name.equals("lock")) {
                            smoConference.setLock(reader.nextString());
                        } else if (name.equals("partition") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                            ArrayList<Conference.ConferenceMember> listConferenceMember = new ArrayList<Conference.ConferenceMember>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                Conference.ConferenceMember member = new Conference.ConferenceMember();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if (name.equals("phoneNo")) {
                                        member.setPhoneNo(reader.nextString());
                                    } else if (name.equals("call")) {
                                        member.setCall(reader.nextString());
                                    } else if (name.equals("partyId")) {
                                        member.setPartyId(reader.nextString());
                                    } else if (name.equals("mute")) {
                                        member.setMute(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                listConferenceMember.add(member);
                                reader.endObject();
                            }
                            // An empty array gives an empty list; when partition is absent,
                            // memebers stays null.
                            smoConference.setMemebers(listConferenceMember);
                            reader.endArray();
                        } else if (name.equals("partition") && reader.peek() != JsonToken.BEGIN_ARRAY) {
                            String string = reader.nextString();
                            Log.d(TAG, "partition=" + string);
                        } else {
                            // Unknown keys are skipped whole, nested values included, so the loop
                            // stays aligned on the next name.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    smoConferenceMessage.setConference(smoConference);
                } else if (name.equals("conference") && reader.peek() != JsonToken.BEGIN_OBJECT) {
                    String string = reader.nextString();
                    smoConferenceMessage.setConferenceMsg(string);
                    Log.d(TAG, "conference=" + string);
                } else {
                    reader.skipValue();
                }
            }
            // Consumes the closing brace; content after it is not examined.
            reader.endObject();
        } catch (Exception e) {
            // A parse failure is only logged; the partly filled message is still returned, never
            // null.
            Log.d(TAG, "readConfeneceMessage() e= " + e.toString());
        }
        return smoConferenceMessage;
    }

    /**
     * 读多方通话json数据并生成对象
     * 
     * @param json json数据
     * @return 对象
     */
    public static MsgConference readConfeneceMessageForCIS(String json) {
        // Fields read before a parse error are kept; result is set only by the success check at
        // the end.
        MsgConference smoConferenceMessage = new MsgConference();
        JsonReader reader = new JsonReader(new StringReader(json));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // The payload sits in a nested "result" object; a "result" that is not an object
                // drops to the else branch and is skipped.
                if (name.equals("result") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if (name.equals("errorCode")) {
                            smoConferenceMessage.setErrorCode(reader.nextString());
                        } else if (name.equals("lastActiveTime")) {
                            smoConferenceMessage.setLastActive(reader.nextString());
                        } else if (name.equals("conference") && reader.peek() == JsonToken.BEGIN_OBJECT) {
                            Conference smoConference = new Conference();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("status")) {
                                    String status = reader.nextString();
                                    Log.d(TAG, "status=" + status);
                                    smoConference.setStatus(status);
                                } else if (name.equals("hostNum")) {
                                    smoConference.setHostNum(reader.nextString());
                                } else if (name.equals("muteStatus")) {
                                    smoConference.setMute(reader.nextString());
                                } else if (name.equals("recrodStatus")) {
                                    smoConference.setRecord(reader.nextString());
                                } else if (name.equals("lockStatus")) {
                                    smoConference.setLock(reader.nextString());
                                } else if (name.equals("partyList") && reader.peek() == JsonToken.BEGIN_ARRAY) {
                                    ArrayList<Conference.ConferenceMember> listConferenceMember = new ArrayList<Conference.ConferenceMember>();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        Conference.ConferenceMember member = new Conference.ConferenceMember();
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            name = reader.nextName();
                                            // Member keys map phoneNumber to phoneNo and id to
                                            // partyId.
                                            if (name.equals("phoneNumber")) {
                                                member.setPhoneNo(reader.nextString());
                                            } else if (name.equals("isHost")) {
                                                // nextInt accepts a number or a numeric string that
                                                // fits an int; anything else throws and ends parsing
                                                // of the whole message.
                                                member.setIsHost(reader.nextInt());
                                            } else if (name.equals("isTalking")) {
                                                member.setIsTalking(reader.nextString());
                                            } else if (name.equals("connectStatus")) {
                                                // connectStatus arrives as a number and is stored as
                                                // text in call, e.g. 3 becomes "3", the text of
                                                // CALL_STATE_CALLING.
                                                member.setCall(reader.nextInt() + "");
                                            } else if (name.equals("connectReason")) {
                                                member.setConnectReason(reader.nextString());
                                            } else if (name.equals("isHost")) {
                                                member.setConnectReason(reader.nextString());
                                            } else if (name.equals("id")) {
                                                member.setPartyId(reader.nextString());
                                            } else if (name.equals("muteStatus")) {
                                                // The member muteStatus is also read as an int and
                                                // kept as text, e.g. 0 becomes "0", the value of
                                                // MUTE_STATE_ON.
                                                member.setMute(reader.nextInt() + "");
                                            } else {
                                                reader.skipValue();
                                            }
                                        }
                                        listConferenceMember.add(member);
                                        reader.endObject();
                                    }
                                    smoConference.setMemebers(listConferenceMember);
                                    reader.endArray();
                                } else if (name.equals("partyList") && reader.peek() != JsonToken.BEGIN_ARRAY) {
                                    String string = reader.nextString();
                                    Log.d(TAG, "partition=" + string);
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();

                            smoConferenceMessage.setConference(smoConference);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    // lastActiveTime is also accepted at the top level; if it appears in both
                    // places, the one read last wins.
                    if (name.equals("lastActiveTime")) {
                        smoConferenceMessage.setLastActive(reader.nextString());
                    } else {
                        reader.skipValue();
                    }
                }
            }
            reader.endObject();
        } catch (Exception e) {
            // On a parse error the message is returned at once, so the success check below is
            // skipped.
            Log.d(TAG, "readConfeneceMessage() e= " + e.toString());
            return smoConferenceMessage;
        }
        // result becomes "success" only when errorCode was read as an empty string; an absent
        // errorCode (null) or a value such as "0" leaves result null.
        if ("".equals(smoConferenceMessage.getErrorCode())) {
            smoConferenceMessage.setResult("success");
        }
        return smoConferenceMessage;
    }

    /**
     * One conference's state as read from either format; every value except the member list is
     * kept as text, and each field stays null when its key is absent.
     */
    public static class Conference implements Serializable {

        private static final long serialVersionUID = 1000000000000000002L;

        /**
         * 会议状态,多方通话当前的状态 0：已终止，1：会议进行中
         */
        private String status;

        /**
         * 主持方号码 通话当前状态是0则这个字段不填
         */
        private String hostNum;

        /**
         * 会议静音状态 1：静音，0：会议激活
         */
        private String mute;

        /**
         * 会议录音状态 1：开启，0：关闭
         */
        private String record;

        /**
         * 锁定状态 1：锁定激活、0：非锁定
         */
        private String lock;

        /**
         * 会议成员
         */
        private List<ConferenceMember> memebers;

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getHostNum() {
            return hostNum;
        }

        public void setHostNum(String hostNum) {
            this.hostNum = hostNum;
        }

        public String getMute() {
            return mute;
        }

        public void setMute(String mute) {
            this.mute = mute;
        }

        public String getRecord() {
            return record;
        }

        public void setRecord(String record) {
            this.record = record;
        }

        public String getLock() {
            return lock;
        }

        public void setLock(String lock) {
            this.lock = lock;
        }

        public List<ConferenceMember> getMemebers() {
            return memebers;
        }

        public void setMemebers(List<ConferenceMember> memebers) {
            this.memebers = memebers;
        }

        /**
         * One participant: phoneNo, call, partyId and mute come from both parsers, while
         * isTalking, isHost and connectReason are filled only by readConfeneceMessageForCIS.
         */
        public static class ConferenceMember implements Serializable {

            private static final long serialVersionUID = 1000000000000000003L;

            /**
             * Integer forms of the call values listed in that field's comment; call itself is a
             * String, so compare by text, e.g. String.valueOf(CALL_STATE_ENTER) equals "1".
             */
            public final static int CALL_STATE_LEFT = 0;

            public final static int CALL_STATE_ENTER = 1;

            public final static int CALL_STATE_KNOCK = 2;

            public final static int CALL_STATE_CALLING = 3;

            /**
             * Integer forms of the member mute value as readConfeneceMessageForCIS stores it: 0
             * for on, 1 for off.
             */
            public final static int MUTE_STATE_ON = 0;

            public final static int MUTE_STATE_OFF = 1;

            /**
             * 对方号码
             */
            private String phoneNo;

            /**
             * 入会与否 1：该成员已激活,进入会议; 0：该成员未激活,未进入会议; 2:敲门 3：呼叫中
             */
            private String call;

            /**
             * 会议成员的id,在本次会议中成唯一标识<br>
             * 未进入会议的情况该参数为空
             */
            private String partyId;

            /**
             * 成员静音状态
             */
            private String mute;

            public String getIsTalking() {
                return isTalking;
            }

            public void setIsTalking(String mute) {
                this.isTalking = mute;
            }

            /**
             * Filled only from isTalking by readConfeneceMessageForCIS; null otherwise.
             */
            private String isTalking;

            /**
             * 
             * @return 是否为主持人
             */
            public int getIsHost() {
                return isHost;
            }

            /**
             * 是否为主持人
             * 
             * @param isHost
             */
            public void setIsHost(int isHost) {
                this.isHost = isHost;
            }

            /**
             * Primitive, so it reads 0 when isHost was absent or when readConfeneceMessage built
             * the member.
             */
            private int isHost;

            /**
             * 
             * @return 连接失败原因
             */
            public String getConnectReason() {
                return connectReason;
            }

            /**
             * 
             * @param connectReason 连接失败原因
             */
            public void setConnectReason(String connectReason) {
                this.connectReason = connectReason;
            }

            /**
             * Set only by readConfeneceMessageForCIS, from the connectReason key.
             */
            private String connectReason;

            public String getPhoneNo() {
                return phoneNo;
            }

            public void setPhoneNo(String phoneNo) {
                this.phoneNo = phoneNo;
            }

            public String getCall() {
                return call;
            }

            public void setCall(String call) {
                this.call = call;
            }

            public String getPartyId() {
                return partyId;
            }

            public void setPartyId(String partyId) {
                this.partyId = partyId;
            }

            public String getMute() {
                return mute;
            }

            public void setMute(String mute) {
                this.mute = mute;
            }

        }
    }
}
