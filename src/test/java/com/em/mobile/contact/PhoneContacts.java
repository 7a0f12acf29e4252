/*
 * A content provider for tests that plays the phone's address book from one static list of rows,
 * each a contact's phone or e-mail entry laid out as in COLUMNS. install fills the list and
 * registers the provider under the contacts authority. query then answers from that list in one of
 * two ways: the contacts path gets one row per distinct contact id, and other paths get data rows
 * filtered by contact id, MIME type and a phone type read from the selection. pick maps each
 * stored row onto the projection the caller asked for. The rows are static, so install must run
 * before the app queries, and each call replaces the previous set.
 */
package com.em.mobile.contact;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * The device's contacts provider for the tests: the rows the phone's address book would hold
 * (contacts, their phone numbers and e-mail addresses), served under ContactsContract's
 * authority for the paths the app reads.
 */
public class PhoneContacts extends ContentProvider {

	/**
	 * Position of each value in every stored row; pick resolves requested column names against
	 * these indexes, so index 1 is the contact id, 3 the MIME type and 5 the phone or e-mail type.
	 */
	static final String[] COLUMNS = { "_id", "contact_id", "display_name", "mimetype", "data1", "data2", "data15" };
	/**
	 * Static and shared by every provider instance and every test; only install clears it.
	 */
	static final List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * Registers the provider with the given contacts, each {id, name, number[, e-mail or null[,
	 * phone type]]} (the type defaults to mobile). A contact with several numbers has several lines.
	 */
	public static void install(String[]... contacts) {
		rows.clear();
		for (String[] c : contacts) {
			String type = c.length > 4 ? c[4] : String.valueOf(Phone.TYPE_MOBILE);
			// _id is the list size plus one, so ids count up across phone and e-mail rows
			// together. For example, a first contact with an e-mail gets a phone row with _id 1
			// and an e-mail row with _id 2.
			rows.add(new Object[] { rows.size() + 1, c[0], c[1], Phone.CONTENT_ITEM_TYPE, c[2], type, null });
			if (c.length > 3 && c[3] != null) {
				rows.add(new Object[] { rows.size() + 1, c[0], c[1], Email.CONTENT_ITEM_TYPE, c[3], String.valueOf(Email.TYPE_WORK), null });
			}
		}
		// Registration comes after the rows are filled; the provider object holds no data of its
		// own and reads the static list.
		Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> seg = uri.getPathSegments();
		String contact = null;
		String mime = null;
		// The LinkedHashSet keeps only the first row of each contact id, in install order, so a
		// contact given on several lines yields one row. The built row puts the contact id in both
		// the _id and contact_id positions and the name in display_name; the other columns are
		// null.
		if (seg.size() == 1 && seg.get(0).equals("contacts")) {
			Set<String> ids = new LinkedHashSet<String>();
			MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { "_id", "display_name" });
			for (Object[] r : rows) {
				if (ids.add((String) r[1])) {
					c.addRow(pick(c.getColumnNames(), new Object[] { r[1], r[1], r[2], null, null, null, null }));
				}
			}
			return c;
		}
		// A three-segment path under contacts filters by its middle segment as the contact id. Two
		// segments ending in phones or emails filter by MIME type, and any other path applies no
		// path filter.
		if (seg.size() == 3 && seg.get(0).equals("contacts")) {
			contact = seg.get(1);
		} else if (seg.size() == 2 && seg.get(1).equals("phones")) {
			mime = Phone.CONTENT_ITEM_TYPE;
		} else if (seg.size() == 2 && seg.get(1).equals("emails")) {
			mime = Email.CONTENT_ITEM_TYPE;
		}
		// A selection that mentions contact_id replaces any id taken from the path with the first
		// argument, so args must not be null in that case.
		if (selection != null && selection.contains("contact_id")) {
			contact = args[0];
		}
		String type = null;
		// The phone type comes only from the literal text "data2 = N" with single spaces. "data2 =
		// 3" keeps rows whose stored type string is "3", while "data2=3" or a ? placeholder leaves
		// the type unfiltered.
		Matcher m = Pattern.compile("data2 = (\\d+)").matcher(selection == null ? "" : selection);
		if (m.find()) {
			type = m.group(1);
		}
		MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
		for (Object[] r : rows) {
			// The three filters are combined with AND, and a null filter lets every row through.
			if ((contact == null || contact.equals(r[1])) && (mime == null || mime.equals(r[3])) && (type == null || type.equals(r[5]))) {
				c.addRow(pick(c.getColumnNames(), r));
			}
		}
		return c;
	}

	/**
	 * For each requested name, copies the value found at the same name's position in COLUMNS.
	 * Names that are not in COLUMNS stay null.
	 */
	static Object[] pick(String[] names, Object[] r) {
		Object[] out = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			for (int k = 0; k < COLUMNS.length; k++) {
				if (COLUMNS[k].equals(names[i])) {
					out[i] = r[k];
				}
			}
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		// getType, insert, delete and update change nothing and return null or zero; only query
		// serves data.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
