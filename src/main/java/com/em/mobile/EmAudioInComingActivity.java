/*
 * Runs the incoming point-to-point voice call screen. onCreate reads jid, sid, type and the remote
 * SDP from the intent extras, registers with the audio-session and presence managers, starts the
 * ring and asks for the caller's presence. Accepting builds a local SDP, sends acceptAudioSession
 * and hands the same extras to EmAudioActivity. Refusing, or a remote decline, stop or cancel,
 * ends in goBack, which tears the call down and unregisters. The static instance,
 * EmAudioActivity.sid and EmMainActivity.instance.ip2IpState are shared with other screens:
 * ip2IpState is 3 while ringing, 4 once accepted and 0 when the call ends.
 */
package com.em.mobile;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.aidl.EmPresence;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionManager;
import com.em.mobile.interfaceimpl.modle.EmPresenceImpInterface;
import com.em.mobile.interfaceimpl.modle.EmPresenceManager;
import com.em.mobile.service.EmLocalService;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmAudioManager;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.widget.ScreenLocker;

import java.util.ArrayList;

import org.pjsip.pjmedia.EM2EMObserver;
import org.pjsip.pjmedia.pjmediaJNI;

/**
 * 点对点语音来显
 *
 *
 */
public class EmAudioInComingActivity extends EmActivity implements View.OnClickListener, EmPresenceImpInterface,
		EmAudioSessionImpInterface, View.OnTouchListener
{
	/**
	 * Message code for uiHandler; a REFUSE message runs the same decline sequence as the refuse
	 * button.
	 */
	public static final int REFUSE = 0x01;

	/**
	 * Set in onCreate and cleared by goBack and by the accept path; callGoBack tests it so that
	 * session callbacks arriving after the screen has closed do nothing.
	 */
	private static EmAudioInComingActivity instance = null;

	public Handler uiHandler;

	/**
	 * jid can later be replaced by handlePresenceChanged with the caller's full address including
	 * its resource.
	 */
	String jid;
	String sid;
	String remotesdp;
	String type;

	/**
	 * mute and voice hold the toggle state of the btnmute and btnvoice buttons and are flipped on
	 * each click.
	 */
	boolean mute = false;// 麦克风
	boolean extend = false;// 扬声器
	boolean voice = false;

	String no;

	private ScreenLocker lockOverlay;
	public MyProxSensor mProxSensor;

	public static EmAudioInComingActivity getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.incoming_new);

		instance = this;

		// Starts the local service when no EmNetManager exists yet, since accept and decline go
		// through EmNetManager.getInstance().
		if (EmNetManager.getInstance() == null)
		{
			this.startService(new Intent(getApplicationContext(), EmLocalService.class));
		}

		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2IpState = 3;

		//开启pjsip底层c++
		EM2EMObserver interfaceEm2emObserver = new EmEM2EMObserver();
		pjmediaJNI.getInstance().setOberver(interfaceEm2emObserver);

		EmAudioManager.Mute(true);

		// 初始化
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			jid = extras.getString("jid");
			sid = extras.getString("sid");
			type = extras.getString("type");
			remotesdp = extras.getString("remotesdp");

			// Publishes this call's sid to EmAudioActivity; goBack resets it to null, while the
			// accept path leaves it set for the call screen.
			EmAudioActivity.sid = sid;
		}

		EmAudioSessionManager.getInstance().registerInterface(this);
		EmPresenceManager.getInstance().registerInterface(this);

		ArrayList<String> list = new ArrayList<String>();
		// Presence is requested for the user part only: "alice@host/phone" gives "alice".
		list.add(jid.split("@")[0]);

		// splitKey[0] is the address without its resource, e.g. "alice@host/phone" gives
		// "alice@host"; it keys the roster lookup and the avatar, and the name stays empty if the
		// caller is not in the roster.
		String[] splitKey = jid.split("/");

		String name = "";

		PersonInfo item = EmMainActivity.mapRoster.get(splitKey[0]);

		if (item != null)
		{
			name = item.getName();
		}

		ImageView user_photo = (ImageView) findViewById(R.id.photo);
		ImageLoaderUtil.getInstance().displayAvatarImage(splitKey[0], user_photo);
		TextView btnrefuse = (TextView) findViewById(R.id.btnrefuse);
		btnrefuse.setOnClickListener(this);
		btnrefuse.setOnTouchListener(this);

		TextView btnaccept = (TextView) findViewById(R.id.btnaccept);
		btnaccept.setOnClickListener(this);
		btnaccept.setOnTouchListener(this);

		((TextView) findViewById(R.id.name)).setText(name);
		((TextView) findViewById(R.id.prompt)).setText(getResources().getString(R.string.freecall)
				+ getResources().getString(R.string.calling));

		// Every exit path (accept, refuse, REFUSE message, goBack) calls stopRing, so the ring
		// does not outlive the screen.
		EmPlatFormFunction.playRing();

		//靠近屏幕后，是否锁屏了一下
		mProxSensor = new MyProxSensor();
		// The overlay starts hidden and is shown or hidden only by MyProxSensor.
		lockOverlay = (ScreenLocker) findViewById(R.id.lockerOverlay);
		lockOverlay.setVisibility(View.GONE);
		lockOverlay.setActivity(this);

		EmPresenceManager.getInstance().getUserPresence(list);

		//开启静音
		EmAudioManager.Mute(true);
		pjmediaJNI.getInstance().Mute(false);

		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Mirrors the btnrefuse branch of onClick so other code can decline the call by
				// posting REFUSE.
				if (msg.what == REFUSE)
				{
					// 拒绝了来电请求
					try
					{
						EmNetManager.getInstance().declineAudioSession(jid, sid);
					}
					catch (RemoteException e)
					{
					}

					if (EmMainActivity.instance != null)
						EmMainActivity.instance.ip2IpState = 0;
					//关闭pjsip底层c++
					pjmediaJNI.getInstance().stopSession();
					EmPlatFormFunction.stopRing();

					goBack();
				}
			}
		};
	}

	@Override
	protected void onResume()
	{
		// These flags wake the screen and show it over the keyguard so the incoming call can be
		// answered from a locked phone.
		getWindow().getAttributes().flags |= (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// start registers only when no sensor is held, so repeated resumes do not register the
		// listener twice; it is unregistered only in onDestroy.
		mProxSensor.start();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		mProxSensor.stop();
		lockOverlay.setActivity(null);
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnaccept:
				// The local SDP is built from the caller's offer and is sent back with the accept.
				String sdp = pjmediaJNI.getInstance().getLocalSdp(remotesdp);
				// 开始接受请求
				try
				{
					EmNetManager.getInstance().acceptAudioSession(jid, sid, jid, sdp);
				}
				catch (RemoteException e)
				{
					//关闭pjsip底层c++
					pjmediaJNI.getInstance().stopSession();
					goBack();
					return;
				}

				if (EmMainActivity.instance != null)
					EmMainActivity.instance.ip2IpState = 4;

				EmPlatFormFunction.stopRing();

				// EmAudioActivity receives the same jid, sid and remote SDP, marked with type
				// "in".
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jid", jid);
				bundle.putString("type", "in");
				bundle.putString("sid", sid);
				bundle.putString("remotesdp", remotesdp);

				intent.putExtras(bundle);
				intent.setClass(this, EmAudioActivity.class);
				startActivity(intent);
				// goBack is not used here because it would delete the pjmedia instance, set
				// ip2IpState back to 0 and clear EmAudioActivity.sid, all of which the call screen
				// still needs.
				instance = null;
				EmPresenceManager.getInstance().removeInterface(this);
				EmAudioSessionManager.getInstance().removeInterface(this);
				this.finish();
				overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
				break;
			case R.id.btnrefuse:
				// 拒绝了来电请求
				try
				{
					EmNetManager.getInstance().declineAudioSession(jid, sid);
				}
				catch (RemoteException e)
				{
				}

				if (EmMainActivity.instance != null)
					EmMainActivity.instance.ip2IpState = 0;
				//关闭pjsip底层c++
				pjmediaJNI.getInstance().stopSession();
				EmPlatFormFunction.stopRing();

				goBack();

				break;
			// Toggles microphone mute and swaps the button background to match the new state.
			case R.id.btnmute:
				mute = !mute;
				if (!mute)
				{
					v.setBackgroundResource(R.drawable.callout_btn_mute_up);
				}
				else
				{
					v.setBackgroundResource(R.drawable.callout_btn_mute_check);
				}
				EmAudioManager.MicMute(mute);
				break;
			case R.id.btnvoice:
				voice = !voice;
				if (!voice)
				{
					v.setBackgroundResource(R.drawable.callout_btn_voice_up);
				}
				else
				{
					v.setBackgroundResource(R.drawable.callout_btn_voice_check);
				}
				EmAudioManager.Mute(voice);
				break;
			case R.id.btnfinish:
				// 红色按钮
				try
				{
					EmNetManager.getInstance().stopAudioSession(jid, sid);
				}
				catch (RemoteException e)
				{
				}
				//关闭pjsip底层c++
				pjmediaJNI.getInstance().stopSession();
				goBack();
				break;
			case R.id.btnback:
				goBack();
				break;
			default:
				break;
		}
	}

	/**
	 * Tears the call down: clears both statics, deletes the pjmedia instance, resets ip2IpState,
	 * stops the ring and unregisters from both managers before finishing.
	 */
	public void goBack()
	{
		instance = null;
		EmAudioActivity.sid = null;
		//关闭pjsip底层c++
		pjmediaJNI.getInstance().delInstance();

		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2IpState = 0;
		EmPlatFormFunction.stopRing();
		EmPresenceManager.getInstance().removeInterface(this);
		EmAudioSessionManager.getInstance().removeInterface(this);
		this.finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{

			// The back key is consumed, so the screen can only be left through its buttons or a
			// remote end of the call.
			case KeyEvent.KEYCODE_BACK:
			{
				return true;
			}
			default:
			{
				return super.onKeyDown(keyCode, event);
			}
		}

	}

	/**
	 * If the presence sender, with its resource removed, equals jid, jid becomes the full sender:
	 * jid "alice@host" and a presence from "alice@host/phone" make jid "alice@host/phone". A
	 * sender with more than one '/' is compared whole.
	 */
	@Override
	public void handlePresenceChanged(EmPresence emPresence)
	{
		String from = emPresence.from;
		String[] splits = from.split("/");
		String key = "";
		if (splits.length == 2)
			key = splits[0];
		else
			key = from;
		if (key.equals(jid))
		{
			jid = from;
		}
	}

	@Override
	public void OnError(String errormsg)
	{

	}

	@Override
	public void OnInComingCall(String jid, String sid, String sdp)
	{

	}

	@Override
	public void OnAccepted(String jid, String sid, String sdp)
	{

	}

	/**
	 * Decline, stop and cancel callbacks all close the screen through callGoBack.
	 */
	@Override
	public void OnDeclined(String sid)
	{
		callGoBack();
	}

	@Override
	public void OnStoped(String sid)
	{
		callGoBack();
	}

	@Override
	public void OnCanceled(String sid)
	{
		callGoBack();
	}

	/**
	 * Posts goBack to the UI thread; the instance is checked again inside run because it may be
	 * cleared between posting and running.
	 */
	private void callGoBack()
	{
		//关闭pjsip底层c++
		if (getInstance() != null)
		{
			getInstance().runOnUiThread(new Runnable() {
				@Override public void run()
				{
					if (getInstance() != null)
					{
						getInstance().goBack();
					}
				}
			});
		}
	}

	class EmEM2EMObserver extends EM2EMObserver
	{
		public EmEM2EMObserver()
		{
		}

		@Override
		public void OnNegotiateComplete(int verifyticket)
		{

		}
	}

	/**
	 * Shows the lock overlay while something is near the proximity sensor and hides it otherwise.
	 */
	class MyProxSensor implements SensorEventListener
	{

		public boolean onAfterRelease = false;

		public PowerManager pm;

		public PowerManager.WakeLock mWakeLock;

		private Sensor mSensor;

		/**
		 * A reading below the sensor's maximum range counts as near: with a maximum of 5.0, a
		 * reading of 0.0 shows the overlay and 5.0 hides it.
		 */
		private float mMaxRange;

		public SensorManager sSensorManager = (SensorManager) EmAudioInComingActivity.this
				.getSystemService(Context.SENSOR_SERVICE);

		void start()
		{
			if (sSensorManager == null)
				return;
			if (mSensor == null)
			{
				mSensor = sSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (mSensor != null)
				{
					mMaxRange = mSensor.getMaximumRange();
					sSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
				}
			}
		}

		void stop()
		{
			if (sSensorManager == null)
				return;
			if (mSensor != null)
			{
				sSensorManager.unregisterListener(this);
				// Clearing mSensor lets a later start look the sensor up and register again.
				mSensor = null;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			try
			{
				// 接通过程中接收传感器数据，判断是否接近听筒
				if (event.values == null || event.values.length <= 0)
					return;
				// Events with no values are ignored, and any exception here is printed rather than
				// thrown.
				if (event.values[0] < mMaxRange)
				{
					lockOverlay.show();
				}
				else
				{
					lockOverlay.hide();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
