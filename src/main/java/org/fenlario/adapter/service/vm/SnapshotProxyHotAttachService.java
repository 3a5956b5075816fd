/*
 * Exposes a disk from a snapshot to a proxy VM. It creates a temporary data volume from that
 * disk's volume snapshot, attaches the volume to the VM, and records the pairing so it can be
 * undone later. attachSnapshotDiskToProxy checks the snapshot and proxy VM, clears any earlier
 * attachment for the same VM and disk, then creates, attaches and saves in that order, rolling
 * back the volume if any step throws. cleanupAttachment detaches, deletes and expunges the volume,
 * then removes the record. Ids arrive in GUID form and are converted with DiskGuidCodec.fromGuid
 * for backend calls, while the repository stores and looks them up in GUID form.
 */
package org.fenlario.adapter.service.vm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceConflictException;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.persistence.SnapshotProxyAttachmentRepository;
import org.fenlario.adapter.persistence.SnapshotSessionRepository;
import org.fenlario.adapter.persistence.entity.SnapshotProxyAttachmentEntity;
import org.fenlario.adapter.persistence.entity.SnapshotSessionEntity;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.zstack.action.ZStackActionService;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.VmInstanceInventory;

@Service
public class SnapshotProxyHotAttachService {

    private static final Logger log = LoggerFactory.getLogger(SnapshotProxyHotAttachService.class);

    /**
     * Shared, and used here only to read the per-disk snapshot map from JSON.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Passed as the only system tag when the temporary volume is created.
     */
    private static final String FAST_CREATE_TAG = "ephemeral::volume::fastCreate";

    private final SnapshotSessionRepository sessionRepository;
    private final SnapshotProxyAttachmentRepository attachmentRepository;
    private final ZStackActionService actionService;
    private final ZStackQueryService queryService;

    public SnapshotProxyHotAttachService(SnapshotSessionRepository snapshotSessionRepository,
                                         SnapshotProxyAttachmentRepository attachmentRepository,
                                         ZStackActionService zstackActionService,
                                         ZStackQueryService zstackQueryService) {
        this.sessionRepository = snapshotSessionRepository;
        this.attachmentRepository = attachmentRepository;
        this.actionService = zstackActionService;
        this.queryService = zstackQueryService;
    }

    /**
     * On success the Optional always holds the temp volume uuid, and failures are reported by
     * throwing. It throws not-found for a missing snapshot or proxy VM, and conflict when the
     * snapshot status is neither ready nor succeeded.
     */
    public Optional<String> attachSnapshotDiskToProxy(String sessionId,
                                                      String proxyVmIdGuid,
                                                      String sourceDiskIdGuid,
                                                      String snapshotId) {
        SnapshotSessionEntity snapshot = sessionRepository.findById(snapshotId).orElse(null);
        if (snapshot == null) {
            throw new ResourceNotFoundException("Snapshot not found: " + snapshotId);
        }
        if (!isSnapshotReady(snapshot)) {
            throw new ResourceConflictException("Snapshot " + snapshotId +
                    " is not ready for proxy hot-add: " + snapshot.getStatus());
        }

        // Backend calls take the converted uuid, while repository lookups below keep the GUID
        // form.
        String proxyVmUuid = DiskGuidCodec.fromGuid(proxyVmIdGuid);
        VmInstanceInventory proxyVm = findProxyVm(sessionId, proxyVmUuid);
        if (proxyVm == null || !StringUtils.hasText(proxyVm.getUuid())) {
            throw new ResourceNotFoundException("Proxy VM not found: " + proxyVmIdGuid);
        }

        // Clearing an existing record first means re-attaching the same disk to the same VM
        // replaces the earlier temp volume instead of leaving it attached alongside the new one.
        Optional<SnapshotProxyAttachmentEntity> existingAttachment =
                attachmentRepository.findByProxyVmIdAndSourceDiskId(proxyVmIdGuid, sourceDiskIdGuid);
        if (existingAttachment.isPresent()) {
            log.info("Cleaning stale snapshot proxy attachment before re-attaching: vm={}, disk={}",
                    proxyVmIdGuid, sourceDiskIdGuid);
            cleanupAttachment(sessionId, proxyVmIdGuid, sourceDiskIdGuid);
        }

        // The snapshot stores a JSON object keyed by source disk GUID, exactly as passed in. Blank
        // JSON or a missing key gives null and the exception below, before any volume is created.
        String sourceSnapshotUuid = lookupDiskSnapshotUuid(snapshot.getDiskSnapshotUuids(),
                sourceDiskIdGuid, "snapshot disk material map");
        if (!StringUtils.hasText(sourceSnapshotUuid)) {
            throw new RuntimeException("Snapshot " + snapshotId +
                    " has no volume snapshot material for disk " + sourceDiskIdGuid);
        }

        // Stays null until creation succeeds, so cleanup can tell whether there is a volume to
        // undo.
        String tempVolumeUuid = null;
        try {
            String name = "snapshot-hotadd-" + sourceDiskIdGuid;
            tempVolumeUuid = actionService.createDataVolumeFromSnapshot(sessionId,
                    sourceSnapshotUuid, name, null, Collections.singletonList(FAST_CREATE_TAG));
            actionService.attachDataVolume(sessionId, tempVolumeUuid, proxyVmUuid);

            // The record is saved only after the attach succeeds. If the save itself throws, the
            // catch still detaches and deletes the new volume.
            SnapshotProxyAttachmentEntity attachment = new SnapshotProxyAttachmentEntity(
                    buildAttachmentKey(proxyVmIdGuid, sourceDiskIdGuid),
                    proxyVmIdGuid,
                    sourceDiskIdGuid,
                    snapshotId,
                    tempVolumeUuid);
            attachmentRepository.save(attachment);

            log.info("Materialized snapshot disk {} from translated snapshot {} material {} as temp volume {} and attached to proxy {}",
                    sourceDiskIdGuid, snapshotId, sourceSnapshotUuid, tempVolumeUuid, proxyVmIdGuid);
            return Optional.of(tempVolumeUuid);
        } catch (RuntimeException e) {
            cleanupTempVolume(sessionId, proxyVmUuid, tempVolumeUuid);
            throw e;
        } catch (Exception e) {
            cleanupTempVolume(sessionId, proxyVmUuid, tempVolumeUuid);
            throw new RuntimeException("Failed to materialize snapshot disk " + sourceDiskIdGuid, e);
        }
    }

