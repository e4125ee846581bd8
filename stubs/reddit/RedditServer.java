/*
 * Stand-in for reddit's server, which can't be reached here: a plain HTTP file server on 127.0.0.1 that
 * serves a folder's files as they are, so that /.json is the folder's listing and thumbnails sit beside it.
 * The start serves on the system property reddit.port, default 8765 (the port that the sample folder's
 * addresses name); the tests take a free port.
 */
package reddit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class RedditServer {

    /** Starts serving folder; port 0 takes a free port, which the server's address gives. */
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
