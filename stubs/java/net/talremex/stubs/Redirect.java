/*
 * Stand-in plumbing, not part of the app: the app's code names fixed https hosts that can't be had
 * here. This URL stream handler, installed once per JVM, points exactly those four hosts at the
 * stand-in server on this machine (plain http on loopback, the host kept as the path's first
 * part), and hands every other https URL to the JDK's own handler. Nothing in the app changes.
 */
package net.talremex.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Arrays;
import java.util.List;

final class Redirect extends URLStreamHandler {

    static final List<String> HOSTS = Arrays.asList(
            "app-site.example", "api.app-site.example", "updates.example", "api.talremex.net");
    private static final String PORT = "talremex.stubs.port";

    /** An https URL made before the factory, so it carries the JDK's own handler. */
    private final URL plain;

    private Redirect(URL plain) {
        this.plain = plain;
    }

    static synchronized void install(int port) throws IOException {
        boolean installed = System.getProperty(PORT) != null;
        System.setProperty(PORT, String.valueOf(port));
        if (installed) return;
        URL plain = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Redirect(plain) : null);
    }

    @Override protected URLConnection openConnection(URL url) throws IOException {
        if (!HOSTS.contains(url.getHost())) return new URL(plain, url.toExternalForm()).openConnection();
        return new URL("http", "127.0.0.1", Integer.getInteger(PORT), "/" + url.getHost() + url.getFile())
                .openConnection();
    }
}
