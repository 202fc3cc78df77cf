/*
 * Screen with no title that runs one runtime permission request for PermisionHelper. onCreate
 * reads the permission list and request code from the intent and calls requestPermissions at once.
 * onRequestPermissionsResult takes the stored callback out of PermisionHelper and picks a judge
 * for the code, defaulting to defaultJudege. It then reports either the original arrays as
 * granted, or only the denied permissions as rejected, and finishes in both cases.
 */
package com.netease.rn.versionmanage.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequestActivity extends Activity {
    /**
     * Judges by request code. A code with no entry, or a null entry, falls back to defaultJudege.
     */
    private Map<Integer, IPermissionResponseJudge> responseJudgeHashMap = new HashMap<Integer, IPermissionResponseJudge>();
    IPermissionResponseJudge defaultJudege = new IPermissionResponseJudge() {
        @Override
        public boolean onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
            // True only when results are non-empty and every entry is PERMISSION_GRANTED.
            // [GRANTED, DENIED] and an empty array both give false.
            boolean isGranted = false;
            if (grantResults.length <= 0) {
                return isGranted;
            }
            for (int grantResultItem : grantResults) {
                if (grantResultItem == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                } else {
                    isGranted = false;
                    break;
                }
            }
            return isGranted;
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ArrayList<String> permission = getIntent().getStringArrayListExtra(PermisionHelper.REQUEST_PERMISSION);
        // A missing code extra becomes -1.
        int requestCode = getIntent().getIntExtra(PermisionHelper.REQUEST_CODE, -1);
        // The REQUEST_PERMISSION extra must be present. PermisionHelper always sets it for this
        // activity.
        getPersimmion(permission.toArray(new String[permission.size()]),requestCode);
    }
    @Override
    public void onRequestPermissionsResult(int requestCodeTrue, String[] permissions, int[] grantResults) {
        for (int i=0;i<permissions.length;i++) {
            Log.d("PermissionRequest:", "permission = " + permissions[i] + " grantResults = " + grantResults[i] + " requestCode = " + requestCodeTrue);
        }
        super.onRequestPermissionsResult(requestCodeTrue, permissions, grantResults);
        // This call also removes the callback from PermisionHelper. Without a callback, the result
        // is only logged before finishing.
        IPermissionCallBack callback = PermisionHelper.getInstance().getCallBack(requestCodeTrue);
        IPermissionResponseJudge judge = defaultJudege;
        if (callback != null){
            judge = responseJudgeHashMap.containsKey(requestCodeTrue) && responseJudgeHashMap.get(requestCodeTrue) != null ? responseJudgeHashMap.get(requestCodeTrue) : defaultJudege;
            if (judge.onRequestPermissionsGranted(requestCodeTrue, permissions, grantResults)) {
                callback.onRequestPermissionsGranted(requestCodeTrue, permissions, grantResults);
            } else {
                // Rejection reports just the denied permissions, each marked PERMISSION_DENIED.
                permissions = filterAgreedPermission(permissions,grantResults);
                grantResults = new int[permissions.length];
                for (int i=0;i<grantResults.length;i++) {
                    grantResults[i]=PackageManager.PERMISSION_DENIED;
                }
                callback.onRequestPermissionsRejected(requestCodeTrue, permissions, grantResults);
            }
        }
        finish();
    }

    private void getPersimmion(String[] permissions,int requestCode) {
        // Activity.requestPermissions exists from API 23. The result arrives in
        // onRequestPermissionsResult with this code.
        requestPermissions(permissions, requestCode);
    }
    /**
     * Keeps permissions whose result is DENIED, by index. For [CAMERA, STORAGE] with [GRANTED,
     * DENIED], this gives [STORAGE].
     */
    private String[] filterAgreedPermission(String[] permissions,int[] grantResults){
        ArrayList<String> res = new ArrayList<String>();
        for (int i=0;i<grantResults.length;i++) {
            if (grantResults[i]==PackageManager.PERMISSION_DENIED) {
                res.add(permissions[i]);
            }
        }
        return res.toArray(new String[res.size()]);
    }

}
