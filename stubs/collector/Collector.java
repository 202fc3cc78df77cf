// Stand-in for the analytics collector (Constants.RECEIVER_URL): an HTTP server on 127.0.0.1 that
// takes the SDK's uploads, each a JSON body {"records": [...]}, and keeps every record it received.
// start() points the SDK at it through the system property analytics.receiver.
package collector;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Collector {

    private final HttpServer server;
    private final List<JSONObject> records = new ArrayList<>();
    private int uploads;

    private Collector() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/receiver", exchange -> {
            JSONArray received = null;
            try (InputStream in = exchange.getRequestBody()) {
                received = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("records");
            } catch (Exception e) {
                // answered 400 below
            }
            if (received != null) {
                synchronized (this) {
                    uploads++;
                    for (int i = 0; i < received.length(); i++) {
                        records.add(received.optJSONObject(i));
                    }
                    notifyAll();
                }
            }
            exchange.sendResponseHeaders(received == null ? 400 : 200, -1);
            exchange.close();
        });
        server.start();
    }

    public static Collector start() throws IOException {
        Collector collector = new Collector();
        System.setProperty("analytics.receiver",
                "http://127.0.0.1:" + collector.server.getAddress().getPort() + "/receiver");
        return collector;
    }

    public void stop() {
        server.stop(0);
    }

    /** The first record received whose field has the value, waiting up to timeoutMs for it; or null. */
    public synchronized JSONObject find(String field, String value, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = 0; ; ) {
            for (; seen < records.size(); seen++) {
                if (value.equals(records.get(seen).optString(field))) return records.get(seen);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** The records received since the last call, in order. */
    public synchronized List<JSONObject> take() {
        List<JSONObject> taken = new ArrayList<>(records);
        records.clear();
        return taken;
    }

    public synchronized int uploads() {
        return uploads;
    }
}
