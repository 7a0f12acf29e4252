/*
 * Shows the incoming-call screen for a SIP call: it rings, takes the caller number from the "sip"
 * extra and becomes the EM2PhoneSubject observer. Accepting hands the call to EmCallOutActivity
 * and clears the observer, while refusing asks the subject to hang up. Reject, failure and hang-up
 * events from the observer methods become messages for uiHandler, which stops the ring, gives the
 * observer back to EmMainActivity and finishes. A hang-up also builds a call-log item for
 * EmMainActivity. While the screen is up, a proximity sensor shows or hides a ScreenLocker
 * overlay.
 */
package com.em.mobile;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.em.mobile.common.EM2PhoneObserver;
import com.em.mobile.common.EmActivity;
import com.em.mobile.util.EM2PhoneSubject;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.widget.ScreenLocker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class EmInComingActivity extends EmActivity implements EM2PhoneObserver, View.OnClickListener, View.OnTouchListener {

	/**
	 * Caller number, the token after ":" in the SIP address; used for the call-log lookups and
	 * passed to the call screen on accept.
	 */
	String no;

	public static EmInComingActivity instance;

	/**
	 * Message codes handled by uiHandler; code 1 has no constant and only changes the prompt text.
	 */
	public static final int ONHANGUPSIP = 615;

	public static final int ONREJECTSIP = 616;

	public static final int HANGUP = 617;

	public MyProxSensor mProxSensor;
	private ScreenLocker lockOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incoming);
		// ----------------统计------------------
		MobclickAgent.onEvent(this, "call_in");

		instance = this;

		EM2PhoneSubject.getInstance(null).setObserver(this);

		Bundle bundle = getIntent().getExtras();
		String strTemp = bundle.getString("sip");
		// "sip:1001@host" splits at "@" to "sip:1001", then at ":" to ["sip", "1001"], giving
		// "1001"; an address with no ":" before "@" has no second token and throws
		// ArrayIndexOutOfBoundsException.
		String[] components = strTemp.split("@");
		components = components[0].split(":");
		no = components[1];

		String strName = components[1];
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(strName);

		TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setText(R.string.calling);

		ImageButton btnrefuse = (ImageButton) findViewById(R.id.btnrefuse);
		btnrefuse.setOnClickListener(this);
		btnrefuse.setOnTouchListener(this);

		ImageButton btnaccept = (ImageButton) findViewById(R.id.btnaccept);
		btnaccept.setOnClickListener(this);
		btnaccept.setOnTouchListener(this);

		mProxSensor = new MyProxSensor();

		lockOverlay = (ScreenLocker) findViewById(R.id.lockerOverlay);
		lockOverlay.setVisibility(View.GONE);
		lockOverlay.setActivity(this);

		// Built on the main thread, so observer callbacks from other threads reach the views and
		// finish() through its messages.
		uiHandler = new Handler() {
			public synchronized void handleMessage(Message msg) {
				switch (msg.what) {
				case HANGUP:
					// Resets ip2PhoneState to 0, as refusing does, before asking the subject to
					// hang up.
					if (EmMainActivity.instance != null)
						EmMainActivity.instance.ip2PhoneState = 0;
					EM2PhoneSubject.getInstance(null).HangUp();
					break;

				// ONHANGUPSIP falls through into ONREJECTSIP, which falls through into 1
				case ONHANGUPSIP:
					EmPlatFormFunction.stopRing();
					// Only the hang-up path calls Logout on the subject.
					EM2PhoneSubject.getInstance(null).Logout();
					// The observer goes back to the main activity so later call events reach it
					// after this screen closes.
					EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);

					finish();

				case ONREJECTSIP:
					EmPlatFormFunction.stopRing();

					EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);

					finish();

				// Reached directly and by fall-through; finish() does not leave the switch, so the
				// prompt is still set.
				case 1:
					TextView prompt = (TextView) findViewById(R.id.prompt);
					prompt.setText(R.string.free_call_stop);
					break;

				}
			}
		};

		EmPlatFormFunction.playRing();
	}

	/**
	 * Null until onCreate assigns it; callbacks that check for null send nothing before then.
	 */
	public Handler uiHandler;

	@Override
	protected void onDestroy() {
		mProxSensor.stop();
		lockOverlay.setActivity(null);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this); // 统计时长
		// Started on every resume, but start() skips registration while a sensor is already held;
		// the sensor is only stopped in onDestroy.
		mProxSensor.start();
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void OnLogin(int recode) {

	}

	@Override
	public void OnLoginOut(int recode) {
	}

	@Override
	public void OnTimeOut() {
	}

	@Override
	public void OnCall(String no) {
	}

	@Override
	public void OnAccept() {

	}

	@Override
	public void OnReject(int recode) {

		// Message 1 and then ONREJECTSIP are handled in order, and ONREJECTSIP also falls through
		// to 1, so the stop prompt is set twice before the screen finishes.
		Message message = new Message();
		message.what = 1;
		uiHandler.sendMessage(message);

		message = new Message();
		message.what = ONREJECTSIP;
		if (uiHandler != null)
			uiHandler.sendMessage(message);

		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2PhoneState = 0;
	}

	@Override
	public void OnRing() {
	}

	@Override
	public void OnCallFailed(int recode) {
		// The incoming call is over: same cleanup as a reject (ring stopped, observer handed
		// back, screen closed).
		if (uiHandler != null)
			uiHandler.sendEmptyMessage(ONREJECTSIP);

		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2PhoneState = 0;
	}

	@Override
	public void OnHangUp() {

		// Call-log entry with "type" 1, the number, a phone-contact flag, the jid, a display name,
		// a prompt and the time.
		HashMap<String, Object> callitem = new HashMap<String, Object>();

		callitem.put("type", 1);
		callitem.put("no", no);

		boolean isMobileContacts = false;

		// A roster user's number takes its name from mapRoster with isMobileContact false; a phone
		// contact's number is named from the first itemsunion entry whose "phone" equals it, and
		// gets no name or prompt if none matches; any other number gets an empty name and prompt
		// and no jid.
		String id = EmMainActivity.mapMobileNumber.get(no);
		if (id != null) {
			isMobileContacts = false;
			callitem.put("isMobileContact", isMobileContacts);
			callitem.put("jid", id);

			callitem.put("name", EmMainActivity.mapRoster.get(id).getName());

			callitem.put("prompt", no);
		} else {
			id = EmMainActivity.mapMobileContact.get(no);
			if (id != null) {
				isMobileContacts = true;
				callitem.put("isMobileContact", isMobileContacts);
				callitem.put("jid", id);

				synchronized (EmMainActivity.itemsunion) {
					for (HashMap<String, Object> item : EmMainActivity.itemsunion) {

						String mobile = (String) item.get("phone");
						if (mobile != null) {
							if (mobile != null && mobile.equals(no)) {
								id = (String) item.get("id");
								callitem.put("name", item.get("name"));
								
								callitem.put("prompt", no);
								
								break;
							}
						}

					}
				}
			} else {
				id = null;
				isMobileContacts = false;
				callitem.put("isMobileContact", isMobileContacts);

				callitem.put("name", "");
				callitem.put("prompt", "");
			}
		}

		// Builds a zero-padded "yyyy-MM-dd HH:mm:ss" string from the current Calendar and parses
		// it back, so mdate is the current time cut to whole seconds; Calendar.MONTH is
		// zero-based, hence the +1 (index 2 becomes "03"); a parse failure leaves mdate null.
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH);
		month = month + 1;
		String strMonth;
		if (month < 10) {
			strMonth = String.format("0%d", month);
		} else {
			strMonth = String.format("%d", month);
		}
		String strDay;
		int day = now.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			strDay = String.format("0%d", day);
		} else {
			strDay = String.format("%d", day);
		}
		String strHour;
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) {
			strHour = String.format("0%d", hour);
		} else {
			strHour = String.format("%d", hour);
		}
		String strMinute;
		int minute = now.get(Calendar.MINUTE);
		if (minute < 10) {
			strMinute = String.format("0%d", minute);
		} else {
			strMinute = String.format("%d", minute);
		}
		String strSecond;
		int second = now.get(Calendar.SECOND);
		if (second < 10) {
			strSecond = String.format("0%d", second);
		} else {
			strSecond = String.format("%d", second);
		}
		String date = String.format("%d-%s-%s %s:%s:%s", now.get(Calendar.YEAR), strMonth, strDay, strHour, strMinute, strSecond);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date mdate = null;
		if (date != null) {
			try {
				mdate = formatter.parse(date);
			} catch (Exception e) {
			}
		}

		callitem.put("showtime", EmChatContent.getCurrentShowTime(null, now, true));

		callitem.put("date", mdate);

		// The entry is recorded only when the main activity exists.
		if (EmMainActivity.instance != null)
			EmMainActivity.instance.addCallItem(callitem);

		// Message 1 shows the stop prompt, then ONHANGUPSIP runs the full cleanup including
		// Logout.
		Message message = new Message();
		message.what = 1;
		uiHandler.sendMessage(message);

		message = new Message();
		message.what = ONHANGUPSIP;
		if (uiHandler != null)
			uiHandler.sendMessage(message);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Swaps each button's background between its pressed and released images; returning false
		// leaves the click itself to onClick.
		switch (v.getId()) {

		case R.id.btnaccept:

			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.incomingcall_btn_answer_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.incomingcall_btn_answer_down);
			}
			break;

		case R.id.btnrefuse:

			if (event.getAction() == MotionEvent.ACTION_UP) {
				v.setBackgroundResource(R.drawable.incomingcall_btn_reject_up);
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				v.setBackgroundResource(R.drawable.incomingcall_btn_reject_down);
			}
			break;
		}

		return false;
	}

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
		case R.id.btnaccept: {

			// Sets ip2PhoneState to 4 and clears the observer so this finishing screen gets no
			// more call events.
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.ip2PhoneState = 4;

			EmPlatFormFunction.stopRing();

			EM2PhoneSubject.getInstance(null).setObserver(null);

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("no", no);
			bundle.putString("type", "in");
			intent.putExtras(bundle);

			intent.setClass(this, EmCallOutActivity.class);
			startActivity(intent);

			finish();
		}
			break;

		case R.id.btnrefuse:

			if (EmMainActivity.instance != null)
				EmMainActivity.instance.ip2PhoneState = 0;

			// The screen is not closed here; closing is left to the handler messages.
			EM2PhoneSubject.getInstance(null).HangUp();
			break;

		}

	}

	class MyProxSensor implements SensorEventListener {

		private AudioManager audioManager;

		private Sensor mSensor;

		/**
		 * Created when onCreate builds this listener, so the activity context is ready; "sensor"
		 * is the Context.SENSOR_SERVICE name.
		 */
		public SensorManager sSensorManager = (SensorManager) getSystemService("sensor");

		private float mMaxRange;

		public PowerManager pm;

		public PowerManager.WakeLock mWakeLock;

		public boolean onAfterRelease = false;

		/**
		 * mSensor doubles as the registered flag: start registers only while it is null and a
		 * proximity sensor exists, and stop unregisters and clears it so a later start can
		 * register again.
		 */
		void start() {
			if (sSensorManager != null) {
				if (mSensor == null) {
					mSensor = sSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
					if (mSensor != null) {
						mMaxRange = mSensor.getMaximumRange();
						sSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
					}
				}
			}
		}

		void stop() {
			if (sSensorManager != null) {
				if (mSensor != null) {
					sSensorManager.unregisterListener(this);
					mSensor = null;
				}
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				if (event.values != null && event.values.length > 0) {
					// A reading below the sensor's maximum range counts as near: with a range of
					// 5.0, a reading of 0.0 shows the overlay and 5.0 hides it.
					if (event.values[0] < mMaxRange) {
						System.out.println("******************MODE_IN_CALL**********************");

						lockOverlay.show();
					} else {
						lockOverlay.hide();
						System.out.println("******************MODE_NORMAL**********************");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {

		}
	}
}
