/*
 * Holds the answer to a conference-creation request and offers two parsers that fill the same
 * bean. parseFromJson reads only msgId and result, and marks null or empty input with result "1".
 * readConfeneceMessage reads msgId, meetingId, the host and guest pass codes, errorCode and
 * hostShortUrl. Both scan one JSON object with a streaming JsonReader, skip other keys and return
 * the fields read before a parse error.
 */
package com.em.mobile.comference.bean;

import android.util.Log;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * 创建会议功能消息实体<br>
 * 
 */
public class Result {

    /** 余额不足 */
    public static final String BALANCE_NOT = "2";

    /** 操作成功 */
    public static final String SUCCESS = "0";

    /**
     * 返回消息ID ,与发送请求保持一致，如果都返回0则为空
     */
    private String msgId;

    /**
     * 预留字段
     */
    private String result;

    /**
     * 错误消息提示,返回“0”表示成功,其他值见返回吗列表
     */
    private String errorCode;

    /**
     * 会议id
     */
    private String meetingId;

    /**
     * 主持方密码，发起方加入会议时使用
     */
    private String hostPassCode;

    /**
     * 与会方密码，参会方加入会议时使用
     */
    private String guestPassCode;

    /**
     * 主短链接
     */
    private String hostShortUrl;

    /**
     * Not written by either parser in this class; only setMsg sets it.
     */
    private String msg;

    /**
     * @return the hostShortUrl
     */
    public String getHostShortUrl() {
        return hostShortUrl;
    }

    /**
     * @param hostShortUrl the hostShortUrl to set
     */
    public void setHostShortUrl(final String hostShortUrl) {
        this.hostShortUrl = hostShortUrl;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getGuestPassCode() {
        return guestPassCode;
    }

    public void setGuestPassCode(String guestPassCode) {
        this.guestPassCode = guestPassCode;
    }

    public String getHostPassCode() {
        return hostPassCode;
    }

    public void setHostPassCode(String hostPassCode) {
        this.hostPassCode = hostPassCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * @return the msg
     */
    public String getMsg() {
        return msg;
    }

    /**
     * @param msg the msg to set
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * 将结果解析成实体
     * 
     * @param jsonStr json结果
     * @return 对应实体
     */
    public static Result parseFromJson(String jsonStr) {
        // Returned in every case, never null, since parse errors are caught below.
        Result result = new Result();
        // Null or empty input is marked with result "1", and no parsing is attempted.
        if (null == jsonStr || "".equals(jsonStr)) {
            result.setResult("1");
            return result;
        }
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        try {
            // Fields read before an error are kept, e.g. {"msgId":"7","result":} keeps msgId "7"
            // and leaves result null.
            reader.beginObject();
            while (reader.hasNext()) {
                String temp = reader.nextName();
                if (temp.equals("msgId")) {
                    result.setMsgId(reader.nextString());
                } else if (temp.equals("result")) {
                    result.setResult(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            // 解析失败时返回已读到的内容
        } finally {
            try {
                // endObject runs in finally, also after an exception partway through the object.
                // Any exception from it is caught here.
                reader.endObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 读创建多方通话json数据并生成对象
     * 
     * @param str json数据
     * @return Result
     */
    public static Result readConfeneceMessage(String str) {
        // result is never set here; errorCode carries the outcome, with SUCCESS ("0") and
        // BALANCE_NOT ("2") among its values.
        Result createInfo = new Result();
        JsonReader reader = new JsonReader(new StringReader(str));
        String name = "";
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                name = reader.nextName();
                if (name.equals("msgId")) {
                    createInfo.setMsgId(reader.nextString());
                } else if (name.equals("meetingId")) {
                    createInfo.setMeetingId(reader.nextString());
                } else if (name.equals("hostPassCode")) {
                    createInfo.setHostPassCode(reader.nextString());
                } else if (name.equals("guestPassCode")) {
                    createInfo.setGuestPassCode(reader.nextString());
                } else if (name.equals("errorCode")) {
                    createInfo.setErrorCode(reader.nextString());
                } else if (name.equals("hostShortUrl")) {
                    createInfo.setHostShortUrl(reader.nextString());
                } else {
                    // Other keys are skipped whole, nested values included.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            // A parse error is only logged; the bean keeps the fields read so far.
            Log.d("CreateConferenceInfo", "readInfo() e= " + e.toString());
        }
        return createInfo;
    }
}
