/*
 * Drives the backup API end to end against running and stopped VMs. Each test builds a VM with a 1
 * MiB data disk through vmWithDisk and fills chosen 64 KiB blocks through write. It then starts a
 * backup, polls ready until the backup leaves the initializing phase, opens a raw download with
 * download and reads it through image. The volume content captured by volumeBytes when the backup
 * is ready is the expected download, and later writes show the download stays fixed at that point.
 * Each backup ends with finish, transfer first, and the repository is read or altered directly to
 * check or set stored session state.
 */
package org.fenlario.adapter.api.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.adapter.PlatformApiTestSupport;
import org.fenlario.adapter.persistence.BackupSessionRepository;
import org.fenlario.adapter.persistence.entity.BackupSessionEntity;
import org.fenlario.adapter.service.backup.status.BackupStatus;

/**
 * Backups of VMs made here (a data disk on NFS attached to each), with guest data written into the volume's qcow2 file
 * between the platform's steps, and downloads through image transfers compared with the file's content.
 */
class BackupsTest extends PlatformApiTestSupport {

    /**
     * One mebibyte, the size of every data disk made here; it spans 16 blocks of BLOCK bytes.
     */
    private static final int SIZE = 1 << 20;
    /**
     * 64 KiB unit for writes and byte ranges; for example, block 5 covers offsets 327680 to
     * 393215.
     */
    private static final int BLOCK = 65536;

    /**
     * Gives direct access to stored backup sessions, so tests can read their bitmaps and CBT task
     * id or force a status.
     */
    @Autowired
    BackupSessionRepository backupSessions;

    @TempDir
    Path tmp;

