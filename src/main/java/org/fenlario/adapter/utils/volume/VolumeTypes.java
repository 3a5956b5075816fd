/*
 * Classifies VolumeInventory records by their type string, matched case-insensitively, with a null
 * volume counting as neither kind.
 */
package org.fenlario.adapter.utils.volume;

import org.fenlario.sdk.cloud.VolumeInventory;

public final class VolumeTypes {

    private static final String memoryType = "Memory";

    private VolumeTypes() {
    }

    public static boolean isMemory(VolumeInventory volume) {
        if (volume == null) {
            return false;
        }
        return memoryType.equalsIgnoreCase(volume.getType());
    }

    /**
     * This is not the plain negation of isMemory, because a null volume returns false here too.
     */
    public static boolean isNotMemory(VolumeInventory volume) {
        return volume != null && !isMemory(volume);
    }
}
