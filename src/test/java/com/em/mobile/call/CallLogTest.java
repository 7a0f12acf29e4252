/*
 * Logs in, writes two rows straight into the call-history database, then walks the call tab. It
 * covers the all, missed and conference filters, the contact card reached from a row, deletion by
 * long press, redial by tap, and a swipe on the separate call log screen. The adapter is read
 * directly, as row maps through row() and as rendered views through getView, so assertions see
 * what the tab shows without any scrolling. Call intents to the dialer are checked in
 * host.handedOver.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmCallActivity;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.HashMap;

import org.junit.Test;

/**
 * The call log of the call tab: all, missed and conference lists from the store, the
 * contact's card from a row (and a normal call from the card), redial by tapping a row, and
 * deleting a row.
 */
public class CallLogTest extends CallJobBase {

	/**
	 * Builds a row with the keys the call log reads. "prompt" repeats the number, which the row
	 * shows in its prompt view. Type 1 is the row the missed filter keeps below, and type 0 is the
	 * one it drops.
	 */
	static HashMap<String, Object> call(int type, String no, String name, String jid, long date, String guid) {
		HashMap<String, Object> c = new HashMap<String, Object>();
		c.put("type", type);
		c.put("no", no);
		c.put("name", name);
		c.put("prompt", no);
		c.put("jid", jid);
		c.put("isMobileContact", false);
		c.put("date", date);
		c.put("guid", guid);
		return c;
	}

	@Test
	public void listsOpenRedialAndDelete() {
		main = loginAs("alice@corp.example", "alice123");
		// Waits for the roster so bob's full key, with '#' for '@', can go into the row's jid and
		// later be compared with the card's extra.
		host.runUntil(10000, () -> EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#")));
		String bob = EmMainActivity.mapRoster.keySet().stream().filter(k -> k.startsWith("bob#")).findFirst().get();
		long now = System.currentTimeMillis();
		EmChatHistoryDbAdapter db = EmChatHistoryDbAdapter.getInstance();
		db.addCallItem(call(0, "13800000002", "Bob Wang", bob, now - 60000, "g-out"));
		// The missed call has no name and a null jid, as a number outside the roster would.
		db.addCallItem(call(1, "01061000008", "", null, now - 30000, "g-missed"));

		View tab = showCallTab();
		ListView list = (ListView) tab.findViewById(R.id.listdial);
		assertEquals(2, list.getAdapter().getCount());
		// The missed call is 30 seconds old and bob's call 60, so the missed call comes first.
		assertEquals("01061000008", row(list, 0).get("no")); // newest first
		// getView with a null convertView inflates a fresh row, so its text can be read without
		// the list being laid out.
		View bobRow = list.getAdapter().getView(1, null, list);
		assertEquals("Bob Wang", text(bobRow, R.id.name));
		assertEquals("13800000002", text(bobRow, R.id.prompt));

		// The same ListView is kept across filters; only its adapter count changes with the
		// choice.
		tab.findViewById(R.id.missrecord).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("01061000008", row(list, 0).get("no"));
		// The conference choice swaps which container is visible instead of refiltering the call
		// list.
		tab.findViewById(R.id.huiyi).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.conference_record_parent).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.call_record_parent).getVisibility());
		tab.findViewById(R.id.allrecord).performClick();
		assertEquals(2, list.getAdapter().getCount());

		// the card of the contact
		list.getAdapter().getView(1, null, list).findViewById(R.id.btncalldetail).performClick();
		// Row 1 is bob's, and its detail button opens the card with bob's roster key as the jid
		// extra.
		assertTrue(host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null));
		EmVCardActivity card = host.top(EmVCardActivity.class);
		assertEquals(bob, card.getIntent().getStringExtra("jid"));
		// a normal call from the card goes to the dialer
		assertTrue(host.runUntil(10000, () -> "13800000002".equals(text(card.getWindow().getDecorView(), R.id.mobileoptiontext1))));
		card.findViewById(R.id.mobilerl1).performClick();
		tapInDialog(card.getString(R.string.common_call));
		assertTrue(host.runUntil(10000, () -> !host.handedOver.isEmpty()));
		assertEquals(Intent.ACTION_CALL, host.handedOver.get(0).getAction());
		assertEquals("tel:13800000002", host.handedOver.get(0).getDataString());
		// Finishing the card returns to the main screen, whose call tab still holds the list used
		// below.
		card.finish();
		host.runUntil(10000, () -> host.top(EmMainActivity.class) != null);

		// delete the missed call
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The long-click listener was called directly with position 0, the missed call at the top.
		// The entry with the delete label now removes it.
		tapInDialog(main.getString(R.string.delete_conference_record));
		// A short run lets the deletion reach the list before the count is checked.
		host.run(200);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("13800000002", row(list, 0).get("no"));
		// Checked by guid in the database, so the row is gone from storage and not only from the
		// list.
		assertTrue(db.getCallItems().stream().noneMatch(c -> "g-missed".equals(c.get("guid"))));

		// redial bob
		list.performItemClick(null, 0, 0);
		// After the deletion, position 0 is bob's row, so tapping it redials his number as an
		// outgoing call.
		assertTrue(host.runUntil(10000, () -> host.top(EmCallOutActivity.class) != null));
		EmCallOutActivity redial = host.top(EmCallOutActivity.class);
		assertEquals("13800000002", redial.getIntent().getStringExtra("no"));
		assertEquals("out", redial.getIntent().getStringExtra("type"));
		assertNotNull(redial);

		// the call log screen: a straight left swipe moves on to the missed calls
		main.startActivity(new Intent(main, EmCallActivity.class));
		assertTrue(host.runUntil(10000, () -> host.top(EmCallActivity.class) != null));
		EmCallActivity calls = host.top(EmCallActivity.class);
		long t = SystemClock.uptimeMillis();
		// Three events 50 ms apart move from x=300 through 180 to 60 at a steady y of 200: a
		// 240-pixel leftward swipe with no vertical drift.
		calls.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
		calls.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 180, 200, 0));
		calls.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, 200, 0));
		// The screen reports the list it moved to through the checked button of its navigation
		// radio group.
		assertEquals(R.id.missrecord, ((RadioGroup) calls.findViewById(R.id.recoed_navigation)).getCheckedRadioButtonId());
	}

	/**
	 * The adapter returns plain Objects; the cast relies on every item being a HashMap like the
	 * ones call() builds.
	 */
	@SuppressWarnings("unchecked")
	static HashMap<String, Object> row(ListView list, int i) {
		return (HashMap<String, Object>) list.getAdapter().getItem(i);
	}
}
