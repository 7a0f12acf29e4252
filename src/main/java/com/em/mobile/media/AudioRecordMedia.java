package com.em.mobile.media;

import android.media.MediaRecorder;
import android.util.Log;

import com.em.mobile.EmContactChatActivity;

/**
 * Records one voice message from the microphone as AMR narrowband into the file set with
 * setOutFileName (the name is used exactly as given). The same object can record again after
 * stop() and destroy(): start() opens a new recorder each time. A failure to start, for example
 * without the microphone permission, is reported to the listener's onRecordError.
 */
public class AudioRecordMedia {

	private static final String TAG = "AudioRecordMedia";

	private MediaRecorder recorder;
	private String outFileName;
	private boolean recording = false;
	private EmContactChatActivity.AudioRecordListenner listener;

	public AudioRecordMedia() {
	}

	public void setAudioRecordListener(EmContactChatActivity.AudioRecordListenner listener) {
		this.listener = listener;
	}

	public void setOutFileName(String path) {
		this.outFileName = path;
	}

	public void start() {
		destroy();
		recorder = new MediaRecorder();
		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				Log.e(TAG, "record error " + what + "," + extra);
				stop();
				destroy();
				notifyError("record error " + what);
			}
		});
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(outFileName);
			recorder.prepare();
			recorder.start();
			recording = true;
		} catch (Exception e) {
			Log.e(TAG, "record start failed", e);
			destroy();
			notifyError(e.getMessage());
		}
	}

	/**
	 * Ends the recording and closes the file. A recording too short to hold any data makes the
	 * recorder fail here; that is only logged.
	 */
	public void stop() {
		if (recorder != null && recording) {
			recording = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				Log.e(TAG, "record stop failed", e);
			}
		}
	}

	public void destroy() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		recording = false;
	}

	/**
	 * The loudest level since the last call (0 to 32767), 0 when not recording; drives the volume
	 * animation.
	 */
	public int getMaxAmplitude() {
		if (recorder != null && recording) {
			return recorder.getMaxAmplitude();
		}
		return 0;
	}

	private void notifyError(String message) {
		if (listener != null) {
			listener.onRecordError(message);
		}
	}
}
