package de.norlemex.blockhaus.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web servers the app reads (www.logcabin-builder.example, www.musterhaus.example,
 * www.vendor.example), which can't be had here. It serves their pages, JSON and images on
 * 127.0.0.1 from the files under stubs/web/data, one file per URL: data/HOST/PATH, with "?QUERY"
 * kept in the file name. GET and HEAD get 200 with Content-Length, or 404 for a URL without a file.
 * The app keeps its https:// URLs; the system property PORT_PROPERTY points them at this server.
 * While the system property HOLD_PROPERTY is set, requests whose URL contains its value wait, so a
 * test can keep a download running.
 */
public final class StubWebServer {
    public static final String PORT_PROPERTY = "stub.web.port";
    public static final String HOLD_PROPERTY = "stub.web.hold";

    private StubWebServer() {
    }

    /** Starts the server once per JVM and points the app's https:// requests at it. */
    public static synchronized void start() throws IOException {
        if (System.getProperty(PORT_PROPERTY) == null) {
            final File root = new File(System.getProperty("stub.web.data", "stubs/web/data"));
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> answer(root, exchange));
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
        }
        installHttpsRedirect();
    }

    private static void answer(File root, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String hold; (hold = System.getProperty(HOLD_PROPERTY)) != null
                && exchange.getRequestURI().toString().contains(hold); ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        File file = new File(root, exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
        } else if (head) {
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".html") || name.endsWith(".php")) {
            return "text/html; charset=utf-8";
        }
        return "application/json; charset=utf-8";
    }

    /** Sends https://HOST/PATH?Q to http://127.0.0.1:PORT/HOST/PATH?Q; set once per JVM. */
    private static void installHttpsRedirect() {
        if (System.getProperty("stub.web.redirect") != null) {
            return;
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String port = System.getProperty(PORT_PROPERTY);
                if (port == null) {
                    throw new IOException("no stub server for " + u);
                }
                String q = u.getQuery() == null ? "" : "?" + u.getQuery();
                // The request goes out as plain http to the local server, without the TLS
                // handshake of the real https hosts.
                return new URL("http://127.0.0.1:" + port + "/" + u.getHost() + u.getPath() + q).openConnection();
            }
        });
        System.setProperty("stub.web.redirect", "true");
    }
}
