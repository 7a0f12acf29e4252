package com.em.mobile.discussion;

import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;
import com.em.stub.server.Store;

/** The discussion jobs: a discussion kept by the server stand-in, reached from the contacts tab. */
public abstract class DiscussTestBase extends JobTestBase {

	/** A discussion the server already keeps (members by local part, the creator first). */
	protected Store.Disc seed(String guid, String topic, String... members) {
		Store.Disc d = new Store.Disc();
		long now = System.currentTimeMillis();
		d.guid = guid;
		d.topic = topic;
		d.creator = members[0];
		d.createtime = now;
		d.lastmsgtime = now;
		for (String m : members) {
			d.members.put(m, now);
		}
		server.store().discs.put(guid, d);
		return d;
	}

	/** Contacts tab, friends page, the "discussions" row: the list of the user's discussions. */
	protected ListView openDiscussList(EmMainActivity main) {
		main.findViewById(R.id.main_tab_contact).performClick();
		host.runUntil(10000, () -> EmContactActivity.getInstance() != null);
		EmContactActivity contacts = EmContactActivity.getInstance();
		contacts.findViewById(R.id.radio_friends).performClick();
		ListView list = (ListView) contacts.findViewById(R.id.listgroup);
		Rows.tap(list, 2);
		host.pump();
		return list;
	}

	/** Opens the chat of a discussion from the discussion list, by its topic. */
	protected EmContactChatActivity openDiscussChat(EmMainActivity main, String topic) {
		ListView list = openDiscussList(main);
		int row = Rows.find(list, topic);
		Rows.tap(list, row);
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("discussion chat", chat);
		return chat;
	}

	/** The chat's settings button: the discussion settings. */
	protected EmDiscussSetActivity openSettings(EmContactChatActivity chat) {
		chat.findViewById(R.id.contacthistorybtn).performClick();
		host.runUntil(10000, () -> host.top(EmDiscussSetActivity.class) != null);
		EmDiscussSetActivity set = host.top(EmDiscussSetActivity.class);
		assertNotNull("discussion settings", set);
		// the window gains focus once shown, as on a device (the member grid is made then)
		set.onWindowFocusChanged(true);
		return set;
	}

	/** Waits after login until the discussion list from the server has reached the local store. */
	protected EmMainActivity loginWithDiscussions(String user, String password, String guid) {
		EmMainActivity main = loginAs(user, password);
		host.runUntil(10000, () -> EmMainActivity.mapDiscuss.containsKey(guid));
		return main;
	}
}
