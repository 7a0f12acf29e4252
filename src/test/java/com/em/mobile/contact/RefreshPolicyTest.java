/*
 * Logs Alice into the Mine tab and opens Bob's card. Under the default setting, the card's title
 * stays empty within five seconds. The test then turns on automatic refresh in settings, returns,
 * and expects the title "Engineer" to arrive. bobsTitle walks through the contacts tab, into
 * Engineering if needed, to Bob's card, and ends back on the Mine tab, so both calls start from
 * the same screen.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSaveActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.mobile.main.EmMineActivity;

import org.junit.Test;

/**
 * The refresh policy: on mobile data, cards are fetched from the server only when the
 * user's setting ("automatic" rather than the default "Wi-Fi only") allows it.
 */
public class RefreshPolicyTest extends ContactJobBase {

	@Test
	public void cardsComeOverMobileDataOnlyWhenTheSettingAllowsIt() {
		EmMineActivity me = mineAs("alice@corp.example", "alice123");
		EmMainActivity main = EmMainActivity.instance;
		// The 5000 ms wait is expected to run out; the result of runUntil is ignored, so a timeout
		// returns the empty title rather than failing.
		assertEquals("", bobsTitle(main, 5000));

		me.findViewById(R.id.isave).performClick();
		host.runUntil(10000, () -> host.top(EmSaveActivity.class) != null);
		EmSaveActivity settings = host.top(EmSaveActivity.class);
		assertNotNull("settings", settings);
		// A single click switches the default setting to automatic.
		settings.findViewById(R.id.iautorefresh).performClick();
		settings.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top() == main);
		assertEquals("Engineer", bobsTitle(main, 10000));
	}

	/** Opens Bob's card from the department list and returns the title it shows within wait ms; then closes it. */
	String bobsTitle(EmMainActivity main, long wait) {
		main.findViewById(R.id.main_tab_contact).performClick();
		host.runUntil(10000, () -> EmContactActivity.instance != null);
		ListView all = (ListView) EmContactActivity.instance.findViewById(R.id.listall);
		// On a second call the list may still be inside Engineering, showing Bob, or at the top,
		// showing Engineering, so either one ends the wait.
		host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0 || rowWith(rows(all), "Engineering") >= 0);
		if (rowWith(rows(all), "Bob Wang") < 0) {
			int eng = rowWith(rows(all), "Engineering");
			all.performItemClick(null, eng, eng);
			host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0);
		}
		int bob = rowWith(rows(all), "Bob Wang");
		all.performItemClick(null, bob, bob);
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		EmVCardActivity card = host.top(EmVCardActivity.class);
		TextView title = (TextView) card.findViewById(R.id.vcard_txt_position);
		// If wait elapses first, the empty title is returned.
		host.runUntil(wait, () -> title.getText().length() > 0);
		String shown = title.getText().toString();
		card.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top() == main);
		// Returning to the Mine tab leaves the screen as the test found it before the first call.
		main.findViewById(R.id.main_tab_mine).performClick();
		return shown;
	}
}
