package com.em.mobile.conference;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.em.mobile.EmDiscussListActivity;
import com.em.mobile.EmDiscussMemberActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.stub.server.Store;

import java.util.Map;

import org.junit.Test;

/**
 * Job 62 (discussion): from the chooser's friends page, the discussions lead to a discussion's
 * members, all with numbers preselected, and they join the conference list.
 */
public class ConferenceFromDiscussionTest extends ConferenceJobBase {

	@Test
	public void discussionMembersJoinTheConferenceList() {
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

		EmConferenceMainUI ui = openConference("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapDiscuss.containsKey("d61"));
		EmConferenceChooseUI chooser = openChooser(ui);
		tapFriendsRow(chooser, 2);
		assertTrue(host.runUntil(5000, () -> host.top(EmDiscussListActivity.class) != null));
		ListView discussions = (ListView) host.top().findViewById(R.id.listview_discuss_list);
		int row = -1;
		for (int i = 0; i < discussions.getAdapter().getCount(); i++) {
			Object item = discussions.getAdapter().getItem(i);
			if (item instanceof Map && ((Map<?, ?>) item).containsValue("d61")) {
				row = i;
			}
		}
		discussions.performItemClick(null, row, row);
		assertTrue(host.runUntil(5000, () -> host.top(EmDiscussMemberActivity.class) != null));
		EmDiscussMemberActivity members = host.top(EmDiscussMemberActivity.class);
		host.run(500);
		members.findViewById(R.id.next_ll).performClick();
		assertTrue(host.runUntil(5000, () -> host.top(EmConferenceChooseUI.class) != null));
		confirmAndExpect(chooser, ui, "13800000001", "13800000002", "13800000003");
	}
}
