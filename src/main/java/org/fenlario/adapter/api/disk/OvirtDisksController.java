/*
 * Exposes oVirt-style disk endpoints. Each one resolves the caller's account through
 * RequestContext and delegates to OvirtDiskService, and Spring renders the returned DTOs as JSON
 * or XML. Listing endpoints forward the optional max and search filters unchanged. Creation is the
 * one endpoint that parses its own body: toCreateDiskRequest picks XML or JSON from the first
 * non-blank character and maps either into a CreateDiskRequest before the service sees it.
 */
package org.fenlario.adapter.api.disk;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.disk.OvirtDiskService;
import org.fenlario.adapter.service.disk.dto.OvirtDiskDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtDisksController {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final OvirtDiskService diskService;

    public OvirtDisksController(OvirtDiskService diskService) {
        this.diskService = diskService;
    }

    /**
     * List all disks.
     */
    @GetMapping(value = "/ovirt-engine/api/disks", produces = {"application/json", "application/xml"})
    public OvirtDiskDtos.DiskListResponse listDisks(
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "search", required = false) String search) {
        // The account is looked up on every request rather than stored, so each service call
        // receives the account of the request being served.
        String accountUuid = RequestContext.currentAccountUuid();
        return diskService.listDisks(accountUuid, max, search);
    }

    /**
     * List disks in a storage domain.
     */
    @GetMapping(value = "/ovirt-engine/api/storagedomains/{storageDomainId}/disks", produces = {"application/json", "application/xml"})
    public OvirtDiskDtos.DiskListResponse listStorageDomainDisks(
            @PathVariable("storageDomainId") String storageDomainId,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "search", required = false) String search) {
        String accountUuid = RequestContext.currentAccountUuid();
        return diskService.listDisksInStorageDomain(accountUuid, storageDomainId, max, search);
    }

    /**
     * List disks in a datacenter storage domain (DC-scoped).
     */
    @GetMapping(value = "/ovirt-engine/api/datacenters/{dcId}/storagedomains/{storageDomainId}/disks", produces = {"application/json", "application/xml"})
    public OvirtDiskDtos.DiskListResponse listDatacenterStorageDomainDisks(
            @PathVariable("dcId") String dcId,
            @PathVariable("storageDomainId") String storageDomainId,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "search", required = false) String search) {
        String accountUuid = RequestContext.currentAccountUuid();
        // This calls the same service method as the storage-domain listing above, so the dcId
        // segment only selects the route and is not passed on.
        return diskService.listDisksInStorageDomain(accountUuid, storageDomainId, max, search);
    }

    /**
     * Create a new disk.
     */
    @PostMapping(
        value = "/ovirt-engine/api/disks",
        consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
        produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtDiskDtos.DiskFullResponse> createDisk(
            @RequestBody String requestBody) {
        // Taking the body as a raw String leaves format detection to toCreateDiskRequest, and a
        // malformed body surfaces as IllegalArgumentException from the parsers below.
        OvirtDiskDtos.CreateDiskRequest request = toCreateDiskRequest(requestBody);
        OvirtDiskDtos.DiskFullResponse resp =
                diskService.createDisk(RequestContext.currentAccountUuid(), request);
        // Creation answers 201 Created with the full disk, while update returns the disk with the
        // default 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(resp);
    }

    /**
     * Get a disk by ID.
     */
    @GetMapping(value = "/ovirt-engine/api/disks/{diskId}", produces = {"application/json", "application/xml"})
    public OvirtDiskDtos.DiskFullResponse getDisk(
            @PathVariable("diskId") String diskId,
            @RequestParam(name = "all_content", required = false) String allContent) {
        String accountUuid = RequestContext.currentAccountUuid();
        return diskService.getDisk(accountUuid, diskId);
    }

    /**
     * Update a disk.
     */
    @PutMapping(
        value = "/ovirt-engine/api/disks/{diskId}",
        consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE},
        produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtDiskDtos.DiskFullResponse updateDisk(
            @PathVariable("diskId") String diskId,
            @RequestBody(required = false) String body) {
        String accountUuid = RequestContext.currentAccountUuid();
        // The body is optional and reaches the service as-is, null when the client sends none.
        return diskService.updateDisk(accountUuid, diskId, body);
    }

    /**
     * Delete a disk.
     */
    @DeleteMapping(value = "/ovirt-engine/api/disks/{diskId}")
    public ResponseEntity<Void> deleteDisk(@PathVariable("diskId") String diskId) {
        String accountUuid = RequestContext.currentAccountUuid();
        diskService.deleteDisk(accountUuid, diskId);
        // Deletion answers 200 with an empty body.
        return ResponseEntity.ok().build();
    }

    /**
     * Chooses a parser from the trimmed body: a leading '<' means XML, and anything else is
     * treated as JSON. For example, " <disk>…" goes to XML and "{\"disk\":…}" goes to JSON. A
     * null, empty or whitespace-only body yields a fresh CreateDiskRequest instead of an error.
     */
    static OvirtDiskDtos.CreateDiskRequest toCreateDiskRequest(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new OvirtDiskDtos.CreateDiskRequest();
        }
        String trimmed = body.trim();
        if (trimmed.startsWith("<")) {
            return toCreateDiskRequestFromXml(trimmed);
        }
        return toCreateDiskRequestFromJson(trimmed);
    }

    /**
     * Accepts either the wrapped form or the bare disk object. When a top-level "disk" field
     * exists, its value replaces the root before binding, so {"disk":{"name":"d1"}} and
     * {"name":"d1"} both bind name d1. Any parse or binding failure becomes
     * IllegalArgumentException with the Jackson error as its cause.
     */
    private static OvirtDiskDtos.CreateDiskRequest toCreateDiskRequestFromJson(String body) {
        try {
            com.fasterxml.jackson.databind.JsonNode root = mapper.readTree(body);
            if (root.has("disk")) {
                root = root.get("disk");
            }
            return mapper.treeToValue(root, OvirtDiskDtos.CreateDiskRequest.class);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid disk request body", e);
        }
    }

    /**
     * Builds the request field by field from a DOM tree, reading name, initial_size,
     * provisioned_size, format and the id attribute of the first storage_domain element, and
     * ignoring other elements. Every failure, from malformed XML to a non-numeric size, is
     * rethrown as IllegalArgumentException with the original cause.
     */
    private static OvirtDiskDtos.CreateDiskRequest toCreateDiskRequestFromXml(String body) {
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // These settings make the parser reject any document with a DOCTYPE declaration and
            // stop it from resolving external entities or XInclude references, so only the literal
            // body content is read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);

            org.w3c.dom.Document doc = factory.newDocumentBuilder()
                    .parse(new java.io.ByteArrayInputStream(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            // The root element's own tag name is not checked, and fields are looked up beneath
            // whatever element it is.
            org.w3c.dom.Element root = doc.getDocumentElement();

            OvirtDiskDtos.CreateDiskRequest request = new OvirtDiskDtos.CreateDiskRequest();
            request.setName(textOf(root, "name"));
            // Sizes stay null when their elements are absent or blank. Text such as "1073741824"
            // becomes 1073741824L, while "1G" makes Long.valueOf throw and fails the whole
            // request.
            request.setInitialSize(toLong(textOf(root, "initial_size")));
            request.setProvisionedSize(toLong(textOf(root, "provisioned_size")));
            request.setFormat(textOf(root, "format"));

            // Only the first storage_domain element found is used, wrapped as a one-element list.
            // With none present, setStorageDomains is never called.
            org.w3c.dom.NodeList storageDomains = root.getElementsByTagName("storage_domain");
            if (storageDomains.getLength() > 0) {
                org.w3c.dom.Element storageDomainElement = (org.w3c.dom.Element) storageDomains.item(0);
                OvirtDiskDtos.StorageDomainRef ref =
                        new OvirtDiskDtos.StorageDomainRef();
                ref.setId(storageDomainElement.getAttribute("id"));
                OvirtDiskDtos.StorageDomainRefs refs =
                        new OvirtDiskDtos.StorageDomainRefs();
                refs.setStorageDomain(java.util.Collections.singletonList(ref));
                request.setStorageDomains(refs);
            }
            return request;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid disk XML request body", e);
        }
    }

    /**
     * getElementsByTagName searches descendants at any depth, so this takes the first match in
     * document order. getTextContent joins all nested text. For example, <name> d1 </name> gives
     * "d1", while <name>   </name> or a missing tag gives null.
     */
    private static String textOf(org.w3c.dom.Element parent, String tagName) {
        org.w3c.dom.NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        String value = nodes.item(0).getTextContent();
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * A null value stays null so absent sizes are not turned into zero, and non-numeric text
     * throws NumberFormatException.
     */
    private static Long toLong(String value) {
        return value == null ? null : Long.valueOf(value);
    }

}
