/*
 * Carries a presence update through a Parcel: an int type, priority and mode, plus status,
 * signature, version and sender strings. CREATOR rebuilds it via the private constructor.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class EmPresence implements Parcelable {

    public int type;

    public int priority;
    public int mode;//离开、忙碌、在线
    public String status;
    public String version;
    public String sign;//个人签名
    public String from;

    /**
     * Reads type, status, priority, mode, sign, version, then from. This is not the declaration
     * order but the exact order writeToParcel uses, which keeps ints and strings aligned.
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        status = in.readString();
        priority = in.readInt();
        mode = in.readInt();
        sign = in.readString();
        version = in.readString();
        from = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(status);
        dest.writeInt(priority);
        dest.writeInt(mode);
        dest.writeString(sign);
        dest.writeString(version);
        dest.writeString(from);
    }

    /**
     * Parcelable type necessary to make the EmPresence class Parcelable
     */
    public static final Parcelable.Creator<EmPresence> CREATOR = new Parcelable.Creator<EmPresence>() {
        public EmPresence createFromParcel(Parcel in) {
            return new EmPresence(in);
        }

        public EmPresence[] newArray(int size) {
            return new EmPresence[size];
        }
    };

    private EmPresence(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Leaves every field at 0 or null; on the parcel path, readFromParcel fills them.
     */
    public EmPresence() {

    }

}
