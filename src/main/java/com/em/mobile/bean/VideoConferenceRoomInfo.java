/*
 * Parcelable holder for a room message: a string flag plus a nested MsgBean of four ints.
 * writeToParcel writes the flag and then the MsgBean through writeParcelable. The protected Parcel
 * constructor reads them back in that same order. Each class's CREATOR calls its own Parcel
 * constructor to rebuild instances.
 */
package com.em.mobile.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoConferenceRoomInfo implements Parcelable {

    private String flag;
    private MsgBean msg;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public MsgBean getMsg() {
        return msg;
    }

    public void setMsg(MsgBean msg) {
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.flag);
        // writeParcelable also records the class name, and a null msg is written as a null marker
        // that reads back as null.
        dest.writeParcelable(this.msg, flags);
    }

    public VideoConferenceRoomInfo() {
    }

    protected VideoConferenceRoomInfo(Parcel in) {
        this.flag = in.readString();
        // The MsgBean class loader lets readParcelable locate the nested CREATOR. This read must
        // stay after the flag, matching the write order.
        this.msg = in.readParcelable(MsgBean.class.getClassLoader());
    }

    public static final Parcelable.Creator<VideoConferenceRoomInfo> CREATOR = new Parcelable.Creator<VideoConferenceRoomInfo>() {
        @Override
        public VideoConferenceRoomInfo createFromParcel(Parcel source) {
            return new VideoConferenceRoomInfo(source);
        }

        @Override
        public VideoConferenceRoomInfo[] newArray(int size) {
            return new VideoConferenceRoomInfo[size];
        }
    };

    /**
     * Four int codes with no ranges checked here; each defaults to 0 when unset.
     */
    public static class MsgBean implements Parcelable {

        private int hpcode;
        private int gpcode;
        private int pcodeType;
        private int wcPriceType;

        public int getHpcode() {
            return hpcode;
        }

        public void setHpcode(int hpcode) {
            this.hpcode = hpcode;
        }

        public int getGpcode() {
            return gpcode;
        }

        public void setGpcode(int gpcode) {
            this.gpcode = gpcode;
        }

        public int getPcodeType() {
            return pcodeType;
        }

        public void setPcodeType(int pcodeType) {
            this.pcodeType = pcodeType;
        }

        public int getWcPriceType() {
            return wcPriceType;
        }

        public void setWcPriceType(int wcPriceType) {
            this.wcPriceType = wcPriceType;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes in the fixed order hpcode, gpcode, pcodeType, wcPriceType. The Parcel
            // constructor reads in this same order, so reordering only one side swaps values
            // between fields.
            dest.writeInt(this.hpcode);
            dest.writeInt(this.gpcode);
            dest.writeInt(this.pcodeType);
            dest.writeInt(this.wcPriceType);

        }

        public MsgBean() {
        }

        /**
         * Reads the four ints in the order writeToParcel wrote them.
         */
        protected MsgBean(Parcel in) {
            this.hpcode = in.readInt();
            this.gpcode = in.readInt();
            this.pcodeType = in.readInt();
            this.wcPriceType = in.readInt();
        }

        public static final Parcelable.Creator<MsgBean> CREATOR = new Parcelable.Creator<MsgBean>() {
            @Override
            public MsgBean createFromParcel(Parcel source) {
                return new MsgBean(source);
            }

            @Override
            public MsgBean[] newArray(int size) {
                return new MsgBean[size];
            }
        };
    }
}
