/*
 * Wraps the JDK HttpServer bound at localhost:8765 and started on construction; serve and handle
 * add a handler for a path and return the server, so calls can be chained. The port is fixed, so
 * only one can run at a time and every test that creates one must stop it.
 */
package com.syvitix.music.inna;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A local HTTP server on localhost:8765, where the shipped HTTP tracks point. Each test says what
 * a path answers and stops the server in @After.
 */
final class TestServer {
    static final int PORT = 8765;

    private final HttpServer server;

    TestServer() throws IOException {
        // Backlog 0 uses the system default; create throws if the port is already in use.
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.start();
    }

    /** Answers the path with the body and its content type. */
    TestServer serve(String path, String contentType, byte[] body) {
        return handle(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The content length is the body length, so the response is not sent chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    TestServer handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return this;
    }

    void stop() {
        // A delay of 0 closes at once without waiting for open exchanges.
        server.stop(0);
    }
}
