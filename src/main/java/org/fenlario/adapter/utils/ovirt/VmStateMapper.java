package org.fenlario.adapter.utils.ovirt;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Platform VM state to oVirt VM status, the inverse of the status aliases that VM searches use
 * (Running to "up", Stopped to "down", ...). Anything else is "unknown".
 */
public final class VmStateMapper {

    private static final Map<String, String> STATES = new HashMap<>();

    static {
        STATES.put("running", "up");
        STATES.put("stopped", "down");
        STATES.put("starting", "powering_up");
        STATES.put("stopping", "powering_down");
        STATES.put("rebooting", "reboot_in_progress");
        STATES.put("paused", "paused");
        STATES.put("migrating", "migrating");
    }

    private VmStateMapper() {
    }

    public static String toOvirtState(String platformState) {
        if (platformState == null) {
            return "unknown";
        }
        return STATES.getOrDefault(platformState.trim().toLowerCase(Locale.ROOT), "unknown");
    }
}
