// Stand-in for the A/B experiment server (Constants.EXPERIMENT_URL): an HTTP server on 127.0.0.1
// that answers each POST with {"experiments": the list the run gives it} and keeps the requests.
// start() points the SDK at it through the system property analytics.experiments.
package experiments;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ExperimentServer {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile String experiments = "[]";

    private ExperimentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cc/a_exp", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    requests.add(request);
                }
            }
            byte[] reply = ("{\"experiments\":" + experiments + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public static ExperimentServer start() throws IOException {
        ExperimentServer experimentServer = new ExperimentServer();
        System.setProperty("analytics.experiments",
                "http://127.0.0.1:" + experimentServer.server.getAddress().getPort() + "/cc/a_exp");
        return experimentServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** The experiments served from now on: a JSON array. */
    public void serve(String experimentList) {
        experiments = experimentList;
    }

    /** The request bodies received since the last call, in order. */
    public synchronized List<String> take() {
        List<String> taken = new ArrayList<>(requests);
        requests.clear();
        return taken;
    }
}
