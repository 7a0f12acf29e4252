/*
 * Reaches the chat through the contact card, opens the plus menu and its cloud card tab, and takes
 * the call entry of the dialog that follows. The ACTION_CALL intent lands in host.handedOver, and
 * the most recent one is checked against bob's mobile number.
 */
package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;

import org.junit.Test;

/** From a chat, the "cloud card" tab of the plus menu calls the contact's mobile through the dialer. */
public class ChatNormalCallTest extends CallJobBase {

	@Test
	public void cloudCardTabCallsTheMobile() {
		main = loginAs("alice@corp.example", "alice123");
		host.runUntil(10000, () -> EmMainActivity.mapRoster.keySet().stream().anyMatch(k -> k.startsWith("bob#")));
		// Bob's full roster key is needed as the card's jid extra, so it is looked up by prefix
		// once the roster has loaded.
		String bob = EmMainActivity.mapRoster.keySet().stream().filter(k -> k.startsWith("bob#")).findFirst().get();
		main.startActivity(new Intent(main, EmVCardActivity.class).putExtra("jid", bob));
		assertTrue(host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null));
		host.top().findViewById(R.id.ll_setup_chat).performClick();
		assertTrue(host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null));
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);

		chat.findViewById(R.id.btnextend).performClick();
		chat.findViewById(R.id.tabCloudCard).performClick();
		tapInDialog(chat.getString(R.string.common_call));
		assertTrue(host.runUntil(10000, () -> !host.handedOver.isEmpty()));
		// The last handed-over intent is the one checked, since earlier steps may have recorded
		// others.
		Intent dialer = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel:13800000002", dialer.getDataString());
	}
}
