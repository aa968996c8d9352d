/*
 * Stand-in for the update server (https://updates.example/aplikacja/): wersja.json is computed
 * from the APK file it is given (its sha256 and size, read at each request), with the version
 * code and name given at its start; the file's bytes are served under its own name.
 */
package net.talremex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;

final class UpdateServer implements HttpHandler {

    private static final String PREFIX = "/updates.example/aplikacja/";
    private final File apk;
    private final int code;
    private final String name;

    UpdateServer(File apk, int code, String name) {
        this.apk = apk;
        this.code = code;
        this.name = name;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String file = exchange.getRequestURI().getPath().substring(PREFIX.length());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        if (file.equals(apk.getName())) {
            StandIns.send(exchange, 200, "application/vnd.android.package-archive", bytes);
        } else if (file.equals("wersja.json")) {
            try {
                StringBuilder sha = new StringBuilder();
                for (byte one : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                    sha.append(String.format("%02x", one));
                }
                StandIns.json(exchange, 200, new JSONObject()
                        .put("code", code).put("version", name)
                        .put("url", "https://updates.example/aplikacja/" + apk.getName())
                        .put("sha256", sha.toString()).put("size", bytes.length));
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            StandIns.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
