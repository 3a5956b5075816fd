package org.fenlario.adapter.zstack.cbt;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.stereotype.Component;
import org.fenlario.adapter.config.ZStackProperties;

/**
 * Client of the platform's CBT task REST API ({@code /zstack/v1/cbt-task}), which the SDK does not
 * cover. Calls carry {@code Authorization: OAuth <session>}; a reply with a {@code location} is an
 * async job, polled while it answers 202 or 503 until it answers 200 with the result. An
 * {@code error} object in a reply fails the call.
 * <ul>
 * <li>{@code GET /v1/cbt-task?q=vmInstanceUuid=<vm>}: {@code inventories} of the VM's tasks
 * ({@code uuid}, {@code name}, {@code vmInstanceUuid}, {@code status}).</li>
 * <li>{@code POST /v1/cbt-task} {@code {"params":{"name","vmInstanceUuid"}}}: {@code inventory}
 * of the new task ({@code Created}).</li>
 * <li>{@code POST /v1/cbt-task/enable} {@code {"params":{"uuid","bitmapName"}}}: starts a backup
 * round from the prior bitmap (none for a full backup) and exports the VM's volumes over NBD; the
 * task is then {@code Running}. Result: {@code bitmapName} and {@code volumeCbtBackupInfos}.</li>
 * <li>{@code POST /v1/cbt-task/disable} {@code {"params":{"uuid"}}}: the task is
 * {@code Stopped}.</li>
 * <li>{@code DELETE /v1/cbt-task/<uuid>}.</li>
 * </ul>
 */
@Component
public class ZStackCbtClient {

    private static final Duration TIMEOUT = Duration.ofMinutes(10);
    private static final long POLL_MILLIS = 2000L;

    private final ZStackProperties properties;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    public ZStackCbtClient(ZStackProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * @return the VM's CBT task, or null when it has none
     */
    public Map<String, Object> findCbtTask(String session, String vmUuid) {
        String query = URLEncoder.encode("vmInstanceUuid=" + vmUuid, StandardCharsets.UTF_8);
        Object inventories = call(session, "GET", "/v1/cbt-task?q=" + query, null).get("inventories");
        return inventories instanceof List<?> list && !list.isEmpty() ? asMap(list.get(0)) : null;
    }

    public String createCbtTask(String session, String vmUuid, String name) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", name);
        params.put("vmInstanceUuid", vmUuid);
        return String.valueOf(asMap(call(session, "POST", "/v1/cbt-task", params).get("inventory")).get("uuid"));
    }

    public Map<String, Object> enableCbtBackup(String session, String cbtTaskUuid, String priorBitmapName) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uuid", cbtTaskUuid);
        params.put("bitmapName", priorBitmapName);
        return call(session, "POST", "/v1/cbt-task/enable", params);
    }

    public void disableCbtTask(String session, String cbtTaskUuid) {
        call(session, "POST", "/v1/cbt-task/disable", Map.of("uuid", cbtTaskUuid));
    }

    public void deleteCbtTask(String session, String cbtTaskUuid) {
        call(session, "DELETE", "/v1/cbt-task/" + cbtTaskUuid, null);
    }

    private Map<String, Object> call(String session, String method, String path, Map<String, Object> params) {
        try {
            String body = params == null ? null : objectMapper.writeValueAsString(Map.of("params", params));
            Map<String, Object> reply = send(session, method, URI.create(apiUrl() + path), body);
            Object location = reply.get("location");
            if (location == null) {
                return reply;
            }
            long deadline = System.currentTimeMillis() + TIMEOUT.toMillis();
            while (System.currentTimeMillis() < deadline) {
                Map<String, Object> job = send(session, "GET", URI.create(location.toString()), null);
                if (!job.containsKey("location")) {
                    return job;
                }
                Thread.sleep(POLL_MILLIS);
            }
            throw new IllegalStateException("CBT call " + path + " timed out waiting for " + location);
        } catch (IOException e) {
            throw new IllegalStateException("CBT call " + path + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted during CBT call " + path, e);
        }
    }

    /**
     * One request; a running job (202/503) answers with its location, so the caller polls on.
     */
    private Map<String, Object> send(String session, String method, URI uri, String body)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(TIMEOUT)
                .header("Accept", "application/json")
                .header("Authorization", "OAuth " + session)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        Map<String, Object> reply = response.body().isBlank() ? new LinkedHashMap<>()
                : objectMapper.readValue(response.body(), new TypeReference<LinkedHashMap<String, Object>>() { });
        if (response.statusCode() == 202 || response.statusCode() == 503) {
            reply.putIfAbsent("location", uri.toString());
            return reply;
        }
        Object error = reply.get("error");
        if (response.statusCode() >= 400 || (error instanceof Map<?, ?> map && !map.isEmpty())) {
            throw new IllegalStateException("CBT API error for " + uri.getPath() + ": HTTP " + response.statusCode()
                    + " " + response.body());
        }
        return reply;
    }

    private String apiUrl() {
        return "http://" + properties.getHost() + ":" + properties.getPort() + "/zstack";
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }
}
