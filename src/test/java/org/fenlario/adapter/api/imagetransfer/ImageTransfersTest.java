/*
 * Checks the adapter's image upload path. A disk is created through the disks API and a transfer
 * is opened for it. Byte ranges go in with PUT, and zero or flush requests with PATCH. Finalize is
 * polled until a finished phase, and the volume's bytes are then compared with what was sent. The
 * cow case uploads a qcow2 image in two concurrent halves; it also checks that zero guest areas
 * stay unallocated and that an image naming a host backing file is refused. Other tests cover a
 * transfer bound to an existing image and requests refused with 400 or 404.
 */
package org.fenlario.adapter.api.imagetransfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.SubmissionPublisher;
import java.util.stream.StreamSupport;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.fenlario.adapter.PlatformApiTestSupport;

/**
 * Uploads into disks made by {@code POST /disks} on the stand-in's NFS primary storage, over HTTPS into the volume's NBD
 * export; the volume's qcow2 file is then read back with qemu-img.
 */
class ImageTransfersTest extends PlatformApiTestSupport {

    /**
     * The storage domain that every disk here is created in.
     */
    private static final String NFS_STORAGE_DOMAIN = "bb04c92f-99f3-44d8-948a-e48a49744e0f";
    private static final int MIB = 1 << 20;

    @TempDir
    Path tmp;

    @Test
    void rawUploadInChunksOutOfOrderWithZeroAndFlush() throws Exception {
        String diskId = createDisk(3 * MIB);
        JsonNode transfer = createTransfer("{\"direction\":\"upload\",\"format\":\"raw\",\"disk\":{\"id\":\"" + diskId + "\"}}");
        String id = transfer.path("id").asText();
        assertEquals("transferring", transfer.path("phase").asText());
        // OPTIONS on the image URL must advertise exactly these four methods.
        HttpResponse<String> options = send(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + id))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals("GET, PUT, PATCH, OPTIONS", options.headers().firstValue("Allow").orElse(""));

        byte[] data = new byte[3 * MIB];
        // Seeded, so the data repeats on every run.
        new Random(7).nextBytes(data);
        // The last MiB goes first (bytes 2097152-3145727/3145728), then the first two MiB (bytes
        // 0-2097151/3145728).
        put(id, data, 2 * MIB, MIB);
        put(id, data, 0, 2 * MIB);
        // Zeroes 4096 bytes at offset 1048576 after data was written there, so the zeros must win.
        patch(id, "{\"op\":\"zero\",\"offset\":" + MIB + ",\"size\":4096}");
        patch(id, "{\"op\":\"flush\"}");
        // Zeroes the same range, 1048576 to 1052671, in the expected copy.
        Arrays.fill(data, MIB, MIB + 4096, (byte) 0);
        finalizeTo(id, "finished_success");

