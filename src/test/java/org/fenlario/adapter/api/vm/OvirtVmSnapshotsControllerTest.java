/*
 * Exercises VM snapshots over HTTP and checks their effect through platform records. A snapshot
 * becomes one VolumeSnapshot per chosen disk. Attaching a disk with a snapshot id to another VM
 * hot-adds a temporary Data volume holding the disk's content as it was at snapshot time. The
 * hot-add test writes qcow2 data with qemu-img and qemu-io before and after the snapshot, then
 * compares bytes of the temporary volume. The last test checks the refusals, and that failed
 * requests leave no volume snapshots or data volumes behind; it writes a finalizing session
 * through snapshotSessions.
 */
package org.fenlario.adapter.api.vm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.adapter.PlatformApiTestSupport;
import org.fenlario.adapter.persistence.SnapshotSessionRepository;
import org.fenlario.adapter.persistence.entity.SnapshotSessionEntity;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;

/**
 * VM snapshots through the adapter against the platform stand-in, where each is one volume snapshot per disk, and
 * the snapshot's disk hot-added to a proxy VM. Each test makes its own VMs.
 */
class OvirtVmSnapshotsControllerTest extends PlatformApiTestSupport {

    /**
     * Writes snapshot session rows directly, so a test can put a session into a state it does not
     * request through the API.
     */
    @Autowired
    SnapshotSessionRepository snapshotSessions;

