/*
 * Walks an owner's settings screen for a two-member group, changing each setting through the UI.
 * After each change it checks both the store's Group object and the screen or the app's group map.
 * The Group returned by seed is the object kept in the store, and the assertions expect the
 * server's changes to appear on it. Renaming and the notice go through edit, which returns only
 * when the settings screen is back on top. Adding goes through the member grid and the people
 * chooser, and removing taps grid cells by position. Toggling the receive switch must end at
 * OPT_RECV_NO_SHOW on the server and in the app.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmEditorActivity;
import com.em.mobile.EmGroupSetNewActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.bean.EmGroupMember;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.stub.server.Store;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The owner's group settings: members, rename, notice, add and remove a member, the receive switch. */
public class GroupSettingsTest extends JobTestBase {

	@Test
	public void ownerRenamesSetsNoticeAddsAndRemovesMembersAndMutesTheGroup() throws Exception {
		Store st = server.store();
		Store.Group g = GroupSteps.seed(st, "4001", "Ops", "", "alice@corp.example", "bob@corp.example");
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		// At least three roster entries means the third person is known to the app and can be
		// picked in the chooser later.
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3);
		EmContactChatActivity chat = GroupSteps.openGroupChat(host, main, "4001");
		host.runUntil(10000, () -> EmMainActivity.mapGroup.get("4001").getMemberList().size() == 2);
		chat.findViewById(R.id.contacthistorybtn).performClick();
		host.runUntil(10000, () -> host.top(EmGroupSetNewActivity.class) != null);
		EmGroupSetNewActivity set = host.top(EmGroupSetNewActivity.class);
		assertNotNull("group settings", set);
		assertEquals("Ops", ((TextView) set.findViewById(R.id.groupnamecontent)).getText().toString());
		assertEquals(2, members(set).size());

		edit(set, R.id.idgroupname, "Ops Night");
		// Read as soon as edit returns, because edit only returns once the settings screen is back
		// on top.
		assertEquals("Ops Night", g.name);
		assertEquals("Ops Night", ((TextView) set.findViewById(R.id.grouptitle)).getText().toString());
		edit(set, R.id.ll_edit_notice, "Pager duty");
		assertEquals("Pager duty", g.notice);

		GridView grid = (GridView) set.findViewById(R.id.showallphoto_myGrid);
		// Cell 0 of the member grid opens the people chooser for adding members.
		grid.performItemClick(null, 0, 0);
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI chooser = host.top(EmConferenceChooseUI.class);
		GroupSteps.pick(host, chooser, "carol#corp.example");
		chooser.findViewById(R.id.right).performClick();
		assertTrue("carol added on the server", host.runUntil(10000, () -> g.members.containsKey("carol#corp.example")));
		// The list read here is the screen's private itemsgroup, which must refresh while the same
		// settings screen stays open.
		assertTrue("the open settings show carol",
				host.runUntil(10000, () -> members(set).stream().anyMatch(m -> m.getPersonjid().startsWith("carol#"))));
		assertEquals(3, EmMainActivity.mapGroup.get("4001").getMemberList().size());

		// Cell 1 is tapped before the member's own cell. Member cells start at position 2, so a
		// member at list index 1 sits at grid position 3.
		grid.performItemClick(null, 1, 1);
		int bob = 2 + indexOf(members(set), "bob#");
		grid.performItemClick(null, bob, bob);
		assertTrue("bob removed on the server", host.runUntil(10000, () -> !g.members.containsKey("bob#corp.example")));
		assertTrue(members(set).stream().noneMatch(m -> m.getPersonjid().startsWith("bob#")));

		set.findViewById(R.id.recvgroup).performClick();
		// Muting is checked on the logged-in user's own member entry in the store.
		assertTrue("muted on the server", host.runUntil(10000, () -> "OPT_RECV_NO_SHOW".equals(g.members.get("alice#corp.example").recvset)));
		assertEquals("OPT_RECV_NO_SHOW", EmMainActivity.mapGroup.get("4001").getRcvMsgSet());
	}

	private List<EmGroupMember> members(EmGroupSetNewActivity set) {
		// itemsgroup is a private field of the screen, so it is read by reflection.
		return ReflectionHelpers.getField(set, "itemsgroup");
	}

	/**
	 * Returns the first member whose jid starts with the prefix. It throws an AssertionError
	 * listing the members when none matches, so a missing member fails the test with the list
	 * shown.
	 */
	private int indexOf(List<EmGroupMember> list, String jid) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getPersonjid().startsWith(jid)) {
				return i;
			}
		}
		throw new AssertionError(jid + " not in " + list);
	}

	/** Taps a row of the settings, types into the editor that opens and confirms: the editor closes once the server confirms. */
	private void edit(EmGroupSetNewActivity set, int row, String text) {
		set.findViewById(row).performClick();
		host.runUntil(10000, () -> host.top(EmEditorActivity.class) != null);
		EmEditorActivity editor = host.top(EmEditorActivity.class);
		assertNotNull("editor over " + host.top(), editor);
		((EditText) editor.findViewById(R.id.editsign)).setText(text);
		editor.findViewById(R.id.btnsignok).performClick();
		// The message names the top activity, so a failure shows which screen stayed open instead
		// of settings.
		assertTrue("back from the editor: " + host.top(), host.runUntil(10000, () -> host.top(EmGroupSetNewActivity.class) != null));
	}
}
