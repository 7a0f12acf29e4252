/*
 * Walks a colleague's card from the contacts tab. It expands a department, opens a member's vCard
 * and checks its fields. It then adds him as a friend, calls his mobile number and opens a chat.
 * Finally it opens the card of someone outside the roster through the chat and checks the
 * no-number notice. Each step waits for the screen or field it needs, because data arrives
 * asynchronously from the server.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmVCardActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A colleague's card: the vCard from the server, add him as a friend, call his mobile
 * (handed to the dialer), start a chat.
 */
public class ColleagueCardTest extends ContactJobBase {

	@Test
	public void cardShowsTheVCardAddsAFriendCallsAndChats() {
		onWifi();
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		ListView all = (ListView) c.findViewById(R.id.listall);
		// The department row appears only after the list has loaded, and clicking it expands the
		// department's members into the same list.
		host.runUntil(10000, () -> rowWith(rows(all), "Engineering") >= 0);
		int eng = rowWith(rows(all), "Engineering");
		// The view argument is null, and the row index serves as both position and id.
		all.performItemClick(null, eng, eng);
		host.runUntil(10000, () -> rowWith(rows(all), "Bob Wang") >= 0);
		int bob = rowWith(rows(all), "Bob Wang");
		all.performItemClick(null, bob, bob);
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		EmVCardActivity card = host.top(EmVCardActivity.class);
		assertNotNull("card", card);
		// The card opens before its vCard arrives, so the test waits for the position field to be
		// filled.
		host.runUntil(10000, () -> "Engineer".equals(text(card, R.id.vcard_txt_position)));
		assertEquals("Bob Wang", text(card, R.id.vcardnickname));
		assertEquals("Engineer", text(card, R.id.vcard_txt_position));
		assertEquals("13800000002", text(card, R.id.mobileoptiontext1));

		View add = card.findViewById(R.id.btn_add_friend);
		// The add button opens a comment dialog, and its left button sends the request.
		add.performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		comment.findViewById(R.id.btn_left).performClick();
		host.runUntil(10000, () -> add.getVisibility() == View.GONE);
		assertEquals(View.GONE, add.getVisibility());
		// The server records the friendship under jids that use '#' in place of '@'.
		assertTrue(server.store().friendsOf("alice#corp.example").containsKey("bob#corp.example"));

		card.findViewById(R.id.mobilerl1).performClick();
		// clickText finds the dialog entry by its call label, and it fails if no such text is
		// shown.
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.common_call)));
		host.run(200);
		// The most recent intent handed out must be a call to the card's mobile number.
		Intent call = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());

		card.findViewById(R.id.ll_setup_chat).performClick();
		host.runUntil(10000, () -> host.top(EmContactChatActivity.class) != null);
		EmContactChatActivity chat = host.top(EmContactChatActivity.class);
		assertNotNull("chat", chat);
		assertTrue(chat.getIntent().getStringExtra("jid").startsWith("bob#corp.example@"));

		// The card of someone outside the roster, as a chat with him opens it: his mobile row says there is no number.
		String domain = chat.getIntent().getStringExtra("jid").split("@")[1];
		chat.startActivity(new Intent(chat, EmVCardActivity.class).putExtra("jid", "gina#outside.example@" + domain));
		host.runUntil(10000, () -> host.top(EmVCardActivity.class) != null);
		EmVCardActivity stranger = host.top(EmVCardActivity.class);
		stranger.findViewById(R.id.mobilerl1).performClick();
		host.run(200);
		// A card without a mobile number answers a tap on its mobile row with a toast and no
		// dialog.
		assertEquals(stranger.getString(R.string.no_mobile_number), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The view must be a TextView, otherwise the cast throws ClassCastException.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
