package scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the scores server, which can't be had here: a small HTTP server on loopback that
 * answers a GET for http://HOST/PATH with the file HOST/PATH under its data folder, and 404 where
 * there is none. Starting it points the JVM's proxy settings at it, so the app's fixed addresses
 * reach it as written.
 */
public final class ScoresServer {

    /** The setting that names the data folder; by default the sample season beside this file. */
    public static final String DATA = System.getProperty("scores.data", "stubs/scores/data");

    private final HttpServer server;

    private ScoresServer(Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
    }

    public static ScoresServer start(Path data) throws IOException {
        ScoresServer scores = new ScoresServer(data);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(scores.server.getAddress().getPort()));
        return scores;
    }

    public static ScoresServer start() throws IOException {
        return start(Paths.get(DATA));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Path file = data.resolve(host + exchange.getRequestURI().getPath());
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
