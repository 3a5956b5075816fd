package org.fenlario.adapter.service.imagetransfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.config.QemuImgCommandLocator;
import org.fenlario.adapter.exception.ResourceConflictException;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.persistence.BackupSessionRepository;
import org.fenlario.adapter.persistence.ImageTransferSessionRepository;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.BackupSessionEntity;
import org.fenlario.adapter.persistence.entity.ImageTransferSessionEntity;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.backup.status.BackupStatus;
import org.fenlario.adapter.service.dataagent.HostDataAgentService;
import org.fenlario.adapter.service.imagetransfer.status.ImageTransferStatus;
import org.fenlario.adapter.service.imagetransfer.direct.DirectVolumeNbdService;
import org.fenlario.adapter.service.imagetransfer.dto.OvirtImageTransferDtos;
import org.fenlario.adapter.service.job.AsyncJobManager;
import org.fenlario.adapter.utils.extent.UuidUtils;
import org.fenlario.adapter.utils.disk.DiskFormatMapper;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.nbd.NbdSessionManager;

/**
 * oVirt image transfer lifecycle.
 *
 * Upload chunks are written directly to the prepared direct DataVolume workspace;
 * qcow2 uploads are cached locally and converted to raw during finalize.
 */
@Service
public class OvirtImageTransferService {

    private static final Logger log = LoggerFactory.getLogger(OvirtImageTransferService.class);
    /**
     * Fixed "0" text passed as the fifth argument of every TransferResponse built here, the slot
     * right after the proxy URL.
     */
    private static final String ZERO_TEXT = "0";
    /**
     * Keys kept in the entity's direct workspace metadata JSON while a qcow2 upload is cached.
     * cacheQcow2Chunk writes them, materializeRawSource, mapExtents and cleanupRawArtifact read
     * them, and clearCachedSource removes all four once the replay succeeds.
     */
    private static final String CACHED_SOURCE_PATH_KEY = "cachedSourcePath";
    private static final String CACHED_SOURCE_FORMAT_KEY = "cachedSourceFormat";
    private static final String CACHED_SOURCE_MAX_WRITTEN_KEY = "cachedSourceMaxWritten";
    private static final String CACHED_SOURCE_TOTAL_BYTES_KEY = "cachedSourceTotalBytes";
    /**
     * Smallest gap, measured between chunk completion times, between two progress log lines for
     * one upload; MetricsSnapshot.isProgressDue checks it.
     */
    private static final long STATUS_LOG_INTERVAL_MS = 60_000L;
    /** Evict stale upload-metrics entries that see no chunk (and no finalize) for this long. */
    private static final long IDLE_EVICTION_MS = 30L * 60L * 1000L;
    /**
     * Five minutes, used as both the period and the initial delay of the scheduled metrics
     * eviction.
     */
    private static final long CLEANUP_INTERVAL_MS = 5L * 60L * 1000L;

    /**
     * A single mapper shared by request threads and background finalize jobs; Jackson's
     * ObjectMapper supports concurrent reads and writes once it is configured, and it is never
     * reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final ImageTransferSessionRepository transferRepository;
    private final BackupSessionRepository backupRepository;
    private final VirtualDiskRepository virtualDiskRepository;
    private final NbdSessionManager nbdSessionManager;
    private final AsyncJobManager asyncJobManager;
    /**
     * Holds every operation on the prepared direct workspace: the preparation checks, chunk
     * writes, flush, zero, volume UUID lookup and release.
     */
    private final DirectVolumeNbdService directVolumeNbdService;
    private final QemuImgCommandLocator qemuImgCommandLocator;
    /**
     * Null when the seven-argument constructor is used; resolveProxyUrl and closeAgentTransfer
     * then return at once, so every transfer keeps the default proxy URL.
     */
    private final HostDataAgentService hostDataAgentService;
    /**
     * One monitor object per transfer id. cacheQcow2Chunk and replayCachedUpload lock on it, so
     * cache writes and the finalize replay never overlap for the same transfer. runFinalize
     * removes the entry, but only for uploads.
     */
    private final ConcurrentMap<String, Object> entityLocks = new ConcurrentHashMap<>();
    /**
     * Upload statistics per transfer id. The entry is created either at transfer creation
     * (recordWorkspaceSize) or at the first chunk, and it is dropped at finalize or by idle
     * eviction.
     */
    private final ConcurrentMap<String, TransferMetrics> transferMetrics = new ConcurrentHashMap<>();

    /**
     * Builds the service with no host data-agent, so transfers are never routed to an agent and
     * finalize has no agent session to close.
     */
    public OvirtImageTransferService(ImageTransferSessionRepository transferRepository,
                              BackupSessionRepository backupSessionRepository,
                              VirtualDiskRepository virtualDiskRepository,
                              NbdSessionManager nbdSessionManager,
                              AsyncJobManager asyncJobManager,
                              DirectVolumeNbdService directVolumeNbdService,
                              QemuImgCommandLocator qemuImgCommandLocator) {
        this(transferRepository, backupSessionRepository, virtualDiskRepository, nbdSessionManager, asyncJobManager,
                directVolumeNbdService, qemuImgCommandLocator, null);
    }

    /**
     * The constructor Spring injects through, since the class declares two constructors; it stores
     * the collaborators as given.
     */
    @Autowired
    public OvirtImageTransferService(ImageTransferSessionRepository transferRepository,
                              BackupSessionRepository backupSessionRepository,
                              VirtualDiskRepository virtualDiskRepository,
                              NbdSessionManager nbdSessionManager,
                              AsyncJobManager asyncJobManager,
                              DirectVolumeNbdService directVolumeNbdService,
                              QemuImgCommandLocator qemuImgCommandLocator,
                              HostDataAgentService hostDataAgentService) {
        this.transferRepository = transferRepository;
        this.backupRepository = backupSessionRepository;
        this.virtualDiskRepository = virtualDiskRepository;
        this.nbdSessionManager = nbdSessionManager;
        this.asyncJobManager = asyncJobManager;
        this.directVolumeNbdService = directVolumeNbdService;
        this.qemuImgCommandLocator = qemuImgCommandLocator;
        this.hostDataAgentService = hostDataAgentService;
    }

    // ---- helpers ----

