/*
 * Seeds one group of three members with alice as owner, opens the conference screen as alice, and
 * picks the group from the chooser's friends page. Its members come preselected, and confirming
 * must leave exactly three numbers in the conference list, with the member count in the screen's
 * title.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.comference.ConferenceGroupListActivity;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.R;
import com.em.stub.server.Store;

import org.junit.Test;

/**
 * From the conference screen's chooser, the friends page leads to the groups; a
 * group's members come preselected, and the chosen people (less the compere) join the conference.
 */
public class ConferenceFromGroupTest extends ConferenceJobBase {

	@Test
	public void groupMembersJoinTheConferenceList() {
		Store st = server.store();
		Store.Group g = new Store.Group();
		g.gid = "1001";
		g.name = "Launch team";
		for (String login : new String[] { "alice@corp.example", "bob@corp.example", "carol@corp.example" }) {
			Store.Member m = new Store.Member();
			m.local = st.user(login).local;
			m.nick = st.user(login).name;
			// Only alice is given the owner role; the other two are plain members.
			m.role = m.local.startsWith("alice") ? "owner" : "member";
			g.members.put(m.local, m);
		}
		st.groups.put(g.gid, g);
		st.nextGid = 1002;

		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		// The chooser shows groups from the app's own map, so the seeded group must be loaded
		// before the chooser opens.
		host.runUntil(10000, () -> EmMainActivity.mapGroup.containsKey("1001"));
		EmConferenceChooseUI chooser = openChooser(ui);
		tapFriendsRow(chooser, 1);
		assertTrue(host.runUntil(10000, () -> host.top(ConferenceGroupListActivity.class) != null));
		ListView groups = (ListView) host.top().findViewById(R.id.grouplist);
		// Exactly one group shows, the seeded one, so row 0 below is it.
		assertEquals(1, groups.getAdapter().getCount());
		groups.performItemClick(null, 0, 0);
		assertTrue(host.runUntil(10000, () -> host.top(EmGroupMemberActivity.class) != null));
		EmGroupMemberActivity members = host.top(EmGroupMemberActivity.class);
		// All three seeded members must be listed before moving on, since they are what carries
		// over.
		assertTrue(host.runUntil(10000, () -> EmGroupMemberActivity.data.size() == 3));
		members.findViewById(R.id.next_ll).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null));
		confirmAndExpect(chooser, ui, "13800000001", "13800000002", "13800000003");
	}
}
