/*
 * Wraps the pjsipJNI native SIP layer in one process-wide instance. Commands such as server setup,
 * login, calls, accept, hang-up, DTMF and mute are passed to pjsipJNI. Native events come back
 * here because getInstance registers the instance as pjsipJNI's observer, and most are relayed to
 * the current EM2PhoneObserver if one is set. An incoming call instead opens EmInComingActivity. A
 * one-second Timer and the static handler share the static times counter, and once the count
 * passes TIMECOUNT the handler logs out and stops the timer, so getInstance must run before
 * startTimer.
 */
package com.em.mobile.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmInComingActivity;
import com.em.mobile.EmMainActivity;
import com.em.mobile.common.EM2PhoneObserver;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjmedia.EM2PHONEObserver;
import org.pjsip.pjmedia.pjsipJNI;

public class EM2PhoneSubject extends EM2PHONEObserver {
	String ip = "sip.example";
	int[] accId = new int[1];
	int[] callId = new int[1];
	private Integer tcpTranportId;
	private Integer tlsTransportId;
	private Integer udpTranportId;
	private HandlerThread handlerThread;
	private PowerManager.WakeLock eventLock;
	private PowerManager.WakeLock incomingCallLock;

	/**
	 * Holds a single listener that may be null, and every relaying callback checks for null first;
	 * setObserver replaces it.
	 */
	EM2PhoneObserver observer;
	private static EM2PhoneSubject subject;

	public void setObserver(EM2PhoneObserver ob) {
		observer = ob;
	}

	private EM2PhoneSubject(EM2PhoneObserver ob) {
		observer = ob;
		init();
	}

