/*
 * Looks up phone numbers among the device's contacts and builds an XML list of its mobile numbers.
 * Both lookup methods query the PhoneLookup filter URI for one number and take the first match.
 * They append '-' plus the mobile_contact string to its display name, and
 * searchNameFromMobileContact strips that suffix again. makeList reads every mobile-type phone row
 * through getMobileList, normalizes each number with filterMobile and wraps them as escaped mobile
 * elements. initMobileContactAsny fills a static contact list on a background thread.
 */
package com.em.mobile.call;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.R;
import com.em.mobile.bean.MobileContacts;
import com.em.mobile.bean.SearchPerson;
import com.em.mobile.util.MobileContactUtil;

import java.util.ArrayList;
import java.util.List;

public class TextSearchUtil {
	
	private static final String TAG = TextSearchUtil.class.getSimpleName();
	
	private static List<MobileContacts> contractInfos;
	
	public static String beginSearch(List<MobileContacts> contractInfos, Context context, String phoneNum){
		//在mobile联系人中搜索
		String contractName = searchFromMobileContact(context, phoneNum);
		
		return contractName;
	}
	
	public static void initMobileContactAsny(final Context mContext){
		
		// Each call starts another thread, and the last one to finish decides which list the
		// static field holds; it stays null until one has finished.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				contractInfos = MobileContactUtil.getPhoneContracts(mContext);
			}
		});
		thread.start();
	}

	/**
	 * 从手机联系人中查找对应的phoneNum显示联系人name
	 * @param phoneNum
	 * @return
	 */
	public static String searchFromMobileContact(Context mContext, String phoneNum){
		String contractName = "";
		Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
		// Uri.encode escapes characters such as '+' and spaces so the whole number becomes a
		// single path segment of the filter URI.
		uri = Uri.withAppendedPath(uri, Uri.encode(phoneNum));
		//构建返回字段
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
		//查询
		Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null); 
		 // Only the first match is used; a contact named Ann yields "Ann-" followed by the
		 // mobile_contact string, while no match gives the empty string.
		 if (cursor.moveToNext()) {
			 contractName =  cursor.getString(0) + "-" + mContext.getString(R.string.mobile_contact).toString();
		 }
		 else {
			 contractName = "";
		 }
		 cursor.close();
		return contractName;
	}
	
	/**
	 * 返回联系人名称和ID
	 * @param mContext
	 * @param phoneNum
	 * @return
	 */
	public static SearchPerson searchPersonFromMobileContact(Context mContext, String phoneNum){
		SearchPerson person = null;
		Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
		uri = Uri.withAppendedPath(uri, Uri.encode(phoneNum));
		//构建返回字段
		String[] projection = new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME};
		//查询
		Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null); 
		// Columns come back in projection order, id at 0 and name at 1; with no match person stays
		// null.
		if (cursor.moveToNext()) {
			String contractId = cursor.getString(0);
			String contractName = cursor.getString(1) + "-" + mContext.getString(R.string.mobile_contact).toString();
			person = new SearchPerson();
			person.setContactId(contractId);
			person.setName(contractName);
		}
		cursor.close();
		return person;
	}
	
	/**
	 * 给定电话号码，查询其在手机联系人中的联系人名
	 * @param mContext
	 * @param phoneNum
	 * @return
	 */
	public static String searchNameFromMobileContact(Context mContext, String phoneNum){
		SearchPerson person = searchPersonFromMobileContact(mContext, phoneNum);
		String name = null;
		if(null != person) {
			// Dashes inside the display name survive, as only the last one is cut: "Ann-Lee-" plus
			// a suffix without '-' gives "Ann-Lee".
			if(!TextUtils.isEmpty(person.getName())) {
				name = person.getName();
				if(name.contains("-")){
					// Cuts at the last '-', the separator appended after the display name.
					// Returns null when there is no match or the name is empty.
					name = name.substring(0, name.lastIndexOf('-'));
				}
			}
		}
		return name;
	}
	
	/**
	 * 获取手机联系人中的手机号码列表
	 */
	private static List<Phone> getMobileList(Context context){
		
		long s = System.currentTimeMillis();
		List<Phone> mobileList = new ArrayList<TextSearchUtil.Phone>();
		Log.d(TAG, "getMobileList()");
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				null, 
				ContactsContract.CommonDataKinds.Phone.TYPE + "=?", 
				new String[] { ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + "" }, null);
		if(cursor == null){
			
			return null;
		}
		
		while(cursor.moveToNext()){
			Phone phone = new Phone();
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			name = filterMobile(name);
			// Name and number are both set to the normalized number, so each nick attribute in
			// makeList repeats the number itself.
			phone.setName(name);
			phone.setNumber(name);
			mobileList.add(phone);
		}
		cursor.close();
		long e = System.currentTimeMillis();
		Log.d(TAG, "consume time = " + (e-s));
		return mobileList;
	}
	
	public static String filterMobile(String phone){
		Log.d(TAG, "before" + " number=" + phone);
		// Only a leading +86 or, failing that, a leading + is dropped, then dashes and spaces are
		// removed: "+86 138-0000 0000" becomes "13800000000", and "+1 555" becomes "1555".
		if(phone.indexOf("+86") == 0)
		{
			phone = phone.substring(3, phone.length());
		}
		else if(phone.indexOf("+") == 0)
		{
			phone = phone.substring(1, phone.length());
		}
		phone = phone.replace("-", "");
		phone = phone.replace(" ", "");
		Log.d(TAG, "after" + " number=" + phone);
		return phone;
	}
	
	/**
	 * 生成手机号码列表的XML
	 */
	public static StringBuffer makeList(Context context){
		
		List<Phone> mobileList = getMobileList(context);
		StringBuffer sb = new StringBuffer();
		
		// A null list from getMobileList gives an empty buffer, while a list with no entries gives
		// just an empty mobilelist element.
		if(mobileList == null){
			
			return sb;
		}
		sb.append("<mobilelist>");
		for(Phone phone : mobileList){
			// htmlEncode escapes quotes, ampersands and angle brackets, so a value cannot close
			// the single-quoted nick attribute.
			sb.append((String)("<mobile nick='"+TextUtils.htmlEncode(phone.getName()) +"'>"));
			sb.append((String)(TextUtils.htmlEncode(phone.getNumber())));
			sb.append((String)("</mobile>"));
		}
		sb.append("</mobilelist>");
		
		return sb;
	}
	
	public static class Phone{
		
		private String name;
		private String number;
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getNumber() {
			return number;
		}
		public void setNumber(String number) {
			this.number = number;
		}
		
	}
	
	public static void searchAllMobliePeople(){
		
	}

}
