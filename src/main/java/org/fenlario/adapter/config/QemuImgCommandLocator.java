/*
 * Finds a working qemu-img executable once at startup and hands its path to callers. init runs
 * after construction and stores the result in a volatile field that getCommandPath reads. The
 * lookup tries the configured path first and fails hard if that path does not run, then each PATH
 * directory, then a find scan over the configured search roots. A candidate is accepted only if it
 * is a regular executable file that exits 0 on --version, and the first to pass wins; if none
 * passes, startup fails with IllegalStateException.
 */
package org.fenlario.adapter.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class QemuImgCommandLocator {
    private static final Logger log = LoggerFactory.getLogger(QemuImgCommandLocator.class);

    /**
     * Supplies the optional explicit path, the search roots and the search depth; it is read only
     * during init.
     */
    private final AdapterBackupProperties backupProperties;
    /**
     * Volatile so the value written by init is visible to any thread that later calls
     * getCommandPath; it stays null until init succeeds.
     */
    private volatile String commandPath;

    public QemuImgCommandLocator(AdapterBackupProperties backupProperties) {
        this.backupProperties = backupProperties;
    }

    /**
     * Runs once after injection. An IllegalStateException from the lookup propagates out of init
     * and fails creation of this bean, so a missing qemu-img stops startup instead of surfacing at
     * first use.
     */
    @PostConstruct
    public void init() {
        this.commandPath = resolveAtStartup();
        log.info("Resolved qemu-img command at startup: {}", commandPath);
    }

    public String getCommandPath() {
        // The volatile field is read once into a local so the check and the return see the same
        // value.
        String local = commandPath;
        if (StringUtils.hasText(local)) {
            return local;
        }
        throw new IllegalStateException("qemu-img command was not initialized");
    }

    private String resolveAtStartup() {
        // A configured path overrides discovery entirely: if it is set but fails validation, PATH
        // and the search roots are never tried.
        if (StringUtils.hasText(backupProperties.getQemuImgPath())) {
            String configured = backupProperties.getQemuImgPath().trim();
            String validated = validateCandidate(Paths.get(configured), "configured path");
            if (validated != null) {
                return validated;
            }
            throw new IllegalStateException("Configured adapter.backup.qemu-img-path is not executable: " + configured);
        }

        String inPath = resolveFromSystemPath();
        if (StringUtils.hasText(inPath)) {
            return inPath;
        }

        String discovered = resolveFromSearchRoots();
        if (StringUtils.hasText(discovered)) {
            return discovered;
        }

        throw new IllegalStateException("qemu-img not found at startup. Searched PATH and roots: "
                + describeCandidates(backupProperties.getQemuImgSearchRoots())
                + ". Configure adapter.backup.qemu-img-path or install qemu-img on host PATH.");
    }

    /**
     * Returns the first PATH directory, in PATH order, whose qemu-img entry validates. Blank
     * entries, such as the empty one between the two separators in /usr/bin::/bin, are skipped.
     */
    private String resolveFromSystemPath() {
        String pathEnv = System.getenv("PATH");
        if (!StringUtils.hasText(pathEnv)) {
            return null;
        }
        String[] entries = pathEnv.split(File.pathSeparator);
        for (String entry : entries) {
            if (!StringUtils.hasText(entry)) {
                continue;
            }
            Path candidate = Paths.get(entry.trim(), "qemu-img");
            String validated = validateCandidate(candidate, "PATH");
            if (validated != null) {
                return validated;
            }
        }
        return null;
    }

    private String resolveFromSearchRoots() {
        List<String> searchRoots = backupProperties.getQemuImgSearchRoots();
        if (searchRoots == null || searchRoots.isEmpty()) {
            return null;
        }

        // Depth is clamped to at least 1, so a configured 0 or negative value still scans files
        // directly inside each root.
        int maxDepth = Math.max(1, backupProperties.getQemuImgSearchMaxDepth());
        List<String> existingRoots = new ArrayList<String>();
        for (String root : searchRoots) {
            if (!StringUtils.hasText(root)) {
                continue;
            }
            Path rootPath = Paths.get(root.trim());
            // Missing roots are dropped before running find, which would report each one as an
            // error.
            if (Files.isDirectory(rootPath)) {
                existingRoots.add(rootPath.toString());
            }
        }

        // Matches keep find's output order, and the first one that validates is returned.
        List<Path> matches = discoverCandidatesWithFind(existingRoots, maxDepth);
        for (Path match : matches) {
            String validated = validateCandidate(match, "search roots");
            if (validated != null) {
                return validated;
            }
        }
        return null;
    }

    /**
     * Builds a single find call over all roots. For example, roots [/usr, /opt] with depth 4
     * become: find /usr /opt -maxdepth 4 -type f -name qemu-img -print. An empty root list returns
     * an empty result without starting a process.
     */
    private List<Path> discoverCandidatesWithFind(List<String> roots, int maxDepth) {
        if (roots == null || roots.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> command = new ArrayList<String>();
        command.add("find");
        command.addAll(roots);
        command.add("-maxdepth");
        command.add(String.valueOf(maxDepth));
        command.add("-type");
        command.add("f");
        command.add("-name");
        command.add("qemu-img");
        command.add("-print");

        Process process = null;
        try {
            // Stderr is merged into the output read below, so find's error lines are also turned
            // into paths. Those paths are not regular files, so validateCandidate rejects them.
            process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start();
            // A scan still running after 15 seconds is killed, which ends the output read below.
            ProcessHandle scan = process.toHandle();
            scan.onExit().completeOnTimeout(null, 15, TimeUnit.SECONDS).thenRun(scan::destroyForcibly);

            // The set drops repeated paths but keeps the order in which find printed them.
            Set<Path> matches = new LinkedHashSet<Path>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    if (!trimmed.isEmpty()) {
                        matches.add(Paths.get(trimmed));
                    }
                }
            }

            // The output has already been read to its end by this point, so this wait is a second
            // bound after the onExit timer.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.warn("Timed out scanning qemu-img under roots {}", roots);
                return Collections.emptyList();
            }
            // find also exits non-zero when it cannot read part of a root, or when it was killed
            // for taking too long; the matches it printed still count.
            if (process.exitValue() != 0) {
                log.warn("find exited with {} while scanning qemu-img under roots {}", process.exitValue(), roots);
            }

            return new ArrayList<Path>(matches);
        } catch (IOException e) {
            log.warn("Failed to execute find while scanning qemu-img roots {}: {}", roots, e.getMessage());
            return Collections.emptyList();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an unchecked
            // failure that aborts the startup lookup.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while scanning qemu-img roots", e);
        } finally {
            // Ensures that no child process outlives this method on any exit path.
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Returns the candidate path as a string, or null with a logged reason when the file is
     * missing, not executable, fails to start, takes longer than 5 seconds, or exits non-zero on
     * --version. source only labels the log lines.
     */
    private String validateCandidate(Path candidate, String source) {
        if (candidate == null || !Files.isRegularFile(candidate) || !Files.isExecutable(candidate)) {
            return null;
        }

        Process process = null;
        try {
            process = new ProcessBuilder(candidate.toString(), "--version")
                    .redirectErrorStream(true)
                    .start();

            // Only the first output line, the version banner, is kept, and only for the success
            // log.
            String firstLine = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                firstLine = reader.readLine();
                // The rest of the output is read and discarded so the child never blocks on a full
                // output pipe.
                while (reader.readLine() != null) {
                    // drain output
                }
            }

            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                log.warn("Timed out validating qemu-img candidate from {}: {}", source, candidate);
                return null;
            }
            if (process.exitValue() != 0) {
                log.warn("Rejected qemu-img candidate from {}: {} exited with {}",
                        source, candidate, process.exitValue());
                return null;
            }

            log.info("Validated qemu-img candidate from {}: {}{}",
                    source, candidate, StringUtils.hasText(firstLine) ? " (" + firstLine + ")" : "");
            return candidate.toString();
        } catch (IOException e) {
            log.warn("Failed to validate qemu-img candidate from {}: {} ({})",
                    source, candidate, e.getMessage());
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while validating qemu-img candidate: " + candidate, e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Used only in the not-found message. It trims entries, drops blanks and duplicates, and keeps
     * first-seen order, so [" /opt ", "/opt", ""] renders as [/opt].
     */
    private static String describeCandidates(List<String> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return "[]";
        }
        Set<String> unique = new LinkedHashSet<String>();
        for (String candidate : candidates) {
            if (StringUtils.hasText(candidate)) {
                unique.add(candidate.trim());
            }
        }
        return new ArrayList<String>(unique).toString();
    }
}
