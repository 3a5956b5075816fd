/*
 * Handles the VM write endpoints of an oVirt-style REST API, turning each request into a call on
 * the write service for the account taken from the request context. Request bodies arrive as raw
 * strings. readBody parses JSON directly or converts XML into an equivalent JSON tree, and
 * toRequest binds that tree to a request class; failures in either step surface as
 * IllegalArgumentException. Create calls answer 201 with the service's result. Start, stop,
 * shutdown and VM delete return the service's action response, and attachment or NIC removals
 * answer an empty 200.
 */
package org.fenlario.adapter.api.vm;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.vm.OvirtVmWriteService;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.service.vm.dto.OvirtVmWriteDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * VM write endpoints: create, start/stop/shutdown, delete, disk attachments and NICs. Bodies come
 * as JSON or XML in a raw string (the XML converter reads no request bodies); both are read into
 * the same request objects.
 */
@RestController
public class OvirtVmWriteController {

    /**
     * One shared static mapper both builds and binds trees. ACCEPT_SINGLE_VALUE_AS_ARRAY lets a
     * lone XML child element, which xmlToJson leaves as a single object or string, still bind to a
     * list field.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

    private final OvirtVmWriteService vmWriteService;

    public OvirtVmWriteController(OvirtVmWriteService vmWriteService) {
        this.vmWriteService = vmWriteService;
    }

    /**
     * The raw body is kept on the request; a body that carries Commvault's advancedRestoreOptions
     * marks a Commvault restore.
     */
    @PostMapping(value = "/ovirt-engine/api/vms", consumes = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtVmDtos.Vm> createVm(@RequestBody String requestBody) {
        // An optional top-level "vm" key is unwrapped, so {"vm":{...}} and {...} bind the same
        // way. For XML the root element is already dropped by the conversion.
        JsonNode root = readBody(requestBody, "vm");
        OvirtVmWriteDtos.CreateVmRequest request = toRequest(root, OvirtVmWriteDtos.CreateVmRequest.class);
        // The raw JSON handed on is the unwrapped tree serialised again, so an XML body is passed
        // in its converted JSON form.
        request.setRawJson(root.toString());
        // findValues searches the whole tree at any depth, so the key counts wherever it is
        // nested, and its value is never inspected.
        request.setCommvaultRequest(!root.findValues("advancedRestoreOptions").isEmpty());
        OvirtVmDtos.Vm vm = vmWriteService.createVm(RequestContext.currentAccountUuid(), request);
        return ResponseEntity.status(HttpStatus.CREATED).body(vm);
    }

    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/start", produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse startVm(@PathVariable("vmId") String vmId) {
        return vmWriteService.startVm(RequestContext.currentAccountUuid(), vmId);
    }

    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/stop", produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse stopVm(@PathVariable("vmId") String vmId) {
        return vmWriteService.stopVm(RequestContext.currentAccountUuid(), vmId);
    }

    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/shutdown", produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse shutdownVm(@PathVariable("vmId") String vmId) {
        return vmWriteService.shutdownVm(RequestContext.currentAccountUuid(), vmId);
    }

    @DeleteMapping(value = "/ovirt-engine/api/vms/{vmId}", produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse deleteVm(@PathVariable("vmId") String vmId) {
        return vmWriteService.deleteVm(RequestContext.currentAccountUuid(), vmId);
    }

    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/diskattachments", consumes = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtVmWriteDtos.DiskAttachmentResponse> attachDisk(@PathVariable("vmId") String vmId,
            @RequestBody String requestBody) {
        // The body may be wrapped in a "disk_attachment" key; without one, the whole object is
        // bound.
        OvirtVmWriteDtos.CreateDiskAttachmentRequest request = toRequest(readBody(requestBody, "disk_attachment"),
                OvirtVmWriteDtos.CreateDiskAttachmentRequest.class);
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(vmWriteService.attachDisk(RequestContext.currentAccountUuid(), vmId, request));
    }

    @DeleteMapping(value = "/ovirt-engine/api/vms/{vmId}/diskattachments/{attachmentId}")
    public ResponseEntity<Void> deleteDiskAttachment(@PathVariable("vmId") String vmId,
            @PathVariable("attachmentId") String attachmentId) {
        // Answers 200 with no body once the service returns; any exception from the service
        // propagates unchanged.
        vmWriteService.deleteDiskAttachment(RequestContext.currentAccountUuid(), vmId, attachmentId);
        return ResponseEntity.ok().build();
    }

    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/nics", consumes = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE, MediaType.TEXT_XML_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtVmWriteDtos.NicResponse> createNic(@PathVariable("vmId") String vmId,
            @RequestBody String requestBody) {
        OvirtVmWriteDtos.CreateNicRequest request = toRequest(readBody(requestBody, "nic"),
                OvirtVmWriteDtos.CreateNicRequest.class);
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(vmWriteService.createNic(RequestContext.currentAccountUuid(), vmId, request));
    }

    @DeleteMapping(value = "/ovirt-engine/api/vms/{vmId}/nics/{nicId}")
    public ResponseEntity<Void> detachNic(@PathVariable("vmId") String vmId, @PathVariable("nicId") String nicId) {
        vmWriteService.detachNic(RequestContext.currentAccountUuid(), vmId, nicId);
        return ResponseEntity.ok().build();
    }

    /**
     * Binds the tree to the given class. Any binding error is rethrown as IllegalArgumentException
     * naming the class, for example "Invalid CreateNicRequest body", with the original as cause.
     */
    private static <T> T toRequest(JsonNode node, Class<T> type) {
        try {
            return mapper.treeToValue(node, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " body", e);
        }
    }

    /**
     * The body as a JSON tree, unwrapped from its root name when the JSON carries one. XML
     * becomes the same tree: attributes and child elements are fields, repeated elements arrays,
     * text-only elements strings.
     */
    static JsonNode readBody(String body, String rootName) {
        // A null or blank body yields an empty object, so the request is bound with every field
        // left at its default.
        String trimmed = body == null ? "" : body.trim();
        try {
            // Only a leading "<" after trimming selects XML; all other text, malformed or not,
            // goes to the JSON parser.
            if (trimmed.startsWith("<")) {
                javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                // Any DOCTYPE is refused, so a body that declares one fails to parse and is
                // reported as an invalid request body. The following settings also turn off
                // external entities, XInclude and entity expansion.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                org.w3c.dom.Document doc = factory.newDocumentBuilder()
                        .parse(new java.io.ByteArrayInputStream(trimmed.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                // The root element's name is not kept, so <vm><name>a</name></vm> becomes
                // {"name":"a"}. The rootName lookup below applies to JSON only.
                return xmlToJson(doc.getDocumentElement());
            }
            JsonNode root = trimmed.isEmpty() ? mapper.createObjectNode() : mapper.readTree(trimmed);
            // An explicit root key wins: {"nic":{"name":"a"}} gives {"name":"a"}, while
            // {"name":"a"} is returned whole.
            return root.has(rootName) ? root.get(rootName) : root;
        } catch (Exception e) {
            // Parse errors in either format are reported with the root name, for example "Invalid
            // vm request body", and keep the parser's exception as cause.
            throw new IllegalArgumentException("Invalid " + rootName + " request body", e);
        }
    }

    /**
     * Builds an object from attributes and child elements, recursing into each child. Text that
     * sits beside child elements is ignored.
     */
    private static JsonNode xmlToJson(org.w3c.dom.Element element) {
        ObjectNode node = mapper.createObjectNode();
        org.w3c.dom.NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attribute values are stored as strings. A child element with the same name as an
            // attribute is merged with it into an array by the loop below.
            node.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        boolean hasChildElements = false;
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof org.w3c.dom.Element) {
                hasChildElements = true;
                JsonNode value = xmlToJson((org.w3c.dom.Element) child);
                // Tracing <nics><nic>a</nic><nic>b</nic><nic>c</nic></nics>: the first nic is set
                // as "a", the second turns the field into ["a","b"], and the third is appended,
                // giving ["a","b","c"].
                JsonNode existing = node.get(child.getNodeName());
                if (existing == null) {
                    node.set(child.getNodeName(), value);
                } else if (existing instanceof ArrayNode) {
                    ((ArrayNode) existing).add(value);
                } else {
                    // putArray replaces the existing field with a new array, so the earlier value
                    // moves in as its first element.
                    node.putArray(child.getNodeName()).add(existing).add(value);
                }
            }
        }
        // An element with attributes but only text, like <disk id="1">x</disk>, becomes {"id":"1"}
        // and loses the text. An empty element becomes "".
        if (!hasChildElements && attributes.getLength() == 0) {
            return mapper.getNodeFactory().textNode(element.getTextContent().trim());
        }
        return node;
    }
}
