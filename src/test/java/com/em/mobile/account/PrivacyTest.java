/*
 * Finds the first clickable span in the login screen's protocol text, checks it covers exactly the
 * policy words, and fires it. The page that opens must load PRIVACY_POLICY, and calling the page's
 * returnApp script method must bring the login screen back on top.
 */
package com.em.mobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.em.mobile.EmLoginActivity;
import com.em.mobile.EmRegisterActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;

import org.junit.Test;

/** Tapping the policy words under the login button opens the privacy policy page. */
public class PrivacyTest extends JobTestBase {

	@Test
	public void policyLinkOpensPolicyPage() throws Exception {
		EmLoginActivity login = openLogin();
		TextView protocol = (TextView) login.findViewById(R.id.txt_protocol);
		Spanned text = (Spanned) protocol.getText();
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals("the link covers the policy words", login.getString(R.string.protocol_txt),
				text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
		// Calling the span's onClick is what a tap on those words triggers.
		links[0].onClick(protocol);

		host.runUntil(10000, () -> host.top(EmRegisterActivity.class) != null);
		EmRegisterActivity page = host.top(EmRegisterActivity.class);
		assertNotNull("policy page", page);
		assertEquals(EmLoginActivity.PRIVACY_POLICY, Screens.loadedUrl(page));
		Screens.js(page, "returnApp");
		host.runUntil(10000, () -> host.top() == login);
		assertEquals(login, host.top());
	}
}
