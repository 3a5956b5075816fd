/*
 * Writes controller return values as XML for application/xml and text/xml, and never reads XML.
 * Bodies other than maps or collections are first turned into an ordered map by the injected
 * ObjectMapper, so Jackson's property names and inclusion settings shape the output. rootName then
 * picks the document element from the payload's shape or the body's class, and appendValue walks
 * the value recursively, turning href, id and rel into attributes and every other entry into child
 * elements. The whole document is built in a StringBuilder and written in one call.
 */
package org.fenlario.adapter.config;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class OvirtXmlHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    /**
     * A LinkedHashMap target keeps Jackson's property order, which becomes the order of child
     * elements.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE =
            new TypeReference<LinkedHashMap<String, Object>>() {
            };

    /**
     * Keys written as attributes, always in this order, and never repeated as child elements.
     */
    private static final List<String> ATTRIBUTE_NAMES = Arrays.asList("href", "id", "rel");

    /**
     * Maps an item element name to its plural wrapper; names not listed get an s appended in
     * collectionRootFromBody.
     */
    private static final Map<String, String> COLLECTION_ROOTS = collectionRoots();

    /**
     * Maps a body class's simple name to its root element; a hit here wins over the generic
     * suffix-stripping rule.
     */
    private static final Map<String, String> SIMPLE_CLASS_ROOTS = simpleClassRoots();

    private final ObjectMapper objectMapper;

    public OvirtXmlHttpMessageConverter(ObjectMapper objectMapper) {
        super(StandardCharsets.UTF_8, MediaType.APPLICATION_XML, MediaType.TEXT_XML);
        this.objectMapper = objectMapper;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Strings, byte arrays and streaming bodies are left to other converters.
        return !CharSequence.class.isAssignableFrom(clazz)
                && !byte[].class.isAssignableFrom(clazz)
                && !StreamingResponseBody.class.isAssignableFrom(clazz);
    }

    /**
     * Always false, so Spring never picks this converter for request bodies and readInternal is
     * not reached through normal dispatch.
     */
    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        return false;
    }

    @Override
    protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        throw new UnsupportedOperationException("XML request bodies are not supported");
    }

    @Override
    protected void writeInternal(Object body, HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        // Normalization happens first, but rootName still reads the original body's class name.
        Object value = normalize(body);
        String rootName = rootName(body, value);
        // A plain list gets one root element around its items, as {"vm": [...]} gives
        // <vms><vm/>...</vms>: an ArrayList body gives <arrayLists><arrayList/>...</arrayLists>.
        if (value instanceof Collection) {
            value = Collections.singletonMap(rootName, value);
            rootName = collectionRootFromBody((Map<?, ?>) value);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        appendValue(sb, rootName, value);
        // The declaration says UTF-8 and the bytes are encoded as UTF-8 here, whatever charset the
        // negotiated content type carries.
        outputMessage.getBody().write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Null, maps and collections pass through untouched, so beans nested inside them are not
     * converted; anything else becomes a LinkedHashMap, and a body Jackson writes as a non-object,
     * such as a number, makes convertValue throw IllegalArgumentException.
     */
    private Object normalize(Object body) {
        if (body == null || body instanceof Map || body instanceof Collection) {
            return body;
        }
        return objectMapper.convertValue(body, MAP_TYPE);
    }

    /**
     * Checks run in this order: api root, single-collection wrapper, lone fault, class-name table,
     * then the class name with its suffix stripped and first letter lowercased. A null body gives
     * "response", and an ArrayList body gives "arrayList" (the name of its items, see writeInternal).
     */
    private String rootName(Object body, Object value) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Both keys must be present; either one alone falls through to the later checks.
            if (looksLikeApiRoot(map)) {
                return "api";
            }
            // Example: {"disk": [..]} gives disks and {"foo": [..]} gives foos.
            String collectionRoot = collectionRootFromBody(map);
            if (collectionRoot != null) {
                return collectionRoot;
            }
            // A payload with only a "fault" entry gets a fault root element.
            if (map.size() == 1 && map.containsKey("fault")) {
                return "fault";
            }
        }

        // A Map body's own class is used here, e.g. a LinkedHashMap matching none of the shapes
        // above gives linkedHashMap; an anonymous class has an empty simple name and so gives
        // response.
        String simpleName = body == null ? "" : body.getClass().getSimpleName();
        String configured = SIMPLE_CLASS_ROOTS.get(simpleName);
        if (configured != null) {
            return configured;
        }
        // Example: FooResponse strips to Foo and becomes foo; a class named exactly Response
        // strips to an empty string, which decapitalize turns into response.
        return decapitalize(stripResponseSuffix(simpleName));
    }

    private static boolean looksLikeApiRoot(Map<?, ?> map) {
        return map.containsKey("product_info") && map.containsKey("link");
    }

    /**
     * Only a one-entry map with a String key and a Collection value qualifies; a one-entry map
     * with a scalar value returns null.
     */
    private static String collectionRootFromBody(Map<?, ?> map) {
        if (map.size() != 1) {
            return null;
        }

        Object key = map.keySet().iterator().next();
        Object value = map.get(key);
        if (!(key instanceof String) || !(value instanceof Collection)) {
            return null;
        }

        String itemName = (String) key;
        String root = COLLECTION_ROOTS.get(itemName);
        return root != null ? root : itemName + "s";
    }

    @SuppressWarnings("unchecked")
    private static void appendValue(StringBuilder sb, String name, Object value) {
        // Dispatch is by runtime type: nested maps and collections recurse, and everything else,
        // nested beans included, is written through String.valueOf.
        if (value instanceof Map) {
            appendMapElement(sb, name, (Map<String, Object>) value);
            return;
        }
        if (value instanceof Collection) {
            // Collections are serialized by repeating the element name for each item,
            // without a wrapping plural element.
            for (Object item : (Collection<?>) value) {
                // A list of lists flattens, because each inner list again repeats the same name
                // for its items.
                appendValue(sb, name, item);
            }
            return;
        }

        // A null scalar still yields an empty element pair, e.g. <response></response> for a null
        // body.
        sb.append('<').append(name).append('>');
        if (value != null) {
            escapeXmlText(sb, String.valueOf(value));
        }
        sb.append("</").append(name).append('>');
    }

    @SuppressWarnings("unchecked")
    private static void appendMapElement(StringBuilder sb, String name, Map<String, Object> value) {
        // Example: {id: 7, name: a, href: /x} under the name vm gives <vm href="/x"
        // id="7"><name>a</name></vm>, with attributes in ATTRIBUTE_NAMES order, not map order.
        sb.append('<').append(name);
        for (String attributeName : ATTRIBUTE_NAMES) {
            appendAttribute(sb, value, attributeName);
        }
        sb.append('>');
        for (Map.Entry<String, Object> entry : value.entrySet()) {
            String key = entry.getKey();
            // Null entries are dropped here, unlike a null top-level value, so absent fields
            // produce no element.
            if (!ATTRIBUTE_NAMES.contains(key) && entry.getValue() != null) {
                appendValue(sb, key, entry.getValue());
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static void appendAttribute(StringBuilder sb, Map<String, Object> value, String name) {
        Object attr = value.get(name);
        if (attr != null) {
            sb.append(' ').append(name).append("=\"");
            escapeXmlAttribute(sb, String.valueOf(attr));
            sb.append('"');
        }
    }

    private static String stripResponseSuffix(String name) {
        if (name == null || name.isEmpty()) {
            return "response";
        }
        // FullResponse is tested first; otherwise XFullResponse would lose only Response and leave
        // XFull.
        if (name.endsWith("FullResponse")) {
            return name.substring(0, name.length() - "FullResponse".length());
        }
        if (name.endsWith("Response")) {
            return name.substring(0, name.length() - "Response".length());
        }
        return name;
    }

    private static String decapitalize(String name) {
        if (name == null || name.isEmpty()) {
            return "response";
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Quotes pass through unchanged in element text.
     */
    private static void escapeXmlText(StringBuilder sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
    }

    /**
     * Attribute values sit inside double quotes, so quotes and apostrophes are escaped as well.
     */
    private static void escapeXmlAttribute(StringBuilder sb, String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
    }

    private static Map<String, String> collectionRoots() {
        Map<String, String> roots = new LinkedHashMap<String, String>();
        roots.put("backup", "backups");
        roots.put("checkpoint", "checkpoints");
        roots.put("cluster", "clusters");
        roots.put("data_center", "data_centers");
        roots.put("disk", "disks");
        roots.put("disk_attachment", "disk_attachments");
        roots.put("host", "hosts");
        roots.put("job", "jobs");
        roots.put("network", "networks");
        roots.put("nic", "nics");
        roots.put("quota", "quotas");
        roots.put("reported_device", "reported_devices");
        roots.put("snapshot", "snapshots");
        roots.put("storage_domain", "storage_domains");
        roots.put("tag", "tags");
        roots.put("template", "templates");
        roots.put("vm", "vms");
        roots.put("vnic_profile", "vnic_profiles");
        return Collections.unmodifiableMap(roots);
    }

    /**
     * Lookup is by simple name only, so same-named classes in different packages share an entry.
     */
    private static Map<String, String> simpleClassRoots() {
        Map<String, String> roots = new LinkedHashMap<String, String>();
        roots.put("ActionResponse", "action");
        roots.put("BackupResponse", "backup");
        roots.put("CheckpointResponse", "checkpoint");
        roots.put("Cluster", "cluster");
        roots.put("DataCenter", "data_center");
        roots.put("DiskAttachment", "disk_attachment");
        roots.put("DiskAttachmentResponse", "disk_attachment");
        roots.put("DiskFullResponse", "disk");
        roots.put("DiskResponse", "disk");
        roots.put("FinalizeResponse", "action");
        roots.put("Host", "host");
        roots.put("Job", "job");
        roots.put("Network", "network");
        roots.put("Nic", "nic");
        roots.put("NicResponse", "nic");
        roots.put("Quota", "quota");
        roots.put("ReportedDevice", "reported_device");
        roots.put("Snapshot", "snapshot");
        roots.put("StorageDomain", "storage_domain");
        roots.put("Tag", "tag");
        roots.put("Template", "template");
        roots.put("TransferResponse", "image_transfer");
        roots.put("Vm", "vm");
        roots.put("VnicProfile", "vnic_profile");
        return Collections.unmodifiableMap(roots);
    }
}
