/*
 * Exposes a VM's snapshots and tags over REST. Snapshots can be listed, read, created, deleted and
 * restored, and one disk can be read as it is captured in a snapshot; tags can be listed or
 * attached. Snapshot routes call OvirtSnapshotService and tag routes call OvirtTagService. Each
 * call receives the current account identifier from RequestContext first, then the ids from the
 * path. Creation routes answer 201 Created with the new resource, while delete and restore build a
 * small action response here once the service call returns.
 */
package org.fenlario.adapter.api.vm;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.disk.dto.OvirtDiskDtos;
import org.fenlario.adapter.service.snapshot.OvirtSnapshotService;
import org.fenlario.adapter.service.snapshot.dto.OvirtSnapshotDtos;
import org.fenlario.adapter.service.tag.OvirtTagService;
import org.fenlario.adapter.service.tag.dto.OvirtTagDtos;
import org.fenlario.adapter.service.vm.dto.OvirtVmWriteDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtVmSnapshotsController {

    /**
     * Handles every snapshot route, including reading a disk inside a snapshot.
     */
    private final OvirtSnapshotService snapshotService;
    /**
     * Used only by the two tag routes at the end of the class.
     */
    private final OvirtTagService tagService;

    public OvirtVmSnapshotsController(OvirtSnapshotService snapshotService,
                                      OvirtTagService tagService) {
        this.snapshotService = snapshotService;
        this.tagService = tagService;
    }

    /**
     * max is an Integer, so a missing parameter reaches the service as null.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtSnapshotDtos.SnapshotListResponse listSnapshots(
            @PathVariable("vmId") String vmId,
            @RequestParam(name = "max", required = false) Integer max) {
        String accountUuid = RequestContext.currentAccountUuid();
        return snapshotService.listSnapshots(accountUuid, vmId, max);
    }

    /**
     * Accepts JSON, application/xml and text/xml bodies but binds them as a raw String, which
     * leaves parsing to the service. Because of required=false, a missing body reaches the service
     * as null.
     */
    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots",
            consumes = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE,
                    MediaType.TEXT_XML_VALUE},
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtSnapshotDtos.Snapshot> createSnapshot(
            @PathVariable("vmId") String vmId,
            @RequestBody(required = false) String requestBody) {
        String accountUuid = RequestContext.currentAccountUuid();
        OvirtSnapshotDtos.Snapshot response = snapshotService.createSnapshot(accountUuid, vmId, requestBody);
        // The status is set explicitly because a plain return value would be sent with 200.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots/{snapshotId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtSnapshotDtos.Snapshot getSnapshot(
            @PathVariable("vmId") String vmId,
            @PathVariable("snapshotId") String snapshotId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return snapshotService.getSnapshot(accountUuid, vmId, snapshotId);
    }

    /**
     * Reads one disk as it belongs to the given snapshot of the given VM; all three ids go to the
     * service together.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots/{snapshotId}/disks/{diskId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtDiskDtos.DiskFullResponse getSnapshotDisk(
            @PathVariable("vmId") String vmId,
            @PathVariable("snapshotId") String snapshotId,
            @PathVariable("diskId") String diskId) {
        String accountUuid = RequestContext.currentAccountUuid();
        return snapshotService.getSnapshotDisk(accountUuid, vmId, snapshotId, diskId);
    }

    @DeleteMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots/{snapshotId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse deleteSnapshot(
            @PathVariable("vmId") String vmId,
            @PathVariable("snapshotId") String snapshotId) {
        String accountUuid = RequestContext.currentAccountUuid();
        // If the service throws, the exception propagates and no action response is built, so a
        // response here means the call returned normally.
        snapshotService.deleteSnapshot(accountUuid, vmId, snapshotId);
        // The href points at the owning VM, not at the removed snapshot; for vmId "abc" it is
        // "/ovirt-engine/api/vms/abc".
        return new OvirtVmWriteDtos.ActionResponse(snapshotId, "/ovirt-engine/api/vms/" + vmId);
    }

    /**
     * There is no consumes restriction and no body parameter; the action is driven only by the two
     * path ids.
     */
    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/snapshots/{snapshotId}/restore",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmWriteDtos.ActionResponse restoreSnapshot(
            @PathVariable("vmId") String vmId,
            @PathVariable("snapshotId") String snapshotId) {
        String accountUuid = RequestContext.currentAccountUuid();
        snapshotService.restoreSnapshot(accountUuid, vmId, snapshotId);
        // Same response shape as deleteSnapshot: the snapshot id plus the VM's href.
        return new OvirtVmWriteDtos.ActionResponse(snapshotId, "/ovirt-engine/api/vms/" + vmId);
    }

    /**
     * The return type is a TagListResponse from the snapshot DTOs, but the tag service fills it.
     */
    @GetMapping(value = "/ovirt-engine/api/vms/{vmId}/tags",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtSnapshotDtos.TagListResponse listTags(
            @PathVariable("vmId") String vmId,
            @RequestParam(name = "max", required = false) Integer max) {
        String accountUuid = RequestContext.currentAccountUuid();
        return tagService.listVmTags(accountUuid, vmId, max);
    }

    /**
     * Unlike snapshot creation, only JSON bodies are accepted. The body binds directly to
     * CreateTagRequest and is required, so Spring rejects a missing or unreadable body before the
     * service is called.
     */
    @PostMapping(value = "/ovirt-engine/api/vms/{vmId}/tags",
            consumes = {MediaType.APPLICATION_JSON_VALUE},
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public ResponseEntity<OvirtTagDtos.Tag> createTag(
            @PathVariable("vmId") String vmId,
            @RequestBody OvirtTagDtos.CreateTagRequest request) {
        String accountUuid = RequestContext.currentAccountUuid();
        OvirtTagDtos.Tag response = tagService.attachTagToVm(accountUuid, vmId, request);
        // Answers 201 Created with the tag that attachTagToVm returns.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }
}
