/*
 * Serves fixed byte bodies over HTTP on the loopback address for the stream tests. put stores a
 * body under a path and returns its URL, and the single handler on "/" answers every request by
 * looking that path up. hits reports how many requests a path has received, so a test can tell
 * whether the service fetched a stream again. The static helpers check which URL the service's
 * shadowed MediaPlayer plays and build .pls bodies.
 */
package com.vallalin.tinyplayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * A small radio host on this machine for the radio tests: an HTTP server on 127.0.0.1 (a port the system
 * picks) serving what the test puts under a path, 404 for anything else, counting the requests per path.
 * Stopped by the test (close).
 */
final class RadioServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Concurrent maps, since the handler runs on the server's thread while the test thread puts
     * bodies and reads counts.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    RadioServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; the second 0 leaves the
        // connection backlog to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Counting comes before the lookup, so requests that get a 404 are counted too.
                hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    // The exact length is sent, so the client knows when the whole body has
                    // arrived.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    /** Whether the service's player plays this URL (and not still what it played before). */
    static boolean plays(tinyService service, String url) {
        // The shadow's data source is compared with one built from the URL, so a player still
        // playing an earlier stream doesn't count.
        return service != null && service.mediaPlayer != null && service.mediaPlayer.isPlaying()
                && DataSource.toDataSource(url).equals(shadowOf(service.mediaPlayer).getDataSource());
    }

    /** A .pls play list with the given entries. */
    static byte[] pls(String... urls) {
        StringBuilder sb = new StringBuilder("[playlist]\n");
        for (int i = 0; i < urls.length; i++) {
            // Entries are numbered from 1: pls("u", "v") gives File1=u, File2=v,
            // NumberOfEntries=2, Version=2.
            sb.append("File").append(i + 1).append('=').append(urls[i]).append('\n');
        }
        sb.append("NumberOfEntries=").append(urls.length).append("\nVersion=2\n");
        return sb.toString().getBytes();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