    @Test
    void snapshotsAreTakenOfTheNamedDisksListedReadRestoredAndDeleted() throws Exception {
        String vm = createVm("s-vm", "");
        String disk = createDisk("s-disk", 1 << 20);
        postOk("/ovirt-engine/api/vms/" + vm + "/diskattachments", "{\"bootable\":false,\"interface\":\"virtio\",\"disk\":{\"id\":\"" + disk + "\"}}");
        // The platform id of the VM's root volume, used to count that volume's snapshots.
        String root = rootVolume(vm);
        String base = "/ovirt-engine/api/vms/" + vm + "/snapshots";

        // Names only the data disk, so this snapshot covers that disk and not the root.
        HttpResponse<String> fromJson = post(base, "{\"snapshot\":{\"description\":\"s-json\",\"disk_attachments\":"
                + "{\"disk_attachment\":[{\"disk\":{\"id\":\"" + disk + "\"}}]}}}");
        assertEquals(201, fromJson.statusCode(), fromJson.body());
        String jsonId = JSON.readTree(fromJson.body()).path("id").asText();
        // Names no disks, so this snapshot covers both root and data disk: the data disk then has
        // two VolumeSnapshots and the root has one.
        HttpResponse<String> fromXml = signedIn(HttpRequest.newBuilder(uri(base)).header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<snapshot><description>s-xml</description></snapshot>")));
        assertEquals(201, fromXml.statusCode(), fromXml.body());
        String xmlId = JSON.readTree(fromXml.body()).path("id").asText();
        assertEquals(2, platform("VolumeSnapshot", "volumeUuid=" + raw(disk)).size());
        assertEquals(1, platform("VolumeSnapshot", "volumeUuid=" + root).size());

        Map<String, String> listed = new HashMap<>();
        getJson(base).path("snapshot").forEach(s -> listed.put(s.path("id").asText(), s.path("description").asText()));
        assertEquals("s-json", listed.get(jsonId));
        assertEquals("s-xml", listed.get(xmlId));
        // Five entries are listed, the two created here among them.
        assertEquals(5, listed.size());
        assertEquals(1, getJson(base + "?max=1").path("snapshot").size());
        JsonNode snapshot = getJson(base + "/" + jsonId);
        assertEquals("s-json", snapshot.path("description").asText());
        assertEquals("ok", snapshot.path("snapshot_status").asText());
        assertEquals(disk, getJson(base + "/" + jsonId + "/disks/" + disk).path("id").asText());
        assertEquals("complete", postOk(base + "/" + jsonId + "/restore", "").path("status").asText());

        // Deleting the XML snapshot removes its VolumeSnapshots on both disks: the root drops from
        // 1 to 0 and the data disk from 2 to 1.
        assertEquals(200, signedIn(HttpRequest.newBuilder(uri(base + "/" + xmlId)).DELETE()).statusCode());
        assertEquals(0, platform("VolumeSnapshot", "volumeUuid=" + root).size());
        assertEquals(1, platform("VolumeSnapshot", "volumeUuid=" + raw(disk)).size());
        assertEquals(404, signedIn(HttpRequest.newBuilder(uri(base + "/" + xmlId))).statusCode());
    }

    @Test
    void snapshotDiskIsHotAddedToTheProxyWithTheDataOfItsTimeAndRemoved() throws Exception {
        String vm = createVm("s-source", "");
        String proxy = createVm("s-proxy", "");
        Path file = volumeFile(rootVolume(vm));
        // Makes the root volume's file a 1048576-byte qcow2 image so qemu-io can write into it.
        run("qemu-img", "create", "-q", "-f", "qcow2", file.toString(), "1048576");
        // Fills the first 4096 bytes with 0x5a before the snapshot. The write after it uses 0xa5,
        // so only a copy of the data at snapshot time shows 0x5a.
        run("qemu-io", "-f", "qcow2", "-c", "write -P 0x5a 0 4096", file.toString());
        String snapshot = postOk("/ovirt-engine/api/vms/" + vm + "/snapshots", "").path("id").asText();
        run("qemu-io", "-f", "qcow2", "-c", "write -P 0xa5 0 4096", file.toString());

        String disk = DiskGuidCodec.toGuid(rootVolume(vm));
        // A disk id together with a snapshot id in the attachment body asks for the snapshot's
        // copy of the disk rather than the live disk.
        JsonNode attachment = postOk("/ovirt-engine/api/vms/" + proxy + "/diskattachments", "{\"disk\":{\"id\":\"" + disk
                + "\",\"snapshot\":{\"id\":\"" + snapshot + "\"}}}");
        assertEquals("1048576", attachment.path("disk").path("provisioned_size").asText());
        // The temporary copy is the proxy's Data volume, named snapshot-hotadd- followed by the
        // disk GUID.
        JsonNode temp = platform("Volume", "vmInstanceUuid=" + raw(proxy), "type=Data").get(0);
        assertEquals("snapshot-hotadd-" + disk, temp.path("name").asText());
        byte[] expected = new byte[4096];
        Arrays.fill(expected, (byte) 0x5a);
        assertArrayEquals(expected, Arrays.copyOf(volumeBytes(temp.path("uuid").asText()), 4096));

        // Detaching removes both the platform volume and its file.
        signedIn(HttpRequest.newBuilder(uri(attachment.path("href").asText())).DELETE());
        assertEquals(0, platform("Volume", "uuid=" + temp.path("uuid").asText()).size());
        assertFalse(Files.exists(volumeFile(temp.path("uuid").asText())));
    }

    @Test
    void unknownDisksBodiesSnapshotsAndProxiesAreRefused() throws Exception {
        String vm = createVm("s-errors", "");
        String base = "/ovirt-engine/api/vms/" + vm + "/snapshots";
        assertEquals(400, post(base, "{\"description\":").statusCode());
        // A disk id the VM does not have gives 500, and the check below shows no VolumeSnapshot
        // was left on the root.
        assertEquals(500, post(base, "{\"disk\":{\"id\":\"" + UUID.randomUUID() + "\"}}").statusCode());
        assertEquals(0, platform("VolumeSnapshot", "volumeUuid=" + rootVolume(vm)).size());

        String snapshot = postOk(base, "").path("id").asText();
        // The snapshot exists but is addressed under another VM, so the read and the restore both
        // give 404.
        String other = "/ovirt-engine/api/vms/" + createVm("s-other", "") + "/snapshots/" + snapshot;
        assertEquals(404, signedIn(HttpRequest.newBuilder(uri(other))).statusCode());
        assertEquals(404, post(other + "/restore", "").statusCode());
        // The delete answers 200, yet the snapshot's VolumeSnapshot on the first VM stays, so the
        // count remains 1.
        assertEquals(200, signedIn(HttpRequest.newBuilder(uri(other)).DELETE()).statusCode());
        assertEquals(1, platform("VolumeSnapshot", "volumeUuid=" + rootVolume(vm)).size());

        String disk = DiskGuidCodec.toGuid(rootVolume(vm));
        String attach = "/ovirt-engine/api/vms/" + vm + "/diskattachments";
        assertEquals(404, post(attach, hotAdd(disk, UUID.randomUUID().toString())).statusCode());
        assertEquals(404, post("/ovirt-engine/api/vms/" + UUID.randomUUID() + "/diskattachments", hotAdd(disk, snapshot)).statusCode());
        assertEquals(500, post(attach, hotAdd(UUID.randomUUID().toString(), snapshot)).statusCode());
        // A session in status finalizing makes hot-adding its snapshot a 409 conflict.
        SnapshotSessionEntity finalizing = new SnapshotSessionEntity(UUID.randomUUID().toString(), vm);
        finalizing.setStatus("finalizing");
        snapshotSessions.save(finalizing);
        assertEquals(409, post(attach, hotAdd(disk, finalizing.getId())).statusCode());
        // None of the refused hot-adds left a Data volume on the VM.
        assertEquals(0, platform("Volume", "vmInstanceUuid=" + raw(vm), "type=Data").size());
    }

    private static String hotAdd(String disk, String snapshot) {
        // Body that attaches the given disk as it was at the given snapshot.
        return "{\"disk\":{\"id\":\"" + disk + "\",\"snapshot\":{\"id\":\"" + snapshot + "\"}}}";
    }

    private static String rootVolume(String vm) throws Exception {
        // Reads the VM's root volume id from the platform's VmInstance record.
        return platform("VmInstance", "uuid=" + raw(vm)).get(0).path("rootVolumeUuid").asText();
    }
}
