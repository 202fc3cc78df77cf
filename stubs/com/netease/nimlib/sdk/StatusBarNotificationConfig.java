// Stand-in for the IM SDK's status-bar notification config (the maker's product, written from its
// callers).
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {

    public int notificationSmallIconId;
}
