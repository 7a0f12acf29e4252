/*
 * Seeds d40 named Budget, opens its chat and settings, taps the name row to reach the editor,
 * types a new name and confirms. It then waits for the server's topic, the settings field,
 * mapDiscuss and, after going back, the chat title to carry the new name. ShadowResultAtFinish is
 * applied so the editor's result is the one it held when first finishing.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmEditorActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Rename: the discussion settings' name field sets the topic on the server, and the new name shows. */
@Config(shadows = ShadowResultAtFinish.class)
public class DiscussRenameTest extends DiscussTestBase {

	@Test
	public void renamingSetsTheTopicEverywhere() throws Exception {
		seed("d40", "Budget", "alice#corp.example", "bob#corp.example");
		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d40");
		EmContactChatActivity chat = openDiscussChat(main, "Budget");
		// The chat is kept to check its title once the settings screen has closed.
		EmDiscussSetActivity set = openSettings(chat);

		set.findViewById(R.id.groupname).performClick();
		host.runUntil(10000, () -> host.top(EmEditorActivity.class) != null);
		EmEditorActivity editor = host.top(EmEditorActivity.class);
		assertNotNull("name editor", editor);
		((EditText) editor.findViewById(R.id.editsign)).setText("Budget 2027");
		// The settings screen receives the text set at this confirm; a later setResult from the
		// finishing editor is dropped by the shadow.
		editor.findViewById(R.id.btnsignok).performClick();
		assertTrue("the server keeps the new topic",
				host.runUntil(10000, () -> "Budget 2027".equals(server.store().discs.get("d40").topic)));
		TextView name = (TextView) set.findViewById(R.id.groupname);
		assertTrue("settings show it", host.runUntil(10000, () -> "Budget 2027".equals(name.getText().toString())));
		assertEquals("Budget 2027", EmMainActivity.mapDiscuss.get("d40").getTopic());
		set.findViewById(R.id.btnback).performClick();
		// host.top() with no class gives the top activity; comparing it with this chat instance
		// proves back returned to the same chat.
		host.runUntil(10000, () -> host.top() == chat);
		// The title is read after back, so it must have been refreshed while the chat lay under
		// the settings screen.
		assertEquals("the chat title too", "Budget 2027", ((TextView) chat.findViewById(R.id.chattitle)).getText().toString());
	}
}
