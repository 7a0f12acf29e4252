/*
 * Runs the voice call screen for both outgoing ("out") and incoming ("in") calls, reading the peer
 * jid, session id, type, source and remote SDP from the launching intent. It registers with
 * EmAudioSessionManager so that the signalling callbacks (OnAccepted, OnDeclined, OnStoped,
 * OnCanceled, OnError) arrive here. It drives pjmediaJNI for media and EmNetManager for
 * signalling, and routes UI work through uiHandler. A static Timer ticks uiHandler once a second
 * to count call time in tickcount, which cancelCall and stopAudioSession turn into a duration text
 * for the call history that sendHistory posts. Every hang-up path ends in goBack, which clears the
 * static call state, deletes the pjmedia instance and finishes the screen.
 */
package com.em.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.common.EmActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionImpInterface;
import com.em.mobile.interfaceimpl.modle.EmAudioSessionManager;
import com.em.mobile.interfaceimpl.modle.EmChatManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmAudioManager;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.widget.ScreenLocker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.pjsip.pjmedia.EM2EMObserver;
import org.pjsip.pjmedia.pjmediaJNI;

public class EmAudioActivity extends EmActivity implements View.OnTouchListener,View.OnClickListener, EmAudioSessionImpInterface{
	/**
	 * Message code that makes uiHandler run cancelCall on the UI thread; it must not collide with
	 * codes 0, 1 and 2, which handleMessage uses for the clock tick, the failure prompt and the
	 * refusal history.
	 */
	public static final int CANCELCALL = 0x101;
	/**
	 * Static handle to the live call screen, set in onCreate and cleared in goBack and onDestroy.
	 * sendHistory and the duration formatting read resources through it, so they only work while
	 * it is non-null.
	 */
	private static EmAudioActivity instance = null;
	String jid;
	/**
	 * Static session id, taken from the intent extras or made fresh by callOut. OnStoped and
	 * OnCanceled react only to a session id equal to this one.
	 */
	static String sid;
	String type = null;
	String remotesdp;
	String source;
	/**
	 * Set by OnAccepted and reset by callOut. cancelCall uses it to choose between stopping an
	 * answered session and cancelling one that is still ringing.
	 */
	static boolean isAccepted = false;
	boolean mute = false;
	boolean extend = false;
	boolean voice = false;
	/**
	 * A single Timer shared across instances; every end path cancels it and sets it back to null
	 * so that the next call can create a new one.
	 */
	private static Timer timer = null;
	public Handler uiHandler = null;
	/**
	 * Seconds shown on the clock. Each message 0 displays the current value and then adds one, so
	 * with a zero start delay the first tick shows 00:00.
	 */
	int tickcount = 0;
	private ScreenLocker lockOverlay;
	/**
	 * Proximity listener that shows the lock overlay while something is close to the screen, so
	 * touches against the face do not press call buttons.
	 */
	class MyProxSensor implements SensorEventListener {
		private Sensor mSensor;
		public PowerManager.WakeLock mWakeLock;
		public PowerManager pm;
		public boolean onAfterRelease=false;
		/**
		 * Fetched when the listener is constructed, which needs the activity's context, so the
		 * listener is only built at the end of onCreate.
		 */
		public SensorManager sSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        private float mMaxRange;
        private AudioManager audioManager;
		void start() {
            if (sSensorManager == null) {
                return;
            }
            // A non-null mSensor means the listener is already registered, so repeated onResume
            // calls do not register it twice. On a device without a proximity sensor nothing is
            // registered.
            if (mSensor == null) { 
                mSensor = sSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if (mSensor != null) {
                    mMaxRange = mSensor.getMaximumRange();  //设置近距离感应的最大距离
                    sSensorManager.registerListener(this, mSensor,
                            SensorManager.SENSOR_DELAY_UI);
                }
            }
        }

