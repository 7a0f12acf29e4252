/*
 * Has Bob watch Alice's presences while she changes her status on the status screen, checking each
 * stanza he receives and the label on her Mine screen. Each step records how many presences were
 * seen before the click and waits for a new one, so an older presence is never taken for the
 * reply.
 */
package com.em.mobile.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import com.em.mobile.EmChangeStateActivity;
import com.em.mobile.R;
import com.em.mobile.main.EmMineActivity;

import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

/** Change one's own status (invisible, then online) and have a colleague see it. */
public class OwnStatusTest extends ContactJobBase {

	@Test
	public void goInvisibleThenOnlineAndAColleagueSeesIt() throws Exception {
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Presence> seen = presencesFrom(bob, "alice#corp.example");
		EmMineActivity me = mineAs("alice@corp.example", "alice123");
		// The first presence after login must be a plain available one.
		host.runUntil(10000, () -> !seen.isEmpty());
		assertEquals(Presence.Type.available, seen.get(seen.size() - 1).getType());

		me.findViewById(R.id.istate).performClick();
		host.runUntil(10000, () -> host.top(EmChangeStateActivity.class) != null);
		EmChangeStateActivity change = host.top(EmChangeStateActivity.class);
		assertNotNull("status screen", change);
		int before = seen.size();
		change.findViewById(R.id.ihide).performClick();
		host.runUntil(10000, () -> seen.size() > before);
		Presence hidden = seen.get(seen.size() - 1);
		// Going invisible is sent as away mode with an "Appear offline" status, and the screen
		// moves its check mark from online to hide.
		assertEquals(Presence.Mode.away, hidden.getMode());
		assertEquals("Appear offline", hidden.getStatus());
		assertEquals(View.VISIBLE, change.findViewById(R.id.checkhide).getVisibility());
		assertEquals(View.INVISIBLE, change.findViewById(R.id.checkonline).getVisibility());
		host.runUntil(10000, () -> me.getString(R.string.hide).equals(((TextView) me.findViewById(R.id.textstate)).getText().toString()));
		assertEquals(me.getString(R.string.hide), ((TextView) me.findViewById(R.id.textstate)).getText().toString());

		int hiddenCount = seen.size();
		change.findViewById(R.id.ionline).performClick();
		host.runUntil(10000, () -> seen.size() > hiddenCount);
		Presence online = seen.get(seen.size() - 1);
		// Coming back online sends available with no mode at all.
		assertEquals(Presence.Type.available, online.getType());
		assertNull(online.getMode());
		host.runUntil(10000, () -> me.getString(R.string.online).equals(((TextView) me.findViewById(R.id.textstate)).getText().toString()));
		assertEquals(me.getString(R.string.online), ((TextView) me.findViewById(R.id.textstate)).getText().toString());
	}
}
