package com.em.mobile.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageInfoUtil {

	/**
	 * True when the package is installed on the device.
	 */
	public boolean isApplicationAvilible(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
