// Stand-in for the WeCom open SDK's factory (not served). WeCom is installed when its package is on the
// package manager; a message reaches it as an ACTION_SEND intent to that package with the message's fields.
package com.tencent.wework.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.wework.api.model.WWBaseMessage;

public class WWAPIFactory {

    private static final String WWAPP_PACKAGE = "com.tencent.wework";

    public static IWWAPI createWWAPI(final Context context) {
        return new IWWAPI() {
            private String appId;

            @Override
            public boolean registerApp(String appId) {
                this.appId = appId;
                return true;
            }

            @Override
            public boolean isWWAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WWAPP_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean openWWApp() {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(WWAPP_PACKAGE);
                if (launch == null) {
                    return false;
                }
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean sendMessage(WWBaseMessage message) {
                context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(WWAPP_PACKAGE)
                        .putExtras(message.toBundle()).putExtra("registeredAppId", appId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        };
    }
}
