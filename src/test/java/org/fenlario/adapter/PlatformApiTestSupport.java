package org.fenlario.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.fenlario.stub.platform.PlatformServer;

/**
 * The adapter against one platform stand-in, started once for all test classes that extend this
 * (they share the application context), as a client signed in with the seeded account.
 * The adapter serves the image data plane itself unless a test class's own property source enables the data agent.
 */
@TestPropertySource(properties = "adapter.data-agent.enabled=false")
public abstract class PlatformApiTestSupport extends ApiTestSupport {

    protected static final ObjectMapper JSON = new ObjectMapper();
    protected static final PlatformServer PLATFORM = startPlatform();
    protected static final String CLUSTER = "460ff27ec78d43458ad077c2ca55ed69";
    protected static final String NFS_STORAGE_DOMAIN = "bb04c92f-99f3-44d8-948a-e48a49744e0f";

    private static PlatformServer startPlatform() {
        try {
            return PlatformServer.start("127.0.0.1", 0, Path.of("stubs/platform/seed.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        registry.add("zstack.port", PLATFORM::port);
    }

    protected HttpResponse<String> tokenByForm(String form) throws Exception {
        return send(HttpRequest.newBuilder(uri("/ovirt-engine/sso/oauth/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    protected String signIn() throws Exception {
        HttpResponse<String> response = tokenByForm("grant_type=password&scope=ovirt-app-api&username=admin%40internal&password=password");
        return JSON.readTree(response.body()).path("access_token").asText();
    }

    /** A request as the signed-in client; JSON unless the request names another Accept. */
    protected HttpResponse<String> signedIn(HttpRequest.Builder request) throws Exception {
        HttpRequest probe = request.copy().build();
        if (probe.headers().firstValue("Accept").isEmpty()) {
            request.header("Accept", "application/json");
        }
        return send(request.header("Authorization", "Bearer " + signIn()));
    }

    protected JsonNode getJson(String path) throws Exception {
        return JSON.readTree(signedIn(HttpRequest.newBuilder(uri(path))).body());
    }

    /** The names (or, lacking a name, the ids) of the one list an API response holds under {@code key}. */
    protected List<String> names(String apiPath, String key) throws Exception {
        List<String> names = new ArrayList<>();
        getJson("/ovirt-engine/api" + apiPath).path(key).forEach(item -> names.add(item.path("name").asText(item.path("id").asText())));
        return names;
    }

    protected String createVm(String name, String more) throws Exception {
        return postOk("/ovirt-engine/api/vms", "{\"name\":\"" + name + "\",\"cluster\":{\"id\":\"" + CLUSTER + "\"},"
                + "\"memory\":\"1073741824\"" + (more.isEmpty() ? "" : "," + more) + "}").path("id").asText();
    }

    protected String createDisk(String name, long size) throws Exception {
        return postOk("/ovirt-engine/api/disks", "{\"name\":\"" + name + "\",\"provisioned_size\":" + size + ",\"format\":\"cow\","
                + "\"storage_domains\":{\"storage_domain\":[{\"id\":\"" + NFS_STORAGE_DOMAIN + "\"}]}}").path("id").asText();
    }

    protected HttpResponse<String> post(String path, String json) throws Exception {
        return signedIn(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /** A POST that must succeed; its JSON reply. */
    protected JsonNode postOk(String path, String json) throws Exception {
        HttpResponse<String> response = post(path, json);
        assertTrue(response.statusCode() < 300, response.body());
        return JSON.readTree(response.body());
    }

    /** The platform's objects of a kind that meet the conditions, asked of the stand-in directly. */
    protected static JsonNode platform(String kind, String... conditions) throws Exception {
        String password = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512")
                .digest("password".getBytes(StandardCharsets.UTF_8)));
        String session = platformCall("LogInByAccountAction", null, JSON.createObjectNode().put("accountName", "admin")
                .put("password", password)).path("inventory").path("uuid").asText();
        ObjectNode query = JSON.createObjectNode();
        for (String condition : conditions) {
            query.withArray("conditions").add(condition);
        }
        return platformCall("Query" + kind + "Action", session, query).path("inventories");
    }

    private static JsonNode platformCall(String action, String session, JsonNode body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PLATFORM.port() + "/zstack/sdk/" + action))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (session != null) {
            request.header("Authorization", "OAuth " + session);
        }
        return JSON.readTree(HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body())
                .path("result");
    }

    /** Runs a command (qemu-img, qemu-io) that must succeed; its output. */
    protected static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /** The qcow2 file behind a platform volume (id as GUID or raw uuid). */
    protected static Path volumeFile(String volumeId) {
        return PLATFORM.dataDir().resolve(raw(volumeId) + ".qcow2");
    }

    /** The guest content of a platform volume, read from its file. */
    protected static byte[] volumeBytes(String volumeId) throws Exception {
        Path out = Files.createTempFile("volume", ".raw");
        try {
            run("qemu-img", "convert", "-U", "-f", "qcow2", "-O", "raw", volumeFile(volumeId).toString(), out.toString());
            return Files.readAllBytes(out);
        } finally {
            Files.delete(out);
        }
    }

    protected static String raw(String guid) {
        return guid.replace("-", "");
    }
}
