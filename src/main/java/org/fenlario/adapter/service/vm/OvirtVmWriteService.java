/*
 * Implements the write side of an oVirt-style VM API on a ZStack backend. createVm makes a stopped
 * placeholder VM with a 1 MiB root disk and stores the parsed create request as JSON in a
 * RestoreVmSessionEntity keyed by the VM's GUID. Later disk attachments read that session and the
 * disk's image transfer sessions to swap in a new root volume or add data volumes, using a
 * prepared direct volume, a prepared transfer workspace or an uploaded image, then clear transfer
 * artifacts and detached-disk records. The session payload JSON is shared mutable state: helpers
 * append or remove IDs in lists such as attachedDiskIds and attachedNicIds and save it after each
 * change. Start, stop and delete run through AsyncJobManager.submitAndWait keyed by the VM GUID,
 * and COMMVAULT-type restores attach their OVF-derived NICs once the root disk is in place.
 */
package org.fenlario.adapter.service.vm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.fenlario.adapter.config.AdapterBackupProperties;
import org.fenlario.adapter.exception.ResourceConflictException;
import org.fenlario.adapter.persistence.DetachedDiskRepository;
import org.fenlario.adapter.persistence.ImageTransferSessionRepository;
import org.fenlario.adapter.persistence.RestoreVmSessionRepository;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.DetachedDiskEntity;
import org.fenlario.adapter.persistence.entity.ImageTransferSessionEntity;
import org.fenlario.adapter.persistence.entity.RestoreVmSessionEntity;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.imagetransfer.direct.DirectVolumeNbdService;
import org.fenlario.adapter.service.imagetransfer.status.ImageTransferStatus;
import org.fenlario.adapter.service.job.AsyncJobManager;
import org.fenlario.adapter.service.storage.LocalStorageDomainService;
import org.fenlario.adapter.service.storage.ThinProvisionTags;
import org.fenlario.adapter.service.vm.config.SystemTagPlan;
import org.fenlario.adapter.service.vm.config.VmConfig;
import org.fenlario.adapter.service.vm.config.VmConfigFactory;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.service.vm.dto.OvirtVmWriteDtos;
import org.fenlario.adapter.utils.SliceUploader;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.OvfMetadata;
import org.fenlario.adapter.zstack.platform.PlatformKind;
import org.fenlario.adapter.zstack.action.ZStackActionService;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.ImageInventory;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;
import org.fenlario.sdk.cloud.VmInstanceInventory;
import org.fenlario.sdk.cloud.VmNicInventory;

/**
 * Maps oVirt/Veeam VM write operations to ZStack backend calls.
 */
@Service
public class OvirtVmWriteService {

    private static final Logger log = LoggerFactory.getLogger(OvirtVmWriteService.class);
    /**
     * Shared by the instance methods and the static nested classes. In the code here it is only
     * used to parse, serialize and create JSON nodes and is never reconfigured, so one instance
     * serves every caller.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Key in the session payload JSON under which VmCreateContext.buildSnapshot stores the restore
     * NIC list and from which parseCommvaultNics reads it back when the root disk is attached.
     */
    private static final String COMMVAULT_RESTORE_NICS_FIELD = "commvaultAdvancedRestoreNics";
    /**
     * Payload key that lists the describe() keys of restore NICs already attached, so
     * attachCommvaultRestoreNics can run again for the same VM without attaching the same NIC
     * twice.
     */
    private static final String COMMVAULT_ATTACHED_NIC_KEYS_FIELD = "commvaultAdvancedRestoreAttachedNicKeys";
    /**
     * Payload key holding the RestoreClientType name written by buildSnapshot at create time and
     * compared by isCommvaultRestore when the root disk is attached.
     */
    private static final String RESTORE_CLIENT_TYPE_FIELD = "restoreClientType";
    /**
     * Prefix of the VM system tag that carries the CPU mode. parseCpuModeTag strips it and
     * buildCpuModeTags adds it back, so "resourceConfig::kvm::vm.cpuMode::host-model" maps to and
     * from the value "host-model".
     */
    private static final String CPU_MODE_TAG_PREFIX = "resourceConfig::kvm::vm.cpuMode::";
    private static final int DEFAULT_BOOT_ORDER = 1;
    /**
     * Size of the placeholder root disk: 1024 × 1024 = 1,048,576 bytes. The volume only has to
     * exist until swapRootVolume replaces it with the real root volume.
     */
    private static final long PLACEHOLDER_ROOT_SIZE_BYTES = 1024L * 1024L;
    /**
     * Volume label given to the generated seed ISO. The cloud-init NoCloud datasource looks for a
     * filesystem with this label, so the guest finds user-data and meta-data on it.
     */
    private static final String CLOUD_INIT_VOLUME_ID = "CIDATA";

    private final ZStackActionService zstackActionService;
    private final ZStackQueryService zstackQueryService;
    private final OvirtVmService vmReadService;
    private final VirtualDiskRepository virtualDiskRepository;
    private final RestoreVmSessionRepository restoreVmSessionRepository;
    private final ImageTransferSessionRepository imageTransferSessionRepository;
    private final DetachedDiskRepository detachedDiskRepository;
    private final AsyncJobManager asyncJobManager;
    /**
     * Checked for null before every use in this class; when it is null the direct-volume and
     * prepared-workspace paths are skipped and attachment falls back to uploaded images.
     */
    private final DirectVolumeNbdService directVolumeNbdService;
    private final LocalStorageDomainService localStorageDomainService;
    /**
     * Also checked for null before use; without it the seed ISO is staged in a fixed default
     * directory and the image wait uses a 600 second timeout.
     */
    private final AdapterBackupProperties backupProperties;
    private final SnapshotProxyHotAttachService snapshotProxyHotAttachService;

    public OvirtVmWriteService(
            ZStackActionService zstackActionService,
            ZStackQueryService zstackQueryService,
            OvirtVmService vmReadService,
            VirtualDiskRepository virtualDiskRepository,
            RestoreVmSessionRepository restoreVmSessionRepository,
            ImageTransferSessionRepository imageTransferSessionRepository,
            DetachedDiskRepository detachedDiskRepository,
            AsyncJobManager asyncJobManager,
            DirectVolumeNbdService directVolumeNbdService,
            LocalStorageDomainService localStorageDomainService,
            AdapterBackupProperties backupProperties,
            SnapshotProxyHotAttachService snapshotProxyHotAttachService) {
        this.zstackActionService = zstackActionService;
        this.zstackQueryService = zstackQueryService;
        this.vmReadService = vmReadService;
        this.virtualDiskRepository = virtualDiskRepository;
        this.restoreVmSessionRepository = restoreVmSessionRepository;
        this.imageTransferSessionRepository = imageTransferSessionRepository;
        this.detachedDiskRepository = detachedDiskRepository;
        this.asyncJobManager = asyncJobManager;
        this.directVolumeNbdService = directVolumeNbdService;
        this.localStorageDomainService = localStorageDomainService;
        this.backupProperties = backupProperties;
        this.snapshotProxyHotAttachService = snapshotProxyHotAttachService;
    }

    /**
     * Builds the one-entry disk list for the placeholder VM: a boot disk named after the VM with
     * "-placeholder-root" appended and sized by the 1 MiB constant. For vmName "db01" the disk is
     * "db01-placeholder-root". The list is mutable and fresh on every call.
     */
    private static List<Map<String, Object>> buildPlaceholderDisks(String vmName) {
        List<Map<String, Object>> diskAOs = new ArrayList<>(1);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", vmName + "-placeholder-root");
        root.put("size", PLACEHOLDER_ROOT_SIZE_BYTES);
        root.put("boot", true);
        diskAOs.add(root);
        return diskAOs;
    }

    /**
     * Reads cluster.id from the create request and converts it with DiskGuidCodec.fromGuid. A
     * missing request, cluster or blank id gives null, and an id the codec rejects with
     * IllegalArgumentException is logged and also gives null, so the VM is created without a
     * cluster hint instead of failing.
     */
    private static String resolveClusterUuid(OvirtVmWriteDtos.CreateVmRequest request) {
        if (request == null || request.getCluster() == null) {
            return null;
        }
        String raw = request.getCluster().getId();
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        try {
            return DiskGuidCodec.fromGuid(raw.trim());
        } catch (IllegalArgumentException e) {
            log.warn("Invalid cluster.id in create VM request (expected UUID), ignoring: {}", raw);
            return null;
        }
    }

    /**
     * Picks the placement host for createVm. The first entry of placement_policy.hosts with a
     * non-blank id wins; only when none has one is placement_policy.host consulted. The chosen id
     * goes through DiskGuidCodec.fromGuid, and a rejected id is logged and dropped, so the result
     * is either a converted id or null.
     */
    private static String resolvePlacementHostUuid(OvirtVmWriteDtos.CreateVmRequest request) {
        if (request == null || request.getPlacementPolicy() == null) {
            return null;
        }
        OvirtVmWriteDtos.PlacementPolicy placementPolicy = request.getPlacementPolicy();
        String raw = null;
        if (placementPolicy.getHosts() != null && placementPolicy.getHosts().getHost() != null) {
            for (OvirtVmWriteDtos.Host host : placementPolicy.getHosts().getHost()) {
                if (host != null && StringUtils.hasText(host.getId())) {
                    raw = host.getId();
                    break;
                }
            }
        }
        if (!StringUtils.hasText(raw) && placementPolicy.getHost() != null) {
            raw = placementPolicy.getHost().getId();
        }
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        try {
            return DiskGuidCodec.fromGuid(raw.trim());
        } catch (IllegalArgumentException e) {
            log.warn("Invalid placement_policy host id in create VM request (expected UUID), ignoring: {}", raw);
            return null;
        }
    }

