package com.em.mobile.bean;

import android.graphics.Bitmap;

/**
 * One hit of the dial pad number search. Two hits are equal when they have the same id and the
 * same number, so a person found both among the friends and in the roster is listed once.
 */
public class ContactsSearchResualt {

    private String id;
    private String name;
    private String org;
    private String phoneNum;
    private Bitmap photo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactsSearchResualt)) {
            return false;
        }
        ContactsSearchResualt other = (ContactsSearchResualt) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (phoneNum == null ? other.phoneNum == null : phoneNum.equals(other.phoneNum));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (phoneNum == null ? 0 : phoneNum.hashCode());
    }
}
