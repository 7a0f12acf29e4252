/*
 * Drives the forwarding screen opened from the Me tab through view clicks and host.runUntil
 * polling, and checks what the server's callPolicy map holds under the user's key. It first shows
 * that leaving with a number but no mode stores nothing. It then shows that choosing a mode and
 * leaving saves the number with mode "5". Finally, reopening shows the saved values, and switching
 * off rewrites the mode to "3". tapRow clicks the parent of the TextView carrying the label, so
 * the click lands on the row layout around it.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmTransportActivity1;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Call forwarding from the Me page, kept by the server (net263:cloudpolicy:para). */
public class CallForwardingTest extends CallJobBase {

	@Test
	public void forwardToANumberThenOff() {
		main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		assertTrue(host.runUntil(10000, () -> EmMineActivity.instance != null));
		EmMineActivity.instance.findViewById(R.id.itransport).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmTransportActivity1.class) != null));
		EmTransportActivity1 screen = host.top(EmTransportActivity1.class);
		// The store keys users with '#' in place of '@' in the login. A null here means no policy
		// is saved yet, so any later non-null entry comes from this run.
		assertNull(server.store().callPolicy.get("alice#corp.example"));

		// Labels are matched against the whole text of a TextView, so these strings must equal the
		// layout's row labels exactly.
		tapRow(screen, "开启呼叫转接");
		tapRow(screen, "转接号码");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_edit)).setText("13900000011");
		// Confirms the typed number with the dialog's left button; the checks below show nothing
		// reaches the server at this point.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
		// with no forwarding mode chosen, back keeps the screen and stores nothing
		screen.findViewById(R.id.btnback).performClick();
		// A fixed one-second run instead of runUntil, because the expected outcome is that nothing
		// changes and there is no condition to wait for.
		host.run(1000);
		assertEquals(screen, host.top(EmTransportActivity1.class));
		assertNull(server.store().callPolicy.get("alice#corp.example"));
		tapRow(screen, "转接方式");
		tapInDialog(screen.getString(R.string.all_forwarding));
		assertEquals(screen.getString(R.string.all_forwarding), text(screen.getWindow().getDecorView(), R.id.transporttype));
		screen.findViewById(R.id.btnback).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));
		// The save arrives after the screen has closed, so the store is polled rather than read
		// once.
		assertTrue(host.runUntil(10000, () -> server.store().callPolicy.get("alice#corp.example") != null));
		// The stored value is a two-element array: the forwarding number first, then the mode
		// written for the all-forwarding choice.
		assertArrayEquals(new String[] { "13900000011", "5" }, server.store().callPolicy.get("alice#corp.example"));

		// opened again it shows the stored forwarding; switched off it goes back to policy 3
		EmMineActivity.instance.findViewById(R.id.itransport).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmTransportActivity1.class) != null));
		EmTransportActivity1 again = host.top(EmTransportActivity1.class);
		assertEquals("13900000011", text(again.getWindow().getDecorView(), R.id.number));
		assertEquals(again.getString(R.string.all_forwarding), text(again.getWindow().getDecorView(), R.id.transporttype));
		tapRow(again, "开启呼叫转接");
		again.findViewById(R.id.btnback).performClick();
		// Only the mode element is checked; indexing [1] relies on the entry still being present
		// from the earlier save.
		assertTrue(host.runUntil(10000, () -> "3".equals(server.store().callPolicy.get("alice#corp.example")[1])));
	}

	/** Taps the row of the forwarding screen that this label stands on. */
	private static void tapRow(EmTransportActivity1 screen, String label) {
		((View) find(screen.getWindow().getDecorView(), label).getParent()).performClick();
	}
}
