/*
 * Holds process-wide sound players, a vibrator and stored screen dimensions behind static methods.
 * init or reset loads every player from raw resources with a given context, and the play methods
 * then stop, prepare and start a player, ignoring any exception. Vibrate, playMsgVoice and
 * playMailVoice fall back to the EmApplication instance and call reset when their object is null.
 * They also throttle themselves with their own static timestamps. installAPK hands an APK file to
 * the system through a view intent.
 */
package com.em.mobile.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.em.mobile.R;
import com.em.mobile.util.EmApplication;

import java.io.File;

public class EmServiceFunction {
	static Vibrator vibrator;
	static MediaPlayer mediaMsgPlayer;
	static MediaPlayer mediaMailPlayer;
	static MediaPlayer dtmf1;
	static MediaPlayer dtmf2;
	static MediaPlayer dtmf3;
	static MediaPlayer dtmf4;
	static MediaPlayer dtmf5;
	static MediaPlayer dtmf6;
	static MediaPlayer dtmf7;
	static MediaPlayer dtmf8;
	static MediaPlayer dtmf9;
	static MediaPlayer dtmf0;
	static MediaPlayer dtmfstar;
	static MediaPlayer dtmfpound;
	static MediaPlayer ringPlayer;
	/**
	 * Both stay 0 until setWidthPixs and setHeightPixs are called.
	 */
	static int width;
	static int height;
	/**
	 * Zero means "never called", which lets the first call always play or vibrate.
	 */
	static long oldVibratecurrentMillis = 0;
	static long oldVoicecurrentMillis = 0;
	static long oldMailVoicecurrentMillis = 0;
	/**
	 * Kept so that Vibrate and the voice methods can call reset later, once a player or the
	 * vibrator is found to be null.
	 */
	static Context context;

	/**
	 * MediaPlayer.create returns players that are already prepared, and returns null if a resource
	 * cannot be loaded. A null player then makes prepare throw in its play method, and the catch
	 * there absorbs it.
	 */
	public static void init(Context c){
		context = c;
		vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
		mediaMsgPlayer = MediaPlayer.create( context, R.raw.newmsg );
		mediaMailPlayer = MediaPlayer.create( context, R.raw.newmail );
		ringPlayer = MediaPlayer.create( context, R.raw.ring );
		dtmf0 = MediaPlayer.create( context, R.raw.dtmf_0 );
		dtmf1 = MediaPlayer.create( context, R.raw.dtmf_1 );
		dtmf2 = MediaPlayer.create( context, R.raw.dtmf_2 );
		dtmf3 = MediaPlayer.create( context, R.raw.dtmf_3 );
		dtmf4 = MediaPlayer.create( context, R.raw.dtmf_4 );
		dtmf5 = MediaPlayer.create( context, R.raw.dtmf_5 );
		dtmf6 = MediaPlayer.create( context, R.raw.dtmf_6 );
		dtmf7 = MediaPlayer.create( context, R.raw.dtmf_7 );
		dtmf8 = MediaPlayer.create( context, R.raw.dtmf_8 );
		dtmf9 = MediaPlayer.create( context, R.raw.dtmf_9 );
		dtmfstar = MediaPlayer.create( context, R.raw.dtmf_star );
		dtmfpound = MediaPlayer.create( context, R.raw.dtmf_pound );
		
	}
	
	/**
	 * Rebuilds the vibrator and all sixteen players against the given context. It is the same
	 * sequence as init, and the lazy-recovery paths call it.
	 */
	public static void reset( Context c ) {
		context = c;
		vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
		mediaMsgPlayer = MediaPlayer.create( context, R.raw.newmsg );
		mediaMailPlayer = MediaPlayer.create( context, R.raw.newmail );
		ringPlayer = MediaPlayer.create( context, R.raw.ring );
		dtmf0 = MediaPlayer.create( context, R.raw.dtmf_0 );
		dtmf1 = MediaPlayer.create( context, R.raw.dtmf_1 );
		dtmf2 = MediaPlayer.create( context, R.raw.dtmf_2 );
		dtmf3 = MediaPlayer.create( context, R.raw.dtmf_3 );
		dtmf4 = MediaPlayer.create( context, R.raw.dtmf_4 );
		dtmf5 = MediaPlayer.create( context, R.raw.dtmf_5 );
		dtmf6 = MediaPlayer.create( context, R.raw.dtmf_6 );
		dtmf7 = MediaPlayer.create( context, R.raw.dtmf_7 );
		dtmf8 = MediaPlayer.create( context, R.raw.dtmf_8 );
		dtmf9 = MediaPlayer.create( context, R.raw.dtmf_9 );
		dtmfstar = MediaPlayer.create( context, R.raw.dtmf_star );
		dtmfpound = MediaPlayer.create( context, R.raw.dtmf_pound );
	}
	
