// Stand-in for the platform management server: the qcow2 files that back its volumes.
package org.fenlario.stub.platform;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Each volume is a qcow2 file {@code <data dir>/<volume uuid>.qcow2}, made with its size on first use. */
class VolumeFiles {

    private final Path dataDir;

    VolumeFiles(Path dataDir) throws IOException {
        this.dataDir = Files.createDirectories(dataDir);
    }

    Path dataDir() {
        return dataDir;
    }

    /** The volume's file, created empty (all zero) with the volume's size when it does not exist yet. */
    Path ensure(JsonNode volume) {
        Path file = dataDir.resolve(volume.path("uuid").asText() + ".qcow2");
        if (!Files.exists(file)) {
            run("qemu-img", "create", "-q", "-f", "qcow2", file.toString(), String.valueOf(volume.path("size").asLong()));
        }
        return file;
    }

    /** Runs a command to its end; a non-zero exit fails the action with the command's output. */
    static String run(String... command) {
        try {
            Process process = new ProcessBuilder(new ArrayList<>(List.of(command))).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new PlatformServer.ApiException("SYS.1003", String.join(" ", command) + " failed: " + output.trim());
            }
            return output;
        } catch (IOException e) {
            throw new PlatformServer.ApiException("SYS.1003", String.join(" ", command) + " failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PlatformServer.ApiException("SYS.1003", "interrupted: " + String.join(" ", command));
        }
    }
}
