/*
 * Locates the native stack library, libpjsipjni.so, either bundled in the app's native library
 * directory or as a copy in the app's private files directory. getStackLibFile chooses between
 * them, and USE_BUNDLE makes it return the bundled path at once. Otherwise the private copy wins
 * only in a non-debuggable app, then the bundled file if it exists, else null. cleanStack deletes
 * the private copy.
 */
package com.em.mobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Field;

public class NativeLibManager {
    private final static String THIS_FILE = "NativeLibMgr";
    public static final String STACK_FILE_NAME = "libpjsipjni.so";

    // When true, only the bundled library is used
    public static boolean USE_BUNDLE = true;

    public static File getDownloadableStackLibFile(Context ctxt) {
        return ctxt.getFileStreamPath(STACK_FILE_NAME);
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public final static PackageInfo getCurrentPackageInfos(Context ctxt) {
        PackageManager pm = ctxt.getPackageManager();
        PackageInfo pinfo = null;
        try {
            pinfo = pm.getPackageInfo(ctxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pinfo;
    }

    /**
     * Reads ApplicationInfo.nativeLibraryDir by reflection. If the field is missing or unreadable,
     * or the file is not there, it returns the app data directory's lib/libpjsipjni.so without
     * checking that this exists.
     */
    private static File getBundledStackLibFile(Context ctxt) {
        PackageInfo pinfo = getCurrentPackageInfos(ctxt);
        if (pinfo != null) {
            ApplicationInfo appInfos = pinfo.applicationInfo;

            // Look up nativeLibraryDir by reflection, it may not exist on every platform version
            try {
                Field f = ApplicationInfo.class.getField("nativeLibraryDir");
                File libLocation = new File((String) f.get(appInfos), STACK_FILE_NAME);
                if (libLocation.exists())
                    return libLocation;

            } catch (Exception e) {
                // Lib Dir is not present, use the fallback below
            }
        }

        // Fallback
        return new File(ctxt.getFilesDir().getParent(), "lib" + File.separator + STACK_FILE_NAME);
    }

    // Returns null if none found
    public static File getStackLibFile(Context ctxt) {
        // With USE_BUNDLE on, the result is never null but may point at a missing file;
        // hasStackLibFile checks exists() on it.
        if (USE_BUNDLE) {
            return getBundledStackLibFile(ctxt);
        }
        // Local file
        File libFile = getDownloadableStackLibFile(ctxt);
        // Debuggable builds skip the private copy and fall through to the bundled library.
        if (libFile.exists() && !isDebuggableApp(ctxt)) {
            return libFile;
        }
        File bundledlib = getBundledStackLibFile(ctxt);
        if (bundledlib.exists()) {
            return bundledlib;
        }
        return null;

    }

    public static boolean hasBundleStack(Context ctxt) {
        File bundledFile = getBundledStackLibFile(ctxt);
        return bundledFile.exists();
    }

    public static boolean hasStackLibFile(Context ctxt) {
        File libFile = getStackLibFile(ctxt);
        if (libFile == null) {
            return false;
        }
        return libFile.exists();
    }

    public static boolean isDebuggableApp(Context ctxt) {
        boolean debug = false;
        try {
            PackageManager pm = ctxt.getPackageManager();
            ApplicationInfo appinfo = pm.getPackageInfo(ctxt.getPackageName(), 0).applicationInfo;
            // FLAG_DEBUGGABLE reflects the manifest's debuggable attribute.
            debug = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        } catch (PackageManager.NameNotFoundException e) {
        }
        return debug;
    }


    public static void cleanStack(Context ctxt) {
        File downloadedLibFile = getDownloadableStackLibFile(ctxt);
        if (downloadedLibFile.exists()) {
            downloadedLibFile.delete();
        }
    }
}
