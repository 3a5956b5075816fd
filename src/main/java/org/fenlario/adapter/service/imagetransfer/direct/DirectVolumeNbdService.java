/*
 * Provisions and tears down a direct NBD upload path onto a ZStack data volume. It picks a primary
 * storage target from the disk's storage domain, creates a stopped carrier VM, creates an empty
 * data volume, attaches the volume to the carrier, exports it over NBD, and records all of this as
 * JSON workspace metadata on the disk or transfer entity. Uploads, zeroing and flushes then go
 * through per-transfer NbdSession objects, serialized by a per-transfer lock. A failed write
 * triggers a time-bounded primary storage reconnect and re-export, after which the same chunk is
 * retried. Before the volume goes to its target VM, the export is released and the volume is
 * detached from the carrier, and cleanup walks the same steps, with metadata flags letting a
 * partly finished teardown be repeated. A workspace must be prepared, or copied from a prepared
 * disk, before any upload, attach or release call; otherwise those calls throw.
 */
package org.fenlario.adapter.service.imagetransfer.direct;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.persistence.ImageTransferSessionRepository;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.ImageTransferSessionEntity;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.storage.LocalStorageDomainService;
import org.fenlario.adapter.service.storage.ThinProvisionTags;
import org.fenlario.adapter.service.vm.DiskBusResolver;
import org.fenlario.adapter.utils.ValueNormalizer;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.disk.DiskFormatMapper;
import org.fenlario.adapter.utils.nbd.NbdSession;
import org.fenlario.adapter.utils.nbd.NbdSessionManager;
import org.fenlario.adapter.zstack.action.ZStackActionService;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;
import org.fenlario.sdk.cloud.VmInstanceInventory;

