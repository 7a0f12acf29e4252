/*
 * Wraps Android runtime permission requests for either an Activity or a Fragment and reports the
 * outcome through a PermissionInterface. A request first filters out permissions already held. If
 * none remain, the success callback fires at once; otherwise the system dialog is shown. The host
 * must then pass its onRequestPermissionsResult arguments to requestPermissionsResult, which
 * re-checks the grants and calls success or fail. The onPermissionsFail methods build the refusal
 * message from the permissions tied to a request code and either offer a re-request or just show a
 * toast.
 */
package com.em.mobile.Permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.em.mobile.common.EmActivity;

/**
 * @Description: 权限请求的辅助工具类
 */

public class PermissionHelper {

    /**
     * Only one of mActivity and mFragment is set, depending on the constructor, and the other
     * stays null, so call only the request method that matches the constructor used.
     */
    private Activity mActivity;
    private Fragment mFragment;
    private PermissionInterface mPermissionInterface;

    public PermissionHelper(@NonNull Activity activity, @NonNull PermissionInterface permissionInterface) {
        this.mActivity = activity;
        this.mPermissionInterface = permissionInterface;
    }

    public PermissionHelper(@NonNull Fragment fragment, @NonNull PermissionInterface permissionInterface) {
        this.mFragment = fragment;
        this.mPermissionInterface = permissionInterface;
    }

    /**
     * 请求权限，已全部授权时直接回调成功
     * @param permissions
     * @param requestCode
     */
    public void requestActivityPermissions(String[] permissions, int requestCode) {
        // getDeniedPermissions returns null both when every permission is held and below API 23,
        // so either case takes the immediate success branch with no system dialog.
        String[] newPermissions = PermissionUtil.getDeniedPermissions(mActivity, permissions);

        if(newPermissions!= null && newPermissions.length > 0)
            PermissionUtil.requestPermissions(mActivity, newPermissions, requestCode);
        else {
            mPermissionInterface.requestPermissionsSuccess(requestCode);
        }
    }

    public void requestFragmentPermissions(String[] permissions, int requestCode) {
        // This needs the Fragment constructor. The checks use the Fragment's context, while the
        // request itself goes through the Fragment so that its own result callback receives the
        // answer.
        String[] newPermissions = PermissionUtil.getDeniedPermissions(mFragment.getContext(), permissions);

        if(newPermissions!= null && newPermissions.length > 0)
            PermissionUtil.requestPermissions(mFragment, newPermissions, requestCode);
        else {
            mPermissionInterface.requestPermissionsSuccess(requestCode);
        }
    }

    /**
     * Reports failure if any grant result is PERMISSION_DENIED or if hasPermission still fails
     * afterwards. A permission granted at runtime but blocked in AppOps therefore counts as
     * refused. An interrupted request (both arrays empty) counts as refused. The
     * return value is always true; the outcome reaches the caller only through the callbacks.
     */
    public boolean requestPermissionsResult(Context context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        boolean result = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                result = false;
            }
        }

        for (String s : permissions) {
            if (!PermissionUtil.hasPermission(context, s)) {
                result = false;
            }
        }
        if (result) {
            //成功，回调接口中的成功方法
            mPermissionInterface.requestPermissionsSuccess(requestCode);
        } else {
            //失败，回调接口中的失败方法
            mPermissionInterface.requestPermissionsFail(requestCode);
        }
        return true;
    }



    public void onPermissionsFail(final EmActivity activity, final int requestCode) {
        final String[] failPermissions = PermissionUtil.getDeniedPermissions(activity, PermissionUtil.codeToPermission(requestCode));
        // shouldShowRequestPermissionRationale is true for a permission the user refused without
        // choosing not to be asked again. OR-ing it over all refused permissions makes the dialog
        // appear if any one of them can still be requested.
        boolean somePermissionRefused = activity.shouldShowRequestPermissionRationale(failPermissions[0]);
        for(String per :failPermissions) {
            somePermissionRefused |= activity.shouldShowRequestPermissionRationale(per);
        }
        if(somePermissionRefused) {
            new AlertDialog.Builder(activity)
                    .setMessage("示例应用被禁止访问你的"+PermissionUtil.permissionsToNames(failPermissions)+"，将不能正常使用相关的功能。\n如果需要使用，请在“系统设置”或点击授权并允许“" + PermissionUtil.permissionsToNames(failPermissions) + "”权限")
                    .setPositiveButton("授权", new DialogInterface.OnClickListener() {
                        // Re-requests with the same request code, so the answer again arrives
                        // through the host's onRequestPermissionsResult and can lead back to this
                        // method.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //请求系统窗口重新弹起
                            PermissionUtil.requestPermissions(activity, failPermissions, requestCode);
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        } else {
            //点击拒绝授权并且不再提醒或系统中关闭了权限
            activity.showToast("示例应用被禁止访问你的"+PermissionUtil.permissionsToNames(failPermissions)+"，将不能正常使用相关的功能。\n如果需要使用，请在“系统设置”或点击授权并允许“" + PermissionUtil.permissionsToNames(failPermissions) + "”权限");
        }
    }

    /**
     * Unlike the two-argument overload, this never offers a re-request. It only looks up the
     * permissions still refused for requestCode and shows their names in a toast; for example,
     * CAMERA_REQUESTCODE with both permissions refused shows "相机、读写权限".
     */
    public void onPermissionsFail(final EmActivity activity, final int requestCode, String activityName) {
        final String[] failPermissions = PermissionUtil.getDeniedPermissions(activity, PermissionUtil.codeToPermission(requestCode));
        activity.showToast("示例应用被禁止访问你的"+PermissionUtil.permissionsToNames(failPermissions)+"，将不能正常使用相关的功能。\n如果需要使用，请在“系统设置”或点击授权并允许“" + PermissionUtil.permissionsToNames(failPermissions) + "”权限");
    }



}
