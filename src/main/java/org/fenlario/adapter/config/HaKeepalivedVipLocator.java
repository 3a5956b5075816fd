/*
 * Finds a VIP, either from an explicit value or by scanning a keepalived configuration file for
 * the first IPv4 address inside the first virtual_ipaddress block. resolveVip handles the explicit
 * value and the file access, then passes the text to resolveVipFromContent. Every failure, from a
 * blank or missing path to an I/O error, ends in an empty result rather than an exception.
 */
package org.fenlario.adapter.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

final class HaKeepalivedVipLocator {
    private static final Pattern VIP_BLOCK = Pattern.compile(
            "virtual_ipaddress\\s*\\{([^}]*)\\}", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * The pattern checks only the shape of an address, so octets above 255 still match.
     */
    private static final Pattern IPV4 = Pattern.compile("\\b((?:\\d{1,3}\\.){3}\\d{1,3})\\b");

    private HaKeepalivedVipLocator() {
    }

    static Optional<String> resolveVip(String explicitVip, String configPath) {
        if (StringUtils.hasText(explicitVip)) {
            return Optional.of(explicitVip.trim());
        }
        if (!StringUtils.hasText(configPath)) {
            return Optional.empty();
        }
        Path path = Paths.get(configPath.trim());
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            return resolveVipFromContent(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    static Optional<String> resolveVipFromContent(String content) {
        if (!StringUtils.hasText(content)) {
            return Optional.empty();
        }
        Matcher block = VIP_BLOCK.matcher(content);
        if (!block.find()) {
            return Optional.empty();
        }
        // Only the first braced block counts, and it ends at the first closing brace. Within it
        // only the first address counts; for example, a block listing two addresses yields the
        // first one.
        Matcher ip = IPV4.matcher(block.group(1));
        return ip.find() ? Optional.of(ip.group(1)) : Optional.empty();
    }
}
