/*
 * Installs fifteen entries: fourteen contacts named A to N added in reverse, plus a second entry
 * for id 11 (Dee) with a work number and an e-mail. It logs in, switches to the phone tab and
 * checks the list is in alphabetical order. It then touches the side index bar at the centre of
 * H's cell and checks where the list scrolls. Last, it opens Dee's card and checks each number and
 * the e-mail.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.EmSortListView;

import java.util.List;

import org.junit.Test;

/**
 * Browse the phone's contacts (from the device's contacts provider) in pinyin order, jump
 * with the side index, open one's card.
 */
public class PhoneContactsTest extends ContactJobBase {

	@Test
	public void listInOrderJumpByLetterAndOpenACard() {
		String[][] book = new String[15][];
		for (int i = 0; i < 14; i++) {
			// A..N, one contact per letter, added in reverse order
			char letter = (char) ('N' - i);
			book[i] = new String[] { String.valueOf(i + 1), letter + "ee Person", "137 0000 00" + (10 + i) };
		}
		// Dee also has a work number and an e-mail address: still one row, its card shows them all
		book[14] = new String[] { "11", "Dee Person", "010 6000 0011", "dee@mail.example", String.valueOf(Phone.TYPE_WORK) };
		PhoneContacts.install(book);
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		c.findViewById(R.id.radio_phone).performClick();
		ListView phones = (ListView) c.findViewById(R.id.listunion);
		// Fifteen rows means one leading row plus fourteen contacts. Dee's second entry adds no
		// row, because the provider returns one row per contact id.
		host.runUntil(10000, () -> phones.getAdapter().getCount() == 15);
		List<String> r = rows(phones);
		assertEquals(View.VISIBLE, c.findViewById(R.id.listunionLayout).getVisibility());
		// Index 0 is the leading row, so Aee is at 1 and Nee, the fourteenth contact, is at 14.
		assertTrue(r.toString(), r.get(1).contains("Aee Person") && r.get(14).contains("Nee Person"));

		// the side index: 'H' (row 8 of the bar: search, then A..Z) shows H's contact at the top
		EmSortListView bar = (EmSortListView) c.findViewById(R.id.mobilesortlist);
		// The list needs a measured size and a layout before the touch, and a second pass after
		// it, so that getFirstVisiblePosition reflects the jump.
		phones.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		phones.layout(0, 0, 480, 300);
		float fh = EmPlatFormFunction.getHeightPixs() / 1280f;
		// The bar's cell heights scale with screen height over 1280: a 36 header, seven 30 cells,
		// then half a cell reach the centre of the eighth cell. For example, a 1280-pixel-high
		// screen gives y = 36 + 210 + 15 = 261.
		int y = (int) (36 * fh + 30 * fh * 7 + 15 * fh);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, y, 0));
		phones.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		phones.layout(0, 0, 480, 300);
		// H is the eighth contact, and the leading row pushes it to list position 8.
		assertEquals(8, phones.getFirstVisiblePosition());

		int dan = rowWith(r, "Dee Person");
		phones.performItemClick(null, dan, dan);
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) != null);
		EmMobileVCardActivity card = host.top(EmMobileVCardActivity.class);
		assertNotNull("phone contact card", card);
		assertEquals("Dee Person", ((TextView) card.findViewById(R.id.vcardname)).getText().toString());
		// Dee is the contact with id 11, so her mobile number is "137 0000 0020", shown with its
		// spaces removed.
		assertEquals("13700000020", ((TextView) card.findViewById(R.id.mobileoptiontext)).getText().toString());
		// The work number comes from Dee's second entry, "010 6000 0011", also shown without
		// spaces.
		assertEquals("01060000011", ((TextView) card.findViewById(R.id.txt_phone_work)).getText().toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.phone_work).getVisibility());
		// Home stays hidden because no entry carries a home number.
		assertEquals(View.GONE, card.findViewById(R.id.phone_home).getVisibility());
		assertEquals("dee@mail.example", ((TextView) card.findViewById(R.id.mailoptiontext)).getText().toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.mailrl).getVisibility());
	}
}