        void stop() {
            if (sSensorManager != null && mSensor != null) {
                sSensorManager.unregisterListener(this);
                // Clearing mSensor lets a later start() register the listener again.
                mSensor = null;
            }
        }

        @SuppressWarnings("deprecation")
		@Override
		public void onSensorChanged(SensorEvent event) {
            try {
                if ((event.values!=null) && (event.values.length>0)) {
                	// The test is strict, so a reading equal to the maximum range counts as far
                	// and hides the overlay.
                	if (event.values[0] < mMaxRange) {   //感应到接近
                        lockOverlay.show();
                	} else {               //大于一个距离，离开
                		lockOverlay.hide();
                	}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
	public MyProxSensor mProxSensor;

	/**
	 * Returns null whenever no call screen is alive, including right after goBack.
	 */
	public static EmAudioActivity getInstance() {
		return instance;
	}

	/**
	 * A lost connection is handled like a hang-up from the peer.
	 */
	public void HandleConnectionClosed(){
		stopAudioSession();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.callout_new);
		
		//初始化pjsip config 
		pjmediaJNI.getInstance();
		instance = this;
		type = null;
		tickcount = 0;
		Bundle bun = getIntent().getExtras();
		// Registered before the extras are read, so signalling callbacks can reach this screen
		// from the start.
		EmAudioSessionManager.getInstance().registerInterface(this);
		if (bun != null) {
			jid = bun.getString("jid");
			sid = bun.getString("sid");
			type = bun.getString("type");
			source = bun.getString("source");
			remotesdp = bun.getString("remotesdp");
		}
		
		Thread thread = null;
		// The dialing thread is built for any type other than "in", but it is only started further
		// down when the type is "out".
		if (!"in".equals(type)){
			thread = new Thread(new Runnable()
	        {
	            public void run()
	            {
	            	// give a non-wifi connection a moment before calling out
	            	if(!isWIFIConnection(EmAudioActivity.this))
	                {
	            		Log.d("no wifi", "wait 1500s");
	            		try {
	            			Thread.sleep(1500);
	            		} catch (InterruptedException e) {
	            			e.printStackTrace();
	            		}
	                }
	            	
	            	pjmediaJNI m = pjmediaJNI.getInstance();
	            	m.setOberver(new EmEM2EMObserver());
	            	callOut();
	            }
	        });
		}
		
		List<String> remote = new ArrayList<String>();
		remote.add(jid.split("@")[0]);
		
		// jids[0] is the bare jid without the resource, and it is used as the key for the roster
		// and the avatar. It is computed before source is added.
		String jids[] = jid.split("/");
		if((jid.indexOf("/") == -1) && (source != null)){
			// source is appended as is, with no separator added, so it must carry its own.
			jid += source;
		}
		String name = null;
		if (jid != null) {
			// If the bare jid is not in the roster, name stays null and the name view shows empty
			// text.
			PersonInfo person = EmMainActivity.mapRoster.get(jids[0]);
			if (person != null){
				name = person.getName();
				ImageView top = (ImageView) findViewById(R.id.photo);
				ImageLoaderUtil.getInstance().displayAvatarImage(jids[0], top);
			}
			
		}
		
		TextView tvname = (TextView) findViewById(R.id.name);
		tvname.setText(name);
		tvname.setTextSize(24);
		
		TextView prompt = (TextView) findViewById(R.id.prompt);
		prompt.setVisibility(View.GONE);
		
		TextView extend = (TextView) findViewById(R.id.btnextend);
		// The extend button is drawn with its disabled icon and made non-clickable; onClick has no
		// case for it.
		Drawable drawable = getResources().getDrawable(R.drawable.callout_btn_dial_extend_up_disable);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
		extend.setCompoundDrawables(null, drawable, null, null);
		extend.setClickable(false);
		
		
		TextView tvbtnmute = (TextView) findViewById(R.id.btnmute);
		tvbtnmute.setOnClickListener(this);
		tvbtnmute.setOnTouchListener(this);
		
		TextView tvbtnvoice = (TextView) findViewById(R.id.btnvoice);
		tvbtnvoice.setOnClickListener(this);
		tvbtnvoice.setOnTouchListener(this);
		
		TextView tvbtnfinish = (TextView) findViewById(R.id.btnfinish);
		tvbtnfinish.setClickable(true);
		tvbtnfinish.setOnClickListener(this);
		tvbtnfinish.setOnTouchListener(this);
		
		Button btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(this);
		btn1.setOnTouchListener(this);
		
		Button btn2 = (Button) findViewById(R.id.btn2);
		btn2.setOnClickListener(this);
		btn2.setOnTouchListener(this);
		
		Button btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(this);
		btn3.setOnTouchListener(this);
		
		Button btn4 = (Button) findViewById(R.id.btn4);
		btn4.setOnClickListener(this);
		btn4.setOnTouchListener(this);
		
		Button btn5 = (Button) findViewById(R.id.btn5);
		btn5.setOnClickListener(this);
		btn5.setOnTouchListener(this);
		
		Button btn6 = (Button) findViewById(R.id.btn6);
		btn6.setOnClickListener(this);
		btn6.setOnTouchListener(this);
		
		Button btn7 = (Button) findViewById(R.id.btn7);
		btn7.setOnClickListener(this);
		btn7.setOnTouchListener(this);
		
		Button btn8 = (Button) findViewById(R.id.btn8);
		btn8.setOnClickListener(this);
		btn8.setOnTouchListener(this);
		
		Button btn9 = (Button) findViewById(R.id.btn9);
		btn9.setOnClickListener(this);
		btn9.setOnTouchListener(this);
		
		Button btnxing = (Button) findViewById(R.id.btnxing);
		btnxing.setOnClickListener(this);
		btnxing.setOnTouchListener(this);
		
		Button btn0 = (Button) findViewById(R.id.btn0);
		btn0.setOnClickListener(this);
		btn0.setOnTouchListener(this);
		
		Button btnjing = (Button) findViewById(R.id.btnjing);
		btnjing.setOnClickListener(this);
		btnjing.setOnTouchListener(this);
		
		final TextView stateprompt = (TextView) findViewById(R.id.stateprompt);
		lockOverlay = (ScreenLocker)findViewById(R.id.lockerOverlay);
		lockOverlay.setVisibility(View.GONE);
		lockOverlay.setActivity(this);
		uiHandler = new Handler()
		{
			// Runs on the thread that created the handler, which is the UI thread here. Timer and
			// callback threads therefore post to it instead of touching views directly.
			public synchronized void handleMessage(Message msg)
			{

				switch (msg.what)
				{
			
					case CANCELCALL:
					cancelCall();
					break;
					case 0: {
						TextView stateprompt = (TextView) findViewById(R.id.stateprompt);
						// Example: with tickcount 75 the label shows "01:15".
						int second = tickcount % 60;
						stateprompt.setText(String.format("%02d:%02d", tickcount/60, second));
						tickcount++;
						break;
					}
					case 1:{
						TextView prompt = (TextView) findViewById(R.id.stateprompt);
						prompt.setText(getResources().getString(R.string.free_call_stop));
						break;
					}
					case 2:{
						// Posted by OnDeclined for outgoing calls to record the refusal in the
						// call history.
						sendHistory(jid, "refuse",null,null);
						break;
					}
				
				}
			}

		};
		// An outgoing call shows the calling prompt and dials on the background thread. An
		// incoming call starts the clock at once instead of waiting for OnAccepted.
		if ("out".equals(type)){
			stateprompt.setText(getResources().getString(R.string.freecall)+
					getResources().getString(R.string.calling));
			if (thread != null)
			     thread.start();
		}
		else if ("in".equals(type)){
			// A timer that is already running is left in place rather than replaced.
			if(timer == null){
				timer = new Timer();
				timer.schedule(new TimerTask(){

				@Override
				public void run() {
					Message message = new Message();
					message.what = 0;
					uiHandler.sendMessage(message);
				}
				},0,1000);
			}
			
		}
		
		// Turns the speaker mute and the pjmedia mute off, matching the mute and voice fields,
		// which both start false.
		EmAudioManager.Mute(false);
		pjmediaJNI.getInstance().Mute(false);
		// Built last in onCreate; onResume runs after onCreate, so mProxSensor.start() always
		// finds it non-null.
		mProxSensor = new MyProxSensor();
	}
	
	@Override
    protected void onResume() {
        mProxSensor.start();
        super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		//资源释放
		mProxSensor.stop();

		// Clearing instance makes pending runOnUiThread blocks in stopAudioSession and OnDeclined
		// return without calling goBack a second time.
		instance = null;
		lockOverlay.setActivity(null);
		EmPlatFormFunction.stopCallWaitRing();
		EmAudioSessionManager.getInstance().removeInterface(this);
		super.onDestroy();
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returning false leaves the event unconsumed, so onClick still fires for the same views.
		return false;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId())
		{
		case R.id.btnback:
			goBack();
			break;
		case R.id.btnfinish: {
			cancelCall();//挂断电话
			break;
		}
		case R.id.btnmute: {
			// Mute changes both the platform microphone mute and the pjmedia stream mute, and the
			// button icon shows the new state.
			mute = !mute;
			if(mute == false){
				TextView tvmute = (TextView) findViewById(R.id.btnmute);
				Drawable drawable = getResources().getDrawable(R.drawable.btn_mute_selector);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
				tvmute.setCompoundDrawables(null, drawable, null, null);
			}
			else{
				TextView tvmute = (TextView) findViewById(R.id.btnmute);
				Drawable drawable = getResources().getDrawable(R.drawable.btn_mute_selector1);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
				tvmute.setCompoundDrawables(null, drawable, null, null);
			}
			EmAudioManager.MicMute(mute);
			pjmediaJNI.getInstance().Mute(mute);
			break;
		}
		case R.id.btnvoice: {
			
			// Voice only changes EmAudioManager.Mute; the pjmedia stream is left as it is.
			voice = !voice;
			if(voice == false){
				
				
				TextView tvmute = (TextView) findViewById(R.id.btnvoice);
				Drawable drawable = getResources().getDrawable(R.drawable.btn_voice_selector);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
				tvmute.setCompoundDrawables(null, drawable, null, null);
			}
			else{
				TextView tvmute = (TextView) findViewById(R.id.btnvoice);
				Drawable drawable = getResources().getDrawable(R.drawable.btn_voice_selector1);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
				tvmute.setCompoundDrawables(null, drawable, null, null);
			}
			EmAudioManager.Mute(voice);
			
	    
			break;
		}
		case R.id.msgvoice:
			callOut();//拨打端电话
			break;
		case R.id.msgshake:
			// Accepting builds the local SDP answer from the remote offer received in the extras,
			// then sends it with the session id.
			String sdp = pjmediaJNI.getInstance().getLocalSdp(remotesdp);
			try {
				EmNetManager.getInstance().acceptAudioSession(jid,sid,jid, sdp);
			} catch (RemoteException e) {
			}
			break;
		case R.id.mailvoice:
			// Declining sends the refusal first, then stops local media and leaves the screen.
			try {
				EmNetManager.getInstance().declineAudioSession(jid,sid);
			} catch (RemoteException e) {
			}
			pjmediaJNI.getInstance().stopSession();
			goBack();//挂断电话
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:{
				// Back and Home are consumed, so the call can only be left through the buttons or
				// the remote-end callbacks.
				return true;
			}
			default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the static call state and deletes the pjmedia instance, so a new call starts with a
	 * fresh session. It also resets the main screen's ip2IpState to idle before finishing.
	 */
	private void goBack(){
		instance = null;
		type = null;
		sid = null;
		 
		 pjmediaJNI.getInstance();
		 pjmediaJNI.delInstance();
		 
		 if (EmMainActivity.instance != null)
             EmMainActivity.instance.ip2IpState = 0;
		EmAudioSessionManager.getInstance().removeInterface(this);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	/**
	 * Makes a fresh random session id, offers the local SDP, plays the ringback tone and sets
	 * ip2IpState to 1 (dialing). A RemoteException posts message 1, which shows the stopped
	 * prompt.
	 */
	private void callOut(){
		isAccepted = false;
		sid = UUID.randomUUID().toString();
		String sdp = pjmediaJNI.getInstance().getLocalSdp();
		try {
			EmNetManager.getInstance().startAudioSession(jid,sid,jid, sdp);
			EmPlatFormFunction.playCallWaitRing();
			if (EmMainActivity.instance != null)
				 EmMainActivity.instance.ip2IpState = 1;
		} catch (RemoteException e) {
			uiHandler.sendEmptyMessage(1);
		}
	}
	/**
	 * Sends a call record to the peer with strlong as its payload, and builds the local text from
	 * free_call plus a suffix for the state. For any state it does not know, the content is null.
	 * The result goes to the chat screen if one is open and to the main screen as message 296.
	 */
	private void sendHistory(String which,String state,String strop,String strlong){
		String sequenceId = UUID.randomUUID().toString().toLowerCase();
		EmChatManager.getInstance().sendCallMessageToPeer(which, sequenceId, state,strlong);
		Bundle bundle = new Bundle();
		bundle.putString("jid", which.split("/")[0]);
        bundle.putString("seqid", sequenceId);
        String strres = EmAudioActivity.instance.getResources().getString(R.string.free_call);
        if("success".equals(state)){
        	// For "success", strop is the localized duration text, so the local record reads
        	// free_call followed by the duration.
        	strres+=strop;
        }
        else if("cancel".equals(state)){
        	strres+=EmAudioActivity.instance.getResources().getString(R.string.free_call_cancled);
        }
        else if("refuse".equals(state)){
        	strres+=EmAudioActivity.instance.getResources().getString(R.string.free_call_refuse);
        }
        else if("unreachable".equals(state)){
        	strres += EmAudioActivity.instance.getResources().getString(R.string.free_call_unreachable);
        }
        else {
        	strres = null;
        }
        bundle.putString("content", strres);
        bundle.putString("calltype", "call");
		if (EmContactChatActivity.getInstance() != null) {
			EmContactChatActivity.getInstance().addLocalMessage(sequenceId, strres, which, null,
					false, null, 0, 0, "call", null, null);
		}
		bundle.putInt("type", 0);
		
		Message message = new Message();
		message.setData(bundle);
		
		if (EmMainActivity.instance != null){
			message.what = 296;
			((EmMainActivity)EmMainActivity.instance).uiHandler.sendMessage(message);
		}
	}
	/**
	 * Hangs up from this side. For outgoing calls it stops an answered session or cancels a
	 * ringing one, records the history, then stops media and the timer and calls goBack. For
	 * incoming calls it only stops the session.
	 */
	private void cancelCall() {
		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2IpState = 0;
		if ("out".equals(type)){
			if(isAccepted){
				try {
					EmNetManager.getInstance().stopAudioSession(jid,sid);
				} catch (RemoteException e) {

				}
			}
			else{
				try {
					EmNetManager.getInstance().cancelAudioSession(jid,sid);
					EmPlatFormFunction.stopCallWaitRing();
					if (EmMainActivity.instance != null)
						 EmMainActivity.instance.ip2IpState = 0;
				} catch (RemoteException e) {
				}
			}
			
			String str = "";
			String strbf = "";
			int h = 0;
			// A duration of zero means the call was never answered, so the record is "cancel"
			// instead of "success".
			if(tickcount>0){
				// Hours are split off only above 3600. Exactly 3600 becomes m=60, s=0, which gives
				// "60分". Example: 3725 gives h=1, then tickcount is 125, m=2, s=5, and the text is
				// "1小时2分05秒".
				if(tickcount>3600){
					h = tickcount/3600;
					tickcount = tickcount - h*3600;
				}
				int m = tickcount/60;
				
				int s = tickcount%60;
				str = tickcount+"秒";
				strbf = tickcount+EmAudioActivity.instance.getResources().getString(R.string.second);
				// Minutes appear only above 60, so exactly 60 seconds stays as "60秒". Seconds
				// below 10 are padded to two digits.
				if(tickcount > 60){
					str = m+"分"+s+"秒";
					strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute)+s+EmAudioActivity.instance.getResources().getString(R.string.second);
					if(s == 0){
						str = m+"分";
						strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute);
					}
					else if(s<10){
						str = m+"分0"+s+"秒";
						strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute)+"0"+s+EmAudioActivity.instance.getResources().getString(R.string.second);
					}
					
				}
				
				if(h>0){
					str = h+"小时"+str;
					strbf = h+EmAudioActivity.instance.getResources().getString(R.string.hours)+strbf;
				}
				// str (the Chinese text) is sent to the peer, and strbf (the localized text)
				// becomes the local record.
				sendHistory(jid, "success",strbf,str);
			}
			else{
				if ("out".equals(type)){
					sendHistory(jid, "cancel",null,null);
				}
			}
		}
		else {
			try {
				EmNetManager.getInstance().stopAudioSession(jid,sid);
			} catch (RemoteException e) {
			}
		}
		
		pjmediaJNI.getInstance().stopSession();
 
		if(timer != null){
			timer.cancel();
			timer = null;
		}

		goBack();
	}

	/**
	 * Ends the call after the peer or the connection ended it. It stops the timer and ringing, and
	 * records the history for outgoing calls using the same formatting as cancelCall. Media
	 * teardown and goBack are posted to the UI thread because callbacks may come from other
	 * threads.
	 */
	private void stopAudioSession() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		EmPlatFormFunction.stopRing();
		if (("out").equals(type))
		{
			String str = "";
			String strbf = "";
			int h = 0;
			if(tickcount>0){
				if(tickcount>3600){
					h = tickcount/3600;
					tickcount = tickcount - h*3600;
				}
				str = tickcount+"秒";
				strbf = tickcount+EmAudioActivity.instance.getResources().getString(R.string.second);
				if(tickcount > 60){
					int m = tickcount/60;
					
					int s = tickcount%60;
					str = m+"分"+s+"秒";
					strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute)+s+EmAudioActivity.instance.getResources().getString(R.string.second);
					if(s == 0){
						str = m+"分";
						strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute);
					}
					else if(s<10){
						str = m+"分0"+s+"秒";
						strbf = m+EmAudioActivity.instance.getResources().getString(R.string.minute)+"0"+s+EmAudioActivity.instance.getResources().getString(R.string.second);
					}
					
				}
				if(h>0){
					str = h+"小时"+str;
					strbf = h+EmAudioActivity.instance.getResources().getString(R.string.hours)+strbf;
				}
				sendHistory(jid, "success",strbf,str);
			}
			else{
				if ("out".equals(type)){
					sendHistory(jid, "cancel",null,null);
				}
			}
		}
		if(instance != null)
		instance.runOnUiThread(new Runnable() {
		public void run() {
			// The screen may have been left before this runs, so goBack is skipped when instance
			// is already null.
			if (EmAudioActivity.instance == null)
				return;
			pjmediaJNI.getInstance().stopSession();
			EmAudioActivity.instance.goBack();
	    }
	  });
	}
	
	 
	
	static boolean isWIFIConnection(Context context)
	{
		ConnectivityManager mConnectivity;
		mConnectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
     	NetworkInfo info = mConnectivity.getActiveNetworkInfo();
    	// Returns true only when an active network exists and it is Wi-Fi; no network counts as
    	// not Wi-Fi.
    	if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI)){
    		return true;
    	}
    	return false;
	}


    /**
     * Observer set on pjmedia before dialing; it ignores the negotiation result.
     */
    class EmEM2EMObserver extends EM2EMObserver {
        @Override
        public void OnNegotiateComplete(int result) {
        }                  
    }
	@Override
	public void OnInComingCall(String id, String sessionid,String sdp) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putString("jid", id);
		extras.putString("sid", sessionid);
		extras.putString("remotesdp", sdp);
		intent.putExtras(extras);
		intent.setClass(EmMainActivity.currentactivity, EmAudioInComingActivity.class);
		EmMainActivity.currentactivity.startActivity(intent);
		EmMainActivity.currentactivity.overridePendingTransition(R.anim.more_enter_right, R.anim.more_exit_left);
		
	}
	@Override
	public void OnAccepted(String jid, String sid, final String sdp) {
		// The peer answered. The rings stop, the remote SDP is applied on the UI thread, and
		// outgoing calls move to ip2IpState 2 and start the one-second clock.
		isAccepted = true;
		EmPlatFormFunction.stopRing();
		EmPlatFormFunction.stopCallWaitRing();
		instance.runOnUiThread(new Runnable() {
			public void run() {
				pjmediaJNI.getInstance().setRemoteSdp(sdp);
		    }
		  });


		if ("out".equals(type))
		{
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.ip2IpState = 2;
			//计时器
			timer = new Timer();
			timer.schedule(new TimerTask(){

				@Override
				public void run() {
					Message message = new Message();
					message.what = 0;
					uiHandler.sendMessage(message);
				}
			}, 0, 1000);
		}
	}
	@Override
	public void OnDeclined(String jid) {
		// The peer refused. The rings stop, outgoing calls record the refusal through message 2,
		// and the screen closes on the UI thread. The timer is cancelled as well.
		EmPlatFormFunction.stopRing();
		EmPlatFormFunction.stopCallWaitRing();
		if ("out".equals(type)){
			Message msg = new Message();
			msg.what = 2;
			uiHandler.sendMessage(msg);
		}
		instance.runOnUiThread(new Runnable() {
			public void run() {
				if (EmAudioActivity.instance == null)
					return;
				pjmediaJNI.getInstance().stopSession();
				EmAudioActivity.instance.goBack();
		    }
		  });
		if(timer != null){
			timer.cancel();
			timer = null;
		}
	}
	@Override
	public void OnStoped(String session_id) {
		// Comparing session ids keeps a stop meant for another session from ending this call.
		// ip2IpState is reset in either case.
		if (session_id != null && sid != null && session_id.equals(sid))//对方发来的结束包
		{
			stopAudioSession();
		}
		if (EmMainActivity.instance != null)
        	EmMainActivity.instance.ip2IpState = 0;
	}
	@Override
	public void OnError(String errMsg) {
		// Only outgoing calls react to errors, and they call goBack directly on the calling
		// thread. Incoming calls ignore the error.
		if ("out".equals(type))
		{
			if(timer != null){
				timer.cancel();
				timer = null;
			}
			if (EmAudioActivity.instance != null)
				EmAudioActivity.instance.goBack();
			if (EmMainActivity.instance != null)
				EmMainActivity.instance.ip2IpState = 0;
		}
		
	}

	@Override
	public void OnCanceled(String session_id) {
		// The peer cancelled the call before it connected. It is handled like OnStoped: only a
		// matching session id ends the call.
		if (session_id != null && sid != null && session_id.equals(sid))
		{
			stopAudioSession();
		}
		if (EmMainActivity.instance != null)
			EmMainActivity.instance.ip2IpState = 0;
	}

}
