/*
 * Translates oVirt-style VM snapshot calls into ZStack volume snapshots and keeps each translated
 * snapshot as a session record holding its disk-to-snapshot map. Creation parses a JSON or XML
 * body for a description and disk ids, picks the VM's matching volumes, and creates one volume
 * snapshot per target. If any step fails, the volume snapshots already made are removed. Reads
 * accept only a session that belongs to the given VM and is in an active phase. Deletion removes
 * the ZStack snapshots before the record. Listing merges sessions with the raw volume snapshots of
 * the VM's volumes and cuts the result to the requested maximum.
 */
package org.fenlario.adapter.service.snapshot;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.persistence.SnapshotSessionRepository;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.SnapshotSessionEntity;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.disk.OvirtDiskService;
import org.fenlario.adapter.service.disk.dto.OvirtDiskDtos;
import org.fenlario.adapter.service.snapshot.dto.OvirtSnapshotDtos;
import org.fenlario.adapter.service.vm.OvirtVmService;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.zstack.action.ZStackActionService;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.VolumeInventory;
import org.fenlario.sdk.cloud.VolumeSnapshotInventory;

@Service
public class OvirtSnapshotService {

    private static final Logger log = LoggerFactory.getLogger(OvirtSnapshotService.class);
    /**
     * One mapper is shared by every call and is never reconfigured here; it parses request bodies
     * and disk metadata and serializes the per-disk maps stored on sessions.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private final ZStackQueryService queryService;
    private final ZStackActionService actionService;
    private final SnapshotSessionRepository sessionRepository;
    private final VirtualDiskRepository virtualDiskRepository;
    private final OvirtDiskService diskService;
    private final OvirtVmService vmService;

    public OvirtSnapshotService(ZStackQueryService zstackQueryService,
                                ZStackActionService zstackActionService,
                                SnapshotSessionRepository snapshotSessionRepository,
                                VirtualDiskRepository virtualDiskRepository,
                                OvirtDiskService diskService,
                                OvirtVmService vmService) {
        this.queryService = zstackQueryService;
        this.actionService = zstackActionService;
        this.sessionRepository = snapshotSessionRepository;
        this.virtualDiskRepository = virtualDiskRepository;
        this.diskService = diskService;
        this.vmService = vmService;
    }

    /**
     * The body is parsed before any ZStack call, so a malformed body fails with
     * IllegalArgumentException and creates nothing; the returned DTO carries no initialization.
     */
    public OvirtSnapshotDtos.Snapshot createSnapshot(String accountUuid, String vmIdGuid, String requestBody) {
        SnapshotRequest snapshotRequest = parseRequest(requestBody);
        SnapshotSessionEntity session = createTranslatedSnapshot(accountUuid, vmIdGuid, snapshotRequest);
        return toSnapshotDto(session);
    }

    /**
     * A session counts as found only if it exists, its VM id equals vmIdGuid exactly, and its
     * phase is initializing, ready or finalizing; otherwise ResourceNotFoundException. The VM's
     * initialization is then fetched and attached to the DTO.
     */
    public OvirtSnapshotDtos.Snapshot getSnapshot(String accountUuid, String vmIdGuid, String snapshotId) {
        SnapshotSessionEntity session = sessionRepository.findById(snapshotId).orElse(null);
        if (session == null || !vmIdGuid.equals(session.getVmId()) || !isActiveSnapshot(session)) {
            throw new ResourceNotFoundException("Snapshot not found: " + snapshotId);
        }
        OvirtVmDtos.VmInitialization initialization = vmService.getVm(accountUuid, vmIdGuid, true).getInitialization();
        return toSnapshotDtoWithInitialization(session, initialization);
    }

    /**
     * After the same session checks as getSnapshot, the disk is looked up by its id alone through
     * the disk service.
     */
    public OvirtDiskDtos.DiskFullResponse getSnapshotDisk(String accountUuid, String vmIdGuid, String snapshotId, String diskId) {
        SnapshotSessionEntity session = sessionRepository.findById(snapshotId).orElse(null);
        if (session == null || !vmIdGuid.equals(session.getVmId()) || !isActiveSnapshot(session)) {
            throw new ResourceNotFoundException("Snapshot not found: " + snapshotId);
        }
        return diskService.getDisk(accountUuid, diskId);
    }

