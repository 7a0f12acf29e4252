/*
 * Central table for the app's dangerous permissions: it maps each of five permission constants to
 * its AppOps operation and a display name, and each request code to the permission group it asks
 * for. hasPermission counts a permission as held only if both the runtime grant and the AppOps
 * mode allow it. getDeniedPermissions filters a group through that test, and the
 * requestPermissions overloads show the system dialog only on API 23 and above.
 */
package com.em.mobile.Permission;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 权限请求工具类
 */

public class PermissionUtil {
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String MICROPHONE = Manifest.permission.RECORD_AUDIO;
    public static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PHONE = Manifest.permission.CALL_PHONE;

    public static final String CAMERA_STRING = "相机";
    public static final String MICROPHONE_STRING = "麦克风";
    public static final String RW_STRING = "读写权限";
    public static final String PHONE_STRING = "电话";


    /**
     * Request codes double as keys for codeToPermission, so a code passed to requestPermissions
     * can later be turned back into its permission group.
     */
    public static final int MICROPHONE_REQUESTCODE = 0x01;
    public static final int CAMERA_REQUESTCODE = 0x02;
    public static final int RW_REQUESTCODE = 0x03;
    public static final int QR_REQUESTCODE = 0x04;
    public static final int PHONE_REQUESTCODE = 0x05;

    public static final String[] PermissionsForQRCode = {CAMERA};
    /**
     * The camera code covers CAMERA and WRITE together, so a camera request also asks for storage
     * write access.
     */
    public static final String[] PermissionsForCamera = {CAMERA, WRITE};
    public static final String[] PermissionsForMicrophone = {MICROPHONE};
    public static final String[] PermissionsForRW = {READ};
    public static final String[] PermissionsForPHONE = {PHONE};


    /**
     * Returns null for any permission other than the five constants above.
     */
    public static String permissionToAppOps(String permission) {
        switch (permission) {
            case CAMERA:
                return AppOpsManager.OPSTR_CAMERA;
            case MICROPHONE:
                return AppOpsManager.OPSTR_RECORD_AUDIO;
            case WRITE:
                return AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE;
            case READ:
                return AppOpsManager.OPSTR_READ_EXTERNAL_STORAGE;
            case PHONE:
                return AppOpsManager.OPSTR_CALL_PHONE;
            default:
                return null;
        }
    }

    /**
     * Returns the static group array itself, or null for a code not listed here.
     */
    public static String[] codeToPermission(int requestCode) {
        switch (requestCode) {
            case MICROPHONE_REQUESTCODE:
                return PermissionsForMicrophone;
            case CAMERA_REQUESTCODE:
                return PermissionsForCamera;
            case RW_REQUESTCODE:
                return PermissionsForRW;
            case QR_REQUESTCODE:
                return PermissionsForQRCode;
            case PHONE_REQUESTCODE:
                return PermissionsForPHONE;
            default:
                return null;
        }
    }

    public static String permissionToName(String permission) {
        switch (permission) {
            case CAMERA:
                return CAMERA_STRING;
            case MICROPHONE:
                return MICROPHONE_STRING;
            case WRITE:
            // Both storage permissions share one display name, so {READ, WRITE} would be shown as
            // "读写权限、读写权限".
            case READ:
                return RW_STRING;
            case PHONE:
                return PHONE_STRING;
            default:
                return "";
        }
    }

    /**
     * Joins display names with "、", so {CAMERA, WRITE} gives "相机、读写权限". The array must hold at
     * least one element, because index 0 is read unconditionally.
     */
    public static String permissionsToNames(String[] permissions) {
        String names = permissionToName(permissions[0]);
        for(int i = 1; i < permissions.length;i++) {
            names = names + "、" + permissionToName(permissions[i]);
        }
        return names;
    }

    // 同时检查运行时权限与 AppOps 状态
    public static boolean hasPermission(Context context, String permission) {
        // Below API 23 permissions are granted at install time, so true is returned without any
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String op = permissionToAppOps(permission);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int checkPermissionResult = ContextCompat.checkSelfPermission(context, permission);
            int checkAppOpsResult = appOpsManager.checkOp(op, Process.myUid(), context.getPackageName());
            // Both checks must pass: a runtime grant whose AppOps mode is anything other than
            // MODE_ALLOWED still counts as not held.
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED ||
                    checkAppOpsResult != AppOpsManager.MODE_ALLOWED) {
                return false;
            }

        }
        return true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Does nothing below API 23, so no result callback follows. Callers that first use
        // getDeniedPermissions get null there and take the success path instead of waiting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }



    /**
     * Single-permission convenience that wraps the string in a one-element array.
     */
    public static void requestPermissions(Activity activity, String permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permissions}, requestCode);
        }
    }


    public static String[] getDeniedPermissions(Context activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedList = new ArrayList<>();
            for (String permission : permissions) {
                if (!hasPermission(activity, permission)) {
                    deniedList.add(permission);
                }
            }
            // An empty result is returned as null rather than an empty array, and the remaining
            // permissions keep their input order.
            if (deniedList.size() > 0) {
                return deniedList.toArray(new String[deniedList.size()]);
            }
        }
        return null;
    }

}
