package com.netease.mobidroid;

public class DAConfiguration {
    public DAClient client = new DefaultDAClient();
    public String deviceIdOrAppKey;
    public String channel;
    public boolean autoUploadEnabled = true;
    public boolean sendOnWifiEnabled;
}
