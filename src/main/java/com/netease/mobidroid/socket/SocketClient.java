package com.netease.mobidroid.socket;

import android.os.Handler;

import java.net.URI;

import javax.net.ssl.SSLSocketFactory;

public class SocketClient {
    public interface Listener {
        void onOpen();

        void onMessage(String message);

        void onBinaryMessage(byte[] message);

        void onClose(int code, String reason);

        void onError(Exception e);
    }

    public interface HeartbeatProvider {
        long getHeartbeatInterval();

        String getHeartbeatMessage();
    }

    public SocketClient(URI uri, Listener listener, SSLSocketFactory socketFactory,
                        HeartbeatProvider heartbeatProvider, Handler handler) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void connect() {
        throw new UnsupportedOperationException("issue 9");
    }

    public boolean isOpen() {
        throw new UnsupportedOperationException("issue 9");
    }

    public void send(String message) {
        throw new UnsupportedOperationException("issue 9");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 9");
    }
}
