// Stand-in for the DingTalk share SDK's API (not served): the app's registration, whether DingTalk is
// installed, and sending it a request.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public interface IDDShareApi {

    boolean registerApp(String appId);

    boolean isDDAppInstalled();

    boolean sendReq(SendMessageToDD.Req req);
}
