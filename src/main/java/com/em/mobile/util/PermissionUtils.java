/*
 * Checks the storage and camera runtime permissions and requests them when either is missing.
 */
package com.em.mobile.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class PermissionUtils {
    private static String[] PERMISSIONS_CAMERA_AND_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    //授权
    public static boolean isGrantExternalRW(Activity activity, int requestCode) {

        //判断当前androidsdk版本是否不低于23
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and above, write-storage and camera are checked. If either is missing, all
            // three permissions in the array, read-storage included, are requested with
            // requestCode and false is returned. The user's answer arrives later in the activity's
            // onRequestPermissionsResult. Below 23, permissions are granted at install time and
            // true is returned directly.
            int storagePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int cameraPermission = activity.checkSelfPermission(Manifest.permission.CAMERA);
            //判断是否拥有权限，PERMISSION_GRANTED代表有权限，PERMISSION_DENIED代表无权限
            if (storagePermission != PackageManager.PERMISSION_GRANTED || cameraPermission != PackageManager.PERMISSION_GRANTED) {
                //没有权限，就申请权限
                activity.requestPermissions(PERMISSIONS_CAMERA_AND_STORAGE, requestCode);
                Log.d("tag", "未授权");
                return false;
            }
        }
        Log.d("tag", "已授权");
        return true;
    }
}
