package com.netease.mobidroid;

/**
 * What enable starts the tracker with: the upload client, a device id (made when empty), the
 * channel, automatic upload and upload on Wi-Fi only.
 */
public class DAConfiguration {
    public DAClient client = new DefaultDAClient();
    public String deviceIdOrAppKey;
    public String channel;
    public boolean autoUploadEnabled = true;
    public boolean sendOnWifiEnabled;
}
