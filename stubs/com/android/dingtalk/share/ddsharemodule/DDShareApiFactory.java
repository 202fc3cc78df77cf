// Stand-in for the DingTalk share SDK's factory (not served). DingTalk is installed when its package is on
// the package manager; a request reaches it as an ACTION_SEND intent to that package with the message's fields.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public class DDShareApiFactory {

    private static final String DD_PACKAGE = "com.alibaba.android.rimet";

    public static IDDShareApi createDDShareApi(final Context context, final String appId, boolean checkSignature) {
        return new IDDShareApi() {
            private String registeredAppId;

            @Override
            public boolean registerApp(String appId) {
                registeredAppId = appId;
                return true;
            }

            @Override
            public boolean isDDAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(SendMessageToDD.Req req) {
                DDMediaMessage message = req.mMediaMessage;
                context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(DD_PACKAGE)
                        .putExtra("registeredAppId", registeredAppId)
                        .putExtra("mUrl", message.mMediaObject.mUrl)
                        .putExtra("mTitle", message.mTitle)
                        .putExtra("mContent", message.mContent)
                        .putExtra("mThumbData", message.mThumbData)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        };
    }
}
