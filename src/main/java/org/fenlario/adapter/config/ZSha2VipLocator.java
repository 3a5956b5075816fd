/*
 * Runs the HA tool's show-config command and waits at most five seconds for it to finish. It then
 * scans the combined output for the first database VIP entry and returns the captured dotted
 * address.
 */
package org.fenlario.adapter.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

/**
 * Reads the database VIP from the platform's HA tool. Any failure (no tool, non-zero exit,
 * timeout, no VIP in the output) yields empty, since this runs on every start.
 */
final class ZSha2VipLocator {
    private static final String DEFAULT_COMMAND = "zsha2";
    private static final long TIMEOUT_SECONDS = 5L;
    /**
     * The match is case-insensitive: "db", one optional character of any kind, "vip", then any
     * non-word characters, then four dot-separated groups of one to three digits. So "DB_VIP: ",
     * "dbvip=" or "dbVip " followed by an address all match, and group 1 holds the address alone.
     */
    private static final Pattern DB_VIP = Pattern.compile(
            "(?i)db.?vip\\W*((?:\\d{1,3}\\.){3}\\d{1,3})\\b");

    private ZSha2VipLocator() {
    }

    static Optional<String> resolveDbVip(String zsha2Command) {
        // A null or blank argument falls back to the default command name, which ProcessBuilder
        // looks up on the PATH.
        String command = StringUtils.hasText(zsha2Command) ? zsha2Command.trim() : DEFAULT_COMMAND;
        try {
            // Error output is merged into standard output, so a single stream is scanned.
            Process process = new ProcessBuilder(command, "show-config").redirectErrorStream(true).start();
            // On timeout the process is killed and the result is empty.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            if (process.exitValue() != 0) {
                return Optional.empty();
            }
            Matcher matcher = DB_VIP.matcher(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return matcher.find() ? Optional.of(matcher.group(1)) : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }
}