        assertArrayEquals(data, volumeBytes(diskId));
    }

    @Test
    void qcow2UploadIsConvertedAndOnlyDataIsWritten() throws Exception {
        Path raw = tmp.resolve("guest.raw");
        byte[] guest = new byte[4 * MIB];
        new Random(11).nextBytes(guest);
        // MiB 1 to 3 of the guest are zero, so the converted image carries no data for that range.
        Arrays.fill(guest, MIB, 3 * MIB, (byte) 0);
        Files.write(raw, guest);
        Path image = tmp.resolve("guest.qcow2");
        run("qemu-img", "convert", "-f", "raw", "-O", "qcow2", raw.toString(), image.toString());
        byte[] qcow2 = Files.readAllBytes(image);

        String diskId = createDisk(4 * MIB);
        String id = createTransfer("{\"direction\":\"upload\",\"format\":\"cow\",\"disk\":{\"id\":\"" + diskId + "\"}}")
                .path("id").asText();
        // For example, a 1001-byte file gives a half of 500, so the first PUT covers bytes 0-499
        // and the second covers bytes 500-1000.
        int half = qcow2.length / 2;
        // Both halves are in flight at once: the second half's body is held back until the first
        // half waits behind it.
        SubmissionPublisher<ByteBuffer> held = new SubmissionPublisher<>();
        // fromPublisher is given a fixed length, so the request completes only after the publisher
        // has delivered exactly length - half bytes.
        CompletableFuture<HttpResponse<String>> second = clientTrusting(Files.readString(Path.of("target/test-tls/root-ca.crt")))
                .sendAsync(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + id))
                .header("Content-Range", "bytes " + half + "-" + (qcow2.length - 1) + "/" + qcow2.length)
                .PUT(HttpRequest.BodyPublishers.fromPublisher(held, qcow2.length - half)).build(), HttpResponse.BodyHandlers.ofString());
        // SubmissionPublisher hands items only to current subscribers, so submitting before the
        // client subscribes would lose bytes.
        while (held.getNumberOfSubscribers() == 0) {
            Thread.sleep(10);
        }
        // One byte of the second half is sent, so that request has started its body but cannot
        // finish yet.
        held.submit(ByteBuffer.wrap(qcow2, half, 1));
        // Gives the server time to take in the held request before the first half starts.
        Thread.sleep(500);
        CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
            try {
                put(id, qcow2, 0, half);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Lets the first half reach the server while the second half is still held back.
        Thread.sleep(500);
        // The rest, starting at half + 1, completes the length - half bytes; close then ends the
        // stream.
        held.submit(ByteBuffer.wrap(qcow2, half + 1, qcow2.length - half - 1));
        held.close();
        // put asserts 200 internally; a failure surfaces here as an IllegalStateException, wrapped
        // by join in a CompletionException.
        first.join();
        assertEquals(200, second.join().statusCode());
        finalizeTo(id, "finished_success");

        assertArrayEquals(guest, volumeBytes(diskId));
        // The guest's zero middle was never written: the volume's file holds no data there.
        JsonNode map = JSON.readTree(run("qemu-img", "map", "--output=json", volumeFile(diskId).toString()));
        assertTrue(StreamSupport.stream(map.spliterator(), false).anyMatch(e -> e.path("start").asLong() == MIB
                && e.path("length").asLong() == 2 * MIB && !e.path("data").asBoolean()), map.toString());

        // An image whose header names a file of this host as its backing file is refused, and
        // nothing of that file reaches the volume.
        Path backed = tmp.resolve("backed.qcow2");
        // The header names the raw guest file on this host as its backing file, and -F raw gives
        // that file's format.
        run("qemu-img", "create", "-q", "-f", "qcow2", "-b", raw.toString(), "-F", "raw", backed.toString());
        byte[] header = Files.readAllBytes(backed);
        String refusedDisk = createDisk(4 * MIB);
        String refused = createTransfer("{\"direction\":\"upload\",\"format\":\"cow\",\"disk\":{\"id\":\"" + refusedDisk + "\"}}")
                .path("id").asText();
        // Only the small qcow2 file is uploaded; it holds the header and no guest data.
        put(refused, header, 0, header.length);
        finalizeTo(refused, "finished_failure");
        // The volume must stay all zeros across its 4 MiB.
        assertArrayEquals(new byte[4 * MIB], volumeBytes(refusedDisk));
    }

    @Test
    void uploadBoundToAnExistingImageIsFinishedAtOnce() throws Exception {
        // Names an image rather than a disk, and the transfer comes back already finished_success.
        JsonNode transfer = createTransfer("{\"direction\":\"upload\",\"image\":{\"id\":\"e8a39fe1e9234fa0b32a3f8703f61c67\"}}");
        assertEquals("finished_success", transfer.path("phase").asText());
        JsonNode read = getJson("/ovirt-engine/api/imagetransfers/" + transfer.path("id").asText());
        assertEquals("finished_success", read.path("phase").asText());
        // The id may come back with hyphens, so they are removed before comparing.
        assertEquals("e8a39fe1e9234fa0b32a3f8703f61c67", read.path("image").path("id").asText().replace("-", ""));
        // Finalizing a transfer that is already finished still answers 200 and keeps
        // finished_success.
        finalizeTo(transfer.path("id").asText(), "finished_success");
    }

    @Test
    void refusedTransfers() throws Exception {
        // An unknown disk gives 404, an unknown direction gives 400, and a download naming only a
        // disk, with no backup, gives 400.
        assertEquals(404, post("{\"direction\":\"upload\",\"disk\":{\"id\":\"0f0f0f0f-0000-0000-0000-000000000000\"}}").statusCode());
        assertEquals(400, post("{\"direction\":\"sideways\",\"disk\":{\"id\":\"0f0f0f0f-0000-0000-0000-000000000000\"}}").statusCode());
        assertEquals(400, post("{\"direction\":\"download\",\"disk\":{\"id\":\"0f0f0f0f-0000-0000-0000-000000000000\"}}").statusCode());
        String unknown = "/ovirt-engine/api/imagetransfers/0f0f0f0f-0000-0000-0000-000000000000";
        // An unknown transfer id gives 404 for both the read and the finalize.
        assertEquals(404, signedIn(HttpRequest.newBuilder(uri(unknown))).statusCode());
        assertEquals(404, post(unknown + "/finalize", "").statusCode());
    }

    /**
     * Creates a raw disk of the given size in the storage domain above, requires 201 and returns
     * the disk's id.
     */
    private String createDisk(long size) throws Exception {
        HttpResponse<String> response = signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/disks"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"upload-target\",\"format\":\"raw\",\"provisioned_size\":" + size
                        + ",\"storage_domains\":{\"storage_domain\":[{\"id\":\"" + NFS_STORAGE_DOMAIN + "\"}]}}")));
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body()).path("id").asText();
    }

    /**
     * This one-argument post always targets the image transfers collection; the two-argument post
     * that takes a path is the inherited one.
     */
    private HttpResponse<String> post(String body) throws Exception {
        return signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/imagetransfers"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private JsonNode createTransfer(String body) throws Exception {
        HttpResponse<String> response = post(body);
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /**
     * The Content-Range total is the whole array's length, so in the qcow2 cases it is the file's
     * size, not the disk's.
     */
    private void put(String id, byte[] data, int offset, int length) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + id))
                .header("Content-Range", "bytes " + offset + "-" + (offset + length - 1) + "/" + data.length)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data, offset, length)));
        assertEquals(200, response.statusCode(), response.body());
    }

    private void patch(String id, String body) throws Exception {
        HttpResponse<String> response = send(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + id))
                .header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(body)));
        assertEquals(200, response.statusCode(), response.body());
    }

    /**
     * Requires 200 from finalize, then polls up to 100 times at 200 ms intervals until the phase
     * starts with finished. It then compares the phase with expected, which may be
     * finished_failure.
     */
    private void finalizeTo(String id, String expected) throws Exception {
        assertEquals(200, signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/imagetransfers/" + id + "/finalize"))
                .POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        String phase = "";
        for (int i = 0; i < 100 && !phase.startsWith("finished"); i++) {
            Thread.sleep(200);
            phase = getJson("/ovirt-engine/api/imagetransfers/" + id).path("phase").asText();
        }
        assertEquals(expected, phase);
    }
}