    /**
     * Parse "bytes {start}-{end}/{total}" → returns start offset.
     */
    private static long parseContentRangeStart(String contentRange) {
        // Format: "bytes start-end/total" or just "start-end/total"
        String s = contentRange.trim();
        // Strips the optional unit prefix. For example, "bytes 0-1023/4096" becomes "0-1023/4096",
        // and the start is 0.
        if (s.startsWith("bytes ")) s = s.substring(6);
        // dash must be above 0 so there is at least one digit before it. "-5/10", a missing dash
        // or a non-numeric start all yield 0, so uploadChunk would write at offset 0. Callers
        // check for text first, because a null argument would fail on trim().
        int dash = s.indexOf('-');
        if (dash > 0) {
            try {
                return Long.parseLong(s.substring(0, dash).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * Returns the inclusive end of a Content-Range, or -1 when the header is blank, malformed or
     * has an empty end. For example, "bytes 0-1023/4096" gives 1023, while "bytes 0-/4096" fails
     * the slash <= dash + 1 test and gives -1.
     */
    private static long parseContentRangeEnd(String contentRange) {
        if (!StringUtils.hasText(contentRange)) {
            return -1L;
        }
        String s = contentRange.trim();
        if (s.startsWith("bytes ")) {
            s = s.substring(6);
        }
        int dash = s.indexOf('-');
        int slash = s.indexOf('/');
        if (dash < 0 || slash < 0 || slash <= dash + 1) {
            return -1L;
        }
        try {
            return Long.parseLong(s.substring(dash + 1, slash).trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Returns the complete-length part of a Content-Range, or -1 when it is absent, "*" or not
     * numeric. For example, "bytes 0-1023/4096" gives 4096. Null input is allowed, so uploadChunk
     * passes the header without checking it first.
     */
    private static long parseContentRangeTotal(String contentRange) {
        if (!StringUtils.hasText(contentRange)) {
            return -1L;
        }
        String s = contentRange.trim();
        if (s.startsWith("bytes ")) {
            s = s.substring(6);
        }
        int slash = s.indexOf('/');
        if (slash < 0 || slash >= s.length() - 1) {
            return -1L;
        }
        String total = s.substring(slash + 1).trim();
        if (!StringUtils.hasText(total) || "*".equals(total)) {
            return -1L;
        }
        try {
            return Long.parseLong(total);
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    // ---- Create Transfer ----

    public OvirtImageTransferDtos.TransferResponse createTransfer(String accountUuid,
                                                                  OvirtImageTransferDtos.CreateTransferRequest request,
                                                                  String requestHost,
                                                                  int requestPort) {
        // The transfer id is generated before validation, so parseDiskSizes can name it in its log
        // lines while createTransfer is still checking the request.
        String transferId = DiskGuidCodec.newUuid();
        // A missing or blank direction means upload; any value other than upload or download,
        // compared without regard to case, throws IllegalArgumentException.
        Direction direction = Direction.parseDirection(request.getDirection());
        DiskFormatMapper sourceFormat = DiskFormatMapper.fromValue(request.getFormat());
        String backupId = null;
        if (request.getBackup() != null && request.getBackup().getId() != null) {
            backupId = request.getBackup().getId();
        }
        String diskId = request.getDisk() != null ? request.getDisk().getId() : null;

        // A download needs both ids, the backup must exist and be READY (otherwise
        // ResourceConflictException), and the disk id must match a key of the backup's disk_sizes
        // JSON, either directly or through its volume UUID forms.
        if (direction == Direction.DOWNLOAD) {
            if (!StringUtils.hasText(backupId) || !StringUtils.hasText(diskId)) {
                throw new IllegalArgumentException(
                        "Download imagetransfer requires backup.id and disk.id");
            }
            BackupSessionEntity backup = backupRepository.findById(backupId).orElse(null);
            if (backup == null) {
                throw new ResourceNotFoundException(
                        "Backup not found for download imagetransfer: " + backupId);
            }
            requireBackupReady(backup, backupId);
            Map<String, Long> sizes = parseDiskSizes(backup, transferId);
            // May return a different key from the one requested, such as the disk's workspace
            // volume UUID in another GUID form; the transfer then stores that backup key as its
            // disk id.
            String resolvedDiskId = resolveDownloadDiskId(diskId, sizes);
            if (!StringUtils.hasText(resolvedDiskId)) {
                throw new IllegalArgumentException(
                        "disk.id is not part of backup: " + diskId);
            }
            if (!Objects.equals(diskId, resolvedDiskId)) {
                log.info("Resolved download imagetransfer disk {} to backup disk {}",
                        diskId, resolvedDiskId);
                diskId = resolvedDiskId;
            }
        }

        // Default proxy URL, built from the host and port the client used. resolveProxyUrl can
        // replace it with a host data-agent URL.
        String proxyUrl = String.format("https://%s:%d/ovirt-engine/api/images/%s",
                requestHost, requestPort, transferId);

        // Build entity
        ImageTransferSessionEntity entity = new ImageTransferSessionEntity(transferId, direction.wireValue());
        entity.setSourceFormat(sourceFormat.toWire());
        // The target format is always raw, whatever format the client declares; qcow2 sources are
        // converted during finalize.
        entity.setTargetFormat(DiskFormatMapper.RAW.toWire());
        entity.setBackupId(backupId);
        entity.setProxyUrl(proxyUrl);
        entity.setDiskId(diskId);

        // An upload that names an existing image moves no data: it is bound to that image and
        // marked finished at once, and runFinalize skips finalizeUpload for it. Any other upload
        // needs a disk with a prepared workspace, which is applied to the entity.
        if (direction == Direction.UPLOAD) {
            String existingImageId = request.getImage() != null ? request.getImage().getId() : null;
            if (StringUtils.hasText(existingImageId)) {
                entity.setImageId(normalizeImageUuid(existingImageId));
                entity.setStatus(ImageTransferStatus.FINISHED_SUCCESS);
                log.info("Created image transfer {} bound to existing image {} for disk {}",
                        transferId, entity.getImageId(), diskId);
            } else {
                // The account is stored on the entity, and finalizeDirectUpload prefers it over
                // the account passed to finalizeTransfer.
                entity.setZstackAccountUuid(accountUuid);
                VirtualDiskEntity disk = requirePreparedDisk(diskId);
                logDeclaredFormat(entity, sourceFormat, diskId);
                directVolumeNbdService.applyWorkspaceToTransfer(entity, disk);
                log.info("Created direct volume upload transfer {} for disk {} using workspace {}",
                        transferId, diskId, entity.getDirectWorkspacePath());
            }
        }

        // Repeats the workspace check, now against the entity after applyWorkspaceToTransfer, for
        // unbound uploads only. qcow2 is accepted here because its chunks are cached and converted
        // during finalize rather than written directly.
        if (direction == Direction.UPLOAD && !StringUtils.hasText(entity.getImageId())) {
            if (directVolumeNbdService == null || !directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
                throw new RuntimeException("Upload imagetransfer requires a prepared direct DataVolume workspace for disk " + diskId);
            }
            if (!isRawOrQcow2(entity.getSourceFormat())) {
                throw new RuntimeException("Direct DataVolume upload requires raw source format for disk "
                        + diskId + " or a qcow2/cow declaration that can be converted to raw during finalize, got "
                        + entity.getSourceFormat());
            }
            // Copies the transfer's workspace path and metadata onto the loaded disk entity when
            // they differ, then seeds the upload metrics with the disk's provisioned size as the
            // expected total.
            VirtualDiskEntity disk = virtualDiskRepository.findById(diskId).orElse(null);
            if (disk != null) {
                if (!Objects.equals(disk.getDirectWorkspaceMetadata(), entity.getDirectWorkspaceMetadata())) {
                    disk.setDirectWorkspaceMetadata(entity.getDirectWorkspaceMetadata());
                }
                if (!Objects.equals(disk.getDirectWorkspacePath(), entity.getDirectWorkspacePath())) {
                    disk.setDirectWorkspacePath(entity.getDirectWorkspacePath());
                }
                recordWorkspaceSize(entity, disk);
            }
        }

        // Runs before the save so that the persisted proxyUrl and the returned one match when a
        // data-agent URL is chosen. An agent failure with no fallback throws here, and nothing is
        // saved.
        proxyUrl = resolveProxyUrl(entity, direction, proxyUrl);

        transferRepository.save(entity);
        log.info("Created image transfer {} (direction={}, backupId={}, requestHost={}, requestPort={}, proxyUrl={})",
                transferId, direction.wireValue(), backupId, requestHost, requestPort, proxyUrl);

        // The image id in the response falls back to the transfer id when no existing image was
        // bound.
        return new OvirtImageTransferDtos.TransferResponse(transferId,
                ImageTransferStatus.toPhase(entity.getStatus()),
                direction.wireValue(), proxyUrl, ZERO_TEXT, resolveImageId(entity, transferId));
    }

    /**
     * Returns null when there is no requested id or the backup lists no disk sizes. An exact key
     * match wins. Otherwise the disk's workspace volume UUID is looked up and each of its GUID
     * forms is tried in order. A failed lookup is only logged, which leaves no candidates, so
     * createTransfer then rejects the disk id.
     */
    private String resolveDownloadDiskId(String requestedDiskId, Map<String, Long> backupDiskSizes) {
        if (!StringUtils.hasText(requestedDiskId) || backupDiskSizes == null || backupDiskSizes.isEmpty()) {
            return null;
        }
        if (backupDiskSizes.containsKey(requestedDiskId)) {
            return requestedDiskId;
        }

        VirtualDiskEntity disk = virtualDiskRepository.findById(requestedDiskId).orElse(null);
        String volumeUuid = null;
        if (directVolumeNbdService != null) {
            try {
                volumeUuid = directVolumeNbdService.getWorkspaceVolumeUuid(disk);
            } catch (RuntimeException ex) {
                log.warn("Failed to resolve direct volume for download disk {}: {}",
                        requestedDiskId, ex.getMessage());
            }
        }

        for (String candidate : volumeCandidates(volumeUuid)) {
            if (backupDiskSizes.containsKey(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Candidate keys in order: the trimmed value, its oVirt GUID form, then its ZStack form,
     * without duplicates. When fromGuid rejects the value, a 32-hex-digit string is still
     * tried as the oVirt GUID of its lowercase form.
     */
    private List<String> volumeCandidates(String volumeUuid) {
        if (!StringUtils.hasText(volumeUuid)) {
            return Collections.emptyList();
        }
        String trimmed = volumeUuid.trim();
        List<String> candidates = new ArrayList<>();
        candidates.add(trimmed);
        try {
            String zstackUuid = DiskGuidCodec.fromGuid(trimmed);
            String ovirtGuid = DiskGuidCodec.toGuid(zstackUuid);
            if (!candidates.contains(ovirtGuid)) {
                candidates.add(ovirtGuid);
            }
            if (!candidates.contains(zstackUuid)) {
                candidates.add(zstackUuid);
            }
        } catch (IllegalArgumentException ignored) {
            if (trimmed.matches("(?i)[0-9a-f]{32}")) {
                String ovirtGuid = DiskGuidCodec.toGuid(trimmed.toLowerCase(Locale.ROOT));
                if (!candidates.contains(ovirtGuid)) {
                    candidates.add(ovirtGuid);
                }
            }
        }
        return candidates;
    }

    /**
     * Chooses between the default URL and a host data-agent URL. With no agent or a disabled
     * agent, or when buildAgentDescriptor returns null, the default URL is kept. On success the
     * entity's proxyUrl is overwritten. On failure the exception is rethrown unless the agent
     * service allows falling back.
     */
    private String resolveProxyUrl(ImageTransferSessionEntity entity, Direction direction, String mnProxyUrl) {
        if (hostDataAgentService == null || !hostDataAgentService.isEnabled()) {
            return mnProxyUrl;
        }
        try {
            HostDataAgentService.AgentDescriptor descriptor = buildAgentDescriptor(entity, direction);
            if (descriptor == null) {
                return mnProxyUrl;
            }
            String agentProxyUrl = hostDataAgentService.createProxyUrl(descriptor);
            entity.setProxyUrl(agentProxyUrl);
            log.info("Image transfer {} data path routed to host data-agent: {}",
                    entity.getId(), agentProxyUrl);
            return agentProxyUrl;
        } catch (RuntimeException ex) {
            if (hostDataAgentService.isFallbackToMn()) {
                log.warn("Host data-agent proxy_url generation failed for transfer {}; falling back to MN path: {}",
                        entity.getId(), ex.getMessage());
                return mnProxyUrl;
            }
            throw ex;
        }
    }

    /**
     * A download descriptor needs an NBD URI, the disk size and the extents; missing pieces throw
     * and so go through resolveProxyUrl's fallback rule. A raw upload with a prepared workspace
     * passes the workspace path as the NBD URI and the disk size as reported by diskSizeOrZero.
     * qcow2 uploads and every other case return null and keep the default URL.
     */
    private HostDataAgentService.AgentDescriptor buildAgentDescriptor(ImageTransferSessionEntity entity,
                                                                      Direction direction) {
        HostDataAgentService.AgentDescriptor descriptor = new HostDataAgentService.AgentDescriptor();
        descriptor.setTransferId(entity.getId());
        descriptor.setDirection(direction.wireValue());
        descriptor.setSourceFormat(entity.getSourceFormat());
        if (direction == Direction.DOWNLOAD) {
            String nbdUri = resolveNbdUri(entity);
            if (!StringUtils.hasText(nbdUri)) {
                throw new RuntimeException("Cannot route download transfer " + entity.getId()
                        + " to host data-agent because no NBD URI is available");
            }
            descriptor.setNbdUri(nbdUri);
            long diskBytes = resolveDiskSize(entity);
            descriptor.setDiskBytes(diskBytes);
            List<Map<String, Object>> extents = buildExtents(entity, diskBytes);
            descriptor.setExtents(extents);
            log.info("Prepared host data-agent descriptor for transfer {}: disk={}, backup={}, size={}, extents={}",
                    entity.getId(), entity.getDiskId(), entity.getBackupId(), diskBytes,
                    extents != null ? extents.size() : 0);
            return descriptor;
        }
        if (direction == Direction.UPLOAD && directVolumeNbdService != null
                && directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
            if (!"raw".equalsIgnoreCase(entity.getSourceFormat())) {
                log.info("Keeping upload transfer {} on MN imageio path because host data-agent raw-only path does not yet support source format {}",
                        entity.getId(), entity.getSourceFormat());
                return null;
            }
            descriptor.setNbdUri(entity.getDirectWorkspacePath());
            descriptor.setDiskBytes(diskSizeOrZero(entity.getDiskId()));
            return descriptor;
        }
        return null;
    }

    /**
     * Returns the NBD URI from the backup's disk_nbd_uris JSON object, keyed by the transfer's
     * disk id. Missing ids, a missing backup, missing URIs or bad JSON give null, but a backup
     * that is not READY throws ResourceConflictException.
     */
    private String resolveNbdUri(ImageTransferSessionEntity entity) {
        if (entity == null || entity.getBackupId() == null || entity.getDiskId() == null) {
            return null;
        }
        BackupSessionEntity backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        if (backup == null || !StringUtils.hasText(backup.getDiskNbdUris())) {
            return null;
        }
        requireBackupReady(backup, backup.getId());
        try {
            Map<String, String> nbdMap = objectMapper.readValue(backup.getDiskNbdUris(),
                    new TypeReference<Map<String, String>>() {});
            return nbdMap.get(entity.getDiskId());
        } catch (Exception ex) {
            log.warn("Failed to parse disk_nbd_uris for transfer {}: {}", entity.getId(), ex.getMessage());
            return null;
        }
    }

    /**
     * Looks up the disk size for a download, like resolveDownloadSize but without its own
     * disk_sizes check. Unparseable JSON comes back from parseDiskSizes as an empty map, so it
     * ends up as the same "No virtual size" ResourceNotFoundException as a missing entry.
     */
    private long resolveDiskSize(ImageTransferSessionEntity entity) {
        if (entity == null || entity.getBackupId() == null || entity.getDiskId() == null) {
            throw new ResourceNotFoundException(
                    "Transfer has no backup or disk id, cannot resolve image size: "
                            + (entity != null ? entity.getId() : "unknown"));
        }
        BackupSessionEntity backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        if (backup == null) {
            throw new ResourceNotFoundException(
                    "Backup session not found for transfer: " + entity.getId());
        }
        requireBackupReady(backup, backup.getId());
        Map<String, Long> sizes = parseDiskSizes(backup, entity.getId());
        Long n = sizes.get(entity.getDiskId());
        if (n == null || n < 0L) {
            throw new ResourceNotFoundException(
                    "No virtual size for disk " + entity.getDiskId() + " in transfer " + entity.getId());
        }
        return n;
    }

    /**
     * Extents handed to the data-agent. A full backup uses dirtyExtents with no bitmap, and this
     * test comes before the CBT checks. An incremental backup without a CBT task, without stored
     * bitmaps, or without a bitmap name for this disk uses fullExtents. Only an incremental backup
     * with a named bitmap gets dirtyExtents scoped to that bitmap and checkpoint. A size of zero
     * or less, or missing ids, gives an empty list.
     */
    private List<Map<String, Object>> buildExtents(ImageTransferSessionEntity entity, long diskBytes) {
        if (diskBytes <= 0L || entity == null
                || !StringUtils.hasText(entity.getBackupId())
                || !StringUtils.hasText(entity.getDiskId())) {
            return Collections.emptyList();
        }
        BackupSessionEntity backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        if (backup != null && isFullBackup(backup)) {
            return UuidUtils.dirtyExtents(diskBytes, null, null);
        }
        if (backup == null || !StringUtils.hasText(backup.getCbtTaskUuid())
                || !StringUtils.hasText(backup.getDiskBitmaps())) {
            return UuidUtils.fullExtents(diskBytes, null, null);
        }
        Map<String, String> bitmaps = parseDiskBitmaps(backup, entity.getId());
        String stored = bitmaps.get(entity.getDiskId());
        if (!StringUtils.hasText(stored)) {
            return UuidUtils.fullExtents(diskBytes, null, null);
        }
        UuidUtils.BitmapPayload payload = UuidUtils.parseBitmapPayload(stored);
        if (!StringUtils.hasText(payload.bitmapName)) {
            return UuidUtils.fullExtents(diskBytes, null, null);
        }
        return UuidUtils.dirtyExtents(diskBytes, payload.bitmapName, payload.fromCheckpoint);
    }

    /**
     * Prefers the provisioned size and falls back to the initial size. For example, provisioned
     * "0" and initial "1073741824" give 1073741824. A missing disk or two unusable sizes give 0.
     */
    private long diskSizeOrZero(String diskId) {
        if (!StringUtils.hasText(diskId)) {
            return 0L;
        }
        VirtualDiskEntity disk = virtualDiskRepository.findById(diskId).orElse(null);
        if (disk == null) {
            return 0L;
        }
        long provisioned = parseSizeOrZero(disk.getProvisionedSize());
        if (provisioned > 0L) {
            return provisioned;
        }
        return parseSizeOrZero(disk.getInitialSize());
    }

    /**
     * Parses a decimal byte count; a blank, unparsable, zero or negative value all become 0.
     */
    private long parseSizeOrZero(String raw) {
        if (!StringUtils.hasText(raw)) {
            return 0L;
        }
        try {
            long value = Long.parseLong(raw.trim());
            return value > 0L ? value : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Converts an oVirt GUID to the internal UUID form with DiskGuidCodec.fromGuid. Null or blank
     * input comes back as trimmed or null.
     */
    private String normalizeImageUuid(String rawImageUuid) {
        String trimmed = rawImageUuid != null ? rawImageUuid.trim() : null;
        if (!StringUtils.hasText(trimmed)) {
            return trimmed;
        }
        try {
            return DiskGuidCodec.fromGuid(trimmed);
        } catch (IllegalArgumentException ignored) {
            // Preserve non-oVirt IDs as-is.
            return trimmed;
        }
    }

    /**
     * Upload precondition. A blank disk id gives IllegalArgumentException, an unknown disk gives
     * ResourceNotFoundException, and a disk with no prepared workspace, or no workspace service,
     * gives RuntimeException.
     */
    private VirtualDiskEntity requirePreparedDisk(String diskId) {
        if (!StringUtils.hasText(diskId)) {
            throw new IllegalArgumentException("Upload imagetransfer requires disk.id");
        }
        VirtualDiskEntity disk = virtualDiskRepository.findById(diskId).orElse(null);
        if (disk == null) {
            throw new ResourceNotFoundException(
                    "Disk not found for upload imagetransfer: " + diskId);
        }
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedWorkspace(disk)) {
            return disk;
        }
        throw new RuntimeException("Disk " + diskId + " has no prepared direct DataVolume workspace; create the disk before starting upload");
    }

    private String resolveImageId(ImageTransferSessionEntity entity, String transferId) {
        return (entity != null && StringUtils.hasText(entity.getImageId()))
                ? entity.getImageId()
                : transferId;
    }

    /**
     * Only logs; a qcow2 declaration sends later chunks to the cache path through isQcow2Upload.
     */
    private void logDeclaredFormat(ImageTransferSessionEntity entity, DiskFormatMapper declaredFormat, String diskId) {
        if (entity == null || declaredFormat == null) {
            return;
        }
        if (declaredFormat == DiskFormatMapper.QCOW2) {
            log.info("Direct DataVolume upload for disk {} declared format qcow2/cow, so the proxy will cache the image and convert it to raw during finalize", diskId);
        }
    }

    /**
     * Compares the stored source format with the raw and qcow2 wire names, ignoring case.
     */
    private boolean isRawOrQcow2(String sourceFormat) {
        return DiskFormatMapper.RAW.toWire().equalsIgnoreCase(sourceFormat)
                || DiskFormatMapper.QCOW2.toWire().equalsIgnoreCase(sourceFormat);
    }

    // ---- Get Transfer ----

    public OvirtImageTransferDtos.TransferResponse getTransfer(String transferId) {
        // Read-only. The phase is derived from the stored status, and the proxy URL is the one
        // persisted at creation, which may be a data-agent URL.
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Transfer not found: " + transferId);
        }
        String phase = ImageTransferStatus.toPhase(entity.getStatus());
        return new OvirtImageTransferDtos.TransferResponse(
                transferId, phase, entity.getDirection(),
                entity.getProxyUrl(), ZERO_TEXT, resolveImageId(entity, transferId));
    }

    // ---- Finalize ----

    /**
     * Marks the transfer as finalizing, submits an async job, and returns
     * immediately. The finalize work runs in the background and moves the
     * transfer to {@code finished_success} or {@code finished_failure}.
     */
    public OvirtImageTransferDtos.FinalizeResponse finalizeTransfer(String accountUuid, String transferId) {
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Transfer not found: " + transferId);
        }

        // Transition to finalizing status synchronously so the next getTransfer call
        // reflects the intermediate state even if the HTTP client polls immediately.
        entity.setStatus(ImageTransferStatus.FINALIZING_SUCCESS);
        transferRepository.save(entity);
        log.info("Transfer {} entering async finalize (direction={})", transferId, entity.getDirection());

        // The job calls runFinalize with the same account and transfer id. The "complete" response
        // is returned before that work ends, so clients learn the result by polling getTransfer
        // until the status turns to finished_success or finished_failure.
        asyncJobManager.submit("Finalizing transfer " + transferId, new Runnable() {
            @Override
            public void run() {
                runFinalize(accountUuid, transferId);
            }
        });

        return new OvirtImageTransferDtos.FinalizeResponse("complete");
    }

    /**
     * Reloads the entity, because the job runs after finalizeTransfer has returned.
     */
    private void runFinalize(String accountUuid, String transferId) {
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            log.error("Async finalize: transfer {} not found in DB", transferId);
            return;
        }

        long finalizeStartedAtMs = System.currentTimeMillis();
        try {
            // For uploads the agent session is closed before the local finalize, and the finally
            // block calls closeAgentTransfer again; a repeated close can only log a warning.
            if (Direction.isUploadDirection(entity.getDirection())) {
                closeAgentTransfer(entity);
                // A transfer bound to an existing image moved no data and has no workspace.
                if (!StringUtils.hasText(entity.getImageId())) {
                    finalizeUpload(accountUuid, entity);
                }
            }
            // Downloads reach this line with no work and are marked successful; only an exception
            // from the upload steps leads to finished_failure.
            entity.setStatus(ImageTransferStatus.FINISHED_SUCCESS);
            transferRepository.save(entity);
            log.info("Async finalize completed: transfer {} → finished_success (direction={})",
                    transferId, entity.getDirection());
        } catch (Exception e) {
            entity.setStatus(ImageTransferStatus.FINISHED_FAILURE);
            transferRepository.save(entity);
            log.error("Async finalize failed: transfer {} → finished_failure: {}", transferId, e.getMessage(), e);
        } finally {
            closeAgentTransfer(entity);
            if (Direction.isUploadDirection(entity.getDirection())) {
                logFinalMetrics(entity, entity.getStatus(), System.currentTimeMillis() - finalizeStartedAtMs);
                transferMetrics.remove(transferId);
                entityLocks.remove(transferId);
            }
            boolean uploadDirection = Direction.isUploadDirection(entity.getDirection());
            boolean failed = ImageTransferStatus.FINISHED_FAILURE.getValue().equals(entity.getStatus());
            if (uploadDirection || failed) {
                nbdSessionManager.close(transferId);
            } else {
                log.info("Keeping NbdSession open after download finalize for transfer {} (idle eviction will close)",
                        transferId);
            }
        }
    }

    /**
     * Closes the data-agent side of a transfer using the stored proxy URL. Errors are logged and
     * swallowed, so a close failure never changes the transfer's final status.
     */
    private void closeAgentTransfer(ImageTransferSessionEntity entity) {
        if (hostDataAgentService == null || entity == null || !hostDataAgentService.isEnabled()) {
            return;
        }
        try {
            hostDataAgentService.closeTransfer(entity.getProxyUrl(), entity.getId());
        } catch (RuntimeException ex) {
            log.warn("Failed to close host data-agent transfer {}: {}", entity.getId(), ex.getMessage());
        }
    }

    /**
     * Rejects uploads without a prepared direct workspace by throwing IOException, which
     * runFinalize turns into finished_failure.
     */
    private void finalizeUpload(String accountUuid, ImageTransferSessionEntity entity) throws IOException {
        if (directVolumeNbdService == null || !directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
            throw new IOException("Upload transfer " + entity.getId()
                    + " is not a direct DataVolume transfer; image-storage upload is disabled");
        }
        finalizeDirectUpload(accountUuid, entity);
    }

    /**
     * Order matters here. A cached qcow2 upload is replayed through uploadStream into the
     * workspace before releaseWorkspace runs, the disk row is then updated from the entity's
     * workspace fields as they stand after release, and the entity is saved last so the cleared
     * cache keys persist. Raw uploads skip the replay step.
     */
    private void finalizeDirectUpload(String accountUuid, ImageTransferSessionEntity entity) throws IOException {
        String zstackAccountUuid = StringUtils.hasText(entity.getZstackAccountUuid())
                ? entity.getZstackAccountUuid() : accountUuid;
        replayCachedUpload(entity);
        directVolumeNbdService.releaseWorkspace(zstackAccountUuid, entity);
        syncDiskWorkspace(entity);
        transferRepository.save(entity);
        log.info("Direct volume upload for transfer {} finalized with volume {} on primary storage",
                entity.getId(), directVolumeNbdService.getVolumeUuid(entity));
    }

    /**
     * Copies storage mode, type, workspace path and metadata from the transfer onto the disk row
     * and saves it; a blank disk id or a missing disk is skipped without error.
     */
    private void syncDiskWorkspace(ImageTransferSessionEntity entity) {
        if (entity == null || !StringUtils.hasText(entity.getDiskId())) {
            return;
        }
        VirtualDiskEntity disk = virtualDiskRepository.findById(entity.getDiskId()).orElse(null);
        if (disk == null) {
            return;
        }
        disk.setDirectStorageMode(entity.getDirectStorageMode());
        disk.setDirectStorageType(entity.getDirectStorageType());
        disk.setDirectWorkspacePath(entity.getDirectWorkspacePath());
        disk.setDirectWorkspaceMetadata(entity.getDirectWorkspaceMetadata());
        virtualDiskRepository.save(disk);
    }

    // ---- Upload chunk (PUT /images/{id}) ----

    public void uploadChunk(String transferId, InputStream inputStream,
                            String contentRange, long contentLength) throws IOException {
        // The offset comes from the Content-Range start, or 0 without the header, and the total
        // from the Content-Range total, or -1. A declared qcow2 transfer writes into the local
        // cache, anything else writes straight into the workspace. Metrics are recorded only after
        // a successful write, because a write that throws never reaches that step.
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Transfer not found: " + transferId);
        }

        long offset = StringUtils.hasText(contentRange) ? parseContentRangeStart(contentRange) : 0L;
        long totalBytes = parseContentRangeTotal(contentRange);
        long startedAtMs = System.currentTimeMillis();
        long startedAtNanos = System.nanoTime();
        long bytesWritten;
        if (isQcow2Upload(entity)) {
            bytesWritten = cacheQcow2Chunk(entity, inputStream, offset, totalBytes, contentLength);
        } else {
            bytesWritten = writeDirectVolume(entity, inputStream, offset);
        }
        recordChunkMetrics(entity, offset, bytesWritten, totalBytes, startedAtMs, System.nanoTime() - startedAtNanos);
    }

    // ---- Flush / zero hooks ----

    public void patchTransfer(String transferId, String requestBody, String contentRange, String rangeHeader) throws IOException {
        // No operation in the request means nothing to do. Declared qcow2 uploads ignore every
        // PATCH because the data sits in the local cache until finalize. With a prepared
        // workspace, flush or fsync call flushSession, and zero, trim or discard call zeroRange,
        // which needs an offset and a length above 0. Anything else is only traced.
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException("Transfer not found: " + transferId);
        }

        PatchRequest patch = parsePatchRequest(requestBody, contentRange, rangeHeader);
        if (patch == null || !StringUtils.hasText(patch.operation)) {
            return;
        }

        String normalizedOp = patch.operation.trim().toLowerCase(Locale.ROOT);
        if (isQcow2Upload(entity)) {
            log.trace("Ignoring PATCH {} for cached qcow2 upload transfer {}", normalizedOp, transferId);
            return;
        }
        if (directVolumeNbdService != null && directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
            if ("flush".equals(normalizedOp) || "fsync".equals(normalizedOp)) {
                directVolumeNbdService.flushSession(entity);
                log.trace("Flushed direct volume workspace for transfer {}", transferId);
                return;
            }
            if ("zero".equals(normalizedOp) || "trim".equals(normalizedOp) || "discard".equals(normalizedOp)) {
                if (patch.offset == null || patch.length == null || patch.length <= 0L) {
                    log.warn("Ignoring PATCH {} for transfer {} because zero-range offset/length is missing: body={}, Content-Range={}, Range={}",
                            normalizedOp, transferId, requestBody, contentRange, rangeHeader);
                } else {
                    directVolumeNbdService.zeroRange(entity, patch.offset, patch.length);
                    log.trace("Zeroed direct volume workspace for transfer {} at offset {} length {}",
                            transferId, patch.offset, patch.length);
                }
                return;
            }
        }
        log.trace("Ignoring PATCH {} for transfer {} (direct volume inactive or operation unsupported)",
                normalizedOp, transferId);
    }

    /**
     * Builds one PATCH request from three sources, in priority order: the JSON body, the
     * Content-Range header, then the Range header. A body that fails to parse is logged and
     * treated as empty, so the headers can still supply a range.
     */
    private PatchRequest parsePatchRequest(String requestBody, String contentRange, String rangeHeader) {
        Map<String, Object> body = Collections.emptyMap();
        if (StringUtils.hasText(requestBody)) {
            try {
                body = objectMapper.readValue(requestBody, Map.class);
            } catch (IOException ex) {
                log.warn("Ignoring unparseable PATCH request body: {}", ex.getMessage());
            }
        }

        // Field aliases are tried left to right; for example, "op" wins over "operation", and
        // "size" over "length" and "count".
        String op = firstNonBlank(body.get("op"), body.get("operation"), body.get("action"));
        Long offset = firstLong(body.get("offset"), body.get("start"));
        Long length = firstLong(body.get("size"), body.get("length"), body.get("count"));
        Long endInclusive = firstLong(body.get("end"), body.get("endInclusive"));

        // A nested "range" object fills only the values the top level left null.
        Object rawRange = body.get("range");
        if (rawRange instanceof Map) {
            Map<String, Object> range = (Map<String, Object>) rawRange;
            if (offset == null) {
                offset = firstLong(range.get("offset"), range.get("start"));
            }
            if (length == null) {
                length = firstLong(range.get("size"), range.get("length"), range.get("count"));
            }
            if (endInclusive == null) {
                endInclusive = firstLong(range.get("end"), range.get("endInclusive"));
            }
        }

        // An inclusive end turns into a length; for example, offset 100 and end 199 give length
        // 100. An end below the offset is ignored.
        if (offset != null && length == null && endInclusive != null && endInclusive >= offset) {
            length = endInclusive - offset + 1L;
        }

        // Used only if offset or length is still missing, and then replaces both. For example,
        // "bytes 0-511/4096" gives offset 0 and length 512. A malformed header gives end -1 and is
        // skipped.
        if ((offset == null || length == null) && StringUtils.hasText(contentRange)) {
            long parsedOffset = parseContentRangeStart(contentRange);
            long parsedEnd = parseContentRangeEnd(contentRange);
            if (parsedOffset >= 0L && parsedEnd >= parsedOffset) {
                offset = parsedOffset;
                length = parsedEnd - parsedOffset + 1L;
            }
        }

        // The Range header, such as "bytes=0-511", is the last source of a range and likewise
        // replaces both values.
        if ((offset == null || length == null) && StringUtils.hasText(rangeHeader)) {
            ByteRange range = parseByteRangeHeader(rangeHeader);
            if (range != null) {
                offset = range.offset;
                length = range.length;
            }
        }

        // With no explicit operation, a complete range means zero and a non-blank body without a
        // range means flush; an empty body with no range leaves the operation null, and
        // patchTransfer ignores it.
        if (!StringUtils.hasText(op)) {
            if (offset != null && length != null) {
                op = "zero";
            } else if (StringUtils.hasText(requestBody)) {
                op = "flush";
            }
        }

        return new PatchRequest(op, offset, length);
    }

    /**
     * Accepts only one closed range. For example, "bytes=100-199" gives offset 100 and length 100.
     * Lists with commas, suffix forms such as "bytes=-500", open ends such as "bytes=100-", and a
     * reversed range all return null.
     */
    private ByteRange parseByteRangeHeader(String rangeHeader) {
        if (!StringUtils.hasText(rangeHeader)) {
            return null;
        }
        String spec = rangeHeader.trim();
        if (!spec.startsWith("bytes=")) {
            return null;
        }
        String value = spec.substring("bytes=".length()).trim();
        if (value.isEmpty() || value.contains(",")) {
            return null;
        }
        int dash = value.indexOf('-');
        if (dash <= 0 || dash >= value.length() - 1) {
            return null;
        }
        try {
            long start = Long.parseLong(value.substring(0, dash).trim());
            long end = Long.parseLong(value.substring(dash + 1).trim());
            if (end < start) {
                return null;
            }
            return new ByteRange(start, end - start + 1L);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Turns each non-null candidate into text with String.valueOf and returns the first non-blank
     * one, trimmed; a JSON number therefore becomes its string form.
     */
    private String firstNonBlank(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            String value = String.valueOf(candidate);
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Numbers are narrowed with longValue, so 1.9 becomes 1. Strings are parsed after trimming,
     * and an unparsable value is skipped rather than ending the search.
     */
    private Long firstLong(Object... candidates) {
        if (candidates == null) {
            return null;
        }
        for (Object candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (candidate instanceof Number) {
                return ((Number) candidate).longValue();
            }
            try {
                return Long.parseLong(String.valueOf(candidate).trim());
            } catch (NumberFormatException ignored) {
                // Keep trying later candidates.
            }
        }
        return null;
    }

    /**
     * Holds the PATCH operation with its optional offset and length; a null field means no source
     * supplied it.
     */
    private static final class PatchRequest {
        private final String operation;
        private final Long offset;
        private final Long length;

        private PatchRequest(String op, Long offset, Long length) {
            this.operation = op;
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * A single closed byte range as a start offset and a length, where length counts both end
     * bytes.
     */
    private static final class ByteRange {
        private final long offset;
        private final long length;

        private ByteRange(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }
    }

    /**
     * Writes the chunk at the given offset through uploadStream and returns the byte count that
     * call reports; without a prepared workspace it throws IOException before reading the stream.
     */
    private long writeDirectVolume(ImageTransferSessionEntity entity, InputStream inputStream, long offset) throws IOException {
        if (directVolumeNbdService == null || !directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
            throw new IOException("Upload transfer " + entity.getId()
                    + " is not bound to a prepared direct DataVolume workspace");
        }
        long bytesWritten = directVolumeNbdService.uploadStream(entity, inputStream, offset);
        log.trace("Wrote {} bytes at offset {} to direct volume workspace {} (transfer {})",
                bytesWritten, offset, entity.getDirectWorkspacePath(), entity.getId());
        return bytesWritten;
    }

    /**
     * Decided by the declared source format only. probeFormat later checks the cached bytes, which
     * may turn out to be raw.
     */
    private boolean isQcow2Upload(ImageTransferSessionEntity entity) {
        return entity != null && DiskFormatMapper.QCOW2.toWire().equalsIgnoreCase(entity.getSourceFormat());
    }

    private long cacheQcow2Chunk(ImageTransferSessionEntity entity, InputStream inputStream,
                                 long offset, long totalBytes, long contentLength) throws IOException {
        if (directVolumeNbdService == null || !directVolumeNbdService.hasPreparedDirectWorkspace(entity)) {
            throw new IOException("Upload transfer " + entity.getId()
                    + " is not bound to a prepared direct DataVolume workspace");
        }
        // One monitor per transfer id, taken from computeIfAbsent. Concurrent chunks of one
        // transfer serialize their read-modify-write of the metadata JSON and the choice of cache
        // file. Otherwise two first chunks could each create their own temp file. The entity is
        // read again under the lock, since the caller's copy predates chunks saved meanwhile.
        Object lock = entityLocks.computeIfAbsent(entity.getId(), ignored -> new Object());
        synchronized (lock) {
            entity = transferRepository.findById(entity.getId()).orElse(entity);
            Map<String, Object> metadata = readWorkspaceMetadata(entity);
            Path cachedSourcePath = resolveCacheFile(entity, metadata);
            long bytesWritten = appendToCache(cachedSourcePath, inputStream, offset);
            // With no Content-Range total, a chunk starting at offset 0 uses Content-Length as the
            // total. For example, one PUT of 5 MiB with no range header records a total of 5 MiB.
            if (totalBytes < 0L && contentLength >= 0L && offset == 0L) {
                totalBytes = contentLength;
            }
            metadata.put(CACHED_SOURCE_PATH_KEY, cachedSourcePath.toString());
            metadata.put(CACHED_SOURCE_FORMAT_KEY, entity.getSourceFormat());
            // Tracks the furthest byte written. A chunk at offset 1048576 that writes 524288 bytes
            // raises the value to at least 1572864. A missing key reads as -1 through toLong, so
            // the first chunk always sets it.
            metadata.put(CACHED_SOURCE_MAX_WRITTEN_KEY, Math.max(toLong(metadata.get(CACHED_SOURCE_MAX_WRITTEN_KEY)), offset + bytesWritten));
            // Each chunk that knows a total overwrites the stored one; a chunk without a total
            // leaves the earlier value in place.
            if (totalBytes >= 0L) {
                metadata.put(CACHED_SOURCE_TOTAL_BYTES_KEY, totalBytes);
            }
            entity.setDirectWorkspaceMetadata(writeWorkspaceMetadata(metadata));
            // The metadata is saved while the lock is still held, so the next chunk's fresh read
            // sees this chunk's path and sizes.
            transferRepository.save(entity);
            log.trace("Cached {} bytes at offset {} for qcow2 upload transfer {} into {}",
                    bytesWritten, offset, entity.getId(), cachedSourcePath);
            return bytesWritten;
        }
    }

    /**
     * Raw uploads return at once. The per-transfer monitor keeps cache writes from overlapping the
     * replay. The cached source and its keys are cleared only after every data extent has been
     * written, so after a failure they remain in place. The finally block removes a converted raw
     * file whether or not the replay succeeded.
     */
    private void replayCachedUpload(ImageTransferSessionEntity entity) throws IOException {
        if (!isQcow2Upload(entity)) {
            return;
        }
        Object lock = entityLocks.computeIfAbsent(entity.getId(), ignored -> new Object());
        synchronized (lock) {
            Path rawPath = null;
            try {
                rawPath = materializeRawSource(entity);
                long bytesWritten = writeExtentsToVolume(entity, rawPath);
                log.info("Replayed cached upload for transfer {} as sparse raw and wrote {} data bytes to {}",
                        entity.getId(), bytesWritten, entity.getDirectWorkspacePath());
                clearCachedSource(entity);
            } finally {
                cleanupRawArtifact(entity, rawPath);
            }
        }
    }

    /**
     * Checks the cache file's real format with qemu-img. Raw content is used in place, padded to
     * the expected size. qcow2 content is converted into a new temporary .raw file next to the
     * cache, which is then padded. Any other format throws IOException.
     */
    Path materializeRawSource(ImageTransferSessionEntity entity) throws IOException {
        Map<String, Object> metadata = readWorkspaceMetadata(entity);
        Path cachedSourcePath = requireCachedSource(metadata, entity.getId());
        if (!Files.isRegularFile(cachedSourcePath)) {
            throw new IOException("Cached qcow2 source not found for transfer " + entity.getId() + ": " + cachedSourcePath);
        }
        String actualFormat = probeFormat(cachedSourcePath);
        if (DiskFormatMapper.RAW.toWire().equalsIgnoreCase(actualFormat)) {
            log.info("Cached upload source for transfer {} is actually raw; skipping qemu-img convert despite declared format {}",
                    entity.getId(), entity.getSourceFormat());
            ensureRawSize(cachedSourcePath, resolveTotalBytes(metadata));
            return cachedSourcePath;
        }
        if (!DiskFormatMapper.QCOW2.toWire().equalsIgnoreCase(actualFormat)) {
            throw new IOException("Unsupported cached upload source format for transfer " + entity.getId() + ": " + actualFormat);
        }
        Path rawPath = Files.createTempFile(cachedSourcePath.getParent(),
                "transfer-" + entity.getId() + "-", ".raw");
        List<String> command = Arrays.asList(qemuImgCommandLocator.getCommandPath(), "convert",
                "-f", DiskFormatMapper.QCOW2.toWire(), "-O", DiskFormatMapper.RAW.toWire(),
                cachedSourcePath.toString(), rawPath.toString());
        runCommand(command);
        ensureRawSize(rawPath, resolveTotalBytes(metadata));
        return rawPath;
    }

    /**
     * Relies on the "format" field of qemu-img info JSON and fails when it is absent or blank, or
     * when the image names a backing or data file.
     */
    private String probeFormat(Path cachedSourcePath) throws IOException {
        String output = runCommandOutput(Arrays.asList(qemuImgCommandLocator.getCommandPath(), "info",
                "--output=json", cachedSourcePath.toString()));
        Map<String, Object> info = objectMapper.readValue(output,
                new TypeReference<Map<String, Object>>() {});
        // A backing or external data file would be read from this host during conversion and
        // copied into the volume.
        Object specific = info.get("format-specific");
        Object data = specific instanceof Map ? ((Map<?, ?>) specific).get("data") : null;
        if (info.get("backing-filename") != null || (data instanceof Map && ((Map<?, ?>) data).get("data-file") != null)) {
            throw new IOException("Cached upload source " + cachedSourcePath + " names a backing or data file, which is not accepted");
        }
        // The format is returned trimmed as qemu-img reports it, such as "raw" or "qcow2", and
        // callers compare it ignoring case.
        Object format = info.get("format");
        if (format != null && StringUtils.hasText(String.valueOf(format))) {
            return String.valueOf(format).trim();
        }
        throw new IOException("qemu-img info did not report image format for " + cachedSourcePath);
    }

    /**
     * Turns the raw file into extents with qemu-img map, keeping each entry's start, length, data
     * and zero flags and dropping entries with a length of 0 or less. The expected size comes from
     * metadata, falling back to the file size. Any tail past the last mapped byte is added as a
     * zero extent with no data. For example, with a 10 MiB total and a map ending at 8 MiB, the
     * tail is (8 MiB, 2 MiB).
     */
    List<ExtentRange> mapExtents(Path rawPath, ImageTransferSessionEntity entity) throws IOException {
        long totalBytes = resolveTotalBytes(readWorkspaceMetadata(entity));
        if (totalBytes < 0) {
            totalBytes = Files.size(rawPath);
        }
        String output = runCommandOutput(Arrays.asList(qemuImgCommandLocator.getCommandPath(), "map",
                "--output=json", "-f", DiskFormatMapper.RAW.toWire(), rawPath.toString()));
        List<Map<String, Object>> mapped = objectMapper.readValue(output,
                new TypeReference<List<Map<String, Object>>>() {});
        List<ExtentRange> ranges = new ArrayList<>();
        long coveredEnd = 0L;
        for (Map<String, Object> range : mapped) {
            long offset = toLong(range.get("start"));
            long length = toLong(range.get("length"));
            if (length <= 0L) {
                continue;
            }
            coveredEnd = Math.max(coveredEnd, offset + length);
            boolean data = toBoolean(range.get("data"));
            boolean zero = toBoolean(range.get("zero"));
            ranges.add(new ExtentRange(offset, length, data, zero));
        }
        if (coveredEnd < totalBytes) {
            ranges.add(new ExtentRange(coveredEnd, totalBytes - coveredEnd, false, true));
        }
        return ranges;
    }

    /**
     * Writes only extents that carry data, each at its own offset, through uploadStream, and
     * returns the sum of the byte counts reported. Zero or hole extents are skipped, so the
     * workspace keeps whatever it held in those regions.
     */
    private long writeExtentsToVolume(ImageTransferSessionEntity entity, Path rawPath) throws IOException {
        long bytesWritten = 0L;
        for (ExtentRange range : mapExtents(rawPath, entity)) {
            if (range.length <= 0L) {
                continue;
            }
            if (!range.hasData) {
                continue;
            }
            try (InputStream rangeInput = openRangeStream(rawPath, range.offset, range.length)) {
                bytesWritten += directVolumeNbdService.uploadStream(entity, rangeInput, range.offset);
            }
        }
        return bytesWritten;
    }

    /**
     * Deletes the cache file and removes all four cached-source keys from the entity's metadata.
     * Nothing is saved here: finalizeDirectUpload saves the entity later.
     */
    private void clearCachedSource(ImageTransferSessionEntity entity) {
        Map<String, Object> metadata = readWorkspaceMetadata(entity);
        deleteArtifact(toPath(metadata.get(CACHED_SOURCE_PATH_KEY)));
        metadata.remove(CACHED_SOURCE_PATH_KEY);
        metadata.remove(CACHED_SOURCE_FORMAT_KEY);
        metadata.remove(CACHED_SOURCE_MAX_WRITTEN_KEY);
        metadata.remove(CACHED_SOURCE_TOTAL_BYTES_KEY);
        entity.setDirectWorkspaceMetadata(writeWorkspaceMetadata(metadata));
    }

    /**
     * Skips deletion when the raw path is still the cache file recorded in metadata, which happens
     * after a failed replay of a source that was already raw, so the cached upload survives. After
     * a successful replay the keys are already gone and the path is simply deleted if it exists.
     */
    private void cleanupRawArtifact(ImageTransferSessionEntity entity, Path rawPath) {
        if (rawPath == null) {
            return;
        }
        Map<String, Object> metadata = readWorkspaceMetadata(entity);
        Path cachedSourcePath = toPath(metadata.get(CACHED_SOURCE_PATH_KEY));
        if (cachedSourcePath != null && cachedSourcePath.equals(rawPath)) {
            return;
        }
        deleteArtifact(rawPath);
    }

    /**
     * Mutable upload counters for one transfer. Every method is synchronized on the instance
     * because chunks of the same transfer may arrive on different threads. A value of -1 in
     * expectedTotalBytes, firstChunkStartedAtMs, lastChunkCompletedAtMs or lastProgressLoggedBytes
     * means not yet known.
     */
    private static final class TransferMetrics {
        private final String transferId;
        private final String diskId;
        private final String sourceFormat;
        private final String workspacePath;
        private final long createdAtMs;

        private long expectedTotalBytes = -1L;
        private long totalBytesReceived;
        private long highestWrittenEnd;
        private long chunkCount;
        private long firstChunkStartedAtMs = -1L;
        private long lastChunkCompletedAtMs = -1L;
        private long activeWriteMs;
        private long maxChunkBytes;
        private long maxInterChunkGapMs;
        private long lastProgressLoggedAtMs;
        private long lastProgressLoggedBytes = -1L;

        private TransferMetrics(String transferId, String diskId, String sourceFormat, String workspace) {
            this.transferId = transferId;
            this.diskId = diskId;
            this.sourceFormat = sourceFormat;
            this.workspacePath = workspace;
            this.createdAtMs = System.currentTimeMillis();
        }

        /**
         * Keeps the largest positive total seen. For example, a disk provisioned at 10 GiB
         * followed by a Content-Range total of 8 GiB stays at 10 GiB, and totals of 0 or less are
         * ignored.
         */
        private synchronized void recordExpectedTotal(long totalBytes) {
            if (totalBytes > 0L) {
                expectedTotalBytes = Math.max(expectedTotalBytes, totalBytes);
            }
        }

        /**
         * Updates the counters for one finished chunk. Elapsed nanoseconds are floored to
         * milliseconds, and the completion time is start plus elapsed. A gap is counted only when
         * this chunk started after the previous one completed. For example, a chunk starting at
         * 1000 ms that takes 250 ms completes at 1250, and a next start at 1400 records a 150 ms
         * gap.
         */
        private synchronized void recordChunk(long offset, long bytesWritten, long totalBytes,
                                              long startedAtMs, long elapsedNanos) {
            recordExpectedTotal(totalBytes);
            long elapsedMs = Math.max(0L, elapsedNanos / 1_000_000L);
            if (firstChunkStartedAtMs < 0L) {
                firstChunkStartedAtMs = startedAtMs;
            }
            if (lastChunkCompletedAtMs > 0L && startedAtMs > lastChunkCompletedAtMs) {
                maxInterChunkGapMs = Math.max(maxInterChunkGapMs, startedAtMs - lastChunkCompletedAtMs);
            }
            chunkCount++;
            totalBytesReceived += Math.max(0L, bytesWritten);
            highestWrittenEnd = Math.max(highestWrittenEnd, offset + Math.max(0L, bytesWritten));
            maxChunkBytes = Math.max(maxChunkBytes, Math.max(0L, bytesWritten));
            activeWriteMs += elapsedMs;
            lastChunkCompletedAtMs = Math.max(startedAtMs + elapsedMs, startedAtMs);
        }

        /**
         * Copies every counter under the lock, so the log lines built from it read a consistent
         * set of values.
         */
        private synchronized MetricsSnapshot snapshot() {
            return new MetricsSnapshot(transferId, diskId, sourceFormat, workspacePath, expectedTotalBytes,
                    totalBytesReceived, highestWrittenEnd, chunkCount, firstChunkStartedAtMs,
                    lastChunkCompletedAtMs, activeWriteMs, maxChunkBytes, maxInterChunkGapMs,
                    lastProgressLoggedAtMs, lastProgressLoggedBytes);
        }

        /**
         * Records the completion time and byte count of the last progress line; isProgressDue
         * measures the next interval from these values.
         */
        private synchronized void markProgressLogged(long loggedAtMs, long loggedBytes) {
            this.lastProgressLoggedAtMs = loggedAtMs;
            this.lastProgressLoggedBytes = loggedBytes;
        }

        /**
         * Idle eviction measures from the last chunk completion, or else from the last progress
         * log, or else from creation, so a transfer created but never written to still expires.
         */
        private synchronized long lastActivityMs() {
            if (lastChunkCompletedAtMs > 0L) {
                return lastChunkCompletedAtMs;
            }
            return lastProgressLoggedAtMs > 0L ? lastProgressLoggedAtMs : createdAtMs;
        }
    }

    /**
     * Immutable copy of TransferMetrics used for log formatting outside the lock.
     */
    private static final class MetricsSnapshot {
        private final String transferId;
        private final String diskId;
        private final String sourceFormat;
        private final String workspacePath;
        private final long expectedTotalBytes;
        private final long totalBytesReceived;
        private final long highestWrittenEnd;
        private final long chunkCount;
        private final long lastChunkCompletedAtMs;
        private final long activeWriteMs;
        private final long maxChunkBytes;
        private final long maxInterChunkGapMs;
        private final long lastProgressLoggedAtMs;
        private final long lastProgressLoggedBytes;
        private final long activeSpanMs;

        private MetricsSnapshot(String transferId, String diskId, String sourceFormat, String workspace,
                                long expectedTotalBytes, long totalBytesReceived, long highestWrittenEnd,
                                long chunkCount, long firstChunkStartedAtMs, long lastChunkCompletedAtMs,
                                long activeWriteMs, long maxChunkBytes, long maxInterChunkGapMs,
                                long lastProgressLoggedAtMs, long lastProgressLoggedBytes) {
            this.transferId = transferId;
            this.diskId = diskId;
            this.sourceFormat = sourceFormat;
            this.workspacePath = workspace;
            this.expectedTotalBytes = expectedTotalBytes;
            this.totalBytesReceived = totalBytesReceived;
            this.highestWrittenEnd = highestWrittenEnd;
            this.chunkCount = chunkCount;
            this.lastChunkCompletedAtMs = lastChunkCompletedAtMs;
            this.activeWriteMs = activeWriteMs;
            this.maxChunkBytes = maxChunkBytes;
            this.maxInterChunkGapMs = maxInterChunkGapMs;
            this.lastProgressLoggedAtMs = lastProgressLoggedAtMs;
            this.lastProgressLoggedBytes = lastProgressLoggedBytes;
            // The active span runs from the first chunk's start to the last chunk's completion,
            // and is 0 before any chunk.
            this.activeSpanMs = (firstChunkStartedAtMs > 0L && lastChunkCompletedAtMs >= firstChunkStartedAtMs)
                    ? lastChunkCompletedAtMs - firstChunkStartedAtMs
                    : 0L;
        }

        /**
         * The first progress line is due as soon as one chunk has completed. After that, a line is
         * due only when the last completion is at least intervalMs after the previously logged
         * completion and more bytes have arrived. For example, with a line logged at 60000 ms, a
         * completion at 110000 ms is not due, but one at 121000 ms with more bytes is.
         */
        private boolean isProgressDue(long intervalMs) {
            if (chunkCount <= 0L || lastChunkCompletedAtMs <= 0L) {
                return false;
            }
            if (lastProgressLoggedBytes < 0L) {
                return true;
            }
            return lastChunkCompletedAtMs - lastProgressLoggedAtMs >= intervalMs
                    && totalBytesReceived > lastProgressLoggedBytes;
        }
    }

    /**
     * One qemu-img map entry: a byte offset, a length, and whether the range holds data or reads
     * as zero.
     */
    static final class ExtentRange {
        private final long offset;
        private final long length;
        private final boolean hasData;
        private final boolean isZero;

        ExtentRange(long offset, long length, boolean data, boolean zero) {
            this.offset = offset;
            this.length = length;
            this.hasData = data;
            this.isZero = zero;
        }
    }

    /**
     * Limits reads to length bytes from offset, so uploadStream sees end of stream at the extent's
     * end even though the file continues. For example, with offset 4096, length 8192 and a 64 KiB
     * buffer, the first read asks for at most 8192 bytes. Reaching the end of the file also
     * returns -1.
     */
    private static final class RangeInputStream extends InputStream {
        private final RandomAccessFile file;
        private long remaining;

        private RangeInputStream(Path path, long offset, long length) throws IOException {
            this.file = new RandomAccessFile(path.toFile(), "r");
            this.file.seek(offset);
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0L) {
                return -1;
            }
            int value = file.read();
            if (value >= 0) {
                remaining--;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            if (remaining <= 0L) {
                return -1;
            }
            int max = (int) Math.min(len, remaining);
            int read = file.read(buffer, off, max);
            if (read > 0) {
                remaining -= read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /**
     * Creates the metrics entry when the upload transfer is created, so the expected total is
     * already known from the disk's provisioned size before the first chunk. A missing or
     * unparsable size reads as -1 and is ignored.
     */
    private void recordWorkspaceSize(ImageTransferSessionEntity entity, VirtualDiskEntity disk) {
        if (entity == null || !Direction.isUploadDirection(entity.getDirection()) || !StringUtils.hasText(entity.getDirectWorkspacePath())) {
            return;
        }
        TransferMetrics metrics = transferMetrics.computeIfAbsent(entity.getId(),
                ignored -> new TransferMetrics(entity.getId(), entity.getDiskId(), entity.getSourceFormat(),
                        entity.getDirectWorkspacePath()));
        if (disk != null) {
            metrics.recordExpectedTotal(toLong(disk.getProvisionedSize()));
        }
    }

    /**
     * Spring runs this every five minutes, counted from the end of the previous run, with the
     * first run five minutes after startup.
     */
    @Scheduled(fixedDelay = CLEANUP_INTERVAL_MS, initialDelay = CLEANUP_INTERVAL_MS)
    private void runScheduledEviction() {
        evictStaleMetrics(System.currentTimeMillis());
    }

    /**
     * Drops upload-metrics entries that have seen no activity for
     * {@link #IDLE_EVICTION_MS} milliseconds. This bounds memory growth when
     * upload transfers are abandoned and no further {@code PUT} or
     * {@code FINALIZE} is received.
     *
     * <p>Only the in-memory {@link #transferMetrics} map is touched.
     */
    private void evictStaleMetrics(long nowMs) {
        if (transferMetrics.isEmpty()) {
            return;
        }
        int removed = 0;
        for (Map.Entry<String, TransferMetrics> entry : transferMetrics.entrySet()) {
            TransferMetrics metrics = entry.getValue();
            if (metrics == null) {
                continue;
            }
            long idleMs = nowMs - metrics.lastActivityMs();
            // For example, an entry last active at T is removed at T plus 30 minutes or later. The
            // two-argument remove only drops the entry if it still maps to the same metrics object
            // seen during iteration.
            if (idleMs >= IDLE_EVICTION_MS && transferMetrics.remove(entry.getKey(), metrics)) {
                removed++;
                log.info("Evicted stale upload metrics for transfer {} after idle {}",
                        entry.getKey(), formatDuration(idleMs));
            }
        }
        if (removed > 0) {
            log.info("Evicted {} stale upload metrics entries (idle threshold={})",
                    removed, formatDuration(IDLE_EVICTION_MS));
        }
    }

    /**
     * Only uploads with a non-negative byte count are tracked. If recordWorkspaceSize never
     * created an entry, or eviction removed it, a fresh one starts here and counts from this
     * chunk.
     */
    private void recordChunkMetrics(ImageTransferSessionEntity entity, long offset, long bytesWritten, long totalBytes,
                                    long startedAtMs, long elapsedNanos) {
        if (entity == null || bytesWritten < 0L || !Direction.isUploadDirection(entity.getDirection())) {
            return;
        }
        TransferMetrics metrics = transferMetrics.computeIfAbsent(entity.getId(),
                ignored -> new TransferMetrics(entity.getId(), entity.getDiskId(), entity.getSourceFormat(),
                        entity.getDirectWorkspacePath()));
        metrics.recordChunk(offset, bytesWritten, totalBytes, startedAtMs, elapsedNanos);
        logUploadProgress(metrics);
    }

    /**
     * Decides from a snapshot whether a line is due, then marks it using the chunk's completion
     * time rather than the wall clock, which keeps the interval in chunk-completion time.
     */
    private void logUploadProgress(TransferMetrics metrics) {
        if (metrics == null) {
            return;
        }
        MetricsSnapshot snapshot = metrics.snapshot();
        if (!snapshot.isProgressDue(STATUS_LOG_INTERVAL_MS)) {
            return;
        }
        metrics.markProgressLogged(snapshot.lastChunkCompletedAtMs, snapshot.totalBytesReceived);
        log.info("Transfer {} upload progress: disk={} sourceFormat={} workspace={} received={} expected={} chunks={} span={} activeWrite={} avgRate={} activeWriteRate={} maxChunk={} maxInterChunkGapMs={}",
                snapshot.transferId,
                snapshot.diskId,
                snapshot.sourceFormat,
                snapshot.workspacePath,
                formatBytes(snapshot.totalBytesReceived),
                formatBytesOrUnknown(snapshot.expectedTotalBytes),
                snapshot.chunkCount,
                formatDuration(snapshot.activeSpanMs),
                formatDuration(snapshot.activeWriteMs),
                formatRate(snapshot.totalBytesReceived, snapshot.activeSpanMs),
                formatRate(snapshot.totalBytesReceived, snapshot.activeWriteMs),
                formatBytes(snapshot.maxChunkBytes),
                snapshot.maxInterChunkGapMs);
    }

    /**
     * Logs the totals with the final status passed in from runFinalize, plus the finalize duration
     * and the highest end offset written; a transfer with no metrics entry logs nothing.
     */
    private void logFinalMetrics(ImageTransferSessionEntity entity, String phase, long finalizeDurationMs) {
        if (entity == null) {
            return;
        }
        TransferMetrics metrics = transferMetrics.get(entity.getId());
        if (metrics == null) {
            return;
        }
        MetricsSnapshot snapshot = metrics.snapshot();
        log.info("Transfer {} upload metrics [{}]: disk={} sourceFormat={} workspace={} received={} expected={} chunks={} span={} activeWrite={} avgRate={} activeWriteRate={} maxChunk={} maxInterChunkGapMs={} finalize={} highestWrittenEnd={}",
                snapshot.transferId,
                phase,
                snapshot.diskId,
                snapshot.sourceFormat,
                snapshot.workspacePath,
                formatBytes(snapshot.totalBytesReceived),
                formatBytesOrUnknown(snapshot.expectedTotalBytes),
                snapshot.chunkCount,
                formatDuration(snapshot.activeSpanMs),
                formatDuration(snapshot.activeWriteMs),
                formatRate(snapshot.totalBytesReceived, snapshot.activeSpanMs),
                formatRate(snapshot.totalBytesReceived, snapshot.activeWriteMs),
                formatBytes(snapshot.maxChunkBytes),
                snapshot.maxInterChunkGapMs,
                formatDuration(finalizeDurationMs),
                formatBytes(snapshot.highestWrittenEnd));
    }

    /**
     * Uses 1024-based units with two decimals, up to TiB. For example, 1023 gives "1023 B", 1536
     * gives "1.50 KiB", and 1572864 gives "1.50 MiB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = new String[]{"B", "KiB", "MiB", "GiB", "TiB"};
        int unitIndex = 0;
        while (value >= 1024.0 && unitIndex < units.length - 1) {
            value /= 1024.0;
            unitIndex++;
        }
        return String.format(Locale.ROOT, "%.2f %s", value, units[unitIndex]);
    }

    /**
     * An expected total of 0 or less, including the -1 default, prints as "unknown".
     */
    private static String formatBytesOrUnknown(long bytes) {
        return bytes > 0L ? formatBytes(bytes) : "unknown";
    }

    /**
     * Below one second the value is shown in milliseconds, otherwise in seconds with two decimals;
     * for example, 1500 gives "1.50 s" and any value of 0 or less gives "0 ms".
     */
    private static String formatDuration(long durationMs) {
        if (durationMs <= 0L) {
            return "0 ms";
        }
        if (durationMs < 1000L) {
            return durationMs + " ms";
        }
        return String.format(Locale.ROOT, "%.2f s", durationMs / 1000.0);
    }

    /**
     * Bytes per second is bytes times 1000 divided by the milliseconds, rounded and at least 1.
     * For example, 10 MiB over 2000 ms gives "5.00 MiB/s". A zero byte count or duration gives
     * "n/a".
     */
    private static String formatRate(long bytes, long durationMs) {
        if (bytes <= 0L || durationMs <= 0L) {
            return "n/a";
        }
        double bytesPerSecond = (bytes * 1000.0) / durationMs;
        return formatBytes(Math.max(1L, Math.round(bytesPerSecond))) + "/s";
    }

    /**
     * Returns a fresh, mutable map on each call, empty when no metadata is stored. Unparseable
     * JSON throws RuntimeException, which fails the chunk or the finalize in progress.
     */
    private Map<String, Object> readWorkspaceMetadata(ImageTransferSessionEntity entity) {
        if (entity == null || !StringUtils.hasText(entity.getDirectWorkspaceMetadata())) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(entity.getDirectWorkspaceMetadata(),
                    new TypeReference<Map<String, Object>>() {});
        } catch (IOException ex) {
            throw new RuntimeException("Failed to parse direct workspace metadata for transfer " + entity.getId(), ex);
        }
    }

    /**
     * Serializes the map to JSON, writing an empty object for null; a serialization failure
     * becomes a RuntimeException.
     */
    private String writeWorkspaceMetadata(Map<String, Object> metadata) {
        try {
            return objectMapper.writeValueAsString(metadata != null ? metadata : Collections.emptyMap());
        } catch (IOException ex) {
            throw new RuntimeException("Failed to serialize direct workspace metadata", ex);
        }
    }

    /**
     * Reuses the cache path recorded in metadata, recreating its parent directory if needed.
     * Otherwise it creates a new temporary file under the system temp directory in an
     * "ovirt-direct-upload-cache" folder. Callers hold the per-transfer lock so only one file is
     * ever created per transfer.
     */
    private Path resolveCacheFile(ImageTransferSessionEntity entity, Map<String, Object> metadata) throws IOException {
        Path existing = toPath(metadata.get(CACHED_SOURCE_PATH_KEY));
        if (existing != null) {
            Path parent = existing.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            return existing;
        }
        Path cacheDir = Paths.get(System.getProperty("java.io.tmpdir"), "ovirt-direct-upload-cache");
        Files.createDirectories(cacheDir);
        return Files.createTempFile(cacheDir, "transfer-" + entity.getId() + "-", ".qcow2");
    }

    /**
     * Throws IOException when metadata has no cache path, which means no qcow2 chunk was ever
     * cached for the transfer.
     */
    private Path requireCachedSource(Map<String, Object> metadata, String transferId) throws IOException {
        Path path = toPath(metadata.get(CACHED_SOURCE_PATH_KEY));
        if (path == null) {
            throw new IOException("Transfer " + transferId + " has no cached qcow2 upload source");
        }
        return path;
    }

    /**
     * Null, blank or whitespace-only values become null instead of an empty path.
     */
    private Path toPath(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        return StringUtils.hasText(text) ? Paths.get(text) : null;
    }

    /**
     * Uses -1 as the "unknown" value for null or unparsable input, which resolveTotalBytes and the
     * max-written update rely on. Numbers are narrowed with longValue.
     */
    private long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Writes the stream at the given offset instead of appending to the end. Opening in "rw" mode
     * creates the file if needed, and a write past the current end extends it. Zero-length reads
     * are skipped and the loop stops only at end of stream. The return value is the byte count
     * taken from the stream.
     */
    private long appendToCache(Path path, InputStream inputStream, long offset) throws IOException {
        if (path == null) {
            throw new IOException("Cache path is required for deferred qcow2 upload conversion");
        }
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        long written = 0L;
        byte[] buffer = new byte[1024 * 1024];
        try (RandomAccessFile file = new RandomAccessFile(path.toFile(), "rw")) {
            file.seek(offset);
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                file.write(buffer, 0, read);
                written += read;
            }
        }
        return written;
    }

    private void runCommand(List<String> command) throws IOException {
        runCommandOutput(command);
    }

    /**
     * Merges stderr into stdout so a single reader drains all output and the child cannot block on
     * a full error pipe. Output is read to the end before waitFor. A non-zero exit throws
     * IOException carrying the command and its output. An interrupt restores the thread's flag
     * before throwing, and the process is destroyed in every case.
     */
    private String runCommandOutput(List<String> command) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        try {
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("Command exited " + exitCode + ": " + command + "\n" + output.toString());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running command: " + command, ex);
        } finally {
            process.destroy();
        }
        return output.toString();
    }

    /**
     * Only grows the file, so the raw image covers the full expected size. For example, an 8 MiB
     * conversion with a 10 MiB total is extended to 10 MiB, leaving the tail as a hole. A size of
     * 0 or less is ignored.
     */
    private void ensureRawSize(Path rawPath, long totalBytes) throws IOException {
        if (rawPath == null || totalBytes <= 0L) {
            return;
        }
        try (RandomAccessFile file = new RandomAccessFile(rawPath.toFile(), "rw")) {
            if (file.length() < totalBytes) {
                file.setLength(totalBytes);
            }
        }
    }

    /**
     * Prefers the recorded total and falls back to the furthest byte written. For example, with no
     * total and chunks reaching 3 MiB, it returns 3 MiB. It returns -1 when neither key is
     * present.
     */
    private long resolveTotalBytes(Map<String, Object> metadata) {
        long totalBytes = toLong(metadata.get(CACHED_SOURCE_TOTAL_BYTES_KEY));
        return totalBytes > 0L ? totalBytes : toLong(metadata.get(CACHED_SOURCE_MAX_WRITTEN_KEY));
    }

    /**
     * Accepts a JSON boolean or the text "true" in any case; anything else, including null, is
     * false.
     */
    private boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    private InputStream openRangeStream(Path path, long offset, long length) throws IOException {
        return new RangeInputStream(path, offset, length);
    }

    /**
     * Deletes the file if it exists; an IOException is only logged, so cleanup never changes the
     * finalize result.
     */
    private void deleteArtifact(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ex) {
            log.warn("Failed to delete temporary upload artifact {}: {}", path, ex.getMessage());
        }
    }

    /**
     * Resolve the backup session behind a download transfer.
     */
    public BackupSessionEntity findBackupForTransfer(String transferId) {
        // Returns null when the transfer, its backup id or the backup is missing; unlike the other
        // download lookups it does not check that the backup is READY.
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null || entity.getBackupId() == null) {
            return null;
        }
        return backupRepository.findById(entity.getBackupId()).orElse(null);
    }

    /**
     * Checks in order: the transfer exists, it has a backup and a disk id, the backup exists and
     * is READY, disk_sizes is not empty, and the disk has a size of 0 or more. Bad JSON comes back
     * from parseDiskSizes as an empty map, so it also ends in "No virtual size". A
     * ResourceNotFoundException passes through unchanged, and any other exception becomes a
     * ResourceNotFoundException with a generic message.
     */
    public long resolveDownloadSize(String transferId) {
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            throw new ResourceNotFoundException(
                    "Image transfer not found: " + transferId);
        }
        if (entity.getBackupId() == null || entity.getDiskId() == null) {
            throw new ResourceNotFoundException(
                    "Transfer has no backup or disk id, cannot resolve image size: " + transferId);
        }
        BackupSessionEntity backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        if (backup == null) {
            throw new ResourceNotFoundException(
                    "Backup session not found for transfer: " + transferId);
        }
        requireBackupReady(backup, backup.getId());
        if (backup.getDiskSizes() == null || backup.getDiskSizes().isEmpty()) {
            throw new ResourceNotFoundException(
                    "disk_sizes not set for backup of transfer: " + transferId);
        }
        try {
            Map<String, Long> sizes = parseDiskSizes(backup, transferId);
            Long n = sizes.get(entity.getDiskId());
            if (n == null || n < 0) {
                throw new ResourceNotFoundException(
                        "No virtual size for disk " + entity.getDiskId() + " in transfer " + transferId);
            }
            return n;
        } catch (ResourceNotFoundException e) {
            throw e;
        } catch (Exception e) {
            log.debug("Could not read disk_sizes for transfer {}: {}", transferId, e.getMessage());
            throw new ResourceNotFoundException(
                    "Invalid or unreadable disk_sizes for transfer: " + transferId);
        }
    }

    /**
     * Reads disk_sizes as a JSON object from disk id to byte count. A missing or empty value, or a
     * parse failure (logged at debug), gives an empty map.
     */
    private Map<String, Long> parseDiskSizes(BackupSessionEntity backup, String transferId) {
        if (backup == null || backup.getDiskSizes() == null || backup.getDiskSizes().isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            Map<String, Long> map = objectMapper.readValue(backup.getDiskSizes(),
                    new TypeReference<Map<String, Long>>() {});
            return map != null ? map : new LinkedHashMap<>();
        } catch (Exception e) {
            log.debug("Could not parse disk_sizes for transfer {}: {}", transferId, e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Reads disk_bitmaps as a JSON object from disk id to a stored bitmap payload, which
     * UuidUtils.parseBitmapPayload decodes later. Absent or unparseable input gives an empty map.
     */
    private Map<String, String> parseDiskBitmaps(BackupSessionEntity backup, String transferId) {
        if (backup == null || backup.getDiskBitmaps() == null || backup.getDiskBitmaps().isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            Map<String, String> map = objectMapper.readValue(backup.getDiskBitmaps(),
                    new TypeReference<Map<String, String>>() {});
            return map != null ? map : Collections.emptyMap();
        } catch (Exception e) {
            log.warn("Failed to parse disk_bitmaps for transfer {}: {}", transferId, e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Resolve the NBD URI for the disk associated with a transfer.
     */
    public String findDiskNbdUri(String transferId) {
        // Unlike resolveNbdUri, readiness is checked before the URI map is checked, so a backup
        // that is not READY throws ResourceConflictException even when it has no URIs. Missing ids
        // or a missing backup give null, and so do empty URIs or JSON that fails to parse.
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null || entity.getBackupId() == null || entity.getDiskId() == null) {
            return null;
        }
        BackupSessionEntity backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        if (backup == null) {
            return null;
        }
        requireBackupReady(backup, backup.getId());
        if (backup.getDiskNbdUris() == null || backup.getDiskNbdUris().isEmpty()) {
            return null;
        }
        try {
            Map<String, String> nbdMap = objectMapper.readValue(backup.getDiskNbdUris(),
                    new TypeReference<Map<String, String>>() {});
            return nbdMap.get(entity.getDiskId());
        } catch (Exception e) {
            log.warn("Failed to parse disk_nbd_uris for transfer {}: {}", transferId, e.getMessage());
            return null;
        }
    }

    /**
     * A null backup or an unknown status is treated as INITIALIZING, so the error message reports
     * that phase. Anything other than READY throws ResourceConflictException.
     */
    private void requireBackupReady(BackupSessionEntity backup, String backupId) {
        BackupStatus status = BackupStatus.fromValue(backup != null ? backup.getStatus() : null)
                .orElse(BackupStatus.INITIALIZING);
        if (status != BackupStatus.READY) {
            throw new ResourceConflictException(
                    "Backup " + backupId + " is not ready for download yet (phase=" + status.getValue() + ")");
        }
    }

    /**
     * Resolve NBD extents for the disk associated with a download transfer,
     * using the backup's CBT bitmap when one is stored for the disk.
     */
    public List<Map<String, Object>> describeExtents(String transferId, String context) {
        // Goes through resolveDownloadSize first, so a missing transfer or size, or a backup that
        // is not READY, throws before any extent logic runs. A size of 0 gives an empty list.
        long diskBytes = resolveDownloadSize(transferId);
        if (diskBytes <= 0L) {
            return Collections.emptyList();
        }
        ImageTransferSessionEntity entity = transferRepository.findById(transferId).orElse(null);
        if (entity == null) {
            return fullDiskExtents(transferId, diskBytes);
        }
        BackupSessionEntity backup = null;
        if (StringUtils.hasText(entity.getBackupId())) {
            backup = backupRepository.findById(entity.getBackupId()).orElse(null);
        }
        // Without a backup, a CBT task, stored bitmaps or a disk id, the whole disk is described
        // with fullExtents and no bitmap, whatever the context asks for.
        if (backup == null || !StringUtils.hasText(backup.getCbtTaskUuid())
                || !StringUtils.hasText(backup.getDiskBitmaps())
                || !StringUtils.hasText(entity.getDiskId())) {
            return fullDiskExtents(transferId, diskBytes);
        }
        // The context is matched against "dirty" after trimming and ignoring case; null or any
        // other value takes the full-extents branches.
        boolean isDirtyContext = "dirty".equalsIgnoreCase(context != null ? context.trim() : "");
        // A full backup answers a dirty query with dirtyExtents over the whole disk and no bitmap,
        // and any other query with fullExtents.
        if (isFullBackup(backup)) {
            if (isDirtyContext) {
                return UuidUtils.dirtyExtents(diskBytes, null, null);
            }
            return fullDiskExtents(transferId, diskBytes);
        }
        Map<String, String> bitmaps = parseDiskBitmaps(backup, transferId);
        String stored = bitmaps.get(entity.getDiskId());
        if (!StringUtils.hasText(stored)) {
            log.info("No CBT bitmap for disk {} in transfer {}; fallback full extent", entity.getDiskId(), transferId);
            return fullDiskExtents(transferId, diskBytes);
        }
        UuidUtils.BitmapPayload payload = UuidUtils.parseBitmapPayload(stored);
        if (!StringUtils.hasText(payload.bitmapName)) {
            return fullDiskExtents(transferId, diskBytes);
        }
        // For an incremental backup with a named bitmap, both branches pass that bitmap and its
        // checkpoint; the context only chooses between dirtyExtents and fullExtents.
        if (isDirtyContext) {
            return UuidUtils.dirtyExtents(diskBytes, payload.bitmapName, payload.fromCheckpoint);
        }
        return UuidUtils.fullExtents(diskBytes, payload.bitmapName, payload.fromCheckpoint);
    }

    /**
     * A backup counts as incremental only when its mode is "incremental", ignoring case, and it
     * has a from-checkpoint id; everything else, including null, counts as full.
     */
    private boolean isFullBackup(BackupSessionEntity backup) {
        if (backup == null) {
            return true;
        }
        return !"incremental".equalsIgnoreCase(backup.getBackupMode())
                || !StringUtils.hasText(backup.getFromCheckpointId());
    }

    /**
     * Logs on each call and returns fullExtents with no bitmap or checkpoint.
     */
    private List<Map<String, Object>> fullDiskExtents(String transferId, long diskBytes) {
        log.info("Using full-disk dirty extent for transfer {} (no CBT bitmap)", transferId);
        return UuidUtils.fullExtents(diskBytes, null, null);
    }

    /**
     * Wire names are lowercase. isUploadDirection trims and lowercases stored values, so " Upload
     * " counts as an upload, while a blank value counts as neither direction.
     */
    private enum Direction {
        UPLOAD("upload"),
        DOWNLOAD("download");

        private final String wire;

        Direction(String wireValue) {
            this.wire = wireValue;
        }

        static boolean isUploadDirection(String raw) {
            if (!StringUtils.hasText(raw)) {
                return false;
            }
            return UPLOAD.wire.equals(raw.trim().toLowerCase(Locale.ROOT));
        }

        /**
         * A blank value defaults to UPLOAD, matching is done on trimmed lowercase text, and an
         * unknown value throws IllegalArgumentException, which createTransfer lets through.
         */
        static Direction parseDirection(String raw) {
            if (!StringUtils.hasText(raw)) {
                return UPLOAD;
            }
            String s = raw.trim().toLowerCase(Locale.ROOT);
            for (Direction candidate : values()) {
                if (candidate.wire.equals(s)) {
                    return candidate;
                }
            }
            throw new IllegalArgumentException("Unsupported imagetransfer direction: " + raw);
        }

        String wireValue() {
            return wire;
        }
    }
}
