package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMobileVCardActivity;
import com.em.mobile.EmSelfBrowserActivity;
import com.em.mobile.EmSmsChatActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmContactActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * A phone contact's card: call, SMS through the server, invite a stranger by SMS, add a
 * colleague found by the number as a friend.
 */
public class PhoneCardTest extends ContactJobBase {

	@Test
	public void callSmsAndAddToFriends() throws Exception {
		PhoneContacts.install(new String[] { "3", "Wu Lei", "186 0000 0009", "wu.lei@mail.example" }, new String[] { "4", "Bobby", "13800000002" });
		onWifi();
		EmContactActivity c = contactsAs("alice@corp.example", "alice123");
		c.findViewById(R.id.radio_phone).performClick();
		ListView phones = (ListView) c.findViewById(R.id.listunion);
		host.runUntil(10000, () -> rowWith(rows(phones), "Wu Lei") >= 0);
		int wu = rowWith(rows(phones), "Wu Lei");
		phones.performItemClick(null, wu, wu);
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) != null);
		EmMobileVCardActivity card = host.top(EmMobileVCardActivity.class);
		assertNotNull("card", card);
		assertEquals("18600000009", ((TextView) card.findViewById(R.id.mobileoptiontext)).getText().toString());

		card.findViewById(R.id.mobilerl).performClick();
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), card.getString(R.string.common_call)));
		host.run(200);
		Intent call = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:18600000009", call.getDataString());

		// no account has this number: adding invites the person by SMS, from the phone's SMS app
		View add = card.findViewById(R.id.btn_add_friend);
		host.runUntil(10000, () -> add.getVisibility() == View.VISIBLE);
		add.performClick();
		host.run(200);
		Intent sms = host.handedOver.get(host.handedOver.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:18600000009", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Alice Liu"));

		// the server SMS thread is the conversations' job (28): here, the card hands it the contact
		card.findViewById(R.id.startsendsms).performClick();
		Intent toSms = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(EmSmsChatActivity.class.getName(), toSms.getComponent().getClassName());
		assertEquals("18600000009", toSms.getStringExtra("no"));
		assertEquals("3", toSms.getStringExtra("id"));

		// the mail row hands the address to the web mail, signed in by an app session
		card.findViewById(R.id.mailrl).performClick();
		host.runUntil(10000, () -> host.top(EmSelfBrowserActivity.class) != null);
		String url = host.top(EmSelfBrowserActivity.class).getIntent().getStringExtra("url");
		assertTrue(url, url.contains("imfunc=writemail") && url.contains("receiver=wu.lei@mail.example"));
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			String page = new String(in.readAllBytes(), "UTF-8");
			assertTrue(page, page.contains("value='wu.lei@mail.example'"));
		}
		host.top(EmSelfBrowserActivity.class).finish();
		card.finish();
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) == null);

		// this number belongs to a colleague: the card finds his account and adds him as a friend
		int bobby = rowWith(rows(phones), "Bobby");
		phones.performItemClick(null, bobby, bobby);
		host.runUntil(10000, () -> host.top(EmMobileVCardActivity.class) != null);
		EmMobileVCardActivity bobCard = host.top(EmMobileVCardActivity.class);
		View addBob = bobCard.findViewById(R.id.btn_add_friend);
		host.run(1500);
		addBob.performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		comment.findViewById(R.id.btn_left).performClick();
		host.runUntil(10000, () -> addBob.getVisibility() == View.GONE);
		assertTrue(server.store().friendsOf("alice#corp.example").containsKey("bob#corp.example"));
	}
}
