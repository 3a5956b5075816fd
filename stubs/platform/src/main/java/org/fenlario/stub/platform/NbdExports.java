// Stand-in for the platform management server: NBD exports of volumes (qemu-nbd on loopback) and primary storage state.
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.fenlario.stub.platform.PlatformServer.MAPPER;

/**
 * Each exported volume's qcow2 file is served by its own {@code qemu-nbd} on 127.0.0.1 and a free port, the export named
 * after the volume; the export info is {@code {volumeUuid, nbdServer, nbdPort, scratchNodeName}}. Unexport stops it.
 */
class NbdExports {

    static final String HOST = "127.0.0.1";

    private final PlatformServer server;
    /** The qemu-nbd process id per export name (a volume uuid, or another file's name). */
    private final Map<String, Long> exports = new HashMap<>();
    private final Map<String, ObjectNode> infos = new HashMap<>();

    private NbdExports(PlatformServer server) {
        this.server = server;
    }

    static NbdExports install(PlatformServer server) {
        NbdExports nbd = new NbdExports(server);
        server.register("ExportNbdVolumesAction", (body, session) -> nbd.export(body));
        server.register("UnexportNbdVolumesAction", (body, session) -> {
            body.path("volumeUuids").forEach(v -> nbd.unexport(v.asText()));
            return MAPPER.createObjectNode();
        });
        server.register("ChangePrimaryStorageStateAction", (body, session) -> PlatformServer.inventoryResult(nbd.primaryStorage(body.path("uuid").asText())
                .put("state", "enable".equals(body.path("stateEvent").asText()) ? "Enabled" : "Disabled")));
        server.register("ReconnectPrimaryStorageAction", (body, session) -> PlatformServer.inventoryResult(nbd.primaryStorage(body.path("uuid").asText())
                .put("status", "Connected")));
        // The same export through the CBT task REST API, with the fields under "params".
        server.registerRest("POST", "/zstack/v1/cbt-task/exportvolume", (path, query, body, session) -> nbd.export(body.path("params")));
        server.registerRest("POST", "/zstack/v1/cbt-task/unexportvolume", (path, query, body, session) -> {
            body.path("params").path("volumeUuids").forEach(v -> nbd.unexport(v.asText()));
            return MAPPER.createObjectNode();
        });
        Runtime.getRuntime().addShutdownHook(new Thread(nbd::unexportAll));
        return nbd;
    }

    private ObjectNode export(JsonNode body) {
        String vmUuid = body.path("vmInstanceUuid").asText();
        vm(vmUuid);
        ObjectNode result = MAPPER.createObjectNode();
        for (JsonNode uuid : body.path("volumeUuids")) {
            ObjectNode volume = volume(uuid.asText());
            if (!vmUuid.equals(volume.path("vmInstanceUuid").asText())) {
                throw new PlatformServer.ApiException("SYS.1002", "volume " + uuid.asText() + " is not attached to VM " + vmUuid);
            }
            result.withArray("volumeInfos").add(infos.containsKey(uuid.asText()) ? infos.get(uuid.asText()) : start(volume));
        }
        return result;
    }

    private ObjectNode start(ObjectNode volume) {
        String uuid = volume.path("uuid").asText();
        int port = serve(uuid, server.volumeFiles.ensure(volume));
        ObjectNode info = MAPPER.createObjectNode().put("volumeUuid", uuid).put("nbdServer", HOST).put("nbdPort", port)
                .put("scratchNodeName", uuid);
        infos.put(uuid, info);
        return info;
    }

    /** Serves a qcow2 file under an export name on a free port until it is unexported; returns the port. */
    int serve(String name, Path file, String... options) {
        Path pidFile = server.volumeFiles.dataDir().resolve(name + ".nbd.pid");
        int port = freePort();
        // --fork returns once the export listens; -t keeps it across client disconnects.
        List<String> command = new ArrayList<>(List.of("qemu-nbd", "--format", "qcow2", "-x", name, "-b", HOST, "-p", String.valueOf(port),
                "-t", "--shared=8", "--fork", "--pid-file", pidFile.toString()));
        command.addAll(List.of(options));
        command.add(file.toString());
        VolumeFiles.run(command.toArray(String[]::new));
        try {
            exports.put(name, Long.parseLong(Files.readString(pidFile).trim()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return port;
    }

    void unexport(String volumeUuid) {
        Long pid = exports.remove(volumeUuid);
        infos.remove(volumeUuid);
        if (pid != null) {
            ProcessHandle.of(pid).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        }
    }

    /** Stops every export (the server's stop and the JVM's exit). */
    void unexportAll() {
        List.copyOf(exports.keySet()).forEach(this::unexport);
    }

    private ObjectNode vm(String uuid) {
        return server.inventory.find("VmInstance", uuid);
    }

    private ObjectNode volume(String uuid) {
        return server.inventory.find("Volume", uuid);
    }

    private ObjectNode primaryStorage(String uuid) {
        return server.inventory.find("PrimaryStorage", uuid);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
