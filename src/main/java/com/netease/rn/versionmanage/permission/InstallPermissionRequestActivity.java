/*
 * Screen that gets the unknown-sources install permission for AppTools.installApk. It shows an
 * AppDialog that asks the user to allow installs. Confirm opens the system settings page for
 * unknown sources. On return, it re-checks the permission and calls the stored callback, granted
 * or rejected, before finishing. Cancel reports rejection immediately. Each path fetches the
 * callback through getCallBack, which removes it, so it fires at most once.
 */
package com.netease.rn.versionmanage.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.netease.rn.versionmanage.R;
import com.netease.rn.versionmanage.dialog.AppDialog;

/**
 * 特别处理安装
 */
public class InstallPermissionRequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait on every API level except exactly 26.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // requestFeature must run before any content is set on this window. The dialog uses its
        // own window.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final AppDialog dialog = new AppDialog(this, R.style.Transparent);
        dialog.setDialogTitle("请您授权允许安装应用");
        dialog.setDialogEnsuereListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The result returns to onActivityResult under the same request code.
                startActivityForResult(intent, PermissionRequestCode.InstallPermissionRequestCode);
            }
        },getResources().getString(R.string.mis_permission_dialog_ok));
        dialog.setDialogCancelShow(true);
        dialog.setDialogCanceListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This lookup also removes the callback, so a later settings result for this code
                // finds nothing.
                IPermissionCallBack callBack = PermisionHelper.getInstance().getCallBack(PermissionRequestCode.InstallPermissionRequestCode);
                if(callBack != null){
                    callBack.onRequestPermissionsRejected(PermissionRequestCode.InstallPermissionRequestCode,null,null);
                }
                dialog.dismiss();
                finish();
            }
        },getString(R.string.mis_permission_dialog_cancel));
        dialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PermissionRequestCode.InstallPermissionRequestCode){
            Log.d("InstallPermission","requestCode = " + requestCode + " resultCode = " + resultCode);
            IPermissionCallBack callBack = PermisionHelper.getInstance().getCallBack(requestCode);
            if(callBack != null){
                if(isHasInstallPermissionWithO()){
                    callBack.onRequestPermissionsGranted(requestCode,null,null);
                }else{
                    callBack.onRequestPermissionsRejected(requestCode,null,null);
                }
            }
            finish();
        }
    }
    /**
     * Needs API 26. The only route here is AppTools.installApk on API 26 and up.
     */
    private boolean isHasInstallPermissionWithO() {
        return getPackageManager().canRequestPackageInstalls();
    }
}
