/*
 * Logs in as a plain member of one group and the owner of another, then leaves each group from its
 * settings screen through the same confirm dialog. Quitting as a member must remove only that user
 * on the server and keep the other members. The same action by the owner must delete the whole
 * group from the store. In both cases the app's group map must drop the gid.
 */
package com.em.mobile.group;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmGroupSetNewActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.stub.server.Store;

import org.junit.Test;

/** Leaving: a member quits one group, the owner dismisses another; both leave the server and the app. */
public class GroupQuitTest extends JobTestBase {

	@Test
	public void memberQuitsAndOwnerDismisses() throws Exception {
		Store st = server.store();
		GroupSteps.seed(st, "6001", "Choir", "", "bob@corp.example", "alice@corp.example", "carol@corp.example");
		GroupSteps.seed(st, "6002", "Alice Crew", "", "alice@corp.example", "bob@corp.example");
		EmMainActivity main = loginAs("alice@corp.example", "alice123");

		EmGroupSetNewActivity set = settings(main, "6001");
		set.findViewById(R.id.ll_quit_group).performClick();
		// An empty text matches any showing dialog, because every message contains the empty
		// string. The left button is the confirming one.
		Dialog ask = GroupSteps.dialogSaying(host, "");
		ask.findViewById(R.id.btn_left).performClick();
		assertTrue("alice left on the server", host.runUntil(10000, () -> !st.groups.get("6001").members.containsKey("alice#corp.example")));
		assertTrue(st.groups.get("6001").members.containsKey("carol#corp.example"));
		assertFalse(EmMainActivity.mapGroup.containsKey("6001"));

		// backToMain finishes the first chat and settings screens, so the second group is reached
		// from the main screen again.
		EmGroupSetNewActivity set2 = settings(GroupSteps.backToMain(host), "6002");
		set2.findViewById(R.id.ll_quit_group).performClick();
		Dialog ask2 = GroupSteps.dialogSaying(host, "");
		ask2.findViewById(R.id.btn_left).performClick();
		assertTrue("the group is gone from the server", host.runUntil(10000, () -> !st.groups.containsKey("6002")));
		assertFalse(EmMainActivity.mapGroup.containsKey("6002"));
	}

	private EmGroupSetNewActivity settings(EmMainActivity main, String gid) {
		EmContactChatActivity chat = GroupSteps.openGroupChat(host, main, gid);
		// Waits for the member list so the settings screen opens with its members loaded. The 600
		// run below then lets the screen finish its own loading before the caller clicks.
		host.runUntil(10000, () -> EmMainActivity.mapGroup.get(gid).getMemberList().size() > 0);
		chat.findViewById(R.id.contacthistorybtn).performClick();
		host.runUntil(10000, () -> host.top(EmGroupSetNewActivity.class) != null);
		EmGroupSetNewActivity set = host.top(EmGroupSetNewActivity.class);
		assertNotNull("settings of " + gid, set);
		host.run(600);
		return set;
	}
}
