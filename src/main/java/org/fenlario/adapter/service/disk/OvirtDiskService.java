/*
 * Serves oVirt-style disk operations on top of ZStack volumes and a local placeholder repository.
 * Listing queries volumes and skips those VolumeTypes.isNotMemory rejects. toDiskResponse then
 * turns each volume into a disk response, resolving a storage domain id and name through volume
 * system tags, the VM's host and local storage bindings, before search filtering and paging run in
 * memory. createDisk saves a placeholder entity, possibly re-keyed to the id of the volume
 * prepared for it; getDisk prefers a real volume and falls back to that placeholder. updateDisk
 * and deleteDisk both key off the same GUID-form disk id.
 */
package org.fenlario.adapter.service.disk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceConflictException;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.disk.dto.OvirtDiskDtos;
import org.fenlario.adapter.service.imagetransfer.direct.DirectVolumeNbdService;
import org.fenlario.adapter.service.storage.LocalStorageDomainService;
import org.fenlario.adapter.service.vm.OvirtVmWriteService;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.utils.disk.DiskFormatMapper;
import org.fenlario.adapter.utils.volume.VolumeTypes;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;
import org.fenlario.sdk.cloud.SystemTagInventory;
import org.fenlario.sdk.cloud.VmInstanceInventory;
import org.fenlario.sdk.cloud.VolumeInventory;

/**
 * Stateless apart from the injected collaborators, so one instance serves all accounts; every
 * query is scoped by the accountUuid passed in.
 */
@Service
public class OvirtDiskService {
    private static final Logger log = LoggerFactory.getLogger(OvirtDiskService.class);
    /**
     * System tag values on a volume that start with this prefix carry the host uuid of local
     * storage; findHostUuidTag strips it to get the uuid.
     */
    private static final String hostUuidTagPrefix = "localStorage::hostUuid::";
    /**
     * Parsed by matchesExpression as three groups: field name, operator and value (group 3 may be
     * absent and then counts as an empty value).
     */
    private static final Pattern searchExpressionPattern = SearchExpressions.SEARCH_PATTERN;

    private final VirtualDiskRepository virtualDiskRepository;
    private final ZStackQueryService zstackQueryService;
    private final OvirtVmWriteService vmWriteService;
    private final DirectVolumeNbdService directVolumeNbdService;
    private final LocalStorageDomainService localStorageDomainService;

    public OvirtDiskService(VirtualDiskRepository virtualDiskRepository,
                            ZStackQueryService zstackQueryService,
                            OvirtVmWriteService vmWriteService,
                            DirectVolumeNbdService directVolumeNbdService,
                            LocalStorageDomainService localStorageDomainService) {
        this.virtualDiskRepository = virtualDiskRepository;
        this.zstackQueryService = zstackQueryService;
        this.vmWriteService = vmWriteService;
        this.directVolumeNbdService = directVolumeNbdService;
        this.localStorageDomainService = localStorageDomainService;
    }

    /**
     * Without a search, start and limit go straight to the volume query. With a search, all
     * volumes are fetched and paged only after filtering, so a page of 10 holds 10 matches rather
     * than the matches among 10 volumes.
     */
    public OvirtDiskDtos.DiskListResponse listDisks(String accountUuid, Integer max, String search) {
        PagingParams paging = PagingParams.of(max, search);
        boolean hasSearch = StringUtils.hasText(paging.getSearch());
        List<VolumeInventory> volumes = zstackQueryService.queryVolumes(
                accountUuid, Collections.emptyList(),
                hasSearch ? null : paging.getStart(),
                hasSearch ? null : paging.getLimit());
        List<OvirtDiskDtos.DiskFullResponse> disks = new ArrayList<OvirtDiskDtos.DiskFullResponse>();
        for (VolumeInventory volume : volumes) {
            // Volumes VolumeTypes.isNotMemory rejects never become disks, so they neither count
            // toward pages nor match searches.
            if (!VolumeTypes.isNotMemory(volume)) continue;
            OvirtDiskDtos.DiskFullResponse disk = toDiskResponse(accountUuid, volume);
            if (hasSearch && !matchesSearch(disk, volume, paging.getSearch())) continue;
            disks.add(disk);
        }
        // Without a search the query already applied start and limit, so paging again here would
        // skip rows twice.
        if (hasSearch && paging.isPaginated()) {
            disks = pageDisks(disks, paging.getStart(), paging.getLimit());
        }
        return new OvirtDiskDtos.DiskListResponse(disks);
    }

