// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * An action posts its public fields (but sessionId and timeout) as JSON to
 * {@code /zstack/sdk/<simple class name>} and reads {@code {"result":..}} or {@code {"error":..}}.
 */
public abstract class AbstractAction {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    public String sessionId;
    public long timeout = 600000L;
    public List<String> systemTags;

    /** @throws UncheckedIOException when the platform cannot be reached or answers no JSON */
    public ApiResult call(ZSConfig config) {
        ObjectNode body = MAPPER.valueToTree(this);
        body.remove(List.of("sessionId", "timeout"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + config.getHost() + ":" + config.getPort()
                        + "/zstack/sdk/" + getClass().getSimpleName()))
                .timeout(Duration.ofMillis(timeout))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (sessionId != null) {
            request.header("Authorization", "OAuth " + sessionId);
        }
        try {
            JsonNode reply = MAPPER.readTree(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
            ApiResult result = new ApiResult();
            result.error = reply.hasNonNull("error") ? MAPPER.treeToValue(reply.get("error"), ErrorCode.class) : null;
            result.result = reply.get("result");
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
