/*
 * Submits a job to AsyncJobManager that blocks on a latch, then reads that job and a never-issued
 * id back over the jobs API, and checks that a job read needs a sign-in and a GUID. The latch
 * keeps the first job running while the API is queried. The finally block must release the latch
 * before the test ends.
 */
package org.fenlario.adapter.api.job;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpRequest;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.adapter.PlatformApiTestSupport;
import org.fenlario.adapter.service.job.AsyncJobManager;

/**
 * Jobs as the adapter records them (write actions submit them) and reads them back by id.
 */
class JobReadTest extends PlatformApiTestSupport {

    @Autowired
    AsyncJobManager jobs;

    @Test
    void aRunningJobIsStartedAnIdNeverIssuedIsFinishedAndTheListStaysEmpty() throws Exception {
        // One count: the job body waits until countDown in the finally block, so the job is still
        // running during every read inside the try.
        CountDownLatch release = new CountDownLatch(1);
        String running = jobs.submit("Reading jobs", () -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the job's thread still sees the interruption
                // after the body returns.
                Thread.currentThread().interrupt();
            }
        });
        try {
            JsonNode job = getJson("/ovirt-engine/api/jobs/" + running);
            assertThat(job.path("status").asText()).isEqualTo("started");
            assertThat(job.path("description").asText()).isEqualTo("Reading jobs");
            assertThat(job.path("auto_cleared").asText()).isEqualTo("false");
            // The job list is expected to be empty even while this job is running.
            assertThat(getJson("/ovirt-engine/api/jobs").path("job")).isEmpty();
        } finally {
            release.countDown();
        }
        // A random UUID was never submitted, yet it reads as a finished, auto-cleared job with an
        // empty description rather than as a 404.
        JsonNode never = getJson("/ovirt-engine/api/jobs/" + UUID.randomUUID());
        assertThat(never.path("status").asText()).isEqualTo("finished");
        assertThat(never.path("auto_cleared").asText()).isEqualTo("true");
        assertThat(never.path("description").asText()).isEmpty();
    }

    @Test
    void aJobNeedsASignInAndAGuid() throws Exception {
        String path = "/ovirt-engine/api/jobs/" + UUID.randomUUID();
        assertThat(get(path, "application/json").statusCode()).isEqualTo(401);
        // Signed in, but with a path segment that is not a GUID, the read is refused with 400
        // rather than 404.
        assertThat(signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/jobs/not-a-guid"))).statusCode()).isEqualTo(400);
    }
}
