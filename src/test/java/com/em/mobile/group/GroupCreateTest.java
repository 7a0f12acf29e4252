/*
 * Logs alice in, waits for at least three roster entries, then follows the contacts' "+" menu to
 * the member chooser, picks bob and moves on to the create screen. The edit helper fills name and
 * notice through the editor; the notice editor is opened once more and cancelled, which must not
 * stop the creation. The create button is pressed with System.err sent into a buffer, and the test
 * checks the new group on the server, its members and roles, the opened chat's jidss, and that no
 * wrong-thread error was printed.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmEditorActivity;
import com.em.mobile.EmGroupCreatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.main.EmContactActivity;
import com.em.stub.server.Store;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Create a group from the contacts "+" menu: pick members, name and notice, land in its chat. */
public class GroupCreateTest extends JobTestBase {

	@Test
	public void pickedMembersNameAndNoticeMakeTheGroupAndItsChatOpens() throws Exception {
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		// The chooser lists roster entries, so the roster must have loaded before the menu is
		// opened.
		host.runUntil(10000, () -> EmMainActivity.mapRoster.size() >= 3);
		EmContactActivity contacts = GroupSteps.contacts(host, main);

		contacts.findViewById(R.id.btn_add).performClick();
		// The popup menu is a private field of the contacts screen, read by reflection to reach
		// its create-group button.
		PopupWindow menu = ReflectionHelpers.getField(contacts, "mPopupMenu");
		menu.getContentView().findViewById(R.id.btn_create_group).performClick();
		host.runUntil(10000, () -> host.top(EmConferenceChooseUI.class) != null);
		EmConferenceChooseUI chooser = host.top(EmConferenceChooseUI.class);
		assertNotNull("member chooser", chooser);
		GroupSteps.pick(host, chooser, "bob#corp.example");
		chooser.findViewById(R.id.right).performClick();
		host.runUntil(10000, () -> host.top(EmGroupCreatActivity.class) != null);
		EmGroupCreatActivity create = host.top(EmGroupCreatActivity.class);
		assertNotNull("create screen", create);

		edit(create, R.id.idgroupname, "Launch Crew");
		edit(create, R.id.idgroupproclamation, "Ship on Friday");
		// Only the name is checked on screen here; the notice is checked on the server after
		// creation.
		assertEquals("Launch Crew", ((TextView) create.findViewById(R.id.groupnamecontent)).getText().toString());
		// the notice editor opened once more and left with cancel: the creation must still go through
		create.findViewById(R.id.idgroupproclamation).performClick();
		host.runUntil(10000, () -> host.top(EmEditorActivity.class) != null);
		host.top(EmEditorActivity.class).findViewById(R.id.btnsigncanel).performClick();
		// Cancel must lead back to the create screen rather than finish it as well.
		assertTrue(host.runUntil(10000, () -> host.top(EmGroupCreatActivity.class) != null));
		// the connection's thread prints what escapes its listeners: the replies are read there
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Autoflush is on so what is printed reaches the buffer without a separate flush.
		System.setErr(new PrintStream(err, true));
		create.findViewById(R.id.btncreategroup).performClick();

		host.runUntil(15000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("the new group's chat", chat);
		Store.Group g = server.store().groups.values().stream().filter(x -> x.name.equals("Launch Crew")).findFirst().orElse(null);
		assertNotNull("group on the server", g);
		assertEquals("Ship on Friday", g.notice);
		assertEquals("owner", g.members.get("alice#corp.example").role);
		// bob's membership is waited for as it may arrive after the chat opens, while alice's
		// owner role is checked at once.
		assertTrue(g.members.keySet().toString(), host.runUntil(10000, () -> g.members.containsKey("bob#corp.example")));
		assertEquals(2, g.members.size());
		System.setErr(stderr);
		// The captured output is echoed to the real stderr before the last checks, so it shows in
		// the log even when they fail.
		stderr.print(err);
		assertFalse("the notice's reply reaches the screen on its thread", err.toString().contains("CalledFromWrongThreadException"));
		// The chat must be for the id the server gave the new group, not a fixed one.
		assertEquals(g.gid, ReflectionHelpers.getField(chat, "jidss"));
	}

	/** Taps a row of the create screen, types into the editor that opens and confirms. */
	private void edit(EmGroupCreatActivity create, int row, String text) {
		create.findViewById(row).performClick();
		host.runUntil(10000, () -> host.top(EmEditorActivity.class) != null);
		EmEditorActivity editor = host.top(EmEditorActivity.class);
		// The message names the top activity so a failure shows which screen opened instead.
		assertNotNull("editor over " + host.top(), editor);
		((EditText) editor.findViewById(R.id.editsign)).setText(text);
		editor.findViewById(R.id.btnsignok).performClick();
		// Confirm must return to the create screen, which each later edit and the create button
		// need.
		assertTrue("back from the editor: " + host.top(), host.runUntil(10000, () -> host.top(EmGroupCreatActivity.class) != null));
	}
}
