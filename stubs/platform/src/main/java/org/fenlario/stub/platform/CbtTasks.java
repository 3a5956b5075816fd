// Stand-in for the platform management server: the CBT task REST API (changed-block tracking backups of a VM's volumes).
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/**
 * A VM's CBT tasks (kind {@code CbtTask}: uuid, name, vmInstanceUuid, status {@code Created|Running|Stopped|Failed}),
 * queried by {@code GET /v1/cbt-task?q=...}. Enable, on each volume of the VM: stops the prior bitmap, starts a new
 * persistent dirty bitmap in the volume's qcow2 file, copies the file as the point-in-time view and serves the copy
 * read-only with {@code qemu-nbd} (export {@code scratch-<volume uuid>}); the blocks changed since the prior bitmap are
 * read back over that export ({@code qemu-img map} with {@code x-dirty-bitmap}) as {@code bitmapBase64}, one bit per
 * 64 KiB block, lowest bit first. Disable stops the exports and removes the copies; delete also removes the task's
 * bitmaps.
 */
class CbtTasks {

    private static final int GRANULARITY = 65536;

    private final PlatformServer server;
    private final NbdExports nbd;
    /** Per task uuid: the volume files holding its bitmaps, with the bitmap names. */
    private final Map<String, List<String[]>> bitmaps = new HashMap<>();
    /** Per task uuid: the export names of its point-in-time copies. */
    private final Map<String, List<String>> scratches = new HashMap<>();

    private CbtTasks(PlatformServer server, NbdExports nbd) {
        this.server = server;
        this.nbd = nbd;
    }

    static void install(PlatformServer server, NbdExports nbd) {
        CbtTasks c = new CbtTasks(server, nbd);
        server.registerRest("POST", "/zstack/v1/cbt-task", (path, query, body, session) -> c.create(body.path("params")));
        server.registerRest("POST", "/zstack/v1/cbt-task/enable", (path, query, body, session) -> c.enable(body.path("params")));
        server.registerRest("POST", "/zstack/v1/cbt-task/disable", (path, query, body, session) ->
                PlatformServer.inventoryResult(c.stop(c.task(body.path("params").path("uuid").asText()), "Stopped").deepCopy()));
        server.registerRest("DELETE", "/zstack/v1/cbt-task/", (path, query, body, session) -> c.delete(path.substring(path.lastIndexOf('/') + 1)));
    }

    private ObjectNode create(JsonNode params) {
        String vmUuid = server.inventory.find("VmInstance", params.path("vmInstanceUuid").asText()).path("uuid").asText();
        ObjectNode task = MAPPER.createObjectNode().put("uuid", Inventory.newUuid()).put("name", params.path("name").asText())
                .put("vmInstanceUuid", vmUuid).put("status", "Created");
        server.inventory.list("CbtTask").add(task);
        return PlatformServer.inventoryResult(task.deepCopy());
    }

    private ObjectNode enable(JsonNode params) {
        // The task stays Failed unless every volume is exported.
        ObjectNode task = stop(task(params.path("uuid").asText()), "Failed");
        String prior = params.path("bitmapName").asText(null);
        String bitmap = "cbt-" + Inventory.newUuid();
        ObjectNode result = MAPPER.createObjectNode().put("bitmapName", bitmap);
        for (ObjectNode volume : server.inventory.select("Volume", List.of("vmInstanceUuid=" + task.path("vmInstanceUuid").asText()))) {
            String uuid = volume.path("uuid").asText();
            Path file = server.volumeFiles.ensure(volume);
            if (prior != null) {
                VolumeFiles.run("qemu-img", "bitmap", "--disable", file.toString(), prior);
            }
            VolumeFiles.run("qemu-img", "bitmap", "--add", "-g", String.valueOf(GRANULARITY), file.toString(), bitmap);
            bitmaps.computeIfAbsent(task.path("uuid").asText(), k -> new ArrayList<>()).add(new String[] {file.toString(), bitmap});
            String export = "scratch-" + uuid;
            Path copy = server.volumeFiles.dataDir().resolve(export + ".qcow2");
            try {
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            int port = prior == null ? nbd.serve(export, copy, "-r") : nbd.serve(export, copy, "-r", "-B", prior);
            scratches.computeIfAbsent(task.path("uuid").asText(), k -> new ArrayList<>()).add(export);
            ObjectNode info = result.withArray("volumeCbtBackupInfos").addObject();
            info.putObject("volume").put("resourceUuid", uuid);
            info.put("nbdServer", NbdExports.HOST).put("nbdPort", port).put("scratchNodeName", export).put("bitmapName", bitmap);
            if (prior != null) {
                info.put("bitmapBase64", changedBlocks(port, export, prior, volume.path("size").asLong()));
                info.put("metadata", MAPPER.createObjectNode().put("bitmapName", prior).put("granularity", GRANULARITY).toString());
            }
        }
        task.put("status", "Running");
        return result;
    }

    /** The blocks the bitmap marks dirty in the export: {@code qemu-img map} reports them as holes. */
    private static String changedBlocks(int port, String export, String bitmap, long size) {
        String map = VolumeFiles.run("qemu-img", "map", "--output=json", "--image-opts", "driver=nbd,server.type=inet,server.host="
                + NbdExports.HOST + ",server.port=" + port + ",export=" + export + ",x-dirty-bitmap=qemu:dirty-bitmap:" + bitmap);
        byte[] bits = new byte[(int) ((size + GRANULARITY * 8L - 1) / (GRANULARITY * 8L))];
        try {
            for (JsonNode extent : MAPPER.readTree(map)) {
                if (!extent.path("data").asBoolean()) {
                    long start = extent.path("start").asLong();
                    for (long block = start / GRANULARITY; block * GRANULARITY < start + extent.path("length").asLong(); block++) {
                        bits[(int) (block / 8)] |= (byte) (1 << (block % 8));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bits);
    }

    /** Stops the task's exports and removes their copies; the task takes the given status. */
    private ObjectNode stop(ObjectNode task, String status) {
        for (String export : scratches.getOrDefault(task.path("uuid").asText(), new ArrayList<>())) {
            nbd.unexport(export);
            try {
                Files.deleteIfExists(server.volumeFiles.dataDir().resolve(export + ".qcow2"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        scratches.remove(task.path("uuid").asText());
        return task.put("status", status);
    }

    private ObjectNode delete(String uuid) {
        ObjectNode task = stop(task(uuid), "Stopped");
        for (String[] bitmap : bitmaps.getOrDefault(uuid, new ArrayList<>())) {
            if (Files.exists(Path.of(bitmap[0]))) {
                VolumeFiles.run("qemu-img", "bitmap", "--remove", bitmap[0], bitmap[1]);
            }
        }
        bitmaps.remove(uuid);
        server.inventory.list("CbtTask").remove(task);
        return MAPPER.createObjectNode();
    }

    private ObjectNode task(String uuid) {
        return server.inventory.find("CbtTask", uuid);
    }
}
