package org.fenlario.adapter.vm;

import java.util.Optional;

/**
 * The platform's VM states, by their names as the platform reports them.
 */
public enum VmState {
    Created, Starting, Running, Stopping, Stopped, Rebooting, Pausing, Paused, Resuming, Migrating,
    Destroying, Destroyed, Expunging, Crashed, Unknown;

    /** Trimmed, case-insensitive; empty for null or an unknown name. */
    public static Optional<VmState> fromValue(String value) {
        if (value == null) {
            return Optional.empty();
        }
        for (VmState state : values()) {
            if (state.name().equalsIgnoreCase(value.trim())) {
                return Optional.of(state);
            }
        }
        return Optional.empty();
    }

    public boolean isRunning() {
        return this == Running;
    }
}
