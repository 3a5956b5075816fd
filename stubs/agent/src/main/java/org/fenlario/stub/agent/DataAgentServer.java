// Stand-in for the host data agent: a small HTTP server on loopback that serves image transfers from their NBD exports.
package org.fenlario.stub.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fenlario.adapter.utils.nbd.NbdSession;

/**
 * The host data agent's stand-in, speaking the protocol of {@code HostDataAgentService}: {@code GET /health},
 * {@code POST /transfers}, {@code DELETE /transfers/<id>} (with the admin token when one is set), and each registered
 * transfer's data plane at {@code /images/<id>}, read and written through the transfer's NBD export. Plain HTTP only.
 */
public class DataAgentServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-.*");

    /** A registered transfer: what the adapter sent, and its NBD connection, opened on first use. */
    private static final class Transfer {
        final JsonNode descriptor;
        private NbdSession session;

        Transfer(JsonNode descriptor) {
            this.descriptor = descriptor;
        }

        synchronized NbdSession session() throws IOException {
            if (session == null) {
                session = new NbdSession(descriptor.path("nbd_uri").asText());
            }
            return session;
        }

        synchronized void close() throws IOException {
            if (session != null) {
                try {
                    session.flush();
                } finally {
                    session.close();
                    session = null;
                }
            }
        }
    }

    private final HttpServer http;
    private final String adminToken;
    private final Map<String, Transfer> transfers = new ConcurrentHashMap<>();

    private DataAgentServer(HttpServer http, String adminToken) {
        this.http = http;
        this.adminToken = adminToken;
        http.createContext("/health", exchange -> control(exchange, () -> reply(exchange, 200, "{}")));
        http.createContext("/transfers", exchange -> control(exchange, () -> transfers(exchange)));
        http.createContext("/images/", exchange -> handle(exchange, () -> image(exchange)));
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "data-agent");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static DataAgentServer start(String host, int port, String adminToken) throws IOException {
        DataAgentServer server = new DataAgentServer(HttpServer.create(new InetSocketAddress(host, port), 0), adminToken);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("host", "127.0.0.1", "port", "16445", "admin-token", ""));
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            options.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        DataAgentServer server = start(options.get("host"), Integer.parseInt(options.get("port")), options.get("admin-token"));
        System.out.println("Data agent stand-in listening on " + options.get("host") + ":" + server.port());
    }

    @FunctionalInterface
    private interface Call {
        void run() throws IOException;
    }

    private void control(HttpExchange exchange, Call call) throws IOException {
        if (!adminToken.isEmpty() && !("Bearer " + adminToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"error\":\"bad admin token\"}");
            return;
        }
        handle(exchange, call);
    }

    private void handle(HttpExchange exchange, Call call) throws IOException {
        try (exchange) {
            call.run();
        } catch (IOException | RuntimeException e) {
            reply(exchange, 500, MAPPER.createObjectNode().put("error", String.valueOf(e)).toString());
        }
    }

    private void transfers(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String id = exchange.getRequestURI().getPath().replaceFirst("^/transfers/?", "");
        if ("POST".equals(method) && id.isEmpty()) {
            JsonNode descriptor = MAPPER.readTree(exchange.getRequestBody());
            String transferId = descriptor.path("transfer_id").asText();
            transfers.put(transferId, new Transfer(descriptor));
            InetSocketAddress local = exchange.getLocalAddress();
            String proxyUrl = "http://" + local.getHostString() + ":" + local.getPort() + "/images/" + transferId;
            reply(exchange, 200, MAPPER.createObjectNode().put("proxy_url", proxyUrl).toString());
        } else if ("DELETE".equals(method) && !id.isEmpty()) {
            Transfer transfer = transfers.remove(id);
            if (transfer == null) {
                reply(exchange, 404, "{}");
                return;
            }
            transfer.close();
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 405, "{}");
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring("/images/".length()).split("/", 2);
        Transfer transfer = transfers.get(parts[0]);
        String method = exchange.getRequestMethod();
        if (transfer == null) {
            reply(exchange, 404, "{}");
        } else if (parts.length > 1 && "extents".equals(parts[1]) && "GET".equals(method)) {
            reply(exchange, 200, transfer.descriptor.path("extents").toString());
        } else if ("OPTIONS".equals(method)) {
            exchange.getResponseHeaders().set("Allow", "GET, PUT, PATCH, OPTIONS");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(200, -1);
        } else if ("PUT".equals(method)) {
            String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
            Matcher start = CONTENT_RANGE.matcher(contentRange == null ? "" : contentRange.trim());
            try (InputStream in = exchange.getRequestBody()) {
                transfer.session().writeFrom(start.matches() ? Long.parseLong(start.group(1)) : 0L, in);
            }
            exchange.sendResponseHeaders(200, -1);
        } else if ("PATCH".equals(method)) {
            JsonNode patch = MAPPER.readTree(exchange.getRequestBody());
            if ("zero".equals(patch.path("op").asText())) {
                transfer.session().zeroRange(patch.path("offset").asLong(), patch.path("size").asLong());
            } else if ("flush".equals(patch.path("op").asText())) {
                transfer.session().flush();
            }
            exchange.sendResponseHeaders(200, -1);
        } else if ("GET".equals(method)) {
            read(exchange, transfer);
        } else {
            reply(exchange, 405, "{}");
        }
    }

    /** A whole read (200) or one range {@code bytes=a-b} / {@code bytes=a-} (206); any other range is 416. */
    private static void read(HttpExchange exchange, Transfer transfer) throws IOException {
        long size = transfer.descriptor.path("disk_bytes").asLong();
        String range = exchange.getRequestHeaders().getFirst("Range");
        long start = 0;
        long end = size - 1;
        if (range != null) {
            Matcher matcher = RANGE.matcher(range.trim());
            if (matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                end = matcher.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (!matcher.matches() || start >= size || end < start) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range != null ? 206 : 200, length > 0 ? length : -1);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                transfer.session().readRangeTo(start, length, out);
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
