/*
 * Seeds group 5001 with three members, logs alice in, waits for the group to reach mapGroup and
 * starts the group list with a plain intent. A click on the first row opens the group card, whose
 * name, notice and member count are checked, the count being waited for as it fills in later.
 * Start session must then open a chat whose fields mark it as a group chat for 5001.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmGroupListActivity;
import com.em.mobile.EmGroupVCardActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The group card from the group list: name, notice, member count, and "start session".
 * No screen of the app opens the group list, so the test opens it as its entry would.
 */
public class GroupCardTest extends JobTestBase {

	@Test
	public void cardShowsNameNoticeAndCountAndStartsTheGroupChat() throws Exception {
		GroupSteps.seed(server.store(), "5001", "Field Team", "Vans leave at 8", "bob@corp.example", "alice@corp.example", "carol@corp.example");
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapGroup.containsKey("5001"));
		main.startActivity(new Intent(main, EmGroupListActivity.class));
		host.runUntil(10000, () -> host.top(EmGroupListActivity.class) != null);
		EmGroupListActivity list = host.top(EmGroupListActivity.class);
		assertNotNull("group list", list);

		ListView rows = (ListView) list.findViewById(R.id.grouplist);
		// The click passes no row view, so the list's handler must find the group from position 0
		// alone.
		rows.performItemClick(null, 0, 0);
		host.runUntil(10000, () -> host.top(EmGroupVCardActivity.class) != null);
		EmGroupVCardActivity card = host.top(EmGroupVCardActivity.class);
		assertNotNull("group card", card);
		assertEquals("Field Team", ((TextView) card.findViewById(R.id.groupname)).getText().toString());
		assertEquals("Vans leave at 8", ((TextView) card.findViewById(R.id.groupsigntext)).getText().toString());
		// The count check only asks that "3" appears in the text, whatever words surround it; the
		// failure message shows the current text.
		assertTrue(((TextView) card.findViewById(R.id.groupmember)).getText().toString(),
				host.runUntil(10000, () -> ((TextView) card.findViewById(R.id.groupmember)).getText().toString().contains("3")));

		card.findViewById(R.id.startsession).performClick();
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("group chat", chat);
		// jidss and chatType are private and read by reflection; chatType 1 is what the test
		// expects for a group chat.
		assertEquals("5001", ReflectionHelpers.getField(chat, "jidss"));
		assertEquals(1, (int) ReflectionHelpers.getField(chat, "chatType"));
	}
}
