/*
 * Makes libnbd loadable through JNA when the Spring context starts. On x86_64 or aarch64 it copies
 * the bundled libnbd.so.0 from the classpath into a fresh temp directory, adds a libnbd.so copy,
 * puts that directory first on jna.library.path and schedules its deletion at JVM exit. An unknown
 * architecture, a missing resource or an IOException falls back to whatever libraries JNA finds on
 * the system. Every path ends in verifyLoad, whose failure throws and stops startup.
 */
package org.fenlario.adapter.config;

import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.fenlario.adapter.utils.nbd.LibNbd;

@Component
public class NbdNativeBootstrap {

    private static final Logger log = LoggerFactory.getLogger(NbdNativeBootstrap.class);

    /**
     * Runs once after the bean is built; an exception escaping it fails context creation, which is
     * how a failed verifyLoad stops the application.
     */
    @PostConstruct
    public void init() {
        String arch = detectArch();
        if (arch == null) {
            log.warn("Unsupported os.arch={} — relying on system NBD native libraries", System.getProperty("os.arch"));
            verifyLoad();
            return;
        }

        // The path uses detectArch's normalized name, e.g. os.arch amd64 gives
        // native/linux-x86_64/libnbd.so.0.
        String libnbdResource = "native/linux-" + arch + "/libnbd.so.0";
        try {
            Path dir = Files.createTempDirectory("zs_nbd_native");
            boolean extractedAny = false;

            extractedAny |= extractResource(libnbdResource, dir.resolve("libnbd.so.0"));
            // Also provide the library under the unversioned name libnbd.so.
            if (Files.exists(dir.resolve("libnbd.so.0"))) {
                Files.copy(dir.resolve("libnbd.so.0"), dir.resolve("libnbd.so"),
                        StandardCopyOption.REPLACE_EXISTING);
            }

            // With no bundled library the directory is still empty, so it is removed at once
            // rather than left for a shutdown hook.
            if (!extractedAny) {
                cleanupTempDir(dir);
                log.warn("Bundled NBD native libraries not found in classpath — falling back to system-installed libs");
                verifyLoad();
                return;
            }

            // Registered before verifyLoad, and shutdown hooks run when a failed start ends the
            // JVM, so the directory is removed even when loading fails.
            registerCleanup(dir);
            // JNA reads jna.library.path when it loads a library, so this must happen before
            // verifyLoad first touches LibNbd.
            prependJnaLibraryPath(dir.toAbsolutePath().toString());
            log.info("Extracted bundled libnbd native library to {}", dir);

        } catch (IOException e) {
            log.warn("Failed to extract bundled NBD native libraries: {} — falling back to system install",
                    e.getMessage());
        }

        verifyLoad();
    }

    /**
     * Lowercases with Locale.ROOT so the match does not depend on the default locale; aliases map
     * to one name, e.g. AMD64 gives x86_64, and an unknown or missing os.arch gives null.
     */
    private static String detectArch() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        switch (arch) {
            case "amd64":
            case "x86_64":
                return "x86_64";
            case "aarch64":
            case "arm64":
                return "aarch64";
            default:
                return null;
        }
    }

    /**
     * Returns false and writes nothing when the class loader has no such resource; otherwise
     * creates the parent directories and copies the bytes, truncating any existing file at the
     * target.
     */
    private boolean extractResource(String resource, Path target) throws IOException {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            Files.createDirectories(target.getParent());
            copy(in, target);
            return true;
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Shutdown hooks run on an orderly JVM exit but not when the process is killed outright, so a
     * hard kill leaves the directory behind.
     */
    private static void registerCleanup(Path dir) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> cleanupTempDir(dir), "nbd-native-cleanup"));
    }

    /**
     * Deletes only the directory's direct entries and then the directory, which covers the two
     * flat files placed there; errors are swallowed because this also runs inside a shutdown hook.
     */
    private static void cleanupTempDir(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            if (Files.exists(dir)) {
                try (Stream<Path> children = Files.list(dir)) {
                    children.forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // best-effort cleanup
                        }
                    });
                }
                Files.deleteIfExists(dir);
            }
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /**
     * Example: with an existing /usr/lib on Linux the result is <dir>:/usr/lib, so the extracted
     * copy is searched first; an unset or empty property becomes just <dir>.
     */
    private static void prependJnaLibraryPath(String dir) {
        String existing = System.getProperty("jna.library.path");
        String updated = (existing == null || existing.isEmpty())
                ? dir
                : dir + File.pathSeparator + existing;
        System.setProperty("jna.library.path", updated);
    }

    /**
     * Smoke test that creates and closes one handle. Any Throwable, including a link error, fails
     * the start.
     */
    private static void verifyLoad() {
        try {
            LibNbd nbd = LibNbd.Holder.INSTANCE;
            Pointer h = nbd.nbd_create();
            if (h == null) {
                throw new IllegalStateException("nbd_create returned NULL: " + nbd.nbd_get_error());
            }
            nbd.nbd_close(h);
            log.info("libnbd loaded successfully via JNA");
        } catch (Throwable t) {
            log.error("==========================================================");
            log.error("FATAL: NBD native libraries could not be loaded via JNA");
            log.error("==========================================================");
            log.error("Cause: {}", t.toString());
            log.error("Ensure libnbd.so.0 is bundled in the service JAR under");
            log.error("native/linux-<arch>/ or installed on the host.");
            log.error("Application will now exit.");
            // Wrapping keeps the original cause in the stack trace while the thrown exception
            // aborts the @PostConstruct and with it the context.
            throw new IllegalStateException("NBD native libraries could not be loaded via JNA", t);
        }
    }
}
