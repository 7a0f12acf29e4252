/*
 * Drives a voice message both ways through the chat screen. Alice holds the record button while
 * the test writes a small AMR file where the recorder was told to write, and releasing the button
 * makes the app upload that file and send bob a message carrying its file id and length. The test
 * then sends bob's own voice message pointing at a file it puts on the file service, taps it, and
 * checks that the app downloads and plays it. A ringing-phone broadcast must then stop playback.
 * The private helper checks whether a bubble of a given id is on screen.
 */
package com.em.mobile.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.em.mobile.EmContactChatActivity;
import com.em.mobile.JobTestBase;
import com.em.mobile.R;
import com.em.mobile.media.AudioMedia;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** A held record button records a voice message that is uploaded and sent to bob; bob's voice message plays when tapped and stops when the phone rings. */
public class VoiceTest extends JobTestBase {

	@Test
	public void heldRecordButtonSendsVoiceAndTappedVoicePlays() throws Exception {
		Activity main = loginAs("alice@corp.example", "alice123");
		XMPPConnection bob = peer("bob@corp.example", "bob123");
		List<Message> bobGot = ChatJobs.inbox(bob);
		EmContactChatActivity chat = ChatJobs.openChatFromCard(host, main, ChatJobs.BOB);
		// Without the microphone permission granted the app may not start recording at all, so
		// this comes before the press.
		shadowOf(host.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);

		// the toggle's word names what it switches to
		assertEquals(chat.getString(R.string.word_voice), ReflectionHelpers.getField(chat.findViewById(R.id.btn_voice), "word"));
		// Switching to voice input is what makes the record button visible, checked just below.
		chat.findViewById(R.id.btn_voice).performClick();
		assertEquals(chat.getString(R.string.word_keyboard), ReflectionHelpers.getField(chat.findViewById(R.id.btn_voice), "word"));
		View record = chat.findViewById(R.id.btn_record);
		assertEquals(View.VISIBLE, record.getVisibility());
		long down = SystemClock.uptimeMillis();
		// Down and up events share the same downTime, so the app sees one continuous press.
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Advancing the main looper runs whatever the press posted, so the recorder is already
		// started when its fields are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the microphone: the recorder the app started writes an AMR file to the path it was given
		MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mediaRecorder"), "recorder");
		ShadowMediaRecorder mic = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		// Six header bytes plus three frames of 32 bytes each give 102 bytes.
		byte[] amr = new byte[6 + 32 * 3];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
		// The loop sets a frame header at offsets 6, 38 and 70; the speech bytes after each stay
		// zero.
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3c; // mode 7 (12.2 kbit/s) frame header, 31 bytes of speech follow
		}
		Files.write(new File(mic.getOutputPath()).toPath(), amr);
		// The press lasts 300 + 3100 = 3400 ms, long enough for the timer ticks at 0, 1, 2 and 3
		// s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));

		// Only a message with a file id counts, and the wait is longer than the others because the
		// upload must finish before the message is sent.
		host.runUntil(15000, () -> bobGot.stream().anyMatch(m -> m.getFileid() != null));
		Message got = bobGot.stream().filter(m -> m.getFileid() != null).findFirst().orElse(null);
		assertNotNull("bob receives the voice message", got);
		assertEquals("seconds begun (the timer ticks at 0, 1, 2, 3 s)", 4, got.getAudio_length());
		assertArrayEquals("the file service holds the recording", amr, server.store().files.get(got.getFileid()));
		host.runUntil(10000, () -> shown(chat, R.id.sender_sound_layout));
		assertTrue("one's own voice bubble shows", shown(chat, R.id.sender_sound_layout));
		// tapped, one's own voice bubble plays the recording; a second tap stops it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.fromFile(new File(mic.getOutputPath()))), new ShadowMediaPlayer.MediaInfo(60000, 0));
		chat.findViewById(R.id.sender_sound_layout).performClick();
		Object own = ReflectionHelpers.getField(chat, "newlistItemchatAdapter");
		assertTrue("one's own voice plays", ReflectionHelpers.getField(own, "media") != null && ((AudioMedia) ReflectionHelpers.getField(own, "media")).isPlay());
		// The stop after this second tap is not asserted.
		chat.findViewById(R.id.sender_sound_layout).performClick();

		// bob answers with a voice file of his own on the file service; alice taps it, it plays until the phone rings
		String fid = "voice-bob";
		server.store().files.put(fid, amr);
		// The body, file host and port are copied from alice's own voice message, so this answer
		// points at the same file service.
		Message answer = new Message(ChatJobs.ALICE, Message.Type.chat);
		answer.setBody(got.getBody());
		answer.setSeqId("bob-voice-1");
		answer.setFileid(fid);
		answer.setFiledomain(got.getpicserver());
		answer.setFileport(got.getFileport());
		answer.setFiletype("amr");
		answer.setAudio_length(2);
		bob.sendPacket(answer);
		host.runUntil(10000, () -> shown(chat, R.id.receiver_sound_layout));
		assertTrue("bob's voice bubble shows", shown(chat, R.id.receiver_sound_layout));
		// The app is expected to cache the download beside the recording, under the file id as its
		// name.
		File cached = new File(new File(mic.getOutputPath()).getParentFile(), fid);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.fromFile(cached)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		chat.findViewById(R.id.receiver_sound_layout).performClick();
		Object adapter = ReflectionHelpers.getField(chat, "newlistItemchatAdapter");
		// Playback can only start after the download, so this polls instead of asserting at once.
		host.runUntil(10000, () -> ReflectionHelpers.getField(adapter, "media") != null && ((AudioMedia) ReflectionHelpers.getField(adapter, "media")).isPlay());
		AudioMedia player = ReflectionHelpers.getField(adapter, "media");
		assertTrue("plays", player != null && player.isPlay());
		assertArrayEquals("downloaded from the file service", amr, Files.readAllBytes(cached.toPath()));
		// Setting the shadow call state alone informs nobody; the broadcast that follows delivers
		// the change, and running 500 ms lets the app react.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		host.run(500);
		assertFalse("stopped by the ringing phone", player.isPlay());
	}

	/** Whether the chat's list shows a view with this id on the screen. */
	private static boolean shown(Activity chat, int id) {
		// isShown is true only when the view and all its ancestors are visible and attached to a
		// window.
		View v = chat.findViewById(id);
		return v != null && v.isShown();
	}
}
