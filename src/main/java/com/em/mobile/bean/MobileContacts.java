/*
 * Holds one phone-book contact: its id, name, pinyin, index letter, photo and list of numbers. The
 * nested classes each pair one number or email address with its type label. Outside code fills
 * these fields through setters; only EmMobileContact has getters here. The static list is one list
 * shared by every user of the class, not a per-contact field.
 */
package com.em.mobile.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A contact of the device's phone book, as MobileContactUtil reads it.
 */
public class MobileContacts {

    /**
     * Scratch list of the last contact read by MobileContactUtil.getPhoneContact: one map per
     * number ("phone") or address ("email").
     */
    public static List<HashMap<String, EmMobileContact>> list = new ArrayList<HashMap<String, EmMobileContact>>();

    private String id;
    private String name;
    private String pinYin;
    private String letter;
    private Bitmap bitmap;
    /**
     * setNumbers keeps the caller's list as it is, so later changes to that list show up here.
     */
    private List<EmNumber> numbers;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPinYin(String pinYin) {
        this.pinYin = pinYin;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setNumbers(List<EmNumber> numbers) {
        this.numbers = numbers;
    }

    /**
     * A number or an address with its type label.
     */
    public static class EmMobileContact {
        /**
         * value is the number or address text, and type is its label; both stay null until they
         * are set.
         */
        private String value;
        private String type;

        public void setValue(String value) {
            this.value = value;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * One phone number with its type label, as an element of numbers.
     */
    public static class EmNumber {
        private String number;
        private String type;

        public void setNumber(String number) {
            this.number = number;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One email address with its type label.
     */
    public static class EmContactEmail {
        private String phoneEmail;
        private String type;

        public void setPhoneEmail(String phoneEmail) {
            this.phoneEmail = phoneEmail;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
