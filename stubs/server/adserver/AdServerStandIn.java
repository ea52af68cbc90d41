/*
 * Stand-in for the Lorsalor ad server (not the real one), on loopback. mobileServe and
 * mobileReserve answer the JSON file of the asked slot_uid from its folder, with ${server} in it
 * replaced by this server's address, and {"nb_ads":"0"} for an unknown slot. Every other path
 * serves the file of that name from the folder with its Content-Type and Content-Length, or 404.
 * Each request it receives is kept in requests.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServerStandIn {

    public final List<URI> requests = Collections.synchronizedList(new ArrayList<URI>());

    private final Path folder;
    private final HttpServer http;

    /**
     * Serves the folder named by the setting lorsalor.slots, by default stubs/slots, and points
     * the SDK at this server through the setting lorsalor.server.
     */
    public static AdServerStandIn start() throws IOException {
        AdServerStandIn server = new AdServerStandIn(Paths.get(System.getProperty("lorsalor.slots", "stubs/slots")));
        System.setProperty("lorsalor.server", server.url());
        return server;
    }

    public AdServerStandIn(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(uri);
        String path = uri.getPath().substring(1);
        byte[] body;
        String type;
        if (path.equals("mobileServe") || path.equals("mobileReserve")) {
            String slot = query(uri, "slot_uid");
            Path file = folder.resolve(slot + ".json").normalize();
            body = file.getParent().equals(folder) && Files.isRegularFile(file)
                    ? Files.readString(file).replace("${server}", url()).getBytes(StandardCharsets.UTF_8)
                    : "{\"nb_ads\":\"0\"}".getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else {
            Path file = folder.resolve(path).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = path.endsWith(".png") ? "image/png"
                    : path.endsWith(".html") ? "text/html; charset=UTF-8"
                    : path.endsWith(".3gp") ? "video/3gpp"
                    : "application/octet-stream";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The decoded value of one query parameter, or "" when it is missing.
     */
    public static String query(URI uri, String name) {
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
