package org.fenlario.adapter.utils.extent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Extents for the imageio {@code extents} call, the stored CBT bitmap payload, and uuid
 * canonicalisation.
 */
public final class UuidUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UuidUtils() {
    }

    /** Raw uuid form: trimmed, lower case, no dashes; "" for null or blank. */
    public static String canonicalize(String uuid) {
        return uuid == null ? "" : uuid.trim().replace("-", "").toLowerCase(Locale.ROOT);
    }

    /** The whole disk as one data extent ({@code context=zero}). */
    public static List<Map<String, Object>> fullExtents(long diskBytes, String bitmapName, String fromCheckpoint) {
        Map<String, Object> extent = extent(diskBytes);
        extent.put("hole", false);
        return Collections.singletonList(extent);
    }

    /**
     * The whole disk as one dirty extent ({@code context=dirty}); the bitmap itself is not read,
     * so a client copies every block since the checkpoint.
     */
    public static List<Map<String, Object>> dirtyExtents(long diskBytes, String bitmapName, String fromCheckpoint) {
        Map<String, Object> extent = extent(diskBytes);
        extent.put("dirty", true);
        return Collections.singletonList(extent);
    }

    private static Map<String, Object> extent(long diskBytes) {
        Map<String, Object> extent = new LinkedHashMap<>();
        extent.put("start", 0L);
        extent.put("length", diskBytes);
        extent.put("zero", false);
        return extent;
    }

    /**
     * A stored bitmap is bare base64, or {@code {"bitmapBase64":..,"metadata":..}} whose metadata
     * is JSON text naming {@code bitmapName} and {@code fromCheckpoint}. Missing parts stay null.
     */
    public static BitmapPayload parseBitmapPayload(String stored) {
        BitmapPayload payload = new BitmapPayload();
        if (stored == null || !stored.trim().startsWith("{")) {
            return payload;
        }
        try {
            JsonNode metadata = MAPPER.readTree(stored).path("metadata");
            if (metadata.isTextual()) {
                metadata = MAPPER.readTree(metadata.asText());
            }
            payload.bitmapName = metadata.path("bitmapName").asText(null);
            payload.fromCheckpoint = metadata.path("fromCheckpoint").asText(null);
        } catch (Exception ignored) {
            // Unreadable metadata leaves the names null.
        }
        return payload;
    }

    public static final class BitmapPayload {
        public String bitmapName;
        public String fromCheckpoint;
    }
}