    /**
     * attachmentId is tried first as the source disk id paired with the proxy VM, then as the
     * record's own key. The method returns false only when neither finds a record. Backend
     * failures are logged rather than thrown and the record is deleted regardless, so true does
     * not guarantee that the volume is gone.
     */
    public boolean cleanupAttachment(String sessionId, String proxyVmIdGuid, String attachmentId) {
        SnapshotProxyAttachmentEntity attachment =
                attachmentRepository.findByProxyVmIdAndSourceDiskId(proxyVmIdGuid, attachmentId)
                        .orElseGet(() -> attachmentRepository.findById(attachmentId).orElse(null));
        if (attachment == null) {
            return false;
        }

        // The VM recorded on the attachment takes precedence over the argument, and the argument
        // is used only when the record has none.
        String recordedProxyVmId = StringUtils.hasText(attachment.getProxyVmId())
                ? attachment.getProxyVmId()
                : proxyVmIdGuid;
        String proxyVmUuid = DiskGuidCodec.fromGuid(recordedProxyVmId);
        String volumeUuid = attachment.getTempVolumeUuid();
        try {
            actionService.detachDataVolume(sessionId, volumeUuid, proxyVmUuid);
        } catch (Exception e) {
            log.warn("Failed to detach snapshot proxy temp volume {} from {}: {}",
                    volumeUuid, recordedProxyVmId, e.getMessage());
        }
        try {
            actionService.deleteDataVolume(sessionId, volumeUuid);
            // Expunge runs only if delete succeeds, because a delete failure jumps straight to the
            // catch.
            actionService.expungeDataVolume(sessionId, volumeUuid);
        } catch (Exception e) {
            log.warn("Failed to delete snapshot proxy temp volume {}: {}", volumeUuid, e.getMessage());
        }
        attachmentRepository.delete(attachment);
        log.info("Cleaned snapshot proxy attachment {} tempVolume={} proxy={}",
                attachmentId, volumeUuid, recordedProxyVmId);
        return true;
    }

    /**
     * Concatenates the uuid forms of the VM and the disk with no separator, which becomes the
     * record's key and the second lookup in cleanupAttachment.
     */
    private String buildAttachmentKey(String proxyVmIdGuid, String sourceDiskIdGuid) {
        return DiskGuidCodec.fromGuid(proxyVmIdGuid) + DiskGuidCodec.fromGuid(sourceDiskIdGuid);
    }

    /**
     * Matched case-insensitively, and any other status, including null, counts as not ready.
     */
    private boolean isSnapshotReady(SnapshotSessionEntity snapshot) {
        return "ready".equalsIgnoreCase(snapshot.getStatus()) ||
               "succeeded".equalsIgnoreCase(snapshot.getStatus());
    }

    private VmInstanceInventory findProxyVm(String sessionId, String vmUuid) {
        // Queries with the single condition "uuid=<uuid>" and takes the first result, treating a
        // null or empty result as not found.
        List<VmInstanceInventory> vms = queryService.queryVmInstances(sessionId, Collections.singletonList("uuid=" + vmUuid));
        return vms == null || vms.isEmpty() ? null : vms.get(0);
    }

    /**
     * Blank JSON returns null, and malformed JSON throws a RuntimeException whose message names
     * the label.
     */
    private String lookupDiskSnapshotUuid(String json, String diskId, String label) {
        try {
            if (!StringUtils.hasText(json)) {
                return null;
            }
            Map<String, String> map = objectMapper.readValue(json, new TypeReference<Map<String, String>>() {});
            return map.get(diskId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse " + label, e);
        }
    }

    /**
     * Detach is attempted only when both ids are known and its errors are silently ignored, while
     * delete errors are logged. When creation never succeeded, tempVolumeUuid is null and nothing
     * is done.
     */
    private void cleanupTempVolume(String sessionId, String proxyVmUuid, String tempVolumeUuid) {
        if (StringUtils.hasText(proxyVmUuid) && StringUtils.hasText(tempVolumeUuid)) {
            try {
                actionService.detachDataVolume(sessionId, tempVolumeUuid, proxyVmUuid);
            } catch (Exception ignored) {}
        }
        if (StringUtils.hasText(tempVolumeUuid)) {
            try {
                actionService.deleteDataVolume(sessionId, tempVolumeUuid);
                actionService.expungeDataVolume(sessionId, tempVolumeUuid);
            } catch (Exception e) {
                log.warn("Cleanup failed to delete temp volume {}: {}", tempVolumeUuid, e.getMessage());
            }
        }
    }
}
