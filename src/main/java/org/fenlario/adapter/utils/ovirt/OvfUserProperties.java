/*
 * Converts OvfMetadata to compact JSON and back. serialize hands the metadata's map to Jackson in
 * one call. parse reads the sections vm, properties, runtime, disks, nics and resources, and
 * passes each scalar field to the matching OvfMetadata setter. Both directions share one
 * ObjectMapper. A missing section adds nothing, because path() returns a missing node that has no
 * fields and iterates as empty.
 */
package org.fenlario.adapter.utils.ovirt;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Text of an OVF's UserDefinedProperties: the VM's metadata as compact JSON.
 */
public final class OvfUserProperties {

    /**
     * Shared by serialize and parse and never reconfigured after it is created.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private OvfUserProperties() {
    }

    /** "" for null or empty metadata. */
    public static String serialize(OvfMetadata metadata) {
        // Null and empty metadata both give the empty string rather than "{}", and parse turns
        // that text back into empty metadata.
        if (metadata == null || metadata.isEmpty()) {
            return "";
        }
        try {
            return MAPPER.writeValueAsString(metadata.toMap());
        } catch (JsonProcessingException e) {
            // Wraps the checked Jackson exception in an unchecked one, so callers need no try
            // block.
            throw new IllegalStateException("Cannot serialize OVF metadata", e);
        }
    }

    /**
     * The reverse of serialize. Blank text gives empty metadata; text that is not JSON throws
     * IllegalArgumentException.
     */
    public static OvfMetadata parse(String text) {
        OvfMetadata metadata = new OvfMetadata();
        // Text that is only spaces also returns here, before Jackson ever sees it.
        if (text == null || text.trim().isEmpty()) {
            return metadata;
        }
        JsonNode root;
        try {
            root = MAPPER.readTree(text);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("UserDefinedProperties is not metadata JSON", e);
        }
        // A section that is absent yields no fields, so its setter is simply never called.
        forEachText(root.path("vm"), metadata::putVmField);
        forEachText(root.path("properties"), metadata::putProperty);
        forEachText(root.path("runtime"), metadata::putRuntimeField);
        for (JsonNode disk : root.path("disks")) {
            // The bound receiver addDiskItem() runs before forEachText, so a disk element with no
            // scalar fields still adds an empty item.
            forEachText(disk, metadata.addDiskItem()::setField);
        }
        for (JsonNode nic : root.path("nics")) {
            forEachText(nic, metadata.addNicItem()::setField);
        }
        for (JsonNode node : root.path("resources")) {
            // asText(null) gives null for an absent uuid or type; when addResource returns null,
            // the node's tags are skipped.
            OvfMetadata.OvfResource resource = metadata.addResource(
                    node.path("resourceUuid").asText(null), node.path("resourceType").asText(null));
            if (resource != null) {
                for (JsonNode tag : node.path("tags")) {
                    forEachText(tag, resource.addTag()::setField);
                }
            }
        }
        return metadata;
    }

    /** Scalar fields only; nested objects and arrays are skipped. */
    private static void forEachText(JsonNode node, BiConsumer<String, String> sink) {
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            // Objects, arrays and JSON null are dropped. Numbers and booleans are passed on as
            // text, so {"cpus": 4} reaches the sink as "4".
            if (field.getValue().isValueNode() && !field.getValue().isNull()) {
                sink.accept(field.getKey(), field.getValue().asText());
            }
        }
    }
}
