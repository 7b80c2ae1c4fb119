// Stand-in for the station's backend (not the real server): a small HTTP server on 127.0.0.1 that serves
// the station's config, weather feed, forecast RSS, alert page, pages and images from the plain files in
// stubs/backend/www. "{host}" in a text file becomes this server's host:port, so that the config's
// addresses point back at it.
package stationbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StationBackend {
    private final HttpServer server;
    private final File root;
    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    public StationBackend(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://" + host() + path;
    }

    /** Serves body at path in place of its file, or nothing (404) for a null body, until reset. */
    public void serve(String path, String body) {
        bodies.put(path, body == null ? "\0" : body);
    }

    public void reset() {
        bodies.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The file of a request: the weather feed per zip, index.xml for a folder, else the path itself. */
    private File fileFor(String path, String query) {
        if (path.endsWith("/wsi_data_feed_json.php")) {
            String zip = query == null ? "" : query.replaceAll("(^|.*&)zip=([^&]*).*", "$2");
            return new File(root, "weather/" + zip + ".json");
        }
        return new File(root, path.endsWith("/") ? path + "index.xml" : path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = fileFor(path, exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        if (bodies.containsKey(path)) {
            if (!bodies.get(path).equals("\0")) {
                body = bodies.get(path).replace("{host}", host()).getBytes(StandardCharsets.UTF_8);
            }
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (!file.getName().endsWith(".png")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{host}", host()).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
