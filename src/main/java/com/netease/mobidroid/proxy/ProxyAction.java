package com.netease.mobidroid.proxy;

import org.json.JSONObject;

/**
 * DebugProxy interface
 */
public interface ProxyAction {

    /**
     * handle a message
     * @param jsonObject the message
     */
    void handleMessage(JSONObject jsonObject);

    /**
     * take a snapShot of current activity
     */
    void takeSnapshot();

    /**
     * take a snapShot of current activity and return it
     * @return return view JSONString
     */
    String toJsonString();

}
