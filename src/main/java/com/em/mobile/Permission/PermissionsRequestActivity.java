/*
 * Runs a permission request for another screen. It reads the permissions and request code from its
 * starting Intent and asks for them through PermissionHelper. On success it returns RESULT_OK (-1)
 * with the request code and finishes. On refusal it shows a toast and finishes without setting a
 * result, so the caller sees RESULT_CANCELED.
 */
package com.em.mobile.Permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.em.mobile.R;
import com.em.mobile.common.EmActivity;

/**
 * @Description: 权限请求的Activity
 * 通过 Intent 传入 "PERMISSIONS" 与 "REQUESTCODE"，授权成功时以结果码 -1 返回请求码
 */

public class PermissionsRequestActivity extends EmActivity implements PermissionInterface {

    PermissionHelper permissionHelper;
    public PermissionsRequestActivity() {
        // The helper only stores the references, so it can be built in the constructor before the
        // activity is attached.
        permissionHelper = new PermissionHelper(PermissionsRequestActivity.this, this);
    }
    String[] Permissions;
    int Requestcode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.activity_permission);
        Permissions = intent.getStringArrayExtra("PERMISSIONS");
        // Defaults to 0 when the extra is absent.
        Requestcode = intent.getIntExtra("REQUESTCODE",0);
        permissionHelper.requestActivityPermissions(Permissions, Requestcode);
    }

    /**
     * Neither of these two methods is read by PermissionHelper.
     */
    @Override
    public int getPermissionsRequestCode() {
        return 0;
    }

    @Override
    public String[] getPermissions() {
        return new String[0];
    }

    @Override
    public void requestPermissionsSuccess(int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("REQUESTCODE",requestCode);
        setResult(-1,intent);
        finish();
    }

    @Override
    public void requestPermissionsFail(int requestCode) {
        // The toast is shown before finish and stays on screen after the activity closes.
        permissionHelper.onPermissionsFail(this,requestCode,"Tabhost");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result so the helper can call back requestPermissionsSuccess or
        // requestPermissionsFail. The helper's return value is ignored.
        permissionHelper.requestPermissionsResult(this,requestCode,permissions,grantResults);
    }
}
