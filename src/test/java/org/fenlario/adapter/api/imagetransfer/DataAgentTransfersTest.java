/*
 * Runs uploads and backup downloads with the host data agent enabled, against an agent server on
 * loopback that is started once per class. The dynamic properties point the adapter at that
 * server's port and token and allow one two-second health check. As a result, proxy URLs are
 * handed out on the agent, and a dead port is noticed quickly. One test moves bytes through the
 * agent and checks both the volume and the backup download. The other points the shared properties
 * bean at a closed port and restores it in finally.
 */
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.fenlario.adapter.PlatformApiTestSupport;
import org.fenlario.adapter.config.AdapterDataAgentProperties;
import org.fenlario.stub.agent.DataAgentServer;

/**
 * Transfers with the host data agent enabled, against the agent stand-in on loopback (the platform stand-in exports
 * volumes on 127.0.0.1, so the agent of every NBD export is this one).
 */
class DataAgentTransfersTest extends PlatformApiTestSupport {

    /**
     * One mebibyte; the disks here are one or two of these.
     */
    private static final int MIB = 1 << 20;
    /**
     * Started during class initialization, before the Spring context, so its port can be passed
     * into the properties below.
     */
    private static final DataAgentServer AGENT = startAgent();

    @Autowired
    AdapterDataAgentProperties agentProperties;

    /**
     * Port 0 lets the OS pick a free port; the checked exception is wrapped because a static
     * initializer cannot throw it.
     */
    private static DataAgentServer startAgent() {
        try {
            return DataAgentServer.start("127.0.0.1", 0, "agent-token");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registered before the context starts. The token must match the agent's own, and one retry
     * with a two-second timeout produces the "after 1 attempts" message asserted below.
     */
    @DynamicPropertySource
    static void agent(DynamicPropertyRegistry registry) {
        registry.add("adapter.data-agent.enabled", () -> "true");
        // A supplier resolved when the context reads the property, which yields the agent's actual
        // port.
        registry.add("adapter.data-agent.port", AGENT::port);
        registry.add("adapter.data-agent.admin-token", () -> "agent-token");
        registry.add("adapter.data-agent.health-check-retries", () -> "1");
        registry.add("adapter.data-agent.health-check-timeout-seconds", () -> "2");
    }

    @Test
    void rawUploadAndBackupDownloadGoThroughTheAgent() throws Exception {
        String vm = createVm("agent-vm", "");
        String disk = createDisk("agent-disk", 2 * MIB);
        JsonNode upload = createTransfer("{\"direction\":\"upload\",\"format\":\"raw\",\"disk\":{\"id\":\"" + disk + "\"}}");
        String uploadUrl = agentUrl(upload);
        byte[] data = new byte[2 * MIB];
        // A fixed seed keeps the data the same on every run.
        new Random(5).nextBytes(data);
        // The second MiB goes first, so out-of-order ranges are exercised; its Content-Range is
        // bytes 1048576-2097151/2097152.
        assertEquals(200, agentPut(uploadUrl, data, MIB, MIB));
        assertEquals(200, agentPut(uploadUrl, data, 0, MIB));
        finalizeToSuccess(upload.path("id").asText());
        assertArrayEquals(data, volumeBytes(disk));
        // Finalize closed the agent's transfer.
        assertEquals(404, agentPut(uploadUrl, data, 0, 1));

        // Attaches the uploaded disk so the VM's backup can include it.
        postOk("/ovirt-engine/api/vms/" + vm + "/diskattachments", "{\"interface\":\"virtio\",\"disk\":{\"id\":\"" + disk + "\"}}");
        String backup = postOk("/ovirt-engine/api/vms/" + vm + "/backups", "{\"disks\":{\"disk\":[{\"id\":\"" + disk + "\"}]}}")
                .path("id").asText();
        String phase = "";
        // Polls up to 100 times at 100 ms intervals (about 10 s) and stops on ready; the loop has
        // no check of its own.
        for (int i = 0; i < 100 && !"ready".equals(phase); i++) {
            Thread.sleep(100);
            phase = getJson("/ovirt-engine/api/vms/" + vm + "/backups/" + backup).path("phase").asText();
        }
        JsonNode download = createTransfer("{\"direction\":\"download\",\"format\":\"raw\",\"backup\":{\"id\":\"" + backup
                + "\"},\"disk\":{\"id\":\"" + disk + "\"}}");
        HttpRequest viaAgent = HttpRequest.newBuilder(URI.create(agentUrl(download))).build();
        // A download straight from the agent over plain HTTP must return the uploaded bytes.
        assertArrayEquals(data, HttpClient.newHttpClient().send(viaAgent, HttpResponse.BodyHandlers.ofByteArray()).body());
        // The adapter's own images endpoint, over HTTPS, must serve the same bytes for the same
        // transfer.
        HttpRequest viaAdapter = HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + download.path("id").asText())).build();
        assertArrayEquals(data, clientTrusting(Files.readString(Path.of("target/test-tls/root-ca.crt")))
                .send(viaAdapter, HttpResponse.BodyHandlers.ofByteArray()).body());
        finalizeToSuccess(download.path("id").asText());
        assertEquals("succeeded", postOk("/ovirt-engine/api/vms/" + vm + "/backups/" + backup + "/finalize", "").path("phase").asText());
    }

