/*
 * Seeds d40 with alice's flag at 2 on the server, logs her in, opens the discussion settings and
 * checks the receive switch image against that flag. Two clicks on the switch row must turn the
 * server's flag to 0 and back to 2, with the drawable and the app's discussion map following.
 * Last, a flag packet built straight from a DiscussItem and sent through the net manager must set
 * the flag to 0 again.
 */
package com.em.mobile.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.em.mobile.EmDiscussSetActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.packet.EmDiscussRecvGuidMsg;
import com.em.mobile.service.EmNetManager;
import com.em.stub.server.Store;

import org.junit.Test;

/** The receive switch: a discussion muted on the server shows off; the switch flips it there (0, 2). */
public class DiscussReceiveSwitchTest extends DiscussTestBase {

	@Test
	public void switchShowsAndSetsTheServersFlag() throws Exception {
		Store.Disc d = seed("d40", "Budget", "alice#corp.example", "bob#corp.example");
		d.recvflag.put("alice#corp.example", 2);
		EmMainActivity main = loginWithDiscussions("alice@corp.example", "alice123", "d40");
		EmDiscussSetActivity set = openSettings(openDiscussChat(main, "Budget"));
		ImageView img = (ImageView) set.findViewById(R.id.imgrecvgroupmsg);
		// Robolectric records the resource a drawable was made from, so the switch image is
		// identified without comparing bitmaps.
		assertEquals("muted at start", R.drawable.keyboard_switch_off, shadowOf(img.getDrawable()).getCreatedFromResId());

		set.findViewById(R.id.recvgroup).performClick();
		// Waits on the server's map rather than the screen, so the click is proved to change the
		// server's flag; 0 means receiving.
		assertTrue("receiving on the server", host.runUntil(10000, () -> Integer.valueOf(0).equals(d.recvflag.get("alice#corp.example"))));
		assertEquals(R.drawable.keyboard_switch_on, shadowOf(img.getDrawable()).getCreatedFromResId());
		// The app keeps its own copy of the flag in mapDiscuss, which must follow the server.
		assertEquals(Integer.valueOf(0), EmMainActivity.mapDiscuss.get("d40").getRecvflag());

		set.findViewById(R.id.recvgroup).performClick();
		assertTrue("muted again", host.runUntil(10000, () -> Integer.valueOf(2).equals(d.recvflag.get("alice#corp.example"))));
		assertEquals(R.drawable.keyboard_switch_off, shadowOf(img.getDrawable()).getCreatedFromResId());

		// the flag packet built from a discussion item names that discussion
		DiscussItem item = new DiscussItem();
		item.setGuid("d40");
		// The flag stands at 2 after the second click, so reaching 0 here shows this packet named
		// d40 through the item's guid.
		EmNetManager.getNetManagerInstance().setDiscussRecvGuidMsg(new EmDiscussRecvGuidMsg(item, 0));
		assertTrue("receiving from the item's packet", host.runUntil(10000, () -> Integer.valueOf(0).equals(d.recvflag.get("alice#corp.example"))));
	}
}
