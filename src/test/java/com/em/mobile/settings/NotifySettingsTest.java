/*
 * Opens the notification settings from the Me tab and marks the process as in the background. It
 * then turns the sound, vibrate and push switches off and back on, with a message from a peer
 * after each pass. The switch arrows' drawables confirm each pass before its message is sent. Each
 * receive waits until the message's seqid is in the local chat history, then runs 300 ms more, so
 * the checks on the vibrator and notification shadows and on the static media player see what
 * handling that message did.
 */
package com.em.mobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.ImageView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmNotifyActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.service.EmServiceFunction;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.Collections;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Me, "notifications": message sound, vibrate and push switched off give a silent next
 * message with no notification; switched on again, the next message rings, vibrates and is
 * notified (the app in the background).
 */
public class NotifySettingsTest extends JobTestBase {

	@Test
	public void switchesTakeEffectOnTheNextMessage() throws Exception {
		// every sound resource plays for a minute, as the device's media player would
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		EmMainActivity main = loginAs("alice@corp.example", "alice123");
		main.findViewById(R.id.main_tab_mine).performClick();
		host.runUntil(10000, () -> main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE) != null);
		main.getLocalActivityManager().getActivity("tab" + EmMainActivity.TAB_MINE).findViewById(R.id.idisturb).performClick();
		host.runUntil(10000, () -> host.top(EmNotifyActivity.class) != null);
		Activity notify = host.top(EmNotifyActivity.class);
		assertNotNull("notification settings", notify);
		// Set before either message arrives, so both messages are handled as if the app were away
		// from the foreground.
		background();
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		// One click per switch must leave every arrow showing off, so all three switches start on
		// and each click flips one.
		for (int id : new int[] { R.id.msgvoice, R.id.msgshake, R.id.msgpush }) {
			notify.findViewById(id).performClick();
		}
		for (int id : new int[] { R.id.msgvoicearrow, R.id.msgshakearrow, R.id.msgpusharrow }) {
			assertEquals(R.drawable.keyboard_switch_off, shadowOf(((ImageView) notify.findViewById(id)).getDrawable()).getCreatedFromResId());
		}
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		receive(bob, "first", "n-1");
		// The vibrator shadow keeps the length of the last vibration; 0 means the first message
		// vibrated nothing.
		assertEquals("no vibration", 0, shadowOf(vibrator).getMilliseconds());
		assertEquals("no notification", 0, shadowOf(nm).size());
		assertEquals("no sound", false, played());

		for (int id : new int[] { R.id.msgvoice, R.id.msgshake, R.id.msgpush }) {
			notify.findViewById(id).performClick();
		}
		assertEquals(R.drawable.keyboard_switch_on, shadowOf(((ImageView) notify.findViewById(R.id.msgvoicearrow)).getDrawable()).getCreatedFromResId());
		receive(bob, "second", "n-2");
		// With vibrate back on, the second message's vibration must last exactly 500 ms.
		assertEquals("vibrates", 500, shadowOf(vibrator).getMilliseconds());
		// The notification can be posted after the history row is written, so this waits for it
		// rather than checking at once.
		host.runUntil(10000, () -> shadowOf(nm).size() > 0);
		assertEquals("notified", 1, shadowOf(nm).size());
		assertTrue("rings", played());
		bob.disconnect();
	}

	/** The user leaves the app (home): its process is no longer in the foreground. */
	private void background() {
		// The process entry carries this app's package name and pid, so it is the one the app
		// finds when it asks the activity manager which processes run.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), android.os.Process.myPid(), null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		// setProcesses replaces the shadow's list, so this single background entry is all the app
		// sees.
		shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	private void receive(XMPPConnection from, String body, String seqid) {
		Message m = new Message("alice#corp.example@chat.example", Message.Type.chat);
		m.setBody(body);
		m.setSeqId(seqid);
		from.sendPacket(m);
		// Waiting for a count above zero shows the message was stored; asserting exactly 1 then
		// also catches a duplicate row for the same seqid.
		host.runUntil(10000, () -> count(seqid) > 0);
		assertEquals(1, count(seqid));
		// The extra 300 ms lets the sound, vibration and notification steps that follow storage
		// run before the checks.
		host.run(300);
	}

	private static int count(String seqid) {
		android.database.Cursor c = EmChatHistoryDbAdapter.getInstance().getDB().rawQuery("select count(*) from chathistory where seqid = ?", new String[] { seqid });
		try {
			// count(*) returns one row; 0 is only a fallback for a cursor with no row, and the
			// finally block closes the cursor on every path.
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private static boolean played() {
		// mediaMsgPlayer is read from its private static field by reflection; null means no player
		// was ever created.
		MediaPlayer p = ReflectionHelpers.getStaticField(EmServiceFunction.class, "mediaMsgPlayer");
		// Only STARTED counts as playing. The minute-long media info keeps a started player in
		// that state when this is checked.
		return p != null && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED;
	}
}
