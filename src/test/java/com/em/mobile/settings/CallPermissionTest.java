/*
 * Denies CALL_PHONE before opening the call tab, so dialing goes to the permission screen rather
 * than placing a call. The first dial is refused through ChatPermissionTest.answer. It must return
 * to the main screen, show a notice and hand over no ACTION_CALL intent. The second dial is
 * allowed and must hand the typed number to an ACTION_CALL intent as a tel: URI. Both checks read
 * host.handedOver, the intents the app passed on.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.Permission.PermissionsRequestActivity;
import com.em.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * On the call tab, the dial button asks for the phone permission on the permission screen;
 * refused, no call is placed and the user is told; allowed, the number goes to the dialer.
 */
public class CallPermissionTest extends JobTestBase {

	@Test
	public void dialAsksForPhonePermission() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		shadowOf(host.app).denyPermissions(Manifest.permission.CALL_PHONE);
		main.findViewById(R.id.main_tab_call).performClick();
		host.run(300);

		dial(main);
		PermissionsRequestActivity ask = host.top(PermissionsRequestActivity.class);
		assertNotNull("permission screen", ask);
		ShadowActivity.PermissionsRequest asked = shadowOf(ask).getLastRequestedPermission();
		// Request code 5 with CALL_PHONE as the only entry identifies this as the dial request.
		assertEquals(5, asked.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, asked.requestedPermissions);
		// answer clears the activity's pending-request flag before delivering the denied results,
		// so the activity can make a new request on the next dial.
		ChatPermissionTest.answer(ask, asked, false);
		host.runUntil(10000, () -> host.top() == main);
		assertEquals(main, host.top());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("电话"));
		assertTrue("no call when refused: " + host.handedOver, host.handedOver.stream().noneMatch(i -> Intent.ACTION_CALL.equals(i.getAction())));

		dial(main);
		ask = host.top(PermissionsRequestActivity.class);
		// The refusal granted nothing, so the second dial must open the permission screen again.
		assertNotNull("asked again", ask);
		ChatPermissionTest.answer(ask, shadowOf(ask).getLastRequestedPermission(), true);
		host.runUntil(10000, () -> host.handedOver.stream().anyMatch(i -> Intent.ACTION_CALL.equals(i.getAction())));
		Intent call = host.handedOver.stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).findFirst().orElse(null);
		assertNotNull("call placed when allowed", call);
		assertEquals("tel:13800000002", call.getDataString());
	}

	private void dial(EmMainActivity main) {
		((TextView) main.findViewById(R.id.shownumber)).setText("13800000002");
		main.findViewById(R.id.btnCall).performClick();
		host.runUntil(10000, () -> host.top(PermissionsRequestActivity.class) != null);
	}
}
