package org.fenlario.adapter;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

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
}
