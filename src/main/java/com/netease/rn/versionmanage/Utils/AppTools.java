/*
 * Helpers behind APK installation. checkMd5 hashes the file with EncryptionUtils and compares the
 * result to an expected string. installApk decides whether the install can start now or must wait
 * for the unknown-sources permission. On API 26 and up without that permission, it registers a
 * callback with PermisionHelper, which opens InstallPermissionRequestActivity and calls installApp
 * only when access is granted. installApp builds the ACTION_VIEW intent, using a FileProvider
 * content URI from API 24 and a file URI below it. fileCopy is an unrelated stream copy.
 */
package com.netease.rn.versionmanage.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.netease.rn.versionmanage.permission.IPermissionCallBack;
import com.netease.rn.versionmanage.permission.PermisionHelper;
import com.netease.rn.versionmanage.permission.PermissionRequestCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AppTools {
    /**
     * check whether the file's md5 matches the expected one
     * @param file
     * @param md5
     * @return
     */
    public static boolean checkMd5(File file,String md5){
        // Returns false for a missing file. Otherwise the result depends on
        // EncryptionUtils.getFileMD5, which yields lowercase hex, so the comparison is
        // case-sensitive.
        if(file.exists()){
            String downloadFileMD5 = EncryptionUtils.getFileMD5(file);
            // The pipes around each digest make stray spaces or line breaks in either value
            // visible in the log.
            Log.d("downloadMd5","*************************");
            Log.d("downloadMd5:","|" + downloadFileMD5 + "|");
            Log.d("downloadMd51:","|" + md5 + "|");
            Log.d("downloadMd5","*************************");
            return downloadFileMD5.equals(md5);
        }
        return false;
    }

    /**
     * Returns without waiting. On API 26 and up without permission, installation happens later and
     * only inside the granted callback.
     */
    public static void installApk(final Context mContext, final File file){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(!isHasInstallPermissionWithO(mContext)){
                // For InstallPermissionRequestCode, PermisionHelper ignores this list and opens
                // InstallPermissionRequestActivity, which checks canRequestPackageInstalls itself.
                PermisionHelper.getInstance().requestPermission(mContext, new ArrayList<String>(){{add(Manifest.permission.REQUEST_INSTALL_PACKAGES);}}, PermissionRequestCode.InstallPermissionRequestCode, new IPermissionCallBack() {
                    @Override
                    public void onRequestPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
                        installApp(mContext,file);
                    }

                    @Override
                    public void onRequestPermissionsRejected(int requestCode, String[] permissions, int[] grantResults) {
                    }
                });
            }else{
                installApp(mContext,file);
            }
        }else{
            installApp(mContext,file);
        }
    }

    /**
     * canRequestPackageInstalls exists from API 26. The shown callers reach it only on that level
     * or above. A null context counts as no permission.
     */
    public static boolean isHasInstallPermissionWithO(Context context) {
        if(context == null)
            return false;
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * install apk
     * @param context
     * @param file
     */
    private static void installApp(Context context,File file) {
        // A null context or file silently starts nothing.
        if(context == null || file == null)
            return;
        Intent install = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = null;
            //判断是否是AndroidN以及更高的版本
            fileUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileProvider", file);
            install.setDataAndType(fileUri, "application/vnd.android.package-archive");
            // setFlags replaces any existing flags, so the read grant is added afterwards. The
            // grant lets the installer open the content URI.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // Below API 24, a raw file URI is passed straight to the installer.
            Uri  fileUri = Uri.fromFile(file);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setDataAndType(fileUri, "application/vnd.android.package-archive");
        }
        // The context is usually an application context, so FLAG_ACTIVITY_NEW_TASK, set in both
        // branches, is required for this call.
        context.startActivity(install);
    }

    /** 复制文件
     * @param fileFrom 源文件
     * @param filePath 将要复制到的路径
     * @return 复制后的文件
     */
    public static File fileCopy(File fileFrom, String filePath) {
        // Returns null for an empty target path, a null or missing source, or any IOException.
        // Missing parent directories are created, and an existing target is overwritten.
        if (TextUtils.isEmpty(filePath))
            return null;
        if (fileFrom == null || !fileFrom.exists())
            return null;
        try {
            File to = new File(filePath);
            File toParent = to.getParentFile();
            if (toParent != null && !toParent.exists()){
                toParent.mkdirs();
            }
            FileInputStream fosfrom = new FileInputStream(fileFrom);
            byte bt[] = new byte[1024];
            FileOutputStream fosto = new FileOutputStream(to);
            int c;
            // read returns -1 at end of file. Only the c bytes actually read are written, so the
            // last partial 1024-byte chunk is not padded.
            while ((c = fosfrom.read(bt)) != -1) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            return to;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