    /**
     * All volumes are always fetched because the storage domain id is only known after
     * toDiskResponse resolves it per volume; paging is then done on the filtered list.
     */
    public OvirtDiskDtos.DiskListResponse listDisksInStorageDomain(
            String accountUuid, String storageDomainId, Integer max, String search) {
        PagingParams paging = PagingParams.of(max, search);
        List<VolumeInventory> volumes = zstackQueryService.queryVolumes(
                accountUuid, Collections.emptyList(), null, null);
        List<OvirtDiskDtos.DiskFullResponse> disks = new ArrayList<OvirtDiskDtos.DiskFullResponse>();
        for (VolumeInventory volume : volumes) {
            if (!VolumeTypes.isNotMemory(volume)) continue;
            OvirtDiskDtos.DiskFullResponse disk = toDiskResponse(accountUuid, volume);
            if (!matchesStorageDomain(disk, storageDomainId)) continue;
            if (StringUtils.hasText(paging.getSearch()) && !matchesSearch(disk, volume, paging.getSearch())) continue;
            disks.add(disk);
        }
        // pageDisks returns the list unpaged when no positive limit was given, so an unlimited
        // request gets every matching disk.
        return new OvirtDiskDtos.DiskListResponse(pageDisks(disks, paging.getStart(), paging.getLimit()));
    }

