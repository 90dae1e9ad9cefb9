/*
 * start returns at once while a server is stored, and stop removes it so the next start binds the
 * port again. A path that does not name a regular file under the root gets a 404 with no body.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the remote servers the album data names: a static file server on loopback that
 * serves stubs/server/files (remote tracks, the podcast feed and the live stream's status page).
 * The data's server address (res/values/server.xml) points at PORT on this machine.
 */
public final class StubServer {
    public static final int PORT = 8765;
    /**
     * The running server is kept in the system properties, which every class loader of the JVM
     * shares: Robolectric loads this class once per sandbox.
     */
    private static final String KEY = StubServer.class.getName();

    public static synchronized void start() throws IOException {
        if (System.getProperties().get(KEY) != null) {
            return;
        }
        final Path root = Paths.get("stubs/server/files").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.getProperties().put(KEY, server);
    }

    /** Stops answering, as a server that is down. */
    public static synchronized void stop() {
        HttpServer server = (HttpServer) System.getProperties().remove(KEY);
        if (server != null) {
            server.stop(0);
        }
    }

    private StubServer() {
    }
}
