package org.fenlario.adapter.utils.ovirt;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Converts between the platform's raw 32-hex uuids and oVirt's dashed GUIDs (8-4-4-4-12,
 * lowercase). Both directions accept either form; text that is neither throws
 * IllegalArgumentException, which callers use to tell ids from names.
 */
public final class DiskGuidCodec {

    private static final Pattern RAW = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern GUID = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private DiskGuidCodec() {
    }

    /** Raw uuid (or GUID) to the dashed lowercase GUID. */
    public static String toGuid(String uuid) {
        String raw = fromGuid(uuid);
        return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16) + "-"
                + raw.substring(16, 20) + "-" + raw.substring(20);
    }

    /** GUID (or raw uuid) to the raw 32-hex uuid; never null or empty. */
    public static String fromGuid(String guid) {
        String value = guid == null ? "" : guid.trim().toLowerCase(Locale.ROOT);
        if (GUID.matcher(value).matches()) {
            return value.replace("-", "");
        }
        if (RAW.matcher(value).matches()) {
            return value;
        }
        throw new IllegalArgumentException("Not a GUID: " + guid);
    }

    /** A new random id in GUID form. */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }
}
