/*
 * React Native module, exposed to JavaScript as "RNVersionManage", that installs an APK from a
 * path given by the script. Both install methods turn a "file:/" path into a plain path, reject
 * the promise if the file is absent, and then pass the file and the React application context to
 * AppTools.installApk. installApkWithCheckingMde first compares the file's MD5 with the expected
 * value. The promise resolves as soon as the installer or permission flow is started, not when
 * installation finishes. getDiskCacheDir is a separate static helper that picks a cache path.
 */
package com.netease.rn.versionmanage;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.netease.rn.versionmanage.Utils.AppTools;

import java.io.File;

public class RNVersionManageModule extends ReactContextBaseJavaModule {
    /**
     * Rejection codes sent to JavaScript: "-1" for an empty path, an empty digest or a missing
     * file, and "-2" for a digest mismatch.
     */
    private String ERROR_APK_NOT_EXIST = "-1";
    private String ERROR_APK_INSTALL_ERROR = "-2";

    private final ReactApplicationContext reactContext;
    public RNVersionManageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext=reactContext;
    }
    @ReactMethod
    public void installApkWithCheckingMde(String apkPath,String apkMD5,Promise promise){
        if(TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(apkMD5)){
            promise.reject(ERROR_APK_NOT_EXIST,"ERROR APK NOT EXIST");
            return ;
        }
        File file = new File(apkPath.replace("file:/","/"));
        if(!file.exists()){
            promise.reject(ERROR_APK_NOT_EXIST,"ERROR APK NOT EXIST");
            return ;
        }
        if(AppTools.checkMd5(file,apkMD5)){
            AppTools.installApk(getBaseContext(),file);
            // Resolving here only means the install was started. If the user later refuses the
            // install permission, JavaScript is not told.
            promise.resolve(null);
        }else{
            if(promise != null){
                promise.reject(ERROR_APK_INSTALL_ERROR,"ERROR APK INSTALL ERROR");
            }
        }

    }
    @ReactMethod
    public void installApk(String apkPath,Promise promise){
        if(TextUtils.isEmpty(apkPath)){
            promise.reject(ERROR_APK_NOT_EXIST,"ERROR APK NOT EXIST");
            return ;
        }
        File file = new File(apkPath.replace("file:/","/"));
        if(!file.exists()){
            promise.reject(ERROR_APK_NOT_EXIST,"ERROR APK NOT EXIST");
            return ;
        }
        AppTools.installApk(getBaseContext(),file);
        promise.resolve(null);
    }

    /**
     * Returns the ReactApplicationContext from the constructor, which is not an Activity. For that
     * reason the started activities need FLAG_ACTIVITY_NEW_TASK in PermisionHelper and installApp.
     */
    private Context getBaseContext() {
        return reactContext;
    }


    /**
     * Returns a path under the external cache dir if available, otherwise under the internal cache dir.
     * @param context
     * @param uniqueName
     * @return
     */
    public static String getDiskCacheDir(Context context, String uniqueName) {
        // getExternalCacheDir can return null even when storage reports mounted, so both branches
        // fall through to the internal cache. For example, uniqueName "apk" gives
        // "<cacheDir>/apk".
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            File file = context.getExternalCacheDir();
            if(file != null)
                cachePath =file.getPath();
        }
        if(cachePath == null){
            cachePath =context.getCacheDir().getPath();
        }
        return cachePath + File.separator + uniqueName;
    }
    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNVersionManage";
    }
}
