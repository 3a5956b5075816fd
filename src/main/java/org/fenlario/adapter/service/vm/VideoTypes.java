/*
 * Converts between video type values and tags that carry the resourceConfig::vm::videoType::
 * prefix. Types are lowercased, and qxl is used wherever a value is required.
 */
package org.fenlario.adapter.service.vm;

import java.util.Locale;

import org.springframework.util.StringUtils;

public final class VideoTypes {
    public static final String defaultVideoType = "qxl";
    public static final String tagPrefix = "resourceConfig::vm::videoType::";

    private VideoTypes() {
    }

    /**
     * Strips the prefix at most once if it is present, so both "QXL" and a full tag give "qxl".
     * The prefix match is case-sensitive, and an empty remainder gives null.
     */
    public static String normalize(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }

        String normalized = value.trim();
        if (normalized.startsWith(tagPrefix)) {
            normalized = normalized.substring(tagPrefix.length()).trim();
        }
        if (!StringUtils.hasText(normalized)) {
            return null;
        }

        return normalized.toLowerCase(Locale.ROOT);
    }

    public static String defaultedVideoType(String value) {
        String normalized = normalize(value);
        return StringUtils.hasText(normalized) ? normalized : defaultVideoType;
    }

    /**
     * Unlike normalize, untagged input gives null.
     */
    public static String videoTypeFromTag(String tag) {
        if (!StringUtils.hasText(tag)) {
            return null;
        }

        String normalized = tag.trim();
        if (!normalized.startsWith(tagPrefix)) {
            return null;
        }

        return normalize(normalized.substring(tagPrefix.length()));
    }

    public static String toVideoTypeTag(String value) {
        return tagPrefix + defaultedVideoType(value);
    }
}
