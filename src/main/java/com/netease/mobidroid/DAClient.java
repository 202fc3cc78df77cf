package com.netease.mobidroid;

import java.io.IOException;

/**
 * The network client uploads go through: DefaultDAClient, or one the app hands in.
 */
public interface DAClient {
    /**
     * Posts body to url and returns the reply; throws when the server doesn't take it.
     */
    String post(String url, String body) throws IOException;
}
