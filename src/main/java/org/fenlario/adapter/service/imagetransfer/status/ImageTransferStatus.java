package org.fenlario.adapter.service.imagetransfer.status;

/**
 * Phases of an image transfer, stored and sent by their oVirt wire values.
 */
public enum ImageTransferStatus {
    TRANSFERRING("transferring"),
    FINALIZING_SUCCESS("finalizing_success"),
    FINALIZING_FAILURE("finalizing_failure"),
    FINISHED_SUCCESS("finished_success"),
    FINISHED_FAILURE("finished_failure");

    private final String value;

    ImageTransferStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The phase reported for a stored status: a known phase as it is, anything else (a new
     * transfer has none) "transferring".
     */
    public static String toPhase(String storedStatus) {
        for (ImageTransferStatus status : values()) {
            if (status.value.equalsIgnoreCase(storedStatus != null ? storedStatus.trim() : "")) {
                return status.value;
            }
        }
        return TRANSFERRING.value;
    }
}
