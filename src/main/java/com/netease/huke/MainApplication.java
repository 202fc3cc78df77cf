/*
 * Sets up the app's shared services when the process starts. It enables the analytics tracker,
 * builds the React Native host from the package list, and registers the handler that receives
 * mixed push messages.
 */
package com.netease.huke;

import android.app.Application;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.netease.huke.module.HukeNativePackage;
import com.netease.mobidroid.DATracker;
import com.netease.nimlib.sdk.NIMSDK;
import com.netease.rn.CallPackage;
import com.netease.rn.hubble.HubblePackage;
import com.netease.rn.log.LogPackage;
import com.netease.rn.nim.NimLitePackage;
import com.netease.rn.nim.mixpush.HukeMixPushMessageHandler;
import com.netease.rn.share.SharePackage;
import com.netease.rn.versionmanage.RNVersionManagePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

    private ReactHost reactHost;

    @Override
    public void onCreate() {
        super.onCreate();
        DATracker.enable(this);
        // The host takes its native packages from getPackages, so a native module only reaches
        // JavaScript if its package is added to that list.
        reactHost = new ReactHost(this, getPackages());
        NIMSDK.registerMixPushMessageHandler(new HukeMixPushMessageHandler());
    }

    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new HukeNativePackage(),
                new CallPackage(),
                new LogPackage(),
                new RNVersionManagePackage(),
                new NimLitePackage(),
                new SharePackage(),
                new HubblePackage()
        );
    }
}
