/*
 * Tests RNVersionManage's APK install path and the permission helpers behind it. apk() writes a
 * small file to the cache directory; an install call then either resolves and starts an
 * ACTION_VIEW through the file provider, or rejects with -1 when the file is missing or -2 when
 * the checksum differs. When the package manager says installs cannot be requested, installApk
 * still resolves but opens InstallPermissionRequestActivity, whose dialog leads to the
 * unknown-sources settings and installs once the result comes back with the permission granted.
 * request() registers an IPermissionCallBack with PermisionHelper and records each outcome as a
 * string for the assertions.
 */
package com.netease.rn.versionmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.ReactHost;
import com.netease.rn.versionmanage.permission.IPermissionCallBack;
import com.netease.rn.versionmanage.permission.InstallPermissionRequestActivity;
import com.netease.rn.versionmanage.permission.PermisionHelper;
import com.netease.rn.versionmanage.permission.PermissionRequestActivity;
import com.netease.rn.versionmanage.permission.PermissionRequestCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNVersionManageTest {

    /**
     * The checksum the module accepts for the bytes apk() writes, as the first test shows; a
     * different 32-character value is refused with -2.
     */
    private static final String APK_MD5 = "44b7d352026ef7177875a6cb619d638f";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactHost host = ReactHost.current();

    private File apk() throws Exception {
        // Every call rewrites the same file, so each test starts from identical contents.
        File apk = new File(app.getCacheDir(), "app.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("apk".getBytes());
        }
        return apk;
    }

    @Test
    public void installApkWithCheckingMdeStartsTheInstallThroughTheFileProvider() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = apk();
        // A path with a "file:" prefix is accepted as well as a bare path.
        host.call("RNVersionManage", "installApkWithCheckingMde", "file:" + apk.getPath(), APK_MD5);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is exposed through the fileProvider authority as "/root" followed by its
        // absolute path, not as a file URI.
        assertEquals("content://com.netease.huke.fileProvider/root" + apk.getPath(), install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Arrays.asList("promise RNVersionManage.installApkWithCheckingMde resolve null"), host.drain());
    }

    @Test
    public void badInstallsAreRejected() throws Exception {
        String apk = apk().getPath();
        host.call("RNVersionManage", "installApk", "");
        host.call("RNVersionManage", "installApkWithCheckingMde", "", APK_MD5);
        host.call("RNVersionManage", "installApk", apk + ".missing");
        host.call("RNVersionManage", "installApkWithCheckingMde", apk + ".missing", APK_MD5);
        // The lines below follow call order: the empty and missing paths give -1 from both
        // methods, and only an existing file with a wrong checksum reaches -2.
        host.call("RNVersionManage", "installApkWithCheckingMde", apk, "0123456789abcdef0123456789abcdef");
        assertEquals(Arrays.asList(
                "promise RNVersionManage.installApk reject -1 ERROR APK NOT EXIST",
                "promise RNVersionManage.installApkWithCheckingMde reject -1 ERROR APK NOT EXIST",
                "promise RNVersionManage.installApk reject -1 ERROR APK NOT EXIST",
                "promise RNVersionManage.installApkWithCheckingMde reject -1 ERROR APK NOT EXIST",
                "promise RNVersionManage.installApkWithCheckingMde reject -2 ERROR APK INSTALL ERROR"), host.drain());
        // No rejected call starts an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutThePermissionTheDialogAsksForItAndTheInstallFollowsTheGrant() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        host.call("RNVersionManage", "installApk", apk().getPath());
        // The promise resolves even though the install waits on the permission screen.
        assertEquals(Arrays.asList("promise RNVersionManage.installApk resolve null"), host.drain());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallPermissionRequestActivity.class.getName(), ask.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(InstallPermissionRequestActivity.class, ask).setup().get();
        // The confirm button opens the unknown-app-sources settings screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_tv_ensuere).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Permission is granted before the result is delivered, so the module's check on return
        // passes, the install starts and the screen finishes.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theInstallPermissionDialogCancelsAndARefusalInstallsNothing() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        List<String> results = new ArrayList<>();
        // An empty permission list is enough for the install request code.
        request(app, PermissionRequestCode.InstallPermissionRequestCode, new ArrayList<String>(), results);
        Activity screen = Robolectric.buildActivity(InstallPermissionRequestActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_tv_ensuere).performClick();
        // Cancelling from settings while installs are still not allowed reports one rejection.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("rejected"), results);

        request(app, PermissionRequestCode.InstallPermissionRequestCode, new ArrayList<String>(), results);
        Activity cancelled = Robolectric.buildActivity(InstallPermissionRequestActivity.class).setup().get();
        // The cancel button rejects at once without opening settings, then finishes the screen and
        // dismisses its dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dia_tv_cancel).performClick();
        assertEquals(Arrays.asList("rejected", "rejected"), results);
        assertTrue(cancelled.isFinishing());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionRequestReportsGrantedOrOnlyTheRefusedOnes() {
        ArrayList<String> asked = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        Activity current = Robolectric.buildActivity(com.netease.huke.MainActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        // Asked from an activity, the helper starts PermissionRequestActivity, which requests
        // exactly the listed permissions.
        request(current, PermissionRequestCode.WriteExternalAndCameraPermissionRequestCode, asked, results);
        Activity screen = Robolectric.buildActivity(PermissionRequestActivity.class, shadowOf(current).getNextStartedActivity()).setup().get();
        assertArrayEquals(asked.toArray(), shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so the rejection lists only
        // RECORD_AUDIO, while the second round, all zeros, reports granted.
        screen.onRequestPermissionsResult(PermissionRequestCode.WriteExternalAndCameraPermissionRequestCode,
                asked.toArray(new String[0]), new int[]{0, -1});

        request(current, PermissionRequestCode.WriteExternalAndCameraPermissionRequestCode, asked, results);
        Robolectric.buildActivity(PermissionRequestActivity.class, shadowOf(current).getNextStartedActivity()).setup().get()
                .onRequestPermissionsResult(PermissionRequestCode.WriteExternalAndCameraPermissionRequestCode,
                        asked.toArray(new String[0]), new int[]{0, 0});
        assertEquals(Arrays.asList("rejected " + Manifest.permission.RECORD_AUDIO, "granted"), results);
        assertTrue(screen.isFinishing());

        // Asked from the Application context instead, the helper still starts
        // PermissionRequestActivity.
        request(app, PermissionRequestCode.WriteExternalAndCameraPermissionRequestCode, asked, results);
        assertEquals(PermissionRequestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static void request(android.content.Context context, int requestCode, ArrayList<String> permissions, final List<String> results) {
        PermisionHelper.getInstance().requestPermission(context, permissions, requestCode, new IPermissionCallBack() {
            @Override
            public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                results.add("granted");
            }

            @Override
            public void onRequestPermissionsRejected(int requestCode, String[] permissions, int[] grantResults) {
                // Null permissions yield plain "rejected" once the trailing space is trimmed;
                // otherwise the names are joined with commas.
                results.add(("rejected " + (permissions == null ? "" : String.join(",", permissions))).trim());
            }
        });
    }
}
