package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;

import java.util.List;

import org.junit.Test;

/**
 * On the contacts tab, search colleagues and phone contacts by name, pinyin or number, and open
 * a phone contact's card from the results.
 */
public class SearchTest extends ContactJobBase {

	@Test
	public void searchByNameAndNumberThenOpenAResult() {
		PhoneContacts.install(new String[] { "7", "周敏", "139 1234 5678" },
				new String[] { "7", "周敏", "021 8888 7777", null, String.valueOf(Phone.TYPE_WORK) });
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		ListView all = (ListView) c.findViewById(R.id.listall);
		host.runUntil(10000, () -> rowWith(rows(all), "Engineering") >= 0);
		int search = rowWith(rows(all), c.getString(R.string.search_hint));
		all.performItemClick(null, search, search);
		assertEquals(View.VISIBLE, c.findViewById(R.id.layoutsearch).getVisibility());

		EditText query = (EditText) c.findViewById(R.id.editsearch);
		ListView found = (ListView) c.findViewById(R.id.listsearch);
		query.setText("Zhang ");
		List<String> r = rows(found);
		assertTrue(r.toString(), r.size() == 1 && r.get(0).contains("Carol Zhang") && r.get(0).contains("Mobile"));
		// a colleague's mobile matches from its start, a phone contact's number anywhere in it
		query.setText("1380000000");
		assertEquals(5, rows(found).size());
		query.setText("0000000");
		assertEquals(0, rows(found).size());
		query.setText("12345");
		r = rows(found);
		assertTrue(r.toString(), r.size() == 1 && r.get(0).contains("周敏") && r.get(0).contains(c.getString(R.string.mobile_contact)));
		// the contact's work number finds it too
		query.setText("88887777");
		assertTrue(rows(found).toString(), rows(found).size() == 1 && rows(found).get(0).contains("周敏"));
		// numbers need three characters at least
		query.setText("13");
		assertEquals(0, rows(found).size());

		query.setText("zhou");
		found.performItemClick(null, 0, 0);
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) != null);
		EmMobileVCardActivity card = host.top(EmMobileVCardActivity.class);
		assertNotNull("phone contact card", card);
		assertEquals("周敏", ((TextView) card.findViewById(R.id.vcardname)).getText().toString());
	}
}
