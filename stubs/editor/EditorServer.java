// Stand-in for the visual-debug editor's websocket server (Constants.ABTEST_SDK_SOCKET_URL and the
// other ws addresses): a Java-WebSocket server on 127.0.0.1 that keeps what the SDK sends (each
// message, each connection opened and closed) and sends what a run tells it: a message such as
// version, version_change or close, or a close without a status, as when the line drops.
// launch() points the SDK at it through the system property analytics.editor.
package editor;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class EditorServer extends WebSocketServer {

    private final List<String> received = new ArrayList<>();

    private EditorServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    public static EditorServer launch() throws InterruptedException {
        EditorServer server = new EditorServer();
        server.start();
        while (server.getPort() <= 0) {
            Thread.sleep(10);
        }
        System.setProperty("analytics.editor", "ws://127.0.0.1:" + server.getPort() + "/debug/abtest_sdk");
        return server;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        keep("open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        keep("close " + code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        keep(message);
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        keep("error " + e);
    }

    /** Sends the message to every open connection. */
    public void send(String message) {
        for (WebSocket conn : connections()) {
            conn.send(message);
        }
    }

    /** Closes every connection without a status code (1005), as when the line drops. */
    public void drop() {
        for (WebSocket conn : connections()) {
            conn.close(CloseFrame.NOCODE);
        }
    }

    /** Locks the list, not the server: stop() holds the server's lock while the closes it waits for are kept. */
    private void keep(String line) {
        synchronized (received) {
            received.add(line);
        }
    }

    /** What was received since the last call, in order. */
    public List<String> take() {
        synchronized (received) {
            List<String> taken = new ArrayList<>(received);
            received.clear();
            return taken;
        }
    }
}
