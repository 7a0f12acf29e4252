package com.em.mobile.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtil {

	/**
	 * The device maker as the system reports it, for example "HUAWEI" or "Xiaomi".
	 */
	public static String getHardwareIndentifier() {
		return Build.MANUFACTURER;
	}

	/**
	 * The app's version name, or "" when it cannot be read.
	 */
	public static String getAppVersion(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
