/*
 * Wraps a Java-WebSocket client so one Listener sees open, text, binary, close and error events,
 * and keeps a heartbeat going while the socket is open. The heartbeat Runnable is posted on the
 * given Handler when the socket opens. It reposts itself each interval while isOpen holds and is
 * removed on close. Build it, call connect, which blocks, then use send, isOpen and close.
 */
package com.netease.mobidroid.socket;

import android.os.Handler;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * The editor's websocket on Java-WebSocket 1.3.0, which reports a close without a status as 1005.
 * Its callbacks come on the socket's thread; while open, the heartbeat message goes out on the
 * given handler every heartbeat interval. A wss address gets the system's TLS.
 */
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

    private final WebSocketClient client;
    private final Handler handler;
    private final Runnable heartbeat;

    public SocketClient(URI uri, final Listener listener, SSLSocketFactory socketFactory,
                        final HeartbeatProvider heartbeatProvider, Handler handler) throws GeneralSecurityException {
        this.handler = handler;
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
                // The first heartbeat waits a full interval, so with a 30000 ms interval it goes
                // out 30 s after the open. The heartbeat field is set by the end of the
                // constructor, before connect can trigger this callback.
                SocketClient.this.handler.postDelayed(SocketClient.this.heartbeat, heartbeatProvider.getHeartbeatInterval());
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies only the bytes between the buffer's position and limit, so the listener
                // gets a standalone array.
                byte[] message = new byte[bytes.remaining()];
                bytes.get(message);
                listener.onBinaryMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Removing the pending heartbeat ends the repost chain, so no heartbeat is sent
                // after the close.
                SocketClient.this.handler.removeCallbacks(SocketClient.this.heartbeat);
                listener.onClose(code, reason);
            }

            @Override
            public void onError(Exception e) {
                listener.onError(e);
            }
        };
        // Only the wss scheme switches to a TLS socket factory built on the default SSLContext.
        if ("wss".equals(uri.getScheme())) {
            client.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(SSLContext.getDefault()));
        }
        heartbeat = new Runnable() {
            @Override
            public void run() {
                // The open check also ends the chain if the connection drops between posts before
                // onClose has removed the callback.
                if (isOpen()) {
                    client.send(heartbeatProvider.getHeartbeatMessage());
                    SocketClient.this.handler.postDelayed(this, heartbeatProvider.getHeartbeatInterval());
                }
            }
        };
    }

    /**
     * Returns once the handshake has finished or failed, so that isOpen tells whether a connection
     * is up.
     */
    public void connect() {
        try {
            client.connectBlocking();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; connect then returns and
            // the socket may not be open.
            Thread.currentThread().interrupt();
        }
    }

    public boolean isOpen() {
        return client.getConnection().isOpen();
    }

    public void send(String message) {
        client.send(message);
    }

    public void close() {
        client.close();
    }
}
