package com.em.mobile.Permission;

/**
 * @Description: 针对6.0以后申请危险权限的封装，权限请求的回调接口
 */

public interface PermissionInterface {
    /**
     * 获取请求权限的请求码
     */
    int getPermissionsRequestCode();

    /**
     * 需要进行检测的权限数组
     */
    String[] getPermissions();


    /**
     * 权限请求成功的回调
     */
    void requestPermissionsSuccess(int requestCode);

    /**
     * 用户拒绝授权的回调
     */
    void requestPermissionsFail(int requestCode);
}
