/*
 * Opens the general settings from the Me tab and works through the three contact refresh options,
 * the group-message switch and the update switch. After each step it checks the marks or arrows on
 * screen, the values in IndividualSetting and EmServiceSetting, and what the server's store
 * received. The screen is then closed and opened again, and every choice must still show. Toggling
 * both switches once more must send "1" to the server and clear the service's update flag. The
 * helpers open the screen the same way each time and compare arrow states by drawable resource id.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmSaveActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmServiceSetting;

import org.junit.Test;

/**
 * Me, "general settings": the contact refresh policy, receiving group and discussion messages (sent to
 * the stand-in) and the update switch (passed on to the service), kept when the screen is opened again.
 */
public class SaveSettingsTest extends JobTestBase {

	@Test
	public void settingsAreStoredAndGroupReceiveReachesServer() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		Activity save = open(main);
		// Initial states: group messages received, updates off.
		assertEquals(R.drawable.keyboard_switch_on, res(save, R.id.recvarrow));
		assertEquals(R.drawable.keyboard_switch_off, res(save, R.id.updatearrow));

		save.findViewById(R.id.iautorefresh).performClick();
		assertEquals(View.VISIBLE, save.findViewById(R.id.iautocheck).getVisibility());
		// The refresh policy is stored as 0 for automatic, 1 for Wi-Fi only and 2 for never. The
		// marks behave as a single choice, so picking Wi-Fi hides the automatic mark.
		assertEquals(0, IndividualSetting.getInstance().getContactRefresh());
		save.findViewById(R.id.iwifirefresh).performClick();
		assertEquals(View.INVISIBLE, save.findViewById(R.id.iautocheck).getVisibility());
		assertEquals(View.VISIBLE, save.findViewById(R.id.iwificheck).getVisibility());
		assertEquals(1, IndividualSetting.getInstance().getContactRefresh());
		save.findViewById(R.id.ineverrefresh).performClick();
		assertEquals(2, IndividualSetting.getInstance().getContactRefresh());

		save.findViewById(R.id.recvgroupmsg).performClick();
		assertEquals(R.drawable.keyboard_switch_off, res(save, R.id.recvarrow));
		// The group switch is sent to the server without blocking, so this waits until groupRecv,
		// keyed by "alice#corp.example", reads "0".
		host.runUntil(10000, () -> "0".equals(server.store().groupRecv.get("alice#corp.example")));
		assertEquals("0", server.store().groupRecv.get("alice#corp.example"));
		// The same single toggle must also set discussions' receive-all to "0".
		assertTrue("discussions too", host.runUntil(10000, () -> "0".equals(server.store().discRecvAll.get("alice#corp.example"))));
		save.findViewById(R.id.updatetree).performClick();
		assertEquals(R.drawable.keyboard_switch_on, res(save, R.id.updatearrow));
		assertTrue(IndividualSetting.getInstance().getUpdate());
		// One click sets the update flag both in IndividualSetting and in EmServiceSetting.
		assertTrue("the service reads it at login", EmServiceSetting.getInstance().getUpdate());

		// Waiting until the screen is gone means the next open builds a new screen that reads the
		// stored values.
		save.findViewById(R.id.btnback).performClick();
		host.runUntil(10000, () -> host.top(EmSaveActivity.class) == null);
		Activity again = open(main);
		assertEquals(View.VISIBLE, again.findViewById(R.id.inevercheck).getVisibility());
		assertEquals(View.INVISIBLE, again.findViewById(R.id.iautocheck).getVisibility());
		assertEquals(R.drawable.keyboard_switch_off, res(again, R.id.recvarrow));
		assertEquals(R.drawable.keyboard_switch_on, res(again, R.id.updatearrow));
		// Toggling again sends "1" for the same key, and the second update toggle clears the
		// service's flag.
		again.findViewById(R.id.recvgroupmsg).performClick();
		host.runUntil(10000, () -> "1".equals(server.store().groupRecv.get("alice#corp.example")));
		assertEquals("1", server.store().groupRecv.get("alice#corp.example"));
		again.findViewById(R.id.updatetree).performClick();
		assertFalse(EmServiceSetting.getInstance().getUpdate());
	}

	private Activity open(EmMainActivity main) {
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(10000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE).findViewById(R.id.isave).performClick();
		host.runUntil(10000, () -> host.top(EmSaveActivity.class) != null);
		Activity save = host.top(EmSaveActivity.class);
		assertNotNull("general settings", save);
		return save;
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, so switch states are
	 * compared by resource and not by bitmap.
	 */
	static int res(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
