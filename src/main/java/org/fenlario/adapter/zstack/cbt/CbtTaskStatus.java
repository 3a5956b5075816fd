package org.fenlario.adapter.zstack.cbt;

import java.util.Arrays;
import java.util.Optional;

/**
 * States of a VM's CBT task on the platform.
 */
public enum CbtTaskStatus {
    Created,
    Running,
    Stopped,
    Failed;

    /**
     * @return the state whose name matches the value, ignoring case; empty for any other value
     */
    public static Optional<CbtTaskStatus> fromValue(Object value) {
        String text = String.valueOf(value);
        return Arrays.stream(values()).filter(status -> status.name().equalsIgnoreCase(text)).findFirst();
    }
}
