/*
 * Makes one blocking POST per call and reads the whole reply into memory before disconnecting.
 * Because it blocks, Android does not allow it on the main thread, so it must run on a worker
 * thread.
 */
package com.netease.mobidroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body over HttpURLConnection and returns the reply; any status but 2xx fails.
 */
public class DefaultDAClient implements DAClient {
    /**
     * The timeout applies separately to connecting and to each read, so a slow reply can take
     * longer than 10 seconds in total.
     */
    private static final int TIMEOUT_MS = 10000;

    @Override
    public String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division gives the status class. For example, 204 / 100 is 2 and passes,
            // while 304 / 100 is 3 and throws.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            return reply.toString("UTF-8");
        } finally {
            // Runs after a success and after a throw alike, releasing the connection.
            connection.disconnect();
        }
    }
}
