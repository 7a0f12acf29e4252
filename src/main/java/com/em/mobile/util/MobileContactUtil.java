/*
 * Reads the device address book through the Contacts content provider and turns its rows into
 * MobileContacts beans. The list readers query the contacts table and derive an uppercase pinyin
 * and an index letter from each display name; the full list also calls getPhone for every contact.
 * getPhoneContact builds one detailed bean with photo, phones and emails. getPhone and getEmail
 * also append one single-entry map per number or address to the static MobileContacts.list, which
 * getPhoneContact clears before filling. Photos go through two static soft-reference caches, one
 * keyed by contact id and one by default drawable id, so a bitmap the garbage collector has
 * dropped is rebuilt on the next call.
 */
package com.em.mobile.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.R;
import com.em.mobile.bean.MobileContacts;
import com.em.mobile.call.TextSearchUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MobileContactUtil {
    private static final String TAG = "MobileContactUtil";

    /**
     * Returns one bean per contact that has a display name, with id, name, pinyin, index letter
     * and phone numbers. It
     * returns null only when the provider gives no cursor; an empty list means the query ran but
     * found no rows.
     */
    public static List<MobileContacts> getPhoneContracts(Context mContext) {
        List<MobileContacts> mobileContactses = new ArrayList<MobileContacts>();

        // Asks for every column of the contacts table with no selection or sort order, so rows
        // arrive in the provider's default order.
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        // moveToFirst is false on an empty cursor; the list is then returned empty rather than
        // null.
        if (cursor.moveToFirst()) {
            do {
                MobileContacts mobileContacts = new MobileContacts();
                // 取得联系人id
                String contacId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data._ID));
                //取得联系人姓名
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // Rows without a display name are skipped. A continue inside a do-while still
                // evaluates moveToNext in the loop condition, so the cursor keeps advancing.
                if (name == null) {
                    continue;
                }
                String pinyin = EmHZ2PY.getPinYin(name).toUpperCase();
                // The index letter is the first character of the trimmed pinyin, and substring(0,
                // 1) throws if that is empty. Unlike getPhoneContractNames, nothing here maps a
                // digit or symbol to '#'.
                String letters = pinyin.trim().substring(0, 1).toUpperCase();
                mobileContacts.setId(contacId);
                mobileContacts.setName(name);
                mobileContacts.setPinYin(pinyin);
                mobileContacts.setLetter(letters);
                // This is one extra provider query per contact. getPhone sets the bean's numbers
                // and also appends to the shared MobileContacts.list.
                getPhone(mContext, contacId, mobileContacts);
                mobileContactses.add(mobileContacts);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return mobileContactses;
    }

    /**
     * Lighter form of the list that reads only _ID and DISPLAY_NAME and does no phone lookup, so
     * the whole list costs a single query. It returns null only when the provider gives no cursor.
     */
    public static List<MobileContacts> getPhoneContractNames(Context mContext) {
        List<MobileContacts> mobileContactses = new ArrayList<MobileContacts>();
        String[] phoneNumberCol = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, phoneNumberCol, null, null, null);
        if (cursor == null) {
            return null;
        }

        // A fresh cursor sits before the first row, so the first moveToNext lands on row one;
        // getCount only skips the loop for an empty result.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                MobileContacts mobileContacts = new MobileContacts();
                // 取得联系人id
                String contacId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                //取得联系人姓名
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (name != null) {
                    String pinyin = EmHZ2PY.getPinYin(name).toUpperCase();
                    String letters = pinyin.trim().substring(0, 1).toUpperCase();
                    // A letter outside A–Z becomes '#', a catch-all section. For example, a pinyin
                    // starting with '1' gives key '1', which is below 'A', so the letter is '#'.
                    char key = letters.charAt(0);
                    if (key < 'A' || key > 'Z') {
                        letters = "#";
                    }
                    mobileContacts.setId(contacId);
                    mobileContacts.setName(name);
                    mobileContacts.setPinYin(pinyin);
                    mobileContacts.setLetter(letters);
                    mobileContactses.add(mobileContacts);
                }

            }
        }
        cursor.close();

        return mobileContactses;
    }


    /**
     * Loads one contact by id from its data rows and returns null when it has none. The id must
     * parse as an int, because it is also passed through Integer.valueOf for the photo lookup. The
     * shared MobileContacts.list is cleared first, so afterwards it holds only this contact's
     * phone and email maps.
     */
    public static MobileContacts getPhoneContact(Context mContext, String id) {
        Log.d(TAG, "id=" + id);

        MobileContacts.list.clear();
        MobileContacts mobileContacts = new MobileContacts();
        ContentResolver cr = mContext.getContentResolver();
        // The per-contact data URI returns one row per data item. Only the first row is read, for
        // the display name carried on it.
        Cursor cursor = cr.query(Uri.parse("content://com.android.contacts/contacts/" + id + "/data"), null, null, null, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToNext()) {
                // The photo comes from the cache or from a separate data query; the default avatar
                // drawable is used when the contact has no photo blob.
                Bitmap photo = getContactPhoto(mContext, Integer.valueOf(id), R.drawable.icon_default_avatar);
                //取得联系人姓名
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String pinyin = EmHZ2PY.getPinYin(name).toUpperCase();
                String letters = pinyin.trim().substring(0, 1).toUpperCase();
                mobileContacts.setId(id);
                mobileContacts.setName(name);
                mobileContacts.setPinYin(pinyin);
                mobileContacts.setLetter(letters);
                mobileContacts.setBitmap(photo);
                getPhone(mContext, id, mobileContacts);
                getEmail(mContext, id, mobileContacts);
                // The cursor is closed on both return paths, here and before the null return.
                cursor.close();
                return mobileContacts;
            }
        }
        cursor.close();
        return null;


    }

    /**
     * For each email row of the contact, builds an EmContactEmail and an EmMobileContact. The
     * EmMobileContact is wrapped in a one-entry map under "email" and appended to the static
     * MobileContacts.list.
     */
    public static void getEmail(Context mContext, String id, final MobileContacts mobileContacts) {
        List<MobileContacts.EmContactEmail> emails = new ArrayList<MobileContacts.EmContactEmail>();
        Cursor cursor = mContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[]{id}, null);
        while (cursor.moveToNext()) {
            HashMap<String, MobileContacts.EmMobileContact> map = new HashMap<>();
            MobileContacts.EmMobileContact itemMobileContact = new MobileContacts.EmMobileContact();
            MobileContacts.EmContactEmail em = new MobileContacts.EmContactEmail();
            String address = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));
            itemMobileContact.setValue(address);

            String emailType = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
            em.setPhoneEmail(address);
            // TYPE is read as a string and parsed. A null or empty type labels both objects
            // "other".
            if (emailType != null && !emailType.equals("")) {
                try {
                    int type = Integer.parseInt(emailType);
                    switch (type) {

                        // Custom types set no type on either object.
                        case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:

                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                            itemMobileContact.setType(mContext.getResources().getString(R.string.home));
                            em.setType(mContext.getResources().getString(R.string.home));
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                            itemMobileContact.setType(mContext.getResources().getString(R.string.office));
                            em.setType(mContext.getResources().getString(R.string.office));
                            break;
                        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
                            itemMobileContact.setType(mContext.getResources().getString(R.string.other));
                            em.setType(mContext.getResources().getString(R.string.other));
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                            itemMobileContact.setType(mContext.getResources().getString(R.string.mobile));
                            em.setType(mContext.getResources().getString(R.string.mobile));
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    // A type string that is not an integer labels only the EmContactEmail as
                    // "other"; the map entry is left without a type.
                    em.setType(mContext.getResources().getString(R.string.other));

                }
            } else {
                itemMobileContact.setType(mContext.getResources().getString(R.string.other));
                em.setType(mContext.getResources().getString(R.string.other));
            }
            // Every row adds exactly one map to the shared list, so the list size grows by the
            // number of email rows.
            map.put("email", itemMobileContact);
            emails.add(em);

            MobileContacts.list.add(map);
            Log.d(TAG, "email=" + address + ",emailType=" + emailType);
        }
        cursor.close();
    }

    /**
     * Reads the contact's phone rows, passes each number through TextSearchUtil.filterMobile and
     * labels it by its provider type. Each row yields an EmNumber for the bean and a one-entry map
     * under "phone" appended to the static MobileContacts.list.
     */
    public static void getPhone(Context mContext, String id, final MobileContacts mobileContacts) {
        List<MobileContacts.EmNumber> numbers = new ArrayList<MobileContacts.EmNumber>();

        //得到联系人电话Cursor 使用ContactsContract.CommonDataKinds.Phone中的常量
        Cursor phone = mContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  //得到电话号码的URI
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", // 查询的约束条 件为：联系人ID = 取得的ID
                new String[]{id},
                null);

        while (phone.moveToNext()) {
            HashMap<String, MobileContacts.EmMobileContact> map = new HashMap<>();
            MobileContacts.EmMobileContact itemMobileContact = new MobileContacts.EmMobileContact();
            MobileContacts.EmNumber number = new MobileContacts.EmNumber();
            Log.d("phone", phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            // Only the filtered number is stored; the raw value appears only in the log line
            // above.
            String phoneNumber = TextSearchUtil.filterMobile(phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            String phoneTypeStr = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            Log.i("type", phoneTypeStr);
            number.setNumber(phoneNumber);
            itemMobileContact.setValue(phoneNumber);
            // TYPE must be a numeric string. parseInt throws NumberFormatException otherwise, and
            // no catch in this method handles it.
            switch (Integer.parseInt(phoneTypeStr)) {

                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    itemMobileContact.setType(mContext.getResources().getString(R.string.home));
                    number.setType(mContext.getResources().getString(R.string.home));
                    Log.d(TAG, "家庭 1=" + phoneNumber);
                    break;

                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    itemMobileContact.setType(mContext.getResources().getString(R.string.office));
                    number.setType(mContext.getResources().getString(R.string.office));
                    Log.d(TAG, "单位 3=" + phoneNumber);
                    break;


                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    itemMobileContact.setType(mContext.getResources().getString(R.string.mobile));
                    number.setType(mContext.getResources().getString(R.string.mobile));
                    Log.d(TAG, "手机 2=" + phoneNumber);

                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    itemMobileContact.setType(mContext.getResources().getString(R.string.fax));
                    number.setType(mContext.getResources().getString(R.string.fax));
                    Log.d(TAG, "传真 4=" + phoneNumber);
                    break;
                // Any other type still adds the number, but with no type set on either object.
                default:

            }
            map.put("phone", itemMobileContact);
            numbers.add(number);
            MobileContacts.list.add(map);
        }
        // The bean's numbers are replaced by this new list, which is empty when the contact has no
        // phones.
        mobileContacts.setNumbers(numbers);
        phone.close();
    }

    /**
     * Returns the contact's numbers whose DATA2 (the phone type column) equals TYPE_MOBILE, each
     * filtered, wrapped in single quotes and joined with commas. For example, two mobiles A and B
     * give "'A','B'". It returns an empty string when there are none.
     */
    public static String getCellPhones(Context mContext, String id) {
        Cursor phones = mContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  //得到电话号码的URI
                null,
                "(" + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?) AND (" + ContactsContract.CommonDataKinds.Phone.DATA2 + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE +
                        ")",
                new String[]{id},
                null);
        String mobiles = "";

        while (phones.moveToNext()) {
            String phoneNumber = TextSearchUtil.filterMobile(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            // The emptiness test decides whether a comma is needed. If the first number filters to
            // empty, mobiles becomes "''", which is not empty, so the next number is still joined
            // after a comma.
            if (TextUtils.isEmpty(mobiles)) {
                mobiles = "'" + phoneNumber + "'";
            } else {
                mobiles += "," + "'" + phoneNumber + "'";
            }

        }
        phones.close();

        return mobiles;
    }

    /**
     * Returns the contact's photo with rounded corners, or the default drawable when there is no
     * photo blob. Either result is cached under the contact id as a soft reference, so repeat
     * calls skip the query until the bitmap is collected.
     */
    public static Bitmap getContactPhoto(Context context, int contactId, int defaultResourceId) {
        final String CONTACTS_URI_STR = "content://com.android.contacts/contacts/";

        String key = String.valueOf(contactId);
        Bitmap photo = null;
        //查询缓存
        if (bitmapCache.containsKey(key)) {
            // containsKey can be true while get() returns null once the garbage collector has
            // cleared the reference; photo then stays null and is loaded again.
            photo = bitmapCache.get(key).get();
        }

        //如果头像没查到
        if (photo == null) {
            byte[] photoBytes = new byte[0];
            Uri uri = Uri.parse(CONTACTS_URI_STR + contactId + "/data");

            Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
            // Scans every data row of the contact and keeps the blob of the last row whose MIME
            // type is the photo item type.
            while (cursor.moveToNext()) {
                if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE)))) {
                    photoBytes = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                }
            }
            cursor.close();
            // A null blob (a photo row with no data) and the initial empty array both mean no
            // photo.
            if (photoBytes == null || (photoBytes != null && photoBytes.length == 0)) {
                photo = GetDefaultIcon(context, defaultResourceId);
            } else {
                Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                // The decoded source is handed to recycleOldBitmap after rounding, so only the
                // rounded copy is cached and returned.
                photo = ImageUtils.effectRoundedCorner(bitmap);
                ImageUtils.recycleOldBitmap(bitmap);
            }

            // 加入缓存
            bitmapCache.put(key, new SoftReference<>(photo));
        }
        return photo;
    }

    /**
     * Maps a contact id to its photo. Entries are never removed here; only their referents can be
     * cleared by the garbage collector.
     */
    private static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();
    /**
     * Maps a resource id to its decoded default icon, shared by every contact without a photo.
     */
    private static HashMap<String, SoftReference<Bitmap>> blankCache = new HashMap<>();

    /**
     * Decodes the resource once and serves it from blankCache while the soft reference is still
     * alive.
     */
    private static Bitmap GetDefaultIcon(Context icontext, int resourceId) {
        String key = String.valueOf(resourceId);
        Bitmap icon = null;
        if (blankCache.containsKey(key)) {
            icon = blankCache.get(key).get();
        }

        if (icon == null) {
            icon = BitmapFactory.decodeResource(icontext.getResources(), resourceId);
            blankCache.put(key, new SoftReference<>(icon));
        }

        return icon;
    }
}
