// Stand-in for the IM SDK's custom notification (the maker's product, written from its callers).
package com.netease.nimlib.sdk.msg.model;

public class CustomNotification {

    private final String content;

    public CustomNotification(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
