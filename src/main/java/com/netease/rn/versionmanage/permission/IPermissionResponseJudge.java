/*
 * Decides from raw permission results whether a request counts as granted.
 */
package com.netease.rn.versionmanage.permission;

public interface IPermissionResponseJudge {
    public boolean onRequestPermissionsGranted(int requestCode, String permissions[], int[] grantResults);
}
