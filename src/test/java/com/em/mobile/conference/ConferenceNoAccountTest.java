package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The gate: Bob has no conference account (the server's conference info answers result 1), so
 * "launch conference" on the call tab tells him so and opens no conference screen.
 */
public class ConferenceNoAccountTest extends JobTestBase {

	@Test
	public void userWithoutConferenceAccountGetsTheNoticeOnly() {
		EmMainActivity main = loginAs("bob@corp.example", "bob123");
		main.findViewById(R.id.main_tab_call).performClick();
		host.run(300);
		main.findViewById(R.id.launch_conference).performClick();
		host.pump();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(notice);
		assertEquals(main.getString(R.string.no_conference),
				((TextView) notice.findViewById(android.R.id.message)).getText().toString());
		assertEquals(1, EmMainActivity.conferenceinfo_result);
		assertTrue(host.top() instanceof EmMainActivity);
	}
}
