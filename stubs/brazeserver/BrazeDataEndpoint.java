// Replacement of Braze's data endpoint, whose servers can't be had here: it takes what the Braze
// SDK POSTs to /api/v3/data, keeps each JSON body and answers {}.
// By itself: java stubs/brazeserver/BrazeDataEndpoint.java PORT (on 127.0.0.1, printing each body).
package brazeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

public final class BrazeDataEndpoint implements AutoCloseable {
    private final HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    private final Consumer<String> onBody;

    /**
     * Listens on 127.0.0.1 at the given port, or at a free one for 0, and hands each body to onBody.
     */
    public BrazeDataEndpoint(int port, Consumer<String> onBody) throws IOException {
        this.onBody = onBody;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v3/data", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            bodies.add(body);
        }
        onBody.accept(body);
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BrazeDataEndpoint endpoint = new BrazeDataEndpoint(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Braze data endpoint replacement at " + endpoint.url() + "/api/v3/data");
    }
}
