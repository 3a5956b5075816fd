/*
 * Builds the metadata tree as mutable maps and lists. Every name/value pair goes through put,
 * which drops pairs with a null name or value. The add methods return the item they stored, so
 * fields set on it afterwards still appear in toMap. toMap hands out the live vm, properties and
 * runtime maps together with fresh lists of item maps.
 */
package org.fenlario.adapter.utils.ovirt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The VM's platform metadata carried in an OVF's UserDefinedProperties: VM fields, properties,
 * runtime fields, disk and NIC items and the system tags of its resources. Null values are
 * left out.
 */
public final class OvfMetadata {

    private final Map<String, Object> vm = new LinkedHashMap<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final Map<String, Object> runtime = new LinkedHashMap<>();
    private final List<OvfMetadataItem> disks = new ArrayList<>();
    private final List<OvfNicItem> nics = new ArrayList<>();
    private final List<OvfResource> resources = new ArrayList<>();

    public void putVmField(String name, String value) {
        put(vm, name, value);
    }

    public void putProperty(String name, String value) {
        put(properties, name, value);
    }

    public void putRuntimeField(String name, String value) {
        put(runtime, name, value);
    }

    public OvfMetadataItem addDiskItem() {
        OvfMetadataItem item = new OvfMetadataItem();
        disks.add(item);
        return item;
    }

    public OvfNicItem addNicItem() {
        OvfNicItem item = new OvfNicItem();
        nics.add(item);
        return item;
    }

    /** Null when the resource uuid is blank. */
    public OvfResource addResource(String resourceUuid, String resourceType) {
        // Callers must check for null before calling addTag or setField on the result.
        if (resourceUuid == null || resourceUuid.trim().isEmpty()) {
            return null;
        }
        OvfResource resource = new OvfResource();
        // A null resourceType is dropped by put, so that resource's map has no resourceType key.
        resource.setField("resourceUuid", resourceUuid);
        resource.setField("resourceType", resourceType);
        resources.add(resource);
        return resource;
    }

    /**
     * An item added with no fields still counts, so the metadata is then not empty.
     */
    public boolean isEmpty() {
        return vm.isEmpty() && properties.isEmpty() && runtime.isEmpty()
                && disks.isEmpty() && nics.isEmpty() && resources.isEmpty();
    }

    /** {vm:{}, properties:{}, runtime:{}, disks:[], nics:[], resources:[{resourceUuid, resourceType, tags:[]}]}. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        // These are the live maps, not copies; later puts show in a map already returned, and
        // changes made to the returned maps write back here.
        map.put("vm", vm);
        map.put("properties", properties);
        map.put("runtime", runtime);
        map.put("disks", fieldsOf(disks));
        map.put("nics", fieldsOf(nics));
        map.put("resources", fieldsOf(resources));
        return map;
    }

    private static List<Map<String, Object>> fieldsOf(List<? extends OvfItem> items) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (OvfItem item : items) {
            list.add(item.toMap());
        }
        return list;
    }

    /**
     * Setting a name twice keeps the latest value at the name's first position, as LinkedHashMap
     * keeps insertion order.
     */
    private static void put(Map<String, Object> map, String name, String value) {
        if (name != null && value != null) {
            map.put(name, value);
        }
    }

    /** A set of named fields. */
    public static class OvfItem {
        /**
         * Package-private so OvfResource.toMap can copy it.
         */
        final Map<String, Object> fields = new LinkedHashMap<>();

        public void setField(String name, String value) {
            put(fields, name, value);
        }

        /**
         * Returns the live field map, not a copy.
         */
        Map<String, Object> toMap() {
            return fields;
        }
    }

    public static final class OvfMetadataItem extends OvfItem {
    }

    public static final class OvfNicItem extends OvfItem {
    }

    public static final class OvfTag extends OvfItem {
    }

    public static final class OvfResource extends OvfItem {
        private final List<OvfTag> tags = new ArrayList<>();

        public OvfTag addTag() {
            OvfTag tag = new OvfTag();
            tags.add(tag);
            return tag;
        }

        @Override
        Map<String, Object> toMap() {
            // The copy keeps "tags" out of the stored fields; a field named "tags" set through
            // setField is replaced by the tag list in the output.
            Map<String, Object> map = new LinkedHashMap<>(fields);
            map.put("tags", fieldsOf(tags));
            return map;
        }
    }
}
