package com.netease.mobidroid;

import java.io.IOException;

public interface DAClient {
    String post(String url, String body) throws IOException;
}
