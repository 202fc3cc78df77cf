package com.netease.mobidroid;

public class DefaultDAClient implements DAClient {
    @Override
    public String post(String url, String body) {
        throw new UnsupportedOperationException("issue 7");
    }
}