	public static void setWidthPixs( int widthPixs ){
		width = widthPixs;
	}
	
	public static int getWidthPixs(){
		return width;
	}
	
	public static void setHeightPixs( int heightPixs ){
		height = heightPixs;
	}
	
	public static int getHeightPixs(){
		return height;
	}
	
	// Vibrates at most once per second; calls in between are ignored.
	public static void Vibrate(){
		long currentMillis = System.currentTimeMillis();
		Log.d( "playMailVoice()", String.format( "%d, %d", currentMillis,  oldVibratecurrentMillis - currentMillis ) );
		if( context == null ){
			context = EmApplication.getInstance();
		}
		if( vibrator == null ){
			if( context != null )
				reset( context );
		}

		// The first call vibrates for 500 ms as soon as a vibrator exists, whatever the clock
		// says.
		if( oldVibratecurrentMillis == 0 && vibrator != null ){
			vibrator.vibrate(500); 
		}else{
			// The negated difference is the number of milliseconds since the previous call. Calls
			// at 0, 800 and 1700 ms vibrate only at 0, because the gaps of 800 and 900 never
			// exceed 1000.
			if( -( oldVibratecurrentMillis - currentMillis ) > 1000 ){
				if( vibrator != null ){
					vibrator.vibrate(500);
				}
			}
		}
		// The timestamp is updated even when the vibration was skipped. A steady stream of calls
		// closer than one second apart therefore keeps suppressing vibration.
		oldVibratecurrentMillis = currentMillis;
	}
	
	public static void playMsgVoice(){
		if( context == null ){
			context = EmApplication.getInstance();
		}
		long currentMillis = System.currentTimeMillis();
		if( mediaMsgPlayer == null ){
			if( context != null )
				reset( context );			       
		}
		// Same throttle as Vibrate, using its own timestamp.
		if( oldVoicecurrentMillis == 0 ){
			if( mediaMsgPlayer != null ){
				// A stopped MediaPlayer must be prepared again before start, so stop and then
				// prepare restart the sound from the beginning even if it is still playing.
				mediaMsgPlayer.stop();
			}
	        try{
	        	mediaMsgPlayer.prepare();
	        	mediaMsgPlayer.start();
	        }catch(Exception e){
	        	
	        }
		}else{
			if( -( oldVoicecurrentMillis - currentMillis ) > 1000 ){
				if( mediaMsgPlayer != null ){
					mediaMsgPlayer.stop();
				}
		        try{
		        	mediaMsgPlayer.prepare();
		        	mediaMsgPlayer.start();
		        }catch(Exception e){
		        	
		        }
			}
		}
		oldVoicecurrentMillis = currentMillis;
	}
	
	public static void playMailVoice(){
		if( context == null ){
			context = EmApplication.getInstance();
		}
		long currentMillis = System.currentTimeMillis();
		if( mediaMailPlayer == null ){
			if( context != null )
				reset( context );
		}

		// Throttled separately from the message sound, so a message and a mail sound can both play
		// within the same second.
		if( oldMailVoicecurrentMillis == 0 ){
			if( mediaMailPlayer != null ){
				mediaMailPlayer.stop();
			}
	        try{
	        	mediaMailPlayer.prepare();
	        	mediaMailPlayer.start();
	        }catch(Exception e){
	        	
	        }
		}else{
			if( -( oldMailVoicecurrentMillis - currentMillis ) > 1000 ){
				if( mediaMailPlayer != null ){
					mediaMailPlayer.stop();
				}
		        try{
		        	mediaMailPlayer.prepare();
		        	mediaMailPlayer.start();
		        }catch(Exception e){
		        	
		        }
			}	
		}
		// Updated on every call, skipped or not, as in Vibrate.
		oldMailVoicecurrentMillis = currentMillis;
		
	}
	
