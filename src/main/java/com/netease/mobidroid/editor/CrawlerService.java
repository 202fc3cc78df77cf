/*
 * Declares a server connection: start, set its URL, disconnect, check its state, and send text,
 * screen names and JSON config.
 */
package com.netease.mobidroid.editor;

import org.json.JSONObject;

public interface CrawlerService {
    void start();

    void setServerUrl(String serverUrl);

    void disconnect();

    boolean isConnected();

    void onWebSocketClosed();

    void sendMessage(String message);

    void sendScreenChange(String screenName);

    void sendSnapshotConfig(JSONObject jsonObject);
}
