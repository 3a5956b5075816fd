// Stand-in for the platform management server: volume snapshots (copies of the volume files).
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/**
 * A volume snapshot is a copy of its volume's qcow2 file at the time it is taken, {@code <snapshot uuid>.qcow2} in the
 * data folder; volumes made from it (see {@link VmActions}) copy that file.
 */
final class SnapshotActions {

    private SnapshotActions() {
    }

    static void install(PlatformServer server) {
        server.register("CreateVolumeSnapshotAction", (body, session) -> PlatformServer.inventoryResult(create(server, body)));
        server.register("DeleteVolumeSnapshotAction", (body, session) -> delete(server, body.path("uuid").asText()));
    }

    private static ObjectNode create(PlatformServer server, JsonNode body) {
        ObjectNode volume = server.inventory.find("Volume", body.path("volumeUuid").asText());
        String uuid = Inventory.newUuid();
        Path file = server.volumeFiles.dataDir().resolve(uuid + ".qcow2");
        VolumeFiles.run("qemu-img", "convert", "-U", "-q", "-O", "qcow2", server.volumeFiles.ensure(volume).toString(), file.toString());
        String now = Instant.now().toString();
        ObjectNode snapshot = MAPPER.createObjectNode().put("uuid", uuid).put("name", body.path("name").asText())
                .put("description", body.path("description").asText(null)).put("volumeUuid", volume.path("uuid").asText())
                .put("primaryStorageUuid", volume.path("primaryStorageUuid").asText()).put("primaryStorageInstallPath", file.toString())
                .put("type", "Hypervisor").put("volumeType", volume.path("type").asText()).put("format", "qcow2")
                .put("state", "Enabled").put("status", "Ready").put("size", volume.path("size").asLong())
                .put("createDate", now).put("lastOpDate", now);
        server.inventory.list("VolumeSnapshot").add(snapshot);
        return snapshot;
    }

    private static ObjectNode delete(PlatformServer server, String uuid) {
        server.inventory.list("VolumeSnapshot").remove(server.inventory.find("VolumeSnapshot", uuid));
        try {
            Files.deleteIfExists(server.volumeFiles.dataDir().resolve(uuid + ".qcow2"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return MAPPER.createObjectNode();
    }
}
