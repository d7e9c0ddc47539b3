/*
 * Runs a local HTTP server on a free loopback port. Each path set up with serve sends its headers
 * and first body byte, counts the hit, then waits on a latch before sending the rest. This lets a
 * test hold a download mid-transfer. serveCutShort instead promises more bytes than it sends.
 * url() builds addresses from the port actually bound, and close() stops the server at once.
 */
package com.fenmevia.muhammadthahaaljunayd;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A local HTTP server for the tests: each path answers with its content type and body.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Read from test threads while handler threads update it, hence the concurrent map; paths set
     * up with serveCutShort get no counter.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body) {
        // A latch with count 0 never blocks, so the whole body goes out in one go.
        return serve(path, contentType, body, new CountDownLatch(0));
    }

    /** Sends the first byte of the body, then the rest once the latch is released. */
    TestServer serve(String path, String contentType, byte[] body, CountDownLatch rest) {
        hits.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The full length goes into Content-Length up front, so the client keeps waiting for
            // every byte while the handler is blocked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body needs at least one byte, since exactly one byte is written before the
                // wait.
                out.write(body, 0, 1);
                out.flush();
                // Counted after the first byte is flushed, so a nonzero count means the client has
                // started receiving.
                hits.get(path).incrementAndGet();
                rest.await();
                out.write(body, 1, body.length - 1);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        return this;
    }

    /** Declares twice the body's length, sends the body and drops the connection. */
    TestServer serveCutShort(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // Promising twice the length makes the client see a body that ends early and a dropped
            // connection.
            exchange.sendResponseHeaders(200, body.length * 2L);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
