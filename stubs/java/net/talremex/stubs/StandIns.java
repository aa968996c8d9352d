/*
 * Stand-ins, not part of the app: the servers that the app's fixed https hosts stand for, on one
 * HTTP server on this machine (loopback, a port chosen at start), and the redirect that points
 * those hosts at it. Each host's requests arrive under a path that starts with the host's name.
 */
package net.talremex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StandIns {

    private static HttpServer server;

    private StandIns() {}

    /** Starts the server and the redirect once; the same server is kept for the whole run. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AccountService account = new AccountService();
        server.createContext("/app-site.example/konto/", account::page);
        server.createContext("/api.app-site.example/api/account/", account::api);
        server.createContext("/api.talremex.net/", new LicenceApi());
        server.start();
        Redirect.install(server.getAddress().getPort());
    }

    /** The update server serves this APK file, as version code and name. */
    public static synchronized void serveUpdate(File apk, int code, String name) throws IOException {
        start();
        try { server.removeContext("/updates.example/aplikacja/"); } catch (IllegalArgumentException none) {}
        server.createContext("/updates.example/aplikacja/", new UpdateServer(apk, code, name));
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static void json(HttpExchange exchange, int status, Object json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
