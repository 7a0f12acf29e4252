/*
 * Provides static helpers that switch microphone mute and speakerphone through the system
 * AudioManager, fetched each time from EmMainActivity.instance, which must be non-null when
 * called.
 */
package com.em.mobile.util;

import android.content.Context;
import android.media.AudioManager;

import com.em.mobile.EmMainActivity;

public class EmAudioManager {
	public static void MicMute(boolean micMuted) {
		if (micMuted) {
			AudioManager am = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			am.setMicrophoneMute(true);
		} else {
			AudioManager am = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			am.setMicrophoneMute(false);
		}
	}
	
	public static void Mute(boolean muted) 
	{
		if (muted) {
			AudioManager am = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			// Muting turns on speakerphone and sets the voice-call stream to the alarm stream's
			// maximum index; unmuting only turns speakerphone off and leaves the volume as set.
			am.setSpeakerphoneOn(true);
			int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, max, 0);
		} else {
			AudioManager am = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			am.setSpeakerphoneOn(false);
		}
	}
}