    /**
     * A missing session, or one owned by another VM, is a silent no-op, and the phase is not
     * checked. Cleanup runs before the record is deleted, so if cleanup throws, the record
     * survives and the delete can be retried.
     */
    public void deleteSnapshot(String accountUuid, String vmIdGuid, String snapshotId) {
        SnapshotSessionEntity session = sessionRepository.findById(snapshotId).orElse(null);
        if (session == null || !vmIdGuid.equals(session.getVmId())) {
            return;
        }
        cleanupTranslatedSnapshot(accountUuid, session);
        sessionRepository.delete(session);
    }

    public OvirtSnapshotDtos.Snapshot restoreSnapshot(String accountUuid, String vmIdGuid, String snapshotId) {
        // Reuses getSnapshot, so restore follows the same not-found rules and also returns the VM
        // initialization.
        OvirtSnapshotDtos.Snapshot snapshot = getSnapshot(accountUuid, vmIdGuid, snapshotId);
        // Restore is acknowledged without rolling any disk back.
        log.info("Accepted oVirt snapshot restore action as metadata-only compatibility response: vm={}, snapshot={}", vmIdGuid, snapshotId);
        return snapshot;
    }

    /**
     * Merges two sources: active translated sessions first, then the raw ZStack snapshots of every
     * volume attached to the VM. A failing snapshot query of one volume is skipped, and any other
     * failure is passed on to the caller.
     */
    public OvirtSnapshotDtos.SnapshotListResponse listSnapshots(String accountUuid, String vmIdGuid, Integer max) {
        try {
            List<OvirtSnapshotDtos.Snapshot> snapshots = new ArrayList<>();

            List<SnapshotSessionEntity> sessions = sessionRepository.findByVmId(vmIdGuid);
            if (sessions != null) {
                for (SnapshotSessionEntity session : sessions) {
                    if (isActiveSnapshot(session)) {
                        snapshots.add(toSnapshotDto(session));
                    }
                }
            }

            // Session and request ids are in GUID form, but the ZStack volume filter needs the raw
            // VM uuid.
            String vmRawId = DiskGuidCodec.fromGuid(vmIdGuid);
            List<VolumeInventory> volumes = queryService.queryVolumes(accountUuid,
                    Collections.singletonList("vmInstanceUuid=" + vmRawId));

            if (volumes != null && !volumes.isEmpty()) {
                for (VolumeInventory volume : volumes) {
                    try {
                        List<VolumeSnapshotInventory> volumeSnapshots = queryService.queryVolumeSnapshots(
                                accountUuid,
                                Collections.singletonList("volumeUuid=" + volume.getUuid()),
                                null,
                                null
                        );
                        if (volumeSnapshots != null) {
                            for (VolumeSnapshotInventory vs : volumeSnapshots) {
                                snapshots.add(volumeSnapshotToDto(vs, vmIdGuid));
                            }
                        }
                    } catch (Exception e) {
                        log.warn("Failed to query snapshots for volume {}: {}", volume.getUuid(), e.getMessage());
                    }
                }
            }

            // The limit is applied after merging, so sessions fill the first slots. For example,
            // with 2 sessions, 3 raw snapshots and max=3, the result is both sessions plus the
            // first raw snapshot.
            List<OvirtSnapshotDtos.Snapshot> limitedSnapshots = limitSnapshots(snapshots, max);
            return new OvirtSnapshotDtos.SnapshotListResponse(limitedSnapshots);
        } catch (Exception e) {
            log.error("Error listing snapshots for VM {}: {}", vmIdGuid, e.getMessage(), e);
            throw e;
        }
    }

    private OvirtSnapshotDtos.Snapshot toSnapshotDto(SnapshotSessionEntity session) {
        return toSnapshotDtoWithInitialization(session, null);
    }

