/*
 * Checks the call tab's mode switch and a normal call placed through the dialer. Each tap on the
 * switch flips the button label and the stored default call setting in step. With the normal mode
 * chosen, a dialed number leaves the app as a call intent, and the number display is then cleared.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.em.mobile.R;
import com.em.mobile.common.IndividualSetting;

import org.junit.Test;

/**
 * The call-mode switch of the call tab (cloud or normal call, kept in the settings),
 * and a normal call handed to the dialer.
 */
public class NormalCallTest extends CallJobBase {

	@Test
	public void switchChoosesTheModeAndNormalCallGoesToTheDialer() {
		View tab = openCallTab("bob@corp.example", "bob123");
		Button call = (Button) tab.findViewById(R.id.btnCall);
		// Before any tap, the button shows the common_call label.
		assertEquals(main.getString(R.string.common_call), call.getText().toString());
		tab.findViewById(R.id.btn_switch).performClick();
		// The first tap stores 0 as the default call and relabels the button; the second tap
		// stores 1 and restores the first label.
		assertEquals(0, IndividualSetting.getDefaultCall());
		assertEquals(main.getString(R.string.yun_live), call.getText().toString());
		tab.findViewById(R.id.btn_switch).performClick();
		assertEquals(1, IndividualSetting.getDefaultCall());
		assertEquals(main.getString(R.string.common_call), call.getText().toString());

		dial(tab, "13800000003");
		call.performClick();
		// The call is handed off asynchronously, so the test polls for up to 10000 until the host
		// has recorded an outgoing intent.
		assertTrue(host.runUntil(10000, () -> !host.handedOver.isEmpty()));
		Intent dialer = host.handedOver.get(0);
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel:13800000003", dialer.getData().toString());
		// Once the call is handed over, the number display is emptied.
		assertEquals("", text(tab, R.id.shownumber));
	}
}
