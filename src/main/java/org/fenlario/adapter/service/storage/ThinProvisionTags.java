/*
 * Builds the system-tag list for a disk request. Blank tags are dropped and the rest are trimmed.
 * Every existing thin-provisioning initialize-size tag is removed, whatever the storage type. For
 * SharedBlock storage only, one new tag is appended carrying the initial size, capped at the
 * provisioned size and required to be at least 5 GiB.
 */
package org.fenlario.adapter.service.storage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.util.StringUtils;

public final class ThinProvisionTags {
    public static final String SHARED_BLOCK_TYPE = "SharedBlock";
    public static final String THIN_PROVISION_TAG_PREFIX = "ephemeral::thinProvisioningInitializeSize::";
    /**
     * 5 GiB in bytes, i.e. 5368709120.
     */
    public static final long MIN_INITIALIZE_SIZE = 5L * 1024L * 1024L * 1024L;

    private ThinProvisionTags() {
    }

    /**
     * Example: initial 10 GiB and provisioned 8 GiB give 8589934592, which passes the minimum, so
     * the tag is added. Initial 10 GiB and provisioned 2 GiB give 2 GiB, which is below the
     * minimum, so no tag is added. A missing or non-positive provisioned size means no cap. The
     * storage type check ignores case.
     */
    public static List<String> buildSystemTags(List<String> systemTags,
                                               String primaryStorageType,
                                               String initialSize,
                                               String provisionedSize) {
        List<String> merged = new ArrayList<>();
        if (systemTags != null) {
            for (String tag : systemTags) {
                if (!StringUtils.hasText(tag)) {
                    continue;
                }
                String trimmed = tag.trim();
                if (!trimmed.startsWith(THIN_PROVISION_TAG_PREFIX)) {
                    merged.add(trimmed);
                }
            }
        }

        if (!SHARED_BLOCK_TYPE.equalsIgnoreCase(primaryStorageType)) {
            return merged;
        }

        long initializeSize = parseSize(initialSize);
        if (initializeSize <= 0L) {
            return merged;
        }

        long provisioned = parseSize(provisionedSize);
        if (provisioned > 0L) {
            initializeSize = Math.min(initializeSize, provisioned);
        }

        if (initializeSize < MIN_INITIALIZE_SIZE) {
            return merged;
        }

        // Only when the tag is added do duplicate tags collapse, keeping first-seen order with the
        // new tag last.
        LinkedHashSet<String> unique = new LinkedHashSet<>(merged);
        unique.add(THIN_PROVISION_TAG_PREFIX + initializeSize);
        return new ArrayList<>(unique);
    }

    /**
     * A blank, unparsable, zero or negative input all return 0, which callers treat as absent.
     */
    private static long parseSize(String raw) {
        if (!StringUtils.hasText(raw)) {
            return 0L;
        }
        try {
            long value = Long.parseLong(raw.trim());
            return value > 0L ? value : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
