/*
 * Runs the screen for a single phone call, placing an outgoing call or auto-answering an incoming
 * one through the shared EM2PhoneSubject, and turns that call's lifecycle into screen updates and
 * a call-history entry. onCreate registers this activity as the phone observer, then either logs
 * in (for "out") or accepts at once. The observer callbacks (OnLogin, OnAccept, OnReject,
 * OnHangUp, OnCallFailed) may arrive off the main thread, so they post the what codes below to
 * uiHandler, which changes views and finishes the activity. A proximity sensor shows a
 * touch-blocking overlay near the ear, and a dim wake lock keeps the screen on until the call
 * ends.
 */
package com.em.mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.EM2PhoneObserver;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EM2PhoneSubject;
import com.em.mobile.util.EmChatContent;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.widget.ScreenLocker;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the call observer, the class is the listener for every button, the proximity sensor and
 * vCard results, so each of these routes back into the same fields.
 */
public class EmCallOutActivity extends EmActivity implements SensorEventListener,
EM2PhoneObserver, View.OnClickListener, View.OnTouchListener, EmVCardImpInterface {
    
    
    /**
     * Message codes for uiHandler; 0 (one-second tick) and 1 (call-stopped text) are the other two
     * codes its switch handles.
     */
    public static final int ONLOGIN =             0x170;
    public static final int ONLOGINCALL =         0x171;
    public static final int ONREJECT =            0x168;
    public static final int ONHANGUP =            0x167;
    public static final int ONCALLFAILED =        0x169;
    /**
     * Posting HANGUP has the same effect as pressing the finish button: hang up, then run the
     * delayed cleanup runnable.
     */
    public static final int HANGUP =              0x172;
    
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no call screen is alive.
     */
    private static EmCallOutActivity instance = null;
    public static EmCallOutActivity getInstance() {
        return instance;
    }
    
    
    /**
     * Set only by the delayed cleanup runnable; once true, OnReject, OnHangUp and OnCallFailed
     * return early so the call is not recorded a second time.
     */
    boolean hasexit = false;
    /**
     * Toggle states for the mute and speaker-voice buttons; each click flips the flag, swaps the
     * icon and passes the new value to Mute.
     */
    boolean mute = false;
    boolean extend=false;
    boolean voice=false;
    Timer timer;
    /**
     * Seconds of talk time; the UI handler reads and increments it on every tick message, the only
     * place it changes.
     */
    int tickcount=0; 
    /**
     * Created in onCreate; the callbacks and the timer check it for null because they may fire
     * before it exists.
     */
    public  Handler uiHandler;
    private ScreenLocker lockOverlay;
    String avatar;
    /**
     * Text shown in the prompt view: starts as the cleaned dialed number and grows by one
     * character for each keypad press during the call.
     */
    String dialno;
    /**
     * Reads the call parameters, starts the call, resolves a display name and avatar, wires all
     * buttons, and builds the handler before the sensor and wake lock are started. The handler
     * must exist before any OnLogin callback posts to it; if it does not, those posts are skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callout_new);   
        MobclickAgent.onEvent(this, "call_out");
        instance = this;
        
        Bundle extras = getIntent().getExtras();
        String name=null;
        String jid =null;
        if (extras != null) {
           // Strips surrounding blanks, inner spaces and dashes so lookups in the contact maps
           // match, e.g. "12-34 56" becomes "123456".
           no = extras.getString("no").trim();
      	   no = no.replace(" ", "");
     	   no = no.replace("-", "");
     	   dialno = no;
           name  = extras.getString("name");
           jid = extras.getString("userJid");
           // "out" selects dialing; any other value is treated as an incoming call in both this
           // method and the call record's type field.
           type=extras.getString("type");
        }
        
        // Registering before Login or Accept ensures the first callback already reaches this
        // activity.
        EM2PhoneSubject.getInstance(this).setObserver(this);
        
        // Starts with the earpiece instead of the speaker; the audio service comes from the main
        // activity's context.
        AudioManager audioManager =(AudioManager) EmMainActivity.instance.getSystemService(Context.AUDIO_SERVICE);  
        audioManager.setSpeakerphoneOn(false); 
        
        if(type.equals("out")){
	        // Login is asynchronous; the actual Call(no) happens only after OnLogin reports code 0
	        // and posts ONLOGINCALL.
	        try {
				EM2PhoneSubject.getInstance(this).Login(EmNetManager.getInstance().getAuthid(), EmNetManager.getInstance().getPwd95040());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	        
	        TextView prompt = (TextView)findViewById(R.id.prompt);
	        if (no != null)
	     	   prompt.setText(no);
	        TextView statePrompt = (TextView)findViewById(R.id.stateprompt);
	        statePrompt.setText(getResources().getString(R.string.yun_live)+getResources().getString(R.string.calling));
        }else{
        	// For incoming calls there is no login step here; OnAccept then starts the talk timer.
        	EM2PhoneSubject.getInstance(null).Accept();//auto answer the call
        	
        }
        
        // Name lookup order: the passed user JID, else a JID mapped from the number; a JID gives
        // the roster name and avatar. Otherwise the phone contact list is scanned, and a number
        // found nowhere is shown as the name if no name was passed.
        String avar = jid;
        if (avar == null){
        	avar = (String)EmMainActivity.mapMobileNumber.get(no);
        }
        
        if ( avar!= null){
      	   PersonInfo ps = (PersonInfo)EmMainActivity.mapRoster.get(avar);
      	   if ( ps != null)
      		   name = ps.getName();
      	   ImageView imageView=(ImageView)findViewById(R.id.photo);
 			ImageLoaderUtil.getInstance().displayAvatarImage(avar,imageView);
        }
        else{
      	  String n = (String)EmMainActivity.mapMobileContact.get(no);
      	  if ( n != null){
      	  		// itemsunion is shared with other threads, so it is iterated only while holding
      	  		// its monitor; the first item whose "phone" equals the number supplies the name.
      	  		synchronized(EmMainActivity.itemsunion){
      	  			for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
      	  				String phone = (String)item.get("phone");
      	  				if ( phone == null )continue;
      	  				if ( phone != null && phone.equals(no) ){
      	  					name = (String)item.get("name");
      	  					break;
      	  				}
      	  			}
      	  		}
      	  }
      	  else{
      		// Only reached when the number is in neither map; a name passed in the intent wins
      		// over the raw number.
      		if ( name == null )
      			name = no;
      	  }
        } 
        // 显示呼出名称
        TextView nameTextView = (TextView)findViewById(R.id.name);       
        nameTextView.setText(name);
        
        // Each control gets both listeners; onTouch returns false, so the click handler still
        // runs.
        TextView btextend = (TextView)findViewById(R.id.btnextend);
        btextend.setOnClickListener(this);
        btextend.setOnTouchListener(this);
        TextView btmute=(TextView)findViewById(R.id.btnmute);
        btmute.setOnClickListener(this);
        btmute.setOnTouchListener(this);
        TextView btnvoice = (TextView)findViewById(R.id.btnvoice);
        btnvoice.setOnClickListener(this);
        btnvoice.setOnTouchListener(this);
        TextView btnfinish = (TextView)findViewById(R.id.btnfinish);
        btnfinish.setOnClickListener(this);
        btnfinish.setOnTouchListener(this);
        TextView btnkeyboard = (TextView)findViewById(R.id.btnclosekeyboard);
        btnkeyboard.setOnClickListener(this);
        btnkeyboard.setOnTouchListener(this);
        
        // The twelve keypad buttons all go to onClick, which sends the matching DTMF tone.
        Button btn=(Button)findViewById(R.id.btn1);
        btn.setOnClickListener(this); 
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn2);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn3);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn4);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn5);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn6);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn7);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn8);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn9);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btnxing);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btn0);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        btn=(Button)findViewById(R.id.btnjing);
        btn.setOnClickListener(this);
        btn.setOnTouchListener(this);
        
        // 锁屏
        lockOverlay = (ScreenLocker)findViewById(R.id.lockerOverlay);
        // The overlay needs the activity to block input while the phone is held to the ear.
        lockOverlay.setActivity(this);
                
        // Runs on the main thread and is the single place where call-state messages change views
        // or finish the activity.
        uiHandler = new Handler(){
    		@Override
    		public synchronized void handleMessage(Message msg) {
    			switch(msg.what){
	   			case 0: {
	   			    // Formats the tick count as two fields, e.g. tickcount 125 gives 125/60 = 2
	   			    // and 125%60 = 5, shown "02:05"; the count advances after it is shown, so the
	   			    // first tick shows "00:00".
	   			    int h = tickcount/60;
	   			    int s = tickcount%60;
	   			    
	   				TextView tv = (TextView)findViewById(R.id.stateprompt);
	   				tv.setText(String.format("%02d:%02d", h, s) );
	   				tickcount++;
	   			} break;
    			// The three end-of-call codes hand the phone observer back to the main activity,
    			// mark the phone state idle (0), and close this screen.
    			case ONREJECT:{
    				EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);
    				if ( EmMainActivity.instance != null )
    					EmMainActivity.instance.ip2PhoneState = 0;
    				finish();
    			} break;
    			case ONCALLFAILED:{
    				EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);
    				if ( EmMainActivity.instance != null )
    					EmMainActivity.instance.ip2PhoneState = 0;
    				finish();
    			}break;
    			case ONHANGUP:{
    				EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);
    				if ( EmMainActivity.instance != null )
    					EmMainActivity.instance.ip2PhoneState = 0;
    				finish();
    			}break;
    			// Sent after a failed login; the observer is cleared instead of returned to the
    			// main activity.
    			case ONLOGIN:{
    				EM2PhoneSubject.getInstance(null).setObserver(null);
    				finish();
    			}break;
    			// Dials only after a successful login, and marks the main activity's phone state
    			// as 1 while the call is placed.
    			case ONLOGINCALL:{
    				EM2PhoneSubject.getInstance(EmCallOutActivity.this).Call(no);
    				if ( EmMainActivity.instance != null )
    	    			EmMainActivity.instance.ip2PhoneState = 1;
    			}break;
    			// The 2-second delay gives the hang-up time to produce its own callback; that
    			// callback removes this runnable so the record is written once.
    			case HANGUP:{
    				EM2PhoneSubject.getInstance(null).HangUp();
    				uiHandler.postDelayed(runnable, 2000);
    			}break;
	            // Sent by every end path before the finishing message, so the stopped text
	            // replaces the timer just before the screen closes.
	            case 1: {
	                TextView statePrompt = (TextView)findViewById(R.id.stateprompt);
	                statePrompt.setText(getResources().getString(R.string.free_call_stop));
	            } break;
    			}
    		  }   		
    		};
    		
    	    // Proximity events drive the screen locker; the wake lock keeps the screen dimly lit
    	    // through the call.
    	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
    		   mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);  
    		   mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);  
    		   acquireWakeLock();
     }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

     private SensorManager mSensorManager;  
     private Sensor mSensor;
    
    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    
    /**
     * Treats the phone as close to the face when the reading is at least 0, under 5, and under the
     * sensor's maximum range. For example, a sensor reporting 0 near and 5 far with a max range of
     * 5 locks at 0 and unlocks at 5.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
       if ( event.sensor.getType() != Sensor.TYPE_PROXIMITY)
         return;
       boolean close = false;
       float distance  = event.values[0];
       if ( distance>= 0.0 && distance < 5.0F ){
         if ( distance < event.sensor.getMaximumRange() )
           close =true;
       }
       if ( close ){
           lockOverlay.show();
       }
       else{
           lockOverlay.hide();
       }
    }

    /**
     * Handles every button: keypad digits send DTMF, the toggles flip mute or speaker, finish
     * hangs up, and two buttons switch between the keypad and the function panel.
     */
    @Override
    public void onClick(View v) {
   			switch (v.getId()){
   			// Hides the keypad, restores the function panel and hides this button itself.
   			case R.id.btnclosekeyboard:{
   				RelativeLayout rf = (RelativeLayout)findViewById(R.id.layoutfunction);
   				TableLayout tb = (TableLayout)findViewById(R.id.table);
   				tb.setVisibility(View.GONE);
   				rf.setVisibility(View.VISIBLE);
   				TextView tv = (TextView)findViewById(R.id.btnclosekeyboard);
   				tv.setVisibility(View.GONE);
   			} break;
   			// Every digit, star and pound case has the same steps: ensure dialno is non-null, send
   			// the tone through the phone subject with the argument 160, append the character and
   			// refresh the prompt.
   			case R.id.btn0:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('0', 160);
				  // For example, after dialing "123456" and pressing 0, the prompt shows
				  // "1234560".
				  dialno += String.format("%c", '0');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn1:
			{
			  if(dialno == null)
			  {
				  dialno = new String();
			  }
			  EM2PhoneSubject.getInstance(null).SendDTMF('1', 160);
			  dialno += String.format("%c", '1');
			  TextView  prompt = (TextView)findViewById(R.id.prompt);
			  prompt.setText(dialno);
			} break;
			case R.id.btn2:
			{
				if(dialno == null)
				  {
					dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('2', 160);
				  dialno += String.format("%c", '2');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn3:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('3', 160);
				  dialno += String.format("%c", '3');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn4:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('4', 160);
				  dialno += String.format("%c", '4');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn5:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('5', 160);
				  dialno += String.format("%c", '5');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn6:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('6', 160);
				  dialno += String.format("%c", '6');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn7:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('7', 160);
				  dialno += String.format("%c", '7');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn8:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('8', 160);
				  dialno += String.format("%c", '8');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btn9:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('9', 160);
				  dialno += String.format("%c", '9');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btnxing:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('*', 160);
				  dialno += String.format("%c", '*');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
			case R.id.btnjing:
			{
				if(dialno == null)
				  {
					  dialno = new String();
				  }
				  EM2PhoneSubject.getInstance(null).SendDTMF('#', 160);
				  dialno += String.format("%c", '#');
				  TextView  prompt = (TextView)findViewById(R.id.prompt);
				  prompt.setText(dialno);
			} break;
   			// The first Mute argument picks the channel: true pairs with the speaker-voice toggle
   			// here, false with the microphone mute below.
   			case R.id.btnvoice:{
   				voice=!voice;
   				if(!voice){
   					TextView tv=(TextView)findViewById(R.id.btnvoice);
   	   				Drawable d=getResources().getDrawable(R.drawable.btn_voice_selector);
   	   				d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); 
   					tv.setCompoundDrawables(null, d, null, null);
   				}else{
   					TextView tv=(TextView)findViewById(R.id.btnvoice);
   	   				Drawable d=getResources().getDrawable(R.drawable.btn_voice_selector1);
   	   				d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); 
   					tv.setCompoundDrawables(null, d, null, null);
   				}
   				EM2PhoneSubject.getInstance(null).Mute(true,voice );
   				
   			} break;
   			// Does not finish at once; the runnable posted for 2 seconds later logs out, records
   			// the call and closes the screen if no end callback got there first.
   			case R.id.btnfinish:{
   				EM2PhoneSubject.getInstance(null).HangUp();
   				uiHandler.postDelayed(runnable, 2000);
   			} break;
   			case R.id.btnmute:{
   				mute=!mute;
   				if(!mute){
   					TextView tv=(TextView)findViewById(R.id.btnmute);
   	   				Drawable d=getResources().getDrawable(R.drawable.btn_mute_selector);
   	   				d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); 
   					tv.setCompoundDrawables(null, d, null, null);
   				}else{
   					TextView tv=(TextView)findViewById(R.id.btnmute);
   	   				Drawable d=getResources().getDrawable(R.drawable.btn_mute_selector1);
   	   				d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); 
   					tv.setCompoundDrawables(null, d, null, null);
   				}
   				EM2PhoneSubject.getInstance(null).Mute(false, mute);
   			} break;
   			// The extend flag flips each press, but the panel shown is chosen from the table's
   			// current visibility, so the close-keyboard button and this one stay in sync.
   			case R.id.btnextend:{
   				extend=!extend;
   				RelativeLayout rf = (RelativeLayout)findViewById(R.id.layoutfunction);
   				TableLayout tb = (TableLayout)findViewById(R.id.table);
   				if( tb.getVisibility() == View.VISIBLE ){
   					tb.setVisibility(View.GONE);
   					rf.setVisibility(View.VISIBLE);
   				}				
   				else{
   					tb.setVisibility(View.VISIBLE);
   					rf.setVisibility(View.INVISIBLE);
   					TextView tv = (TextView)findViewById(R.id.btnclosekeyboard);
   					tv.setVisibility(View.VISIBLE);
   				}
   			} break;
   			}
   			
   	}
   	
   	
   	/**
   	 * A nonzero code means login failed and the call never starts: the screen records the attempt
   	 * and closes via ONLOGIN. Code 0 makes an outgoing call dial once.
   	 */
   	@Override
   	public void OnLogin(int retcode) {
   			if ( retcode != 0){
   				if ( mSensorManager != null )
       				 mSensorManager.unregisterListener(this);
       			  releaseWakeLock();
       			HashMap<String,Object> hashMap=new HashMap<String,Object>();
   				// Builds the call-history entry for the main activity: "type" is 0 for outgoing
   				// and 2 otherwise. "isMobileContact" is true only when the number was found in the
   				// phone contact map rather than mapped to a roster JID.
   				hashMap.put("isMobileContact", false);
   				hashMap.put("no", no);
       			if(type.equals("out"))
       				hashMap.put("type", 0);
       			else
       				hashMap.put("type", 2);
       			// A number with a roster JID takes the roster name if one exists; a number matched
       			// through the phone contacts takes the name from itemsunion. An unknown number
       			// gets empty "name" and "prompt" strings.
       			String jid = (String)EmMainActivity.mapMobileNumber.get(no);
       			if ( jid != null ){
       				hashMap.put("isMobileContact", false);
       				hashMap.put("jid", jid);
       				PersonInfo pi = (PersonInfo)EmMainActivity.mapRoster.get(jid);
       				if ( pi != null){
         				hashMap.put("name", pi.getName());
       				}
       				hashMap.put("prompt", no);
       			}
       			else if ( (jid = (String)EmMainActivity.mapMobileContact.get(no)) != null){
       				hashMap.put("isMobileContact", true);
       				hashMap.put("jid", jid);
       				synchronized(EmMainActivity.itemsunion){
	   	                for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
   	     	             String phone = (String)item.get("phone");
   	        	         if ( phone == null )continue;
   	            	     if ( phone != null && phone.equals(no) ){
   	            	    	 hashMap.put("name", (String)item.get("name"));
   	            	    	 hashMap.put("prompt", no);
   	                		 break;
   	                	 }
   	           		}
	             	}
       			}
       			else{
       				hashMap.put("isMobileContact", false);
       				hashMap.put("name", "");
   	        		hashMap.put("prompt", "");
       			}
       	  
       			// The timestamp is formatted as text and parsed back into a Date; if parsing
       			// throws, "date" stays null while "showtime" is still set.
       			Calendar calendar = Calendar.getInstance();
       			String ds = calculateDaterecord();
       			SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
       			java.util.Date date=null;
       			if ( ds != null ){
       				try { date = simpleDateformat.parse(ds); } catch (Exception e) { }
       			}
       			hashMap.put("showtime", EmChatContent.getCurrentShowTime(null,calendar,true));
       			hashMap.put("date", date);
       			if ( EmMainActivity.instance != null )
       				EmMainActivity.instance.addCallItem(hashMap);
				// The stopped-text message is queued before the timer is cancelled and before
				// ONLOGIN, so the handler shows it and then finishes.
				if ( uiHandler != null ){
        			Message msg = new Message();
        			msg.what = 1;
        			uiHandler.sendMessage(msg);
				}
        		if ( timer != null ){
        			timer.cancel();
        			timer = null;
        		}
        		
        		if ( uiHandler != null ){
        			Message msg = new Message();
        			msg.what = ONLOGIN;
        			uiHandler.sendMessage(msg);
        		}
				
   			}
   			else{
   				// The entertalk guard makes any repeat OnLogin with code 0 skip dialing, so Call
   				// runs at most once per screen.
   				if ( type.equals("out") && !entertalk){
   	   				if ( uiHandler != null ){
   	   					Message msg = new Message();
   	   					msg.what = ONLOGINCALL;
   	   					uiHandler.sendMessage(msg);
   	   				}
   	   				entertalk = true;
   	    		}
   			}
   	}
   	
   	/**
   	 * False until the first successful login for an outgoing call triggers ONLOGINCALL.
   	 */
   	private boolean entertalk = false;
   	
   	@Override
   	public void OnLoginOut(int retcode) {
   		
   	}
   	
   	/**
   	 * Fires when the call is connected: marks phone state 2 and starts a timer that posts a tick
   	 * message at once and then every 1000 ms.
   	 */
   	@Override
   	public void OnAccept() {
   		if ( EmMainActivity.instance != null )
			EmMainActivity.instance.ip2PhoneState = 2;
   		timer = new Timer();    
   		// TimerTask runs on the Timer's own thread, so it only posts what 0; the handler updates
   		// the view and tickcount on the main thread.
   		timer.schedule(new TimerTask() {     
   		    @Override     
   		    public void run() {    	    	
   		 	    Message msg = new Message();
	    	        msg.what = 0;
   		 	    if ( uiHandler != null )
	    	        uiHandler.sendMessage(msg);
   		    }   		       
   		 }, 0, 1000);      
   		
   	}
   	
   	
   	/**
   	 * The remote side rejected the call: unless the screen is already exiting, it stops the sensor
   	 * and wake lock, records the call and closes through ONREJECT.
   	 */
   	@Override
   	public void OnReject(int reasonCode) {
   		if ( EmMainActivity.instance != null )
			EmMainActivity.instance.ip2PhoneState = 0;
   		// Both guards stop a second record: hasexit covers the delayed cleanup runnable having
   		// run, isFinishing covers any finish already under way.
   		if ( hasexit ) return;
   		if ( isFinishing() )return;
   		
   		// Cancels a pending delayed cleanup from the finish button so this callback alone records
   		// the call.
   		if ( uiHandler != null )
   			uiHandler.removeCallbacks(runnable);
   		
   		 if ( mSensorManager != null )
			  mSensorManager.unregisterListener(this);
		   releaseWakeLock();

   		HashMap<String,Object> hashMap=new HashMap<String,Object>();
		hashMap.put("isMobileContact", false);
		hashMap.put("no", no);
			if(type.equals("out"))
				hashMap.put("type", 0);
			else
				hashMap.put("type", 2);
			String jid = (String)EmMainActivity.mapMobileNumber.get(no);
			if ( jid != null ){
				hashMap.put("isMobileContact", false);
				hashMap.put("jid", jid);
				PersonInfo pi = (PersonInfo)EmMainActivity.mapRoster.get(jid);
				if ( pi != null){
  				hashMap.put("name", pi.getName());
				}
				hashMap.put("prompt", no);
			}
			else if ( (jid = (String)EmMainActivity.mapMobileContact.get(no)) != null){
				hashMap.put("isMobileContact", true);
				hashMap.put("jid", jid);
				synchronized(EmMainActivity.itemsunion){
            	 for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
     	             String phone = (String)item.get("phone");
        	         if ( phone == null )continue;
            	     if ( phone != null && phone.equals(no) ){
            	    	 hashMap.put("name", (String)item.get("name"));
            	    	 hashMap.put("prompt", no);
                		 break;
                	 }
           		}
            	}
			}
			else{
				hashMap.put("isMobileContact", false);
				hashMap.put("name", "");
        		hashMap.put("prompt", "");
			}
	  
			Calendar calendar = Calendar.getInstance();
			String ds = calculateDaterecord();
			SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			java.util.Date date=null;
			if ( ds != null ){
				try { date = simpleDateformat.parse(ds); } catch (Exception e) { }
			}
			hashMap.put("showtime", EmChatContent.getCurrentShowTime(null,calendar,true));
			hashMap.put("date", date);
			if ( EmMainActivity.instance != null )
				EmMainActivity.instance.addCallItem(hashMap);
	   		
   		Message msg = new Message();
        msg.what = 1;
        uiHandler.sendMessage(msg);
	    if ( timer != null ){
	 		 timer.cancel();
			 timer = null;
	    }

	    Message msg1 = new Message();
	    msg1.what = ONREJECT;
   		 if ( uiHandler != null )
   			 uiHandler.sendMessage(msg1);
   			
   	}
   	
   	/**
   	 * Same sequence as OnReject for a normal hang-up, ending with ONHANGUP; every post here is
   	 * null-checked.
   	 */
   	@Override
   	public void OnHangUp() {
   		if ( EmMainActivity.instance != null )
			EmMainActivity.instance.ip2PhoneState = 0;
   		if ( hasexit ) return;
   		if ( isFinishing() )return;

   		if ( uiHandler != null )
   			uiHandler.removeCallbacks(runnable);

   		if ( mSensorManager != null )
   			 mSensorManager.unregisterListener(this);
   		  releaseWakeLock();

   		HashMap<String,Object> hashMap=new HashMap<String,Object>();
		hashMap.put("isMobileContact", false);
		hashMap.put("no", no);
			if(type.equals("out"))
				hashMap.put("type", 0);
			else
				hashMap.put("type", 2);
			String jid = (String)EmMainActivity.mapMobileNumber.get(no);
			if ( jid != null ){
				hashMap.put("isMobileContact", false);
				hashMap.put("jid", jid);
				PersonInfo pi = (PersonInfo)EmMainActivity.mapRoster.get(jid);
				if ( pi != null){
  				hashMap.put("name", pi.getName());
				}
				hashMap.put("prompt", no);
			}
			else if ( (jid = (String)EmMainActivity.mapMobileContact.get(no)) != null){
				hashMap.put("isMobileContact", true);
				hashMap.put("jid", jid);
				synchronized(EmMainActivity.itemsunion){
            	 for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
     	             String phone = (String)item.get("phone");
        	         if ( phone == null )continue;
            	     if ( phone != null && phone.equals(no) ){
            	    	 hashMap.put("name", (String)item.get("name"));
            	    	 hashMap.put("prompt", no);
                		 break;
                	 }
           		}
            	}
			}
			else{
				hashMap.put("isMobileContact", false);
				hashMap.put("name", "");
       		hashMap.put("prompt", "");
			}
	  
			Calendar calendar = Calendar.getInstance();
			String ds = calculateDaterecord();
			SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			java.util.Date date=null;
			if ( ds != null ){
				try { date = simpleDateformat.parse(ds); } catch (Exception e) { }
			}
			hashMap.put("showtime", EmChatContent.getCurrentShowTime(null,calendar,true));
			hashMap.put("date", date);
			if ( EmMainActivity.instance != null )
				EmMainActivity.instance.addCallItem(hashMap);
   		
   		Message msg = new Message();
        msg.what = 1;
        if ( uiHandler != null )
        	uiHandler.sendMessage(msg);
   		
   		if ( timer != null ){
   			timer.cancel();
   			timer = null;
   		}
   		
   	    Message msg1 = new Message();
   	    msg1.what = ONHANGUP;
   		 if ( uiHandler != null )
   			 uiHandler.sendMessage(msg1);
   		
   	}
   	
   	@Override
   	public void OnCall(String arg0) {
   		
   	}
   	
   	@Override
   	public void OnRing() {
   		
   	}
   	/**
   	 * Only resets the shared phone state to 0; the screen stays open and no call entry is written.
   	 */
   	@Override
   	public void OnTimeOut() {
   		if ( EmMainActivity.instance != null )
			EmMainActivity.instance.ip2PhoneState = 0;
   	}
   	/**
   	 * Same cleanup and record as OnHangUp, ending with ONCALLFAILED; reasonCode is not used.
   	 */
   	@Override
   	public void OnCallFailed(int reasonCode) {
   		if ( EmMainActivity.instance != null )
			EmMainActivity.instance.ip2PhoneState = 0;
   		if ( hasexit ) return;
   		if ( isFinishing() )return;
       
   		 if ( uiHandler != null )	
   			uiHandler.removeCallbacks(runnable);
   		  
   		 if ( mSensorManager != null )
   			 mSensorManager.unregisterListener(this);
   		  releaseWakeLock();

   		HashMap<String,Object> hashMap=new HashMap<String,Object>();
   		hashMap.put("isMobileContact", false);
		hashMap.put("no", no);
   		if(type.equals("out"))
   			hashMap.put("type", 0);
   		else
   			hashMap.put("type", 2);
   		String jid = (String)EmMainActivity.mapMobileNumber.get(no);
   		if ( jid != null ){
			hashMap.put("isMobileContact", false);
   			hashMap.put("jid", jid);
   			PersonInfo pi = (PersonInfo)EmMainActivity.mapRoster.get(jid);
   			if ( pi != null){
     				hashMap.put("name", pi.getName());
   			}
   			hashMap.put("prompt", no);
   		}
   		else if ( (jid = (String)EmMainActivity.mapMobileContact.get(no)) != null){
   			hashMap.put("isMobileContact", true);
   			hashMap.put("jid", jid);
   			synchronized(EmMainActivity.itemsunion){
    	        for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
 	             String phone = (String)item.get("phone");
    	         if ( phone == null )continue;
        	     if ( phone != null && phone.equals(no) ){
        	    	 hashMap.put("name", (String)item.get("name"));
        	    	 hashMap.put("prompt", no);
            		 break;
            	 }
       		}
         	}
   		}
   		else{
   			hashMap.put("isMobileContact", false);
   			hashMap.put("name", "");
        		hashMap.put("prompt", "");
   		}
  
   		Calendar calendar = Calendar.getInstance();
   		String ds = calculateDaterecord();
   		SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
   		java.util.Date date=null;
   		if ( ds != null ){
   			try { date = simpleDateformat.parse(ds); } catch (Exception e) { }
   		}
   		hashMap.put("showtime", EmChatContent.getCurrentShowTime(null,calendar,true));
   		hashMap.put("date", date);
   		if ( EmMainActivity.instance != null )
   			EmMainActivity.instance.addCallItem(hashMap);
   		   		
   		Message msg = new Message();
      msg.what = 1;
      if ( uiHandler != null )
      	 uiHandler.sendMessage(msg);
		
   		if ( timer != null ){
   			timer.cancel();
   			timer = null;
   		}
   		 
   	    Message msg1 = new Message();
   	    msg1.what = ONCALLFAILED;
   		 if ( uiHandler != null )
   			 uiHandler.sendMessage(msg1);
   		
   	}
   	String no;
   	String type;
   	
   	/**
   	 * Delayed cleanup posted 2 seconds after a local hang-up. It sets hasexit first so later end
   	 * callbacks bail out. It then logs out, records the call, clears the observer and finishes
   	 * directly without going through the handler.
   	 */
   	Runnable runnable = new Runnable(){

		@Override
		public void run() {
			if ( isFinishing() )return;
			// Must be set before Logout, since logging out may trigger callbacks that would
			// otherwise record the call again.
			hasexit = true;
			EM2PhoneSubject.getInstance(EmCallOutActivity.this).Logout();
			if ( mSensorManager != null )
				mSensorManager.unregisterListener(EmCallOutActivity.this);
    		releaseWakeLock();
    		
    		HashMap<String,Object> hashMap=new HashMap<String,Object>();
    		hashMap.put("isMobileContact", false);
    		hashMap.put("no", no);
    		if(type.equals("out"))
    			hashMap.put("type", 0);
    		else
    			hashMap.put("type", 2);
    		String jid = (String)EmMainActivity.mapMobileNumber.get(no);
    		if ( jid != null ){
    			hashMap.put("isMobileContact", false);
    			hashMap.put("jid", jid);
    			PersonInfo pi = (PersonInfo)EmMainActivity.mapRoster.get(jid);
    			if ( pi != null){
        	    	 hashMap.put("name", pi.getName());
            	}
    			hashMap.put("prompt", no);
    		}
    		else if ( (jid = (String)EmMainActivity.mapMobileContact.get(no)) != null){
    			hashMap.put("isMobileContact", true);
    			hashMap.put("jid", jid);
    			synchronized(EmMainActivity.itemsunion){
		        	 for ( HashMap<String,Object> item : EmMainActivity.itemsunion ){
	    		             String phone = (String)item.get("phone");
		        	         if ( phone == null )continue;
		            	     if ( phone != null && phone.equals(no) ){
		            	    	 hashMap.put("name", (String)item.get("name"));
		            	    	 hashMap.put("prompt", no);
		                		 break;
		                	 }
		           		}
		             	}
    		}
    		else{
    			hashMap.put("isMobileContact", false);
    			hashMap.put("name", "");
            		hashMap.put("prompt", "");
    		}
      
    		Calendar calendar = Calendar.getInstance();
    		String ds = calculateDaterecord();
    		SimpleDateFormat simpleDateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    		java.util.Date date=null;
    		if ( ds != null ){
    			try { date = simpleDateformat.parse(ds); } catch (Exception e) { }
    		}
    		hashMap.put("showtime", EmChatContent.getCurrentShowTime(null,calendar,true));
    		hashMap.put("date", date);
    		if ( EmMainActivity.instance != null )
    			EmMainActivity.instance.addCallItem(hashMap);
    		
    		Message msg = new Message();
            msg.what = 1;
            if ( uiHandler != null )
            	 uiHandler.sendMessage(msg);
            if ( timer != null){
                timer.cancel();
				timer = null;
            }
            // Unlike the handler's end codes, the observer is cleared rather than returned to the
            // main activity; onDestroy later sets it back.
            EM2PhoneSubject.getInstance(null).setObserver(null);
            finish();
		}
    	
    };
    
    /**
     * Creates and acquires at most one lock; the null check keeps a repeat call from acquiring a
     * second one.
     */
    private void acquireWakeLock() { 
    		if (wakeLock == null) { 
    			PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE); 
    			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.getClass().getCanonicalName()); 
    			wakeLock.acquire(); 
    		} 
    } 
    
    /**
     * Clearing the field after release lets acquireWakeLock create a fresh lock later; an unheld
     * lock is left as is.
     */
    private void releaseWakeLock() {
    		if (wakeLock != null && wakeLock.isHeld()) { 
    			wakeLock.release(); 
    			wakeLock = null; 
    		} 
   }
	PowerManager.WakeLock wakeLock;
	
	/**
	 * Swallowing Home and Back keeps the user on the call screen, so ending the call has to go
	 * through the finish button or a call callback.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_HOME) {
			
    		return true;
		} 
		if(keyCode == KeyEvent.KEYCODE_BACK ) { 
   		 return true;
		} 
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Final cleanup for every exit path: stops the sensor, wake lock and timer, returns the
	 * observer to the main activity, logs out and releases the phone subject instance. Clearing
	 * the static instance marks no call screen as active.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( mSensorManager != null )
			mSensorManager.unregisterListener(this);
		releaseWakeLock();
		if ( timer != null ){
			timer.cancel();
			timer = null;
		}
		EM2PhoneSubject.getInstance(null).setObserver(EmMainActivity.instance);
		EM2PhoneSubject.getInstance(null).Logout();
		EM2PhoneSubject.getInstance(null).delInstance();
		EmVCardManager vcardManager = EmVCardManager.getInstance();
		vcardManager.removeInterface(this);
		instance = null;
	}

	/**
	 * Merges a received vCard into the roster entry for its user ID, creating the entry's vCard
	 * holder if it has none, then unregisters this activity from the vCard manager.
	 */
	@Override
	public void handleVCardInfo(EmVCard vcard,String errno) {
		String userJid = vcard.userid;
		String name = vcard.name;
		String email = vcard.email;
		String cn = vcard.unit;
		String desc = vcard.desc;
		String voice = vcard.voice;
		String cell = vcard.cell;
		String title = vcard.title;
		String picver = vcard.pic_ver;
		PersonInfo ps = (PersonInfo)EmMainActivity.mapRoster.get(userJid);
		PersonInfo.EMVCARD vc = ps.getVCard();
		if ( vc == null ){
			vc = new PersonInfo.EMVCARD();
			ps.setVCard(vc);
		}
		// Fields are copied only when errno is non-null; when it is null the holder may still have
		// been created empty above.
		if ( errno != null ){
			vc.name = name;
			vc.email = email;
			vc.unit = cn;
			vc.desc = desc;
			vc.voice = voice;
			vc.cell = cell;
			vc.title = title;
			vc.pic_ver = picver;
		}
		EmVCardManager vcardManager = EmVCardManager.getInstance();
		vcardManager.removeInterface(this);
	}
	
	/**
	 * Builds the current local time as "yyyy-MM-dd HH:mm:ss" by zero-padding each field by hand,
	 * the same pattern the callers parse it back with.
	 */
	private String calculateDaterecord(){
		
		Calendar calendar = Calendar.getInstance();
		String month="";
		// Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to "03"; the other
		// fields are padded the same way without the offset.
		if(calendar.get(Calendar.MONTH)+1<10){
			month="0"+String.format("%d",calendar.get(Calendar.MONTH)+1);
		}else{
			month=String.format("%d", calendar.get(Calendar.MONTH)+1);
		}
		
		String day="";
		if(calendar.get(Calendar.DAY_OF_MONTH)<10){
			day="0"+String.format("%d",calendar.get(Calendar.DAY_OF_MONTH));
		}else{
			day=String.format("%d",calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		String hour;
		if(calendar.get(Calendar.HOUR_OF_DAY)<10){
			hour="0"+String.format("%d",calendar.get(Calendar.HOUR_OF_DAY));
		}else{
			hour=String.format("%d",calendar.get(Calendar.HOUR_OF_DAY));
		}
		
		String minute;
		if(calendar.get(Calendar.MINUTE)<10){
			minute="0"+String.format("%d",calendar.get(Calendar.MINUTE));
		}else{
			minute=String.format("%d",calendar.get(Calendar.MINUTE));
		}
		
		String second;
		if(calendar.get(Calendar.SECOND)<10){
			second="0"+String.format("%d",calendar.get(Calendar.SECOND));
			}else{
				second=String.format("%d",calendar.get(Calendar.SECOND));
			}
		return String.format("%d-%s-%s %s:%s:%s",calendar.get(Calendar.YEAR),month,day,hour,minute,second);
	
		
	}
	
	/**
	 * Returning false leaves the event unconsumed, so each button's onClick still fires.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
}
