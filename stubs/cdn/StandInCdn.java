// Stand-in for the video CDN: serves a folder on 127.0.0.1 behind Basic auth (HLS playlists, segments, keys).
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class StandInCdn {

    private final HttpServer server;

    /** Starts serving root on an ephemeral port; credentials are the accepted "user:password" pairs. */
    public StandInCdn(final File root, final String... credentials) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), credentials)) {
                send(exchange, 401, new byte[0]);
            } else if (!file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static boolean authorized(String header, String[] credentials) {
        for (String c : credentials) {
            if (("Basic " + Base64.getEncoder().encodeToString(c.getBytes(StandardCharsets.UTF_8))).equals(header)) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (name.endsWith(".ts")) return "video/mp2t";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