    @Test
    void agentNotRunningFallsBackOrFails() throws Exception {
        // Saved so that finally can restore the shared bean for other tests.
        int port = agentProperties.getPort();
        // Opening and closing a socket on port 0 yields a port that has nothing listening on it
        // once the socket is closed.
        try (ServerSocket free = new ServerSocket(0)) {
            agentProperties.setPort(free.getLocalPort());
        }
        try {
            agentProperties.setFallbackToMn(true);
            // With fallback on, the unhealthy agent is bypassed and proxy_url points at the
            // adapter's images endpoint.
            String proxyUrl = createTransfer(uploadOf(createDisk("agent-fallback", MIB))).path("proxy_url").asText();
            assertTrue(proxyUrl.startsWith(uri("/ovirt-engine/api/images/").toString()), proxyUrl);

            agentProperties.setFallbackToMn(false);
            // With fallback off, creating the transfer must fail with 500 and the health check
            // message.
            HttpResponse<String> refused = post("/ovirt-engine/api/imagetransfers", uploadOf(createDisk("agent-refused", MIB)));
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("is not healthy after 1 attempts"), refused.body());
        } finally {
            agentProperties.setPort(port);
            agentProperties.setFallbackToMn(false);
        }
    }

    private static String uploadOf(String disk) {
        return "{\"direction\":\"upload\",\"format\":\"raw\",\"disk\":{\"id\":\"" + disk + "\"}}";
    }

    private JsonNode createTransfer(String body) throws Exception {
        HttpResponse<String> response = post("/ovirt-engine/api/imagetransfers", body);
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** The transfer's proxy URL, which must be the agent's. */
    private static String agentUrl(JsonNode transfer) {
        // Builds the expected URL from the agent's port and the transfer id, then asserts that
        // proxy_url equals it.
        String url = "http://127.0.0.1:" + AGENT.port() + "/images/" + transfer.path("id").asText();
        assertEquals(url, transfer.path("proxy_url").asText());
        return url;
    }

    /**
     * PUTs the slice from offset to offset + length with a Content-Range whose total is the whole
     * array's length. It uses a plain client and returns only the status.
     */
    private static int agentPut(String url, byte[] data, int offset, int length) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + data.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data, offset, length)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /**
     * Finalizes, then polls up to 100 times at 200 ms intervals (about 20 s) until the phase
     * starts with finished, and requires finished_success.
     */
    private void finalizeToSuccess(String id) throws Exception {
        postOk("/ovirt-engine/api/imagetransfers/" + id + "/finalize", "");
        String phase = "";
        for (int i = 0; i < 100 && !phase.startsWith("finished"); i++) {
            Thread.sleep(200);
            phase = getJson("/ovirt-engine/api/imagetransfers/" + id).path("phase").asText();
        }
        assertEquals("finished_success", phase);
    }
}
