/*
 * Checks that UuidUtils builds a single extent covering a whole disk and marks dirty extents as
 * dirty. It also checks that bitmap payloads yield bitmap and checkpoint names only when wrapped
 * in JSON with a metadata field.
 */
package org.fenlario.adapter.utils.extent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UuidUtilsTest {

    @Test
    void fullAndDirtyExtentsCoverTheDisk() {
        // A 1 MiB disk gives one extent from 0 of length 1048576 that is neither zero nor hole;
        // both name arguments are null here.
        List<Map<String, Object>> full = UuidUtils.fullExtents(1048576L, null, null);
        assertEquals(1, full.size());
        assertEquals(0L, full.get(0).get("start"));
        assertEquals(1048576L, full.get(0).get("length"));
        assertEquals(false, full.get(0).get("zero"));
        assertEquals(false, full.get(0).get("hole"));
        List<Map<String, Object>> dirty = UuidUtils.dirtyExtents(4096L, "bm-2", "cp-1");
        assertEquals(4096L, dirty.get(0).get("length"));
        assertEquals(true, dirty.get(0).get("dirty"));
    }

    @Test
    void bitmapPayloadNamesComeFromTheMetadata() {
        // The metadata field is itself a JSON string, so its quotes are escaped twice; a bare
        // bitmap string gives no names.
        UuidUtils.BitmapPayload composite = UuidUtils.parseBitmapPayload(
                "{\"bitmapBase64\":\"AAE=\",\"metadata\":\"{\\\"bitmapName\\\":\\\"bm-2\\\",\\\"fromCheckpoint\\\":\\\"cp-1\\\"}\"}");
        assertEquals("bm-2", composite.bitmapName);
        assertEquals("cp-1", composite.fromCheckpoint);
        assertNull(UuidUtils.parseBitmapPayload("AAE=").bitmapName);
    }
}
