/*
 * Opens the "+" popup on the contacts tab and starts a discussion. It picks Bob in Engineering and
 * Carol in Engineering's Mobile sub-department, then confirms. The server store must hold exactly
 * one discussion, created by Alice, with the three members in order. The chat's intent must carry
 * the discussion's guid, and its title must join the members' names.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.main.EmContactActivity;
import com.em.stub.server.Store;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

/** Contacts "+", "create discussion", pick members, and land in the new discussion's chat. */
public class DiscussCreateTest extends DiscussTestBase {

	@Test
	public void pickMembersCreatesDiscussionAndOpensItsChat() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_contact).performClick();
		host.runUntil(10000, () -> EmContactActivity.getInstance() != null);
		EmContactActivity.getInstance().findViewById(R.id.btn_add).performClick();
		// The popup is not part of the activity's views, so it is reached through the application
		// shadow's latest popup window.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_create_discuss).performClick();
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI choose = host.top(EmConferenceChooseUI.class);
		assertNotNull("member picker", choose);

		ListView org = (ListView) choose.findViewById(R.id.listall);
		Rows.tap(org, Rows.find(org, "Engineering"));
		// Each department tap needs a pump so the list reloads before the next Rows.find.
		host.pump();
		Rows.tap(org, Rows.find(org, "Bob Wang"));
		// Carol is listed only after opening the Mobile sub-department inside Engineering.
		Rows.tap(org, Rows.find(org, "Mobile"));
		host.pump();
		Rows.tap(org, Rows.find(org, "Carol Zhang"));
		choose.findViewById(R.id.right).performClick();

		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("the new discussion's chat", chat);
		assertEquals(1, server.store().discs.size());
		Store.Disc d = server.store().discs.values().iterator().next();
		assertEquals("alice#corp.example", d.creator);
		// The key set is compared as a list, so the order matters: the creator first, then the
		// picked members.
		assertEquals(Arrays.asList("alice#corp.example", "bob#corp.example", "carol#corp.example"),
				new ArrayList<>(d.members.keySet()));
		assertEquals(d.guid, chat.getIntent().getStringExtra("guid"));
		// With no topic given, the title lists the members' display names, creator first,
		// separated by a comma and a space.
		assertEquals("Alice Liu, Bob Wang, Carol Zhang", ((TextView) chat.findViewById(R.id.chattitle)).getText().toString());
	}
}
