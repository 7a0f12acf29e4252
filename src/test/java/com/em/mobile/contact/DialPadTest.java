/*
 * Drives the call tab's dial pad after a login, then checks the search list it fills and the
 * intent the add button hands over. Digits are pressed one by one through dial() and erased with
 * the delete button. Each search waits on the list before asserting.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.adapter.ContactsSearchListAdapter;
import com.em.mobile.main.EmCallFragment;

import java.util.List;

import org.junit.Test;

/**
 * Type a number on the dial pad, see the colleagues and phone
 * contacts it matches, and hand the number to the phone's contacts app to add it.
 */
public class DialPadTest extends ContactJobBase {

	/**
	 * Indexed by digit value, so DIGITS[3] is the button for 3.
	 */
	static final int[] DIGITS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6,
			R.id.btn7, R.id.btn8, R.id.btn9 };

	@Test
	public void numberSearchThenAddTheNumberToPhoneContacts() {
		// One contact has a mobile and a work number. The extra null column and the phone type
		// mark the second row as the work number.
		PhoneContacts.install(new String[] { "5", "Wu Lei", "186 0000 0002" },
				new String[] { "5", "Wu Lei", "0755 2222 3333", null, String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK) });
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		// Size 2 means the top row plus a single row for Wu Lei, so both numbers share one row.
		// Three roster entries mean the colleagues have arrived.
		host.runUntil(10000, () -> EmMainActivity.itemsunion.size() == 2 && EmMainActivity.mapRoster.size() >= 3);
		main.findViewById(R.id.main_tab_call).performClick();
		host.runUntil(10000, () -> EmCallFragment.instance != null && main.findViewById(R.id.btn1) != null);
		ListView list = (ListView) main.findViewById(R.id.listdial);

		// a phone contact's number matches anywhere in it, a colleague's mobile from its start
		dial(main, "0000");
		host.runUntil(10000, () -> list.getAdapter() instanceof ContactsSearchListAdapter && rowWith(rows(list), "Wu Lei") >= 0);
		List<String> r = rows(list);
		assertTrue(r.toString(), r.size() == 1 && r.get(0).contains("Wu Lei"));
		// Four deletes clear the four digits before the next search; the seven deletes below do
		// the same for "2223333".
		for (int i = 0; i < 4; i++) {
			main.findViewById(R.id.btnDelete).performClick();
		}
		// the contact's work number finds it too
		dial(main, "2223333");
		host.runUntil(10000, () -> rowWith(rows(list), "075522223333") >= 0);
		assertTrue(rows(list).toString(), rows(list).size() == 1 && rows(list).get(0).contains("Wu Lei"));
		for (int i = 0; i < 7; i++) {
			main.findViewById(R.id.btnDelete).performClick();
		}
		// The full mobile matches Bob from its start and is not part of either of Wu Lei's
		// numbers.
		dial(main, "13800000002");
		host.runUntil(10000, () -> rowWith(rows(list), "Bob Wang") >= 0);
		r = rows(list);
		assertTrue(r.toString(), r.size() == 1 && r.get(0).contains("Bob Wang"));

		main.findViewById(R.id.btnAddContact).performClick();
		host.run(200);
		Intent insert = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("content://com.android.contacts/contacts", insert.getDataString());
		assertEquals("13800000002", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	static void dial(EmMainActivity main, String number) {
		for (char d : number.toCharArray()) {
			// d - '0' turns '7' into 7; any non-digit character would index outside DIGITS.
			main.findViewById(DIGITS[d - '0']).performClick();
		}
		assertNotNull(main.findViewById(R.id.shownumber));
	}
}
