/*
 * Runs ZeroSampleProbe.main in-process against a PlatformServer loaded from the seed file and
 * checks the JSON summary it prints. A volume without data samples all zero, 202 job locations on
 * another host name are followed, data written at a sampled offset fails the run, and a missing
 * password is rejected. All tests share one server, started before the first test and stopped
 * after the last.
 */
package org.fenlario.adapter.validation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.fenlario.stub.platform.PlatformServer;

/**
 * The probe run as its own program against the platform stand-in.
 */
class ZeroSampleProbeTest {

    /**
     * Identifiers the tests pass as VM and volume UUIDs; they must match entries in the seed file.
     */
    static final String VM_PAUSED = "c450181d3390422d9c33cf61fb93f2b4";
    static final String VM_STOPPED = "68be161b7b5f4f26b0da5e1adfc21496";
    static final String VM_STOPPED_DATA = "e6bb28aea90245ec9f87af894016050b";

    static PlatformServer platform;

    @BeforeAll
    static void startPlatform() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through platform.port().
        platform = PlatformServer.start("127.0.0.1", 0, Path.of("stubs/platform/seed.json"));
    }

    @AfterAll
    static void stopPlatform() {
        platform.stop();
    }

    /**
     * Swaps System.out for a buffer while the probe runs and restores it in finally, so a throwing
     * probe still leaves the real stream in place; returns what was printed.
     */
    String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ZeroSampleProbe.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    String apiUrl() {
        return "--api-url=http://127.0.0.1:" + platform.port();
    }

    @Test
    void volumeWithoutDataSamplesAllZero() throws Exception {
        String summary = run(apiUrl(), "--password=password", "--vm-uuid=" + VM_PAUSED);
        // The summary is pretty-printed JSON, hence the spaces around each colon.
        assertThat(summary).contains("\"allSamplesZero\" : true").contains("\"nbdUri\" : \"nbd://127.0.0.1:");
    }

    /**
     * In front of the stand-in, export and unexport answer 202 with the job's absolute location,
     * named by "localhost" while the probe is given 127.0.0.1; polling the job gives the result.
     */
    @Test
    void jobsAtAnAbsoluteLocationOfAnotherHostFormAreFollowed() throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        Map<String, byte[]> jobs = new ConcurrentHashMap<>();
        HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Forwards each request to the platform with its method, body and Authorization header,
        // unless the path is a recorded job, whose stored reply is served with 200.
        front.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] reply = jobs.get(path);
            int status = 200;
            if (reply == null) {
                HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + platform.port() + path))
                        .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                exchange.getRequestHeaders().getOrDefault("Authorization", List.of()).forEach(v -> forward.header("Authorization", v));
                try {
                    HttpResponse<byte[]> response = client.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
                    reply = response.body();
                    status = response.statusCode();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // A cbt-task reply is stored as a job numbered by the jobs recorded so far. The
                // client gets 202 and an absolute location naming localhost and this front
                // server's port.
                if (path.startsWith("/zstack/v1/cbt-task/")) {
                    String job = "/zstack/v1/api-jobs/" + jobs.size();
                    jobs.put(job, reply);
                    reply = ("{\"location\":\"http://localhost:" + front.getAddress().getPort() + job + "\"}").getBytes(StandardCharsets.UTF_8);
                    status = 202;
                }
            }
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        front.start();
        try {
            String summary = run("--api-url=http://127.0.0.1:" + front.getAddress().getPort(), "--password=password", "--vm-uuid=" + VM_PAUSED);
            assertThat(summary).contains("\"allSamplesZero\" : true");
            // Two jobs means both cbt-task calls were answered with a job location.
            assertThat(jobs).hasSize(2);
        } finally {
            front.stop(0);
        }
    }

    @Test
    void dataAtASampledOffsetFailsTheRun() throws Exception {
        // Creates a 5G qcow2 as the data volume in the platform's data directory and writes 4096
        // bytes of 0x5a at offset 0, so the sample there is not zero.
        Path volume = platform.dataDir().resolve(VM_STOPPED_DATA + ".qcow2");
        new ProcessBuilder("qemu-img", "create", "-q", "-f", "qcow2", volume.toString(), "5G").inheritIO().start().waitFor();
        new ProcessBuilder("qemu-io", "-f", "qcow2", "-c", "write -P 0x5a 0 4096", volume.toString()).start().waitFor();

        // Output is captured by hand instead of through run because main is expected to throw, and
        // the printed summary is still checked afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertThatThrownBy(() -> ZeroSampleProbe.main(new String[] {apiUrl(), "--password=password",
                    "--vm-uuid=" + VM_STOPPED, "--volume-uuid=" + VM_STOPPED_DATA}))
                    .hasMessageContaining("not all zero");
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString()).contains("\"allSamplesZero\" : false").contains("\"firstNonZeroValue\" : \"0x5a\"");
    }

    @Test
    void missingPasswordWithoutSessionIsAUsageError() {
        // With neither --password nor --session-uuid, the probe throws IllegalArgumentException
        // with this exact message.
        assertThatThrownBy(() -> run(apiUrl(), "--vm-uuid=" + VM_PAUSED))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("--password is required when --session-uuid is absent");
    }
}
