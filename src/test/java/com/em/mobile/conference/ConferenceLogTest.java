/*
 * Drives a finished phone conference through the call tab's conference log, its attendee page and
 * a relaunch from the log row. It then queries the content providers behind those screens
 * directly. The test is one sequence, and each step depends on the screen the previous step left
 * on top. The relaunch must update the single existing log entry and not add a second one. The
 * test proves this by capturing the entry's date before the relaunch and comparing it afterwards,
 * together with the entry count.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceRemeberLog;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.provider.DBProvider;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import org.junit.Test;

/**
 * The conference log. A finished conference shows in the call tab's conference list; its
 * tag opens the attendees, and its row opens the conference again with the same attendees, ready
 * to be launched again under the same log entry. The conference and 95040 logs of the chathistory.db
 * provider answer queries; the real-name provider gives the signed-in account.
 */
public class ConferenceLogTest extends ConferenceJobBase {

	@Test
	public void pastConferenceShowsAttendeesAndLaunchesAgain() throws Exception {
		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		addNumber(ui, "13800000003");
		launch(ui);
		// Once the conference is running, tapping the launch label ends it, and the label turning
		// back to the launch text is the signal that it has ended.
		TextView launch = (TextView) ui.findViewById(R.id.launch);
		launch.performClick();
		assertTrue(host.runUntil(10000, () -> launch.getText().toString().equals(ui.getString(R.string.launch_huiyi))));
		ui.findViewById(R.id.left).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));

		// Opening the conference list on the main screen reads the log that the finished
		// conference was just written to.
		main.findViewById(R.id.huiyi).performClick();
		host.pump();
		ListView log = (ListView) main.findViewById(R.id.conference_list_call_log);
		// Exactly one row is expected, so a duplicate log write for one conference fails here.
		assertEquals(1, log.getAdapter().getCount());
		android.view.View row = log.getAdapter().getView(0, null, log);
		// The row's name field joins the attendees' display names with a comma and no space, in
		// attendee order.
		assertEquals("Alice Liu,Carol Zhang", ((TextView) row.findViewById(R.id.name)).getText().toString());

		row.findViewById(R.id.tag).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(ConferenceRemeberLog.class) != null));
		ConferenceRemeberLog attendees = host.top(ConferenceRemeberLog.class);
		// The attendee page title carries the attendee count in parentheses, here (2).
		assertEquals(attendees.getString(R.string.conference_memeber_title) + "(2)",
				((TextView) attendees.findViewById(R.id.center)).getText().toString());
		attendees.findViewById(R.id.left).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmMainActivity.class) != null));

		// The date is captured before the relaunch, so the later comparison can tell whether the
		// same entry was re-dated.
		Object firstDate = EmChatHistoryDbAdapter.getInstance().getTelItems().get(0).get("date");
		// Position 0 with id 0 opens the only row, which reopens the conference screen with its
		// attendees.
		log.performItemClick(row, 0, 0);
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceMainUI.class) != null));
		EmConferenceMainUI again = host.top(EmConferenceMainUI.class);
		assertEquals(again.getString(R.string.phonehuiyi) + "(2)", ((TextView) again.findViewById(R.id.center)).getText().toString());
		// The launch needs a MIS session id, so the session id is read only after it appears. It
		// is copied into sid so that polling keeps using this session.
		assertTrue(host.runUntil(10000, () -> !TextUtils.isEmpty(EmConferenceMainUI.mmSessionId)));
		String sid = EmConferenceMainUI.mmSessionId;
		again.findViewById(R.id.launch_parent).performClick();
		// Status 1 with the earlier number present shows that the relaunched conference runs with
		// the same attendees.
		assertTrue(host.runUntil(10000, () -> poll(sid).contains("\"status\":\"1\"") && poll(sid).contains("\"phoneNo\":\"13800000003\"")));
		// A changed date together with a count of one, checked next, means the entry was updated
		// in place.
		assertTrue("the same log entry, dated anew", host.runUntil(10000,
				() -> !firstDate.equals(EmChatHistoryDbAdapter.getInstance().getTelItems().get(0).get("date"))));
		assertEquals(1, EmChatHistoryDbAdapter.getInstance().getTelItems().size());

		// the provider's conference log answers the queries of the call tab and the attendees page
		String me = EmApplication.getInstance().getUserId_2();
		// Only a non-null cursor is required, which shows that the provider accepts this
		// projection, selection and sort order.
		try (Cursor c = host.app.getContentResolver().query(DBProvider.CONFERENCELOG_URI,
				new String[] { "_id", "backer_name", "conference_size", "time", "guid" }, "jid = ?", new String[] { me }, "time desc")) {
			assertNotNull(c);
		}
		try (Cursor c = host.app.getContentResolver().query(DBProvider.CONFERENCEPERSONLOG_URI,
				new String[] { "person_jid", "person_name", "person_number", "type" }, "jid=? and time=?", new String[] { me, "0" }, null)) {
			assertNotNull(c);
		}
		// the providers other apps read: the signed-in account's name, and a 95040 call log row
		try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://com.em.mobile.service.EmGetRealNameContentProvider"), null, null, null, null)) {
			// The real-name provider's first column of its first row is the signed-in account
			// name.
			assertTrue(c.moveToFirst());
			assertEquals("alice@corp.example", c.getString(0));
		}
		ContentValues v = new ContentValues();
		v.put("jid", me);
		v.put("number", "95040123");
		v.put("time", 7L);
		// The row is inserted through the provider and then read back by jid, which proves both
		// the write and the query path.
		host.app.getContentResolver().insert(DBProvider.CALL95040LOG_URI, v);
		try (Cursor c = host.app.getContentResolver().query(DBProvider.CALL95040LOG_URI, null, "jid = ?", new String[] { me }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("95040123", c.getString(c.getColumnIndex("number")));
		}
	}
}
