package org.fenlario.adapter.service.backup.status;

import java.util.Optional;

/**
 * Phases of a VM backup, stored and sent by their oVirt wire values.
 */
public enum BackupStatus {
    INITIALIZING("initializing"),
    READY("ready"),
    FINALIZING("finalizing"),
    SUCCEEDED("succeeded"),
    FAILED("failed");

    private final String value;

    BackupStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Trimmed, case-insensitive; empty for null, blank or unknown values. */
    public static Optional<BackupStatus> fromValue(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (BackupStatus status : values()) {
            if (status.value.equalsIgnoreCase(value.trim())) {
                return Optional.of(status);
            }
        }
        return Optional.empty();
    }

    /** Whether a later incremental backup may start from this backup's checkpoint. */
    public boolean isChainable() {
        return this == READY || this == FINALIZING || this == SUCCEEDED;
    }
}
