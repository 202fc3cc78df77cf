// Stand-in for the WeCom open SDK's message base (not served): the sending app's fields, as WeCom receives them.
package com.tencent.wework.api.model;

import android.os.Bundle;

public class WWBaseMessage {

    public String appPkg;
    public String appName;
    public String appId;
    public String agentId;

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("type", getClass().getSimpleName());
        bundle.putString("appPkg", appPkg);
        bundle.putString("appName", appName);
        bundle.putString("appId", appId);
        bundle.putString("agentId", agentId);
        return bundle;
    }
}