    @Test
    void fullBackupOfARunningVmIsDownloadedAsItWasWhenReady() throws Exception {
        // A running VM, so the backup is taken from a live disk.
        String[] vmDisk = vmWithDisk("b-full", true);
        String vm = vmDisk[0];
        String disk = vmDisk[1];
        // Two different patterns at block 0 and block 5 make a misplaced range visible in the
        // comparisons below.
        write(disk, 0x11, 0, BLOCK);
        write(disk, 0x12, 5 * BLOCK, BLOCK);
        // Names the data disk explicitly, so the backup holds only that disk, as the disk list
        // check below confirms.
        String body = "{\"disks\":{\"disk\":[{\"id\":\"" + disk + "\"}]}}";
        JsonNode created = postOk("/ovirt-engine/api/vms/" + vm + "/backups", body);
        assertEquals("initializing", created.path("phase").asText());
        // Posting the same request again while the first backup is still initializing must return
        // the same session id, not start a second backup.
        assertEquals(created.path("id").asText(), postOk("/ovirt-engine/api/vms/" + vm + "/backups", body).path("id").asText());
        JsonNode backup = ready(vm, created.path("id").asText());
        JsonNode disks = getJson("/ovirt-engine/api/vms/" + vm + "/backups/" + backup.path("id").asText() + "/disks");
        assertEquals(1, disks.path("disk").size());
        assertEquals(disk, disks.path("disk").get(0).path("id").asText());
        // Content of the volume when the backup became ready; the download must match this, not
        // the disk's later content.
        byte[] expected = volumeBytes(disk);
        // A guest write made after ready, which the download must not show.
        write(disk, 0x33, 0, BLOCK);

        String transfer = download(backup, disk);
        assertArrayEquals(expected, image(transfer, null).body());
        // Requests block 5 only, bytes=327680-393215, which must be answered with 206 and a
        // Content-Range whose total is SIZE, 1048576.
        HttpResponse<byte[]> part = image(transfer, "bytes=" + 5 * BLOCK + "-" + (6 * BLOCK - 1));
        assertEquals(206, part.statusCode());
        assertEquals("bytes " + 5 * BLOCK + "-" + (6 * BLOCK - 1) + "/" + SIZE, part.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(expected, 5 * BLOCK, 6 * BLOCK), part.body());
        // A range starting at SIZE begins past the last byte, so it cannot be satisfied and gets
        // 416.
        assertEquals(416, image(transfer, "bytes=" + SIZE + "-").statusCode());
        JsonNode extents = JSON.readTree(send(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + transfer + "/extents"))).body());
        // A full backup reports the whole disk as one data extent that is neither zero nor a hole.
        assertEquals("[{\"start\":0,\"length\":" + SIZE + ",\"zero\":false,\"hole\":false}]", extents.toString());
        // A disk id other than the one disk in this backup cannot be downloaded from it, so the
        // request gets 400.
        assertEquals(400, transferRequest(backup, "2514a3ff-48bb-4a54-b9cb-8f40361c81af").statusCode());
        finish(vm, backup, transfer);
    }

    @Test
    void incrementalBackupStartsFromThePriorBitmapAndChainsItsCheckpoint() throws Exception {
        String[] vmDisk = vmWithDisk("b-incr", true);
        String vm = vmDisk[0];
        String disk = vmDisk[1];
        // Blocks 0 to 2 get data before the full backup, so they do not count as changed for the
        // incremental.
        write(disk, 0x11, 0, 3 * BLOCK);
        // An empty body gives a backup with no from checkpoint; its to_checkpoint_id becomes the
        // base of the next backup.
        JsonNode full = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups", "{}").path("id").asText());
        finish(vm, full, null);
        // Changes blocks 2 and 3 (offsets 131072 to 262143) after the full backup; these are the
        // only changes the incremental should track.
        write(disk, 0x22, 2 * BLOCK, 2 * BLOCK);

        String from = full.path("to_checkpoint_id").asText();
        JsonNode incremental = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups",
                "{\"from_checkpoint_id\":\"" + from + "\"}").path("id").asText());
        assertEquals(from, incremental.path("from_checkpoint_id").asText());
        // The per-disk bitmaps are stored as JSON that maps each disk id to a string holding more
        // JSON. The metadata field inside is again a JSON string, hence the nested readTree calls.
        String bitmaps = backupSessions.findById(incremental.path("id").asText()).orElseThrow().getDiskBitmaps();
        String prior = backupSessions.findById(full.path("id").asText()).orElseThrow().getCbtLastBitmapName();
        JsonNode stored = JSON.readTree(JSON.readTree(bitmaps).path(disk).asText());
        // The incremental must start from the bitmap name that the full backup recorded as its
        // last CBT bitmap.
        assertEquals(prior, JSON.readTree(stored.path("metadata").asText()).path("bitmapName").asText());
        // Two bytes for the 1 MiB disk, expected after only blocks 2 and 3 have changed since the
        // full backup.
        assertArrayEquals(new byte[] {0b1100, 0}, Base64.getDecoder().decode(stored.path("bitmapBase64").asText()));
        byte[] expected = volumeBytes(disk);
        // As in the full case, this write after ready must be absent from the downloaded bytes.
        write(disk, 0x33, 0, BLOCK);

        String transfer = download(incremental, disk);
        // context=dirty asks for dirty extents. The assertion expects one extent spanning all
        // 1048576 bytes marked dirty, even though the stored bitmap has only two blocks set.
        JsonNode dirty = JSON.readTree(send(HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + transfer + "/extents?context=dirty"))).body());
        assertEquals("[{\"start\":0,\"length\":" + SIZE + ",\"zero\":false,\"dirty\":true}]", dirty.toString());
        assertArrayEquals(expected, image(transfer, null).body());
        finish(vm, incremental, transfer);

        // Checkpoints are listed oldest first: the full backup's checkpoint, then the
        // incremental's, whose parent is the first.
        JsonNode checkpoints = getJson("/ovirt-engine/api/vms/" + vm + "/checkpoints").path("checkpoint");
        assertEquals(from, checkpoints.get(0).path("id").asText());
        assertEquals(from, checkpoints.get(1).path("parent_id").asText());
        // Deleting the root checkpoint must leave the incremental's checkpoint as the only one,
        // now with no parent_id.
        signedIn(HttpRequest.newBuilder(uri("/ovirt-engine/api/vms/" + vm + "/checkpoints/" + from)).DELETE());
        JsonNode left = getJson("/ovirt-engine/api/vms/" + vm + "/checkpoints").path("checkpoint");
        assertEquals(1, left.size());
        assertTrue(left.get(0).path("parent_id").isMissingNode());
    }

    @Test
    void stoppedVmIsExportedWithoutCbtAndItsCheckpointGivesTheNextBackupNoBitmap() throws Exception {
        String[] vmDisk = vmWithDisk("b-stopped", false);
        String vm = vmDisk[0];
        String disk = vmDisk[1];
        write(disk, 0x44, BLOCK, BLOCK);
        JsonNode backup = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups", "{}").path("id").asText());
        // With an empty body this backup holds two disks: the data disk and one more that the VM
        // already has.
        assertEquals(2, backup.path("disks").path("disk").size());
        String transfer = download(backup, disk);
        assertArrayEquals(volumeBytes(disk), image(transfer, null).body());
        finish(vm, backup, transfer);
        // No CBT task was recorded for the session of the stopped VM.
        assertNull(backupSessions.findById(backup.path("id").asText()).orElseThrow().getCbtTaskUuid());

        // Starting the VM makes the next backup run with a CBT task.
        postOk("/ovirt-engine/api/vms/" + vm + "/start", "");
        JsonNode next = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups",
                "{\"from_checkpoint_id\":\"" + backup.path("to_checkpoint_id").asText() + "\"}").path("id").asText());
        // The checkpoint of the stopped-VM backup is given as the base, yet the next backup comes
        // back without from_checkpoint_id; the body is the failure message.
        assertTrue(next.path("from_checkpoint_id").isMissingNode(), next.toString());
        // With the VM running, the session now records a CBT task id.
        assertFalse(backupSessions.findById(next.path("id").asText()).orElseThrow().getCbtTaskUuid().isEmpty());
        finish(vm, next, null);
    }

    @Test
    void checkpointsAndBackupsAreListedAndRemoved() throws Exception {
        // A stopped VM with the data disk; only the VM id is used.
        String vm = vmWithDisk("b-checkpoints", false)[0];
        JsonNode first = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups", "{\"description\":\"one\"}").path("id").asText());
        finish(vm, first, null);
        JsonNode second = ready(vm, postOk("/ovirt-engine/api/vms/" + vm + "/backups", "{\"description\":\"two\"}").path("id").asText());
        finish(vm, second, null);
        String base = "/ovirt-engine/api/vms/" + vm;
        String firstCp = first.path("to_checkpoint_id").asText();
        String secondCp = second.path("to_checkpoint_id").asText();

        assertEquals(2, getJson(base + "/backups").path("backup").size());
        assertEquals(2, getJson(base + "/checkpoints").path("checkpoint").size());
        // A checkpoint lists the disks it covers: here, two disks.
        assertEquals(2, getJson(base + "/checkpoints/" + firstCp).path("disks").path("disk").size());
        String secondBackup = base + "/backups/" + second.path("id").asText();
        // A backup's own checkpoints sub-collection lists its to checkpoint and also serves that
        // checkpoint by id.
        assertEquals(secondCp, getJson(secondBackup + "/checkpoints").path("checkpoint").get(0).path("id").asText());
        assertEquals(secondCp, getJson(secondBackup + "/checkpoints/" + secondCp).path("id").asText());

        // Deleting the older checkpoint leaves both backups in place.
        signedIn(HttpRequest.newBuilder(uri(base + "/checkpoints/" + firstCp)).DELETE());
        assertEquals(secondCp, getJson(base + "/checkpoints").path("checkpoint").get(0).path("id").asText());
        assertEquals(2, getJson(base + "/backups").path("backup").size());
        // Deleting a checkpoint through its backup's path removes that backup too, which leaves
        // only the first backup.
        signedIn(HttpRequest.newBuilder(uri(secondBackup + "/checkpoints/" + secondCp)).DELETE());
        assertEquals(first.path("id").asText(), getJson(base + "/backups").path("backup").get(0).path("id").asText());
        assertEquals(1, getJson(base + "/backups").path("backup").size());

        // For an unknown checkpoint id, only the error text in the body is checked, not the
        // status.
        HttpResponse<String> unknown = signedIn(HttpRequest.newBuilder(uri(base + "/checkpoints/" + UUID.randomUUID())));
        assertTrue(unknown.body().contains("Checkpoint not found"), unknown.body());
        // Finalizing a backup id that does not exist returns a body with phase failed.
        assertEquals("failed", postOk(base + "/backups/" + UUID.randomUUID() + "/finalize", "").path("phase").asText());
    }

    @Test
    void finalizeWhilePreparingFailsTheBackupAndReleasesItsCbtExports() throws Exception {
        String[] vmDisk = vmWithDisk("b-race", true);
        String base = "/ovirt-engine/api/vms/" + vmDisk[0];
        // A first session failed here leaves the VM's CBT task running, so the next preparation
        // pauses while it replaces the task.
        String firstId = ready(vmDisk[0], postOk(base + "/backups", "{}").path("id").asText()).path("id").asText();
        // Forced to FAILED directly in the repository, without finalize, so the first session's
        // CBT task is left in place.
        BackupSessionEntity first = backupSessions.findById(firstId).orElseThrow();
        first.setStatus(BackupStatus.FAILED);
        backupSessions.save(first);
        // Not waited on; the test needs this session to still be preparing.
        String second = postOk(base + "/backups", "{}").path("id").asText();
        // Gives the preparation time to reach its pause before finalize arrives.
        Thread.sleep(1000);
        // Finalize during preparation answers with failed right away.
        assertEquals("failed", postOk(base + "/backups/" + second + "/finalize", "").path("phase").asText());
        // Gives the paused preparation time to resume; the phase must still read failed
        // afterwards.
        Thread.sleep(6000);
        assertEquals("failed", getJson(base + "/backups/" + second).path("phase").asText());
        // The scratch qcow2 named from the disk in the platform's data directory must be gone,
        // which shows the exports were released.
        assertFalse(Files.exists(PLATFORM.dataDir().resolve("scratch-" + raw(vmDisk[1]) + ".qcow2")));
    }

    /** A VM made here with a 1 MiB data disk attached, started or not. */
    private String[] vmWithDisk(String name, boolean running) throws Exception {
        String vm = createVm(name, "");
        String disk = createDisk(name + "-disk", SIZE);
        postOk("/ovirt-engine/api/vms/" + vm + "/diskattachments", "{\"interface\":\"virtio\",\"disk\":{\"id\":\"" + disk + "\"}}");
        if (running) {
            postOk("/ovirt-engine/api/vms/" + vm + "/start", "");
        }
        // Index 0 is the VM id and index 1 is the data disk id.
        return new String[] {vm, disk};
    }

    /**
     * Polls up to 100 times at 100 ms intervals (about 10 s) while the phase is initializing. Then
     * it requires ready and returns the last backup read, whose body serves as the failure
     * message.
     */
    private JsonNode ready(String vm, String backupId) throws Exception {
        JsonNode backup = null;
        // backup starts as null, so the loop always makes at least one read.
        for (int i = 0; i < 100 && (backup == null || "initializing".equals(backup.path("phase").asText())); i++) {
            Thread.sleep(100);
            backup = getJson("/ovirt-engine/api/vms/" + vm + "/backups/" + backupId);
        }
        assertEquals("ready", backup.path("phase").asText(), backup.toString());
        return backup;
    }

    /**
     * Requests a raw download bound to the backup and returns the response unchecked, so callers
     * can assert error statuses.
     */
    private HttpResponse<String> transferRequest(JsonNode backup, String disk) throws Exception {
        return post("/ovirt-engine/api/imagetransfers", "{\"direction\":\"download\",\"format\":\"raw\",\"backup\":{\"id\":\""
                + backup.path("id").asText() + "\"},\"disk\":{\"id\":\"" + disk + "\"}}");
    }

    /**
     * Opens a download, requires 201 and returns the transfer id.
     */
    private String download(JsonNode backup, String disk) throws Exception {
        HttpResponse<String> response = transferRequest(backup, disk);
        assertEquals(201, response.statusCode(), response.body());
        return JSON.readTree(response.body()).path("id").asText();
    }

    /**
     * Reads the transfer's image over HTTPS. A null range means the whole image; otherwise the
     * range is sent as the Range header.
     */
    private HttpResponse<byte[]> image(String transfer, String range) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri("/ovirt-engine/api/images/" + transfer));
        if (range != null) {
            request.header("Range", range);
        }
        // Sent with a client that trusts the test CA file and carries no headers beyond Range.
        return clientTrusting(Files.readString(Path.of("target/test-tls/root-ca.crt")))
                .send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Finalizes the transfer (if any), then the backup, which succeeds. */
    private void finish(String vm, JsonNode backup, String transfer) throws Exception {
        // The transfer is finalized before the backup; tests that made no download pass null.
        if (transfer != null) {
            postOk("/ovirt-engine/api/imagetransfers/" + transfer + "/finalize", "");
        }
        JsonNode done = postOk("/ovirt-engine/api/vms/" + vm + "/backups/" + backup.path("id").asText() + "/finalize", "");
        // The backup must end succeeded, and the reply serves as the failure message.
        assertEquals("succeeded", done.path("phase").asText(), done.toString());
    }

    /** A guest write: straight into the volume's qcow2 file of the platform stand-in. */
    private void write(String disk, int pattern, int offset, int length) throws Exception {
        Path file = volumeFile(disk);
        // A volume file that was never written may not exist yet, so an empty qcow2 of SIZE bytes
        // is created first.
        if (!Files.exists(file)) {
            run("qemu-img", "create", "-q", "-f", "qcow2", file.toString(), String.valueOf(SIZE));
        }
        // qemu-io fills length bytes from offset with the pattern byte; for example, write(disk,
        // 0x12, 5 * BLOCK, BLOCK) fills offsets 327680 to 393215.
        run("qemu-io", "-f", "qcow2", "-c", "write -P " + pattern + " " + offset + " " + length, file.toString());
    }
}
