/*
 * Stand-in for the kit's ad server (an ad service, which is not rebuilt here). It serves what its
 * folder holds:
 *   POST /api/v2/campaigns/placements -> the folder's config.json, as is;
 *   GET  any other path               -> that file of the folder (icons, images, videos), or 404;
 *   POST any other path               -> 200 {"success":true} (the config's link_click and
 *                                        link_impression).
 * It prints each request, with the form fields of each POST.
 * Run: java stubs/adserver/AdServer.java PORT FOLDER   (listens on 127.0.0.1; port 0 picks one)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AdServer {

    private final HttpServer server;
    private final Path folder;
    /** Each POST received, as "path field=value&..." with the fields sorted. */
    public final List<String> received = new ArrayList<>();

    public AdServer(int port, Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("POST")) {
            String line = path + " " + form(request);
            synchronized (received) {
                received.add(line);
            }
            System.out.println("[ad server] POST " + line);
            if (path.equals("/api/v2/campaigns/placements")) {
                reply(exchange, 200, Files.readAllBytes(folder.resolve("config.json")));
            } else {
                reply(exchange, 200, "{\"success\":true}".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        Path file = folder.resolve(path.substring(1)).normalize();
        if (file.startsWith(folder) && Files.isRegularFile(file)) {
            System.out.println("[ad server] file " + path);
            reply(exchange, 200, Files.readAllBytes(file));
        } else {
            System.out.println("[ad server] no file " + path);
            reply(exchange, 404, new byte[0]);
        }
    }

    /** Decodes an x-www-form-urlencoded body into "k=v&..." with the keys sorted. */
    private static String form(byte[] body) {
        List<String> fields = new ArrayList<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                fields.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
            }
        }
        fields.sort(null);
        return String.join("&", fields);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[ad server] listening on 127.0.0.1:" + server.port() + ", serving " + server.folder);
    }
}