    /**
     * Blank or missing domain ids never match. The requested id is trimmed and compared
     * case-insensitively, but the disk's own ids are compared as stored.
     */
    private boolean matchesStorageDomain(OvirtDiskDtos.DiskFullResponse disk, String storageDomainId) {
        if (disk == null || disk.getStorageDomains() == null
                || disk.getStorageDomains().getStorageDomain() == null
                || !StringUtils.hasText(storageDomainId)) {
            return false;
        }
        String expected = storageDomainId.trim();
        for (OvirtDiskDtos.StorageDomainHrefId ref : disk.getStorageDomains().getStorageDomain()) {
            if (ref != null && StringUtils.hasText(ref.getId())
                    && ref.getId().equalsIgnoreCase(expected)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A search is OR groups of AND terms: a group matches only when every term matches, and the
     * first matching group returns true. For "name=a and status=ok or id=x", a disk named a with
     * status locked still matches if its id is x. A search that splits into no groups matches
     * everything.
     */
    private boolean matchesSearch(OvirtDiskDtos.DiskFullResponse disk, VolumeInventory volume, String search) {
        if (!StringUtils.hasText(search)) return true;
        List<String> orGroups = SearchExpressions.splitOrGroups(search);
        if (orGroups.isEmpty()) return true;
        for (String group : orGroups) {
            boolean matchedGroup = true;
            for (String expression : splitExpressions(group)) {
                if (!matchesExpression(disk, volume, expression)) {
                    matchedGroup = false;
                    break;
                }
            }
            if (matchedGroup) return true;
        }
        return false;
    }

    private List<String> splitExpressions(String search) {
        return SearchExpressions.splitAndTerms(search);
    }

    /**
     * An expression that does not fit the pattern, or names an unknown field, returns false, so it
     * fails its whole AND group instead of being skipped. The field is lowercased, so "Name" and
     * "name" are the same field; the value is unquoted before the operator-specific normalization.
     */
    private boolean matchesExpression(OvirtDiskDtos.DiskFullResponse disk, VolumeInventory volume, String expression) {
        Matcher matcher = searchExpressionPattern.matcher(expression);
        if (!matcher.matches()) {
            log.warn("Ignoring unsupported oVirt disk search expression: {}", expression);
            return false;
        }

        String field = matcher.group(1).trim().toLowerCase(Locale.ROOT);
        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        String expected = SearchExpressions.normalizeValue(
                rawOp, unquote(matcher.group(3) != null ? matcher.group(3).trim() : ""));

        Set<String> actualValues = collectFieldValues(disk, volume, field);
        if (actualValues == null) {
            log.warn("Ignoring unsupported oVirt disk search field: {}", field);
            return false;
        }
        return SearchExpressions.evaluate(actualValues, op, expected);
    }

    /**
     * Returns null only for unsupported fields; a supported field with no values yields an empty
     * set and SearchExpressions.evaluate decides the outcome. Several aliases map to each field.
     * Ids are offered both as the GUID disk id and as the raw volume uuid, so either form matches.
     */
    private Set<String> collectFieldValues(OvirtDiskDtos.DiskFullResponse disk, VolumeInventory volume, String field) {
        Set<String> values = new HashSet<String>();
        if ("name".equals(field) || "alias".equals(field)) {
            addValue(values, disk.getName());
            addValue(values, disk.getAlias());
            return values;
        }
        if ("id".equals(field) || "uuid".equals(field)) {
            addValue(values, disk.getId());
            addValue(values, volume != null ? volume.getUuid() : null);
            return values;
        }
        if ("storage".equals(field)
                || "datastore".equals(field)
                || "data_store".equals(field)
                || "storage_domain".equals(field)
                || "storagedomain".equals(field)) {
            // The storage field offers the raw primary storage uuid, its GUID form and every
            // resolved domain id, which may be a local binding id rather than the primary storage
            // id.
            addValue(values, volume != null ? volume.getPrimaryStorageUuid() : null);
            if (volume != null && StringUtils.hasText(volume.getPrimaryStorageUuid())) {
                addValue(values, DiskGuidCodec.toGuid(volume.getPrimaryStorageUuid()));
            }
            if (disk.getStorageDomains() != null && disk.getStorageDomains().getStorageDomain() != null) {
                for (OvirtDiskDtos.StorageDomainHrefId storageDomain : disk.getStorageDomains().getStorageDomain()) {
                    addValue(values, storageDomain != null ? storageDomain.getId() : null);
                }
            }
            return values;
        }
        // VM matching accepts the raw VM uuid or its GUID form; a detached volume contributes
        // nothing.
        if ("vm".equals(field) || "vm_id".equals(field) || "vmid".equals(field)) {
            addValue(values, volume != null ? volume.getVmInstanceUuid() : null);
            if (volume != null && StringUtils.hasText(volume.getVmInstanceUuid())) {
                addValue(values, DiskGuidCodec.toGuid(volume.getVmInstanceUuid()));
            }
            return values;
        }
        if ("status".equals(field)) {
            addValue(values, disk.getStatus());
            return values;
        }
        return null;
    }

    /**
     * Blank values are dropped and the rest trimmed, so padding in stored names cannot defeat an
     * equality match.
     */
    private void addValue(Set<String> values, String value) {
        if (StringUtils.hasText(value)) values.add(value.trim());
    }

    private boolean matchesValue(String actual, String expected) {
        return SearchExpressions.valueMatches(actual, expected);
    }

    /**
     * Strips exactly one pair of matching outer quotes, and only when the value is longer than one
     * character: "\"abc\"" becomes abc, a lone quote stays as it is, and "'abc\"" stays untouched
     * because the quotes differ.
     */
    private String unquote(String value) {
        String unquoted = value != null ? value : "";
        if (unquoted.length() > 1 && ((unquoted.startsWith("\"") && unquoted.endsWith("\""))
                || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    /**
     * A null, empty or non-positive limit returns the same list object, unpaged. A null or
     * negative start counts as 0. With 25 disks, start 20 and limit 10 gives subList(20, 25),
     * which is 5 disks; start 30 gives an empty list. The sublist is copied so the result does not
     * depend on the source list.
     */
    private List<OvirtDiskDtos.DiskFullResponse> pageDisks(List<OvirtDiskDtos.DiskFullResponse> disks,
                                                           Integer start,
                                                           Integer limit) {
        if (disks == null || disks.isEmpty() || limit == null || limit <= 0) return disks;
        int from = start != null && start > 0 ? start : 0;
        if (from >= disks.size()) return Collections.emptyList();
        return new ArrayList<OvirtDiskDtos.DiskFullResponse>(
                disks.subList(from, Math.min(disks.size(), from + limit)));
    }

    /**
     * The two random ids differ in lifetime: diskId may be replaced by the prepared volume id,
     * while imageId only appears in this response and is never saved. A missing initial size
     * becomes "0". Only the first requested storage domain is kept.
     */
    public OvirtDiskDtos.DiskFullResponse createDisk(String accountUuid, OvirtDiskDtos.CreateDiskRequest request) {
        String diskId = UUID.randomUUID().toString();
        String imageId = UUID.randomUUID().toString();

        String name = request.getName();
        String provisionedSize = request.getProvisionedSize() != null ? String.valueOf(request.getProvisionedSize()) : null;
        String initialSize = request.getInitialSize() != null ? String.valueOf(request.getInitialSize()) : "0";
        String format = request.getFormat();
        String storageDomainId = null;
        if (request.getStorageDomains() != null && request.getStorageDomains().getStorageDomain() != null
                && !request.getStorageDomains().getStorageDomain().isEmpty()) {
            storageDomainId = request.getStorageDomains().getStorageDomain().get(0).getId();
        }

        // The entity is fully populated before prepareDiskWorkspace receives it, and the id swap
        // happens afterwards, so both the saved row and the response carry the final id.
        VirtualDiskEntity entity = new VirtualDiskEntity(diskId, name, provisionedSize);
        entity.setFormat(format);
        entity.setStorageDomainId(storageDomainId);
        entity.setInitialSize(initialSize);
        directVolumeNbdService.prepareDiskWorkspace(accountUuid, entity);
        String directVolumeDiskId = resolveDirectVolumeDiskId(entity);
        if (StringUtils.hasText(directVolumeDiskId) && !directVolumeDiskId.equals(diskId)) {
            // Expose the prepared ZStack volume id as the oVirt disk id instead of the placeholder.
            log.info("Using prepared direct volume {} as new oVirt disk id instead of placeholder {}",
                    directVolumeDiskId, diskId);
            entity.setId(directVolumeDiskId);
            diskId = directVolumeDiskId;
        }
        // Saved only after the possible id change; getDisk and deleteDisk later look placeholders
        // up by this id.
        virtualDiskRepository.save(entity);

        return new OvirtDiskDtos.DiskFullResponse(
                diskId, name, provisionedSize, initialSize, format, imageId, storageDomainId
        );
    }

    /**
     * Returns the prepared volume id in canonical GUID form, or null. A lookup failure is logged
     * and swallowed so disk creation continues with the random id. An id that
     * DiskGuidCodec.fromGuid accepts is round-tripped to canonical form. If fromGuid rejects it, a
     * bare 32-hex-character id is still converted with toGuid. Anything else gives null.
     */
    private String resolveDirectVolumeDiskId(VirtualDiskEntity entity) {
        if (directVolumeNbdService == null || entity == null) {
            return null;
        }
        String volumeUuid;
        try {
            volumeUuid = directVolumeNbdService.getWorkspaceVolumeUuid(entity);
        } catch (RuntimeException e) {
            log.warn("Failed to resolve prepared direct volume disk id for {}: {}",
                    entity.getId(), e.getMessage());
            return null;
        }
        if (!StringUtils.hasText(volumeUuid)) {
            return null;
        }
        String trimmed = volumeUuid.trim();
        try {
            return DiskGuidCodec.toGuid(DiskGuidCodec.fromGuid(trimmed));
        } catch (IllegalArgumentException ignored) {
            if (trimmed.matches("(?i)[0-9a-f]{32}")) {
                return DiskGuidCodec.toGuid(trimmed);
            }
        }
        return null;
    }

    /**
     * The GUID-form id is converted to the raw uuid for the ZStack query, so a real volume always
     * wins over a placeholder with the same id. The placeholder lookup uses diskId exactly as
     * given, not the raw form.
     */
    public OvirtDiskDtos.DiskFullResponse getDisk(String accountUuid, String diskId) {
        String rawId = DiskGuidCodec.fromGuid(diskId);
        List<VolumeInventory> volumes = zstackQueryService.queryVolumes(
                accountUuid, Collections.singletonList("uuid=" + rawId));
        if (volumes != null && !volumes.isEmpty()) {
            return toDiskResponse(accountUuid, volumes.get(0));
        }

        VirtualDiskEntity entity = virtualDiskRepository.findById(diskId).orElse(null);
        if (entity != null) {
            // A placeholder reports its initial size (default "0") as the actual size and gets a
            // fresh random image id on every call, so the image id is not stable across reads.
            String placeholderActual = entity.getInitialSize() != null ? entity.getInitialSize() : "0";
            return new OvirtDiskDtos.DiskFullResponse(
                    entity.getId(), entity.getName(), entity.getProvisionedSize(),
                    placeholderActual, entity.getFormat(),
                    UUID.randomUUID().toString(), entity.getStorageDomainId(),
                    resolveStorageDomainName(accountUuid, entity.getStorageDomainId(), null)
            );
        }

        // Reached only when neither the volume query nor the repository knows the id; updateDisk
        // relies on this to reject unknown disks.
        throw new ResourceNotFoundException("Disk not found: " + diskId);
    }

    /**
     * The image id is the disk id itself. A volume without a name is shown as "disk-" plus the
     * first 8 characters of its GUID. The storage domain id must be resolved first because the
     * name lookup takes it as input.
     */
    private OvirtDiskDtos.DiskFullResponse toDiskResponse(String accountUuid, VolumeInventory vol) {
        String volId = DiskGuidCodec.toGuid(vol.getUuid());
        String name = vol.getName() != null ? vol.getName() : "disk-" + volId.substring(0, 8);
        String actualSize = String.valueOf(vol.getActualSize());
        String provisionedSize = String.valueOf(vol.getSize());
        String format = DiskFormatMapper.toOvirtFormat(vol.getFormat());
        String imageId = volId;
        String storageDomainId = resolveStorageDomainId(accountUuid, vol);
        String storageDomainName = resolveStorageDomainName(accountUuid, storageDomainId, vol);

        return new OvirtDiskDtos.DiskFullResponse(
                volId, name, provisionedSize, actualSize, format, imageId,
                storageDomainId, storageDomainName
        );
    }

    /**
     * A local storage binding's description wins. Errors from that lookup are swallowed so the
     * primary storage query can still run. That query uses the volume's primary storage uuid when
     * present, else the domain id converted back to a raw uuid. A storage without a name falls
     * back to the domain id, while a missing storage or a failed query gives null.
     */
    private String resolveStorageDomainName(String accountUuid, String storageDomainId, VolumeInventory volume) {
        if (!StringUtils.hasText(storageDomainId)) {
            return null;
        }
        try {
            Optional<LocalStorageDomainService.StorageDomainBinding> localDomain =
                    localStorageDomainService.resolve(accountUuid, storageDomainId);
            if (localDomain != null && localDomain.isPresent()) {
                return describeLocalDomain(localDomain.get());
            }
        } catch (RuntimeException ignored) {
        }
        String primaryStorageUuid = volume != null && StringUtils.hasText(volume.getPrimaryStorageUuid())
                ? volume.getPrimaryStorageUuid()
                : normalizeUuid(storageDomainId);
        if (!StringUtils.hasText(primaryStorageUuid)) {
            return null;
        }
        try {
            List<PrimaryStorageInventory> primaryStorages = zstackQueryService.queryPrimaryStorages(
                    accountUuid, Collections.singletonList("uuid=" + primaryStorageUuid));
            if (primaryStorages == null || primaryStorages.isEmpty()) {
                return null;
            }
            PrimaryStorageInventory primaryStorage = primaryStorages.get(0);
            return StringUtils.hasText(primaryStorage.getName()) ? primaryStorage.getName() : storageDomainId;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A binding is described as "<primary storage name>-<host name>", e.g. "ps1-host7", falling
     * back to the binding id when the storage has no name and omitting the host part when the host
     * has no name.
     */
    private String describeLocalDomain(LocalStorageDomainService.StorageDomainBinding domain) {
        PrimaryStorageInventory primaryStorage = domain.getPrimaryStorage();
        String name = primaryStorage != null && StringUtils.hasText(primaryStorage.getName())
                ? primaryStorage.getName()
                : domain.getId();
        if (domain.getHost() != null && StringUtils.hasText(domain.getHost().getName())) {
            return name + "-" + domain.getHost().getName();
        }
        return name;
    }

    /**
     * Converts a domain id to a raw uuid: first through DiskGuidCodec.fromGuid, otherwise by
     * removing dashes and accepting exactly 32 hex characters in lowercase. Other input gives
     * null.
     */
    private String normalizeUuid(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        try {
            return DiskGuidCodec.fromGuid(value.trim());
        } catch (IllegalArgumentException ignored) {
            String compact = value.trim().replace("-", "");
            if (compact.matches("(?i)[0-9a-f]{32}")) {
                return compact.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /**
     * When a host uuid is known, the id of the local storage binding for that primary storage and
     * host pair is used. Otherwise, or when no binding id comes back, the id is the GUID form of
     * the primary storage uuid. A volume without primary storage gets no domain.
     */
    private String resolveStorageDomainId(String accountUuid, VolumeInventory volume) {
        if (volume == null || !StringUtils.hasText(volume.getPrimaryStorageUuid())) {
            return null;
        }
        String hostUuid = resolveHostUuid(accountUuid, volume);
        if (StringUtils.hasText(hostUuid)) {
            String localStorageDomainId = localStorageDomainService
                    .ensureBinding(accountUuid, volume.getPrimaryStorageUuid(), hostUuid)
                    .map(LocalStorageDomainService.StorageDomainBinding::getId)
                    .orElse(null);
            if (StringUtils.hasText(localStorageDomainId)) {
                return localStorageDomainId;
            }
        }
        return DiskGuidCodec.toGuid(volume.getPrimaryStorageUuid());
    }

    /**
     * The volume's host tag is tried first. Only when it is absent and the volume is attached to a
     * VM does a VM query run, preferring the current host over the last host. This adds up to two
     * remote queries per listed volume.
     */
    private String resolveHostUuid(String accountUuid, VolumeInventory volume) {
        String hostUuid = findHostUuidTag(accountUuid, volume != null ? volume.getUuid() : null);
        if (StringUtils.hasText(hostUuid) || volume == null || !StringUtils.hasText(volume.getVmInstanceUuid())) {
            return hostUuid;
        }

        List<VmInstanceInventory> vms = zstackQueryService.queryVmInstances(
                accountUuid, Collections.singletonList("uuid=" + volume.getVmInstanceUuid()));
        if (vms == null || vms.isEmpty()) {
            return null;
        }
        VmInstanceInventory vm = vms.get(0);
        return firstNonBlank(vm != null ? vm.getHostUuid() : null,
                vm != null ? vm.getLastHostUuid() : null);
    }

    /**
     * The first tag carrying the prefix with a non-blank remainder wins, e.g.
     * "localStorage::hostUuid::abc" gives abc. A blank account or volume uuid skips the query
     * entirely.
     */
    private String findHostUuidTag(String accountUuid, String volumeUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(volumeUuid)) {
            return null;
        }
        List<SystemTagInventory> tags = zstackQueryService.querySystemTags(
                accountUuid,
                Arrays.asList("resourceUuid=" + volumeUuid, "resourceType=VolumeVO"));
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        for (SystemTagInventory tag : tags) {
            String value = tag != null ? tag.getTag() : null;
            if (!StringUtils.hasText(value)) {
                continue;
            }
            String normalized = value.trim();
            if (normalized.startsWith(hostUuidTagPrefix)) {
                String hostUuid = normalized.substring(hostUuidTagPrefix.length()).trim();
                if (StringUtils.hasText(hostUuid)) {
                    return hostUuid;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-blank argument trimmed, or null when all are blank.
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.hasText(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /** PUT /disks/{id}: status=locked + VM attachment; body length logged only at DEBUG. */
    public OvirtDiskDtos.DiskFullResponse updateDisk(String accountUuid, String diskId, String body) {
        // Calling getDisk first makes an unknown id throw ResourceNotFoundException before any
        // other work. Status is always reported as locked.
        OvirtDiskDtos.DiskFullResponse response = getDisk(accountUuid, diskId);
        response.setStatus("locked");
        String rawId = DiskGuidCodec.fromGuid(diskId);
        // The volume is queried a second time only to learn its VM attachment; placeholders have
        // no volume and so are returned without vms.
        List<VolumeInventory> volumes = zstackQueryService.queryVolumes(
                accountUuid, Collections.singletonList("uuid=" + rawId));
        if (!volumes.isEmpty()) {
            String vmUuid = volumes.get(0).getVmInstanceUuid();
            if (vmUuid != null && !vmUuid.isEmpty()) {
                // The VM reference uses the GUID form of the VM uuid in both the href and the id.
                String vmOvirtId = DiskGuidCodec.toGuid(vmUuid);
                OvirtDiskDtos.VmHrefId vmRef =
                        new OvirtDiskDtos.VmHrefId("/ovirt-engine/api/vms/" + vmOvirtId, vmOvirtId);
                response.setVms(new OvirtDiskDtos.VmsResp(Collections.singletonList(vmRef)));
            }
        }
        // Placeholder update: the request body is not applied upstream.
        if (log.isDebugEnabled()) {
            log.debug("PUT /disks/{} applied placeholder update (bodyBytes={})",
                    diskId, body != null ? body.length() : 0);
        }
        return response;
    }

    /**
     * noRollbackFor keeps the save before the conflict exception from being rolled back, so the
     * caller sees a conflict while the placeholder row survives for a retry.
     */
    @Transactional(noRollbackFor = ResourceConflictException.class)
    public void deleteDisk(String accountUuid, String diskId) {
        // The placeholder is read before artifact cleanup. Artifact cleanup runs even when no
        // placeholder exists, so deleting a disk known only as a volume still reaches it.
        VirtualDiskEntity disk = virtualDiskRepository.findById(diskId).orElse(null);
        vmWriteService.cleanupDiskArtifacts(accountUuid, diskId);
        if (disk != null && directVolumeNbdService.hasPreparedWorkspace(disk)) {
            boolean cleanupComplete = directVolumeNbdService.cleanupDiskWorkspace(accountUuid, disk, false);
            // When workspace cleanup reports incomplete, the placeholder is saved rather than
            // deleted and the call fails with a conflict. The row therefore remains and the delete
            // can be repeated.
            if (!cleanupComplete) {
                virtualDiskRepository.save(disk);
                throw new ResourceConflictException(
                        "Disk cleanup is incomplete for " + diskId
                                + "; retry after attachments are removed");
            }
        }
        // Runs whether or not a placeholder existed.
        virtualDiskRepository.deleteById(diskId);
        log.info("Deleted virtual disk placeholder: {}", diskId);
    }
}
