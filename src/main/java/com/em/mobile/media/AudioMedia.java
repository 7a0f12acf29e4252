package com.em.mobile.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Plays one voice message file at a time. play() (or start()) stops whatever is playing and
 * plays the file set last; the listener hears when a file has played to its end or failed, but
 * not when stopPlay() cuts it off.
 */
public class AudioMedia {

	private static final String TAG = "AudioMedia";

	public interface AudioMediaPlayCompletedListener {
		void audioPlayCompleted();
	}

	private Context context;
	private String audioFile;
	private MediaPlayer player;
	private boolean playing = false;
	private AudioMediaPlayCompletedListener listener;

	public AudioMedia(Context context) {
		this.context = context;
	}

	public void setListener(AudioMediaPlayCompletedListener listener) {
		this.listener = listener;
	}

	public void setAudioFile(String absPath) {
		this.audioFile = absPath;
	}

	public void start() {
		play();
	}

	public synchronized void play() {
		stopPlay();
		// create() prepares the player; it gives null when the file cannot be played.
		player = MediaPlayer.create(context, Uri.fromFile(new File(audioFile)));
		if (player == null) {
			Log.e(TAG, "cannot play " + audioFile);
			// told on the main thread, where the player's own callbacks arrive too
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyCompleted();
				}
			});
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (AudioMedia.this) {
					// a player already replaced by stopPlay() or a newer play() says nothing
					if (mp != player) {
						return;
					}
					release();
				}
				notifyCompleted();
			}
		});
		// Returning false after an error makes the player report completion as well.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "play error " + what + "," + extra);
				return false;
			}
		});
		player.start();
		playing = true;
	}

	public synchronized void stopPlay() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "stop", e);
			}
			release();
		}
	}

	public synchronized boolean isPlay() {
		return playing;
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = false;
	}

	private void notifyCompleted() {
		if (listener != null) {
			listener.audioPlayCompleted();
		}
	}
}
