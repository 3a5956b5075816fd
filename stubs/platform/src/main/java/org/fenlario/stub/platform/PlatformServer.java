// Stand-in for the platform management server: a small HTTP server on loopback that answers the SDK stand-in and the REST sign-in.
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The platform stand-in: its inventory in memory, seeded from a file, reached under the context path
 * {@code /zstack}. SDK actions arrive as {@code POST /zstack/sdk/{ActionName}} and are dispatched through
 * {@link #actions}; later actions register there.
 */
public class PlatformServer {

    /** An SDK action: the request body and the caller's session (null for the actions that need none). */
    @FunctionalInterface
    interface Action {
        Object handle(JsonNode body, ObjectNode session);
    }

    /** A REST call under {@code /zstack/v1}: the path, the raw query, the body and the caller's session. */
    @FunctionalInterface
    interface RestCall {
        ObjectNode handle(String path, String query, JsonNode body, ObjectNode session);
    }

    /** A failure reported to the caller as {@code {"error": {code, description, details}}}. */
    static class ApiException extends RuntimeException {
        final String code;

        ApiException(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long SESSION_SECONDS = 7200;
    private static final Set<String> WITHOUT_SESSION = Set.of("LogInByAccountAction", "ValidateSessionAction", "RenewSessionAction");
    private static final List<String> QUERY_KINDS = List.of("Zone", "Cluster", "Host", "PrimaryStorage", "BackupStorage",
            "L3Network", "VmInstance", "VmNic", "Volume", "VolumeSnapshot", "Image", "SystemTag", "UserTag", "TagPattern",
            "LocalStorageResourceRef");

    final HttpServer http;
    final Inventory inventory;
    final VolumeFiles volumeFiles;
    private final Map<String, ObjectNode> sessions = new HashMap<>();
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, RestCall> restCalls = new HashMap<>();
    private final NbdExports nbdExports;

    private PlatformServer(HttpServer http, Inventory inventory, VolumeFiles volumeFiles) {
        this.http = http;
        this.inventory = inventory;
        this.volumeFiles = volumeFiles;
        actions.put("LogInByAccountAction", (body, session) -> inventoryResult(logIn(body)));
        actions.put("ValidateSessionAction", (body, session) -> MAPPER.createObjectNode().put("validSession", session != null));
        actions.put("RenewSessionAction", (body, session) -> inventoryResult(renew(body)));
        for (String kind : QUERY_KINDS) {
            actions.put("Query" + kind + "Action", (body, session) -> inventory.query(kind, body));
        }
        // REST queries: GET /zstack/v1/vm-instances?q=<condition>&q=... (fields are all returned).
        Map.of("vm-instances", "VmInstance", "volumes", "Volume", "cbt-task", "CbtTask").forEach((path, kind) ->
                registerRest("GET", "/zstack/v1/" + path, (p, query, body, session) -> inventory.query(kind, restConditions(query))));
        actions.put("ZQLQueryAction", (body, session) -> {
            ObjectNode result = MAPPER.createObjectNode();
            result.putArray("results").add(inventory.zql(body.path("zql").asText()));
            return result;
        });
        actions.put("GetLocalStorageHostDiskCapacityAction", (body, session) -> hostDiskCapacities(body));
        actions.put("GetResourceConfigAction", (body, session) -> resourceConfig(body));
        http.createContext("/zstack/", this::serve);
        nbdExports = NbdExports.install(this);
        VmActions.install(this);
        TagActions.install(this);
        SnapshotActions.install(this);
        CbtTasks.install(this, nbdExports);
    }

    /** Starts with a new temporary folder for the volume files. */
    public static PlatformServer start(String host, int port, Path seedFile) throws IOException {
        return start(host, port, seedFile, Files.createTempDirectory("platform-stub"));
    }

    public static PlatformServer start(String host, int port, Path seedFile, Path dataDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        PlatformServer server = new PlatformServer(http, new Inventory(seedFile), new VolumeFiles(dataDir));
        http.start();
        return server;
    }

    /** Registers a REST call (signed in) for a method and every path that starts with the prefix. */
    void registerRest(String method, String pathPrefix, RestCall call) {
        restCalls.put(method + " " + pathPrefix, call);
    }

    /** Registers an SDK action by its class's simple name. */
    void register(String name, Action action) {
        actions.put(name, action);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The folder of the volume files. */
    public Path dataDir() {
        return volumeFiles.dataDir();
    }

    public void stop() {
        http.stop(0);
        nbdExports.unexportAll();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("host", "127.0.0.1", "port", "8080", "seed", "stubs/platform/seed.json",
                "data", "target/platform-data"));
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            options.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        PlatformServer server = start(options.get("host"), Integer.parseInt(options.get("port")), Paths.get(options.get("seed")),
                Paths.get(options.get("data")));
        System.out.println("Platform stand-in listening on " + options.get("host") + ":" + server.port());
    }

    // Requests are handled one at a time on the server's own thread, so the in-memory state needs no locks.
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ObjectNode reply = MAPPER.createObjectNode();
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            JsonNode body = bytes.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(bytes);
            if (path.startsWith("/zstack/sdk/")) {
                reply.set("result", MAPPER.valueToTree(call(path.substring("/zstack/sdk/".length()), body, exchange)));
            } else if ("PUT".equals(exchange.getRequestMethod()) && "/zstack/v1/accounts/login".equals(path)) {
                reply.set("inventory", logIn(body.path("logInByAccount")));
            } else {
                reply = rest(exchange, path, body);
            }
        } catch (ApiException e) {
            status = 400;
            reply.removeAll().putObject("error").put("code", e.code).put("description", e.getMessage()).put("details", e.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 500;
            reply.removeAll().putObject("error").put("code", "SYS.1001").put("description", "internal error").put("details", String.valueOf(e));
        }
        byte[] out = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object call(String name, JsonNode body, HttpExchange exchange) {
        Action action = actions.get(name);
        if (action == null) {
            throw new ApiException("SYS.1000", "unsupported action " + name);
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        ObjectNode session = header != null && header.startsWith("OAuth ") ? validSession(header.substring(6).trim()) : null;
        if (session == null && !WITHOUT_SESSION.contains(name)) {
            throw new ApiException("SYS.1006", "invalid session");
        }
        return action.handle(body, session);
    }

    private ObjectNode rest(HttpExchange exchange, String path, JsonNode body) {
        String key = exchange.getRequestMethod() + " " + path;
        RestCall call = restCalls.entrySet().stream().filter(e -> key.startsWith(e.getKey()))
                .max((a, b) -> a.getKey().length() - b.getKey().length()).map(Map.Entry::getValue)
                .orElseThrow(() -> new ApiException("SYS.1000", "unsupported action " + key));
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        ObjectNode session = header != null && header.startsWith("OAuth ") ? validSession(header.substring(6).trim()) : null;
        if (session == null) {
            throw new ApiException("SYS.1006", "invalid session");
        }
        return call.handle(path, exchange.getRequestURI().getRawQuery(), body, session);
    }

    private static ObjectNode restConditions(String rawQuery) {
        ObjectNode body = MAPPER.createObjectNode();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = parameter.split("=", 2);
            if ("q".equals(pair[0]) && pair.length > 1) {
                body.withArray("conditions").add(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        }
        return body;
    }

    private ObjectNode validSession(String uuid) {
        ObjectNode session = sessions.get(uuid);
        return session != null && Instant.parse(session.path("expiredDate").asText()).isAfter(Instant.now()) ? session : null;
    }

    private ObjectNode logIn(JsonNode body) {
        String name = body.path("accountName").asText();
        String password = body.path("password").asText();
        ObjectNode account = inventory.list("Account").stream()
                .filter(a -> name.equals(a.path("name").asText()) && sha512Hex(a.path("password").asText()).equalsIgnoreCase(password))
                .findFirst().orElseThrow(() -> new ApiException("ID.1001", "wrong account name or password"));
        ObjectNode session = MAPPER.createObjectNode();
        session.put("uuid", UUID.randomUUID().toString().replace("-", ""));
        session.put("accountUuid", account.path("uuid").asText());
        session.put("userUuid", account.path("uuid").asText());
        session.put("expiredDate", expiry(SESSION_SECONDS));
        sessions.put(session.path("uuid").asText(), session);
        return session;
    }

    private ObjectNode renew(JsonNode body) {
        ObjectNode session = validSession(body.path("sessionUuid").asText());
        if (session == null) {
            throw new ApiException("SYS.1006", "invalid session");
        }
        return session.put("expiredDate", expiry(body.path("duration").asLong(SESSION_SECONDS)));
    }

    private ObjectNode hostDiskCapacities(JsonNode body) {
        String primaryStorageUuid = body.path("primaryStorageUuid").asText();
        if (inventory.select("PrimaryStorage", List.of("uuid=" + primaryStorageUuid, "type=LocalStorage")).isEmpty()) {
            throw new ApiException("SYS.1002", "local storage primary storage " + primaryStorageUuid + " not found");
        }
        List<String> conditions = new ArrayList<>(List.of("primaryStorageUuid=" + primaryStorageUuid));
        if (body.hasNonNull("hostUuid")) {
            conditions.add("hostUuid=" + body.path("hostUuid").asText());
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.putArray("inventories").addAll(inventory.select("LocalStorageHostCapacity", conditions));
        return result;
    }

    // The value set on the resource wins over the global one (a config without resourceUuid).
    private ObjectNode resourceConfig(JsonNode body) {
        List<ObjectNode> configs = inventory.select("ResourceConfig",
                List.of("category=" + body.path("category").asText(), "name=" + body.path("name").asText()));
        String resourceUuid = body.path("resourceUuid").asText(null);
        JsonNode value = configs.stream().filter(c -> c.path("resourceUuid").asText("").equals(resourceUuid)).findFirst()
                .or(() -> configs.stream().filter(c -> !c.hasNonNull("resourceUuid")).findFirst())
                .map(c -> c.get("value")).orElse(NullNode.getInstance());
        ObjectNode result = MAPPER.createObjectNode();
        result.set("value", value);
        return result;
    }

    static ObjectNode inventoryResult(ObjectNode inventory) {
        ObjectNode result = MAPPER.createObjectNode();
        result.set("inventory", inventory);
        return result;
    }

    private static String expiry(long seconds) {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(seconds).toString();
    }

    static String sha512Hex(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
