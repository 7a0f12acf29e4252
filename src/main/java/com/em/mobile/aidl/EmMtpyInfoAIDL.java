/*
 * Holds an int code with its message, an app id, and ten further string fields for accounts,
 * balances, a limit, two passcodes and a unit, and passes them through a Parcel. writeToParcel
 * writes code first as an int and then twelve strings, and readFromParcel reads them back in the
 * same order. CREATOR uses the private Parcel constructor, and the accessors read or assign fields
 * without checks.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmMtpyInfoAIDL implements Parcelable {

    /**
     * code defaults to 0 on the default constructor path. A parcelled copy takes the sender's
     * value, since code is the first value read.
     */
    private int code = 0;// 错误编号

    private String msg;// 错误描述

    private String appId ;//应用appid

    private String selAccountName;//选取的金库名称

    /**
     * Balances and limits are kept as strings, so they cross the parcel unchanged and no
     * arithmetic or rounding happens here.
     */
    private String mainBalance;//主账户余额

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public EmMtpyInfoAIDL() {

    }

    /**
     * Field declarations appear both before and after this constructor, but all initializers run
     * before readFromParcel, and only code has a non-null default.
     */
    private EmMtpyInfoAIDL(Parcel in) {
        readFromParcel(in);
    }
    /**
     * The read order differs from the declaration order. attacBalance, limitAmount and the other
     * fields declared further down are read right after mainBalance, matching writeToParcel.
     */
    public void readFromParcel(Parcel in) {
        code = in.readInt();
        msg = in.readString();
        appId = in.readString();
        selAccountName = in.readString();
        mainBalance = in.readString();
        attacBalance = in.readString();
        limitAmount = in.readString();
        selNocashAcc = in.readString();
        selNocashName = in.readString();
        selNocashBalance = in.readString();
        hostPasscode = in.readString();
        guestPasscode = in.readString();
        unit = in.readString();

    }

    /**
     * Any field added here needs the same slot in readFromParcel. A mismatch shifts every
     * following string, and putting a field before code would misread the int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(msg);
        dest.writeString(appId);
        dest.writeString(selAccountName);
        dest.writeString(mainBalance);
        dest.writeString(attacBalance);
        dest.writeString(limitAmount);
        dest.writeString(selNocashAcc);
        dest.writeString(selNocashName);
        dest.writeString(selNocashBalance);
        dest.writeString(hostPasscode);
        dest.writeString(guestPasscode);
        dest.writeString(unit);

    }
    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     *  附挂账户余额
     */
    private String attacBalance ;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSelAccountName() {
        return selAccountName;
    }

    public void setSelAccountName(String selAccountName) {
        this.selAccountName = selAccountName;
    }

    public String getMainBalance() {
        return mainBalance;
    }

    public void setMainBalance(String mainBalance) {
        this.mainBalance = mainBalance;
    }

    public String getAttacBalance() {
        return attacBalance;
    }

    public void setAttacBalance(String attacBalance) {
        this.attacBalance = attacBalance;
    }
    /**
     * Parcelable type necessary to make the EmMtpyInfoAIDL class Parcelable
     */
    public static final Parcelable.Creator<EmMtpyInfoAIDL> CREATOR = new Parcelable.Creator<EmMtpyInfoAIDL>() {
        public EmMtpyInfoAIDL createFromParcel(Parcel in) {
            return new EmMtpyInfoAIDL(in);
        }

        public EmMtpyInfoAIDL[] newArray(int size) {
            return new EmMtpyInfoAIDL[size];
        }
    };
    public String getLimitAmount() {
        return limitAmount;
    }
    public void setLimitAmount(String limitAmount) {
        this.limitAmount = limitAmount;
    }
    /**
     * These seven fields are declared after CREATOR but are still parcelled, in this order, after
     * attacBalance.
     */
    private String limitAmount ;//每笔限额
    private String selNocashAcc ;//非现金账户
    private String selNocashName ;//非现金账户名
    private String selNocashBalance ;//非现金账户余额
    private String hostPasscode ;//主管口令
    private String guestPasscode ;//部门口令
    private String unit ;//单位
    public String getSelNocashAcc() {
        return selNocashAcc;
    }
    public void setSelNocashAcc(String selNocashAcc) {
        this.selNocashAcc = selNocashAcc;
    }
    public String getSelNocashName() {
        return selNocashName;
    }
    public void setSelNocashName(String selNocashName) {
        this.selNocashName = selNocashName;
    }
    public String getSelNocashBalance() {
        return selNocashBalance;
    }
    public void setSelNocashBalance(String selNocashBalance) {
        this.selNocashBalance = selNocashBalance;
    }
    public String getHostPasscode() {
        return hostPasscode;
    }
    public void setHostPasscode(String hostPasscode) {
        this.hostPasscode = hostPasscode;
    }
    public String getGuestPasscode() {
        return guestPasscode;
    }
    public void setGuestPasscode(String guestPasscode) {
        this.guestPasscode = guestPasscode;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }

}
