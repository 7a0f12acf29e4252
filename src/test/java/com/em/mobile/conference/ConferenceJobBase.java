package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.comference.EmConferenceMainUI;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The conference screen as the user reaches it: logged in, call tab, "launch conference". */
public abstract class ConferenceJobBase extends JobTestBase {

	protected EmMainActivity main;

	/** Logs in, waits for the directory, and opens the conference screen from the call tab. */
	protected EmConferenceMainUI openConference(String user, String password) {
		main = loginAs(user, password);
		// the user's own entry in the directory, which makes the compere
		host.runUntil(10000, () -> ConferenceUtils.initCompere() != null);
		main.findViewById(R.id.main_tab_call).performClick();
		host.run(300);
		main.findViewById(R.id.launch_conference).performClick();
		host.runUntil(10000, () -> host.top(EmConferenceMainUI.class) != null);
		EmConferenceMainUI ui = host.top(EmConferenceMainUI.class);
		assertNotNull("conference screen from the call tab", ui);
		return ui;
	}

	/** "+" then "add number": types the number into the dialog and confirms it. */
	protected void addNumber(EmConferenceMainUI ui, String number) {
		ui.findViewById(R.id.ll_add_user).performClick();
		host.pump();
		ConfScreens.tapInDialog(host, ui.getString(R.string.add_number));
		((EditText) ConfScreens.latestDialog().findViewById(R.id.txt_edit)).setText(number);
		ConfScreens.latestDialog().findViewById(R.id.btn_left).performClick();
		host.pump();
	}

	/** Taps "launch" once the MIS session is there; waits for the "finish" button. Returns the session id. */
	protected String launch(EmConferenceMainUI ui) {
		assertTrue("MIS session", host.runUntil(10000, () -> !TextUtils.isEmpty(EmConferenceMainUI.mmSessionId)));
		String sid = EmConferenceMainUI.mmSessionId;
		ui.findViewById(R.id.launch_parent).performClick();
		TextView launch = (TextView) ui.findViewById(R.id.launch);
		assertTrue(launch.getText().toString(), host.runUntil(15000,
				() -> launch.getText().toString().equals(ui.getString(R.string.finish_conference))));
		return sid;
	}

	/** The stand-in's MIS view of the conference of this session ("" when unreachable). */
	protected String poll(String sid) {
		try {
			return ConfScreens.poll(server, sid);
		} catch (Exception e) {
			return "";
		}
	}

	/** "+" then "invite contact": the people chooser. */
	protected EmConferenceChooseUI openChooser(EmConferenceMainUI ui) {
		ui.findViewById(R.id.ll_add_user).performClick();
		host.pump();
		ConfScreens.tapInDialog(host, ui.getString(R.string.invite_contact));
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null));
		return host.top(EmConferenceChooseUI.class);
	}

	/** The chooser's friends page, and the row at pos on it (1 groups, 2 discussions). */
	protected void tapFriendsRow(EmConferenceChooseUI chooser, int pos) {
		chooser.findViewById(R.id.rb_friend).performClick();
		host.pump();
		((ListView) chooser.findViewById(R.id.listfriend)).performItemClick(null, pos, pos);
		host.pump();
	}

	/** Confirms the chooser and checks the conference screen's list: its numbers and its title. */
	protected void confirmAndExpect(EmConferenceChooseUI chooser, EmConferenceMainUI ui, String... numbers) {
		chooser.findViewById(R.id.right).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceMainUI.class) != null));
		host.pump();
		List<String> got = new ArrayList<>();
		for (ConferencePerson p : EmConferenceMainUI.list) {
			got.add(p.getPhoneNumber());
		}
		assertEquals(numbers.length, got.size());
		assertEquals(new TreeSet<>(java.util.Arrays.asList(numbers)), new TreeSet<>(got));
		assertEquals(ui.getString(R.string.phonehuiyi) + "(" + numbers.length + ")",
				((TextView) ui.findViewById(R.id.center)).getText().toString());
	}
}
