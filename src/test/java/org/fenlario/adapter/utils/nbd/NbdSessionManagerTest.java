/*
 * Starts a real qemu-nbd export of a 1 MiB raw image and checks that NbdSessionManager reuses a
 * live session for the same key and URI. It also checks that the manager replaces the session when
 * the URI string changes or the session dies, and that closing a key twice does no harm. qemu-img
 * and qemu-nbd must be on the path.
 */
package org.fenlario.adapter.utils.nbd;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NbdSessionManagerTest {

    @TempDir
    Path dir;

    @Test
    void reusesLiveSessionAndReplacesItOnNewUriOrDeath() throws Exception {
        Path image = dir.resolve("disk.raw");
        Path pidFile = dir.resolve("qemu-nbd.pid");
        run("qemu-img", "create", "-f", "raw", image.toString(), "1M");
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again so qemu-nbd can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // --fork returns once the server runs in the background, --persistent keeps it serving
        // after clients disconnect, and --shared=4 lets several sessions connect at once.
        run("qemu-nbd", "--fork", "--persistent", "--shared=4", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--format", "raw", "--export-name", "x", "--pid-file", pidFile.toString(), image.toString());
        NbdSessionManager manager = new NbdSessionManager();
        try {
            String uri = "nbd://127.0.0.1:" + port + "/x";
            NbdSession first = manager.getOrCreate("t1", uri);
            assertThat(manager.getOrCreate("t1", uri)).isSameAs(first);
            // "1M" in qemu-img means 1024 × 1024 bytes.
            assertThat(first.getExportSize()).isEqualTo(1024 * 1024);

            String otherUri = "nbd://localhost:" + port + "/x";
            NbdSession second = manager.getOrCreate("t1", otherUri);
            assertThat(second).isNotSameAs(first);
            assertThat(first.isAlive()).isFalse();

            second.close();
            NbdSession third = manager.getOrCreate("t1", otherUri);
            assertThat(third).isNotSameAs(second);
            assertThat(third.isAlive()).isTrue();

            manager.close("t1");
            manager.close("t1");
            assertThat(third.isAlive()).isFalse();
            assertThat(manager.getIfPresent("t1")).isNull();
        } finally {
            manager.close("t1");
            // The forked qemu-nbd runs apart from the JVM, so it is killed by the PID it wrote to
            // its pid file.
            new ProcessBuilder("kill", Files.readString(pidFile).trim()).start().waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Waits up to 30 seconds and fails the test unless the command exits with 0.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertThat(process.waitFor(30, TimeUnit.SECONDS)).isTrue();
        assertThat(process.exitValue()).isZero();
    }
}
