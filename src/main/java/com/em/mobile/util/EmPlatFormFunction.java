/*
 * Bundles device feedback and small platform helpers: one-shot and looping notification sounds,
 * throttled vibration, DTMF key tones, a stored screen size, APK install and file copy.
 * getInstance creates the single instance once and runs init, which fills the static context,
 * vibrator and four MediaPlayers that the static play and stop methods use, so those methods rely
 * on getInstance having run first. InitSound must be called on the instance before playSound,
 * since it creates the SoundPool and AudioManager that playSound reads. Message, mail and
 * vibration calls each keep a timestamp that drops repeats arriving within one second.
 */
package com.em.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import com.em.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class EmPlatFormFunction {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static EmPlatFormFunction mInstance;
	private SoundPool sPool;
	/**
	 * Maps a raw resource id to the sound id SoundPool returned on load, so playSound looks sounds
	 * up by resource id, such as R.raw.dtmf_5; InitSound replaces this map.
	 */
	private HashMap spMap = new HashMap();

	/**
	 * Screen size in pixels, held only as given to the setters and 0 until set.
	 */
	static int width = 0;
	static int height = 0;

	static MediaPlayer mediaMsgPlayer;
	static MediaPlayer mediaMailPlayer;
	static MediaPlayer ringPlayer;
	static MediaPlayer callWaitPlayer;
	/**
	 * Time of the last call to playMsgVoice, playMailVoice and Vibrate; 0 means never called,
	 * which lets the first call through without the one-second check.
	 */
	static long oldVoicecurrentMillis = 0;
	static long oldMailVoicecurrentMillis = 0;
	static long oldVibratecurrentMillis = 0;
	static Vibrator vibrator;
	static Context context;
	private AudioManager mAudioManager;

	private EmPlatFormFunction() {

	}

	/**
	 * Double-checked locking lets only one instance and one init run; a Context passed on later
	 * calls is ignored, so the first caller's context stays in the static fields.
	 */
	public static EmPlatFormFunction getInstance(Context cx) {
		if (mInstance == null) {
			synchronized (EmPlatFormFunction.class) {
				if (mInstance == null) {
					mInstance = new EmPlatFormFunction();
					init(cx);
				}
			}
		}

		return mInstance;
	}

	public void InitSound(Context context) {
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Up to 5 sounds can play at once, on the music stream, so key tones follow the media
		// volume.
		sPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap();
		spMap.put(R.raw.dtmf_0, sPool.load(context, R.raw.dtmf_0, 1));
		spMap.put(R.raw.dtmf_1, sPool.load(context, R.raw.dtmf_1, 1));
		spMap.put(R.raw.dtmf_2, sPool.load(context, R.raw.dtmf_2, 1));
		spMap.put(R.raw.dtmf_3, sPool.load(context, R.raw.dtmf_3, 1));
		spMap.put(R.raw.dtmf_4, sPool.load(context, R.raw.dtmf_4, 1));
		spMap.put(R.raw.dtmf_5, sPool.load(context, R.raw.dtmf_5, 1));
		spMap.put(R.raw.dtmf_6, sPool.load(context, R.raw.dtmf_6, 1));
		spMap.put(R.raw.dtmf_7, sPool.load(context, R.raw.dtmf_7, 1));
		spMap.put(R.raw.dtmf_8, sPool.load(context, R.raw.dtmf_8, 1));
		spMap.put(R.raw.dtmf_9, sPool.load(context, R.raw.dtmf_9, 1));
		spMap.put(R.raw.dtmf_star, sPool.load(context, R.raw.dtmf_star, 1));
		spMap.put(R.raw.dtmf_pound, sPool.load(context, R.raw.dtmf_pound, 1));
	}

	public void playSound(int sound) {
		float streamVolumeCurrent = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Scales playback to the user's media volume: with current 6 of max 15, both channels play
		// at 0.4.
		float volume = streamVolumeCurrent / streamVolumeMax;
		// Priority 1, no loop and normal rate 1.0; only the twelve DTMF resources loaded in
		// InitSound have entries in spMap.
		sPool.play((Integer) spMap.get(sound), volume, volume, 1, 0, 1.0f);
	}

	public static void init(Context cx) {
		context = cx;
		vibrator = (Vibrator) cx.getSystemService(Context.VIBRATOR_SERVICE);
		// Each kind of tone has its own player, so a message tone and a mail tone can sound
		// independently.
		mediaMsgPlayer = MediaPlayer.create(cx, R.raw.newmsg);
		mediaMailPlayer = MediaPlayer.create(cx, R.raw.newmail);
		ringPlayer = MediaPlayer.create(cx, R.raw.ring);
		callWaitPlayer = MediaPlayer.create(cx, R.raw.callwait);
	}

	// 设置屏幕宽度
	public static void setWidthPixs(int value) {
		width = value;
	}

	// 获取屏幕宽度
	public static int getWidthPixs() {
		return width;
	}

	// 设置屏幕高度
	public static void setHeightPixs(int value) {
		height = value;
	}

	// 获取屏幕高度
	public static int getHeightPixs() {
		return height;
	}

	public static void Vibrate() {
		long currentTimeMillis = System.currentTimeMillis();
		Log.d("playMailVoice()", String.format("%d, %d", currentTimeMillis,
				oldVibratecurrentMillis - currentTimeMillis));
		// Vibrates 500 ms on the first call or when more than 1000 ms have passed since the
		// previous call; the timestamp updates on every call, even a skipped one, so a burst of
		// calls 800 ms apart vibrates only once.
		if (oldVibratecurrentMillis == 0) {
			vibrator.vibrate(500);
		} else if (-(oldVibratecurrentMillis - currentTimeMillis) > 1000) {
			vibrator.vibrate(500);
		}
		oldVibratecurrentMillis = currentTimeMillis;
	}

	public static void playMsgVoice() {

		long currentTimeMillis = System.currentTimeMillis();

		// Same one-second throttle as Vibrate, with its own timestamp.
		if (oldVoicecurrentMillis == 0) {
			if (mediaMsgPlayer != null) {
				// A MediaPlayer must be prepared again after stop before it can start, so this
				// pair restarts the tone from the beginning; errors from prepare or start are
				// swallowed.
				mediaMsgPlayer.stop();
			}
			try {
				mediaMsgPlayer.prepare();
				mediaMsgPlayer.start();

			} catch (Exception e) {
			}
		} else if (-(oldVoicecurrentMillis - currentTimeMillis) > 1000) {
			if (mediaMsgPlayer != null) {
				mediaMsgPlayer.stop();
			}
			try {
				mediaMsgPlayer.prepare();
				mediaMsgPlayer.start();

			} catch (Exception e) {
			}

		}

		oldVoicecurrentMillis = currentTimeMillis;

	}

	/**
	 * Mirrors playMsgVoice with its own player and timestamp, so a message tone never throttles a
	 * mail tone.
	 */
	public static void playMailVoice() {

		long currentTimeMillis = System.currentTimeMillis();

		if (oldMailVoicecurrentMillis == 0) {
			if (mediaMailPlayer != null) {
				mediaMailPlayer.stop();
			}
			try {
				mediaMailPlayer.prepare();
				mediaMailPlayer.start();
			} catch (Exception e) {
			}
		} else if (-(oldMailVoicecurrentMillis - currentTimeMillis) > 1000) {
			if (mediaMailPlayer != null) {
				mediaMailPlayer.stop();
			}
			try {
				mediaMailPlayer.prepare();
				mediaMailPlayer.start();
			} catch (Exception e) {
			}

		}

		oldMailVoicecurrentMillis = currentTimeMillis;

	}

	public static void playRing() {

		if (ringPlayer != null) {
			ringPlayer.stop();
		}
		try {
			ringPlayer.prepare();
			ringPlayer.start();
			// Looping keeps the ring going until stopRing; each call restarts it from the
			// beginning.
			ringPlayer.setLooping(true);
		} catch (Exception e) {
		}
	}

	public static void stopRing() {
		if (ringPlayer != null) {

			ringPlayer.stop();
		}
	}

	/**
	 * Same restart-and-loop pattern as playRing, for the call-waiting tone, ended by
	 * stopCallWaitRing.
	 */
	public static void playCallWaitRing() {

		if (callWaitPlayer != null) {
			callWaitPlayer.stop();
		}
		try {
			callWaitPlayer.prepare();
			callWaitPlayer.start();
			callWaitPlayer.setLooping(true);
		} catch (Exception e) {
		}
	}

	public static void stopCallWaitRing() {
		if (callWaitPlayer != null) {

			callWaitPlayer.stop();
		}
	}

	public static void installAPK(Context cx, String filename) {
		// ACTION_VIEW with the APK MIME type hands the file to whichever activity handles package
		// archives, normally the system installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filename)),
				"application/vnd.android.package-archive");
		cx.startActivity(intent);

	}

	/**
	 * Copies src to dest, replacing any existing dest and creating its parent folders; an
	 * IOException is logged and can leave dest empty or partly written, and the finally block
	 * closes any stream still open.
	 */
	static public void copyFile(Context cx, String src, String dest) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			File fsrc = new File(src);
			is = new FileInputStream(fsrc);

			boolean bSdcardStatus = (Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED));

			if (bSdcardStatus) {

				File filesDir = Environment.getExternalStorageDirectory();
			} else {
				File filesDir = Environment.getDataDirectory();
			}

			File file = new File(dest);
			// Deleting first makes the copy replace rather than append; if dest does not exist,
			// delete just returns false.
			file.delete();

			File PathFile = file.getParentFile();
			if (!PathFile.exists()) {
				// mkdirs creates every missing folder on the path, not just the last one.
				PathFile.mkdirs();

			}

			try {
				// A failure here is only printed, since the FileOutputStream below opens or
				// creates the file on its own.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			fos = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file and otherwise the count it filled, which may be under
			// 1024 on the last chunk, so only len bytes are written.
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}

			fos.flush();

			is.close();
			fos.close();

		} catch (IOException e) {
			Log.e("copyFile error", e.getMessage(), e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
	}

}