	/**
	 * The ob argument is used only when the instance is first created and is ignored after that,
	 * so use setObserver to change the listener.
	 */
	public static EM2PhoneSubject getInstance(EM2PhoneObserver ob) {
		if (subject == null) {
			subject = new EM2PhoneSubject(ob);
			pjsipJNI.getInstance().setOberver(subject);
		}
		// Each call replaces the static handler with a new one bound to the calling thread's
		// Looper.
		handler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				if (msg.what == 0) {
					synchronized (EM2PhoneSubject.class) {
						// Checks the count again because stopTimer may have reset times to 0
						// between the send and the handling, and in that case no logout happens.
						if (times > TIMECOUNT) {
							if (subject != null) {
								subject.Logout();
								subject.stopTimer();
							}
						} else {
							times++;
						}
					}
				}
			}
		};
		return subject;
	}

	/**
	 * Always returns null; the next getInstance call builds a new instance and registers it with
	 * pjsipJNI again.
	 */
	public EM2PhoneSubject delInstance() {
		if (subject != null) {
			subject.deinit();
			subject = null;
		}
		return subject;
	}

	public void SetSipServer(String server, int port) {
		pjsipJNI.getInstance().SetSipServer(server, port);
	}

	public int Login(String sipNum, String password) {
		return pjsipJNI.getInstance().Login(sipNum, password);
	}

	public int Logout() {
		return pjsipJNI.getInstance().Logout();
	}

	public int Call(String sipnum) {
		return pjsipJNI.getInstance().Call(sipnum);
	}

	public int Accept() {
		return pjsipJNI.getInstance().Accept();
	}

	public int HangUp() {
		// The native hang-up runs on its own thread, so this method returns 0 at once and does not
		// report the native result; uncaught errors are only logged.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				pjsipJNI.getInstance().HangUp();
			}
		});
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e(getClass().getSimpleName(), "pjsip HangUp call error");
			}
		});
		thread.start();
		return 0;
	}

	public int MicMute(boolean mute) {
		if (mute) {
			// Requires EmMainActivity.instance to be non-null.
			AudioManager localAudioManager2 = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			localAudioManager2.setMicrophoneMute(true);
		} else {
			AudioManager localAudioManager2 = (AudioManager) EmMainActivity.instance
					.getSystemService(Context.AUDIO_SERVICE);
			localAudioManager2.setMicrophoneMute(false);
		}
		return 0;
	}

	public int Mute(boolean micMute, boolean mute) {
		// When micMute is true, pjsip is not called: mute=true turns the speakerphone on at full
		// voice-call volume and mute=false turns it off. When micMute is false, pjsip's Mute
		// receives (false, mute).
		if (micMute) {
			if (mute) {
				AudioManager localAudioManager2 = (AudioManager) EmMainActivity.instance
						.getSystemService(Context.AUDIO_SERVICE);
				localAudioManager2.setSpeakerphoneOn(true);
				localAudioManager2.setStreamVolume(
						AudioManager.STREAM_VOICE_CALL,
						localAudioManager2
								.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						0);
			} else {
				AudioManager localAudioManager2 = (AudioManager) EmMainActivity.instance
						.getSystemService(Context.AUDIO_SERVICE);
				localAudioManager2.setSpeakerphoneOn(false);
			}
		} else {
			pjsipJNI.getInstance().Mute(micMute, mute);
		}
		return 0;
	}

	public int SendDTMF(char digite, int duration) {
		return pjsipJNI.getInstance().SendDTMF(digite, duration);
	}

	private void lockCpu() {
		if (eventLock != null) {
			eventLock.acquire();
			eventLockCount++;
		}
	}

	private void unlockCpu() {
		if (eventLock != null && eventLock.isHeld()) {
			eventLock.release();
			eventLockCount--;
		}
	}

	public void SetLocalPort(int port) {
	}

	void deinit() {
		try {
			pjsipJNI.getInstance().deinit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void init() {
		pjsipJNI.getInstance().init();

		if (!TextUtils.isEmpty(EmMainActivity.voipServer)) {
			// format is "host" or "host:port"
			String ss[] = EmMainActivity.voipServer.split(":");
			int sp = -1;
			if (ss.length > 1) {
				if (!TextUtils.isEmpty(ss[1])) {
					sp = Integer.parseInt(ss[1]);
				}
			}
			pjsipJNI.getInstance().SetSipServer(ss[0], sp);
		}
	}

	/**
	 * Shared with the handler, and read and written only under the EM2PhoneSubject.class lock.
	 */
	static int times = 0;
	public static final int TIMECOUNT = 5;
	private static Handler handler;
	Timer timer = null;
	int eventLockCount = 0;

	public void startTimer() {
		timer = new Timer();
		// The first tick runs at once, so times reaches 6 on the sixth tick, about five seconds
		// after start, and a message is sent on that tick and on every later one until stopTimer
		// runs.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (EM2PhoneSubject.class) {
					// stopTimer sets timer to null under the same lock, so a tick that races with
					// cancel does nothing.
					if (timer == null) {
						return;
					}
					times++;
					if (times > TIMECOUNT) {
						Message message = new Message();
						message.what = 0;
						handler.sendMessage(message);
					}
				}
			}
		}, 0, 1000);
	}

	public void stopTimer() {
		synchronized (EM2PhoneSubject.class) {
			times = 0;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	@Override
	public void OnLogin(int code) {
		if (observer != null) {
			observer.OnLogin(code);
		}
	}

	@Override
	public void OnAccept() {
		if (observer != null) {
			observer.OnAccept();
		}
	}

	@Override
	public void OnReject(int nCode) {
		if (observer != null) {
			observer.OnReject(nCode);
		}
	}

	@Override
	public void OnCallFailed(int nCode) {
		if (observer != null) {
			observer.OnCallFailed(nCode);
		}
	}

	@Override
	public void OnRing() {
	}

	@Override
	public void OnCall(String bstrPhoneNumber) {
		// FLAG_ACTIVITY_NEW_TASK is added, and the caller's number goes into the "sip" extra for
		// EmInComingActivity; this needs EmMainActivity.instance.currentactivity to be set.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle bundle = new Bundle();
		bundle.putString("sip", bstrPhoneNumber);
		intent.putExtras(bundle);
		intent.setClass(EmMainActivity.instance.
				 currentactivity, EmInComingActivity.class);
		EmMainActivity.instance.currentactivity.startActivity(intent);
	}

	@Override
	public void OnHangUp() {
		if (observer != null) {
			observer.OnHangUp();
		}
	}

	@Override
	public void OnTimeOut() {
		if (observer != null) {
			observer.OnTimeOut();
		}
	}

	@Override
	public void OnLoginOut(int nCode) {

	}

	public static void initAudioManager(Context context) {
	}
}
