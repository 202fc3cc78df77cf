/*
 * Wraps a SocketClient connection to the editor and turns its events into calls on a single
 * Listener. The constructor builds the client from the two anonymous adapters held in fields and
 * starts connecting at once, so callbacks can arrive as soon as it returns. Incoming text is
 * parsed as JSON and routed by its "type" field; close events report onDisconnected before
 * onClosed. Heartbeat timing and content are read from the Listener each time the client asks for
 * them.
 */
package com.netease.mobidroid.editor;

import android.os.Handler;

import com.netease.mobidroid.common.ByteUtils;
import com.netease.mobidroid.common.LogUtil;
import com.netease.mobidroid.socket.SocketClient;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

/**
 * All editor traffic for one connection goes through the client field; callback is the only
 * consumer of parsed events.
 */
public class EditorConnection {
    private static final String TAG = "DA.EditorConnection";

    private final SocketClient client;
    private final Listener callback;

    /**
     * Carries only the cause's message text, not the cause itself, so the original stack trace is
     * not attached.
     */
    public class ConnectionException extends IOException {
        private static final long serialVersionUID = -1884953175346045636L;

        public ConnectionException(final Throwable cause) {
            super(cause.getMessage());
        }
    }

    public interface Listener {
        void onDisconnected();

        void onVersion(JSONObject config);

        void onVersionChange(JSONObject config);

        void onCloseRequested();

        long getHeartbeatInterval();

        String getHeartbeatMessage();

        void onClosed(int closeCode);

        void onConnected();
    }

    /**
     * A GeneralSecurityException from building the client is rethrown as ConnectionException;
     * otherwise connect() is called before returning.
     */
    public EditorConnection(
            URI url,
            final Listener listener,
            Handler handler
    ) throws ConnectionException {
        callback = listener;
        // The listener and heartbeatProvider field initializers have already run before this body,
        // so both are non-null here.
        try {
            client = new SocketClient(
                    url,
                    this.listener,
                    null,
                    heartbeatProvider,
                    handler
            );
        } catch (GeneralSecurityException e) {
            throw new ConnectionException(e);
        }
        client.connect();
    }

    public boolean isConnected() {
        return client.isOpen();
    }

    /**
     * Any failure from the client is logged and swallowed, so the caller gets no signal that the
     * message was not sent; isConnected() is the only state check offered.
     */
    public void sendMessage(final String message) {
        try {
            client.send(message);
        } catch (final Exception e) {
            LogUtil.e(TAG, "sendMessage;error", e);
        }
    }

    /**
     * Errors while closing are logged rather than thrown, so close() can be called during teardown
     * without a try block.
     */
    public void close() {
        if (null == client) {
            return;
        }
        try {
            client.close();
        } catch (final Exception e) {
            LogUtil.e(TAG, "close;error", e);
        }
    }


    /**
     * Adapter that SocketClient calls back into; every event is forwarded to callback or logged.
     */
    SocketClient.Listener listener = new SocketClient.Listener() {
        @Override
        public void onOpen() {
            LogUtil.d(TAG, "Connected!");
            callback.onConnected();
        }

        // Messages without a "type" field, or that are not valid JSON, throw inside the try and
        // are only logged. Types other than the ones below are ignored.
        @Override
        public void onMessage(final String message) {
            LogUtil.i(TAG, "Received message from editor:\n" + message);
            try {
                final JSONObject msg = new JSONObject(message);
                final String type = msg.getString("type");
                final String messageString = msg.optString("message");
                LogUtil.e("abc", "message: " + message);
                LogUtil.e("abc", "type: " + type);
                LogUtil.e("abc", "msg: " + messageString);

                // Both "CLOSE" and "TOKEN_EXIST" (any letter case) ask the listener to close; for
                // example {"type":"token_exist"} reaches onCloseRequested.
                if (type.equalsIgnoreCase("CLOSE") ||
                        type.equalsIgnoreCase("TOKEN_EXIST")) {
                    callback.onCloseRequested();
                } else if ("version".equalsIgnoreCase(type)) {
                    // getJSONObject throws when "payload" is absent, so a version message without
                    // a payload never reaches the listener.
                    JSONObject payload = msg.getJSONObject("payload");
                    callback.onVersion(payload);
                } else if ("version_change".equalsIgnoreCase(type)) {
                    JSONObject payload = msg.getJSONObject("payload");
                    callback.onVersionChange(payload);
                }
            } catch (final Exception e) {
                LogUtil.e(TAG, "Exception message:" + e);
            }
        }

        @Override
        public void onBinaryMessage(final byte[] message) {
            LogUtil.d(TAG, String.format(
                "Got binary message! %s",
                ByteUtils.format(message)
            ));
        }

        @Override
        public void onClose(final int code, final String reason) {
            LogUtil.d(TAG, String.format(
                "Disconnected! Code: %d Reason: %s",
                code, reason
            ));
            // Listener sees onDisconnected first, then onClosed with the close code.
            callback.onDisconnected();
            callback.onClosed(code);
        }

        @Override
        public void onError(final Exception e) {
            // Errors are only logged here; the listener is told about a lost connection solely
            // through onClose.
            if (null == e || null == e.getMessage()) {
                LogUtil.e(TAG, "Unknown websocket error occurred");
            } else {
                LogUtil.e(TAG, "Websocket Error: " + e.getMessage());
            }
        }
    };
    /**
     * Delegates on every call, so a change in the listener's interval or message takes effect the
     * next time the client reads it.
     */
    SocketClient.HeartbeatProvider heartbeatProvider = new SocketClient.HeartbeatProvider() {
        @Override
        public long getHeartbeatInterval() {
            return callback.getHeartbeatInterval();
        }

        @Override
        public String getHeartbeatMessage() {
            return callback.getHeartbeatMessage();
        }
    };
}
