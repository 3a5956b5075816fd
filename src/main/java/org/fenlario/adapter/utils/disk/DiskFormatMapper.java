package org.fenlario.adapter.utils.disk;

import java.util.Locale;

/**
 * Disk image formats by their qemu names, and the mapping of platform volume formats to oVirt
 * disk formats.
 */
public enum DiskFormatMapper {
    RAW("raw"),
    QCOW2("qcow2");

    private final String wire;

    DiskFormatMapper(String wire) {
        this.wire = wire;
    }

    /** "cow" and "qcow2" give QCOW2; anything else, blank included, RAW. */
    public static DiskFormatMapper fromValue(String value) {
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "cow".equals(v) || "qcow2".equals(v) ? QCOW2 : RAW;
    }

    /** The qemu format name (qemu-img -f/-O, qemu-nbd -f). */
    public String toWire() {
        return wire;
    }

    /** Platform volume format to oVirt disk format: raw stays raw, everything else is cow. */
    public static String toOvirtFormat(String platformFormat) {
        return platformFormat != null && platformFormat.toLowerCase(Locale.ROOT).contains("raw") ? "raw" : "cow";
    }
}
