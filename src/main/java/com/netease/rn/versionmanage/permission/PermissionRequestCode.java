/*
 * Shared request codes. PermisionHelper sends 1001 to the install-permission screen and every
 * other code to PermissionRequestActivity.
 */
package com.netease.rn.versionmanage.permission;

public class PermissionRequestCode {
    public static int InstallPermissionRequestCode = 1001;
    public static int WriteExternalPermissionRequestCode = 1003;
    public static int WriteExternalAndCameraPermissionRequestCode = 1004;
    public PermissionRequestCode() {
    }
}
