/*
 * Wraps a list of CompanyApp entries so it can cross a Parcel as a single value.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.em.mobile.common.CompanyApp;

import java.util.ArrayList;
import java.util.List;

public class EmSaas implements Parcelable{

    public List<CompanyApp> appList;//应用列表

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList tags each element with its type. A null list is written as a length of -1, and
        // readFromParcel then yields null.
        dest.writeList(appList);
    }

    /**
     * Parcelable type necessary to make the EmSaas class Parcelable
     */
    public static final Parcelable.Creator<EmSaas> CREATOR = new Parcelable.Creator<EmSaas>() {
        public EmSaas createFromParcel(Parcel in) {
            return new EmSaas(in);
        }
        public EmSaas[] newArray(int size) {
            return new EmSaas[size];
        }
    };
    
    public void readFromParcel(Parcel in) {
        // readArrayList resolves the parcelled elements with the class loader passed here.
        appList = in.readArrayList(ArrayList.class.getClassLoader());
    }
    private EmSaas(Parcel in) {
        readFromParcel(in);
    }

    public EmSaas() {

    }

}
