/*
 * Runs app-wide startup and holds shared state for the rest of the app. onCreate turns on
 * StrictMode logging when the debug flag is set, publishes the static context and instance,
 * configures the shared ImageLoader, installs the crash handler except on HUAWEI hardware, and
 * seeds the preferences file from a preset copy. A registry of live activities, guarded by a lock,
 * lets callers add, find by simple class name, remove, or finish them all. The user jid is cached
 * and rebuilt from the chat-history settings table when empty. Online state is read and written
 * through content provider queries.
 */
package com.em.mobile.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.em.mobile.EmMainActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmUserInterface;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EmApplication extends MultiDexApplication{

    /**
     * Log tag taken from the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();
	/**
	 * Registry of live activities; addActivity, getActivity and removeCallback guard it by locking
	 * on this application object.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Stays false here, so the StrictMode block in onCreate runs only when this value is changed.
	 */
	private boolean IS_DEBUG = false;
	/**
	 * Cached jid; getUserId_2 reloads it whenever it is null or empty.
	 */
	String userJid = null;
	/**
	 * Both statics stay null until onCreate runs, so callers reaching them earlier get null.
	 */
	public static Context mContext = null;
    public static EmApplication instance = null;

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
        Log.d(TAG, "Application created ");

		super.onCreate();
		if(IS_DEBUG) {
			// StrictMode first appeared in API level 9, so older platforms skip these policies.
			if (Build.VERSION.SDK_INT >= 9){
				StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectAll()
						.penaltyLog()
						.build());
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
						.detectAll()
						.penaltyLog()
						.build());
			}
		}
	    mContext = getApplicationContext();
	    instance = this;
        initImageLoader();

        // The crash handler is installed only when the hardware identifier does not contain
        // "HUAWEI".
        if (DeviceUtil.getHardwareIndentifier().contains("HUAWEI") == false ){
            CrashHandler.getInstance().init(getApplicationContext());
        }

        checkConfigFile();
	}

    /**
     * Copies the preset preferences file over only when the preset exists and the live file does
     * not, so existing settings are never overwritten. Both paths sit in shared_prefs under the
     * parent of the files directory, which is the app's data directory.
     */
    private void checkConfigFile() {
        String path = getFilesDir().getParent()
                      + "/shared_prefs/PrefenceEmConfig.xml";
        String sorcPath = getFilesDir().getParent()
                        + "/shared_prefs/PrefenceEmConfig.pre.xml";

        File sorFile = new File(sorcPath);
        File file = new File(path);

        if (sorFile.exists() && !file.exists()) {
            copyFile(sorcPath, path);
        }
    }

    @Override
	public void onTerminate() {
		super.onTerminate();
		// Finishes every registered activity after the framework's own termination handling.
		exitAllActivity();		
	}
	
	public static EmApplication getInstance() {
	    return instance;
	}

	/**
	 * Duplicate registrations are ignored by the contains check, and any exception is printed and
	 * swallowed rather than passed to the caller.
	 */
	public void addActivity(Activity activity)
	{
		try
		{
			synchronized(this)
			{
				if(!activityList.contains(activity))
				{
					activityList.add(activity);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Linear search for the first registered activity whose simple class name equals Name. Returns
	 * null when none matches. Name must be non-null because equals is called on it.
	 */
	public Activity getActivity(String Name)
	{
		Activity activity = null;
		
		synchronized(this)
		{
			if(null != activityList && activityList.size() > 0)
			{
				for(Activity item : activityList)
				{
					if(Name.equals(item.getClass().getSimpleName()))
					{
						activity = item;
						break;
					}
				}
			}
		}

		return activity;
	}
	
	public void removeCallback(Activity activity)
	{
		synchronized(this)
		{
	        // Removes the activity if it is registered, then asks the VM for a garbage collection.
	        if(!activityList.isEmpty() && activityList.contains(activity)) 
	        {
	        	activityList.remove(activity);
	        }
		}
		System.gc();
	}
	
	/**
	 * finish all activities
	 */
	public void exitAllActivity()
	{
		synchronized(activityList)
		{
			// Finishes activities from the most recently added to the oldest, then empties the
			// registry so no finished activity stays referenced.
			for (int i = activityList.size()-1; i >= 0; --i) 
			{
			    activityList.get(i).finish();
			}
			
			activityList.clear();
		}
	}

	public void setUserJid(String jid) {
            userJid = jid;
	}

	public String getUserId_2() {
		
		if (TextUtils.isEmpty(userJid)) {
			userJid = EmChatHistoryDbAdapter.getInstance().getUserSettings(
					"name", "");
			if (TextUtils.isEmpty(userJid)) {
				Log.d(TAG, "no loged user ");
				return userJid;
			}else {
				userJid = userJid.replace("@", "#")+ "@chat.example";
				Log.d(TAG, "current loged user : " + userJid);
			}
		}
		return userJid;
	}

	/**
	 * Overwrites the cached jid directly, with the same effect as setUserJid; passing null or ""
	 * makes getUserId_2 reload it.
	 */
	public void resetUserId(String userId) {
		userJid = userId;
	}
	
	public int getOnlineState(){
		Uri Url = Uri.parse("content://com.em.mobile.service.EmGetOnlineStateContentProvider");       
        ContentResolver cr = EmApplication.getInstance().getContentResolver();       
        Cursor c = cr.query(Url, null,null,null,null);  
        // Defaults to the OFFLINE ordinal, which is returned when the provider yields no cursor or
        // no non-empty state.
        int state = IndividualSetting.IndividualState.OFFLINE.ordinal();
        if (c == null) {
        	return state;
        }
        String onlineState = null;
        // Walks every row; when several rows have a state column, the last row's value wins.
        for (c.moveToFirst();!c.isAfterLast();c.moveToNext())
        {
           int index_State = c.getColumnIndex("state");
           if (index_State != -1)
           {
        	   onlineState = c.getString(index_State);
           }
        }
        // A non-empty state must be decimal integer text for parseInt to succeed.
        if (onlineState != null && !onlineState.equals("")) {
        	state = Integer.parseInt(onlineState);
        }
        
        if(c != null)
        {
        	c.close();
        }
		return state;
	}
	
	public void setOnlineState(int state){
		Uri url = Uri.parse("content://com.em.mobile.service.EmSetOnlineStateContentProvider");  
		ContentResolver cr = EmApplication.getInstance().getContentResolver();
		// The state goes in as the only selection argument of a query; the returned cursor carries
		// nothing used here and is only closed.
		Cursor c = cr.query(url, null, null, new String[] {""+state}, null);
		
		if(c != null)
		{
			c.close();
		}
	}

	private void initImageLoader() {
		// Loader threads run two steps below normal priority. LIFO ordering loads the most
		// recently requested images first. The disk cache is capped at 50 MB and 100 files named
		// by MD5, and memory holds images only weakly.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheSize(50 * 1024 * 1024) // 50M
				.discCacheFileCount(100)
				.memoryCache(new WeakMemoryCache())
				.writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Log.e(TAG, "onLowMemory_clearMemoryCache");
        // Only the memory cache is dropped; images on disk stay available for reloading.
        ImageLoader.getInstance().clearMemoryCache();
    }
    
    public void setDefaultInterface(){
    	try {
			// Registers a binder callback with the network manager. Each user-type notification is
			// stored in the settings for that jid, and type 1 also refreshes the roster when the
			// main activity exists.
			EmNetManager.getInstance().setDefaultUserInterface(new EmUserInterface.Stub() {
				
				@Override
				public void HandleUserType(int userType, String jid) throws RemoteException {
					EmChatHistoryDbAdapter.getInstance().updateUserSettings("userType", "" + userType, jid);
					if (userType == 1) {
						if (EmMainActivity.instance != null) {
							EmMainActivity.instance.refreshRoster();
						}
					}
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
		}
    }

    /**
     * Streams the source in 1444-byte chunks into the target, which FileOutputStream truncates or
     * creates, and prints the running byte total after each chunk. A missing source is a no-op,
     * and any exception is printed and swallowed. The nested finally blocks close the output
     * before the input even when a write fails.
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int byteSum = 0;
            int byteRead = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                InputStream inputStream = new FileInputStream(oldPath);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(newPath);
                    try {
                        byte[] buffer = new byte[1444];
                        while ((byteRead = inputStream.read(buffer)) != -1) {
                            byteSum += byteRead;
                            System.out.println(byteSum);
                            fileOutputStream.write(buffer, 0, byteRead);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                } finally {
                    inputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
