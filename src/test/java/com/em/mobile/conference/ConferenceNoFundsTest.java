package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceMainUI;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Refused: the conference account runs dry after the screen opened. The MIS refuses the
 * launch (result 2); the user is told the balance is too low, the button offers "launch" again
 * and no conference runs.
 */
public class ConferenceNoFundsTest extends ConferenceJobBase {

	@Test
	public void launchWithoutFundsIsRefusedAndTheScreenIsReadyAgain() {
		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		addNumber(ui, "13800000002");
		server.store().user("alice@corp.example").conf[2] = "0.00";
		assertTrue(host.runUntil(10000, () -> !TextUtils.isEmpty(EmConferenceMainUI.mmSessionId)));
		String sid = EmConferenceMainUI.mmSessionId;
		ui.findViewById(R.id.launch_parent).performClick();
		assertTrue(host.runUntil(10000, () -> ui.getString(R.string.not_sufficient_funds).equals(ShadowToast.getTextOfLatestToast())));
		TextView launch = (TextView) ui.findViewById(R.id.launch);
		assertEquals(ui.getString(R.string.launch_huiyi), launch.getText().toString());
		assertTrue(launch.isEnabled());
		assertTrue(poll(sid).contains("\"status\":\"0\",\"hostNum\":\"\""));
	}
}