    /**
     * Builds links under /ovirt-engine/api/vms/; for VM "v1" and session "s1" the href is
     * /ovirt-engine/api/vms/v1/snapshots/s1. The type is always "regular", and the status comes
     * from toOvirtStatus.
     */
    private OvirtSnapshotDtos.Snapshot toSnapshotDtoWithInitialization(SnapshotSessionEntity session, OvirtVmDtos.VmInitialization initialization) {
        OvirtSnapshotDtos.HrefId vmRef = new OvirtSnapshotDtos.HrefId(
                "/ovirt-engine/api/vms/" + session.getVmId(), session.getVmId());
        String href = "/ovirt-engine/api/vms/" + session.getVmId() + "/snapshots/" + session.getId();
        return new OvirtSnapshotDtos.Snapshot(session.getId(), session.getDescription(), session.getCreatedAt(),
                vmRef, href, "regular", toOvirtStatus(session.getStatus()), initialization);
    }

    /**
     * A raw snapshot's id is the GUID form of its ZStack uuid. A missing name falls back to the
     * uuid, and a missing create date falls back to the current time, so that date can differ
     * between calls. No status or initialization is passed.
     */
    private OvirtSnapshotDtos.Snapshot volumeSnapshotToDto(VolumeSnapshotInventory vs, String vmIdGuid) {
        String snapshotGuid = DiskGuidCodec.toGuid(vs.getUuid());
        String description = vs.getName() != null ? vs.getName() : vs.getUuid();
        long date = vs.getCreateDate() != null ? vs.getCreateDate().getTime() : System.currentTimeMillis();
        OvirtSnapshotDtos.HrefId vmRef = new OvirtSnapshotDtos.HrefId(
                "/ovirt-engine/api/vms/" + vmIdGuid, vmIdGuid);
        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/snapshots/" + snapshotGuid;
        return new OvirtSnapshotDtos.Snapshot(snapshotGuid, description, date, vmRef, href, "regular");
    }

    private SnapshotSessionEntity createTranslatedSnapshot(String accountUuid, String vmIdGuid, SnapshotRequest request) {
        String rawVmId = DiskGuidCodec.fromGuid(vmIdGuid);
        List<VolumeInventory> allVolumes = queryService.queryVolumes(accountUuid, Collections.singletonList("vmInstanceUuid=" + rawVmId));
        // This throw sits outside the try below, so it reaches the caller unwrapped and no
        // rollback is needed.
        if (allVolumes == null || allVolumes.isEmpty()) {
            throw new RuntimeException("No volumes found for VM: " + vmIdGuid);
        }

        // An empty set means no disks were named, and every volume of the VM becomes a target.
        Set<String> requestedDiskGuids = requestedDiskIds(request);
        List<VolumeTarget> targetVolumes = new ArrayList<>();

        if (requestedDiskGuids.isEmpty()) {
            for (VolumeInventory vol : allVolumes) {
                // Null volumes can enter the target list in this branch; the creation loop skips
                // them.
                targetVolumes.add(new VolumeTarget(vol, resolveExternalDiskGuid(vol)));
            }
        } else {
            for (VolumeInventory vol : allVolumes) {
                String externalDiskGuid = resolveExternalDiskGuid(vol);
                // Matching is an exact, case-sensitive set lookup, so a requested id must equal
                // either the mapped virtual disk id or the GUID form of the volume uuid.
                if (vol == null || !requestedDiskGuids.contains(externalDiskGuid)) {
                    continue;
                }
                // Only the volumes named in the request are snapshotted.
                targetVolumes.add(new VolumeTarget(vol, externalDiskGuid));
            }
            if (targetVolumes.isEmpty()) {
                throw new RuntimeException("None of the requested snapshot disks matched VM " + vmIdGuid + ": " + requestedDiskGuids);
            }
        }

        // The random id becomes the session id and is embedded in each volume snapshot name as
        // ovirt-snapshot-<id>-<diskGuid>.
        String snapshotId = UUID.randomUUID().toString();
        // Linked maps keep volume order, so the stored JSON lists disks in the order the volumes
        // were returned.
        Map<String, String> diskSnapshots = new LinkedHashMap<>();
        Map<String, Long> diskSizes = new LinkedHashMap<>();

        try {
            for (VolumeTarget target : targetVolumes) {
                VolumeInventory vol = target.volume;
                if (vol == null || !hasText(vol.getUuid())) {
                    continue;
                }
                String diskGuid = hasText(target.externalDiskGuid) ? target.externalDiskGuid : DiskGuidCodec.toGuid(vol.getUuid());
                String snapshotUuid = actionService.createVolumeSnapshot(
                        accountUuid,
                        vol.getUuid(),
                        "ovirt-snapshot-" + snapshotId + "-" + diskGuid,
                        "oVirt adapter translated VM snapshot for hot-add"
                );
                // A blank uuid is treated as a failure so that the catch below rolls back the
                // snapshots created so far.
                if (!hasText(snapshotUuid)) {
                    throw new RuntimeException("CreateVolumeSnapshot returned empty uuid for disk " + diskGuid);
                }
                diskSnapshots.put(diskGuid, snapshotUuid);
                diskSizes.put(diskGuid, vol.getSize());
            }

            // This is reached when every target was skipped for being null or having a blank uuid.
            if (diskSnapshots.isEmpty()) {
                throw new RuntimeException("No ZStack volume snapshots were created for translated snapshot " + snapshotId);
            }

            // The session is written only after all volume snapshots succeed, and directly in the
            // ready phase, so callers see it as active right away.
            SnapshotSessionEntity entity = new SnapshotSessionEntity(snapshotId, vmIdGuid);
            entity.setStatus(SnapshotPhase.READY.getWireValue());
            entity.setDescription(request != null ? request.getDescription() : null);
            entity.setDiskSizes(mapper.writeValueAsString(diskSizes));
            entity.setDiskSnapshotUuids(mapper.writeValueAsString(diskSnapshots));
            sessionRepository.save(entity);
            log.info("Created translated VM snapshot {} for VM {} with disks {}", snapshotId, vmIdGuid, diskSnapshots.keySet());
            return entity;
        } catch (Exception e) {
            deleteSnapshotMaterials(accountUuid, diskSnapshots);
            throw new RuntimeException("Failed to create translated VM snapshot for " + vmIdGuid, e);
        }
    }

