/*
 * Serves the VM-level checkpoint routes: list a VM's checkpoints, read one, and delete one. Each
 * handler calls RequestContext.requireContext, discards what it returns, and passes only the path
 * identifiers to OvirtBackupService. That is the same service the backups controller uses for
 * checkpoints reached through a backup. Reads are negotiated as JSON or XML.
 */
package org.fenlario.adapter.api.checkpoint;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.backup.OvirtBackupService;
import org.fenlario.adapter.service.backup.dto.OvirtBackupDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * oVirt Checkpoints API 控制器
 * <p>
 * 处理 /ovirt-engine/api/vms/{vmId}/checkpoints/* 相关请求
 */
@RestController
public class OvirtCheckpointsController {

    private final OvirtBackupService backupService;

    public OvirtCheckpointsController(OvirtBackupService backupService) {
        this.backupService = backupService;
    }

    /**
     * 列出 VM 的 checkpoints
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/checkpoints",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.CheckpointListResponse listVmCheckpoints(@PathVariable("vmId") String vmId) {

        // The context is checked but not forwarded; the service works from vmId alone.
        RequestContext.requireContext();
        return backupService.listVmCheckpoints(vmId);
    }

    /**
     * 获取 checkpoint 详情
     */
    @GetMapping(
            value = "/ovirt-engine/api/vms/{vmId}/checkpoints/{checkpointId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtBackupDtos.CheckpointResponse getVmCheckpoint(
            @PathVariable("vmId") String vmId,
            @PathVariable("checkpointId") String checkpointId) {

        RequestContext.requireContext();
        // Looked up by VM and checkpoint id only, without a backup id, unlike the backup-scoped
        // variant.
        return backupService.getVmCheckpoint(vmId, checkpointId);
    }

    /**
     * 删除 checkpoint
     */
    @DeleteMapping("/ovirt-engine/api/vms/{vmId}/checkpoints/{checkpointId}")
    public ResponseEntity<Void> deleteVmCheckpoint(
            @PathVariable("vmId") String vmId,
            @PathVariable("checkpointId") String checkpointId) {

        RequestContext.requireContext();
        backupService.deleteVmCheckpoint(vmId, checkpointId);
        // Answers 200 with an empty body after the service call returns; no other status is set
        // here.
        return ResponseEntity.ok().build();
    }

}
