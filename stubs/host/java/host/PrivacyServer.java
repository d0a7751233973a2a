/*
 * Stand-in for the server that publishes the app's privacy document (docs.example), for the start
 * and the tests. A small HTTP server on this machine serves a placeholder text; the app reaches it
 * through the JVM's HTTP proxy setting, so the address in the app's code stays as it is.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PrivacyServer {
    public static final String DOCUMENT = "Privacy policy\n\n"
            + "This is a placeholder document, served by the stand-in privacy server in stubs/.\n"
            + "The app's published privacy policy is not part of this project.\n";

    private final HttpServer server;

    private PrivacyServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the document and points the JVM's HTTP proxy at this server. */
    public static PrivacyServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/privacy.txt", exchange -> {
            byte[] body = DOCUMENT.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return new PrivacyServer(server);
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
