/*
 * Fills the store up to both limits before logging in: the user owns ten groups, and a third
 * person is a member of fifty groups with the peer. The first half walks the create flow from the
 * contacts menu through the chooser and the name editor. It expects the create-limit toast and the
 * store still holding all sixty groups. The second half opens an owned group's settings and tries
 * to add that third person. It expects a toast that prefixes her display name to the join-limit
 * text and no change to the group's members. Both checks wait for the latest toast to equal the
 * exact text, not for any toast.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmEditorActivity;
import com.em.mobile.EmGroupCreatActivity;
import com.em.mobile.EmGroupSetNewActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.main.EmContactActivity;
import com.em.stub.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Creating and joining groups, refused by the server's limits (users.txt: 10 groups created, 50 joined): the
 * user is told, and nothing changes.
 */
public class GroupLimitsTest extends JobTestBase {

	@Test
	public void tooManyOwnGroupsAndAMemberInTooManyGroupsAreRefusedWithANotice() throws Exception {
		Store st = server.store();
		// Ten owned groups, ids 8001 to 8010, reach the owner limit. seed also moves nextGid past
		// them, so a new group would get an unused id.
		for (int i = 0; i < 10; i++) {
			GroupSteps.seed(st, String.valueOf(8001 + i), "Own " + i, "", "alice@corp.example");
		}
		// Fifty groups, ids 8100 to 8149, make the third person a member of fifty groups. The
		// logged-in user is in none of them, so her group map holds only the ten own groups.
		for (int i = 0; i < 50; i++) {
			GroupSteps.seed(st, String.valueOf(8100 + i), "Carol's " + i, "", "bob@corp.example", "carol@corp.example");
		}
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		// Waits for the roster, which the chooser lists people from, and for exactly the ten own
		// groups before any screen is opened.
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3 && EmMainActivity.mapGroup.size() == 10);

		EmContactActivity contacts = GroupSteps.contacts(host, main);
		contacts.findViewById(R.id.btn_add).performClick();
		// The add menu is a popup kept in a private field, so it is read by reflection rather than
		// found in the activity's views.
		PopupWindow menu = ReflectionHelpers.getField(contacts, "mPopupMenu");
		menu.getContentView().findViewById(R.id.btn_create_group).performClick();
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI chooser = host.top(EmConferenceChooseUI.class);
		GroupSteps.pick(host, chooser, "bob#corp.example");
		chooser.findViewById(R.id.right).performClick();
		host.runUntil(10000, () -> host.top(EmGroupCreatActivity.class) != null);
		EmGroupCreatActivity create = host.top(EmGroupCreatActivity.class);
		create.findViewById(R.id.idgroupname).performClick();
		host.runUntil(10000, () -> host.top(EmEditorActivity.class) != null);
		EmEditorActivity editor = host.top(EmEditorActivity.class);
		((EditText) editor.findViewById(R.id.editsign)).setText("One Too Many");
		editor.findViewById(R.id.btnsignok).performClick();
		// The editor returns to the create screen, and the click goes to the create instance
		// already held.
		host.runUntil(10000, () -> host.top(EmGroupCreatActivity.class) != null);
		create.findViewById(R.id.btncreategroup).performClick();
		String createMax = host.app.getString(R.string.create_group_max);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
				host.runUntil(10000, () -> createMax.equals(ShadowToast.getTextOfLatestToast())));
		// 10 own groups plus 50 others gives 60, so the refused create added nothing to the store.
		assertEquals(60, st.groups.size());
		assertNotNull("still on the create screen", host.top(EmGroupCreatActivity.class));

		EmContactChatActivity chat = GroupSteps.openGroupChat(host, GroupSteps.backToMain(host), "8001");
		chat.findViewById(R.id.contacthistorybtn).performClick();
		host.runUntil(10000, () -> host.top(EmGroupSetNewActivity.class) != null);
		EmGroupSetNewActivity set = host.top(EmGroupSetNewActivity.class);
		// A fixed 600 run lets the settings screen fill its member grid before the grid is
		// clicked. Cell 0 is the one that opens the people chooser.
		host.run(600);
		((GridView) set.findViewById(R.id.showallphoto_myGrid)).performItemClick(null, 0, 0);
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI chooser2 = host.top(EmConferenceChooseUI.class);
		GroupSteps.pick(host, chooser2, "carol#corp.example");
		chooser2.findViewById(R.id.right).performClick();
		// The expected toast is the chosen member's display name followed directly by the
		// join-limit string, with nothing between them.
		String joinedMax = "Carol Zhang" + host.app.getString(R.string.joined_group_max);
		assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()),
				host.runUntil(10000, () -> joinedMax.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(st.groups.get("8001").members.containsKey("carol#corp.example"));
	}
}
