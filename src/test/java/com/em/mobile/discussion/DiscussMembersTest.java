/*
 * Seeds discussion d40 with three members and opens its settings from the chat. The member grid
 * must list each name once. Tapping the grid's first cell opens the picker, where the test adds
 * Erin from Engineering's Mobile sub-department. It then waits for Erin on the server and in the
 * grid, and checks that the members row opens the member screen for d40.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ListView;

import com.em.mobile.EmDiscussMemberActivity;
import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.adapter.DiscussSettingMemberListAdapter;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.packet.EMDiscuss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Members: the discussion settings show each member once, and "+" adds one through the picker. */
public class DiscussMembersTest extends DiscussTestBase {

	@Test
	public void settingsShowTheMembersAndAddOne() throws Exception {
		seed("d40", "Budget", "alice#corp.example", "bob#corp.example", "carol#corp.example");
		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d40");
		EmDiscussSetActivity set = openSettings(openDiscussChat(main, "Budget"));
		GridView grid = (GridView) set.findViewById(R.id.discuss_member_gride);
		// Counts come from the adapter's data, so the wait ends once all three members have
		// loaded.
		assertTrue(host.runUntil(10000, () -> nicks(grid).size() == 3));
		assertEquals(Arrays.asList("Alice Liu", "Bob Wang", "Carol Zhang"), nicks(grid));

		// Tapping the grid's first cell opens the picker, although the adapter's data lists only
		// members.
		Rows.tap(grid, 0);
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI choose = host.top(EmConferenceChooseUI.class);
		assertNotNull("member picker", choose);
		ListView org = (ListView) choose.findViewById(R.id.listall);
		Rows.tap(org, Rows.find(org, "Engineering"));
		host.pump();
		Rows.tap(org, Rows.find(org, "Mobile"));
		host.pump();
		Rows.tap(org, Rows.find(org, "Erin Zhao"));
		choose.findViewById(R.id.right).performClick();

		assertTrue("erin joins on the server",
				host.runUntil(10000, () -> server.store().discs.get("d40").members.containsKey("erin#corp.example")));
		// Waiting for exactly four makes a second copy of Erin fail the test.
		assertTrue("the grid shows her once", host.runUntil(10000, () -> nicks(grid).size() == 4));
		assertTrue(nicks(grid).contains("Erin Zhao"));

		set.findViewById(R.id.idgroupmember).performClick();
		assertTrue("the members row opens the member screen",
				host.runUntil(10000, () -> host.top(EmDiscussMemberActivity.class) != null));
		// The member screen receives the discussion through its intent's guid extra.
		assertEquals("d40", host.top(EmDiscussMemberActivity.class).getIntent().getStringExtra("guid"));
	}

	/**
	 * Reads nicks from the adapter's data list, not from views, and returns an empty list while
	 * the grid has no adapter.
	 */
	private static List<String> nicks(GridView grid) {
		List<String> n = new ArrayList<>();
		if (grid.getAdapter() != null) {
			for (EMDiscuss.Member m : ((DiscussSettingMemberListAdapter) grid.getAdapter()).getDatas()) {
				n.add(m.getNick());
			}
		}
		return n;
	}
}
