/*
 * Process-wide singleton that routes permission requests to a request activity and keeps each
 * caller's callback under its request code until that activity takes it.
 * InstallPermissionRequestCode goes to InstallPermissionRequestActivity. Any other code goes to
 * PermissionRequestActivity with the permission list and code as extras. Only one callback is kept
 * per code, so a new request with a code already in flight replaces the earlier callback.
 */
package com.netease.rn.versionmanage.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PermisionHelper {
    /**
     * Intent extra keys that PermissionRequestActivity reads back in onCreate.
     */
    public final static String REQUEST_PERMISSION="request_permission";
    public final static String REQUEST_CODE="request_code";

    private static PermisionHelper mInstance;
    private Map<Integer, IPermissionCallBack> mCallBackMap = new HashMap<Integer, IPermissionCallBack>();
    public static PermisionHelper getInstance() {
        if (mInstance == null) {
            synchronized (PermisionHelper.class) {
                mInstance = new PermisionHelper();
            }
        }
        return mInstance;
    }
    private PermisionHelper() {
    }
    /**
     * A null context starts nothing and stores no callback.
     */
    public void requestPermission(Context context, ArrayList<String> permission, int requestCode, IPermissionCallBack callback) {
        if(context == null) return;
        if(requestCode == PermissionRequestCode.InstallPermissionRequestCode){
            Intent intent = new Intent(context, InstallPermissionRequestActivity.class);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.putStringArrayListExtra(REQUEST_PERMISSION, permission);
            intent.putExtra(REQUEST_CODE, requestCode);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        // put overwrites any callback already stored for this code.
        mCallBackMap.put(requestCode, callback);
    }
    /**
     * With no extra argument the entry is removed after reading. Passing any boolean, even false,
     * keeps it: getCallBack(1001) removes, getCallBack(1001, false) keeps.
     */
    public IPermissionCallBack getCallBack(int requestCode, boolean... isAutoRemove) {
        IPermissionCallBack value = mCallBackMap.get(requestCode);
        if (isAutoRemove.length == 0) {
            mCallBackMap.remove(requestCode);
        }
        return value;
    }

}