    /**
     * Prefers the id of a virtual disk whose metadata names this volume; otherwise uses the GUID
     * form of the volume uuid. Null or uuid-less volumes give null.
     */
    private String resolveExternalDiskGuid(VolumeInventory volume) {
        if (volume == null || !hasText(volume.getUuid())) {
            return null;
        }
        String volumeGuid = DiskGuidCodec.toGuid(volume.getUuid());
        VirtualDiskEntity virtualDisk = findDiskByVolumeUuid(volume.getUuid());
        return virtualDisk != null && hasText(virtualDisk.getId()) ? virtualDisk.getId() : volumeGuid;
    }

    /**
     * Each call loads every virtual disk and scans it, so creating a snapshot costs volumes times
     * disks in comparisons. The first disk whose metadata volumeUuid matches, ignoring case, wins.
     */
    private VirtualDiskEntity findDiskByVolumeUuid(String volumeUuid) {
        if (!hasText(volumeUuid) || virtualDiskRepository == null) {
            return null;
        }
        List<VirtualDiskEntity> disks = virtualDiskRepository.findAll();
        if (disks == null || disks.isEmpty()) {
            return null;
        }
        for (VirtualDiskEntity disk : disks) {
            if (disk == null || !hasText(disk.getId())) {
                continue;
            }
            String mappedVolumeUuid = extractVolumeUuid(disk);
            if (volumeUuid.equalsIgnoreCase(mappedVolumeUuid)) {
                return disk;
            }
        }
        return null;
    }

