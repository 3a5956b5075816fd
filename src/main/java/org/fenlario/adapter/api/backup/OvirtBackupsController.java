/*
 * Serves the backup endpoints under a VM: create, list and read backups, list their disks,
 * finalize, and list, read or delete a backup's checkpoints. Each handler first calls
 * RequestContext.requireContext and then forwards the path values to OvirtBackupService. Only
 * createBackup and finalizeBackup pass the context object on; the other handlers discard it and
 * call the service with identifiers alone. Responses are negotiated as JSON or XML, except the
 * checkpoint delete, which returns an empty body.
 */
package org.fenlario.adapter.api.backup;

import java.util.Collections;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.backup.OvirtBackupService;
import org.fenlario.adapter.service.backup.dto.OvirtBackupDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * oVirt Backups API 控制器
 * <p>
 * 处理 /ovirt-engine/api/vms/{vmId}/backups/* 相关请求
 */
@RestController
public class OvirtBackupsController {

    /**
     * Shared with the checkpoints controller, which serves the VM-level checkpoint routes through
     * the same service.
     */
    private final OvirtBackupService backupService;

    public OvirtBackupsController(OvirtBackupService backupService) {
        this.backupService = backupService;
    }

    /**
     * 创建备份
     */
    @PostMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public ResponseEntity<OvirtBackupDtos.BackupResponse> createBackup(
            @PathVariable("vmId") String vmId,
            @RequestBody(required = false) OvirtBackupDtos.CreateBackupRequest request) {
        var ctx = RequestContext.requireContext();
        // request is null when the client sends no body, because the body is optional; the service
        // receives it unchanged along with the context.
        OvirtBackupDtos.BackupResponse resp = backupService.createBackup(ctx, vmId, request);
        // A successful create answers 201 Created instead of the default 200, with the new backup
        // in the body.
        return ResponseEntity.status(HttpStatus.CREATED).body(resp);
    }

    /**
     * 列出 VM 的备份
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.BackupListResponse listBackups(@PathVariable("vmId") String vmId) {

        // The returned context is not kept; the call runs only for its own checks before the
        // service is used.
        RequestContext.requireContext();
        return backupService.listBackups(vmId);
    }

    /**
     * 获取备份详情
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups/{backupId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.BackupResponse getBackup(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId) {

        RequestContext.requireContext();
        return backupService.getBackup(vmId, backupId);
    }

    /**
     * The disks of a backup (none while it is initializing).
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups/{backupId}/disks",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.Disks listBackupDisks(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId) {

        RequestContext.requireContext();
        // Disks are read from the full backup response rather than through a separate service
        // call.
        OvirtBackupDtos.Disks disks = backupService.getBackup(vmId, backupId).getDisks();
        // A backup with no disks yields an empty Disks list, so callers get an empty collection
        // instead of a null body.
        return disks != null ? disks : new OvirtBackupDtos.Disks(Collections.emptyList());
    }

    /**
     * 列出备份的 checkpoints
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups/{backupId}/checkpoints",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.CheckpointListResponse listBackupCheckpoints(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId) {

        RequestContext.requireContext();
        return backupService.listBackupCheckpoints(vmId, backupId);
    }

    /**
     * 获取备份的 checkpoint 详情
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups/{backupId}/checkpoints/{checkpointId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.CheckpointResponse getBackupCheckpoint(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId,
            @PathVariable("checkpointId") String checkpointId) {

        RequestContext.requireContext();
        return backupService.getBackupCheckpoint(vmId, backupId, checkpointId);
    }

    /**
     * 删除备份的 checkpoint
     */
    @DeleteMapping("/ovirt-engine/api/vms/{vmId}/backups/{backupId}/checkpoints/{checkpointId}")
    public ResponseEntity<Void> deleteBackupCheckpoint(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId,
            @PathVariable("checkpointId") String checkpointId) {

        RequestContext.requireContext();
        backupService.deleteBackupCheckpoint(vmId, backupId, checkpointId);
        // Deletion answers 200 with no body once the service call returns.
        return ResponseEntity.ok().build();
    }

    /**
     * 完成备份
     */
    @PostMapping(
            value = "/ovirt-engine/api/vms/{vmId}/backups/{backupId}/finalize",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.BackupResponse finalizeBackup(
            @PathVariable("vmId") String vmId,
            @PathVariable("backupId") String backupId) {

        // Like create, finalize needs the context itself, not just the check.
        var ctx = RequestContext.requireContext();
        return backupService.finalizeBackup(ctx, vmId, backupId);
    }

}