@Service
public class DirectVolumeNbdService {
	/**
	 * Marker stored in the directStorageMode column of disks and transfers; the workspace checks
	 * below treat any other value as "no direct workspace".
	 */
	static final String DIRECT_STORAGE_MODE = "primary-volume-nbd";
	private static final Logger log = LoggerFactory.getLogger(DirectVolumeNbdService.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Size of the placeholder boot disk given to each carrier VM: 1048576 bytes, which is 1 MiB.
	 */
	private static final long DEFAULT_ROOT_SIZE_BYTES = 1048576L;
	private static final int DEFAULT_CPU_NUM = 1;
	/**
	 * Carrier VM memory: 134217728 bytes, which is 128 MiB, paired with a single CPU.
	 */
	private static final long DEFAULT_MEMORY_BYTES = 134217728L;
	/**
	 * Total time one uploadStream call may spend in recovery across all its failed writes.
	 */
	private static final long RECOVERY_TIMEOUT_MS = 120_000L;
	/**
	 * Upper bound on the pause before each recovery attempt; the pause is shortened when less
	 * budget remains.
	 */
	private static final long RECOVERY_RETRY_DELAY_MS = 5_000L;
	/**
	 * Bytes read from the client stream and written to NBD per step: 1 MiB, which is also the size
	 * of the buffer each upload allocates.
	 */
	private static final int CHUNK_SIZE = 1048576;

	private final ImageTransferSessionRepository imageTransferSessionRepository;
	private final VirtualDiskRepository virtualDiskRepository;
	private final ZStackActionService zstackActionService;
	private final ZStackQueryService zstackQueryService;
	private final LocalStorageDomainService localStorageDomainService;
	private final NbdSessionManager nbdSessionManager;
	/**
	 * One monitor object per transfer ID, shared by uploadStream, zeroRange and flushSession so
	 * that calls for the same transfer never interleave on its NBD session. Entries are removed in
	 * releaseWorkspace and cleanupTransferWorkspace.
	 */
	private final ConcurrentMap<String, Object> sessionLocks = new ConcurrentHashMap<>();

	public DirectVolumeNbdService(ImageTransferSessionRepository transferRepository, VirtualDiskRepository virtualDiskRepository,
			ZStackActionService zstackActionService, ZStackQueryService zstackQueryService,
			LocalStorageDomainService localStorageDomainService, NbdSessionManager nbdSessionManager) {
		this.imageTransferSessionRepository = transferRepository;
		this.virtualDiskRepository = virtualDiskRepository;
		this.zstackActionService = zstackActionService;
		this.zstackQueryService = zstackQueryService;
		this.localStorageDomainService = localStorageDomainService;
		this.nbdSessionManager = nbdSessionManager;
	}

	public boolean isEnabled() {
		return true;
	}

	/**
	 * True for raw/qcow2 upload transfers whose disk already has a prepared direct volume workspace.
	 */
	public boolean supportsDirectVolumeUpload(ImageTransferSessionEntity entity) {
		if (entity == null
				|| !"upload".equalsIgnoreCase(entity.getDirection())
				|| !isSupportedSourceFormat(entity.getSourceFormat())
				|| !StringUtils.hasText(entity.getDiskId())
				|| !StringUtils.hasText(entity.getZstackAccountUuid())) {
			return false;
		}
		// A disk ID with no repository row yields null, which hasPreparedWorkspace reports as
		// false.
		VirtualDiskEntity disk = virtualDiskRepository.findById(entity.getDiskId()).orElse(null);
		return hasPreparedWorkspace(disk);
	}

	/**
	 * Checks the transfer's own copy of the workspace metadata rather than the disk's, so it is
	 * true only after prepareWorkspace or applyWorkspaceToTransfer has filled the transfer.
	 */
	public boolean hasPreparedDirectWorkspace(ImageTransferSessionEntity entity) {
		if (entity == null || !DIRECT_STORAGE_MODE.equals(entity.getDirectStorageMode())) {
			return false;
		}
		WorkspaceMetadata metadata = findWorkspace(entity);
		return metadata != null && StringUtils.hasText(metadata.volumeUuid) && StringUtils.hasText(metadata.nbdUri);
	}

	private boolean isSupportedSourceFormat(String sourceFormat) {
		return "raw".equalsIgnoreCase(sourceFormat) || "qcow2".equalsIgnoreCase(sourceFormat);
	}

	/**
	 * A workspace counts as prepared only when the mode marker matches and the stored JSON has
	 * both a volume UUID and an NBD URI. Malformed JSON makes parseWorkspaceMetadata throw instead
	 * of returning false.
	 */
	public boolean hasPreparedWorkspace(VirtualDiskEntity disk) {
		if (disk == null || !DIRECT_STORAGE_MODE.equals(disk.getDirectStorageMode())) {
			return false;
		}
		WorkspaceMetadata metadata = parseWorkspaceMetadata(disk.getDirectWorkspaceMetadata(), disk.getId());
		return metadata != null && StringUtils.hasText(metadata.volumeUuid) && StringUtils.hasText(metadata.nbdUri);
	}

	/**
	 * Idempotent: a disk that already has a prepared workspace is left untouched. Otherwise the
	 * order of calls is carrier VM, empty volume, attach to carrier, then NBD export, because the
	 * export is requested through the carrier VM the volume is attached to.
	 */
	public void prepareDiskWorkspace(String accountUuid, VirtualDiskEntity disk) {
		if (hasPreparedWorkspace(disk)) {
			return;
		}
		if (disk == null || !StringUtils.hasText(disk.getId())) {
			throw new IllegalArgumentException("disk is required for direct volume workspace preparation");
		}

		// Example: provisioned size "10737418240" gives 10737418240 bytes. A blank provisioned
		// size with initial size "0" gives 0, which is rejected here before any remote resource is
		// created.
		long virtualSize = resolveVirtualSize(disk);
		if (virtualSize <= 0) {
			throw new IllegalArgumentException("direct volume workspace requires a positive disk size for disk " + disk.getId());
		}

		// Resolved before the try block, so an unresolvable target throws without calling
		// bestEffortCleanup.
		StorageTarget target = resolveTarget(accountUuid, disk);
		String carrierVmUuid = null;
		String volumeUuid = null;
		String nbdUri = null;
		try {
			CarrierVm carrierVm = createCarrierVmFor(accountUuid, disk.getId(), target);
			carrierVmUuid = carrierVm.vmUuid;

			volumeUuid = createDiskVolume(accountUuid, disk, virtualSize, target);
			zstackActionService.attachDataVolume(accountUuid, volumeUuid, carrierVmUuid);

			List<Map<String, Object>> exports = zstackActionService.exportNbdVolumes(accountUuid, carrierVmUuid, Collections.singletonList(volumeUuid), true);
			// Only the first export entry is read, since exactly one volume was exported. An empty
			// result throws inside the try and so triggers cleanup.
			nbdUri = buildNbdUri(exports.get(0));

			WorkspaceMetadata metadata = new WorkspaceMetadata();
			metadata.primaryStorageUuid = target.primaryStorageUuid;
			metadata.primaryStorageType = target.primaryStorageType;
			metadata.hostUuid = target.hostUuid;
			metadata.clusterUuid = carrierVm.clusterUuid;
			metadata.carrierVmUuid = carrierVmUuid;
			// carrierVmCreated tells the cleanup paths that this service owns the VM and must
			// destroy it. The three release flags start false so that every release step runs
			// later.
			metadata.carrierVmCreated = true;
			metadata.volumeUuid = volumeUuid;
			metadata.nbdUri = nbdUri;
			metadata.detachedForTargetAttach = false;
			metadata.exportReleased = false;
			metadata.localDeviceDisconnected = false;

			disk.setDirectStorageMode(DIRECT_STORAGE_MODE);
			disk.setDirectStorageType(target.primaryStorageType);
			// The workspace path column holds the NBD URI itself, mirroring metadata.nbdUri.
			disk.setDirectWorkspacePath(nbdUri);
			disk.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
			log.info("Prepared direct volume NBD workspace for disk {}: volume={}, carrierVm={}, primaryStorage={}, host={}, nbdUri={}",
					disk.getId(), volumeUuid, carrierVmUuid, target.primaryStorageUuid, target.hostUuid, nbdUri);
		} catch (Exception e) {
			// Whatever was created before the failure is undone. Null UUIDs skip their steps, and
			// preserveVolume=false deletes a volume that was already created.
			bestEffortCleanup(accountUuid, carrierVmUuid, volumeUuid, null, false);
			throw new RuntimeException("Failed to prepare direct volume NBD workspace for disk " + disk.getId(), e);
		}
	}

	/**
	 * Lets a transfer reuse the disk's workspace by copying its four direct-storage columns, so
	 * both records point at the same volume, carrier VM and NBD URI.
	 */
	public void applyWorkspaceToTransfer(ImageTransferSessionEntity entity, VirtualDiskEntity disk) {
		if (!hasPreparedWorkspace(disk)) {
			throw new RuntimeException("Disk " + (disk != null ? disk.getId() : "unknown") + " has no prepared direct volume workspace");
		}
		entity.setDirectStorageMode(disk.getDirectStorageMode());
		entity.setDirectStorageType(disk.getDirectStorageType());
		entity.setDirectWorkspacePath(disk.getDirectWorkspacePath());
		entity.setDirectWorkspaceMetadata(disk.getDirectWorkspaceMetadata());
		// Fixed to raw, the same value prepareWorkspace sets for a workspace it creates itself.
		entity.setTargetFormat("raw");
	}

	/**
	 * Transfer-level counterpart of prepareDiskWorkspace with the same order and cleanup. The size
	 * comes from the caller rather than the disk record, and the storage target comes from the
	 * disk the transfer names.
	 */
	public void prepareWorkspace(ImageTransferSessionEntity entity, long virtualSize) {
		if (hasPreparedDirectWorkspace(entity)) {
			return;
		}
		if (entity == null || virtualSize <= 0) {
			throw new IllegalArgumentException("direct volume workspace requires a positive virtual size");
		}

		StorageTarget target = resolveTargetForDisk(entity.getZstackAccountUuid(), entity.getDiskId());
		String carrierVmUuid = null;
		String volumeUuid = null;
		String nbdUri = null;
		try {
			// The transfer ID, not the disk ID, goes into the carrier VM name here.
			CarrierVm carrierVm = createCarrierVmFor(entity.getZstackAccountUuid(), entity.getId(), target);
			carrierVmUuid = carrierVm.vmUuid;

			volumeUuid = createTransferVolume(entity, virtualSize, target);
			zstackActionService.attachDataVolume(entity.getZstackAccountUuid(), volumeUuid, carrierVmUuid);

			List<Map<String, Object>> exports = zstackActionService.exportNbdVolumes(entity.getZstackAccountUuid(), carrierVmUuid, Collections.singletonList(volumeUuid), true);
			nbdUri = buildNbdUri(exports.get(0));

			WorkspaceMetadata metadata = new WorkspaceMetadata();
			metadata.primaryStorageUuid = target.primaryStorageUuid;
			metadata.primaryStorageType = target.primaryStorageType;
			metadata.hostUuid = target.hostUuid;
			metadata.clusterUuid = carrierVm.clusterUuid;
			metadata.carrierVmUuid = carrierVmUuid;
			metadata.carrierVmCreated = true;
			metadata.volumeUuid = volumeUuid;
			metadata.nbdUri = nbdUri;
			metadata.detachedForTargetAttach = false;
			metadata.exportReleased = false;
			metadata.localDeviceDisconnected = false;

			entity.setDirectStorageMode(DIRECT_STORAGE_MODE);
			entity.setDirectStorageType(target.primaryStorageType);
			entity.setDirectWorkspacePath(nbdUri);
			entity.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
			// Target format is set to raw as in applyWorkspaceToTransfer.
			entity.setTargetFormat("raw");

			log.info("Prepared direct volume NBD workspace for transfer {}: volume={}, carrierVm={}, primaryStorage={}, host={}, nbdUri={}",
					entity.getId(), volumeUuid, carrierVmUuid, target.primaryStorageUuid, target.hostUuid, nbdUri);
		} catch (Exception e) {
			bestEffortCleanup(entity.getZstackAccountUuid(), carrierVmUuid, volumeUuid, null, false);
			throw new RuntimeException("Failed to prepare direct volume NBD workspace for transfer " + entity.getId(), e);
		}
	}

	public long uploadStream(ImageTransferSessionEntity entity, InputStream inputStream, long offset) throws IOException {
		// The lock is created on first use and reused until the workspace is released or cleaned
		// up.
		Object lock = sessionLocks.computeIfAbsent(entity.getId(), key -> new Object());
		synchronized (lock) {
			// All recoveries during one upload share a single 120 s budget rather than getting
			// 120 s per chunk. Only time spent recovering uses it up, not time spent streaming.
			long recoveryBudgetMs = RECOVERY_TIMEOUT_MS;
			byte[] buffer = new byte[CHUNK_SIZE];
			long currentOffset = offset;
			long totalWritten = 0;
			int read;
			while ((read = readUpToFull(inputStream, buffer)) >= 0) {
				// The data is copied because the buffer is overwritten by the next read while a
				// retry must resend exactly these bytes. The copy is also trimmed to the bytes
				// actually read, e.g. 524288 for the last half-MiB of a 2.5 MiB stream.
				byte[] payload = Arrays.copyOf(buffer, read);
				// Retries the same payload at the same offset after each successful recovery. The
				// loop exits only on a successful write or when recovery gives up and rethrows.
				while (true) {
					try {
						long written = writePayload(entity, payload, currentOffset);
						currentOffset += written;
						totalWritten += written;
						break;
					} catch (IOException e) {
						// Example: with 120 s left, a recovery that takes 30 s leaves
						// recoveryBudgetMs at 90 000 for any later failure in this call.
						long deadlineMs = now() + recoveryBudgetMs;
						if (!canRetryUpload(entity, deadlineMs)) {
							throw e;
						}
						// Recovery refreshes the NBD URI in the entity metadata, so the next
						// writePayload opens a session against the new export.
						recoverUploadConnection(entity, currentOffset, deadlineMs, e);
						recoveryBudgetMs = deadlineMs - now();
					}
				}
			}
			// Returns the sum of the counts reported by the session writes. An empty or null
			// stream returns 0 without opening a session.
			return totalWritten;
		}
	}

	public void zeroRange(ImageTransferSessionEntity entity, long offset, long length) throws IOException {
		// Zero or negative lengths return before taking the lock or opening a session.
		if (length <= 0) {
			return;
		}
		Object lock = sessionLocks.computeIfAbsent(entity.getId(), key -> new Object());
		synchronized (lock) {
			// Opens an NBD session if none exists yet, so zeroing can be the first operation of a
			// transfer.
			NbdSession session = getOrCreateSession(entity);
			session.zeroRange(offset, length);
		}
	}

	public void flushSession(ImageTransferSessionEntity entity) throws IOException {
		Object lock = sessionLocks.computeIfAbsent(entity.getId(), key -> new Object());
		synchronized (lock) {
			// Flush never opens a new session; with no live session there is nothing buffered to
			// flush and the call returns.
			NbdSession session = getExistingSession(entity);
			if (session == null) {
				return;
			}
			session.flush();
		}
	}

	public String attachTransferVolume(String accountUuid, ImageTransferSessionEntity entity, String diskInterface) {
		return attachTransferVolume(accountUuid, entity, diskInterface, null);
	}

	/**
	 * Same as the three-argument variant; the VM UUID is only used for logging.
	 */
	public String attachTransferVolume(String accountUuid, ImageTransferSessionEntity entity, String diskInterface, String vmUuid) {
		// Throws if the transfer has no prepared workspace, before anything is flushed or
		// released.
		WorkspaceMetadata metadata = requireWorkspace(entity);
		// Release runs only once. A repeated call skips flush, close and release and only applies
		// the disk tags again.
		if (!metadata.detachedForTargetAttach) {
			// Order matters here: data is flushed through the live session before the session is
			// closed, and only then is the export removed and the volume detached from the
			// carrier.
			flushBeforeAttach(entity);
			closeSession(entity);
			releaseMetadataForAttach(accountUuid, metadata);
			// Writes the updated flags back to the entity so that a later attach or cleanup sees
			// which release steps have already finished.
			entity.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
		}
		applyDiskTags(accountUuid, metadata.volumeUuid, diskInterface);
		if (StringUtils.hasText(vmUuid)) {
			log.debug("Prepared direct volume {} for VM {} attach", metadata.volumeUuid, vmUuid);
		}
		return metadata.volumeUuid;
	}

	/**
	 * Disk-level attach with no NBD session to flush. Unlike the transfer variant, it also
	 * destroys the carrier VM, because the disk workspace has no further use for it once the
	 * volume goes to a target VM.
	 */
	public String attachDiskVolume(String accountUuid, VirtualDiskEntity disk, String diskInterface) {
		// A null disk is parsed as no metadata and reported as "unknown" in the exception below.
		WorkspaceMetadata metadata = parseWorkspaceMetadata(disk != null ? disk.getDirectWorkspaceMetadata() : null, disk != null ? disk.getId() : "unknown-disk");
		if (metadata == null || !StringUtils.hasText(metadata.volumeUuid)) {
			throw new RuntimeException("Disk " + (disk != null ? disk.getId() : "unknown") + " has no prepared direct volume");
		}
		if (!metadata.detachedForTargetAttach) {
			releaseMetadataForAttach(accountUuid, metadata);
		}
		if (metadata.carrierVmCreated && StringUtils.hasText(metadata.carrierVmUuid)) {
			destroyCarrierVm(accountUuid, metadata);
		}
		// Metadata is saved after both release and carrier destruction, so the cleared
		// carrierVmCreated flag stops a later cleanup from destroying the VM again.
		disk.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
		applyDiskTags(accountUuid, metadata.volumeUuid, diskInterface);
		return metadata.volumeUuid;
	}

	public String getWorkspaceVolumeUuid(VirtualDiskEntity disk) {
		WorkspaceMetadata metadata = parseWorkspaceMetadata(disk != null ? disk.getDirectWorkspaceMetadata() : null, disk != null ? disk.getId() : "unknown-disk");
		return metadata != null ? metadata.volumeUuid : null;
	}

	/**
	 * Flushes and closes the session and drops the transfer's lock, then releases the export and
	 * attachment and destroys the carrier VM. The volume itself is kept.
	 */
	public void releaseWorkspace(String accountUuid, ImageTransferSessionEntity entity) throws IOException {
		WorkspaceMetadata metadata = requireWorkspace(entity);
		flushSession(entity);
		closeSession(entity);
		sessionLocks.remove(entity.getId());
		releaseMetadataForAttach(accountUuid, metadata);
		if (metadata.carrierVmCreated && StringUtils.hasText(metadata.carrierVmUuid)) {
			destroyCarrierVm(accountUuid, metadata);
		}
		entity.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
	}

	/**
	 * Returns true when there is nothing to clean. Otherwise it returns false if any teardown step
	 * failed; the flags of the steps that did finish are saved, so a later call retries only the
	 * rest.
	 */
	public boolean cleanupTransferWorkspace(String accountUuid, ImageTransferSessionEntity entity, boolean preserveVolume) {
		WorkspaceMetadata metadata = findWorkspace(entity);
		if (metadata == null) {
			return true;
		}
		// The session and lock are dropped before the remote teardown, so a concurrent upload
		// cannot keep using the export being removed.
		closeSession(entity);
		sessionLocks.remove(entity.getId());
		boolean cleanupComplete = cleanupMetadata(accountUuid, metadata, preserveVolume);
		entity.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
		return cleanupComplete;
	}

	/**
	 * Same teardown as the transfer variant, but no NBD session or lock is keyed by a disk, so
	 * only the remote steps run.
	 */
	public boolean cleanupDiskWorkspace(String accountUuid, VirtualDiskEntity disk, boolean preserveVolume) {
		WorkspaceMetadata metadata = parseWorkspaceMetadata(disk != null ? disk.getDirectWorkspaceMetadata() : null, disk != null ? disk.getId() : "unknown-disk");
		if (metadata == null) {
			return true;
		}
		boolean cleanupComplete = cleanupMetadata(accountUuid, metadata, preserveVolume);
		disk.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
		return cleanupComplete;
	}

	public String getVolumeUuid(ImageTransferSessionEntity entity) {
		return requireWorkspace(entity).volumeUuid;
	}

	/**
	 * Runs every step even after an earlier one fails: &= records the failure but does not stop
	 * the chain. Example: if unexport fails and all later steps succeed, the result is false,
	 * exportReleased stays false and the volume may already be deleted. Order is local device,
	 * export, carrier attachment, carrier VM, then volume.
	 */
	private boolean cleanupMetadata(String accountUuid, WorkspaceMetadata metadata, boolean preserveVolume) {
		boolean cleanupComplete = true;
		if (!metadata.localDeviceDisconnected) {
			// disconnectLocalDevice sets its flag once the quiet qemu-nbd call returns, because
			// runCommandQuietly does not throw.
			cleanupComplete &= disconnectLocalDevice(metadata);
		}
		if (!metadata.exportReleased) {
			cleanupComplete &= unexportVolume(accountUuid, metadata);
		}
		if (!metadata.detachedForTargetAttach && StringUtils.hasText(metadata.carrierVmUuid) && StringUtils.hasText(metadata.volumeUuid)) {
			cleanupComplete &= detachVolume(accountUuid, metadata);
		}
		if (metadata.carrierVmCreated && StringUtils.hasText(metadata.carrierVmUuid)) {
			cleanupComplete &= destroyCarrierVm(accountUuid, metadata);
		}
		// With preserveVolume the volume survives while everything around it is torn down.
		if (!preserveVolume && StringUtils.hasText(metadata.volumeUuid)) {
			cleanupComplete &= deleteDirectVolume(accountUuid, metadata.volumeUuid);
		}
		return cleanupComplete;
	}

	private CarrierVm createCarrierVmFor(String accountUuid, String transferId, StorageTarget target) {
		return createCarrierVm(accountUuid, transferId, target.clusterUuids, target.hostUuid);
	}

	/**
	 * Single-cluster form of createCarrierVm that returns only the VM UUID.
	 */
	private String createCarrierVmUuid(String accountUuid, String transferId, String clusterUuid, String hostUuid) {
		return createCarrierVm(accountUuid, transferId, Collections.singletonList(clusterUuid), hostUuid).vmUuid;
	}

	/**
	 * Tries each cluster in list order and returns the first VM that is created. Blank entries are
	 * skipped; a failure on one cluster is logged and the next cluster is tried. When every
	 * cluster fails, or the list is empty, the exception carries the last failure as its cause,
	 * which is null for an empty list.
	 */
	private CarrierVm createCarrierVm(String accountUuid, String transferId, List<String> clusterUuids, String hostUuid) {
		RuntimeException lastFailure = null;
		for (String clusterUuid : clusterUuids) {
			if (!StringUtils.hasText(clusterUuid)) {
				continue;
			}
			try {
				VmInstanceInventory inventory = zstackActionService.createVmInstance(accountUuid,
						"ovirt-direct-carrier-" + transferId,
						null,
						null,
						null,
						clusterUuid.trim(),
						"CreateStopped",
						Collections.emptyList(),
						UUID.randomUUID().toString().replace("-", ""),
						DEFAULT_CPU_NUM,
						DEFAULT_MEMORY_BYTES,
						buildCarrierRootDisks(transferId),
						"Other",
						"Other",
						"x86_64",
						hostUuid);
				if (inventory == null || !StringUtils.hasText(inventory.getUuid())) {
					throw new RuntimeException("Create carrier VM returned no inventory for transfer " + transferId);
				}
				// The cluster UUID returned is the trimmed one that succeeded, and it is stored as
				// the workspace clusterUuid.
				return new CarrierVm(inventory.getUuid(), clusterUuid.trim());
			} catch (RuntimeException e) {
				lastFailure = e;
				log.warn("Failed to create direct carrier VM for transfer {} on cluster {}: {}", transferId, clusterUuid.trim(), e.getMessage());
			}
		}
		throw new RuntimeException("Failed to create direct carrier VM for transfer " + transferId + " on any attached cluster " + clusterUuids, lastFailure);
	}

	private String createTransferVolume(ImageTransferSessionEntity entity, long virtualSize, StorageTarget target) {
		VirtualDiskEntity disk = virtualDiskRepository.findById(entity.getDiskId()).orElse(null);
		// The disk's name is reused for the volume when present; otherwise "direct-volume-" plus
		// the transfer ID is used.
		String volumeName = disk != null && StringUtils.hasText(disk.getName()) ? disk.getName() : "direct-volume-" + entity.getId();
		return zstackActionService.createEmptyDataVolume(entity.getZstackAccountUuid(),
				volumeName,
				virtualSize,
				target.primaryStorageUuid,
				target.hostUuid,
				buildVolumeTags(disk, target.primaryStorageType));
	}

	private String createDiskVolume(String accountUuid, VirtualDiskEntity disk, long virtualSize, StorageTarget target) {
		// Falls back to "direct-volume-" plus the disk ID, or plus a random UUID when there is no
		// disk.
		String volumeName = disk != null && StringUtils.hasText(disk.getName()) ? disk.getName() : "direct-volume-" + (disk != null ? disk.getId() : UUID.randomUUID().toString());
		return zstackActionService.createEmptyDataVolume(accountUuid,
				volumeName,
				virtualSize,
				target.primaryStorageUuid,
				target.hostUuid,
				buildVolumeTags(disk, target.primaryStorageType));
	}

	/**
	 * Thin-provision system tags are built from the disk's sizes and the storage type. An empty
	 * tag list is passed on as null rather than as an empty list.
	 */
	private List<String> buildVolumeTags(VirtualDiskEntity disk, String primaryStorageType) {
		List<String> tags = ThinProvisionTags.buildSystemTags(
				Collections.emptyList(),
				primaryStorageType,
				disk != null ? disk.getInitialSize() : null,
				disk != null ? disk.getProvisionedSize() : null);
		return tags.isEmpty() ? null : tags;
	}

	private StorageTarget resolveTargetForDisk(String accountUuid, String diskId) {
		if (!StringUtils.hasText(diskId)) {
			throw new RuntimeException("disk.id is required for direct volume upload");
		}
		VirtualDiskEntity disk = virtualDiskRepository.findById(diskId).orElse(null);
		return resolveTarget(accountUuid, disk);
	}

	/**
	 * Three outcomes. A storage domain ID that maps to a LocalStorage host binding pins both the
	 * host and its cluster. Otherwise the ID is converted by DiskGuidCodec.fromGuid and queried as
	 * a primary storage UUID. If that storage is LocalStorage it must have exactly one bound host;
	 * any other type yields a target with no host and all attached clusters.
	 */
	private StorageTarget resolveTarget(String accountUuid, VirtualDiskEntity disk) {
		String diskId = disk != null ? disk.getId() : null;
		if (disk != null && StringUtils.hasText(disk.getStorageDomainId())) {
			log.info("Resolving direct-volume target for disk {} with storageDomainId {}", diskId, disk.getStorageDomainId());
			LocalStorageDomainService.StorageDomainBinding localStorageDomain = localStorageDomainService.resolve(accountUuid, disk.getStorageDomainId())
					.orElse(null);
			if (localStorageDomain != null) {
				String clusterUuid = localStorageDomain.getClusterUuid();
				// A binding without its own cluster UUID falls back to the cluster of its host. If
				// both are blank, the call fails rather than letting a carrier VM be placed on an
				// arbitrary cluster.
				if (!StringUtils.hasText(clusterUuid) && localStorageDomain.getHost() != null) {
					clusterUuid = localStorageDomain.getHost().getClusterUuid();
				}
				if (!StringUtils.hasText(clusterUuid)) {
					throw new RuntimeException("Cannot resolve cluster for LocalStorage storage domain "
							+ disk.getStorageDomainId() + " host " + localStorageDomain.getHostUuid());
				}
				log.info("Resolved direct-volume LocalStorage binding for disk {}: storageDomainId={} primaryStorage={} host={} cluster={}",
						diskId,
						disk.getStorageDomainId(),
						localStorageDomain.getPrimaryStorageUuid(),
						localStorageDomain.getHostUuid(),
						clusterUuid);
				return new StorageTarget(localStorageDomain.getPrimaryStorageUuid(), localStorageDomain.getHostUuid(), clusterUuid, "LocalStorage");
			}

			String selectionUuid = DiskGuidCodec.fromGuid(disk.getStorageDomainId());
			log.info("Disk {} storageDomainId {} did not resolve as LocalStorage binding; trying primaryStorageUuid {}",
					diskId, disk.getStorageDomainId(), selectionUuid);
			// Only the first query result is used.
			List<PrimaryStorageInventory> primaryStorages = zstackQueryService.queryPrimaryStorages(accountUuid, Collections.singletonList("uuid=" + selectionUuid));
			if (primaryStorages == null || primaryStorages.isEmpty()) {
				throw new RuntimeException("Storage selection " + disk.getStorageDomainId() + " is neither a primary storage UUID nor a LocalStorage host binding domain ID");
			}

			PrimaryStorageInventory primaryStorage = primaryStorages.get(0);
			if ("LocalStorage".equalsIgnoreCase(primaryStorage.getType())) {
				LocalStorageDomainService.StorageDomainBinding inferredDomain = resolveBoundLocalStorageDomain(accountUuid, primaryStorage, disk.getStorageDomainId(),
					"disk " + diskId,
					"Direct volume upload requires the LocalStorage-host binding storage domain selected by the user");
				String clusterUuid = inferredDomain.getClusterUuid();
				if (!StringUtils.hasText(clusterUuid) && inferredDomain.getHost() != null) {
					clusterUuid = inferredDomain.getHost().getClusterUuid();
				}
				if (!StringUtils.hasText(clusterUuid)) {
					throw new RuntimeException("Cannot resolve cluster for LocalStorage storage domain "
							+ disk.getStorageDomainId() + " host " + inferredDomain.getHostUuid());
				}
				log.info("Disk {} selected bare LocalStorage primary storage {}; resolved unique host {} for compatibility",
						diskId, primaryStorage.getUuid(), inferredDomain.getHostUuid());
				return new StorageTarget(inferredDomain.getPrimaryStorageUuid(), inferredDomain.getHostUuid(), clusterUuid, "LocalStorage");
			}

			// Shared storage: the host stays null, and createCarrierVm walks these clusters in
			// order until one accepts the VM.
			List<String> clusterUuids = getAttachedClusterUuids(primaryStorage);
			if (clusterUuids.isEmpty()) {
				throw new RuntimeException("Cannot resolve cluster for primary storage " + primaryStorage.getUuid());
			}
			return new StorageTarget(primaryStorage.getUuid(), null, clusterUuids, primaryStorage.getType());
		}

		throw new RuntimeException("disk " + diskId + " has no storage domain selection");
	}

	private long resolveVirtualSize(VirtualDiskEntity disk) {
		// Provisioned size wins when it is positive. Example: provisioned "abc" and initial
		// "1073741824" give 1073741824, because the unparseable value counts as 0.
		long provisioned = parseSize(disk != null ? disk.getProvisionedSize() : null);
		if (provisioned > 0) {
			return provisioned;
		}
		return parseSize(disk != null ? disk.getInitialSize() : null);
	}

	private long parseSize(String raw) {
		if (!StringUtils.hasText(raw)) {
			return 0L;
		}
		try {
			long value = Long.parseLong(raw.trim());
			// Zero, negative and unparseable values all collapse to 0, which callers treat as "no
			// size".
			return value > 0 ? value : 0L;
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * Returns trimmed, non-blank cluster UUIDs in inventory order. A null inventory or an empty
	 * list gives an immutable empty list.
	 */
	private List<String> getAttachedClusterUuids(PrimaryStorageInventory primaryStorage) {
		List<String> attachedClusterUuids = primaryStorage != null ? primaryStorage.getAttachedClusterUuids() : null;
		if (attachedClusterUuids == null || attachedClusterUuids.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> clusterUuids = new ArrayList<>();
		for (String clusterUuid : attachedClusterUuids) {
			if (StringUtils.hasText(clusterUuid)) {
				clusterUuids.add(clusterUuid.trim());
			}
		}
		return clusterUuids;
	}

	/**
	 * Resolves the single LocalStorage host binding of a primary storage; fails when no host or
	 * more than one host is bound.
	 */
	private LocalStorageDomainService.StorageDomainBinding resolveBoundLocalStorageDomain(String accountUuid, PrimaryStorageInventory primaryStorage,
			String storageDomainId, String ownerDescription, String ambiguousSelectionMessage) {
		// Every binding of this primary storage is a candidate. Exactly one is required, because a
		// LocalStorage volume has to be created on one specific host.
		List<LocalStorageDomainService.StorageDomainBinding> boundDomains = localStorageDomainService.listBindings(accountUuid, primaryStorage, null);
		log.info("Resolving LocalStorage host binding for {} via primaryStorage={} storageDomainId={} candidates={}",
				ownerDescription,
				primaryStorage.getUuid(),
				storageDomainId,
				describeBoundDomains(boundDomains));
		if (boundDomains == null || boundDomains.isEmpty()) {
			throw new RuntimeException(ownerDescription + " points to LocalStorage primary storage "
					+ primaryStorage.getUuid() + ", but no bound hosts are currently available");
		}
		if (boundDomains.size() > 1) {
			log.warn("Ambiguous LocalStorage binding for {}: storageDomainId={} primaryStorage={} candidates={}",
					ownerDescription,
					storageDomainId,
					primaryStorage.getUuid(),
					describeBoundDomains(boundDomains));
			throw new RuntimeException(ambiguousSelectionMessage
					+ ", but " + ownerDescription + " points to shared LocalStorage primary storage "
					+ primaryStorage.getUuid() + " with " + boundDomains.size()
					+ " bound hosts; select the concrete LocalStorage-host binding storage domain instead of " + storageDomainId);
		}
		return boundDomains.get(0);
	}

	/**
	 * Log helper that formats each binding as "id->hostUuid", e.g. "[d1->h1, d2->h2]", skipping
	 * null entries.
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

	private String buildNbdUri(Map<String, Object> info) {
		String server = toStringOrNull(info.get("nbdServer"));
		// The port goes through ValueNormalizer rather than plain String.valueOf, unlike the other
		// two fields.
		String port = ValueNormalizer.normalize(info.get("nbdPort"));
		String exportName = toStringOrNull(info.get("scratchNodeName"));
		if (!StringUtils.hasText(server) || !StringUtils.hasText(port) || !StringUtils.hasText(exportName)) {
			throw new RuntimeException("ExportNbdVolumes returned incomplete NBD info: " + info);
		}
		return "nbd://" + server.trim() + ":" + port.trim() + "/" + exportName.trim();
	}

	/**
	 * Maps the export onto a free local /dev/nbd device. If the connect command fails or the
	 * device never reports a size, the device is disconnected again before the error is rethrown,
	 * so it is not left half-mapped.
	 */
	private String connectNbdDevice(String accountUuid, String volumeUuid, String nbdUri) throws IOException, InterruptedException {
		String device = findFreeNbdDevice();
		try {
			runCommand(buildConnectCommand(device, nbdUri));
			waitForNbdDeviceReady(device);
			return device;
		} catch (IOException | InterruptedException e) {
			runCommandQuietly(Arrays.asList("qemu-nbd", "-d", device));
			throw e;
		}
	}

	List<String> buildConnectCommand(String device, String nbdUri) {
		return buildConnectCommandWithFormat(device, nbdUri, DiskFormatMapper.RAW.toWire());
	}

	List<String> buildConnectCommandWithFormat(String device, String nbdUri, String connectFormat) {
		return Arrays.asList("qemu-nbd", "-f", DiskFormatMapper.RAW.toWire(), "-c", device, nbdUri);
	}

	/**
	 * A missing device name, or a device already marked disconnected, counts as success so
	 * repeated cleanup passes stay quiet.
	 */
	private boolean disconnectLocalDevice(WorkspaceMetadata metadata) {
		if (metadata == null || metadata.localDeviceDisconnected || !StringUtils.hasText(metadata.localBlockDevice)) {
			return true;
		}
		try {
			runCommandQuietly(Arrays.asList("qemu-nbd", "-d", metadata.localBlockDevice));
			metadata.localDeviceDisconnected = true;
			return true;
		} catch (Exception e) {
			log.warn("Failed to disconnect local block device {}: {}", metadata.localBlockDevice, e.getMessage());
			return false;
		}
	}

	/**
	 * Needs both the carrier VM and the volume UUID, because the export is addressed through the
	 * carrier. Without either, the step is treated as done.
	 */
	private boolean unexportVolume(String accountUuid, WorkspaceMetadata metadata) {
		if (metadata == null || metadata.exportReleased || !StringUtils.hasText(metadata.carrierVmUuid) || !StringUtils.hasText(metadata.volumeUuid)) {
			return true;
		}
		try {
			zstackActionService.unexportNbdVolumes(accountUuid, metadata.carrierVmUuid, Collections.singletonList(metadata.volumeUuid));
			metadata.exportReleased = true;
			return true;
		} catch (Exception e) {
			log.warn("Failed to unexport NBD volume {} from carrier VM {}: {}", metadata.volumeUuid, metadata.carrierVmUuid, e.getMessage());
			return false;
		}
	}

	/**
	 * On success the detached flag is set, which also makes later attach calls skip the release
	 * steps.
	 */
	private boolean detachVolume(String accountUuid, WorkspaceMetadata metadata) {
		if (metadata == null || metadata.detachedForTargetAttach || !StringUtils.hasText(metadata.carrierVmUuid) || !StringUtils.hasText(metadata.volumeUuid)) {
			return true;
		}
		try {
			zstackActionService.detachDataVolume(accountUuid, metadata.volumeUuid, metadata.carrierVmUuid);
			metadata.detachedForTargetAttach = true;
			return true;
		} catch (Exception e) {
			log.warn("Failed to detach volume {} from carrier VM {}: {}", metadata.volumeUuid, metadata.carrierVmUuid, e.getMessage());
			return false;
		}
	}

	/**
	 * A failed destroy is only logged; expunge alone decides the result. carrierVmCreated is
	 * cleared only after expunge succeeds, so a failed expunge is retried by the next cleanup.
	 */
	private boolean destroyCarrierVm(String accountUuid, WorkspaceMetadata metadata) {
		try {
			zstackActionService.destroyVm(accountUuid, metadata.carrierVmUuid);
		} catch (Exception e) {
			log.warn("Failed to destroy carrier VM {}: {}", metadata.carrierVmUuid, e.getMessage());
		}
		try {
			zstackActionService.expungeVm(accountUuid, metadata.carrierVmUuid);
			metadata.carrierVmCreated = false;
			return true;
		} catch (Exception e) {
			log.warn("Failed to expunge carrier VM {}: {}", metadata.carrierVmUuid, e.getMessage());
			return false;
		}
	}

	/**
	 * A failed delete returns false without trying expunge. Nothing in the metadata records a
	 * deletion, so the next cleanup without preserveVolume deletes again.
	 */
	private boolean deleteDirectVolume(String accountUuid, String volumeUuid) {
		try {
			zstackActionService.deleteDataVolume(accountUuid, volumeUuid);
		} catch (Exception e) {
			log.warn("Failed to delete direct volume {}: {}", volumeUuid, e.getMessage());
			return false;
		}
		try {
			zstackActionService.expungeDataVolume(accountUuid, volumeUuid);
			return true;
		} catch (Exception e) {
			log.warn("Failed to expunge direct volume {}: {}", volumeUuid, e.getMessage());
			return false;
		}
	}

	/**
	 * Adds one VolumeVO system tag per capability tag that DiskBusResolver gives for the requested
	 * interface, so the target VM sees the volume on the right bus.
	 */
	private void applyDiskTags(String accountUuid, String volumeUuid, String diskInterface) {
		List<String> tags = DiskBusResolver.capabilityTagsFor(diskInterface);
		for (String tag : tags) {
			zstackActionService.createSystemTag(accountUuid, volumeUuid, "VolumeVO", tag);
		}
	}

	/**
	 * Turns a flush IOException into a RuntimeException, so attach stops before the session is
	 * closed or the export is removed.
	 */
	private void flushBeforeAttach(ImageTransferSessionEntity entity) {
		try {
			if (entity != null) {
				flushSession(entity);
			}
		} catch (IOException e) {
			throw new RuntimeException("Failed to flush direct volume before VM attach for transfer " + (entity != null ? entity.getId() : "unknown"), e);
		}
	}

	/**
	 * The results of disconnect and unexport are ignored here; only a successful detach is
	 * recorded as detachedForTargetAttach.
	 */
	private void releaseMetadataForAttach(String accountUuid, WorkspaceMetadata metadata) {
		disconnectLocalDevice(metadata);
		unexportVolume(accountUuid, metadata);
		if (detachVolume(accountUuid, metadata)) {
			metadata.detachedForTargetAttach = true;
		}
	}

	/**
	 * Used by the prepare paths, which pass no local device and preserveVolume=false. Each remote
	 * step is wrapped on its own so one failure does not stop the rest. Delete and expunge of the
	 * volume share one try, so a failed delete skips expunge.
	 */
	private void bestEffortCleanup(String accountUuid, String carrierVmUuid, String volumeUuid, String localBlockDevice, boolean preserveVolume) {
		if (StringUtils.hasText(localBlockDevice)) {
			runCommandQuietly(Arrays.asList("qemu-nbd", "-d", localBlockDevice));
		}
		// Unexport and detach go through the carrier, so they run only when both the VM and the
		// volume exist.
		if (StringUtils.hasText(carrierVmUuid) && StringUtils.hasText(volumeUuid)) {
			try {
				zstackActionService.unexportNbdVolumes(accountUuid, carrierVmUuid, Collections.singletonList(volumeUuid));
			} catch (Exception e) {
				log.warn("Best-effort unexport failed for volume {}: {}", volumeUuid, e.getMessage());
			}
			try {
				zstackActionService.detachDataVolume(accountUuid, volumeUuid, carrierVmUuid);
			} catch (Exception e) {
				log.warn("Best-effort carrier detach failed for volume {}: {}", volumeUuid, e.getMessage());
			}
		}
		if (StringUtils.hasText(carrierVmUuid)) {
			try {
				zstackActionService.destroyVm(accountUuid, carrierVmUuid);
			} catch (Exception e) {
				log.warn("Best-effort carrier destroy failed for VM {}: {}", carrierVmUuid, e.getMessage());
			}
			try {
				zstackActionService.expungeVm(accountUuid, carrierVmUuid);
			} catch (Exception e) {
				log.warn("Best-effort carrier expunge failed for VM {}: {}", carrierVmUuid, e.getMessage());
			}
		}
		if (!preserveVolume && StringUtils.hasText(volumeUuid)) {
			try {
				zstackActionService.deleteDataVolume(accountUuid, volumeUuid);
				zstackActionService.expungeDataVolume(accountUuid, volumeUuid);
			} catch (Exception e) {
				log.warn("Best-effort direct volume delete failed for {}: {}", volumeUuid, e.getMessage());
			}
		}
	}

	/**
	 * A workspace needs both a volume UUID and an NBD URI; other metadata such as the carrier VM
	 * may be missing.
	 */
	private WorkspaceMetadata requireWorkspace(ImageTransferSessionEntity entity) {
		WorkspaceMetadata metadata = findWorkspace(entity);
		if (metadata == null || !StringUtils.hasText(metadata.volumeUuid) || !StringUtils.hasText(metadata.nbdUri)) {
			throw new RuntimeException("Transfer " + (entity != null ? entity.getId() : "unknown") + " is not prepared for direct volume NBD upload");
		}
		return metadata;
	}

	private NbdSession getOrCreateSession(ImageTransferSessionEntity entity) throws IOException {
		WorkspaceMetadata metadata = requireWorkspace(entity);
		if (entity == null || !StringUtils.hasText(entity.getId())) {
			throw new IOException("Transfer ID is required for direct volume NBD session reuse");
		}
		// The session manager caches one session per transfer ID. It is created on first use from
		// the current URI and reused until closeSession removes it.
		return nbdSessionManager.getOrCreate(entity.getId(), metadata.nbdUri);
	}

	private NbdSession getExistingSession(ImageTransferSessionEntity entity) throws IOException {
		WorkspaceMetadata metadata = requireWorkspace(entity);
		if (entity == null || !StringUtils.hasText(entity.getId())) {
			throw new IOException("Transfer ID is required for direct volume NBD session reuse");
		}
		if (!StringUtils.hasText(metadata.nbdUri)) {
			return null;
		}
		// Unlike getOrCreateSession this never connects; it returns null when no session is
		// cached.
		return nbdSessionManager.getIfPresent(entity.getId());
	}

	/**
	 * Closing drops the cached session, so the next getOrCreateSession reconnects using whatever
	 * URI the metadata holds at that time.
	 */
	private void closeSession(ImageTransferSessionEntity entity) {
		if (entity == null || !StringUtils.hasText(entity.getId())) {
			return;
		}
		nbdSessionManager.close(entity.getId());
	}

	private long writePayload(ImageTransferSessionEntity entity, byte[] payload, long offset) throws IOException {
		NbdSession session = getOrCreateSession(entity);
		return session.writeFrom(offset, new ByteArrayInputStream(payload));
	}

	/**
	 * Fills the buffer as far as the stream allows. Example: reads of 400000 and then 648576 bytes
	 * give one full 1048576-byte chunk. EOF with some bytes buffered returns those bytes; EOF with
	 * none returns -1. A zero-length read ends the chunk if data is buffered and otherwise retries
	 * the read.
	 */
	private int readUpToFull(InputStream inputStream, byte[] buffer) throws IOException {
		if (inputStream == null) {
			return -1;
		}
		int total = 0;
		while (total < buffer.length) {
			int read = inputStream.read(buffer, total, buffer.length - total);
			if (read < 0) {
				break;
			}
			if (read == 0) {
				if (total > 0) {
					break;
				}
				continue;
			}
			total += read;
		}
		return total > 0 ? total : -1;
	}

	/**
	 * Recovery needs time left, an account to call ZStack with, and the primary storage, carrier
	 * VM and volume recorded in the metadata, since all three are used to reconnect and re-export.
	 */
	private boolean canRetryUpload(ImageTransferSessionEntity entity, long deadlineMs) {
		if (entity == null || now() >= deadlineMs || !StringUtils.hasText(entity.getZstackAccountUuid())) {
			return false;
		}
		WorkspaceMetadata metadata = findWorkspace(entity);
		return metadata != null
				&& StringUtils.hasText(metadata.primaryStorageUuid)
				&& StringUtils.hasText(metadata.carrierVmUuid)
				&& StringUtils.hasText(metadata.volumeUuid);
	}

	/**
	 * Repeats recovery until one attempt succeeds or the deadline passes. Each attempt closes the
	 * session, pauses for up to 5 s, cycles the primary storage through disable and enable,
	 * reconnects it and re-exports the volume. Example: with 12 s left, the first attempt pauses 5
	 * s; if it fails at once, about 7 s remain and the next attempt pauses 5 s again.
	 */
	private void recoverUploadConnection(ImageTransferSessionEntity entity, long offset, long deadlineMs,
			IOException initialFailure) throws IOException {
		WorkspaceMetadata metadata = requireWorkspace(entity);
		IOException lastFailure = initialFailure;
		int recoveryAttempt = 0;
		while (now() < deadlineMs) {
			recoveryAttempt++;
			log.warn("Transfer {} upload write failed at offset {} (attempt {}), trying primary storage recovery for volume {} on primary storage {}: {}",
					entity.getId(),
					offset,
					recoveryAttempt,
					metadata.volumeUuid,
					metadata.primaryStorageUuid,
					initialFailure.getMessage());

			closeSession(entity);
			// The pause also comes before the first attempt and is capped at the remaining time,
			// so it never sleeps past the deadline.
			sleepMillis(Math.min(RECOVERY_RETRY_DELAY_MS, Math.max(0L, deadlineMs - now())));
			try {
				zstackActionService.changePrimaryStorageState(entity.getZstackAccountUuid(), metadata.primaryStorageUuid, "disable", true);
				zstackActionService.changePrimaryStorageState(entity.getZstackAccountUuid(), metadata.primaryStorageUuid, "enable", true);
				zstackActionService.reconnectPrimaryStorage(entity.getZstackAccountUuid(), metadata.primaryStorageUuid);
				refreshNbdConnection(entity, metadata);
				log.info("Recovered direct volume upload connection for transfer {} at offset {} with refreshed nbdUri {}",
						entity.getId(), offset, metadata.nbdUri);
				return;
			} catch (Exception recoveryError) {
				lastFailure = new IOException("Failed to recover direct volume upload connection for transfer " + entity.getId(), recoveryError);
				log.warn("Transfer {} upload recovery attempt {} failed: {}",
						entity.getId(),
						recoveryAttempt,
						recoveryError.getMessage());
			}
		}
		// If the deadline had already passed before the first attempt, the original write failure
		// is rethrown unchanged.
		throw lastFailure;
	}

	/**
	 * Interruption is turned into an IOException after the interrupt flag is set again, so the
	 * upload fails as an I/O error while the thread still reports the interrupt.
	 */
	void sleepMillis(long millis) throws IOException {
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting to recover direct volume upload connection", e);
		}
	}

	long now() {
		return System.currentTimeMillis();
	}

	/**
	 * The old export is removed on a best-effort basis, since it may already be gone; the new
	 * export must succeed or recovery fails. The fresh URI is stored in memory, on the entity and
	 * in both repositories, so later requests and the retried write use it.
	 */
	private void refreshNbdConnection(ImageTransferSessionEntity entity, WorkspaceMetadata metadata) {
		try {
			zstackActionService.unexportNbdVolumes(entity.getZstackAccountUuid(), metadata.carrierVmUuid,
					Collections.singletonList(metadata.volumeUuid));
		} catch (Exception e) {
			log.warn("Best-effort upload recovery unexport failed for transfer {} volume {}: {}",
					entity.getId(),
					metadata.volumeUuid,
					e.getMessage());
		}
		List<Map<String, Object>> exports = zstackActionService.exportNbdVolumes(
				entity.getZstackAccountUuid(),
				metadata.carrierVmUuid,
				Collections.singletonList(metadata.volumeUuid),
				true);
		String refreshedNbdUri = buildNbdUri(exports.get(0));
		metadata.nbdUri = refreshedNbdUri;
		metadata.exportReleased = false;
		// Any recorded local block device belonged to the old export and is forgotten, with its
		// disconnect flag reset.
		metadata.localBlockDevice = null;
		metadata.localDeviceDisconnected = false;
		entity.setDirectWorkspacePath(refreshedNbdUri);
		entity.setDirectWorkspaceMetadata(serializeWorkspaceMetadata(metadata));
		persistTransferAndDisk(entity);
	}

	/**
	 * Saves the transfer, then mirrors its workspace path and metadata onto its disk row so that
	 * the disk and the transfer keep pointing at the same export. A missing disk ID or disk row
	 * skips only the mirroring.
	 */
	private void persistTransferAndDisk(ImageTransferSessionEntity entity) {
		if (entity == null) {
			return;
		}
		imageTransferSessionRepository.save(entity);
		if (!StringUtils.hasText(entity.getDiskId())) {
			return;
		}
		VirtualDiskEntity disk = virtualDiskRepository.findById(entity.getDiskId()).orElse(null);
		if (disk == null) {
			return;
		}
		disk.setDirectWorkspacePath(entity.getDirectWorkspacePath());
		disk.setDirectWorkspaceMetadata(entity.getDirectWorkspaceMetadata());
		virtualDiskRepository.save(disk);
	}

	private WorkspaceMetadata findWorkspace(ImageTransferSessionEntity entity) {
		if (entity == null) {
			return null;
		}
		return parseWorkspaceMetadata(entity.getDirectWorkspaceMetadata(), entity.getId());
	}

	/**
	 * Blank JSON means "no workspace" and returns null; malformed JSON throws with the owner ID.
	 * Missing keys become null strings or false flags, and non-string values are turned into
	 * strings.
	 */
	private WorkspaceMetadata parseWorkspaceMetadata(String metadataJson, String ownerId) {
		if (!StringUtils.hasText(metadataJson)) {
			return null;
		}
		try {
			Map<String, Object> raw = MAPPER.readValue(metadataJson, new TypeReference<Map<String, Object>>() {});
			WorkspaceMetadata metadata = new WorkspaceMetadata();
			metadata.primaryStorageUuid = toStringOrNull(raw.get("primaryStorageUuid"));
			metadata.primaryStorageType = toStringOrNull(raw.get("primaryStorageType"));
			metadata.hostUuid = toStringOrNull(raw.get("hostUuid"));
			metadata.clusterUuid = toStringOrNull(raw.get("clusterUuid"));
			metadata.carrierVmUuid = toStringOrNull(raw.get("carrierVmUuid"));
			metadata.volumeUuid = toStringOrNull(raw.get("volumeUuid"));
			metadata.nbdUri = toStringOrNull(raw.get("nbdUri"));
			metadata.localBlockDevice = toStringOrNull(raw.get("localBlockDevice"));
			metadata.carrierVmCreated = toBoolean(raw.get("carrierVmCreated"));
			metadata.detachedForTargetAttach = toBoolean(raw.get("detachedForTargetAttach"));
			metadata.exportReleased = toBoolean(raw.get("exportReleased"));
			metadata.localDeviceDisconnected = toBoolean(raw.get("localDeviceDisconnected"));
			return metadata;
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse direct volume metadata for " + ownerId, e);
		}
	}

	/**
	 * A LinkedHashMap keeps the key order fixed. Null fields are written as JSON nulls, which
	 * parseWorkspaceMetadata reads back as null.
	 */
	private String serializeWorkspaceMetadata(WorkspaceMetadata metadata) {
		try {
			Map<String, Object> raw = new LinkedHashMap<>();
			raw.put("primaryStorageUuid", metadata.primaryStorageUuid);
			raw.put("primaryStorageType", metadata.primaryStorageType);
			raw.put("hostUuid", metadata.hostUuid);
			raw.put("clusterUuid", metadata.clusterUuid);
			raw.put("carrierVmUuid", metadata.carrierVmUuid);
			raw.put("carrierVmCreated", metadata.carrierVmCreated);
			raw.put("volumeUuid", metadata.volumeUuid);
			raw.put("nbdUri", metadata.nbdUri);
			raw.put("localBlockDevice", metadata.localBlockDevice);
			raw.put("detachedForTargetAttach", metadata.detachedForTargetAttach);
			raw.put("exportReleased", metadata.exportReleased);
			raw.put("localDeviceDisconnected", metadata.localDeviceDisconnected);
			return MAPPER.writeValueAsString(raw);
		} catch (Exception e) {
			throw new RuntimeException("Failed to serialize direct volume metadata", e);
		}
	}

	private List<Map<String, Object>> buildCarrierRootDisks(String transferId) {
		Map<String, Object> root = new LinkedHashMap<>();
		root.put("name", "ovirt-direct-carrier-" + transferId + "-placeholder-root");
		root.put("size", DEFAULT_ROOT_SIZE_BYTES);
		root.put("boot", true);
		return Collections.singletonList(root);
	}

	/**
	 * Scans /dev/nbd0 to /dev/nbd255 and returns the first device whose sysfs size reads "0",
	 * meaning no export is mapped onto it. Devices without a device node or sysfs entry are
	 * skipped.
	 */
	private String findFreeNbdDevice() throws IOException {
		for (int index = 0; index < 256; index++) {
			Path device = Paths.get("/dev/nbd" + index);
			if (!Files.exists(device)) {
				continue;
			}
			Path sizePath = Paths.get("/sys/block/nbd" + index + "/size");
			if (!Files.exists(sizePath)) {
				continue;
			}
			String size = new String(Files.readAllBytes(sizePath), StandardCharsets.UTF_8).trim();
			if ("0".equals(size)) {
				return device.toString();
			}
		}
		throw new IOException("No free /dev/nbd device is available");
	}

	/**
	 * Polls the sysfs size of the device up to 60 times at 500 ms intervals, about 30 s in total,
	 * until it reports a non-zero size.
	 */
	private void waitForNbdDeviceReady(String device) throws IOException, InterruptedException {
		String blockName = Paths.get(device).getFileName().toString();
		Path sizePath = Paths.get("/sys/block", blockName, "size");
		for (int index = 0; index < 60; index++) {
			if (Files.exists(sizePath)) {
				String size = new String(Files.readAllBytes(sizePath), StandardCharsets.UTF_8).trim();
				if (!"0".equals(size) && !size.isEmpty()) {
					return;
				}
			}
			Thread.sleep(500L);
		}
		throw new IOException("Timed out waiting for mapped NBD device to become ready: " + device);
	}

	/**
	 * Stderr is merged into stdout and the whole output is read before waitFor, so the child
	 * process cannot block on a full output pipe. A non-zero exit throws with the command and its
	 * output.
	 */
	private String runCommand(List<String> command) throws IOException, InterruptedException {
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.redirectErrorStream(true);
		Process process = processBuilder.start();
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				output.append(line).append('\n');
			}
		}
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("Command exited " + exitCode + ": " + command + "\n" + output.toString());
		}
		return output.toString();
	}