	/**
	 * No throttle and no null recovery here. Looping is switched on after start, so the ring
	 * repeats until stopRing is called.
	 */
	public static void playRing(){
		if( ringPlayer != null ){
			ringPlayer.stop();
		}
        try{
        	ringPlayer.prepare();
        	ringPlayer.start();
        	ringPlayer.setLooping( true );
        }catch(Exception e){
        	
        }
	}
	
	/**
	 * Leaves the player stopped, and the next playRing prepares it again.
	 */
	public static void stopRing(){
		if( ringPlayer != null ){
			ringPlayer.stop();
		}
	}
	
	/**
	 * Each DTMF method restarts its own tone from the start. A second press cuts off the tone that
	 * is still sounding rather than overlapping it.
	 */
	public static void play0() {
		if (dtmf0 != null) {
			dtmf0.stop();
		}
		try {
			dtmf0.prepare();
			dtmf0.start();
		} catch (Exception e) {
		
		}
	}
	
	public static void play1() {
		if (dtmf1 != null) {
			dtmf1.stop();
		}
		try {
			dtmf1.prepare();
			dtmf1.start();
		} catch (Exception e) {

		}
	}
	
	public static void play2() {
		if (dtmf2 != null) {
			dtmf2.stop();
		}
		try {
			dtmf2.prepare();
			dtmf2.start();
		} catch (Exception e) {

		}
	}

	public static void play3() {
		if (dtmf3 != null) {
			dtmf3.stop();
		}
		try {
			dtmf3.prepare();
			dtmf3.start();
		} catch (Exception e) {

		}
	}

	public static void play4() {
		if (dtmf4 != null) {
			dtmf4.stop();
		}
		try {
			dtmf4.prepare();
			dtmf4.start();
		} catch (Exception e) {

		}
	}

	public static void play5() {
		if (dtmf5 != null) {
			dtmf5.stop();
		}
		try {
			dtmf5.prepare();
			dtmf5.start();
		} catch (Exception e) {

		}
	}

	public static void play6() {
		if (dtmf6 != null) {
			dtmf6.stop();
		}
		try {
			dtmf6.prepare();
			dtmf6.start();
		} catch (Exception e) {

		}
	}

	public static void play7() {
		if (dtmf7 != null) {
			dtmf7.stop();
		}
		try {
			dtmf7.prepare();
			dtmf7.start();
		} catch (Exception e) {

		}
	}

	public static void play8() {
		if (dtmf8 != null) {
			dtmf8.stop();
		}
		try {
			dtmf8.prepare();
			dtmf8.start();
		} catch (Exception e) {

		}
	}

	public static void play9() {
		if (dtmf9 != null) {
			dtmf9.stop();
		}
		try {
			dtmf9.prepare();
			dtmf9.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Uses the same stop, prepare and start sequence as the digit methods, applied to the
	 * pound-key player.
	 */
	public static void playpound() {
		if (dtmfpound != null) {
			dtmfpound.stop();
		}
		try {
			dtmfpound.prepare();
			dtmfpound.start();
		} catch (Exception e) {

		}
	}

	/**
	 * Uses the same sequence again, applied to the star-key player.
	 */
	public static void playstar() {
		if (dtmfstar != null) {
			dtmfstar.stop();
		}
		try {
			dtmfstar.prepare();
			dtmfstar.start();
		} catch (Exception e) {

		}
	}
	
    /**
     * The file path is wrapped as a file URI with the APK MIME type. No FLAG_ACTIVITY_NEW_TASK is
     * added, so c should be an Activity context for startActivity to succeed.
     */
    public static void installAPK( Context c, String path ){
    	Intent intent = new Intent(Intent.ACTION_VIEW);  
    	intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");  
    	c.startActivity(intent);
    }
}
