package org.fenlario.adapter.api.imagetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.fenlario.adapter.PlatformApiTestSupport;
import org.fenlario.adapter.config.AdapterDataAgentProperties;
import org.fenlario.stub.agent.DataAgentServer;

/**
 * Transfers with the host data agent enabled, against the agent stand-in on loopback (the seed's hosts are
 * 127.0.0.1, so the agent of every NBD export is this one).
 */
class DataAgentTransfersTest extends PlatformApiTestSupport {

    private static final String NFS_STORAGE_DOMAIN = "bb04c92f-99f3-44d8-948a-e48a49744e0f";
    private static final int MIB = 1 << 20;
    private static final DataAgentServer AGENT = startAgent();

    @Autowired
    AdapterDataAgentProperties agentProperties;

    @TempDir
    Path tmp;

    private static DataAgentServer startAgent() {
        try {
            return DataAgentServer.start("127.0.0.1", 0, "agent-token");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void agent(DynamicPropertyRegistry registry) {
        registry.add("adapter.data-agent.enabled", () -> "true");
        registry.add("adapter.data-agent.port", AGENT::port);
        registry.add("adapter.data-agent.admin-token", () -> "agent-token");
        registry.add("adapter.data-agent.health-check-retries", () -> "1");
        registry.add("adapter.data-agent.health-check-timeout-seconds", () -> "2");
    }

    @Test
    void rawUploadGoesThroughTheAgent() throws Exception {
        String diskId = createDisk(2 * MIB);
        JsonNode transfer = createTransfer(diskId);
        String id = transfer.path("id").asText();
        String agentUrl = "http://127.0.0.1:" + AGENT.port() + "/images/" + id;
        assertEquals(agentUrl, transfer.path("proxy_url").asText());

        byte[] data = new byte[2 * MIB];
        new Random(5).nextBytes(data);
        assertEquals(200, agentPut(agentUrl, data, MIB, MIB));
        assertEquals(200, agentPut(agentUrl, data, 0, MIB));
        finalizeToSuccess(id);

        assertArrayEquals(data, volumeBytes(diskId));
        // Finalize closed the agent's transfer.
        assertEquals(404, agentPut(agentUrl, data, 0, 1));
    }

    @Test
    void agentNotRunningFallsBackOrFails() throws Exception {
        int port = agentProperties.getPort();
        try (ServerSocket free = new ServerSocket(0)) {
            agentProperties.setPort(free.getLocalPort());
        }
        try {
            agentProperties.setFallbackToMn(true);
            String proxyUrl = createTransfer(createDisk(MIB)).path("proxy_url").asText();
            assertTrue(proxyUrl.startsWith(uri("/ovirt-engine/api/images/").toString()), proxyUrl);

            agentProperties.setFallbackToMn(false);
            HttpResponse<String> refused = post(createDisk(MIB));
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("is not healthy after 1 attempts"), refused.body());
        } finally {
            agentProperties.setPort(port);
            agentProperties.setFallbackToMn(false);
        }
    }

    private String createDisk(long size) throws Exception {
        HttpResponse<String> response = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/disks"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"agent-upload\",\"format\":\"raw\",\"provisioned_size\":" + size
                        + ",\"storage_domains\":{\"storage_domain\":[{\"id\":\"" + NFS_STORAGE_DOMAIN + "\"}]}}")));
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body()).path("id").asText();
    }

    private HttpResponse<String> post(String diskId) throws Exception {
        return signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/imagetransfers")).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"direction\":\"upload\",\"format\":\"raw\",\"disk\":{\"id\":\"" + diskId + "\"}}")));
    }

    private JsonNode createTransfer(String diskId) throws Exception {
        HttpResponse<String> response = post(diskId);
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static int agentPut(String url, byte[] data, int offset, int length) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + data.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data, offset, length)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private void finalizeToSuccess(String id) throws Exception {
        assertEquals(200, signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/imagetransfers/" + id + "/finalize"))
                .POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        String phase = "";
        for (int i = 0; i < 100 && !phase.startsWith("finished"); i++) {
            Thread.sleep(200);
            phase = getJson("/ovirt-engine/api/imagetransfers/" + id).path("phase").asText();
        }
        assertEquals("finished_success", phase);
    }

    private byte[] volumeBytes(String diskId) throws Exception {
        Path out = tmp.resolve("volume.raw");
        Process process = new ProcessBuilder("qemu-img", "convert", "-U", "-f", "qcow2", "-O", "raw",
                PLATFORM.dataDir().resolve(diskId.replace("-", "") + ".qcow2").toString(), out.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return Files.readAllBytes(out);
    }
}