	/**
	 * Any failure, including a non-zero exit, is only logged at debug level and never propagates.
	 */
	private void runCommandQuietly(List<String> command) {
		try {
			runCommand(command);
		} catch (Exception e) {
			log.debug("Ignoring command failure for {}: {}", command, e.getMessage());
		}
	}

	private String toStringOrNull(Object value) {
		return value != null ? String.valueOf(value) : null;
	}

	/**
	 * Accepts a real Boolean or any value whose string form is "true" in any case; null and every
	 * other value give false.
	 */
	private boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && Boolean.parseBoolean(String.valueOf(value));
	}

	/**
	 * Workspace state that is round-tripped through JSON on the disk or transfer record. The three
	 * release flags and carrierVmCreated record which teardown steps have finished, so that
	 * interrupted teardown can resume where it stopped.
	 */
	private static final class WorkspaceMetadata {
		private String primaryStorageUuid;
		private String primaryStorageType;
		private String hostUuid;
		private String clusterUuid;
		private String carrierVmUuid;
		private boolean carrierVmCreated;
		private String volumeUuid;
		private String nbdUri;
		private String localBlockDevice;
		private boolean detachedForTargetAttach;
		private boolean exportReleased;
		private boolean localDeviceDisconnected;
	}

	/**
	 * Where the volume and carrier VM are created. hostUuid is null for shared storage, and
	 * clusterUuid is always the first entry of clusterUuids, or null when that list is empty.
	 */
	private static final class StorageTarget {
		private final String primaryStorageUuid;
		private final String hostUuid;
		private final String clusterUuid;
		private final List<String> clusterUuids;
		private final String primaryStorageType;

		private StorageTarget(String primaryStorageUuid, String hostUuid, String clusterUuid, String primaryStorageType) {
			this(primaryStorageUuid, hostUuid, Collections.singletonList(clusterUuid), primaryStorageType);
		}

		private StorageTarget(String primaryStorageUuid, String hostUuid, List<String> clusterUuids, String primaryStorageType) {
			this.primaryStorageUuid = primaryStorageUuid;
			this.hostUuid = hostUuid;
			// The list is copied and made unmodifiable; a null list becomes empty.
			this.clusterUuids = clusterUuids != null ? Collections.unmodifiableList(new ArrayList<>(clusterUuids)) : Collections.emptyList();
			this.clusterUuid = this.clusterUuids.isEmpty() ? null : this.clusterUuids.get(0);
			this.primaryStorageType = primaryStorageType;
		}
	}

	/**
	 * Result of creating a carrier VM: its UUID and the cluster it was actually created on.
	 */
	private static final class CarrierVm {
		private final String vmUuid;
		private final String clusterUuid;

		private CarrierVm(String vmUuid, String clusterUuid) {
			this.vmUuid = vmUuid;
			this.clusterUuid = clusterUuid;
		}
	}

}
