package com.netease.huke;

import android.app.Application;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.netease.huke.module.HukeNativePackage;
import com.netease.rn.CallPackage;
import com.netease.rn.log.LogPackage;
import com.netease.rn.versionmanage.RNVersionManagePackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {

    private ReactHost reactHost;

    @Override
    public void onCreate() {
        super.onCreate();
        reactHost = new ReactHost(this, getPackages());
    }

    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new HukeNativePackage(),
                new CallPackage(),
                new LogPackage(),
                new RNVersionManagePackage()
        );
    }
}