    /**
     * The metadata must be a JSON object with a textual volumeUuid field; the value is trimmed.
     * Unparseable metadata is logged at debug level and treated as having no mapping.
     */
    private String extractVolumeUuid(VirtualDiskEntity disk) {
        if (disk == null || !hasText(disk.getDirectWorkspaceMetadata())) {
            return null;
        }
        try {
            JsonNode root = mapper.readTree(disk.getDirectWorkspaceMetadata());
            JsonNode volumeUuid = root.get("volumeUuid");
            return volumeUuid != null && hasText(volumeUuid.asText(null)) ? volumeUuid.asText().trim() : null;
        } catch (Exception e) {
            log.debug("Could not parse direct disk metadata for {}: {}", disk.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * If any deletion fails, the stored map is kept and the exception propagates, so a retry
     * attempts every snapshot again, including any already deleted. On success the map is cleared
     * and saved before the caller deletes the record.
     */
    private void cleanupTranslatedSnapshot(String accountUuid, SnapshotSessionEntity session) {
        if (session == null || !hasText(session.getDiskSnapshotUuids())) {
            return;
        }
        try {
            Map<String, String> snapshots = mapper.readValue(
                    session.getDiskSnapshotUuids(),
                    new TypeReference<Map<String, String>>() {}
            );
            boolean ok = deleteSnapshotMaterials(accountUuid, snapshots);
            if (!ok) {
                throw new RuntimeException("Failed to delete one or more translated snapshot materials");
            }
            session.setDiskSnapshotUuids(null);
            sessionRepository.save(session);
        } catch (Exception e) {
            // This also rewraps the failure thrown above, so callers always get one
            // RuntimeException carrying the session id.
            throw new RuntimeException("Failed to clean translated snapshot " + session.getId(), e);
        }
    }

    /**
     * Attempts every entry even after a failure and returns false if any delete threw. Blank uuids
     * are skipped, and a null or empty map counts as success.
     */
    private boolean deleteSnapshotMaterials(String accountUuid, Map<String, String> diskSnapshots) {
        if (diskSnapshots == null || diskSnapshots.isEmpty()) {
            return true;
        }
        boolean ok = true;
        for (Map.Entry<String, String> entry : diskSnapshots.entrySet()) {
            String snapshotUuid = entry.getValue();
            if (!hasText(snapshotUuid)) {
                continue;
            }
            try {
                actionService.deleteVolumeSnapshot(accountUuid, snapshotUuid);
                log.info("Deleted translated snapshot material {} for disk {}", snapshotUuid, entry.getKey());
            } catch (Exception e) {
                ok = false;
                log.warn("Failed to delete translated snapshot material {} for disk {}: {}", snapshotUuid, entry.getKey(), e.getMessage(), e);
            }
        }
        return ok;
    }

    private Set<String> requestedDiskIds(SnapshotRequest request) {
        if (request == null || request.getDiskIds() == null) {
            return Collections.emptySet();
        }
        return request.getDiskIds();
    }

    private boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Blank or unknown status strings map to null and count as inactive, as do succeeded and
     * failed.
     */
    private boolean isActiveSnapshot(SnapshotSessionEntity session) {
        SnapshotPhase phase = SnapshotPhase.fromValue(session.getStatus());
        return phase == SnapshotPhase.INITIALIZING
                || phase == SnapshotPhase.READY
                || phase == SnapshotPhase.FINALIZING;
    }

    /**
     * initializing and finalizing map to "locked" and failed maps to "broken"; ready, succeeded,
     * blank and unknown values all map to "ok".
     */
    private String toOvirtStatus(String phase) {
        SnapshotPhase status = SnapshotPhase.fromValue(phase);
        if (status == SnapshotPhase.INITIALIZING || status == SnapshotPhase.FINALIZING) {
            return "locked";
        }
        if (status == SnapshotPhase.FAILED) {
            return "broken";
        }
        return "ok";
    }

    /**
     * A body whose trimmed text starts with "<" is parsed as XML, and anything else as JSON. An
     * empty body gives no description and no disk ids, which means every volume is snapshotted.
     */
    private SnapshotRequest parseRequest(String body) {
        SnapshotRequest request = new SnapshotRequest();
        if (body == null || body.trim().isEmpty()) {
            return request;
        }
        String trimmed = body.trim();
        if (trimmed.startsWith("<")) {
            return parseXmlRequest(trimmed);
        }
        return parseJsonRequest(trimmed);
    }

    private SnapshotRequest parseJsonRequest(String body) {
        SnapshotRequest request = new SnapshotRequest();
        try {
            JsonNode root = mapper.readTree(body);
            // An optional top-level "snapshot" wrapper is unwrapped; without one, the root itself
            // is read.
            if (root.has("snapshot")) {
                root = root.get("snapshot");
            }
            JsonNode description = root.get("description");
            if (description != null && !description.isNull()) {
                request.setDescription(description.asText());
            }
            Set<String> diskIds = new LinkedHashSet<>();
            collectDiskIds(root, diskIds);
            request.setDiskIds(diskIds);
            return request;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid snapshot request body", e);
        }
    }

    /**
     * Walks the whole tree. Each object's "disk" child contributes its id, and any object with an
     * id plus an href, or with id as its only field, is taken as a disk reference whatever its
     * key. The linked set removes duplicates. For example,
     * {"disk_attachments":[{"disk":{"id":"d1"}}]} yields d1 once, even though both rules match it.
     */
    private void collectDiskIds(JsonNode node, Set<String> diskIds) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isObject()) {
            if (node.has("disk")) {
                JsonNode disk = node.get("disk");
                if (disk.has("id")) {
                    diskIds.add(disk.get("id").asText());
                }
            }
            if (node.has("id") && isDiskReference(node)) {
                diskIds.add(node.get("id").asText());
            }
            node.fields().forEachRemaining(entry -> collectDiskIds(entry.getValue(), diskIds));
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                collectDiskIds(child, diskIds);
            }
        }
    }

