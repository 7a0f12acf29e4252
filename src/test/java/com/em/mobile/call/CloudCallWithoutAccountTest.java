package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/**
 * Without a 95040 account the dial pad starts no cloud call; a redial from the call log
 * does open the call screen, the SIP library refuses the login, the screen closes and the attempt
 * is logged.
 */
public class CloudCallWithoutAccountTest extends CallJobBase {

	@Test
	public void noCloudCallWithoutAnAccount() {
		shadowOf(host.app).grantPermissions(Manifest.permission.CALL_PHONE);
		main = loginAs("carol@corp.example", "carol123");
		EmChatHistoryDbAdapter.getInstance().addCallItem(CallLogTest.call(0, "13800000001", "Alice Liu", null,
				System.currentTimeMillis() - 60000, "g-1"));
		View tab = showCallTab();
		tab.findViewById(R.id.btn_switch).performClick(); // cloud call mode
		dial(tab, "13800000001");
		tab.findViewById(R.id.btnCall).performClick();
		host.run(1500);
		assertNull(host.top(EmCallOutActivity.class));
		assertNull(authid());
		assertEquals("", text(tab, R.id.shownumber));

		ListView list = (ListView) tab.findViewById(R.id.listdial);
		list.performItemClick(null, 0, 0);
		assertTrue(host.runUntil(10000, () -> host.top(EmCallOutActivity.class) != null));
		assertTrue("closes on the refused login", host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));
		assertTrue(host.runUntil(10000, () -> list.getAdapter().getCount() == 2));
		assertEquals(2, EmChatHistoryDbAdapter.getInstance().getCallItems().size());
		assertNull("SIP library released", sipSubject());
	}
}
