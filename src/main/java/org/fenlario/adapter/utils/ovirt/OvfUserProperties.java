package org.fenlario.adapter.utils.ovirt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Text of an OVF's UserDefinedProperties: the VM's metadata as compact JSON.
 */
public final class OvfUserProperties {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OvfUserProperties() {
    }

    /** "" for null or empty metadata. */
    public static String serialize(OvfMetadata metadata) {
        if (metadata == null || metadata.isEmpty()) {
            return "";
        }
        try {
            return MAPPER.writeValueAsString(metadata.toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot serialize OVF metadata", e);
        }
    }
}
