/*
 * Seeds the server with a discussion of three people and a separate group that includes Erin, then
 * opens the conference screen. The group's members are chosen and then thrown away through the
 * chooser's back button and its confirm dialog. A second chooser then takes the discussion's
 * members, and the conference list must hold exactly their three numbers. This checks that the
 * abandoned group pick leaves nothing behind.
 */
package com.em.mobile.conference;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.em.mobile.EmDiscussListActivity;
import com.em.mobile.EmDiscussMemberActivity;
import com.em.mobile.EmGroupMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceGroupListActivity;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.stub.server.Store;

import java.util.Map;

import org.junit.Test;

/**
 * From the chooser's friends page, the discussions lead to a discussion's
 * members, all with numbers preselected, and they alone join the conference list (an earlier
 * pick from a group, given up, does not carry over).
 */
public class ConferenceFromDiscussionTest extends ConferenceJobBase {

	@Test
	public void discussionMembersJoinTheConferenceList() {
		// Both creation and last message time are set to now, so the discussion counts as current.
		Store.Disc d = new Store.Disc();
		long now = System.currentTimeMillis();
		d.guid = "d61";
		d.topic = "Roadmap";
		d.creator = "alice#corp.example";
		d.createtime = now;
		d.lastmsgtime = now;
		for (String m : new String[] { "alice#corp.example", "bob#corp.example", "carol#corp.example" }) {
			d.members.put(m, now);
		}
		server.store().discs.put(d.guid, d);
		// a group with Erin, who is not in the discussion
		Store.Group g = new Store.Group();
		g.gid = "1001";
		g.name = "Launch team";
		for (String login : new String[] { "alice@corp.example", "erin@corp.example" }) {
			Store.Member m = new Store.Member();
			m.local = server.store().user(login).local;
			m.nick = server.store().user(login).name;
			m.role = m.local.startsWith("alice") ? "owner" : "member";
			g.members.put(m.local, m);
		}
		server.store().groups.put(g.gid, g);
		server.store().nextGid = 1002;

		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		// The chooser lists only what the app has already loaded, so both the discussion and the
		// group must be known before it opens.
		host.runUntil(10000, () -> EmMainActivity.mapDiscuss.containsKey("d61") && EmMainActivity.mapGroup.containsKey("1001"));
		// first the group's members are picked, then given up
		EmConferenceChooseUI chooser = openChooser(ui);
		tapFriendsRow(chooser, 1);
		assertTrue(host.runUntil(10000, () -> host.top(ConferenceGroupListActivity.class) != null));
		((ListView) host.top().findViewById(R.id.grouplist)).performItemClick(null, 0, 0);
		assertTrue(host.runUntil(10000, () -> host.top(EmGroupMemberActivity.class) != null));
		// Two members: alice and Erin.
		assertTrue(host.runUntil(10000, () -> EmGroupMemberActivity.data.size() == 2));
		host.top().findViewById(R.id.next_ll).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null));
		// Backing out and affirming the dialog leaves the chooser without confirming, giving up
		// the group pick.
		chooser.findViewById(R.id.left).performClick();
		ConfScreens.tapInDialog(host, chooser.getString(R.string.affirm));
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceMainUI.class) != null));

		chooser = openChooser(ui);
		tapFriendsRow(chooser, 2);
		assertTrue(host.runUntil(10000, () -> host.top(EmDiscussListActivity.class) != null));
		ListView discussions = (ListView) host.top().findViewById(R.id.listview_discuss_list);
		// The row is found by the discussion's guid among the item map's values; when several rows
		// match, the last one wins.
		int row = -1;
		for (int i = 0; i < discussions.getAdapter().getCount(); i++) {
			Object item = discussions.getAdapter().getItem(i);
			if (item instanceof Map && ((Map<?, ?>) item).containsValue("d61")) {
				row = i;
			}
		}
		discussions.performItemClick(null, row, row);
		assertTrue(host.runUntil(10000, () -> host.top(EmDiscussMemberActivity.class) != null));
		EmDiscussMemberActivity members = host.top(EmDiscussMemberActivity.class);
		// A fixed wait, since this screen gives no state to poll before its members are
		// preselected.
		host.run(500);
		members.findViewById(R.id.next_ll).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null));
		// Exactly three numbers are expected and Erin's group membership adds none.
		confirmAndExpect(chooser, ui, "13800000001", "13800000002", "13800000003");
	}
}
