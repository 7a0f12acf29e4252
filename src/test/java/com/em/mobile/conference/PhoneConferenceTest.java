package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * A phone conference from the call tab. Alice adds Bob's number, launches it through the
 * stand-in's MIS API, sees the attendees' states as the timer polls, mutes Bob, hangs him up, calls
 * him out again, mutes him with one tap and finishes; the conference is written to the call log.
 * A second, longer conference is scrolled, and a member whose row came into view is muted alone.
 */
public class PhoneConferenceTest extends ConferenceJobBase {

	@Test
	public void launchPollMuteHangUpFinishAndLog() throws Exception {
		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		addNumber(ui, "+86 138-0000-0002");
		assertEquals(ui.getString(R.string.phonehuiyi) + "(2)", ((TextView) ui.findViewById(R.id.center)).getText().toString());

		String sid = launch(ui);
		String conf = poll(sid);
		assertTrue(conf, conf.contains("\"status\":\"1\"") && conf.contains("\"hostNum\":\"13800000001\"")
				&& conf.contains("\"phoneNo\":\"13800000002\",\"call\":\"1\""));
		assertEquals(Integer.valueOf(1), EmConferenceMainUI.conferenceListCallStates.get("13800000002"));

		ListView members = (ListView) ui.findViewById(R.id.list_call_log);
		host.pump();
		View bob = members.getChildAt(1);
		assertEquals("13800000002", ((TextView) bob.findViewById(R.id.telephone_number)).getText().toString());
		assertEquals(View.VISIBLE, bob.findViewById(R.id.voice_state).getVisibility());
		((CheckBox) bob.findViewById(R.id.voice_state)).setChecked(true);
		assertTrue(host.runUntil(10000, () -> poll(sid).contains("\"phoneNo\":\"13800000002\",\"call\":\"1\",\"partyId\":\"2\",\"mute\":\"1\"")));

		bob.findViewById(R.id.conference_state).performClick();
		assertTrue(host.runUntil(10000, () -> poll(sid).contains("\"phoneNo\":\"13800000002\",\"call\":\"0\"")));
		assertTrue(host.runUntil(10000, () -> Integer.valueOf(0).equals(EmConferenceMainUI.conferenceListCallStates.get("13800000002"))));

		members.getChildAt(1).findViewById(R.id.conference_state).performClick();
		assertTrue("called out again", host.runUntil(10000, () -> poll(sid).contains("\"phoneNo\":\"13800000002\",\"call\":\"1\"")));
		assertTrue(host.runUntil(10000, () -> Integer.valueOf(1).equals(EmConferenceMainUI.conferenceListCallStates.get("13800000002"))));
		host.pump();
		// the hang-up left him unmuted, so his switch mutes him
		members.getChildAt(1).findViewById(R.id.voice_state).performClick();
		assertEquals(Integer.valueOf(0), EmConferenceMainUI.conferenceListVoiceStates.get("13800000002"));

		TextView launch = (TextView) ui.findViewById(R.id.launch);
		launch.performClick();
		assertTrue(host.runUntil(10000, () -> poll(sid).contains("\"status\":\"0\"")));
		assertTrue(host.runUntil(10000, () -> launch.getText().toString().equals(ui.getString(R.string.launch_huiyi))));

		List<HashMap<String, Object>> log = EmChatHistoryDbAdapter.getInstance().getTelItems();
		assertEquals(1, log.size());
		assertEquals("13800000001,13800000002", log.get(0).get("nos"));

		// again with more members than the list shows: the compere's row leaves the top and a
		// member's row comes in at the bottom; muting that member mutes him alone
		for (int i = 3; i <= 9; i++) {
			addNumber(ui, "1380000000" + i);
		}
		String sid2 = launch(ui);
		assertTrue(host.runUntil(10000, () -> Integer.valueOf(1).equals(EmConferenceMainUI.conferenceListCallStates.get("13800000009"))));
		host.pump();
		members.scrollListBy(members.getChildAt(0).getHeight() + 1);
		host.pump();
		View last = members.getChildAt(members.getChildCount() - 1);
		String number = ((TextView) last.findViewById(R.id.telephone_number)).getText().toString();
		((CheckBox) last.findViewById(R.id.voice_state)).setChecked(true);
		assertTrue(host.runUntil(10000, () -> poll(sid2).matches("(?s).*\"phoneNo\":\"" + number + "\"[^}]*\"mute\":\"1\".*")));
		assertTrue("the conference itself not muted", poll(sid2).contains("\"hostNum\":\"13800000001\",\"mute\":\"0\""));
	}
}
