// Stand-in for the WeCom open SDK's API (not served): the app's registration, whether WeCom is
// installed, opening it, and sending it a message.
package com.tencent.wework.api;

import com.tencent.wework.api.model.WWBaseMessage;

public interface IWWAPI {

    boolean registerApp(String appId);

    boolean isWWAppInstalled();

    boolean openWWApp();

    boolean sendMessage(WWBaseMessage message);
}
