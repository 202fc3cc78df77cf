/*
 * Result receiver kept by PermisionHelper per request code and called once by a request activity.
 * The install flow passes null arrays.
 */
package com.netease.rn.versionmanage.permission;

public interface IPermissionCallBack {
    public void onRequestPermissionsGranted(int requestCode, String permissions[], int[] grantResults);
    public void onRequestPermissionsRejected(int requestCode, String permissions[], int[] grantResults);
}
