package com.em.mobile.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;

import com.em.mobile.EmCallOutActivity;
import com.em.mobile.R;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * An EM-to-phone cloud call from the dial pad: with the 95040 account fetched at start, the
 * call screen logs in to the SIP library and calls; speaker, keypad tones, hang up, and the record
 * in the call log.
 */
public class CloudCallTest extends CallJobBase {

	@Test
	public void dialPadCallTalksAndEndsInTheCallLog() {
		View tab = openCallTab("alice@corp.example", "alice123");
		tab.findViewById(R.id.btn_switch).performClick(); // cloud call mode
		dial(tab, "01061000009");
		assertEquals("01061000009", text(tab, R.id.shownumber));
		assertTrue("95040 account fetched at start", host.runUntil(10000, () -> "95040100001".equals(authid())));
		tab.findViewById(R.id.btnCall).performClick();
		host.runUntil(10000, () -> host.top(EmCallOutActivity.class) != null);
		EmCallOutActivity call = host.top(EmCallOutActivity.class);
		View screen = call.getWindow().getDecorView();
		assertEquals("01061000009", text(screen, R.id.prompt));
		// rings, then the far end answers and the talk time runs
		assertTrue(host.runUntil(10000, () -> text(screen, R.id.stateprompt).startsWith("00:0")));
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		screen.findViewById(R.id.btnvoice).performClick();
		assertTrue("speaker on", audio.isSpeakerphoneOn());
		screen.findViewById(R.id.btnvoice).performClick();
		assertFalse("speaker off", audio.isSpeakerphoneOn());
		screen.findViewById(R.id.btnextend).performClick();
		screen.findViewById(R.id.btn5).performClick();
		screen.findViewById(R.id.btnjing).performClick();
		assertEquals("010610000095#", text(screen, R.id.prompt));

		screen.findViewById(R.id.btnfinish).performClick();
		assertTrue("screen closes", host.runUntil(10000, () -> host.top(EmCallOutActivity.class) == null));
		ListView list = (ListView) tab.findViewById(R.id.listdial);
		host.runUntil(10000, () -> list.getAdapter().getCount() == 1);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> row = (HashMap<String, Object>) list.getAdapter().getItem(0);
		assertEquals("01061000009", row.get("no"));
		assertEquals(0, row.get("type"));
		List<HashMap<String, Object>> stored = EmChatHistoryDbAdapter.getInstance().getCallItems();
		assertEquals(1, stored.size());
		assertEquals("01061000009", stored.get(0).get("no"));
	}
}