    /**
     * Builds the single boot-disk map for a VM recreated from an uploaded image. The name comes
     * from the stored VirtualDiskEntity, or vmName plus "-root" when the entity or its name is
     * missing. The size must parse as a positive long; a missing entity, blank, non-numeric or
     * non-positive provisioned size throws instead of creating a zero-sized root.
     */
    private List<Map<String, Object>> buildRootDiskList(String diskId, String vmName) {
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId).orElse(null);
        List<Map<String, Object>> diskAOs = new ArrayList<>(1);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("name", vd != null && StringUtils.hasText(vd.getName())
                ? vd.getName()
                : vmName + "-root");
        // parseSizeOrZero folds every unusable value to 0, so one check below covers a missing
        // entity, text such as "10G" and negative numbers alike.
        long rootSize = vd != null ? parseSizeOrZero(vd.getProvisionedSize()) : 0L;
        if (rootSize <= 0) {
            String rawSize = vd != null ? vd.getProvisionedSize() : null;
            throw new RuntimeException("Invalid root disk provisioned_size for disk " + diskId + ": " + rawSize);
        }
        root.put("size", rootSize);
        root.put("boot", true);
        diskAOs.add(root);
        return diskAOs;
    }

    // ==================== Create VM ====================

    public OvirtVmDtos.Vm createVm(String accountUuid, OvirtVmWriteDtos.CreateVmRequest request) {
        // VmCreateContext.fromRequest parses the request once; every later step reads the
        // resulting fields, and its payloadJson becomes the session payload that disk and NIC
        // attachment consult later.
        VmCreateContext ctx = VmCreateContext.fromRequest(request);
        GuestOsProfile guestFields = resolveGuestFields(ctx);

        log.info("Create VM placeholder resolved fields: vmName={}, workerMarker={}, platformKind={}, platform={}, guestOsType={}, architecture={}, rootDiskSize={}, hostUuid={}, cpuMode={}, videoType={}, systemTags={}",
                ctx.vmName,
                ctx.workerMarker,
                zstackActionService.getPlatformKind(),
                guestFields.platform,
                guestFields.guestOsType,
                guestFields.architecture,
                PLACEHOLDER_ROOT_SIZE_BYTES,
                ctx.hostUuid,
                ctx.cpuMode,
                ctx.videoType,
                ctx.systemTags);

        // The VM is created stopped, with no image, and with only the placeholder disk, so it has
        // a root volume that later root-disk attachment can swap out. The null image and empty L3
        // arguments mean no network is attached here; NICs come later through createNic or the
        // restore NIC path.
        VmInstanceInventory created = zstackActionService.createVmInstance(
                accountUuid,
                ctx.vmName,
                null, null, null,
                ctx.clusterUuid,
                "CreateStopped",
                ctx.systemTags,
                null,
                ctx.cpuCount,
                ctx.memorySize,
                buildPlaceholderDisks(ctx.vmName),
                guestFields.platform,
                guestFields.guestOsType,
                guestFields.architecture,
                ctx.hostUuid);

        // A null inventory means no backend VM exists, so no session row is written.
        if (created == null) {
            throw new RuntimeException("Failed to create placeholder VM");
        }

        String zstackUuid = created.getUuid();
        // The GUID form of the backend UUID is the session's primary key and the id clients use in
        // every later call on this VM.
        String vmGuid = DiskGuidCodec.toGuid(zstackUuid);
        RestoreVmSessionEntity session = new RestoreVmSessionEntity(vmGuid, zstackUuid, ctx.payloadJson, ctx.vmName,
                ctx.cloudInitUserData);
        // Prefers the root volume UUID from the creation result and queries the backend only when
        // it is blank. recordPlaceholderRoot only edits the payload in memory; the save on the
        // next line is what persists it together with the new session.
        recordPlaceholderRoot(session, firstNonBlank(created.getRootVolumeUuid(), findRootVolumeId(accountUuid, zstackUuid)));
        restoreVmSessionRepository.save(session);

        log.info("Created placeholder VM for unified flow: guid={} backendUuid={}", vmGuid, zstackUuid);

        // Returns the read service's view of the new VM so the response matches what a later GET
        // by the same GUID returns.
        return vmReadService.getVm(accountUuid, vmGuid, false);
    }

    /**
     * Resolves platform, guest OS type and architecture for the placeholder VM. Platform comes
     * from the requested platform, or from the requested guest OS type when the first is blank or
     * "Other". The guest OS type is resolved against that platform, and the architecture is
     * normalized. Example: platform blank, guestOsType mapping to "Linux" gives platform "Linux".
     */
    private GuestOsProfile resolveGuestFields(VmCreateContext ctx) {
        String platform = OsTypeResolver.platformOf(ctx.platform);
        if (isUnspecifiedPlatform(platform)) {
            String platformFromGuestOsType = OsTypeResolver.platformOf(ctx.guestOsType);
            if (!isUnspecifiedPlatform(platformFromGuestOsType)) {
                platform = platformFromGuestOsType;
            }
        }
        String guestOsType = OsTypeResolver.resolveGuestOsType(ctx.guestOsType, platform);
        String architecture = normalizeArchitecture(ctx.architecture);

        // Only on a CLOUD backend and only for requests with the worker marker are gaps filled
        // from the JVM host: platform from os.name, guest OS type copied from the platform, and
        // architecture from os.arch. Other requests keep unresolved values as they are.
        if (zstackActionService.getPlatformKind() == PlatformKind.CLOUD && ctx.workerMarker) {
            if (isUnspecifiedPlatform(platform)) {
                platform = detectHostOsPlatform();
            }
            if (isUnspecifiedPlatform(guestOsType)) {
                guestOsType = platform;
            }
            if (!StringUtils.hasText(architecture)) {
                architecture = normalizeArchitecture(System.getProperty("os.arch"));
            }
            return new GuestOsProfile(platform, guestOsType, architecture);
        }
        return new GuestOsProfile(platform, guestOsType, architecture);
    }

    /**
     * Maps the JVM's os.name to a platform by substring, ignoring case: "Linux" gives "Linux",
     * "Windows Server 2019" gives "Windows", anything else or a blank name gives "Other".
     */
    private static String detectHostOsPlatform() {
        String osName = System.getProperty("os.name");
        if (!StringUtils.hasText(osName)) {
            return "Other";
        }
        String normalized = osName.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("linux")) {
            return "Linux";
        }
        if (normalized.contains("windows")) {
            return "Windows";
        }
        return "Other";
    }

    /**
     * Normalizes architecture spellings. The value is trimmed, lower-cased and stripped of
     * characters outside a-z, 0-9 and underscore before matching, so "AMD64", "x86-64" and
     * "x86_64" all give "x86_64", and "ARM64" gives "aarch64". Blank input gives null.
     */
    private static String normalizeArchitecture(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
        if ("x86_64".equals(normalized) || "amd64".equals(normalized) || "x8664".equals(normalized)) {
            return "x86_64";
        }
        if ("aarch64".equals(normalized) || "arm64".equals(normalized)) {
            return "aarch64";
        }
        // Unrecognized values are returned only trimmed, keeping their original case and
        // punctuation; "ppc64le " becomes "ppc64le".
        return value.trim();
    }

    /**
     * Blank values and "other" in any case both count as unspecified, so a placeholder "Other"
     * from one source never blocks a concrete value from another.
     */
    private static boolean isUnspecifiedPlatform(String value) {
        return !StringUtils.hasText(value) || "other".equalsIgnoreCase(value.trim());
    }

    /**
     * Immutable holder for the three guest fields resolveGuestFields returns to createVm.
     */
    private static final class GuestOsProfile {
        final String platform;
        final String guestOsType;
        final String architecture;

        private GuestOsProfile(String platform, String guestOsType, String architecture) {
            this.platform = platform;
            this.guestOsType = guestOsType;
            this.architecture = architecture;
        }
    }

    // ==================== VM Operations (async) ====================

    public OvirtVmWriteDtos.ActionResponse startVm(String accountUuid, String vmIdGuid) {
        // The GUID is converted before submitting, so an id the codec rejects fails before any job
        // is created.
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        // submitAndWait is keyed by the VM GUID and returns the job id reported to the client; the
        // response href points back at the VM resource.
        String jobId = asyncJobManager.submitAndWait(vmIdGuid,
                "Starting VM " + vmIdGuid,
                () -> zstackActionService.startVm(accountUuid, rawId));
        return new OvirtVmWriteDtos.ActionResponse(jobId, "/ovirt-engine/api/vms/" + vmIdGuid);
    }

    public OvirtVmWriteDtos.ActionResponse stopVm(String accountUuid, String vmIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        String jobId = asyncJobManager.submitAndWait(vmIdGuid,
                "Stopping VM " + vmIdGuid,
                () -> zstackActionService.stopVm(accountUuid, rawId));
        return new OvirtVmWriteDtos.ActionResponse(jobId, "/ovirt-engine/api/vms/" + vmIdGuid);
    }

    /**
     * Runs exactly the same backend stop as stopVm; no separate guest shutdown request is sent.
     */
    public OvirtVmWriteDtos.ActionResponse shutdownVm(String accountUuid, String vmIdGuid) {
        return stopVm(accountUuid, vmIdGuid);
    }

    /**
     * Delegates to the read service with the same false flag createVm uses, so both return the
     * same view.
     */
    public OvirtVmDtos.Vm getVm(String accountUuid, String vmIdGuid) {
        return vmReadService.getVm(accountUuid, vmIdGuid, false);
    }

    /**
     * Deletes a VM by stopping, destroying and expunging it inside one job, then removing its
     * restore session row.
     */
    public OvirtVmWriteDtos.ActionResponse deleteVm(String accountUuid, String vmIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        String jobId = asyncJobManager.submitAndWait(vmIdGuid,
                "Deleting VM " + vmIdGuid,
                () -> {
                    // Each backend step has its own try so a VM that is already stopped, destroyed
                    // or gone still gets the remaining steps; failures are only logged and the job
                    // itself does not fail because of them.
                    try {
                        zstackActionService.stopVm(accountUuid, rawId);
                    } catch (Exception e) {
                        log.warn("Stop VM {} before delete failed (may already be stopped or not exist): {}",
                                vmIdGuid, e.getMessage());
                    }
                    try {
                        zstackActionService.destroyVm(accountUuid, rawId);
                    } catch (Exception e) {
                        log.warn("Destroy VM {} failed (may already be destroyed or not exist): {}", vmIdGuid, e.getMessage());
                    }
                    try {
                        zstackActionService.expungeVm(accountUuid, rawId);
                    } catch (Exception e) {
                        log.warn("Expunge VM {} failed (may already be expunged or not exist): {}", vmIdGuid, e.getMessage());
                    }
                    // The session row is removed after the backend steps whatever their outcome,
                    // so a failed expunge still leaves no session behind.
                    restoreVmSessionRepository.findById(vmIdGuid).ifPresent(restoreVmSessionRepository::delete);
                });
        return new OvirtVmWriteDtos.ActionResponse(jobId, "/ovirt-engine/api/vms/" + vmIdGuid);
    }

    // ==================== Disk Attachment ====================

    public OvirtVmWriteDtos.DiskAttachmentResponse attachDisk(String accountUuid, String vmIdGuid,
            OvirtVmWriteDtos.CreateDiskAttachmentRequest request) {
        // The disk id from the request is the key for the VirtualDiskEntity, the transfer sessions
        // and the detached-disk record.
        String diskId = request.getDisk().getId();
        RestoreVmSessionEntity session = findRestoreSession(vmIdGuid);
        // An interface recorded in the restore session for this disk takes precedence over the
        // interface in the request; the request value is used only when the session has none.
        String sessionInterface = resolveDiskInterfaceFromSession(session, diskId);
        String rawInterface = firstNonBlank(sessionInterface, request != null ? request.getIface() : null);
        String resolvedInterface = DiskBusResolver.normalize(rawInterface);
        // The string form goes into the response and onto the VirtualDiskEntity; the boolean form
        // chooses between root swap and data-disk attach.
        String bootable = Boolean.TRUE.equals(request.getBootable()) ? "true" : "false";
        boolean diskBootable = Boolean.TRUE.equals(request.getBootable());
        String provisionedSize = request.getDisk().getProvisionedSize();
        String diskName = request.getDisk().getName();
        String diskFormat = request.getDisk().getFormat();
        log.info("Disk attachment interface resolved: vm={}, disk={}, request={}, session={}, normalized={}",
                vmIdGuid, diskId, request != null ? request.getIface() : null, sessionInterface, resolvedInterface);

        // Snapshot-backed attachments go to SnapshotProxyHotAttachService and return here; they
        // write no VirtualDiskEntity, attach no volume through this class, and do not clear
        // transfer artifacts or detached-disk records.
        if (hasSnapshotDisk(request)) {
            String snapshotId = request.getDisk().getSnapshot().getId();
            // The response size uses the request's provisioned size when present, otherwise the
            // size of the existing backend volume with that id, or null when neither is known.
            String responseProvisionedSize = firstNonBlank(provisionedSize, resolveExistingVolumeSize(accountUuid, diskId));
            Optional<String> tempVolumeUuid = snapshotProxyHotAttachService.attachSnapshotDiskToProxy(
                    accountUuid, vmIdGuid, diskId, snapshotId);
            String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/diskattachments/" + diskId;
            OvirtVmWriteDtos.DiskResponse diskResp =
                    new OvirtVmWriteDtos.DiskResponse(diskId, responseProvisionedSize);
            if (tempVolumeUuid.isPresent()) {
                log.info("Attached materialized snapshot disk for proxy: vm={}, disk={}, snapshot={}, tempVolume={}",
                        vmIdGuid, diskId, snapshotId, tempVolumeUuid.get());
            } else {
                log.info("Accepted snapshot disk attachment for proxy: vm={}, disk={}, snapshot={}",
                        vmIdGuid, diskId, snapshotId);
            }
            return new OvirtVmWriteDtos.DiskAttachmentResponse(
                    diskId, bootable, resolvedInterface, diskResp, vmIdGuid, href);
        }

        // Creates the disk record if it is missing, otherwise updates it. Name, format and
        // bootable always take the request's values, including nulls.
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId)
                .orElse(new VirtualDiskEntity(diskId, diskName, provisionedSize));
        vd.setName(diskName);
        // A request without a provisioned size keeps the size already stored, so a later root-disk
        // size lookup still has a value.
        if (StringUtils.hasText(provisionedSize)) {
            vd.setProvisionedSize(provisionedSize);
        }
        vd.setFormat(diskFormat);
        vd.setBootable(bootable);
        virtualDiskRepository.save(vd);

        // Does the real attach and returns the backend volume UUID; any exception there reaches
        // the caller after the disk record has been saved.
        String attachedVolumeUuid = attachDiskVolume(accountUuid, vmIdGuid, diskId, diskBootable, diskName, resolvedInterface);

        // For a data disk on a VM without a restore session whose disk has a prepared direct
        // workspace, the client keeps seeing the disk id it sent instead of the new volume's id.
        boolean exposePlaceholderDiskId = !diskBootable
                && session == null
                && directVolumeNbdService != null
                && directVolumeNbdService.hasPreparedWorkspace(vd);
        // Otherwise the response id is the GUID of the attached volume, falling back to the
        // requested id if the attach returned a blank UUID. Example: attached volume "ab12…" gives
        // toGuid("ab12…") as both the attachment id and the href suffix.
        String responseDiskId = exposePlaceholderDiskId
                ? diskId
                : StringUtils.hasText(attachedVolumeUuid)
                ? DiskGuidCodec.toGuid(attachedVolumeUuid)
                : diskId;

        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/diskattachments/" + responseDiskId;
        OvirtVmWriteDtos.DiskResponse diskResp = new OvirtVmWriteDtos.DiskResponse(responseDiskId, provisionedSize);

        return new OvirtVmWriteDtos.DiskAttachmentResponse(
                responseDiskId, bootable, resolvedInterface, diskResp, vmIdGuid, href);
    }

    /**
     * True only when the request carries disk.snapshot with a non-blank id; every level is
     * null-checked.
     */
    private boolean hasSnapshotDisk(OvirtVmWriteDtos.CreateDiskAttachmentRequest request) {
        return request != null
                && request.getDisk() != null
                && request.getDisk().getSnapshot() != null
                && StringUtils.hasText(request.getDisk().getSnapshot().getId());
    }

    /**
     * Looks up the backend volume whose UUID is the decoded disk id and returns its size as text.
     * A size of zero or less, no match, or any exception gives null, so the response then carries
     * no size instead of failing the attachment.
     */
    private String resolveExistingVolumeSize(String accountUuid, String diskId) {
        if (!StringUtils.hasText(diskId)) {
            return null;
        }
        try {
            List<org.fenlario.sdk.cloud.VolumeInventory> volumes = zstackQueryService.queryVolumes(
                    accountUuid, Collections.singletonList("uuid=" + DiskGuidCodec.fromGuid(diskId)));
            if (volumes == null || volumes.isEmpty()) {
                return null;
            }
            long size = volumes.get(0).getSize();
            return size > 0 ? String.valueOf(size) : null;
        } catch (Exception e) {
            log.warn("Failed to resolve existing volume size for snapshot disk attachment {}: {}",
                    diskId, e.getMessage());
            return null;
        }
    }

    /**
     * Finds the bus interface recorded for a disk in the session payload. It first pairs the
     * diskIds and diskInterfaces arrays by position, then searches zstackBackupMetadata.disks. Any
     * parse error is logged at debug level and yields null.
     */
    private String resolveDiskInterfaceFromSession(RestoreVmSessionEntity session, String diskId) {
        if (session == null || !StringUtils.hasText(diskId) || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return null;
        }
        try {
            JsonNode root = objectMapper.readTree(session.getParsedCreatePayload());
            List<String> diskIds = RestoreSnapshot.readStringList(root, "diskIds");
            List<String> diskInterfaces = RestoreSnapshot.readStringList(root, "diskInterfaces");
            // Pairs stop at the shorter array: with diskIds ["a","b"] and diskInterfaces
            // ["virtio"], only "a" can match, and "b" falls through to the backup metadata search.
            for (int i = 0; i < diskIds.size() && i < diskInterfaces.size(); i++) {
                if (idsMatch(diskId, diskIds.get(i))) {
                    return diskInterfaces.get(i);
                }
            }
            // For backup metadata disks the first of the fields "interface", "diskInterface" and
            // "busType" with text is returned; a matching disk with none of them gives null
            // without searching further.
            JsonNode disks = root.path("zstackBackupMetadata").path("disks");
            if (disks.isArray()) {
                for (JsonNode disk : disks) {
                    if (matchesDiskNode(diskId, disk)) {
                        return firstNonBlank(
                                readTextField(disk, "interface"),
                                readTextField(disk, "diskInterface"),
                                readTextField(disk, "busType"));
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Could not resolve disk interface from restore session {} for disk {}: {}",
                    session.getVmGuid(), diskId, e.getMessage());
        }
        return null;
    }

    /**
     * A metadata disk matches when any of its ovirtDiskId, sourceVolumeUuid, volumeUuid or id
     * fields equals the requested id under idsMatch.
     */
    private boolean matchesDiskNode(String diskId, JsonNode disk) {
        return idsMatch(diskId, readTextField(disk, "ovirtDiskId"))
                || idsMatch(diskId, readTextField(disk, "sourceVolumeUuid"))
                || idsMatch(diskId, readTextField(disk, "volumeUuid"))
                || idsMatch(diskId, readTextField(disk, "id"));
    }

    /**
     * Returns a field's text trimmed, or null when the node or field is missing, JSON null, or
     * blank after conversion to text.
     */
    private String readTextField(JsonNode node, String field) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return null;
        }
        String value = node.get(field).asText();
        return StringUtils.hasText(value) ? value.trim() : null;
    }

    /**
     * Compares ids ignoring case, first as given and then with hyphens removed, so "AB12-CD34"
     * matches "ab12cd34". Blank values on either side never match.
     */
    private boolean idsMatch(String left, String right) {
        if (!StringUtils.hasText(left) || !StringUtils.hasText(right)) {
            return false;
        }
        return left.trim().equalsIgnoreCase(right.trim())
                || left.trim().replace("-", "").equalsIgnoreCase(right.trim().replace("-", ""));
    }

    /**
     * Attaches the requested disk to the VM and returns the backend volume UUID. Bootable disks
     * replace the root volume, data disks are attached with or without a restore session, and on
     * success the detached-disk record and transfer artifacts for the disk are cleared.
     */
    private String attachDiskVolume(String accountUuid, String vmIdGuid, String diskId, boolean diskBootable,
            String diskName, String diskInterface) {
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId).orElse(null);
        RestoreVmSessionEntity session = findRestoreSession(vmIdGuid);
        // Throws when the disk has no storageDomainId or it cannot be resolved, before any backend
        // volume is touched.
        PrimaryStorageTarget primaryStorageTarget = resolveAttachTarget(vd, accountUuid, vmIdGuid);
        String primaryStorageUuid = primaryStorageTarget.primaryStorageUuid;
        String primaryStorageType = primaryStorageTarget.primaryStorageType;
        String hostUuid = primaryStorageTarget.hostUuid;

        String attachedVolumeUuid;
        // A bootable disk replaces the placeholder root. On LocalStorage the current root is first
        // moved to the target host so the new volume and the VM share one host.
        if (diskBootable) {
            alignLocalStorageRootVolume(accountUuid, vmIdGuid, session, diskId, hostUuid);
            attachedVolumeUuid = swapRootVolume(accountUuid, vmIdGuid, session, diskId,
                    primaryStorageUuid, hostUuid, primaryStorageType, diskInterface);
            if (session != null) {
                appendToPayloadList(session, "attachedDiskIds", attachedVolumeUuid);
                // Restore NICs are attached only after the root volume has been swapped, and only
                // for sessions whose payload records the COMMVAULT client type.
                if (isCommvaultRestore(session)) {
                    attachCommvaultRestoreNics(accountUuid, vmIdGuid, session);
                }
            }
        } else if (session != null) {
            attachedVolumeUuid = attachDataDisk(accountUuid, session, diskId, diskName, primaryStorageUuid, hostUuid, primaryStorageType, diskInterface);
            appendToPayloadList(session, "attachedDiskIds", attachedVolumeUuid);
        } else {
            String rawVmUuid = DiskGuidCodec.fromGuid(vmIdGuid);
            attachedVolumeUuid = attachDataDiskWithoutSession(
                    accountUuid, rawVmUuid, diskId, diskName, primaryStorageUuid, primaryStorageType, hostUuid, diskInterface);
        }
        // Runs only after a successful attach, so a failed attach leaves the detached-disk record
        // for the next attempt.
        clearDetachedDiskRecord(vmIdGuid, diskId, diskBootable);
        // Keeps a direct volume that is now attached while removing transfer sessions and uploaded
        // images for this disk.
        cleanupTransferArtifacts(accountUuid, diskId, attachedVolumeUuid);
        log.info("Disk attachment completed synchronously: VM={}, requestDisk={}, attachedVolume={}",
                vmIdGuid, diskId, attachedVolumeUuid);
        return attachedVolumeUuid;
    }

    /**
     * Moves the placeholder root volume to the target host when it lives on LocalStorage and the
     * VM is on another host. It returns without change when no target host is given, the root
     * volume is missing or not on LocalStorage, the VM's host is unknown, or the hosts already
     * match.
     */
    private void alignLocalStorageRootVolume(String accountUuid, String vmIdGuid, RestoreVmSessionEntity session,
            String diskId, String targetHostUuid) {
        if (!StringUtils.hasText(targetHostUuid)) {
            return;
        }
        // The session's VM UUID is preferred; without a session the decoded GUID is used.
        String zstackUuid = session != null ? session.getZstackVmUuid() : DiskGuidCodec.fromGuid(vmIdGuid);
        org.fenlario.sdk.cloud.VolumeInventory currentRootVolume = findRootVolume(accountUuid, zstackUuid);
        if (currentRootVolume == null || !isLocalStoragePrimary(accountUuid, currentRootVolume.getPrimaryStorageUuid())) {
            return;
        }
        VmInstanceInventory currentVm = findVm(accountUuid, zstackUuid);
        // The VM's current host, or its last host when it has none, is compared to the target.
        String currentHostUuid = resolveVmHost(currentVm);
        if (!StringUtils.hasText(currentHostUuid) || targetHostUuid.equals(currentHostUuid)) {
            return;
        }
        migrateRootVolumeForLocalStorage(accountUuid, vmIdGuid, diskId, zstackUuid, currentHostUuid, targetHostUuid);
    }

    /**
     * Migrates the VM's root volume to the target host. A missing root volume or a failed
     * migration throws with both hosts named, and the attach is aborted before any volume swap.
     */
    private void migrateRootVolumeForLocalStorage(String accountUuid, String vmIdGuid, String diskId,
            String zstackUuid, String currentHostUuid, String targetHostUuid) {
        String rootVolumeUuid = findRootVolumeId(accountUuid, zstackUuid);
        if (!StringUtils.hasText(rootVolumeUuid)) {
            throw new RuntimeException("Cannot align LocalStorage disk " + diskId + " for VM " + vmIdGuid
                    + ": no root volume found on VM " + zstackUuid
                    + " while migrating to host " + targetHostUuid
                    + " from " + firstNonBlank(currentHostUuid, "<unassigned>"));
        }
        // A migration failure is rethrown with the original exception as cause; nothing is rolled
        // back here.
        try {
            log.info("Attempting LocalStorage root-volume alignment for restore VM {} ({}): migrating placeholder root {} to host {}",
                    vmIdGuid, zstackUuid, rootVolumeUuid, targetHostUuid);
            zstackActionService.migrateVolumeLocalStorage(accountUuid, rootVolumeUuid, targetHostUuid);
        } catch (RuntimeException e) {
            throw new RuntimeException("Failed to align LocalStorage disk " + diskId + " for VM " + vmIdGuid
                    + ": root volume " + rootVolumeUuid
                    + " could not migrate from " + firstNonBlank(currentHostUuid, "<unassigned>")
                    + " to " + targetHostUuid + ": " + e.getMessage(), e);
        }
    }

    /**
     * 磁盘附加完成后清理该磁盘的传输会话与临时 image artifact。
     */
    private void cleanupTransferArtifacts(String accountUuid, String diskId, String attachedVolumeUuid) {
        if (!StringUtils.hasText(diskId)) {
            return;
        }
        // Any failure, including the ResourceConflictException raised while a transfer is still
        // finalizing, is only logged, so a completed attachment is still reported as a success and
        // the remaining transfer records are left for a later cleanup.
        try {
            // preserveDirectVolume=true：保留已附加的直写卷
            cleanupDiskTransfersPreserving(accountUuid, diskId, true);
        } catch (Exception e) {
            log.warn("Attached volume {} for request disk {}, but transfer artifact cleanup failed unexpectedly: {}",
                    attachedVolumeUuid, diskId, e.getMessage());
        }
    }

    // ==================== NIC Operations ====================

    public OvirtVmWriteDtos.NicResponse createNic(String accountUuid, String vmIdGuid,
            OvirtVmWriteDtos.CreateNicRequest request) {
        // A missing request or name defaults the NIC name to "nic1"; the name is used only in the
        // log and the response.
        String name = (request != null && request.getName() != null) ? request.getName() : "nic1";

        // 仅从 request.vnicProfile.id 提取 L3 网络 UUID，不做任何静默回退。
        // 找不到有效 UUID 时抛错，让调用方立即看到失败（而不是静默写入错误网络）。
        String l3NetworkUuid = null;
        String vnicProfileGuid = null;
        // The vnic profile id is treated as an L3 network id: it goes through
        // DiskGuidCodec.fromGuid, and a rejected id leaves the network unset so the check below
        // fails.
        if (request != null && request.getVnicProfile() != null && request.getVnicProfile().getId() != null) {
            String rawProfileId = request.getVnicProfile().getId();
            vnicProfileGuid = rawProfileId;
            try {
                l3NetworkUuid = DiskGuidCodec.fromGuid(rawProfileId.trim());
            } catch (IllegalArgumentException e) {
                log.warn("Invalid vnicProfile.id '{}' in createNic for VM {}", rawProfileId, vmIdGuid);
            }
        }

        if (l3NetworkUuid == null) {
            throw new IllegalArgumentException(
                    "Valid vnic_profile.id is required for NIC creation on VM " + vmIdGuid);
        }

        // attachNic does the backend attach and records the NIC in the restore session when one
        // exists.
        VmNicInventory nic = attachNic(accountUuid, vmIdGuid, l3NetworkUuid, name, vnicProfileGuid);

        if (nic == null || !StringUtils.hasText(nic.getUuid())) {
            throw new RuntimeException("Backend attach L3 network returned no NIC for VM " + vmIdGuid);
        }

        // The NIC id returned to the client is the GUID form of the backend NIC UUID, which
        // detachNic later converts back.
        String nicId = DiskGuidCodec.toGuid(nic.getUuid());
        // When the backend reports no MAC, the response carries an all-zero address.
        String mac = StringUtils.hasText(nic.getMac()) ? nic.getMac() : "00:00:00:00:00:00";
        // vnicProfileGuid is always set when this point is reached, because the network UUID above
        // is derived from it.
        OvirtVmDtos.HrefId vnicProfile = vnicProfileGuid != null
                ? new OvirtVmDtos.HrefId("/ovirt-engine/api/vnicprofiles/" + vnicProfileGuid, vnicProfileGuid)
                : null;
        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/nics/" + nicId;

        return new OvirtVmWriteDtos.NicResponse(nicId, name, mac, vnicProfile, vmIdGuid, href);
    }

    /**
     * Attaches one L3 network to the VM and returns the backend NIC. With a restore session, a
     * static IP, netmask and gateway from the session payload are requested, and the new NIC's
     * GUID is appended to attachedNicIds.
     */
    private VmNicInventory attachNic(String accountUuid, String vmIdGuid, String l3NetworkUuid,
            String name, String vnicProfileGuid) {
        String zstackVmUuid = DiskGuidCodec.fromGuid(vmIdGuid);
        RestoreVmSessionEntity restoreSession = findRestoreSession(vmIdGuid);
        String requestedIp = null;
        String requestedNetmask = null;
        String requestedGateway = null;
        if (restoreSession != null) {
            RestoreSnapshot snap = RestoreSnapshot.parsePayload(restoreSession.getParsedCreatePayload());
            // Static values are used only when the payload's ovfResolutionSources marks them as
            // coming from cloud-init user data; a netmask or gateway from another source is passed
            // as null even if an IP is set.
            if (snap.hasStaticIp()) {
                requestedIp = snap.staticIp;
                requestedNetmask = snap.hasStaticNetmask() ? snap.staticNetmask : null;
                requestedGateway = snap.hasStaticGateway() ? snap.staticGateway : null;
            }
        }
        // Null address arguments let the backend assign addresses itself.
        VmNicInventory nic = zstackActionService.attachL3NetworkStatic(
                accountUuid, zstackVmUuid, l3NetworkUuid, requestedIp, requestedNetmask, requestedGateway);
        // The NIC id is recorded only when the backend returned one and a session exists.
        if (nic != null && restoreSession != null && StringUtils.hasText(nic.getUuid())) {
            appendToPayloadList(restoreSession, "attachedNicIds",
                    DiskGuidCodec.toGuid(nic.getUuid()));
        }
        log.info("NIC attach completed synchronously: VM={}, NIC={}, L3={}, name={}",
                vmIdGuid, nic != null ? nic.getUuid() : null, l3NetworkUuid, name);
        return nic;
    }

    /**
     * Attaches the restore NICs recorded in the session payload, in order. Each NIC has a key from
     * describe(index); keys already in the payload are skipped, so running this again after a
     * partial failure attaches only the missing NICs. A NIC the backend does not return aborts the
     * loop with an exception, leaving earlier keys recorded.
     */
    private void attachCommvaultRestoreNics(String accountUuid, String vmIdGuid, RestoreVmSessionEntity session) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return;
        }
        List<CommvaultRestoreNic> requestedNics = parseCommvaultNics(session);
        if (requestedNics.isEmpty()) {
            return;
        }
        // readStringList returns a mutable list, which matters because new keys are added to it
        // during the loop.
        List<String> attachedKeys = readStringList(session.getParsedCreatePayload(), COMMVAULT_ATTACHED_NIC_KEYS_FIELD);
        for (int i = 0; i < requestedNics.size(); i++) {
            CommvaultRestoreNic requestedNic = requestedNics.get(i);
            // Example key: index 0, networkName "LAN", destination "prod-net" gives
            // "0:LAN->prod-net". Because the index is part of the key, two NICs on the same
            // networks stay distinct.
            String key = requestedNic.describe(i);
            if (containsIgnoreCase(attachedKeys, key)) {
                log.info("Commvault advanced restore NIC already attached: VM={}, key={}", vmIdGuid, key);
                continue;
            }
            // Throws IllegalArgumentException when the destination is blank, unknown or ambiguous,
            // stopping the remaining NICs.
            String l3NetworkUuid = resolveDestinationNetwork(accountUuid, requestedNic);
            // The profile GUID passed on is derived from the L3 UUID, mirroring createNic, which
            // derives the L3 UUID from the profile id.
            String vnicProfileGuid = DiskGuidCodec.toGuid(l3NetworkUuid);
            // Names follow list position, so the first NIC is "nic1", whether or not earlier NICs
            // were skipped.
            String nicName = "nic" + (i + 1);
            VmNicInventory nic = attachNic(accountUuid, vmIdGuid, l3NetworkUuid, nicName, vnicProfileGuid);
            if (nic == null || !StringUtils.hasText(nic.getUuid())) {
                throw new RuntimeException("Backend attach L3 network returned no NIC for Commvault advanced restore VM "
                        + vmIdGuid + ", network=" + requestedNic.destinationNetwork);
            }
            // attachNic may have appended the same NIC id already; appendToPayloadList skips
            // values already present, ignoring case.
            appendToPayloadList(session, "attachedNicIds",
                    DiskGuidCodec.toGuid(nic.getUuid()));
            appendToPayloadList(session, COMMVAULT_ATTACHED_NIC_KEYS_FIELD, key);
            attachedKeys.add(key);
            log.info("Attached Commvault advanced restore NIC: VM={}, sourceNetwork={}, destinationNetwork={}, L3={}",
                    vmIdGuid, requestedNic.networkName, requestedNic.destinationNetwork, l3NetworkUuid);
        }
    }

    /**
     * True only when the payload's restoreClientType equals "COMMVAULT", ignoring case. A blank
     * payload, missing field or unparseable JSON gives false, so the restore NIC step is skipped.
     */
    private boolean isCommvaultRestore(RestoreVmSessionEntity session) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return false;
        }
        try {
            JsonNode root = objectMapper.readTree(session.getParsedCreatePayload());
            return RestoreClientType.COMMVAULT.name().equalsIgnoreCase(root.path(RESTORE_CLIENT_TYPE_FIELD).asText());
        } catch (Exception e) {
            log.warn("Could not resolve restore client type for VM {}: {}", session.getVmGuid(), e.getMessage());
            return false;
        }
    }

    /**
     * Reads the restore NIC array from the payload. A missing or non-array field gives an empty
     * list, entries that fromJson rejects are dropped, and a parse error is logged and also gives
     * an empty list.
     */
    private List<CommvaultRestoreNic> parseCommvaultNics(RestoreVmSessionEntity session) {
        try {
            JsonNode root = objectMapper.readTree(session.getParsedCreatePayload());
            JsonNode node = root.get(COMMVAULT_RESTORE_NICS_FIELD);
            if (!(node instanceof ArrayNode)) {
                return Collections.emptyList();
            }
            List<CommvaultRestoreNic> requestedNics = new ArrayList<>();
            for (JsonNode item : (ArrayNode) node) {
                CommvaultRestoreNic requestedNic = CommvaultRestoreNic.fromJson(item);
                if (requestedNic != null) {
                    requestedNics.add(requestedNic);
                }
            }
            return requestedNics;
        } catch (Exception e) {
            log.warn("Could not parse Commvault advanced restore NICs for VM {}: {}", session.getVmGuid(), e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Resolves a restore NIC's destination to an L3 network UUID. The trimmed value is first tried
     * as a GUID and looked up by UUID; if it is not a GUID or finds nothing, it is looked up by
     * name.
     */
    private String resolveDestinationNetwork(String accountUuid, CommvaultRestoreNic requestedNic) {
        String destination = requestedNic.destinationNetwork;
        if (!StringUtils.hasText(destination)) {
            throw new IllegalArgumentException("Commvault advanced restore NIC destinationNetwork is required");
        }
        String trimmed = destination.trim();
        try {
            // A valid GUID that matches no network is not an error here; control continues to the
            // name lookup with the same text.
            String uuid = DiskGuidCodec.fromGuid(trimmed);
            List<org.fenlario.sdk.cloud.L3NetworkInventory> networks =
                    zstackQueryService.queryL3Networks(accountUuid, Collections.singletonList("uuid=" + uuid), 0, 2);
            if (networks != null && !networks.isEmpty()) {
                return networks.get(0).getUuid();
            }
        } catch (IllegalArgumentException ignored) {
            // Not a UUID; fall back to lookup by network name.
        }
        // The name query can return networks whose names do not equal the value exactly, so
        // candidates are filtered for an exact, case-sensitive match after trimming.
        List<org.fenlario.sdk.cloud.L3NetworkInventory> candidates =
                zstackQueryService.queryL3Networks(accountUuid, Collections.singletonList("name=" + trimmed), 0, 10);
        List<org.fenlario.sdk.cloud.L3NetworkInventory> exact = new ArrayList<>();
        if (candidates != null) {
            for (org.fenlario.sdk.cloud.L3NetworkInventory candidate : candidates) {
                if (candidate != null && StringUtils.hasText(candidate.getName()) && trimmed.equals(candidate.getName().trim())) {
                    exact.add(candidate);
                }
            }
        }
        if (exact.isEmpty()) {
            throw new IllegalArgumentException("Commvault advanced restore destinationNetwork not found: " + trimmed);
        }
        // Two networks with the same exact name are rejected instead of picking one at random.
        if (exact.size() > 1) {
            throw new IllegalArgumentException("Commvault advanced restore destinationNetwork is ambiguous: " + trimmed);
        }
        return exact.get(0).getUuid();
    }

    /**
     * Detaches the NIC by its decoded backend UUID. Any failure, including a GUID the codec
     * rejects, is only logged, so callers always see success; the session's attachedNicIds list is
     * not updated.
     */
    public void detachNic(String accountUuid, String vmIdGuid, String nicId) {
        try {
            String vmNicUuid = DiskGuidCodec.fromGuid(nicId);
            zstackActionService.detachL3Network(accountUuid, vmNicUuid);
            log.info("Detached NIC {} from VM {}", nicId, vmIdGuid);
        } catch (Exception e) {
            log.warn("Failed to detach NIC {} from VM {}: {}", nicId, vmIdGuid, e.getMessage());
        }
    }

    /**
     * Builds a NIC response from the request alone without a backend call. Name defaults to
     * "nic1", the MAC to all zeros, and the profile reference is omitted when the request has no
     * profile id.
     */
    public OvirtVmWriteDtos.NicResponse buildNicResponse(String vmIdGuid, String nicId,
            OvirtVmWriteDtos.CreateNicRequest request) {
        String name = (request != null && StringUtils.hasText(request.getName())) ? request.getName() : "nic1";
        OvirtVmDtos.HrefId vnicProfile = null;
        if (request != null && request.getVnicProfile() != null && StringUtils.hasText(request.getVnicProfile().getId())) {
            String profileId = request.getVnicProfile().getId().trim();
            vnicProfile = new OvirtVmDtos.HrefId("/ovirt-engine/api/vnicprofiles/" + profileId, profileId);
        }
        String mac = (request != null && request.getMac() != null && StringUtils.hasText(request.getMac().getAddress()))
                ? request.getMac().getAddress()
                : "00:00:00:00:00:00";
        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/nics/" + nicId;
        return new OvirtVmWriteDtos.NicResponse(nicId, name, mac, vnicProfile, vmIdGuid, href);
    }

    // ==================== Disk Detachment ====================

    public void deleteDiskAttachment(String accountUuid, String vmIdGuid, String diskAttachmentId) {
        // Removes a disk from a VM. Snapshot proxy attachments are handled by their own service;
        // otherwise a data volume is detached at once, a root volume is only recorded, and both
        // cases save a detached-disk record and remove the disk from attachedDiskIds.
        String rawVmUuid = DiskGuidCodec.fromGuid(vmIdGuid);
        String rawDiskUuid = DiskGuidCodec.fromGuid(diskAttachmentId);
        // A disk with a prepared direct workspace is looked up by its workspace volume UUID
        // instead of the decoded attachment id.
        String backendDiskUuid = resolveBackendDiskUuid(diskAttachmentId, rawDiskUuid);

        log.info("Delete disk attachment {} (raw={}) on VM {} (raw={}) requested",
                diskAttachmentId, rawDiskUuid, vmIdGuid, rawVmUuid);

        // When the snapshot proxy service recognizes and cleans up the attachment, nothing else is
        // done: no volume query and no detached-disk record.
        if (snapshotProxyHotAttachService.cleanupAttachment(accountUuid, vmIdGuid, diskAttachmentId)) {
            return;
        }

        // 查询卷类型再决定动作：
        // - Data：立即从 VM detach
        // - Root：仅记录（detached_disk 表），由下一次 attachDisk 通过 swapRootVolume 完成替换。
        String volumeType = "Root";  // 兜底 Root（保守，避免对未识别卷误 detach）
        // If the volume is not found, the record below is still saved, with type "Root". If the
        // query or detach throws, the error is passed on and nothing is recorded. Only a volume
        // whose type is exactly "Data" is detached from the VM.
        try {
            List<org.fenlario.sdk.cloud.VolumeInventory> volumes =
                    zstackQueryService.queryVolumes(accountUuid, Collections.singletonList("uuid=" + backendDiskUuid));
            if (!volumes.isEmpty()) {
                org.fenlario.sdk.cloud.VolumeInventory vol = volumes.get(0);
                volumeType = vol.getType();
                if ("Data".equals(volumeType)) {
                    zstackActionService.detachDataVolume(accountUuid, backendDiskUuid, rawVmUuid);
                    log.info("Detached data volume {} (backend={}) from VM {}",
                            diskAttachmentId, backendDiskUuid, vmIdGuid);
                } else {
                    // Root：延迟到下一次 attachDisk 的 swapRootVolume 完成替换
                    log.info("Root volume {} detach requested on VM {} (will be replaced by next root disk attachment)",
                            diskAttachmentId, vmIdGuid);
                }
            } else {
                log.warn("Volume {} not found in backend for VM {}", diskAttachmentId, vmIdGuid);
            }
        } catch (Exception e) {
            log.warn("Failed to query/detach volume {} on VM {}: {}",
                    diskAttachmentId, vmIdGuid, e.getMessage());
            throw e;
        }

        // 记录 detached_disk，并从 attachedDiskIds 白名单中移除该盘
        DetachedDiskEntity detachedRecord = new DetachedDiskEntity(diskAttachmentId, vmIdGuid, volumeType);
        // The record is keyed by the attachment id and carries the volume type, which
        // clearDetachedDiskRecord later uses to clear Root records when a new boot disk is
        // attached.
        detachedDiskRepository.save(detachedRecord);
        log.info("Recorded disk {} as detached from VM {} (type={})", diskAttachmentId, vmIdGuid, volumeType);

        RestoreVmSessionEntity session = findRestoreSession(vmIdGuid);
        if (session != null) {
            // Removal uses the decoded UUID and ignores case and hyphens, so it matches entries
            // written in either the GUID or the raw form.
            removeFromPayloadList(session, "attachedDiskIds", rawDiskUuid);
            log.info("Removed disk {} from attachedDiskIds whitelist for VM {}", diskAttachmentId, vmIdGuid);
        }
    }

    /**
     * Returns the workspace volume UUID for disks with a prepared direct workspace, otherwise the
     * fallback. A null service, blank id, missing disk, or blank workspace UUID all give the
     * fallback.
     */
    private String resolveBackendDiskUuid(String diskAttachmentId, String fallbackUuid) {
        if (directVolumeNbdService == null || !StringUtils.hasText(diskAttachmentId)) {
            return fallbackUuid;
        }
        VirtualDiskEntity disk = virtualDiskRepository.findById(diskAttachmentId).orElse(null);
        if (!directVolumeNbdService.hasPreparedWorkspace(disk)) {
            return fallbackUuid;
        }
        String volumeUuid = directVolumeNbdService.getWorkspaceVolumeUuid(disk);
        return StringUtils.hasText(volumeUuid) ? volumeUuid : fallbackUuid;
    }

    /**
     * Returns the session for the VM GUID or null; a null Optional from the repository is also
     * treated as no session.
     */
    private RestoreVmSessionEntity findRestoreSession(String vmIdGuid) {
        Optional<RestoreVmSessionEntity> session = restoreVmSessionRepository.findById(vmIdGuid);
        return session != null ? session.orElse(null) : null;
    }

    /**
     * Clears detached-disk records once a disk is attached again. For a bootable disk every
     * Root-type record of the VM is removed, whatever its disk id, because the new root replaces
     * whichever root was detached; for a data disk only the record with the same disk id is
     * removed.
     */
    private void clearDetachedDiskRecord(String vmIdGuid, String diskId, boolean diskBootable) {
        if (diskBootable) {
            List<DetachedDiskEntity> detachedRoots = detachedDiskRepository.findByVmId(vmIdGuid);
            if (detachedRoots == null) {
                return;
            }
            for (DetachedDiskEntity d : detachedRoots) {
                if (d != null && "Root".equals(d.getVolumeType())) {
                    detachedDiskRepository.delete(d);
                    log.info("Cleared detached_disk record for root disk {} on VM {}", d.getDiskId(), vmIdGuid);
                }
            }
            return;
        }
        Optional<DetachedDiskEntity> detached = detachedDiskRepository.findById(diskId);
        if (detached != null) {
            detached.ifPresent(d -> {
                detachedDiskRepository.delete(d);
                log.info("Cleared detached_disk record for data disk {} on VM {}", diskId, vmIdGuid);
            });
        }
    }

    // ==================== Private helpers ====================

    private String swapRootVolume(String accountUuid, String vmIdGuid,
            RestoreVmSessionEntity session, String diskId, String primaryStorageUuid,
            String hostUuid, String primaryStorageType, String diskInterface) {
        // Replaces the VM's root volume and returns the new volume UUID. Three sources are tried
        // in order: a prepared workspace on the disk, a prepared direct workspace on the newest
        // transfer, then the uploaded image. In each, the new volume is attached as a data volume,
        // the old root UUID is read, the new volume is made the boot volume, interface tags are
        // fixed, and the old root is removed on a best-effort basis.
        String zstackUuid = session != null ? session.getZstackVmUuid() : DiskGuidCodec.fromGuid(vmIdGuid);
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId).orElse(null);
        // Tags for the new volume combine the bus capability tags for the interface with
        // thin-provisioning tags from the storage type and the disk's sizes; only the
        // uploaded-image path passes them to the backend.
        List<String> volumeSystemTags = buildVolumeSystemTags(diskInterface, vd, primaryStorageType);
        log.info("Swapping root volume for VM {} ({}) with disk {}, interface={}, volumeSystemTags={}, session={}",
                vmIdGuid, zstackUuid, diskId, diskInterface, volumeSystemTags,
                session != null ? "present" : "absent");

        String newVolumeUuid = null;

        // Prepared workspace on the disk record: the volume already exists, so it only needs
        // attaching and promoting.
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedWorkspace(vd)) {
            String preparedVolumeUuid = directVolumeNbdService.attachDiskVolume(accountUuid, vd, diskInterface);
            // Saves the disk entity after attachDiskVolume, so any change that call made to it is
            // stored.
            virtualDiskRepository.save(vd);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, zstackUuid);

            // The old root is read before the boot volume changes, so it names the volume that was
            // root until now, normally the placeholder.
            String oldRootUuid = findRootVolumeUuid(accountUuid, zstackUuid);
            zstackActionService.setVmBootVolume(accountUuid, zstackUuid, preparedVolumeUuid);
            log.info("Root volume swapped from direct disk: VM {} new root={}, old root={}", zstackUuid, preparedVolumeUuid, oldRootUuid);
            ensureRootVolumeInterfaceTags(accountUuid, zstackUuid, preparedVolumeUuid, diskInterface);
            // The cloud-init seed ISO is attached only in the two prepared-volume paths; it throws
            // when the session has user data and the ISO cannot be built, uploaded or attached,
            // which skips the old-root cleanup below.
            attachCloudInitSeedIso(accountUuid, zstackUuid, session, diskId);

            // Cleanup of the old root is best effort: a failure is logged and the swap still
            // counts as done, leaving the old volume behind.
            if (StringUtils.hasText(oldRootUuid)) {
                try {
                    zstackActionService.detachDataVolume(accountUuid, oldRootUuid, zstackUuid);
                    zstackActionService.deleteDataVolume(accountUuid, oldRootUuid);
                    zstackActionService.expungeDataVolume(accountUuid, oldRootUuid);
                    log.info("Old root volume {} detached, deleted, and expunged from VM {}", oldRootUuid, zstackUuid);
                } catch (Exception e) {
                    log.warn("Failed to clean up old root volume {} on VM {} after direct-disk swap: {} - VM is functional, old volume is orphaned",
                            oldRootUuid, zstackUuid, e.getMessage());
                }
            }
            return preparedVolumeUuid;
        }

        // findUsableTransfer throws when the disk has no transfer session or none is usable, so
        // both remaining paths need one.
        ImageTransferSessionEntity transfer = findUsableTransfer(diskId);
        // Prepared direct workspace on the transfer: the transfer volume is attached for this VM,
        // and the transfer record is saved after attachTransferVolume so any change it made is
        // kept.
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(transfer)) {
            String preparedVolumeUuid = directVolumeNbdService.attachTransferVolume(accountUuid, transfer, diskInterface, zstackUuid);
            imageTransferSessionRepository.save(transfer);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, zstackUuid);

            String oldRootUuid = findRootVolumeUuid(accountUuid, zstackUuid);
            zstackActionService.setVmBootVolume(accountUuid, zstackUuid, preparedVolumeUuid);
            log.info("Root volume swapped from direct volume: VM {} new root={}, old root={}", zstackUuid, preparedVolumeUuid, oldRootUuid);
            ensureRootVolumeInterfaceTags(accountUuid, zstackUuid, preparedVolumeUuid, diskInterface);
            attachCloudInitSeedIso(accountUuid, zstackUuid, session, diskId);

            if (StringUtils.hasText(oldRootUuid)) {
                try {
                    zstackActionService.detachDataVolume(accountUuid, oldRootUuid, zstackUuid);
                    zstackActionService.deleteDataVolume(accountUuid, oldRootUuid);
                    zstackActionService.expungeDataVolume(accountUuid, oldRootUuid);
                    log.info("Old root volume {} detached, deleted, and expunged from VM {}", oldRootUuid, zstackUuid);
                } catch (Exception e) {
                    log.warn("Failed to clean up old root volume {} on VM {} after direct-volume swap: {} — VM is functional, old volume is orphaned",
                            oldRootUuid, zstackUuid, e.getMessage());
                }
            }
            return preparedVolumeUuid;
        }

        // cloud-init 镜像重建路径已禁用，cloud-init 改由 NoCloud seed ISO 注入。
        String imageUuid = transfer.getImageId();
        // The uploaded-image path requires the transfer's image id; a transfer chosen without one
        // ends the swap here.
        if (!StringUtils.hasText(imageUuid)) {
            throw new RuntimeException("No uploaded image UUID found for disk " + diskId);
        }
        // A session with cloud-init user data makes this path fail through rejectCloudInitRebuild;
        // the uploaded-image path only proceeds for sessions without user data.
        if (session != null && StringUtils.hasText(session.getCloudInitUserData())) {
            imageUuid = rejectCloudInitRebuild(accountUuid, diskId, transfer, session.getCloudInitUserData());
            // 注入 cloud-init 后清理 VM 的 HA level
            try {
                zstackActionService.deleteVmHaLevel(accountUuid, zstackUuid);
            } catch (Exception e) {
                log.warn("Failed to delete HA level for VM {} after cloud-init injection: {}", zstackUuid, e.getMessage());
            }
        }
        // The image's media type is set to a data volume template before a data volume is created
        // from it.
        zstackActionService.updateImageMediaType(accountUuid, imageUuid, "DataVolumeTemplate");

        // Volume name falls back to "root-" plus up to the first 8 characters of the disk id, so
        // "abcdef1234" gives "root-abcdef12".
        String volumeName = (vd != null && StringUtils.hasText(vd.getName()))
                ? vd.getName()
                : "root-" + diskId.substring(0, Math.min(8, diskId.length()));
        // The new volume is created on the resolved primary storage and host, with the tags built
        // above, and attached to the VM in one call.
        newVolumeUuid = zstackActionService.createAndAttachDataVolume(accountUuid, imageUuid, zstackUuid,
                volumeName, primaryStorageUuid, hostUuid, volumeSystemTags);

        // Read before the boot change for the same reason as in the prepared paths;
        // findRootVolumeUuid throws if the VM has no root volume at all.
        String oldRootUuid = findRootVolumeUuid(accountUuid, zstackUuid);
        zstackActionService.setVmBootVolume(accountUuid, zstackUuid, newVolumeUuid);
        log.info("Root volume swapped: VM {} new root={}, old root={}", zstackUuid, newVolumeUuid, oldRootUuid);
        ensureRootVolumeInterfaceTags(accountUuid, zstackUuid, newVolumeUuid, diskInterface);

        if (StringUtils.hasText(oldRootUuid)) {
            try {
                zstackActionService.detachDataVolume(accountUuid, oldRootUuid, zstackUuid);
                zstackActionService.deleteDataVolume(accountUuid, oldRootUuid);
                zstackActionService.expungeDataVolume(accountUuid, oldRootUuid);
                log.info("Old root volume {} detached, deleted, and expunged from VM {}", oldRootUuid, zstackUuid);
            } catch (Exception e) {
                log.warn("Failed to clean up old root volume {} on VM {}: {} — VM is functional, old volume is orphaned",
                        oldRootUuid, zstackUuid, e.getMessage());
            }
        }

        log.info("VM root volume swap complete: VM {} now has root volume {} from image {}",
                zstackUuid, newVolumeUuid, imageUuid);
        return newVolumeUuid;
    }

    /**
     * Builds a NoCloud seed ISO from the session's cloud-init user data, uploads it as an ISO
     * image and attaches it to the VM. It does nothing without user data. Files are staged in a
     * fresh temp directory that is always deleted, and any failure is rethrown as a
     * RuntimeException naming the VM.
     */
    private void attachCloudInitSeedIso(String accountUuid, String vmUuid,
            RestoreVmSessionEntity session, String diskId) {
        if (session == null || !StringUtils.hasText(session.getCloudInitUserData())) {
            return;
        }
        Path workDir = null;
        try {
            // Staging happens under the configured upload directory, which is created if missing.
            Path uploadDir = Paths.get(backupProperties != null
                    ? backupProperties.getUploadDir()
                    : "/opt/api-proxy/uploads");
            Files.createDirectories(uploadDir);
            // A new temp directory per call keeps concurrent swaps for different VMs from
            // overwriting each other's files.
            workDir = Files.createTempDirectory(uploadDir, "cloud-init-iso-");
            Path userData = workDir.resolve("user-data");
            Path metaData = workDir.resolve("meta-data");
            Path seedIso = workDir.resolve("seed.iso");

            Files.write(userData, session.getCloudInitUserData().getBytes(StandardCharsets.UTF_8));
            Files.write(metaData, buildCloudInitMetaData(accountUuid, vmUuid).getBytes(StandardCharsets.UTF_8));
            // genisoimage must be on the PATH. The file names user-data and meta-data and the
            // CIDATA label are what NoCloud reads; Joliet and Rock Ridge extensions keep the names
            // readable on the guest.
            runCommand(Arrays.asList(
                    "genisoimage",
                    "-quiet",
                    "-output", seedIso.toString(),
                    "-volid", CLOUD_INIT_VOLUME_ID,
                    "-joliet",
                    "-rock",
                    userData.toString(),
                    metaData.toString()));

            // Both parts of the image name are sanitized; a VM "vm 1" and disk "d/2" would give
            // "cloud-init-seed-vm-1-d-2".
            String imageName = "cloud-init-seed-" + sanitizeCloudInitValue(vmUuid) + "-" + sanitizeCloudInitValue(diskId);
            ImageInventory iso = uploadSeedIsoImage(accountUuid, imageName, seedIso);
            if (iso == null || !StringUtils.hasText(iso.getUuid())) {
                throw new RuntimeException("backend add ISO image returned no inventory");
            }
            zstackActionService.attachIsoToVmInstance(accountUuid, vmUuid, iso.getUuid());
            log.info("Attached NoCloud cloud-init seed ISO {} to VM {} for disk {}",
                    iso.getUuid(), vmUuid, diskId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to attach NoCloud cloud-init seed ISO to VM " + vmUuid, e);
        } finally {
            // Runs on success and failure alike; a directory that was never created is skipped.
            deleteDirectoryRecursively(workDir);
        }
    }

    /**
     * Writes the NoCloud meta-data: instance-id is the sanitized VM UUID and local-hostname the
     * VM's trimmed name. When the VM lookup fails or the name is blank, a fixed default hostname
     * is used. Example: VM "web01" gives "instance-id: <uuid>" then "local-hostname: web01", each
     * ending in a newline.
     */
    private String buildCloudInitMetaData(String accountUuid, String vmUuid) {
        String hostname = "veeam-worker";
        try {
            VmInstanceInventory vm = findVm(accountUuid, vmUuid);
            if (vm != null && StringUtils.hasText(vm.getName())) {
                hostname = vm.getName().trim();
            }
        } catch (Exception ignored) {
        }
        return "instance-id: " + sanitizeCloudInitValue(vmUuid) + "\n"
                + "local-hostname: " + sanitizeCloudInitValue(hostname) + "\n";
    }

    /**
     * Prefers enabled, connected ImageStoreBackupStorage; only when none is found does it retry
     * with any enabled, connected backup storage. Never returns null.
     */
    private List<org.fenlario.sdk.cloud.BackupStorageInventory> listBackupStorages(String accountUuid) {
        List<org.fenlario.sdk.cloud.BackupStorageInventory> backupStorages =
                zstackQueryService.queryBackupStorages(accountUuid, Arrays.asList(
                        "type=ImageStoreBackupStorage",
                        "state=Enabled",
                        "status=Connected"));
        if (backupStorages == null || backupStorages.isEmpty()) {
            backupStorages = zstackQueryService.queryBackupStorages(accountUuid, Arrays.asList(
                    "state=Enabled",
                    "status=Connected"));
        }
        return backupStorages != null ? backupStorages : Collections.emptyList();
    }

    /**
     * Tries each backup storage in order and returns at the first successful upload. For each one
     * it registers an ISO image, gets an upload URL, uploads the file in slices and waits until
     * the image is ready. A failure deletes that attempt's image and moves on; when all fail, the
     * exception lists every storage tried and carries the last failure.
     */
    private ImageInventory uploadSeedIsoImage(String accountUuid, String imageName, Path seedIso) {
        List<org.fenlario.sdk.cloud.BackupStorageInventory> backupStorages = listBackupStorages(accountUuid);
        if (backupStorages.isEmpty()) {
            throw new RuntimeException("No connected backup storage available for cloud-init seed ISO upload");
        }

        RuntimeException lastFailure = null;
        List<String> attempted = new ArrayList<>();
        for (org.fenlario.sdk.cloud.BackupStorageInventory backupStorage : backupStorages) {
            if (backupStorage == null || !StringUtils.hasText(backupStorage.getUuid())) {
                continue;
            }
            String backupStorageUuid = backupStorage.getUuid();
            attempted.add(backupStorageUuid);
            // Stays null when registration itself fails, so deleteSeedImage then has nothing to
            // delete.
            String imageUuid = null;
            try {
                ZStackActionService.ImageUploadResult registration = zstackActionService.uploadImage(
                        accountUuid,
                        imageName,
                        "iso",
                        "ISO",
                        "Other",
                        Collections.singletonList(backupStorageUuid));
                imageUuid = registration.getImageUuid();
                String uploadUrl = registration.getInstallPath();
                // An installPath returned at registration is used as the upload URL; otherwise the
                // code waits for the backend to publish one.
                if (StringUtils.hasText(uploadUrl)) {
                    log.info("Using installPath directly for cloud-init seed ISO {} on backup storage {}: {}",
                            imageUuid, backupStorageUuid, uploadUrl);
                } else {
                    uploadUrl = zstackActionService.awaitUploadUrl(accountUuid, imageUuid);
                }
                uploadFile(seedIso, uploadUrl, imageUuid);
                // Waits up to the configured image wait timeout, or 600 seconds without
                // properties, before the image counts as uploaded.
                zstackActionService.waitForImageReady(accountUuid, imageUuid,
                        backupProperties != null ? backupProperties.getImageWaitTimeoutSeconds() : 600);
                // Only the UUID and name are filled in; callers here read just the UUID.
                ImageInventory inventory = new ImageInventory();
                inventory.setUuid(imageUuid);
                inventory.setName(imageName);
                log.info("Uploaded cloud-init seed ISO image {} to backup storage {}", imageUuid, backupStorageUuid);
                return inventory;
            } catch (RuntimeException e) {
                lastFailure = e;
                log.warn("Failed to upload cloud-init seed ISO to backup storage {}: {}",
                        backupStorageUuid, e.getMessage());
                deleteSeedImage(accountUuid, imageUuid);
            } catch (IOException e) {
                lastFailure = new RuntimeException(e);
                log.warn("Failed to upload cloud-init seed ISO file to backup storage {}: {}",
                        backupStorageUuid, e.getMessage());
                deleteSeedImage(accountUuid, imageUuid);
            }
        }
        throw new RuntimeException("Failed to upload cloud-init seed ISO to any backup storage " + attempted,
                lastFailure);
    }

    /**
     * Uploads the file to the target URL in slices through SliceUploader, setting per-slice
     * headers. A blank URL throws IOException, which uploadSeedIsoImage treats as a failure for
     * that backup storage. It is protected, so a subclass can replace the transport.
     */
    protected void uploadFile(Path file, String targetUrl, String imageUuid) throws IOException {
        if (!StringUtils.hasText(targetUrl)) {
            throw new IOException("upload URL is empty for image " + imageUuid);
        }
        SliceUploader.UploadResult result = SliceUploader.upload(file, targetUrl, new SliceUploader.HeaderCallback() {
            @Override
            public void applyHeaders(HttpURLConnection conn, SliceUploader.SliceContext context) throws IOException {
                applySliceHeaders(conn, imageUuid, context.getImageSize(),
                        context.getSliceOffset(), context.getSliceSize(), context.getSliceIndex());
            }
        });
        if (result.isComplete()) {
            log.info("Cloud-init seed ISO upload complete: {} slices, {} bytes total, image {}",
                    result.getSliceCount(), result.getTotalBytes(), imageUuid);
        }
    }

    /**
     * Adds the image and slice headers to each slice request. Nothing is set when the image UUID
     * is blank. Total size and slice size are sent only when positive, while offset and index are
     * always sent, so the first slice goes out with offset 0 and index 0.
     */
    private void applySliceHeaders(HttpURLConnection conn, String imageUuid, long imageSize,
            long sliceOffset, long sliceSize, int sliceIndex) {
        if (!StringUtils.hasText(imageUuid)) {
            return;
        }
        conn.setRequestProperty("X-IMAGE-UUID", imageUuid);
        if (imageSize > 0) {
            conn.setRequestProperty("X-IMAGE-SIZE", String.valueOf(imageSize));
        }
        if (sliceSize > 0) {
            conn.setRequestProperty("X-SLICE-SIZE", String.valueOf(sliceSize));
        }
        conn.setRequestProperty("X-SLICE-OFFSET", String.valueOf(sliceOffset));
        conn.setRequestProperty("X-SLICE-INDEX", String.valueOf(sliceIndex));
    }

    /**
     * Deletes and then expunges a failed seed image; a blank UUID is skipped, and cleanup errors
     * are only logged so the next backup storage can still be tried.
     */
    private void deleteSeedImage(String accountUuid, String imageUuid) {
        if (!StringUtils.hasText(imageUuid)) {
            return;
        }
        try {
            zstackActionService.deleteImage(accountUuid, imageUuid);
            zstackActionService.expungeImage(accountUuid, imageUuid);
        } catch (Exception cleanupError) {
            log.warn("Failed to cleanup cloud-init seed ISO image {} after upload failure: {}",
                    imageUuid, cleanupError.getMessage());
        }
    }

    /**
     * Replaces each character outside letters, digits, underscore, dot, colon and hyphen with a
     * hyphen after trimming, so "web server/1" becomes "web-server-1"; blank input becomes
     * "cloud-init".
     */
    private String sanitizeCloudInitValue(String value) {
        if (!StringUtils.hasText(value)) {
            return "cloud-init";
        }
        return value.trim().replaceAll("[^A-Za-z0-9_.:-]", "-");
    }

    /**
     * Runs an external command and waits for it. Standard error is merged into standard output so
     * one stream carries everything, and a non-zero exit throws IOException with the exit code,
     * the command and the captured output.
     */
    private void runCommand(List<String> command) throws IOException, InterruptedException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The output is read to the end before waitFor, so a process that writes a lot cannot
        // stall on a full pipe while this thread waits for it to exit.
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("Command exited " + exitCode + ": " + command + "\n"
                    + output.toString("UTF-8"));
        }
    }

    /**
     * Deletes a directory tree, skipping a null or missing path. Errors on single entries or on
     * the walk are logged, never thrown, so cleanup in a finally block cannot hide the original
     * exception.
     */
    private void deleteDirectoryRecursively(Path path) {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse path order puts each entry's children before the entry itself, so
            // directories are empty when their turn comes.
            paths.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException e) {
                            log.warn("Failed to delete temp cloud-init ISO path {}: {}", p, e.getMessage());
                        }
                    });
        } catch (IOException e) {
            log.warn("Failed to delete temp cloud-init ISO dir {}: {}", path, e.getMessage());
        }
    }

    /**
     * Makes the swapped root volume's tags fit an IDE or virtio request. SCSI capability tags on
     * the volume are deleted, and for IDE also the virtio driver tags on the VM. It then re-reads
     * the tags and throws if any it should have removed remain. Other interfaces, or a blank VM or
     * volume UUID, are left untouched.
     */
    private void ensureRootVolumeInterfaceTags(String accountUuid, String vmUuid, String rootVolumeUuid,
            String requestedInterface) {
        String normalizedInterface = DiskBusResolver.normalize(requestedInterface);
        boolean ideRequested = "ide".equals(normalizedInterface);
        boolean virtioRequested = "virtio".equals(normalizedInterface);
        if (!StringUtils.hasText(vmUuid) || !StringUtils.hasText(rootVolumeUuid)
                || (!ideRequested && !virtioRequested)) {
            return;
        }

        List<org.fenlario.sdk.cloud.SystemTagInventory> originalVolumeTags = listVolumeSystemTags(accountUuid, rootVolumeUuid);
        // VM-level tags are queried only for IDE; for virtio the empty list means no VM tag is
        // ever deleted.
        List<org.fenlario.sdk.cloud.SystemTagInventory> originalVmTags = ideRequested
                ? listVmSystemTags(accountUuid, vmUuid)
                : Collections.emptyList();
        List<org.fenlario.sdk.cloud.SystemTagInventory> capabilityTags = new ArrayList<>();
        List<org.fenlario.sdk.cloud.SystemTagInventory> vmVirtioDriverTags = new ArrayList<>();
        for (org.fenlario.sdk.cloud.SystemTagInventory tag : originalVolumeTags) {
            if (tag != null && DiskBusResolver.isScsiCapable(tag.getTag())) {
                capabilityTags.add(tag);
            }
        }
        for (org.fenlario.sdk.cloud.SystemTagInventory tag : originalVmTags) {
            if (tag != null && DiskBusResolver.isVirtioDriverTag(tag.getTag())) {
                vmVirtioDriverTags.add(tag);
            }
        }
        // Nothing to delete means the volume already fits the request; only the current tags are
        // logged.
        if (capabilityTags.isEmpty() && vmVirtioDriverTags.isEmpty()) {
            log.info("Swapped root volume {} already matches requested interface {}; volumeSystemTags={}, vmSystemTags={}",
                    rootVolumeUuid,
                    normalizedInterface,
                    extractTagValues(originalVolumeTags),
                    extractTagValues(originalVmTags));
            return;
        }

        log.info("Requested {} for VM {} swapped root volume {}; deleting capability tags {} and VM driver tags {}",
                normalizedInterface,
                vmUuid,
                rootVolumeUuid,
                extractTagValues(capabilityTags),
                extractTagValues(vmVirtioDriverTags));
        // Tags without a UUID cannot be deleted and are skipped; the verification below then
        // reports them as still present.
        for (org.fenlario.sdk.cloud.SystemTagInventory capabilityTag : capabilityTags) {
            if (capabilityTag != null && StringUtils.hasText(capabilityTag.getUuid())) {
                zstackActionService.deleteTag(accountUuid, capabilityTag.getUuid());
            }
        }
        for (org.fenlario.sdk.cloud.SystemTagInventory vmDriverTag : vmVirtioDriverTags) {
            if (vmDriverTag != null && StringUtils.hasText(vmDriverTag.getUuid())) {
                zstackActionService.deleteTag(accountUuid, vmDriverTag.getUuid());
            }
        }

        // Both lists are queried again after deleting, so the check reflects the backend's state
        // and not just what was requested.
        List<String> remainingCapabilityTags = new ArrayList<>();
        List<org.fenlario.sdk.cloud.SystemTagInventory> remainingTags = listVolumeSystemTags(accountUuid, rootVolumeUuid);
        for (org.fenlario.sdk.cloud.SystemTagInventory tag : remainingTags) {
            if (tag != null && DiskBusResolver.isScsiCapable(tag.getTag())) {
                remainingCapabilityTags.add(tag.getTag());
            }
        }
        List<String> remainingVmDriverTags = new ArrayList<>();
        List<org.fenlario.sdk.cloud.SystemTagInventory> remainingVmTags = listVmSystemTags(accountUuid, vmUuid);
        for (org.fenlario.sdk.cloud.SystemTagInventory tag : remainingVmTags) {
            if (tag != null && DiskBusResolver.isVirtioDriverTag(tag.getTag())) {
                remainingVmDriverTags.add(tag.getTag());
            }
        }
        // Remaining SCSI capability tags fail both IDE and virtio requests.
        if (!remainingCapabilityTags.isEmpty()) {
            throw new RuntimeException("Failed to convert swapped root volume " + rootVolumeUuid
                    + " to " + normalizedInterface + "; capability tags still present: "
                    + remainingCapabilityTags);
        }
        // Remaining virtio driver tags fail only IDE requests.
        if (ideRequested && !remainingVmDriverTags.isEmpty()) {
            throw new RuntimeException("Failed to convert swapped root volume " + rootVolumeUuid
                    + " to IDE; VM virtio driver tags still present: " + remainingVmDriverTags);
        }

        log.info("Swapped root volume {} converted to {}; remaining volumeSystemTags={}, vmSystemTags={}",
                rootVolumeUuid,
                normalizedInterface,
                extractTagValues(remainingTags),
                extractTagValues(remainingVmTags));
    }

    /**
     * Queries system tags on a volume; the resource type filter keeps tags of other resource kinds
     * with the same UUID out.
     */
    private List<org.fenlario.sdk.cloud.SystemTagInventory> listVolumeSystemTags(String accountUuid, String volumeUuid) {
        return zstackQueryService.querySystemTags(
                accountUuid,
                Arrays.asList("resourceUuid=" + volumeUuid, "resourceType=VolumeVO"));
    }

    /**
     * Same query for a VM, filtered to VM instance tags.
     */
    private List<org.fenlario.sdk.cloud.SystemTagInventory> listVmSystemTags(String accountUuid, String vmUuid) {
        return zstackQueryService.querySystemTags(
                accountUuid,
                Arrays.asList("resourceUuid=" + vmUuid, "resourceType=VmInstanceVO"));
    }

    /**
     * Collects the non-blank tag strings for logging and error messages; null lists and null tags
     * are skipped.
     */
    private List<String> extractTagValues(List<org.fenlario.sdk.cloud.SystemTagInventory> tags) {
        List<String> values = new ArrayList<>();
        if (tags == null) {
            return values;
        }
        for (org.fenlario.sdk.cloud.SystemTagInventory tag : tags) {
            if (tag != null && StringUtils.hasText(tag.getTag())) {
                values.add(tag.getTag());
            }
        }
        return values;
    }

    /**
     * Replaces the root disk by destroying and recreating the whole VM under the same UUID from
     * the uploaded image. Data volumes are listed first and attached again afterwards, and VM
     * settings come from the live VM with the session payload as fallback. It returns the new root
     * volume UUID.
     */
    @Deprecated
    private String replaceVmRootDisk(String accountUuid, String vmIdGuid,
            RestoreVmSessionEntity session, String diskId) {
        String zstackUuid = session != null ? session.getZstackVmUuid() : DiskGuidCodec.fromGuid(vmIdGuid);
        log.info("Replacing VM {} ({}) with root disk {}, session={}", vmIdGuid, zstackUuid, diskId,
                session != null ? "present" : "absent");

        String rootVolumeUuid = null;

        // 用户新上传的镜像（从 transfer session 获取）是唯一数据源
        ImageTransferSessionEntity transfer = findUsableTransfer(diskId);
        // The newest usable transfer supplies the image; findUsableTransfer throws when none
        // exists.
        String imageUuid = transfer.getImageId();
        if (!StringUtils.hasText(imageUuid)) {
            throw new RuntimeException("No uploaded image UUID found for disk " + diskId);
        }

        // 1. 收集要在 replace 中保留的数据卷 UUID
        List<org.fenlario.sdk.cloud.VolumeInventory> dataVolumes = zstackQueryService.queryVolumes(
                accountUuid, Arrays.asList("vmInstanceUuid=" + zstackUuid, "type=Data"));
        // The list is built before the VM is destroyed, because after the destroy the backend no
        // longer links these volumes to the VM.
        List<String> dataVolumeUuids = new ArrayList<>();
        for (org.fenlario.sdk.cloud.VolumeInventory vol : dataVolumes) {
            dataVolumeUuids.add(vol.getUuid());
        }
        if (!dataVolumeUuids.isEmpty()) {
            log.info("Preserving across VM replace: {} data volume(s)", dataVolumeUuids.size());
        }

        // 2. 从 live VM 实例采集配置，缺失时回退到会话快照
        VmInstanceInventory liveVm = findVm(accountUuid, zstackUuid);
        // Reads the CPU mode before the VM is destroyed, while its resource config and tags still
        // exist.
        String liveCpuMode = resolveCpuMode(accountUuid, zstackUuid);
        RestoreSnapshot snap = session != null
                ? RestoreSnapshot.parsePayload(session.getParsedCreatePayload())
                : RestoreSnapshot.EMPTY;

        // Name falls back to the session's VM name, then to "vm-" plus the first 8 characters of
        // the UUID, so "1a2b3c4d5e" gives "vm-1a2b3c4d".
        String vmName = liveVm != null && StringUtils.hasText(liveVm.getName())
                ? liveVm.getName()
                : session != null ? session.getVmName() : "vm-" + zstackUuid.substring(0, 8);
        String clusterUuid = liveVm != null && StringUtils.hasText(liveVm.getClusterUuid())
                ? liveVm.getClusterUuid()
                : snap.clusterUuid;
        // Live values count only when present and positive; otherwise the payload value is used,
        // which is 0 when the payload has none.
        int cpuNum = liveVm != null && liveVm.getCpuNum() != null && liveVm.getCpuNum() > 0
                ? liveVm.getCpuNum() : snap.cpuNum;
        long memorySize = liveVm != null && liveVm.getMemorySize() != null && liveVm.getMemorySize() > 0
                ? liveVm.getMemorySize() : snap.memorySize;
        String platform = liveVm != null && StringUtils.hasText(liveVm.getPlatform())
                ? liveVm.getPlatform() : snap.platform;
        String guestOsType = liveVm != null && StringUtils.hasText(liveVm.getGuestOsType())
                ? liveVm.getGuestOsType() : snap.guestOsType;
        String architecture = liveVm != null && StringUtils.hasText(liveVm.getArchitecture())
                ? liveVm.getArchitecture() : snap.architecture;
        // The recreated VM gets only the CPU mode tag, or no tags when no mode is known.
        List<String> systemTags = buildCpuModeTags(firstNonBlank(liveCpuMode, snap.cpuMode));

        // 3. cloud-init 镜像重建路径已禁用
        boolean needsCloudInitImage = session != null && StringUtils.hasText(session.getCloudInitUserData());
        // With cloud-init user data rejectCloudInitRebuild throws, so the VM is left as it was,
        // before the destroy below.
        if (needsCloudInitImage) {
            imageUuid = rejectCloudInitRebuild(accountUuid, diskId, transfer, session.getCloudInitUserData());
        }

        // 4. 清理现有资源
        zstackActionService.destroyVm(accountUuid, zstackUuid);
        // Expunge follows destroy so the UUID is free for the recreate below.
        zstackActionService.expungeVm(accountUuid, zstackUuid);

        // 5. 在同一 UUID 下从上传的镜像重建 VM
        List<Map<String, Object>> rootDiskAOs = buildRootDiskList(diskId, vmName);
        // Unlike swapRootVolume, the image is marked as a root volume template here, because the
        // VM is created from it directly.
        zstackActionService.updateImageMediaType(accountUuid, imageUuid, "RootVolumeTemplate");
        // The old UUID is passed as the resource UUID so the recreated VM keeps the id clients
        // know; retries are handled inside recreateVm.
        VmInstanceInventory recreated = recreateVm(accountUuid, vmName, imageUuid,
                clusterUuid, systemTags, zstackUuid, cpuNum, memorySize, rootDiskAOs,
                platform, guestOsType, architecture);

        if (recreated == null) {
            throw new RuntimeException("Failed to recreate VM " + zstackUuid + " from uploaded image");
        }

        // Sets the recreated VM's monitor number to 1.
        zstackActionService.setVmMonitorNumber(accountUuid, zstackUuid, 1);

        rootVolumeUuid = findRootVolumeUuid(accountUuid, zstackUuid);

        // 6. 重新附加数据卷
        for (String volUuid : dataVolumeUuids) {
            // Each data volume is attached on its own; a failure is logged and the remaining
            // volumes are still attached.
            try {
                zstackActionService.attachDataVolume(accountUuid, volUuid, zstackUuid);
                log.info("Re-attached data volume {} to VM {}", volUuid, zstackUuid);
            } catch (Exception e) {
                log.warn("Failed to re-attach data volume {} to VM {}: {}",
                        volUuid, zstackUuid, e.getMessage());
            }
        }

        log.info("VM replace complete: {} recreated with image {}, rootVolumeUuid={}, dataVolumes={}",
                zstackUuid, imageUuid, rootVolumeUuid, dataVolumeUuids.size());
        return rootVolumeUuid;
    }

    /**
     * Returns the VM with this UUID or null; query errors are logged and also give null, so
     * callers fall back to other sources.
     */
    private VmInstanceInventory findVm(String accountUuid, String zstackUuid) {
        try {
            List<VmInstanceInventory> vms = zstackQueryService.queryVmInstances(
                    accountUuid, Collections.singletonList("uuid=" + zstackUuid));
            return vms != null && !vms.isEmpty() ? vms.get(0) : null;
        } catch (Exception e) {
            log.warn("Failed to query VM {} before replace: {}", zstackUuid, e.getMessage());
            return null;
        }
    }

    /**
     * Resolves where a new volume for this disk is created. The disk's storageDomainId is first
     * tried as a LocalStorage host binding, giving a storage and host pair; otherwise it is
     * decoded as a primary storage UUID. A LocalStorage primary must have exactly one bound host,
     * and any other type is returned without a host. A missing or unresolvable id throws.
     */
    private PrimaryStorageTarget resolveAttachTarget(VirtualDiskEntity vd, String accountUuid, String vmIdGuid) {
        if (vd != null && StringUtils.hasText(vd.getStorageDomainId())) {
            log.info("Resolving VM attach target for VM {} disk {} with storageDomainId {}",
                    vmIdGuid, vd.getId(), vd.getStorageDomainId());
            LocalStorageDomainService.StorageDomainBinding localStorageDomain =
                    localStorageDomainService.resolve(accountUuid, vd.getStorageDomainId()).orElse(null);
            if (localStorageDomain != null) {
                log.info("Resolved VM {} disk {} to LocalStorage binding primaryStorage={} host={}",
                        vmIdGuid, vd.getId(), localStorageDomain.getPrimaryStorageUuid(), localStorageDomain.getHostUuid());
                return new PrimaryStorageTarget(
                        localStorageDomain.getPrimaryStorageUuid(),
                        localStorageDomain.getHostUuid(),
                        "LocalStorage");
            }

            // fromGuid may throw on an id that is neither a binding id nor a valid GUID; that
            // exception reaches the caller unchanged.
            String rawSelectionUuid = DiskGuidCodec.fromGuid(vd.getStorageDomainId());
            log.info("VM {} disk {} storageDomainId {} did not resolve as LocalStorage binding; trying primaryStorageUuid {}",
                    vmIdGuid, vd.getId(), vd.getStorageDomainId(), rawSelectionUuid);
            List<PrimaryStorageInventory> explicitPrimaryStorage =
                    zstackQueryService.queryPrimaryStorages(accountUuid, Collections.singletonList("uuid=" + rawSelectionUuid));
            if (explicitPrimaryStorage != null
                    && !explicitPrimaryStorage.isEmpty()
                    && StringUtils.hasText(explicitPrimaryStorage.get(0).getUuid())) {
                PrimaryStorageInventory primaryStorage = explicitPrimaryStorage.get(0);
                // A bare LocalStorage primary storage needs a host, so the single bound host is
                // inferred; zero or several bound hosts throw inside resolveLocalStorageDomain.
                if ("LocalStorage".equalsIgnoreCase(primaryStorage.getType())) {
                    LocalStorageDomainService.StorageDomainBinding inferredDomain = resolveLocalStorageDomain(
                            accountUuid, primaryStorage, vd.getStorageDomainId(), vmIdGuid);
                    log.info("VM {} disk {} selected bare LocalStorage primary storage {}; resolved unique host {} for compatibility",
                            vmIdGuid, vd.getId(), primaryStorage.getUuid(), inferredDomain.getHostUuid());
                    return new PrimaryStorageTarget(
                            inferredDomain.getPrimaryStorageUuid(),
                            inferredDomain.getHostUuid(),
                            primaryStorage.getType());
                }
                // Shared storage types need no host; a null host lets the backend choose.
                return new PrimaryStorageTarget(primaryStorage.getUuid(), null, primaryStorage.getType());
            }
            throw new RuntimeException("Cannot resolve primaryStorageUuid for VM " + vmIdGuid
                    + ": storageDomainId " + vd.getStorageDomainId() + " is neither a supported primary storage UUID nor a LocalStorage host binding domain ID");
        }
        throw new RuntimeException("Cannot resolve primaryStorageUuid for VM " + vmIdGuid
                + ": disk has no user-selected storageDomainId");
    }

    /**
     * Returns the only host binding of a LocalStorage primary storage. No bindings, or more than
     * one, throws: with several hosts the user has to choose the concrete binding storage domain.
     */
    private LocalStorageDomainService.StorageDomainBinding resolveLocalStorageDomain(String accountUuid,
            PrimaryStorageInventory primaryStorage,
            String storageDomainId,
            String vmIdGuid) {
        List<LocalStorageDomainService.StorageDomainBinding> boundDomains =
                localStorageDomainService.listBindings(accountUuid, primaryStorage, null);
        log.info("Resolving VM {} LocalStorage host binding via primaryStorage={} storageDomainId={} candidates={}",
                vmIdGuid,
                primaryStorage.getUuid(),
                storageDomainId,
                describeBoundDomains(boundDomains));
        if (boundDomains == null || boundDomains.isEmpty()) {
            throw new RuntimeException("Cannot resolve LocalStorage target for VM " + vmIdGuid
                    + ": storageDomainId " + storageDomainId
                    + " points to LocalStorage primary storage " + primaryStorage.getUuid()
                    + ", but no bound hosts are currently available");
        }
        if (boundDomains.size() > 1) {
            log.warn("Ambiguous VM {} LocalStorage binding: storageDomainId={} primaryStorage={} candidates={}",
                    vmIdGuid,
                    storageDomainId,
                    primaryStorage.getUuid(),
                    describeBoundDomains(boundDomains));
            throw new RuntimeException("Cannot resolve LocalStorage target for VM " + vmIdGuid
                    + ": storageDomainId " + storageDomainId
                    + " points to shared LocalStorage primary storage " + primaryStorage.getUuid()
                    + " with " + boundDomains.size()
                    + " bound hosts; direct attach requires the concrete LocalStorage-host binding storage domain selected by the user");
        }
        return boundDomains.get(0);
    }

    /**
     * Formats bindings as "id->host" entries for logs and errors, such as "[sd1->h1, sd2->h2]";
     * null entries are skipped and an empty or null list gives "[]".
     */
    private String describeBoundDomains(List<LocalStorageDomainService.StorageDomainBinding> boundDomains) {
        if (boundDomains == null || boundDomains.isEmpty()) {
            return "[]";
        }
        List<String> items = new ArrayList<>();
        for (LocalStorageDomainService.StorageDomainBinding domain : boundDomains) {
            if (domain == null) {
                continue;
            }
            items.add(domain.getId() + "->" + domain.getHostUuid());
        }
        return items.toString();
    }

    /**
     * Combines the bus capability tags for the interface with thin-provisioning tags derived from
     * the storage type and the disk's initial and provisioned sizes; a null disk passes null
     * sizes.
     */
    private List<String> buildVolumeSystemTags(String diskInterface, VirtualDiskEntity disk, String primaryStorageType) {
        return ThinProvisionTags.buildSystemTags(
                DiskBusResolver.capabilityTagsFor(diskInterface),
                primaryStorageType,
                disk != null ? disk.getInitialSize() : null,
                disk != null ? disk.getProvisionedSize() : null);
    }

    /**
     * Immutable result of resolveAttachTarget; hostUuid is set for LocalStorage targets and null
     * otherwise.
     */
    private static final class PrimaryStorageTarget {
        private final String primaryStorageUuid;
        private final String hostUuid;
        private final String primaryStorageType;

        private PrimaryStorageTarget(String primaryStorageUuid, String hostUuid, String primaryStorageType) {
            this.primaryStorageUuid = primaryStorageUuid;
            this.hostUuid = hostUuid;
            this.primaryStorageType = primaryStorageType;
        }
    }

    /**
     * One restore NIC: the source network name from the backup and the destination network, which
     * may be an L3 UUID or a network name.
     */
    private static final class CommvaultRestoreNic {
        final String networkName;
        final String destinationNetwork;

        private CommvaultRestoreNic(String networkName, String destinationNetwork) {
            this.networkName = networkName;
            this.destinationNetwork = destinationNetwork;
        }

        /**
         * Builds a NIC from JSON with networkName and destinationNetwork. The destination falls
         * back to the source name, and with neither the entry is dropped by returning null.
         */
        static CommvaultRestoreNic fromJson(JsonNode node) {
            if (node == null || node.isNull()) {
                return null;
            }
            String source = readText(node, "networkName");
            String destination = firstNonBlank(readText(node, "destinationNetwork"), source);
            if (!StringUtils.hasText(destination)) {
                return null;
            }
            return new CommvaultRestoreNic(source, destination);
        }

        /**
         * Map stored in the session payload; networkName is left out when blank,
         * destinationNetwork is always written, and fromJson reads the same field names back.
         */
        Map<String, String> toMap() {
            Map<String, String> map = new LinkedHashMap<>();
            if (StringUtils.hasText(networkName)) {
                map.put("networkName", networkName);
            }
            map.put("destinationNetwork", destinationNetwork);
            return map;
        }

        /**
         * Key recorded once the NIC is attached, in the form index, colon, source name, "->",
         * destination; a blank source name gives "0:->net".
         */
        String describe(int index) {
            return index + ":" + firstNonBlank(networkName, "") + "->" + destinationNetwork;
        }

        /**
         * A static copy is needed here because the outer class's firstNonBlank is an instance
         * method and this nested class is static.
         */
        private static String firstNonBlank(String... values) {
            for (String value : values) {
                if (StringUtils.hasText(value)) {
                    return value.trim();
                }
            }
            return null;
        }

        private static String readText(JsonNode node, String field) {
            if (node == null || !node.has(field) || node.get(field).isNull()) {
                return null;
            }
            String value = node.get(field).asText();
            return StringUtils.hasText(value) ? value.trim() : null;
        }

    }

    /**
     * 从 VM 的系统标签中查找 CPU 模式（resourceConfig::kvm::vm.cpuMode::VALUE）。
     */
    private String findCpuModeTag(String accountUuid, String zstackUuid) {
        // The first VM tag that parses to a non-blank mode wins; query errors are logged and give
        // null.
        if (!StringUtils.hasText(zstackUuid)) {
            return null;
        }
        try {
            List<org.fenlario.sdk.cloud.SystemTagInventory> tags = zstackQueryService.querySystemTags(
                    accountUuid,
                    Arrays.asList("resourceUuid=" + zstackUuid, "resourceType=VmInstanceVO"));
            if (tags != null) {
                for (org.fenlario.sdk.cloud.SystemTagInventory tag : tags) {
                    String cpuMode = parseCpuModeTag(tag != null ? tag.getTag() : null);
                    if (StringUtils.hasText(cpuMode)) {
                        return cpuMode;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed to query CPU mode for VM {}: {}", zstackUuid, e.getMessage());
        }
        return null;
    }

    /**
     * Prefers the kvm vm.cpuMode resource config value for the VM and falls back to the CPU mode
     * tag. Unlike findCpuModeTag, an exception from the resource config query is not caught here.
     */
    private String resolveCpuMode(String accountUuid, String zstackUuid) {
        String resourceConfigValue = zstackQueryService.queryResourceConfigValue(
                accountUuid,
                "kvm",
                "vm.cpuMode",
                zstackUuid);
        return firstNonBlank(resourceConfigValue, findCpuModeTag(accountUuid, zstackUuid));
    }

    /**
     * Returns the mode after the prefix, trimmed, for tags with the prefix and null for others or
     * for a blank remainder: "resourceConfig::kvm::vm.cpuMode::host-passthrough" gives
     * "host-passthrough".
     */
    private String parseCpuModeTag(String tag) {
        if (!StringUtils.hasText(tag)) {
            return null;
        }
        String normalized = tag.trim();
        if (!normalized.startsWith(CPU_MODE_TAG_PREFIX)) {
            return null;
        }
        String cpuMode = normalized.substring(CPU_MODE_TAG_PREFIX.length()).trim();
        return StringUtils.hasText(cpuMode) ? cpuMode : null;
    }

    /**
     * Returns a one-element list with the full tag, or an empty list when no mode is known, so the
     * result can always be passed as the system tag list.
     */
    private List<String> buildCpuModeTags(String cpuMode) {
        String normalized = normalizeCpuMode(cpuMode);
        if (!StringUtils.hasText(normalized)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(CPU_MODE_TAG_PREFIX + normalized);
    }

    /**
     * Accepts either a bare mode or a full tag and returns the bare mode, so a value read from
     * either source is prefixed only once by buildCpuModeTags.
     */
    private String normalizeCpuMode(String cpuMode) {
        if (!StringUtils.hasText(cpuMode)) {
            return null;
        }
        String normalized = cpuMode.trim();
        if (normalized.startsWith(CPU_MODE_TAG_PREFIX)) {
            normalized = normalized.substring(CPU_MODE_TAG_PREFIX.length()).trim();
        }
        return StringUtils.hasText(normalized) ? normalized : null;
    }

    /**
     * The current host, or the last host for a stopped VM; null when the VM is null or neither is
     * set.
     */
    private String resolveVmHost(VmInstanceInventory vm) {
        if (vm == null) {
            return null;
        }
        return firstNonBlank(vm.getHostUuid(), vm.getLastHostUuid());
    }

    /**
     * Strict root volume lookup for swap and recreate: no root volume, or a first result with a
     * blank UUID, throws. With several root volumes, the first is used and a warning is logged.
     */
    private String findRootVolumeUuid(String accountUuid, String vmUuid) {
        List<org.fenlario.sdk.cloud.VolumeInventory> rootVolumes = zstackQueryService.queryVolumes(
                accountUuid, Arrays.asList("vmInstanceUuid=" + vmUuid, "type=Root"));
        if (rootVolumes == null || rootVolumes.isEmpty()) {
            throw new RuntimeException("No root volume found for VM " + vmUuid + " after VM replace");
        }
        org.fenlario.sdk.cloud.VolumeInventory first = rootVolumes.get(0);
        if (rootVolumes.size() > 1) {
            log.warn("Found {} root volumes for VM {}, using first uuid={}", rootVolumes.size(), vmUuid, first.getUuid());
        }
        if (!StringUtils.hasText(first.getUuid())) {
            throw new RuntimeException("Root volume UUID is empty for VM " + vmUuid + " after VM replace");
        }
        return first.getUuid();
    }

    /**
     * Lenient lookup: returns null instead of throwing, for callers that have a fallback.
     */
    private String findRootVolumeId(String accountUuid, String vmUuid) {
        org.fenlario.sdk.cloud.VolumeInventory rootVolume = findRootVolume(accountUuid, vmUuid);
        return rootVolume != null ? rootVolume.getUuid() : null;
    }

    /**
     * Returns the first root volume with a non-blank UUID, skipping null or blank entries, or null
     * when there is none.
     */
    private org.fenlario.sdk.cloud.VolumeInventory findRootVolume(String accountUuid, String vmUuid) {
        List<org.fenlario.sdk.cloud.VolumeInventory> rootVolumes = zstackQueryService.queryVolumes(
                accountUuid, Arrays.asList("vmInstanceUuid=" + vmUuid, "type=Root"));
        if (rootVolumes == null || rootVolumes.isEmpty()) {
            return null;
        }
        for (org.fenlario.sdk.cloud.VolumeInventory rootVolume : rootVolumes) {
            if (rootVolume != null && StringUtils.hasText(rootVolume.getUuid())) {
                return rootVolume;
            }
        }
        return null;
    }

    /**
     * True only when the storage exists and its type is "LocalStorage", ignoring case; a blank
     * UUID or no match gives false.
     */
    private boolean isLocalStoragePrimary(String accountUuid, String primaryStorageUuid) {
        if (!StringUtils.hasText(primaryStorageUuid)) {
            return false;
        }
        List<PrimaryStorageInventory> primaryStorages =
                zstackQueryService.queryPrimaryStorages(accountUuid, Collections.singletonList("uuid=" + primaryStorageUuid));
        if (primaryStorages == null || primaryStorages.isEmpty()) {
            return false;
        }
        PrimaryStorageInventory primaryStorage = primaryStorages.get(0);
        return primaryStorage != null && "LocalStorage".equalsIgnoreCase(primaryStorage.getType());
    }

    /**
     * Returns the first argument with text, trimmed, or null when all are blank.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Case-insensitive membership test; a null list or blank needle is never contained.
     */
    private boolean containsIgnoreCase(List<String> values, String needle) {
        if (values == null || !StringUtils.hasText(needle)) {
            return false;
        }
        for (String value : values) {
            if (needle.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a string array field from a payload as a mutable list of trimmed, non-blank values.
     * Any problem, such as blank input, invalid JSON or a non-array field, gives an empty mutable
     * list so callers can add to it.
     */
    private List<String> readStringList(String payload, String fieldName) {
        if (!StringUtils.hasText(payload) || !StringUtils.hasText(fieldName)) {
            return new ArrayList<>();
        }
        try {
            JsonNode root = objectMapper.readTree(payload);
            JsonNode node = root.get(fieldName);
            if (!(node instanceof ArrayNode)) {
                return new ArrayList<>();
            }
            List<String> values = new ArrayList<>();
            for (JsonNode item : (ArrayNode) node) {
                if (item == null || item.isNull()) {
                    continue;
                }
                String text = item.asText();
                if (StringUtils.hasText(text)) {
                    values.add(text.trim());
                }
            }
            return values;
        } catch (Exception e) {
            log.debug("Could not parse string list field {} from restore payload: {}", fieldName, e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Adds a value to a JSON array in the session payload and saves the session. The array is
     * created if missing, and a value already present, ignoring case, is not added again and
     * causes no save.
     */
    private void appendToPayloadList(RestoreVmSessionEntity session, String fieldName, String uuid) {
        if (session == null || !StringUtils.hasText(uuid)) {
            return;
        }
        String payload = session.getParsedCreatePayload();
        ObjectNode root;
        try {
            JsonNode parsed = StringUtils.hasText(payload) ? objectMapper.readTree(payload) : null;
            // A payload that is not a JSON object, or cannot be parsed, is replaced by a new
            // object holding only this list when the session is saved.
            if (parsed instanceof ObjectNode) {
                root = (ObjectNode) parsed;
            } else {
                root = objectMapper.createObjectNode();
            }
        } catch (Exception e) {
            root = objectMapper.createObjectNode();
        }
        JsonNode existing = root.get(fieldName);
        ArrayNode array;
        if (existing instanceof ArrayNode) {
            array = (ArrayNode) existing;
        } else {
            array = root.putArray(fieldName);
        }
        String normalized = uuid.trim();
        // Duplicates are checked by case only; a value with hyphens and one without are stored as
        // two entries.
        for (JsonNode node : array) {
            if (node != null && normalized.equalsIgnoreCase(node.asText())) {
                return;
            }
        }
        array.add(normalized);
        session.setParsedCreatePayload(root.toString());
        restoreVmSessionRepository.save(session);
    }

    /**
     * Writes placeholderRootVolumeUuid into the payload without saving; createVm saves the session
     * right afterwards. An invalid or non-object payload is replaced by a new object.
     */
    private void recordPlaceholderRoot(RestoreVmSessionEntity session, String uuid) {
        if (session == null || !StringUtils.hasText(uuid)) {
            return;
        }
        ObjectNode root;
        try {
            JsonNode parsed = StringUtils.hasText(session.getParsedCreatePayload())
                    ? objectMapper.readTree(session.getParsedCreatePayload()) : null;
            root = parsed instanceof ObjectNode ? (ObjectNode) parsed : objectMapper.createObjectNode();
        } catch (Exception e) {
            root = objectMapper.createObjectNode();
        }
        root.put("placeholderRootVolumeUuid", uuid.trim());
        session.setParsedCreatePayload(root.toString());
    }

    /**
     * Removes one value from a JSON array in the session payload and saves the session only if
     * something was removed. A missing payload, non-object JSON or missing array leaves everything
     * unchanged.
     */
    private void removeFromPayloadList(RestoreVmSessionEntity session, String fieldName, String uuid) {
        if (session == null || !StringUtils.hasText(uuid)) {
            return;
        }
        String payload = session.getParsedCreatePayload();
        ObjectNode root;
        try {
            JsonNode parsed = StringUtils.hasText(payload) ? objectMapper.readTree(payload) : null;
            if (!(parsed instanceof ObjectNode)) {
                return;
            }
            root = (ObjectNode) parsed;
        } catch (Exception e) {
            return;
        }
        JsonNode existing = root.get(fieldName);
        if (!(existing instanceof ArrayNode)) {
            return;
        }
        ArrayNode array = (ArrayNode) existing;
        // Comparison ignores case and hyphens, so "AB12-CD34" removes an entry stored as
        // "ab12cd34".
        String normalized = uuid.trim().toLowerCase(Locale.ROOT).replace("-", "");
        ArrayNode newArray = objectMapper.createArrayNode();
        boolean removed = false;
        for (JsonNode node : array) {
            if (node == null || node.isNull()) {
                continue;
            }
            String entry = node.asText("").trim().toLowerCase(Locale.ROOT).replace("-", "");
            // Only the first matching entry is removed; further duplicates stay in the list.
            if (!removed && normalized.equals(entry)) {
                removed = true;
                continue;
            }
            newArray.add(node);
        }
        if (removed) {
            root.set(fieldName, newArray);
            session.setParsedCreatePayload(root.toString());
            restoreVmSessionRepository.save(session);
        }
    }

    /**
     * Same as the full overload without a placement host.
     */
    private VmInstanceInventory recreateVm(String accountUuid, String vmName, String imageUuid,
            String clusterUuid, List<String> systemTags, String resourceUuid,
            Integer cpuNum, Long memorySize, List<Map<String, Object>> rootDiskAOs,
            String platform, String guestOsType, String architecture) {
        return recreateVm(accountUuid, vmName, imageUuid, clusterUuid, systemTags, resourceUuid,
                cpuNum, memorySize, rootDiskAOs, platform, guestOsType, architecture, null);
    }

    /**
     * Creates the VM stopped from the given image, with up to three attempts. Only failures whose
     * message contains "backend create VM failed" or "An operation failed" are retried, 3 seconds
     * apart; any other failure, or the third one, is thrown as is.
     */
    private VmInstanceInventory recreateVm(String accountUuid, String vmName, String imageUuid,
            String clusterUuid, List<String> systemTags, String resourceUuid,
            Integer cpuNum, Long memorySize, List<Map<String, Object>> rootDiskAOs,
            String platform, String guestOsType, String architecture, String hostUuid) {
        RuntimeException lastError = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                return zstackActionService.createVmInstance(accountUuid, vmName, imageUuid, null,
                        Collections.emptyList(), clusterUuid,
                        "CreateStopped", systemTags, resourceUuid,
                        cpuNum, memorySize, rootDiskAOs, platform, guestOsType, architecture, hostUuid);
            } catch (RuntimeException e) {
                lastError = e;
                String msg = e.getMessage() == null ? "" : e.getMessage();
                boolean retryable = msg.contains("backend create VM failed")
                        || msg.contains("An operation failed");
                if (!retryable || attempt >= 3) {
                    throw e;
                }
                log.warn("Recreate VM attempt {}/3 failed for image {}: {}. Retrying in 3s...",
                        attempt, imageUuid, msg);
                try {
                    // When interrupted during the pause, the interrupt flag is restored and the
                    // last failure is thrown instead of retrying.
                    Thread.sleep(3000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        throw lastError != null ? lastError : new RuntimeException("Failed to recreate VM after retries");
    }

    /**
     * Attaches a data disk to the session's VM and returns the volume UUID. It uses the same three
     * sources in the same order as swapRootVolume, but the new volume stays a data volume and no
     * tags are fixed afterwards.
     */
    private String attachDataDisk(String accountUuid, RestoreVmSessionEntity session,
            String diskId, String diskName, String primaryStorageUuid, String hostUuid,
            String primaryStorageType, String diskInterface) {
        String zstackUuid = session.getZstackVmUuid();
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId).orElse(null);
        List<String> volumeSystemTags = buildVolumeSystemTags(diskInterface, vd, primaryStorageType);
        log.info("Attaching data disk {} to VM {} ({}) with interface {} and volumeSystemTags {}",
                diskId, session.getVmGuid(), zstackUuid, diskInterface, volumeSystemTags);

        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedWorkspace(vd)) {
            String preparedVolumeUuid = directVolumeNbdService.attachDiskVolume(accountUuid, vd, diskInterface);
            virtualDiskRepository.save(vd);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, zstackUuid);

            log.info("Data disk {} attached to VM {} as prepared direct volume {}",
                    diskId, zstackUuid, preparedVolumeUuid);
            return preparedVolumeUuid;
        }

        ImageTransferSessionEntity transfer = findUsableTransfer(diskId);
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(transfer)) {
            // This call does not pass the VM UUID, unlike the root swap path.
            String preparedVolumeUuid = directVolumeNbdService.attachTransferVolume(accountUuid, transfer, diskInterface);
            imageTransferSessionRepository.save(transfer);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, zstackUuid);

            log.info("Data disk {} attached to VM {} as direct volume {}",
                    diskId, zstackUuid, preparedVolumeUuid);
            return preparedVolumeUuid;
        }

        String imageUuid = transfer.getImageId();
        if (!StringUtils.hasText(imageUuid)) {
            throw new RuntimeException("No uploaded image UUID found for data disk " + diskId);
        }

        // Volume name falls back to "data-" plus the first 8 characters of the disk id.
        String volumeName = StringUtils.hasText(diskName)
                ? diskName
                : "data-" + diskId.substring(0, 8);
        String attachedVolumeUuid = zstackActionService.createAndAttachDataVolume(accountUuid, imageUuid, zstackUuid,
                volumeName, primaryStorageUuid, hostUuid, volumeSystemTags);

        log.info("Data disk {} attached to VM {} as volume {} from image {}",
                diskId, zstackUuid, attachedVolumeUuid, imageUuid);
        return attachedVolumeUuid;
    }

    /**
     * disk 级恢复路径（无 RestoreVmSession）：直接对指定 ZStack VM 附加数据盘。
     * 复用 findUsableTransfer 查找已上传镜像，然后创建 DataVolume 并 attach。
     */
    private String attachDataDiskWithoutSession(String accountUuid, String rawVmUuid,
            String diskId, String diskName, String primaryStorageUuid,
            String primaryStorageType, String hostUuid, String diskInterface) {
        // Follows the same three-source order as attachDataDisk, but attaches to the decoded VM
        // UUID and updates no session payload.
        VirtualDiskEntity vd = virtualDiskRepository.findById(diskId).orElse(null);
        List<String> volumeSystemTags = buildVolumeSystemTags(diskInterface, vd, primaryStorageType);
        log.info("Attaching data disk {} to existing VM {} (disk-level restore, no session) with interface {} and volumeSystemTags {}",
                diskId, rawVmUuid, diskInterface, volumeSystemTags);

        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedWorkspace(vd)) {
            String preparedVolumeUuid = directVolumeNbdService.attachDiskVolume(accountUuid, vd, diskInterface);
            virtualDiskRepository.save(vd);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, rawVmUuid);
            log.info("Data disk {} attached to VM {} as prepared direct volume {} (disk-level restore)",
                    diskId, rawVmUuid, preparedVolumeUuid);
            return preparedVolumeUuid;
        }

        ImageTransferSessionEntity transfer = findUsableTransfer(diskId);
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(transfer)) {
            String preparedVolumeUuid =
                    directVolumeNbdService.attachTransferVolume(accountUuid, transfer, diskInterface);
            imageTransferSessionRepository.save(transfer);
            zstackActionService.attachDataVolume(accountUuid, preparedVolumeUuid, rawVmUuid);
            log.info("Data disk {} attached to VM {} as direct volume {} (disk-level restore)",
                    diskId, rawVmUuid, preparedVolumeUuid);
            return preparedVolumeUuid;
        }

        String imageUuid = transfer.getImageId();
        if (!StringUtils.hasText(imageUuid)) {
            throw new RuntimeException("No uploaded image UUID found for data disk " + diskId);
        }

        String volumeName = StringUtils.hasText(diskName)
                ? diskName : "data-" + diskId.substring(0, 8);
        String attachedVolumeUuid = zstackActionService.createAndAttachDataVolume(
                accountUuid, imageUuid, rawVmUuid, volumeName, primaryStorageUuid, hostUuid, volumeSystemTags);

        log.info("Data disk {} attached to VM {} as volume {} from image {} (disk-level restore)",
                diskId, rawVmUuid, attachedVolumeUuid, imageUuid);
        return attachedVolumeUuid;
    }

    /**
     * Clean up transfer sessions and image artifacts for a disk.
     */
    public void cleanupDiskArtifacts(String accountUuid, String diskId) {
        // Removes the disk's transfer sessions and images without keeping any direct volume.
        cleanupDiskTransfers(accountUuid, diskId, false);
    }

    /**
     * 同 cleanupDiskTransfers，但允许调用方显式声明是否保留 direct-volume 数据卷。
     */
    public void cleanupDiskTransfersPreserving(String accountUuid, String diskId, boolean preserveDirectVolume) {
        // Same cleanup; with preserveDirectVolume true a direct volume that is attached to a VM is
        // kept.
        cleanupDiskTransfers(accountUuid, diskId, preserveDirectVolume);
    }

    /**
     * Removes each transfer session of a disk after its artifacts are cleaned up. A session whose
     * cleanup is incomplete is kept for a retry, and a session still finalizing throws
     * ResourceConflictException, stopping the loop; sessions earlier in the list stay deleted.
     */
    private void cleanupDiskTransfers(String accountUuid, String diskId, boolean preserveDirectVolume) {
        if (!StringUtils.hasText(diskId)) {
            return;
        }

        List<ImageTransferSessionEntity> sessions = imageTransferSessionRepository.findByDiskId(diskId);
        if (sessions.isEmpty()) {
            return;
        }

        int deletedSessions = 0;
        int retainedSessions = 0;
        for (ImageTransferSessionEntity transfer : sessions) {
            if (transfer == null) {
                continue;
            }
            if (isTransferFinalizing(transfer)) {
                log.info("Deferring disk {} transfer cleanup because transfer {} is still {}",
                        diskId, transfer.getId(), transfer.getStatus());
                throw new ResourceConflictException("Image transfer " + transfer.getId()
                        + " is still finalizing; retry disk cleanup after image registration completes");
            }

            // Only a fully cleaned session is deleted, so a kept record still points at artifacts
            // a later run can remove.
            boolean cleanupComplete = cleanupTransferSession(accountUuid, diskId, transfer, preserveDirectVolume);
            if (!cleanupComplete) {
                retainedSessions++;
                log.warn("Artifact cleanup was incomplete for disk {} (transferId={}, imageId={}); retaining transfer session record for retry",
                        diskId, transfer.getId(), transfer.getImageId());
                continue;
            }

            imageTransferSessionRepository.delete(transfer);
            deletedSessions++;
        }

        if (deletedSessions > 0) {
            log.info("Cleaned up {} transfer session(s) for disk {}", deletedSessions, diskId);
        }
        if (retainedSessions > 0) {
            log.warn("{} transfer session(s) still need cleanup for disk {}", retainedSessions, diskId);
        }
    }

    /**
     * Cleans up one transfer's artifacts and reports whether that is complete. A prepared direct
     * workspace is handed to the direct volume service; otherwise the uploaded image is deleted
     * and expunged, and a failure reports incomplete. A transfer with no image id counts as
     * complete.
     */
    private boolean cleanupTransferSession(String accountUuid, String diskId,
            ImageTransferSessionEntity transfer, boolean preserveDirectVolume) {
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(transfer)) {
            return directVolumeNbdService.cleanupTransferWorkspace(accountUuid, transfer, preserveDirectVolume);
        }

        boolean cleanupComplete = true;
        if (StringUtils.hasText(transfer.getImageId())) {
            try {
                zstackActionService.deleteImage(accountUuid, transfer.getImageId());
                zstackActionService.expungeImage(accountUuid, transfer.getImageId());
                log.info("Deleted and expunged image {} for disk {}", transfer.getImageId(), diskId);
            } catch (RuntimeException e) {
                cleanupComplete = false;
                log.warn("Failed to delete/expunge image {} for disk {}: {}",
                        transfer.getImageId(), diskId, e.getMessage());
            }
        }
        return cleanupComplete;
    }

    /**
     * True for the finalizing-success and finalizing-failure statuses, during which image
     * registration is still running.
     */
    private boolean isTransferFinalizing(ImageTransferSessionEntity transfer) {
        if (transfer == null || !StringUtils.hasText(transfer.getStatus())) {
            return false;
        }
        String status = transfer.getStatus();
        return ImageTransferStatus.FINALIZING_SUCCESS.getValue().equals(status)
                || ImageTransferStatus.FINALIZING_FAILURE.getValue().equals(status);
    }

    /**
     * Always throws; it returns no image, so callers never continue past it with cloud-init user
     * data.
     */
    private String rejectCloudInitRebuild(String accountUuid, String diskId,
            ImageTransferSessionEntity transfer, String cloudInitUserData) {
        throw new RuntimeException("Cloud-init image rebuild through ImageStore upload is disabled for disk "
                + diskId + "; direct root-volume restore attaches cloud-init through a NoCloud seed ISO");
    }

    /**
     * Parses a byte count as a positive long: "10737418240" gives that value, while "-5", "10G" or
     * blank give 0.
     */
    private long parseSizeOrZero(String raw) {
        if (!StringUtils.hasText(raw)) return 0L;
        try {
            long value = Long.parseLong(raw.trim());
            return value > 0 ? value : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Picks the transfer to attach from. Sessions are sorted newest first by updatedAt; any with a
     * prepared direct workspace wins over any with only an image id. No sessions, a blank disk id
     * or no usable session throws.
     */
    private ImageTransferSessionEntity findUsableTransfer(String diskId) {
        if (!StringUtils.hasText(diskId)) {
            throw new RuntimeException("disk.id is required to resolve uploaded transfer artifact");
        }
        List<ImageTransferSessionEntity> sessions = imageTransferSessionRepository.findByDiskId(diskId);
        if (sessions.isEmpty()) {
            throw new RuntimeException("No image transfer session found for disk " + diskId);
        }
        // Prefer the most recently updated transfer session
        sessions.sort(Comparator.comparingLong(ImageTransferSessionEntity::getUpdatedAt).reversed());
        for (ImageTransferSessionEntity t : sessions) {
            if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(t)) {
                return t;
            }
        }
        // Only reached when no session has a direct workspace; the newest one with an image id is
        // taken.
        for (ImageTransferSessionEntity t : sessions) {
            if (StringUtils.hasText(t.getImageId())) {
                return t;
            }
        }
        throw new RuntimeException("No usable transfer artifact found for disk " + diskId);
    }

    /**
     * Values read back from the session payload JSON for recreating a VM and for static NIC
     * addresses; missing numbers are 0 and missing strings null.
     */
    private static final class RestoreSnapshot {
        /**
         * Stands in when there is no session: all numbers 0, all strings null and no tags.
         */
        static final RestoreSnapshot EMPTY = new RestoreSnapshot(0, 0L, null, null, null, null, null,
                null, null, null, null, null, null, Collections.emptyList());
        final int cpuNum;
        final long memorySize;
        final String clusterUuid;
        final String cpuMode;
        final String platform;
        final String guestOsType;
        final String architecture;
        final String staticIp;
        final String staticNetmask;
        final String staticGateway;
        final String staticIpSource;
        final String staticNetmaskSource;
        final String staticGatewaySource;
        final List<String> systemTags;

        private RestoreSnapshot(int cpuNum, long memorySize, String clusterUuid,
                String cpuMode, String platform, String guestOsType, String architecture,
                String staticIp, String staticNetmask, String staticGateway,
                String staticIpSource, String staticNetmaskSource, String staticGatewaySource,
                List<String> systemTags) {
            this.cpuNum = cpuNum;
            this.memorySize = memorySize;
            this.clusterUuid = clusterUuid;
            this.cpuMode = cpuMode;
            this.platform = platform;
            this.guestOsType = guestOsType;
            this.architecture = architecture;
            this.staticIp = staticIp;
            this.staticNetmask = staticNetmask;
            this.staticGateway = staticGateway;
            this.staticIpSource = staticIpSource;
            this.staticNetmaskSource = staticNetmaskSource;
            this.staticGatewaySource = staticGatewaySource;
            this.systemTags = systemTags != null ? systemTags : Collections.emptyList();
        }

        /**
         * A static IP counts only when ovfResolutionSources.staticIp is "cloudInitUserData"; the
         * same rule applies to netmask and gateway below.
         */
        boolean hasStaticIp() {
            return StringUtils.hasText(staticIp)
                    && "cloudInitUserData".equals(staticIpSource);
        }

        boolean hasStaticNetmask() {
            return StringUtils.hasText(staticNetmask)
                    && "cloudInitUserData".equals(staticNetmaskSource);
        }

        boolean hasStaticGateway() {
            return StringUtils.hasText(staticGateway)
                    && "cloudInitUserData".equals(staticGatewaySource);
        }

        /**
         * Parses the payload written by buildSnapshot. Blank input gives all defaults, and a parse
         * error is logged at debug level; fields read before the error keep their values.
         */
        static RestoreSnapshot parsePayload(String payloadJson) {
            int cpuNum = 0;
            long memorySize = 0;
            String clusterUuid = null;
            String cpuMode = null;
            String platform = null;
            String guestOsType = null;
            String architecture = null;
            String staticIp = null;
            String staticNetmask = null;
            String staticGateway = null;
            String staticIpSource = null;
            String staticNetmaskSource = null;
            String staticGatewaySource = null;
            List<String> systemTags = Collections.emptyList();
            if (StringUtils.hasText(payloadJson)) {
                try {
                    JsonNode root = objectMapper.readTree(payloadJson);
                    cpuNum = readInt(root, "cpuNum");
                    memorySize = readLong(root, "memorySize");
                    clusterUuid = readText(root, "clusterUuid");
                    cpuMode = readText(root, "cpuMode");
                    platform = readText(root, "platform");
                    guestOsType = readText(root, "guestOsType");
                    architecture = readText(root, "architecture");
                    staticIp = readText(root, "staticIp");
                    staticNetmask = readText(root, "staticNetmask");
                    staticGateway = readText(root, "staticGateway");
                    // ovfResolutionSources may be missing; readText accepts a null node and
                    // returns null.
                    staticIpSource = readText(root.get("ovfResolutionSources"),
                            "staticIp");
                    staticNetmaskSource = readText(root.get("ovfResolutionSources"),
                            "staticNetmask");
                    staticGatewaySource = readText(root.get("ovfResolutionSources"),
                            "staticGateway");
                    // createSystemTags is preferred; the older systemTags key is read only when
                    // the first is empty.
                    systemTags = readStringList(root, "createSystemTags");
                    if (systemTags.isEmpty()) {
                        systemTags = readStringList(root, "systemTags");
                    }
                } catch (Exception e) {
                    log.debug("Could not parse session payload JSON: {}", e.getMessage());
                }
            }
            return new RestoreSnapshot(cpuNum, memorySize, clusterUuid, cpuMode, platform, guestOsType,
                    architecture, staticIp, staticNetmask, staticGateway, staticIpSource,
                    staticNetmaskSource, staticGatewaySource, systemTags);
        }

        /**
         * Missing, null or non-positive values give 0; Jackson's asInt also gives 0 for text that
         * is not a number.
         */
        private static int readInt(JsonNode root, String field) {
            if (!root.has(field) || root.get(field).isNull()) return 0;
            int v = root.get(field).asInt();
            return v > 0 ? v : 0;
        }

        private static long readLong(JsonNode root, String field) {
            if (!root.has(field) || root.get(field).isNull()) return 0L;
            long v = root.get(field).asLong();
            return v > 0 ? v : 0L;
        }

        /**
         * Accepts a null root so callers can pass an optional sub-object directly.
         */
        private static String readText(JsonNode root, String field) {
            if (root == null || root.isNull()) return null;
            if (!root.has(field) || root.get(field).isNull()) return null;
            String v = root.get(field).asText();
            return StringUtils.hasText(v) ? v.trim() : null;
        }

        /**
         * Returns trimmed, non-blank array entries; a missing or non-array field gives an empty
         * list.
         */
        private static List<String> readStringList(JsonNode root, String field) {
            JsonNode node = root.get(field);
            if (!(node instanceof ArrayNode)) {
                return Collections.emptyList();
            }
            List<String> values = new ArrayList<>();
            for (JsonNode item : (ArrayNode) node) {
                if (item == null || item.isNull()) {
                    continue;
                }
                String text = item.asText();
                if (StringUtils.hasText(text)) {
                    values.add(text.trim());
                }
            }
            return values;
        }
    }

    /**
     * Everything createVm derives from one create request: the parsed VmConfig, the resolved
     * cluster and host, the system tag plan and the restore NICs. Its payloadJson is the snapshot
     * saved in the restore session.
     */
    private static final class VmCreateContext {
        final String vmName;
        final String description;
        final String origin;
        final String payloadJson;
        final String cloudInitUserData;
        final String clusterUuid;
        final String hostUuid;
        final String platform;
        final String guestOsType;
        final String architecture;
        final int cpuCount;
        final int cpuSockets;
        final int cpuCores;
        final int cpuThreads;
        final boolean explicitCpuTopology;
        final long memorySize;
        final String bootModeTag;
        final boolean vmMachineTypeQ35;
        final boolean secureBootEnabled;
        final String biosType;
        final String requestedCpuMode;
        final String cpuMode;
        final String videoType;
        final List<String> diskIds;
        final List<String> diskAliases;
        final List<String> diskInterfaces;
        final List<String> diskBootables;
        final boolean hasOvf;
        final boolean hasCustomScript;
        final boolean workerMarker;
        final String staticIp;
        final String staticNetmask;
        final String staticGateway;
        final List<String> systemTags;
        final Map<String, String> ovfResolutionSources;
        final Map<String, String> systemTagSources;
        final List<Map<String, String>> backupSystemTags;
        final List<Map<String, String>> backupNicSystemTags;
        final List<Map<String, String>> backupDiskSystemTags;
        final List<Map<String, String>> backupNonNicNonDiskSystemTags;
        final List<Map<String, String>> backupNicSystemTagConfigs;
        final List<Map<String, String>> backupDiskSystemTagConfigs;
        final List<String> skippedSystemTags;
        final OvfMetadata zstackBackupMetadata;
        final List<CommvaultRestoreNic> commvaultNics;
        final RestoreClientType restoreClientType;

        /**
         * Copies the values from the config and the tag plan, then serializes the snapshot.
         */
        private VmCreateContext(VmConfig config, String clusterUuid, String hostUuid,
                SystemTagPlan systemTagPlan,
                List<CommvaultRestoreNic> commvaultAdvancedRestoreNics,
                RestoreClientType restoreClientType) {
            this.vmName = config.getVmName();
            this.description = config.getDescription();
            this.origin = config.getOrigin();
            this.cloudInitUserData = config.getCloudInitUserData();
            this.clusterUuid = clusterUuid;
            this.hostUuid = hostUuid;
            this.platform = config.getPlatform();
            this.guestOsType = config.getGuestOsType();
            this.architecture = config.getArchitecture();
            this.cpuCount = config.getCpuNum();
            this.cpuSockets = config.getCpuSockets();
            this.cpuCores = config.getCpuCores();
            this.cpuThreads = config.getCpuThreads();
            this.explicitCpuTopology = config.isExplicitCpuTopology();
            this.memorySize = config.getMemorySize();
            this.bootModeTag = config.getBootModeTag();
            this.vmMachineTypeQ35 = config.isVmMachineTypeQ35();
            this.secureBootEnabled = config.isSecureBootEnabled();
            this.biosType = config.getBiosType();
            this.requestedCpuMode = config.getRequestedCpuMode();
            // The effective CPU mode comes from the tag plan, while the requested mode from the
            // config is kept separately for the snapshot.
            this.cpuMode = systemTagPlan.getCpuMode();
            this.videoType = config.getVideoType();
            this.diskIds = config.getDiskIds();
            this.diskAliases = config.getDiskAliases();
            this.diskInterfaces = config.getDiskInterfaces();
            this.diskBootables = config.getDiskBootables();
            this.hasOvf = config.hasOvf();
            this.hasCustomScript = config.hasCustomScript();
            this.workerMarker = config.isWorkerMarker();
            this.staticIp = config.getStaticIp();
            this.staticNetmask = config.getStaticNetmask();
            this.staticGateway = config.getStaticGateway();
            this.systemTags = systemTagPlan.getSystemTags();
            this.ovfResolutionSources = config.getOvfResolutionSources();
            this.systemTagSources = systemTagPlan.getSystemTagSources();
            this.backupSystemTags = systemTagPlan.getBackupSystemTags();
            this.backupNicSystemTags = systemTagPlan.getBackupNicSystemTags();
            this.backupDiskSystemTags = systemTagPlan.getBackupDiskSystemTags();
            this.backupNonNicNonDiskSystemTags = systemTagPlan.getBackupNonNicNonDiskSystemTags();
            this.backupNicSystemTagConfigs = systemTagPlan.getBackupNicSystemTagConfigs();
            this.backupDiskSystemTagConfigs = systemTagPlan.getBackupDiskSystemTagConfigs();
            this.skippedSystemTags = systemTagPlan.getSkippedSystemTags();
            this.zstackBackupMetadata = config.getBackupMetadata();
            // A null list becomes empty so buildSnapshot can skip the NIC section.
            this.commvaultNics = commvaultAdvancedRestoreNics != null
                    ? commvaultAdvancedRestoreNics : Collections.emptyList();
            this.restoreClientType = restoreClientType;
            // Must stay last: buildSnapshot reads the fields set above, and an earlier call would
            // serialize nulls and zeros.
            this.payloadJson = serializeSnapshot(vmName, buildSnapshot());
        }

        /**
         * Parses the request into a VmConfig and derives the client type; OVF restore NICs are
         * parsed only for COMMVAULT requests, and every other request gets none.
         */
        static VmCreateContext fromRequest(OvirtVmWriteDtos.CreateVmRequest request) {
            VmConfig config = VmConfigFactory.fromRequest(request);
            RestoreClientType restoreClientType = RestoreClientType.fromRequest(request);
            List<CommvaultRestoreNic> restoreNics = restoreClientType == RestoreClientType.COMMVAULT
                    ? parseOvfRestoreNics(config.getOvfXml())
                    : Collections.emptyList();
            return new VmCreateContext(
                    config,
                    resolveClusterUuid(request),
                    resolvePlacementHostUuid(request),
                    SystemTagPlan.fromConfig(config),
                    restoreNics,
                    restoreClientType);
        }

        /**
         * Builds the payload map in insertion order. Scalar fields are always written, even when
         * null, while optional sections such as metadata, sources, backup tag lists and restore
         * NICs are added only when non-empty.
         */
        private Map<String, Object> buildSnapshot() {
            Map<String, Object> snapshot = new LinkedHashMap<>();
            snapshot.put("vmName", vmName);
            snapshot.put("description", description);
            snapshot.put("origin", origin);
            snapshot.put("platform", platform);
            snapshot.put("guestOsType", guestOsType);
            snapshot.put("architecture", architecture);
            snapshot.put("diskIds", diskIds);
            snapshot.put("diskAliases", diskAliases);
            snapshot.put("diskInterfaces", diskInterfaces);
            snapshot.put("diskBootables", diskBootables);
            snapshot.put("hasOvf", hasOvf);
            snapshot.put("hasCustomScript", hasCustomScript);
            snapshot.put("workerMarker", workerMarker);
            // fromRequest always supplies a client type, so name() has a value to write.
            snapshot.put(RESTORE_CLIENT_TYPE_FIELD, restoreClientType.name());
            if (zstackBackupMetadata != null && !zstackBackupMetadata.isEmpty()) {
                snapshot.put("zstackBackupMetadata", zstackBackupMetadata.toMap());
            }
            if (ovfResolutionSources != null && !ovfResolutionSources.isEmpty()) {
                snapshot.put("ovfResolutionSources", ovfResolutionSources);
            }
            snapshot.put("cpuNum", cpuCount);
            snapshot.put("memorySize", memorySize);
            snapshot.put("bootModeTag", bootModeTag);
            snapshot.put("vmMachineTypeQ35", vmMachineTypeQ35);
            snapshot.put("secureBootEnabled", secureBootEnabled);
            snapshot.put("biosType", biosType);
            snapshot.put("requestedCpuMode", requestedCpuMode);
            snapshot.put("cpuMode", cpuMode);
            snapshot.put("videoType", videoType);
            snapshot.put("cpuSockets", cpuSockets);
            snapshot.put("cpuCores", cpuCores);
            snapshot.put("cpuThreads", cpuThreads);
            snapshot.put("explicitCpuTopology", explicitCpuTopology);
            snapshot.put("clusterUuid", clusterUuid);
            snapshot.put("hostUuid", hostUuid);
            snapshot.put("staticIp", staticIp);
            snapshot.put("staticNetmask", staticNetmask);
            snapshot.put("staticGateway", staticGateway);
            // The same tag list is written under both keys; parsePayload prefers createSystemTags.
            snapshot.put("createSystemTags", systemTags);
            snapshot.put("systemTags", systemTags);
            if (systemTagSources != null && !systemTagSources.isEmpty()) {
                snapshot.put("systemTagSources", systemTagSources);
            }
            if (backupSystemTags != null && !backupSystemTags.isEmpty()) {
                snapshot.put("backupSystemTags", backupSystemTags);
            }
            if (backupNicSystemTags != null && !backupNicSystemTags.isEmpty()) {
                snapshot.put("backupNicSystemTags", backupNicSystemTags);
            }
            if (backupDiskSystemTags != null && !backupDiskSystemTags.isEmpty()) {
                snapshot.put("backupDiskSystemTags", backupDiskSystemTags);
            }
            if (backupNonNicNonDiskSystemTags != null && !backupNonNicNonDiskSystemTags.isEmpty()) {
                snapshot.put("backupNonNicNonDiskSystemTags", backupNonNicNonDiskSystemTags);
            }
            if (backupNicSystemTagConfigs != null && !backupNicSystemTagConfigs.isEmpty()) {
                snapshot.put("backupNicSystemTagConfigs", backupNicSystemTagConfigs);
            }
            if (backupDiskSystemTagConfigs != null && !backupDiskSystemTagConfigs.isEmpty()) {
                snapshot.put("backupDiskSystemTagConfigs", backupDiskSystemTagConfigs);
            }
            if (skippedSystemTags != null && !skippedSystemTags.isEmpty()) {
                snapshot.put("skippedSystemTags", skippedSystemTags);
            }
            if (commvaultNics != null && !commvaultNics.isEmpty()) {
                List<Map<String, String>> nics = new ArrayList<>();
                for (CommvaultRestoreNic nic : commvaultNics) {
                    nics.add(nic.toMap());
                }
                snapshot.put(COMMVAULT_RESTORE_NICS_FIELD, nics);
            }
            return snapshot;
        }

        /**
         * Collects restore NICs from the raw JSON request body at any depth; a missing body or
         * parse error gives an empty list.
         */
        private static List<CommvaultRestoreNic> parseNicsFromRawJson(OvirtVmWriteDtos.CreateVmRequest request) {
            if (request == null || !StringUtils.hasText(request.getRawJson())) {
                return Collections.emptyList();
            }
            try {
                JsonNode root = objectMapper.readTree(request.getRawJson());
                List<CommvaultRestoreNic> nics = new ArrayList<>();
                collectRestoreNics(root, nics);
                return nics;
            } catch (Exception e) {
                log.warn("Could not parse Commvault advanced restore NICs from VM create payload: {}", e.getMessage());
                return Collections.emptyList();
            }
        }

        /**
         * Reads restore NICs from OVF XML. Every element named Item, with or without a namespace
         * prefix, whose ResourceType text is exactly "10" and that has a Connection or
         * OtherResourceType value becomes one NIC. Parse errors are logged and give an empty list.
         */
        private static List<CommvaultRestoreNic> parseOvfRestoreNics(String ovfXml) {
            if (!StringUtils.hasText(ovfXml)) {
                return Collections.emptyList();
            }
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Secure processing is on and any document with a DOCTYPE is rejected, so the
                // parser loads no DTD and expands no entities.
                factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(ovfXml)));
                // "*" returns every element in document order, so NICs keep the order they have in
                // the OVF.
                NodeList items = doc.getElementsByTagName("*");
                List<CommvaultRestoreNic> nics = new ArrayList<>();
                for (int i = 0; i < items.getLength(); i++) {
                    Node node = items.item(i);
                    if (!(node instanceof Element) || !"Item".equals(localName(node))) {
                        continue;
                    }
                    Element item = (Element) node;
                    String resourceType = childText(item, "ResourceType");
                    if (!"10".equals(resourceType)) {
                        continue;
                    }
                    // Connection is the destination; OtherResourceType is used only when
                    // Connection is blank.
                    String destination = firstNonBlank(
                            childText(item, "Connection"),
                            childText(item, "OtherResourceType"));
                    if (!StringUtils.hasText(destination)) {
                        continue;
                    }
                    // Name, ElementName and Alias are tried in turn, then a positional name: the
                    // third accepted NIC without any of them becomes "nic3".
                    String name = firstNonBlank(
                            childText(item, "Name"),
                            childText(item, "ElementName"),
                            childText(item, "Alias"),
                            "nic" + (nics.size() + 1));
                    nics.add(new CommvaultRestoreNic(name, destination));
                }
                return nics;
            } catch (Exception e) {
                log.warn("Could not parse restore NICs from OVF VM create payload: {}", e.getMessage());
                return Collections.emptyList();
            }
        }

        /**
         * Returns the trimmed text of the first direct child element with the given local name. A
         * blank first match gives null without looking at later siblings, and deeper descendants
         * are never searched.
         */
        private static String childText(Element parent, String localName) {
            NodeList children = parent.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element && localName.equals(localName(child))) {
                    String text = child.getTextContent();
                    return StringUtils.hasText(text) ? text.trim() : null;
                }
            }
            return null;
        }

        /**
         * Uses the DOM local name, or the node name after the last prefix separator when the local
         * name is blank, so "rasd:Connection" gives "Connection".
         */
        private static String localName(Node node) {
            String localName = node.getLocalName();
            if (StringUtils.hasText(localName)) {
                return localName;
            }
            String nodeName = node.getNodeName();
            int idx = nodeName != null ? nodeName.indexOf(':') : -1;
            return idx >= 0 ? nodeName.substring(idx + 1) : nodeName;
        }

        /**
         * Same as the other helpers, and also accepts a null array.
         */
        private static String firstNonBlank(String... values) {
            if (values == null) {
                return null;
            }
            for (String value : values) {
                if (StringUtils.hasText(value)) {
                    return value.trim();
                }
            }
            return null;
        }

        /**
         * Walks the whole JSON tree. Every object with an advancedRestoreOptions array contributes
         * the NICs in each option's nics array, then every field value is visited, so such arrays
         * are found at any depth.
         */
        private static void collectRestoreNics(JsonNode node, List<CommvaultRestoreNic> nics) {
            if (node == null || node.isNull()) {
                return;
            }
            if (node.isObject()) {
                JsonNode advancedRestoreOptions = node.get("advancedRestoreOptions");
                if (advancedRestoreOptions instanceof ArrayNode) {
                    for (JsonNode option : (ArrayNode) advancedRestoreOptions) {
                        JsonNode nicArray = option != null ? option.get("nics") : null;
                        if (!(nicArray instanceof ArrayNode)) {
                            continue;
                        }
                        for (JsonNode nicNode : (ArrayNode) nicArray) {
                            CommvaultRestoreNic nic = CommvaultRestoreNic.fromJson(nicNode);
                            if (nic != null) {
                                nics.add(nic);
                            }
                        }
                    }
                }
                Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
                while (fields.hasNext()) {
                    collectRestoreNics(fields.next().getValue(), nics);
                }
            } else if (node.isArray()) {
                for (JsonNode item : node) {
                    collectRestoreNics(item, nics);
                }
            }
        }

        /**
         * On a serialization error the payload falls back to a JSON object holding only the VM
         * name.
         */
        private static String serializeSnapshot(String vmName, Map<String, Object> snapshot) {
            try {
                return objectMapper.writeValueAsString(snapshot);
            } catch (Exception e) {
                return "{\"vmName\":\"" + vmName + "\"}";
            }
        }
    }

    /**
     * Which backup client issued the create request; only COMMVAULT changes behavior, enabling OVF
     * NIC parsing and the restore NIC attach.
     */
    private enum RestoreClientType {
        VEEAM,
        COMMVAULT;

        /**
         * Any request not flagged as a COMMVAULT request, including a null request, is treated as
         * VEEAM.
         */
        static RestoreClientType fromRequest(OvirtVmWriteDtos.CreateVmRequest request) {
            return request != null && request.isCommvaultRequest() ? COMMVAULT : VEEAM;
        }
    }
}
