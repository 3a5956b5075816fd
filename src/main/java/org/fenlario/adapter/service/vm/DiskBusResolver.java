/*
 * Maps free-form disk bus names and system tags onto a small set of canonical bus ids: "ide",
 * "scsi", "virtio" and "virtio_scsi". From those ids it derives capability tags, display labels
 * and /dev device paths. normalize is the common entry point for capabilityTagsFor, isIdeBus,
 * displayName and devicePath, while the tag checks work on raw tag text. resolveInterface picks a
 * bus for one volume in priority order: volume capability tags, then a VM virtio driver tag for
 * root volumes, then a paravirtual platform for data volumes, and finally the CPU architecture.
 * All methods are static and keep no state.
 */
package org.fenlario.adapter.service.vm;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class DiskBusResolver {

    /**
     * Tags are compared case-insensitively after trimming, and the two capability tags are matched
     * by prefix. Because of that, a tag such as "capability::scsi::extra" still counts.
     */
    private static final String VIRTIO_DRIVER_TAG = "driver::virtio";
    private static final String VIRTIO_SCSI_CAPABILITY_TAG = "capability::virtio-scsi";
    private static final String SCSI_CAPABILITY_TAG = "capability::scsi";

    private DiskBusResolver() {}

    /**
     * A null or blank value defaults to "virtio_scsi". Anything else is trimmed, lowercased and
     * has hyphens turned into underscores, and "sata" is folded into "ide". Unknown names pass
     * through in that normalized form, for example " Virtio-SCSI " gives "virtio_scsi" and "NVMe"
     * gives "nvme".
     */
    public static String normalize(String value) {
        if (!hasText(value)) {
            return "virtio_scsi";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        switch (normalized) {
            case "sata":
            case "ide":
                return "ide";
            case "scsi":
                return "scsi";
            case "virtio":
                return "virtio";
            case "virtio_scsi":
                return "virtio_scsi";
            default:
                return normalized;
        }
    }

    /**
     * Null or blank input normalizes to "virtio_scsi" and so yields the virtio-scsi capability
     * tag. "ide", "virtio" and unknown names yield an empty immutable list.
     */
    public static List<String> capabilityTagsFor(String value) {
        String normalized = normalize(value);
        switch (normalized) {
            case "virtio_scsi":
                return Collections.singletonList(VIRTIO_SCSI_CAPABILITY_TAG);
            case "scsi":
                return Collections.singletonList(SCSI_CAPABILITY_TAG);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * "SATA" and "ide" count as IDE, but null or blank does not, because those normalize to
     * "virtio_scsi".
     */
    public static boolean isIdeBus(String value) {
        return "ide".equals(normalize(value));
    }

    /**
     * Works on a raw tag rather than a bus name and skips normalize. Both prefixes are checked
     * because "capability::virtio-scsi" does not start with "capability::scsi".
     */
    public static boolean isScsiCapable(String value) {
        String normalized = trimOrEmpty(value).toLowerCase(Locale.ROOT);
        return normalized.startsWith(VIRTIO_SCSI_CAPABILITY_TAG) || normalized.startsWith(SCSI_CAPABILITY_TAG);
    }

    /**
     * Requires an exact match apart from case and surrounding whitespace, unlike the prefix match
     * used for capability tags.
     */
    public static boolean isVirtioDriverTag(String value) {
        return VIRTIO_DRIVER_TAG.equalsIgnoreCase(trimOrEmpty(value));
    }

    /**
     * The order of the checks decides the result: a scsi capability tag on the volume wins even
     * for a root volume whose VM has the virtio driver tag. For example, a data volume on platform
     * "Linux" with no tags gives "virtio", while a root volume with the same platform and
     * architecture "x86_64" and no driver tag gives "ide".
     */
    public static String resolveInterface(List<String> volumeSystemTags,
                                          List<String> vmSystemTags,
                                          String platform,
                                          String architecture,
                                          boolean rootVolume) {
        String capabilityInterface = findVirtioScsiInterface(volumeSystemTags);
        if (capabilityInterface != null) {
            return capabilityInterface;
        }

        if (rootVolume && hasVirtioDriverTag(vmSystemTags)) {
            return "virtio";
        }

        // The platform is consulted only for data volumes, so a root volume on a paravirtual
        // platform without the driver tag falls through to the architecture default.
        if (!rootVolume && isParavirtPlatform(platform)) {
            return "virtio";
        }

        return defaultInterfaceForArchitecture(architecture, vmSystemTags);
    }

    /**
     * Unknown names are labelled "IDE", while null or blank input is labelled "VirtIO_SCSI"
     * because of normalize's default.
     */
    public static String displayName(String value) {
        switch (normalize(value)) {
            case "scsi":
                return "SCSI";
            case "virtio":
                return "VirtIO";
            case "virtio_scsi":
                return "VirtIO_SCSI";
            case "ide":
            default:
                return "IDE";
        }
    }

    /**
     * A null or negative deviceId is treated as 0. The suffix uses letters-only numbering, in
     * which 25 gives "z" and 26 gives "aa". For example, devicePath(null, 27) gives "/dev/sdab".
     */
    public static String devicePath(String value, Integer deviceId) {
        int index = deviceId == null || deviceId < 0 ? 0 : deviceId;
        StringBuilder suffix = new StringBuilder();
        int current = index;
        // letter suffix: 0 -> a, 25 -> z, 26 -> aa, ...
        do {
            suffix.insert(0, (char) ('a' + (current % 26)));
            // The -1 makes the numbering bijective. Tracing 26: 26 % 26 = 0 gives 'a', then
            // current = 26 / 26 - 1 = 0 gives another 'a', for "aa". Without the -1 the result
            // would be "ba".
            current = (current / 26) - 1;
        } while (current >= 0);
        return "/dev/" + devicePrefix(normalize(value)) + suffix;
    }

    /**
     * The first non-blank tag carrying either capability prefix decides the result, and a plain
     * scsi tag also maps to "virtio_scsi". A null return means the tags made no decision.
     */
    private static String findVirtioScsiInterface(List<String> systemTags) {
        if (systemTags == null || systemTags.isEmpty()) {
            return null;
        }

        for (String tag : systemTags) {
            if (!hasText(tag)) {
                continue;
            }
            String normalizedTag = tag.trim().toLowerCase(Locale.ROOT);
            if (normalizedTag.startsWith(VIRTIO_SCSI_CAPABILITY_TAG)) {
                return "virtio_scsi";
            }
            if (normalizedTag.startsWith(SCSI_CAPABILITY_TAG)) {
                return "virtio_scsi";
            }
        }

        return null;
    }

    private static boolean hasVirtioDriverTag(List<String> vmSystemTags) {
        if (vmSystemTags == null || vmSystemTags.isEmpty()) {
            return false;
        }

        for (String tag : vmSystemTags) {
            if (isVirtioDriverTag(tag)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exact names after trimming and lowercasing, so "WindowsVirtio" and " Linux " both match.
     */
    private static boolean isParavirtPlatform(String platform) {
        String normalized = trimOrEmpty(platform).toLowerCase(Locale.ROOT);
        return "linux".equals(normalized)
                || "windows".equals(normalized)
                || "windowsvirtio".equals(normalized)
                || "paravirtualization".equals(normalized);
    }

    /**
     * Only these three architectures get "virtio_scsi"; every other value, including blank and
     * "x86_64", gets "ide".
     */
    private static String defaultInterfaceForArchitecture(String architecture, List<String> vmSystemTags) {
        String normalizedArchitecture = trimOrEmpty(architecture).toLowerCase(Locale.ROOT);
        if ("aarch64".equals(normalizedArchitecture)
                || "mips64el".equals(normalizedArchitecture)
                || "loongarch64".equals(normalizedArchitecture)) {
            return "virtio_scsi";
        }
        return "ide";
    }

    /**
     * Expects an already normalized id. Unknown ids fall back to the IDE prefix "hd".
     */
    private static String devicePrefix(String value) {
        switch (value) {
            case "virtio":
                return "vd";
            case "scsi":
            case "virtio_scsi":
                return "sd";
            case "ide":
            default:
                return "hd";
        }
    }

    private static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A whitespace-only string counts as having no text.
     */
    private static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