    private boolean isDiskReference(JsonNode node) {
        return node.has("id") && (node.has("href") || node.size() == 1);
    }

    /**
     * The first description element in document order is used, even if it is nested inside a disk.
     * Disk ids come from the id attribute of every disk element at any depth; a missing attribute
     * reads as an empty string and is skipped.
     */
    private SnapshotRequest parseXmlRequest(String body) {
        SnapshotRequest request = new SnapshotRequest();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // DOCTYPE declarations are rejected outright, so any body containing one fails as an
            // invalid request instead of being parsed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            Document doc = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();

            NodeList descriptions = root.getElementsByTagName("description");
            if (descriptions.getLength() > 0) {
                request.setDescription(descriptions.item(0).getTextContent());
            }

            Set<String> diskIds = new LinkedHashSet<>();
            NodeList disks = root.getElementsByTagName("disk");
            for (int i = 0; i < disks.getLength(); i++) {
                Element disk = (Element) disks.item(i);
                String id = disk.getAttribute("id");
                if (id != null && !id.isEmpty()) {
                    diskIds.add(id);
                }
            }
            request.setDiskIds(diskIds);
            return request;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid snapshot XML request body", e);
        }
    }

    /**
     * A null or non-positive max returns the whole list. Otherwise the result is a subList view of
     * the merged list; for example, 5 snapshots with max=2 return the first two.
     */
    private List<OvirtSnapshotDtos.Snapshot> limitSnapshots(List<OvirtSnapshotDtos.Snapshot> snapshots, Integer max) {
        if (max == null || max <= 0 || max >= snapshots.size()) {
            return snapshots;
        }
        return snapshots.subList(0, max);
    }

    /**
     * diskIds is never null, because both the default and the setter fall back to an empty set; an
     * empty set means all volumes.
     */
    private static class SnapshotRequest {
        private String description;
        private Set<String> diskIds = Collections.emptySet();

        private String getDescription() {
            return description;
        }

        private void setDescription(String description) {
            this.description = description;
        }

        private Set<String> getDiskIds() {
            return diskIds;
        }

        private void setDiskIds(Set<String> diskIds) {
            this.diskIds = diskIds == null ? Collections.emptySet() : diskIds;
        }
    }

    /**
     * Pairs a volume with the external disk id resolved for it, which becomes the key in the
     * session's disk maps.
     */
    private static class VolumeTarget {
        private final VolumeInventory volume;
        private final String externalDiskGuid;

        private VolumeTarget(VolumeInventory volume, String externalDiskGuid) {
            this.volume = volume;
            this.externalDiskGuid = externalDiskGuid;
        }
    }

    /**
     * Wire values are what gets stored in the session status column; this class itself writes only
     * READY.
     */
    private enum SnapshotPhase {
        INITIALIZING("initializing"),
        READY("ready"),
        FINALIZING("finalizing"),
        SUCCEEDED("succeeded"),
        FAILED("failed");

        private final String wireValue;

        SnapshotPhase(String wireValue) {
            this.wireValue = wireValue;
        }

        private String getWireValue() {
            return wireValue;
        }

        /**
         * Matching trims the input and ignores case, so " Ready " resolves to READY. Blank or
         * unknown values give null rather than an exception.
         */
        private static SnapshotPhase fromValue(String value) {
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            for (SnapshotPhase phase : values()) {
                if (phase.wireValue.equalsIgnoreCase(value.trim())) {
                    return phase;
                }
            }
            return null;
        }
    }
}
