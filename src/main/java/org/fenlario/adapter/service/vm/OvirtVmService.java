/*
 * Serves oVirt-style read requests for virtual machines from backend inventory: VM lists and
 * single VMs, disk attachments, NICs, reported devices, and an OVF document with embedded
 * metadata. Listings run through PagingParams and translate the oVirt search text into backend
 * conditions with planSearch and toCondition. When a search has OR groups or fields the backend
 * cannot filter, merging, filtering, sorting and paging happen in memory instead. Each VM is
 * assembled by buildVm, which inlines disk attachments, NICs and tags only when asked. A restore
 * session stored under the VM's GUID overrides CPU topology, OS, firmware and disk interfaces, and
 * limits which NICs and volumes show; these values come from the session's parsed create payload
 * JSON. The class keeps no mutable state of its own: the alias maps are built once and are
 * unmodifiable.
 */
package org.fenlario.adapter.service.vm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.persistence.DetachedDiskRepository;
import org.fenlario.adapter.persistence.RestoreVmSessionRepository;
import org.fenlario.adapter.persistence.VirtualDiskRepository;
import org.fenlario.adapter.persistence.entity.DetachedDiskEntity;
import org.fenlario.adapter.persistence.entity.RestoreVmSessionEntity;
import org.fenlario.adapter.persistence.entity.VirtualDiskEntity;
import org.fenlario.adapter.service.imagetransfer.direct.DirectVolumeNbdService;
import org.fenlario.adapter.service.storage.LocalStorageDomainService;
import org.fenlario.adapter.service.tag.OvirtTagService;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.utils.disk.DiskFormatMapper;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.OvfMetadata;
import org.fenlario.adapter.utils.ovirt.OvfUserProperties;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.utils.ovirt.VmStateMapper;
import org.fenlario.adapter.utils.volume.VolumeTypes;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.ClusterInventory;
import org.fenlario.sdk.cloud.HostInventory;
import org.fenlario.sdk.cloud.L3NetworkInventory;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;
import org.fenlario.sdk.cloud.SystemTagInventory;
import org.fenlario.sdk.cloud.UsedIpInventory;
import org.fenlario.sdk.cloud.UserTagInventory;
import org.fenlario.sdk.cloud.VmInstanceInventory;
import org.fenlario.sdk.cloud.VmNicInventory;
import org.fenlario.sdk.cloud.VolumeInventory;
import org.fenlario.sdk.cloud.ZoneInventory;

/**
 * Service for interacting with zstack VM instances.
 */
@Service
public class OvirtVmService {

    private static final Logger log = LoggerFactory.getLogger(OvirtVmService.class);
    /**
     * Backend condition that keeps destroyed instances out of results. It enters queries through
     * baseConditions and the full VM scan in hostCondition; findVm does not add it.
     */
    private static final String notDestroyedCondition = "state!=Destroyed";
    /**
     * Placed in a uuid condition by uuidCondition and hostCondition when a non-negated search
     * resolves to no ids.
     */
    private static final String nullUuid = "00000000000000000000000000000000";
    /**
     * Fallback for missing VM, disk and volume descriptions, so the DTOs and the OVF carry a value
     * rather than null.
     */
    private static final String emptyValue = "";
    /**
     * Shared Jackson mapper. Every payload helper below reparses the session's JSON text with it
     * on each call.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Last fallback for the platform in buildVmInitialization, used when neither the session
     * payload nor the inventory supplies one.
     */
    private static final String otherPlatform = "Other";
    /**
     * System tag prefix read by parseCpuModeTag. The text after it is taken as the VM's CPU mode.
     */
    private static final String cpuModeTagPrefix = "resourceConfig::kvm::vm.cpuMode::";
    /**
     * Volume system tag prefix read by hostUuidFromTags. The rest of the tag is the host uuid that
     * a local-storage volume lives on.
     */
    private static final String localStorageHostPrefix = "localStorage::hostUuid::";

    /**
     * Lower-case oVirt sort names mapped to the only four backend fields that sortKey can also
     * sort in memory: name, uuid, state and createDate.
     */
    private static final Map<String, String> sortFieldAliases = buildSortFieldAliases();
    /**
     * Lower-case oVirt search field names mapped to backend fields. The values tag, network and
     * storage are resolved by buildUuidCondition rather than sent as they are.
     */
    private static final Map<String, String> searchFieldAliases = buildSearchFieldAliases();
    /**
     * oVirt status words mapped to backend state names. normalizeFieldValue reads it for state
     * terms, and values not in the map pass through unchanged.
     */
    private static final Map<String, String> powerStateAliases = buildPowerStateAliases();
    /**
     * Used by both parseLocalFilter and toCondition. Group 1 is read as the field, group 2 as the
     * raw operator, and the optional group 3 as the value.
     */
    private static final Pattern searchPattern = SearchExpressions.SEARCH_PATTERN;

    /**
     * All backend reads go through this service. Each call is scoped by the account uuid passed
     * down from the public methods.
     */
    private final ZStackQueryService queryService;
    private final OvirtTagService tagService;
    /**
     * Restore sessions are looked up by the VM's oVirt GUID, not its raw uuid. A missing session
     * means the backend inventory is shown unmodified.
     */
    private final RestoreVmSessionRepository restoreSessionRepository;
    /**
     * Records of disks hidden from a VM's attachment list. They are keyed by VM GUID and filtered
     * in buildDiskAttachments.
     */
    private final DetachedDiskRepository detachedDiskRepository;
    /**
     * Resolves storage domain ids to bindings of primary storage plus host. It is used both for
     * search targets and for naming the storage domains of attachments.
     */
    private final LocalStorageDomainService localStorageDomainService;
    /**
     * Read together with directVolumeNbdService in findDirectDisk to map a backend volume to a
     * virtual disk record with its own id.
     */
    private final VirtualDiskRepository virtualDiskRepository;
    private final DirectVolumeNbdService directVolumeNbdService;

    /**
     * Spring supplies every collaborator through this constructor, and nothing else is set up
     * afterwards.
     */
    public OvirtVmService(
            ZStackQueryService zstackQueryService,
            OvirtTagService tagService,
            RestoreVmSessionRepository restoreVmSessionRepository,
            DetachedDiskRepository detachedDiskRepository,
            LocalStorageDomainService localStorageDomainService,
            VirtualDiskRepository virtualDiskRepository,
            DirectVolumeNbdService directVolumeNbdService
    ) {
        this.queryService = zstackQueryService;
        this.tagService = tagService;
        this.restoreSessionRepository = restoreVmSessionRepository;
        this.detachedDiskRepository = detachedDiskRepository;
        this.localStorageDomainService = localStorageDomainService;
        this.virtualDiskRepository = virtualDiskRepository;
        this.directVolumeNbdService = directVolumeNbdService;
    }

    /**
     * Returns true when the {@code follow} query parameter requests the given resource,
     * either as a top-level resource name (e.g. {@code disk_attachments}) or a sub-field
     * thereof (e.g. {@code disk_attachments.disk}). A null or empty {@code follow} means
     * nothing is requested via follow.
     */
    private static boolean followsResource(String follow, String resource) {
        if (follow == null || follow.isEmpty()) {
            return false;
        }
        // Each comma-separated entry is trimmed and must equal the resource name or start with it
        // plus a dot. For example, "tags, disk_attachments.disk" requests tags and
        // disk_attachments, while "nicsx" requests nothing.
        for (String part : follow.split(",")) {
            String trimmed = part.trim();
            if (trimmed.equals(resource) || trimmed.startsWith(resource + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists all VMs visible to the operation account.
     */
    public OvirtVmDtos.VmListResponse listVms(String accountUuid, String search, Integer max, String follow) {
        // No base expression is passed, so an unfiltered call without search text gets disk
        // attachments and NICs inlined by default.
        return listVmsWithExpression(accountUuid, search, max, follow, null);
    }

    private OvirtVmDtos.VmListResponse listVmsWithExpression(
            String accountUuid,
            String search,
            Integer max,
            String follow,
            String baseExpression
    ) {
        // PagingParams.of derives the start, limit, sort field, sort direction and remaining
        // search text from max and the search string; the code below reads all five from it.
        PagingParams paging = PagingParams.of(max, search);
        // A base expression is AND-ed into every OR group of the user's search rather than
        // prefixed once, so the scope holds in each alternative.
        String effectiveSearch = StringUtils.hasText(baseExpression)
                ? applyBaseExpression(baseExpression, paging.getSearch())
                : paging.getSearch();
        // An unknown sort name maps to null. The listing then runs unsorted, and the warning is
        // the only trace of the ignored field.
        String sortBy = mapSortField(paging.getSortBy());
        if (paging.getSortBy() != null && sortBy == null) {
            log.warn("Ignoring unsupported oVirt VM sort field: {}", paging.getSortBy());
        }

        List<VmInstanceInventory> vms = queryVmsPaged(accountUuid, paging, sortBy, effectiveSearch);

        // Sub-resources are inlined when requested via `follow`. Unfiltered listings
        // (no search and no base expression) inline disk attachments and NICs by default;
        // tags are only inlined when followed.
        boolean defaultInlineInventory = !StringUtils.hasText(baseExpression)
                && !StringUtils.hasText(paging.getSearch());
        boolean inlineDiskAttachments = defaultInlineInventory || followsResource(follow, "disk_attachments");
        boolean inlineNics = defaultInlineInventory || followsResource(follow, "nics");
        boolean inlineTags = followsResource(follow, "tags");

        List<OvirtVmDtos.Vm> items = new ArrayList<>();
        // Every inlined sub-resource issues its own repository and backend queries per VM. Larger
        // pages with default inlining therefore cost proportionally more lookups.
        for (VmInstanceInventory inv : vms) {
            String rawId = inv.getUuid();
            String vmIdGuid = DiskGuidCodec.toGuid(rawId);
            OvirtVmDtos.DiskAttachmentListResponse diskAttachments = null;
            OvirtVmDtos.NicListResponse nics = null;
            OvirtVmDtos.VmTags tags = null;
            if (inlineDiskAttachments) {
                diskAttachments = buildDiskAttachments(accountUuid, rawId, vmIdGuid);
            }
            if (inlineNics) {
                nics = buildNics(accountUuid, rawId, vmIdGuid);
            }
            if (inlineTags) {
                tags = buildTags(accountUuid, rawId, vmIdGuid);
            }
            // List entries never carry an initialization or OVF; only getVm with allContent builds
            // one.
            items.add(buildVm(accountUuid, inv, diskAttachments, nics, tags, null));
        }
        return new OvirtVmDtos.VmListResponse(items);
    }

    public OvirtVmDtos.VmListResponse listVmsByDatacenter(
            String accountUuid,
            String datacenterId,
            String search,
            Integer max,
            String follow
    ) {
        // "datacenter" maps to zoneUuid, a host-scoped field. Given a GUID id,
        // resolveFieldCondition declines it and normalizeFieldValue converts it with fromGuid into
        // a zoneUuid equality condition.
        return listVmsWithExpression(accountUuid, search, max, follow, "datacenter=" + datacenterId);
    }

    public OvirtVmDtos.VmListResponse listVmsByCluster(
            String accountUuid,
            String clusterId,
            String search,
            Integer max,
            String follow
    ) {
        // "cluster" maps to clusterUuid and follows the same path as the datacenter scope: a GUID
        // is converted, and a name is expanded into matching cluster ids.
        return listVmsWithExpression(accountUuid, search, max, follow, "cluster=" + clusterId);
    }

    public OvirtVmDtos.VmListResponse listVmsByHost(
            String accountUuid,
            String hostId,
            String search,
            Integer max,
            String follow
    ) {
        // "host" maps to hostUuid, which hostCondition turns into the set of VMs whose current or
        // last host matches. Stopped VMs that last ran on the host are included.
        return listVmsWithExpression(accountUuid, search, max, follow, "host=" + hostId);
    }

    public OvirtVmDtos.VmListResponse listVmsByStorageDomain(
            String accountUuid,
            String storageDomainId,
            String search,
            Integer max,
            String follow
    ) {
        // "storage" is a pseudo-field. buildUuidCondition turns it into the uuids of VMs with
        // volumes on the matching primary storage, narrowed to one host for local-storage domains.
        return listVmsWithExpression(accountUuid, search, max, follow, "storage=" + storageDomainId);
    }

    public OvirtVmDtos.VmListResponse listVmsByTag(
            String accountUuid,
            String tagId,
            String search,
            Integer max,
            String follow
    ) {
        // The tag id is resolved to VM uuids first. With no matches, uuidCondition yields the
        // nullUuid condition rather than an unscoped listing.
        Set<String> vmUuids = findVmUuidsByTag(accountUuid, tagId);
        return listVmsWithExpression(accountUuid, search, max, follow, uuidCondition("uuid", vmUuids, false));
    }

    /**
     * Distributes the base expression over the OR groups. For example, base "cluster=X" with
     * groups name=a and name=b becomes "(cluster=X and name=a) or (cluster=X and name=b)". Blank
     * or ungrouped search returns the base alone.
     */
    private String applyBaseExpression(String baseExpression, String search) {
        if (!StringUtils.hasText(search)) {
            return baseExpression;
        }
        List<String> groups = SearchExpressions.splitOrGroups(search);
        if (groups.isEmpty()) {
            return baseExpression;
        }
        List<String> combinedGroups = new ArrayList<>();
        for (String group : groups) {
            combinedGroups.add("(" + baseExpression + " and " + group + ")");
        }
        return String.join(" or ", combinedGroups);
    }

    private Set<String> findVmUuidsByTag(String accountUuid, String tagId) {
        Set<String> vmUuids = new HashSet<>();
        // An id that parseUuid rejects yields an empty set, which the caller turns into the
        // nullUuid condition.
        String rawTagPatternUuid = parseUuid(tagId);
        if (!StringUtils.hasText(rawTagPatternUuid)) {
            return vmUuids;
        }
        for (UserTagInventory tag : queryService.queryUserTags(
                accountUuid,
                Collections.singletonList("resourceType=VmInstanceVO")
        )) {
            // Tag pattern uuids go through toRawUuid, so a pattern stored in either GUID or raw
            // form matches the parsed tag id. Tags without a resource uuid are skipped.
            if (tag == null || !rawTagPatternUuid.equals(toRawUuid(tag.getTagPatternUuid())) || !StringUtils.hasText(tag.getResourceUuid())) {
                continue;
            }
            vmUuids.add(tag.getResourceUuid());
        }
        return vmUuids;
    }

    /**
     * Unlike parseUuid, a value that fromGuid rejects is returned unchanged instead of null; only
     * blank input yields null.
     */
    private String toRawUuid(String uuid) {
        if (!StringUtils.hasText(uuid)) {
            return null;
        }
        try {
            return DiskGuidCodec.fromGuid(uuid);
        } catch (IllegalArgumentException ignored) {
            return uuid;
        }
    }

    /**
     * With several OR groups, each group is queried unpaged and results are merged in first-seen
     * order, deduplicated by uuid, sorted and paged in memory. For example, groups returning
     * [v1,v2] and [v2,v3] merge to [v1,v2,v3], and start 1 with limit 1 gives [v2]. One group
     * keeps paging in the backend.
     */
    private List<VmInstanceInventory> queryVmsPaged(
            String accountUuid,
            PagingParams paging,
            String sortBy,
            String effectiveSearch
    ) {
        List<String> orGroups = SearchExpressions.splitOrGroups(effectiveSearch);
        if (orGroups.size() > 1) {
            List<VmInstanceInventory> merged = new ArrayList<>();
            Set<String> seenUuids = new HashSet<>();
            for (String group : orGroups) {
                for (VmInstanceInventory vm : queryVms(
                        accountUuid,
                        group,
                        null,
                        null,
                        sortBy,
                        paging.getSortDirection()
                )) {
                    // seenUuids.add returns false for a VM already taken from an earlier group.
                    // VMs without a uuid are dropped entirely.
                    if (vm != null && StringUtils.hasText(vm.getUuid()) && seenUuids.add(vm.getUuid())) {
                        merged.add(vm);
                    }
                }
            }
            // Each group was sorted separately by the backend, so the concatenation must be
            // re-sorted before paging. Without a sort field the order stays group by group.
            sortVms(merged, sortBy, paging.getSortDirection());
            return pageVms(merged, paging.getStart(), paging.getLimit());
        }
        return queryVms(accountUuid, effectiveSearch, paging.getStart(), paging.getLimit(), sortBy, paging.getSortDirection());
    }

    /**
     * Sorts merged OR-group results in memory by the mapped sort field.
     */
    private void sortVms(List<VmInstanceInventory> vms, String sortBy, String sortDirection) {
        if (vms == null || vms.size() < 2 || !StringUtils.hasText(sortBy)) {
            return;
        }
        final boolean desc = "desc".equalsIgnoreCase(sortDirection);
        Collections.sort(vms, new Comparator<VmInstanceInventory>() {
            @Override
            public int compare(VmInstanceInventory left, VmInstanceInventory right) {
                int result = compareNullsLast(sortKey(left, sortBy), sortKey(right, sortBy));
                // Negating the whole comparison also flips null placement, so descending order
                // puts VMs with a missing key first.
                return desc ? -result : result;
            }
        });
    }

    /**
     * String keys are lower-cased with Locale.ROOT so name, uuid and state sort without regard to
     * case. Any other field gives null for every VM, so all compare equal and the stable sort
     * keeps the merged order.
     */
    private Comparable sortKey(VmInstanceInventory vm, String sortBy) {
        if (vm == null || sortBy == null) {
            return null;
        }
        if ("name".equals(sortBy)) {
            return toLowerOrNull(vm.getName());
        }
        if ("uuid".equals(sortBy)) {
            return toLowerOrNull(vm.getUuid());
        }
        if ("state".equals(sortBy)) {
            return toLowerOrNull(vm.getState());
        }
        if ("createDate".equals(sortBy)) {
            return vm.getCreateDate();
        }
        return null;
    }

    /**
     * The identity check also covers two nulls. Otherwise a null key sorts after any value, and
     * non-null keys use their own compareTo as raw Comparables.
     */
    private int compareNullsLast(Comparable left, Comparable right) {
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return 1;
        }
        if (right == null) {
            return -1;
        }
        return left.compareTo(right);
    }

    private String toLowerOrNull(String value) {
        return value != null ? value.toLowerCase(Locale.ROOT) : null;
    }

    private List<VmInstanceInventory> queryVms(
            String accountUuid,
            String search,
            Integer start,
            Integer limit,
            String sortBy,
            String sortDirection
    ) {
        // Every query starts from the not-destroyed condition; search conditions are appended only
        // when the search has text.
        List<String> conditions = baseConditions();
        SearchPlan searchPlan = planSearch(accountUuid, search);
        if (StringUtils.hasText(search)) {
            conditions.addAll(searchPlan.conditions);
        }
        // One unsupported AND term makes the whole search return an empty list without calling the
        // backend, instead of silently widening the result.
        if (searchPlan.hasUnsupported()) {
            conditions.add("uuid=" + nullUuid);
            return Collections.emptyList();
        }
        // Local filters must see every candidate, so the backend is queried unpaged, then filtered
        // and paged here. For example, start 10 and limit 5 with a name filter return the 11th to
        // 15th matching VMs, not a filtered slice of one backend page.
        boolean postFilter = searchPlan.hasLocalFilters();
        List<VmInstanceInventory> vms = queryService.queryVmsPage(
                accountUuid,
                conditions,
                postFilter ? null : start,
                postFilter ? null : limit,
                sortBy,
                sortBy != null ? sortDirection : null
        );
        if (postFilter) {
            vms = applyFilters(vms, searchPlan.localFilters);
            vms = pageVms(vms, start, limit);
        }
        return vms;
    }

    /**
     * Get a single VM by oVirt GUID.
     */
    public OvirtVmDtos.Vm getVm(String accountUuid, String vmIdGuid, boolean allContent) {
        return getVm(accountUuid, vmIdGuid, allContent, null);
    }

    /**
     * Get a single VM by oVirt GUID, lazily expanding only the sub-resources
     * requested via {@code follow}. When {@code allContent} is true, every
     * sub-resource is always inlined regardless of {@code follow}.
     */
    public OvirtVmDtos.Vm getVm(String accountUuid, String vmIdGuid, boolean allContent, String follow) {
        // This conversion is not guarded, so a GUID that fromGuid rejects propagates to the caller
        // instead of becoming a not-found error.
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);

        List<String> conditions = baseConditions();
        conditions.add("uuid=" + rawId);
        List<VmInstanceInventory> vms = queryService.queryVmInstances(accountUuid, conditions);

        if (vms.isEmpty()) {
            throw new ResourceNotFoundException("VM not found: " + vmIdGuid);
        }

        // Only the first inventory returned for the uuid is used.
        VmInstanceInventory inv = vms.get(0);

        OvirtVmDtos.DiskAttachmentListResponse diskAttachments = null;
        OvirtVmDtos.NicListResponse nics = null;
        OvirtVmDtos.VmInitialization initialization = null;
        RestoreVmSessionEntity session = null;

        // allContent forces every sub-resource in; otherwise each one depends on the follow
        // parameter alone, with no default inlining as in listings.
        boolean inlineDiskAttachments = allContent || followsResource(follow, "disk_attachments");
        boolean inlineNics = allContent || followsResource(follow, "nics");
        boolean inlineTags = allContent || followsResource(follow, "tags");
        OvirtVmDtos.VmTags tags = null;

        if (inlineDiskAttachments) {
            diskAttachments = buildDiskAttachments(accountUuid, rawId, vmIdGuid);
        }
        if (inlineNics) {
            nics = buildNics(accountUuid, rawId, vmIdGuid);
        }
        if (inlineTags) {
            tags = buildTags(accountUuid, rawId, vmIdGuid);
        }

        // The restore session and OVF are built only for allContent. Since allContent also forces
        // attachments and NICs, buildVmInitialization receives them populated rather than null.
        if (allContent) {
            session = restoreSessionRepository.findById(vmIdGuid).orElse(null);
            initialization = buildVmInitialization(accountUuid, inv, vmIdGuid, diskAttachments, nics, session);
        }

        return buildVm(accountUuid, inv, diskAttachments, nics, tags, initialization);
    }

    // ---- search support ----

    private List<String> baseConditions() {
        // A fresh mutable list is returned each time because callers append search conditions to
        // it.
        List<String> conditions = new ArrayList<>();
        conditions.add(notDestroyedCondition);
        return conditions;
    }

    /**
     * Keys must be lower-case because mapSortField lower-cases input before lookup. Supporting a
     * new sort target also needs a matching branch in sortKey, or merged OR results stay unsorted
     * on it.
     */
    private static Map<String, String> buildSortFieldAliases() {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "name");
        fields.put("vm", "name");
        fields.put("vm_name", "name");
        fields.put("vmname", "name");
        fields.put("vm_names", "name");
        fields.put("vmnames", "name");
        fields.put("virtual_machine", "name");
        fields.put("virtualmachine", "name");
        fields.put("virtual_machine_name", "name");
        fields.put("virtualmachinename", "name");
        fields.put("id", "uuid");
        fields.put("uuid", "uuid");
        fields.put("status", "state");
        fields.put("state", "state");
        fields.put("power_state", "state");
        fields.put("powerstate", "state");
        fields.put("vm_power_state", "state");
        fields.put("vmpowerstate", "state");
        fields.put("creation_time", "createDate");
        fields.put("create_date", "createDate");
        fields.put("createdate", "createDate");
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Values are backend field names, except tag, network and storage (resolved to VM uuid sets)
     * and guestDnsHostname (resolved through NIC data). Keys must be lower-case.
     */
    private static Map<String, String> buildSearchFieldAliases() {
        Map<String, String> fields = new HashMap<>();
        fields.put("name", "name");
        fields.put("vm", "name");
        fields.put("vm_name", "name");
        fields.put("vmname", "name");
        fields.put("vm_names", "name");
        fields.put("vmnames", "name");
        fields.put("virtual_machine", "name");
        fields.put("virtualmachine", "name");
        fields.put("virtual_machine_name", "name");
        fields.put("virtualmachinename", "name");
        fields.put("id", "uuid");
        fields.put("uuid", "uuid");
        fields.put("status", "state");
        fields.put("state", "state");
        fields.put("power_state", "state");
        fields.put("powerstate", "state");
        fields.put("vm_power_state", "state");
        fields.put("vmpowerstate", "state");
        fields.put("os", "guestOsType");
        fields.put("guest_os", "guestOsType");
        fields.put("guestos", "guestOsType");
        fields.put("vm_guest_os", "guestOsType");
        fields.put("vmguestos", "guestOsType");
        fields.put("guest_dns_hostname", "guestDnsHostname");
        fields.put("guest_dns", "guestDnsHostname");
        fields.put("guest_host_name", "guestDnsHostname");
        fields.put("guest_hostname", "guestDnsHostname");
        fields.put("vm_guest_host_name", "guestDnsHostname");
        fields.put("vmguesthostname", "guestDnsHostname");
        fields.put("dns", "guestDnsHostname");
        fields.put("fqdn", "guestDnsHostname");
        fields.put("hostname", "guestDnsHostname");
        fields.put("memory", "memorySize");
        fields.put("creationdate", "createDate");
        fields.put("creation_date", "createDate");
        fields.put("createdate", "createDate");
        fields.put("type", "type");
        fields.put("cluster", "clusterUuid");
        fields.put("cluster_id", "clusterUuid");
        fields.put("clusteruuid", "clusterUuid");
        fields.put("host", "hostUuid");
        fields.put("host_id", "hostUuid");
        fields.put("hostuuid", "hostUuid");
        fields.put("datacenter", "zoneUuid");
        fields.put("data_center", "zoneUuid");
        fields.put("datacenter_id", "zoneUuid");
        fields.put("zone", "zoneUuid");
        fields.put("zone_id", "zoneUuid");
        fields.put("zoneuuid", "zoneUuid");
        fields.put("description", "description");
        fields.put("comment", "description");
        fields.put("tag", "tag");
        fields.put("tags", "tag");
        fields.put("network", "network");
        fields.put("net", "network");
        fields.put("vnic_profile", "network");
        fields.put("vnicprofile", "network");
        fields.put("storage", "storage");
        fields.put("datastore", "storage");
        fields.put("data_store", "storage");
        fields.put("storage_domain", "storage");
        fields.put("storagedomain", "storage");
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Only exact lower-case keys match. "other" is not listed because powerStateCondition handles
     * it before this map is consulted.
     */
    private static Map<String, String> buildPowerStateAliases() {
        Map<String, String> values = new HashMap<>();
        values.put("up", "Running");
        values.put("on", "Running");
        values.put("down", "Stopped");
        values.put("off", "Stopped");
        values.put("powering_up", "Starting");
        values.put("powering_down", "Stopping");
        values.put("reboot_in_progress", "Rebooting");
        values.put("paused", "Paused");
        values.put("unknown", "Unknown");
        return Collections.unmodifiableMap(values);
    }

    /**
     * Input is trimmed and lower-cased before lookup, so " Creation_Time " maps to createDate.
     * Blank or unknown names give null.
     */
    private String mapSortField(String ovirtSortBy) {
        if (!StringUtils.hasText(ovirtSortBy)) {
            return null;
        }
        return sortFieldAliases.get(ovirtSortBy.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Each AND term is first tried as an in-memory filter, then as a backend condition. A null
     * condition flags the plan unsupported, and an empty condition string means no restriction and
     * is dropped. For example, "name=web* and cluster=prod" yields one local name filter and one
     * clusterUuid condition.
     */
    private SearchPlan planSearch(String accountUuid, String ovirtSearch) {
        SearchPlan plan = new SearchPlan();
        for (String expression : splitSearchTerms(ovirtSearch)) {
            FieldFilter localFilter = parseLocalFilter(expression);
            if (localFilter != null) {
                plan.localFilters.add(localFilter);
                continue;
            }

            String condition = toCondition(accountUuid, expression);
            if (condition == null) {
                log.warn("Ignoring unsupported oVirt VM search expression: {}", expression);
                plan.unsupported = true;
                continue;
            }
            if (!"".equals(condition)) {
                plan.conditions.add(condition);
            }
        }
        return plan;
    }

    /**
     * Returns a filter only for name, guestOsType or description terms that have a value or use a
     * null-test operator. Anything else returns null so toCondition gets a chance.
     */
    private FieldFilter parseLocalFilter(String ovirtSearch) {
        if (!StringUtils.hasText(ovirtSearch)) {
            return null;
        }
        Matcher matcher = searchPattern.matcher(ovirtSearch);
        if (!matcher.matches()) {
            return null;
        }
        String field = searchFieldAliases.get(matcher.group(1).trim().toLowerCase(Locale.ROOT));
        if (!isLocallyFilterable(field)) {
            return null;
        }
        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        String value = matcher.group(3) != null ? matcher.group(3).trim() : "";
        if (!"is null".equals(op) && !"not null".equals(op) && value.isEmpty()) {
            return null;
        }
        // The value is unquoted and then normalized with the raw operator, so quoted and unquoted
        // forms of the same value filter alike.
        return new FieldFilter(field, op, SearchExpressions.normalizeValue(rawOp, unquote(value)));
    }

    /**
     * planSearch checks these fields before toCondition, so toCondition only sees them when
     * parseLocalFilter rejected the term.
     */
    private boolean isLocallyFilterable(String field) {
        return "name".equals(field)
                || "guestOsType".equals(field)
                || "description".equals(field);
    }

    /**
     * Filters combine with AND. With no VMs or no filters, the input list is returned as it is;
     * only a null list becomes empty.
     */
    private List<VmInstanceInventory> applyFilters(List<VmInstanceInventory> vms, List<FieldFilter> filters) {
        if (vms == null || vms.isEmpty() || filters == null || filters.isEmpty()) {
            return vms != null ? vms : Collections.emptyList();
        }
        List<VmInstanceInventory> filtered = new ArrayList<>();
        for (VmInstanceInventory vm : vms) {
            if (matchesAllFilters(vm, filters)) {
                filtered.add(vm);
            }
        }
        return filtered;
    }

    private boolean matchesAllFilters(VmInstanceInventory vm, List<FieldFilter> filters) {
        for (FieldFilter filter : filters) {
            if (!matchesFilter(vm, filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The comparison is delegated to SearchExpressions.matches with the normalized operator and
     * value, which keeps local filtering consistent with the other search helpers.
     */
    private boolean matchesFilter(VmInstanceInventory vm, FieldFilter filter) {
        String actual = fieldValue(vm, filter.field);
        return SearchExpressions.matches(actual, filter.op, filter.value);
    }

    /**
     * Any field without a branch here reads as null, so adding a local filter field also needs a
     * branch here.
     */
    private String fieldValue(VmInstanceInventory vm, String field) {
        if (vm == null) {
            return null;
        }
        if ("name".equals(field)) {
            return vm.getName();
        }
        if ("guestOsType".equals(field)) {
            return vm.getGuestOsType();
        }
        if ("description".equals(field)) {
            return vm.getDescription();
        }
        return null;
    }

    /**
     * A missing or non-positive limit returns the whole list unpaged. A negative start counts as
     * zero. The slice is copied out of the source list. For example, 7 VMs with start 5 and limit
     * 5 give VMs 5 and 6, and start 7 gives an empty list.
     */
    private List<VmInstanceInventory> pageVms(List<VmInstanceInventory> vms, Integer start, Integer limit) {
        if (vms == null || vms.isEmpty() || limit == null || limit <= 0) {
            return vms != null ? vms : Collections.emptyList();
        }
        int from = start != null && start > 0 ? start : 0;
        if (from >= vms.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(vms.subList(from, Math.min(vms.size(), from + limit)));
    }

    private List<String> splitSearchTerms(String ovirtSearch) {
        return SearchExpressions.splitAndTerms(ovirtSearch);
    }

    /**
     * Returns null for an unsupported term, an empty string for no restriction, or a backend
     * condition. The branches run in order, and special fields return before the generic "field op
     * value" form. For example, "status=up" maps to field state, skips powerStateCondition and
     * becomes "state=Running" through normalizeFieldValue.
     */
    private String toCondition(String accountUuid, String ovirtSearch) {
        if (!StringUtils.hasText(ovirtSearch)) {
            return null;
        }
        Matcher matcher = searchPattern.matcher(ovirtSearch);
        if (!matcher.matches()) {
            return null;
        }

        String field = searchFieldAliases.get(matcher.group(1).trim().toLowerCase(Locale.ROOT));
        if (field == null) {
            return null;
        }

        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        String value = matcher.group(3) != null ? matcher.group(3).trim() : "";
        // Null-test operators need no value, so they return before the empty-value check.
        if ("is null".equals(op) || "not null".equals(op)) {
            return field + " " + op;
        }
        if (value.isEmpty()) {
            return null;
        }
        value = SearchExpressions.normalizeValue(rawOp, unquote(value));

        // These pseudo-fields have no backend column; they become uuid conditions on the VM
        // itself.
        if ("tag".equals(field) || "network".equals(field) || "storage".equals(field)) {
            return buildUuidCondition(accountUuid, field, op, value);
        }

        if ("guestDnsHostname".equals(field)) {
            return guestHostnameCondition(accountUuid, op, value);
        }

        // Only the value "other" is special here; other state values fall through to the alias
        // mapping at the end.
        if ("state".equals(field)) {
            String powerStateCondition = powerStateCondition(op, value);
            if (powerStateCondition != null) {
                return powerStateCondition;
            }
        }

        // Host terms are handled before the generic host-scoped path so that both GUIDs and names
        // expand to VMs on the current or last host.
        if ("hostUuid".equals(field)) {
            return hostCondition(accountUuid, op, value);
        }

        // A cluster or zone name is expanded to matching ids here. A GUID value makes
        // resolveFieldCondition return null, and the term falls through to normalizeFieldValue.
        if (isHostScopedField(field)) {
            String condition = resolveFieldCondition(accountUuid, field, op, value);
            if (condition != null) {
                return condition;
            }
        }

        return field + op + normalizeFieldValue(accountUuid, field, value);
    }

    /**
     * "other" stands for any state except Running and Stopped, so a negated operator turns into
     * membership. For example, "status!=other" gives "state?=Running,Stopped" and "status=other"
     * gives the "!?=" form.
     */
    private String powerStateCondition(String op, String value) {
        String unquoted = unquote(value);
        if (!StringUtils.hasText(unquoted)) {
            return null;
        }
        String normalized = unquoted.toLowerCase(Locale.ROOT);
        if ("other".equals(normalized)) {
            return isNegatedOp(op)
                    ? "state?=Running,Stopped"
                    : "state!?=Running,Stopped";
        }
        return null;
    }

    /**
     * The operator only decides negation; names are compared with nameMatches. Tags scan every VM
     * user tag. Networks resolve to L3 ids and then to NICs on them. Storage resolves to targets
     * and then to volumes on each primary storage, checked against a target host when one is set.
     */
    private String buildUuidCondition(
            String accountUuid,
            String field,
            String op,
            String value
    ) {
        String unquoted = unquote(value);
        Set<String> vmUuids = new HashSet<>();
        if ("tag".equals(field)) {
            for (UserTagInventory tag : queryService.queryUserTags(
                    accountUuid,
                    Collections.singletonList("resourceType=VmInstanceVO")
            )) {
                if (tag == null || !StringUtils.hasText(tag.getResourceUuid())) {
                    continue;
                }
                if (nameMatches(tag.getTag(), unquoted)) {
                    vmUuids.add(tag.getResourceUuid());
                }
            }
        } else if ("network".equals(field)) {
            Set<String> networkUuids = matchNetworkUuids(accountUuid, unquoted);
            for (String networkUuid : networkUuids) {
                for (VmNicInventory nic : queryService.queryVmNics(
                        accountUuid,
                        Collections.singletonList("l3NetworkUuid=" + networkUuid)
                )) {
                    if (nic != null && StringUtils.hasText(nic.getVmInstanceUuid())) {
                        vmUuids.add(nic.getVmInstanceUuid());
                    }
                }
            }
        } else if ("storage".equals(field)) {
            Set<StorageTarget> storageTargets = findStorageTargets(accountUuid, unquoted);
            for (StorageTarget storageTarget : storageTargets) {
                for (VolumeInventory volume : queryService.queryVolumes(
                        accountUuid,
                        Collections.singletonList("primaryStorageUuid=" + storageTarget.primaryStorageUuid)
                )) {
                    if (volume != null && StringUtils.hasText(volume.getVmInstanceUuid())
                            && volumeOnTarget(accountUuid, volume, storageTarget)) {
                        vmUuids.add(volume.getVmInstanceUuid());
                    }
                }
            }
        }
        return uuidCondition("uuid", vmUuids, isNegatedOp(op));
    }

    /**
     * Every NIC of the account is scanned. A VM becomes known once one of its NICs has a
     * searchable value. A negated term returns known minus matched as a positive list, so VMs with
     * no NIC data appear in neither result. For example, with A matching, B not matching and C
     * lacking NIC data, a negated hostname term gives "uuid=B".
     */
    private String guestHostnameCondition(String accountUuid, String op, String value) {
        String unquoted = unquote(value);
        Set<String> knownVmUuids = new HashSet<>();
        Set<String> matchedVmUuids = new HashSet<>();
        for (VmNicInventory nic : queryService.queryVmNics(accountUuid, null)) {
            if (nic == null || !StringUtils.hasText(nic.getVmInstanceUuid())) {
                continue;
            }
            List<String> values = nicSearchValues(nic);
            if (values.isEmpty()) {
                continue;
            }
            knownVmUuids.add(nic.getVmInstanceUuid());
            // Matching uses "=" whatever the term's operator was; the operator only selects
            // between the matched set and its complement below.
            if (SearchExpressions.anyMatch(values, "=", unquoted)) {
                matchedVmUuids.add(nic.getVmInstanceUuid());
            }
        }

        if (!isNegatedOp(op)) {
            return uuidCondition("uuid", matchedVmUuids, false);
        }

        knownVmUuids.removeAll(matchedVmUuids);
        return uuidCondition("uuid", knownVmUuids, false);
    }

    /**
     * Collects the NIC's IP, internal name, metadata and every used IP. usedIps holds plain
     * Objects, so each entry is type-checked before the cast.
     */
    private List<String> nicSearchValues(VmNicInventory nic) {
        List<String> values = new ArrayList<>();
        if (nic == null) {
            return values;
        }
        addIfHasText(values, nic.getIp());
        addIfHasText(values, nic.getInternalName());
        addIfHasText(values, nic.getMetaData());
        if (nic.getUsedIps() == null) {
            return values;
        }
        for (Object candidate : nic.getUsedIps()) {
            if (!(candidate instanceof UsedIpInventory)) {
                continue;
            }
            UsedIpInventory usedIp = (UsedIpInventory) candidate;
            addIfHasText(values, usedIp.getIp());
        }
        return values;
    }

    private void addIfHasText(List<String> values, String value) {
        if (StringUtils.hasText(value)) {
            values.add(value);
        }
    }

    /**
     * Declines values that parseUuid accepts, leaving them to normalizeFieldValue. A name becomes
     * a condition on the field itself, such as clusterUuid with "?=" over several matching cluster
     * ids.
     */
    private String resolveFieldCondition(
            String accountUuid,
            String field,
            String op,
            String value
    ) {
        String unquoted = unquote(value);
        if (parseUuid(unquoted) != null) {
            return null;
        }
        return uuidCondition(field, findIdsForField(accountUuid, field, unquoted), isNegatedOp(op));
    }

    /**
     * Takes a GUID directly, or else every host matching by name, management IP or id. No hosts
     * gives an empty condition when negated, otherwise the nullUuid condition. VMs are then
     * matched on current or last host, which a plain hostUuid condition would not cover.
     */
    private String hostCondition(String accountUuid, String op, String value) {
        String unquoted = unquote(value);
        Set<String> hostUuids = new HashSet<>();
        String uuid = parseUuid(unquoted);
        if (uuid != null) {
            hostUuids.add(uuid);
        } else {
            hostUuids.addAll(findIdsForField(accountUuid, "hostUuid", unquoted));
        }
        if (hostUuids.isEmpty()) {
            return isNegatedOp(op) ? "" : "uuid=" + nullUuid;
        }
        Set<String> vmUuids = new HashSet<>();
        for (VmInstanceInventory vm : queryService.queryVmInstances(
                accountUuid,
                Collections.singletonList(notDestroyedCondition)
        )) {
            if (vm != null && StringUtils.hasText(vm.getUuid())
                    && (hostUuids.contains(vm.getHostUuid()) || hostUuids.contains(vm.getLastHostUuid()))) {
                vmUuids.add(vm.getUuid());
            }
        }
        return uuidCondition("uuid", vmUuids, isNegatedOp(op));
    }

    /**
     * A value that parses as a GUID is added even if no network has that uuid. Networks are also
     * matched by name, raw uuid and GUID form, and the hits are unioned.
     */
    private Set<String> matchNetworkUuids(String accountUuid, String value) {
        Set<String> uuids = new HashSet<>();
        String uuid = parseUuid(value);
        if (uuid != null) {
            uuids.add(uuid);
        }
        for (L3NetworkInventory network : queryService.queryL3Networks(accountUuid, null)) {
            if (network != null && StringUtils.hasText(network.getUuid())
                    && (nameMatches(network.getName(), value)
                    || nameMatches(network.getUuid(), value)
                    || nameMatches(DiskGuidCodec.toGuid(network.getUuid()), value))) {
                uuids.add(network.getUuid());
            }
        }
        return uuids;
    }

    /**
     * A storage domain id that resolves to a local-storage binding returns at once as a single
     * target tied to its host. Otherwise GUID and name matches become shared targets with no host,
     * and StorageTarget equality lets the set merge duplicate hits.
     */
    private Set<StorageTarget> findStorageTargets(String accountUuid, String value) {
        Set<StorageTarget> targets = new HashSet<>();
        LocalStorageDomainService.StorageDomainBinding localStorageDomain = resolveLocalStorageDomain(accountUuid, value);
        if (localStorageDomain != null && StringUtils.hasText(localStorageDomain.getPrimaryStorageUuid())) {
            targets.add(new StorageTarget(localStorageDomain.getPrimaryStorageUuid(), localStorageDomain.getHostUuid()));
            return targets;
        }

        String uuid = parseUuid(value);
        if (uuid != null) {
            targets.add(new StorageTarget(uuid, null));
        }
        for (PrimaryStorageInventory storage : queryService.queryPrimaryStorages(accountUuid, null)) {
            if (storage != null && StringUtils.hasText(storage.getUuid())
                    && (nameMatches(storage.getName(), value)
                    || nameMatches(storage.getUuid(), value)
                    || nameMatches(DiskGuidCodec.toGuid(storage.getUuid()), value))) {
                targets.add(new StorageTarget(storage.getUuid(), null));
            }
        }
        return targets;
    }

    /**
     * A failure or empty result from the local-storage service counts as not local, so the caller
     * goes on to ordinary primary storage matching.
     */
    private LocalStorageDomainService.StorageDomainBinding resolveLocalStorageDomain(String accountUuid, String storageDomainId) {
        if (localStorageDomainService == null || !StringUtils.hasText(storageDomainId)) {
            return null;
        }
        try {
            Optional<LocalStorageDomainService.StorageDomainBinding> resolved = localStorageDomainService.resolve(accountUuid, storageDomainId);
            return resolved != null && resolved.isPresent() ? resolved.get() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Shared targets accept every volume. For a local target, the volume's own localStorage host
     * tag decides first; without one, the owning VM's current or last host must equal the target
     * host.
     */
    private boolean volumeOnTarget(String accountUuid, VolumeInventory volume, StorageTarget target) {
        if (target == null || !StringUtils.hasText(target.hostUuid)) {
            return true;
        }
        String hostUuid = hostUuidFromTags(listSystemTags(accountUuid, volume.getUuid(), "VolumeVO"));
        if (StringUtils.hasText(hostUuid)) {
            return target.hostUuid.equals(hostUuid);
        }

        VmInstanceInventory vm = findVm(accountUuid, volume.getVmInstanceUuid());
        return vm != null && (target.hostUuid.equals(vm.getHostUuid()) || target.hostUuid.equals(vm.getLastHostUuid()));
    }

    private boolean nameMatches(String actual, String expected) {
        return SearchExpressions.valueMatches(actual, expected);
    }

    /**
     * An empty set gives an empty string when negated (no restriction), otherwise the nullUuid
     * condition. One uuid uses = or !=, and several use ?= or !?= with a comma list. For example,
     * {a,b} negated gives "uuid!?=a,b", in HashSet order.
     */
    private String uuidCondition(String field, Set<String> uuids, boolean negative) {
        if (uuids == null || uuids.isEmpty()) {
            return negative ? "" : field + "=" + nullUuid;
        }
        if (uuids.size() == 1) {
            return field + (negative ? "!=" : "=") + uuids.iterator().next();
        }
        return field + (negative ? "!?" : "?") + "=" + String.join(",", uuids);
    }

    private boolean isNegatedOp(String op) {
        return SearchExpressions.isNegated(op);
    }

    /**
     * Result of planSearch. conditions go to the backend, localFilters run in memory after an
     * unpaged query, and unsupported makes queryVms return an empty list.
     */
    private static final class SearchPlan {
        private final List<String> conditions = new ArrayList<>();
        private final List<FieldFilter> localFilters = new ArrayList<>();
        private boolean unsupported;

        private boolean hasLocalFilters() {
            return !localFilters.isEmpty();
        }

        private boolean hasUnsupported() {
            return unsupported;
        }
    }

    /**
     * Holds one in-memory filter. The value is already unquoted and normalized by
     * parseLocalFilter.
     */
    private static final class FieldFilter {
        private final String field;
        private final String op;
        private final String value;

        private FieldFilter(String field, String op, String value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    /**
     * A primary storage to search, with hostUuid set only for local-storage domains. equals and
     * hashCode cover both fields so HashSet removes duplicate targets.
     */
    private static final class StorageTarget {
        private final String primaryStorageUuid;
        private final String hostUuid;

        private StorageTarget(String primaryStorageUuid, String hostUuid) {
            this.primaryStorageUuid = primaryStorageUuid;
            this.hostUuid = hostUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof StorageTarget)) {
                return false;
            }
            StorageTarget that = (StorageTarget) o;
            return Objects.equals(primaryStorageUuid, that.primaryStorageUuid)
                    && Objects.equals(hostUuid, that.hostUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(primaryStorageUuid, hostUuid);
        }
    }

    /**
     * These fields hold ids that users may instead give as names, which findIdsForField and
     * normalizeFieldValue turn into ids.
     */
    private boolean isHostScopedField(String field) {
        return "clusterUuid".equals(field)
                || "hostUuid".equals(field)
                || "zoneUuid".equals(field);
    }

    /**
     * Returns null when fromGuid throws IllegalArgumentException. This differs from toRawUuid and
     * toRawUuidOrSelf, which keep the input.
     */
    private String parseUuid(String value) {
        try {
            return DiskGuidCodec.fromGuid(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * State values go through the power-state aliases, so "down" becomes "Stopped" and "Paused"
     * becomes "Paused" via its lower-case key. Id fields are converted from GUID, else resolved by
     * name, else passed on as typed. Other fields are only unquoted.
     */
    private String normalizeFieldValue(String accountUuid, String field, String value) {
        String unquoted = unquote(value);
        if ("state".equals(field)) {
            return powerStateAliases.getOrDefault(unquoted.toLowerCase(Locale.ROOT), unquoted);
        }
        if (!"uuid".equals(field)
                && !"clusterUuid".equals(field)
                && !"hostUuid".equals(field)
                && !"zoneUuid".equals(field)) {
            return unquoted;
        }
        try {
            return DiskGuidCodec.fromGuid(unquoted);
        } catch (IllegalArgumentException ignored) {
            String resolvedUuid = resolveUuidByName(accountUuid, field, unquoted);
            return resolvedUuid != null ? resolvedUuid : unquoted;
        }
    }

    /**
     * Strips one pair of matching outer quotes when the value is longer than one character. For
     * example, "\"web 1\"" becomes web 1, while 'a" is left unchanged. A null value is not
     * accepted.
     */
    private String unquote(String value) {
        String unquoted = value;
        if (unquoted.length() > 1 && ((unquoted.startsWith("\"") && unquoted.endsWith("\""))
                || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    /**
     * Loads every cluster, host or zone of the account and keeps those whose name matches. Hosts
     * are also matched by management IP and by raw or GUID id through hostMatches. Other fields
     * give an empty set.
     */
    private Set<String> findIdsForField(String accountUuid, String field, String value) {
        Set<String> uuids = new HashSet<>();
        if ("clusterUuid".equals(field)) {
            for (ClusterInventory cluster : queryService.queryClusters(accountUuid, null)) {
                if (cluster != null && StringUtils.hasText(cluster.getUuid()) && nameMatches(cluster.getName(), value)) {
                    uuids.add(cluster.getUuid());
                }
            }
        } else if ("hostUuid".equals(field)) {
            for (HostInventory host : queryService.queryHosts(accountUuid, null)) {
                if (host != null && StringUtils.hasText(host.getUuid()) && hostMatches(host, value)) {
                    uuids.add(host.getUuid());
                }
            }
        } else if ("zoneUuid".equals(field)) {
            for (ZoneInventory zone : queryService.queryZones(accountUuid, null)) {
                if (zone != null && StringUtils.hasText(zone.getUuid()) && nameMatches(zone.getName(), value)) {
                    uuids.add(zone.getUuid());
                }
            }
        }
        return uuids;
    }

    /**
     * A host matches on its name, management IP, raw uuid or GUID form, checked in that order.
     */
    private boolean hostMatches(HostInventory host, String value) {
        if (host == null) {
            return false;
        }
        return nameMatches(host.getName(), value)
                || nameMatches(host.getManagementIp(), value)
                || nameMatches(host.getUuid(), value)
                || nameMatches(DiskGuidCodec.toGuid(host.getUuid()), value);
    }

    /**
     * Clusters and zones are looked up by an exact name condition and the first result is taken.
     * Hosts scan the full list and return the first hostMatches hit. Null is returned when nothing
     * matches.
     */
    private String resolveUuidByName(String accountUuid, String field, String value) {
        if ("clusterUuid".equals(field)) {
            List<ClusterInventory> clusters = queryService.queryClusters(
                    accountUuid,
                    Collections.singletonList("name=" + value),
                    0,
                    1
            );
            return clusters != null && !clusters.isEmpty() ? clusters.get(0).getUuid() : null;
        }
        if ("hostUuid".equals(field)) {
            for (HostInventory host : queryService.queryHosts(accountUuid, null)) {
                if (host != null && StringUtils.hasText(host.getUuid()) && hostMatches(host, value)) {
                    return host.getUuid();
                }
            }
        }
        if ("zoneUuid".equals(field)) {
            List<ZoneInventory> zones = queryService.queryZones(
                    accountUuid,
                    Collections.singletonList("name=" + value),
                    0,
                    1
            );
            return zones != null && !zones.isEmpty() ? zones.get(0).getUuid() : null;
        }
        return null;
    }

    /**
     * List disk attachments for a VM.
     */
    public OvirtVmDtos.DiskAttachmentListResponse listDiskAttachments(String accountUuid, String vmIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        return buildDiskAttachments(accountUuid, rawId, vmIdGuid);
    }

    /**
     * Rebuilds the whole attachment list and compares ids through normalizeUuidKey, so case and
     * dashes in the requested id do not matter.
     */
    public OvirtVmDtos.DiskAttachment getDiskAttachment(String accountUuid, String vmIdGuid, String diskAttachmentId) {
        OvirtVmDtos.DiskAttachmentListResponse response = listDiskAttachments(accountUuid, vmIdGuid);
        String requestedKey = normalizeUuidKey(diskAttachmentId);
        for (OvirtVmDtos.DiskAttachment attachment : response.getDiskAttachment()) {
            if (requestedKey.equals(normalizeUuidKey(attachment.getId()))) {
                return attachment;
            }
        }
        throw new ResourceNotFoundException("Disk attachment not found: " + diskAttachmentId);
    }

    /**
     * Keeps the VM's non-memory volumes, then removes the restore session's placeholder volumes,
     * then removes disks recorded as detached. The VM inventory and its system tags are fetched
     * once and shared by every attachment built below.
     */
    private OvirtVmDtos.DiskAttachmentListResponse buildDiskAttachments(String accountUuid, String rawId, String vmIdGuid) {
        RestoreVmSessionEntity session = restoreSessionRepository.findById(vmIdGuid).orElse(null);
        List<VolumeInventory> volumes = queryService.queryVolumes(
                accountUuid,
                Collections.singletonList("vmInstanceUuid=" + rawId)
        );
        volumes = keepActiveVolumes(volumes);
        volumes = excludePlaceholderVolumes(volumes, session);
        List<DetachedDiskEntity> detachedDisks = detachedDiskRepository.findByVmId(vmIdGuid);
        // A volume is hidden when either its raw uuid or its externalDiskKey equals a detached
        // disk id after normalizeUuidKey.
        if (!detachedDisks.isEmpty()) {
            Set<String> detachedDiskKeys = new HashSet<>();
            for (DetachedDiskEntity detached : detachedDisks) {
                detachedDiskKeys.add(normalizeUuidKey(detached.getDiskId()));
            }
            List<VolumeInventory> afterDetachFilter = new ArrayList<>();
            for (VolumeInventory vol : volumes) {
                String volKey = normalizeUuidKey(vol.getUuid());
                String externalKey = normalizeUuidKey(externalDiskKey(vol));
                if (!detachedDiskKeys.contains(volKey) && !detachedDiskKeys.contains(externalKey)) {
                    afterDetachFilter.add(vol);
                }
            }
            volumes = afterDetachFilter;
        }

        VmInstanceInventory vmInventory = findVm(accountUuid, rawId);
        List<String> vmSystemTagValues = tagValues(listSystemTags(accountUuid, rawId, "VmInstanceVO"));

        List<OvirtVmDtos.DiskAttachment> items = new ArrayList<>();
        for (VolumeInventory vol : volumes) {
            items.add(buildDiskAttachment(accountUuid, vol, vmIdGuid, vmInventory, vmSystemTagValues, session));
        }
        return new OvirtVmDtos.DiskAttachmentListResponse(items);
    }

    /**
     * Placeholder ids come from the session payload. Without a session or ids, the volumes pass
     * through as they are; in the filtering path, null entries are also dropped.
     */
    private List<VolumeInventory> excludePlaceholderVolumes(List<VolumeInventory> volumes, RestoreVmSessionEntity session) {
        if (volumes == null || volumes.isEmpty() || session == null) {
            return volumes != null ? volumes : Collections.emptyList();
        }
        Set<String> placeholderDiskIds = placeholderDiskIds(session);
        if (placeholderDiskIds.isEmpty()) {
            return volumes;
        }

        List<VolumeInventory> filtered = new ArrayList<>();
        for (VolumeInventory vol : volumes) {
            if (vol != null && !placeholderDiskIds.contains(normalizeUuidKey(vol.getUuid()))) {
                filtered.add(vol);
            }
        }
        return filtered;
    }

    /**
     * VolumeTypes.isNotMemory decides which volumes count as disks. A null or empty list gives an
     * empty list.
     */
    private List<VolumeInventory> keepActiveVolumes(List<VolumeInventory> volumes) {
        if (volumes == null || volumes.isEmpty()) {
            return Collections.emptyList();
        }
        List<VolumeInventory> filtered = new ArrayList<>();
        for (VolumeInventory vol : volumes) {
            if (VolumeTypes.isNotMemory(vol)) {
                filtered.add(vol);
            }
        }
        return filtered;
    }

    /**
     * List NICs for a VM.
     */
    public OvirtVmDtos.NicListResponse listNics(String accountUuid, String vmIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        return buildNics(accountUuid, rawId, vmIdGuid);
    }

    /**
     * Flattens the reported devices of every NIC. buildNic gives each NIC exactly one reported
     * device.
     */
    public OvirtVmDtos.ReportedDeviceListResponse listReportedDevices(String accountUuid, String vmIdGuid) {
        String rawId = DiskGuidCodec.fromGuid(vmIdGuid);
        OvirtVmDtos.NicListResponse nics = buildNics(accountUuid, rawId, vmIdGuid);
        List<OvirtVmDtos.ReportedDevice> items = new ArrayList<>();
        if (nics != null && nics.getNic() != null) {
            for (OvirtVmDtos.Nic nic : nics.getNic()) {
                if (nic == null || nic.getReportedDevices() == null || nic.getReportedDevices().getReportedDevice() == null) {
                    continue;
                }
                items.addAll(nic.getReportedDevices().getReportedDevice());
            }
        }
        return new OvirtVmDtos.ReportedDeviceListResponse(items);
    }

    // ---- helpers ----

    private OvirtVmDtos.NicListResponse buildNics(String accountUuid, String rawId, String vmIdGuid) {
        RestoreVmSessionEntity session = restoreSessionRepository.findById(vmIdGuid).orElse(null);
        List<VmNicInventory> nicInventories = queryService.queryVmNics(
                accountUuid,
                Collections.singletonList("vmInstanceUuid=" + rawId)
        );
        // With a restore session, only NICs named in attachedNicIds are shown, and an empty list
        // there hides every NIC. Filtering happens before indexing, so names and device numbers
        // follow the filtered order.
        if (session != null) {
            Set<String> expectedNicIds = attachedNicIds(session);
            if (expectedNicIds.isEmpty()) {
                nicInventories = Collections.emptyList();
            } else {
                List<VmNicInventory> filtered = new ArrayList<>();
                for (VmNicInventory nic : nicInventories) {
                    if (expectedNicIds.contains(normalizeUuidKey(nic.getUuid()))) {
                        filtered.add(nic);
                    }
                }
                nicInventories = filtered;
            }
        }
        List<OvirtVmDtos.Nic> items = new ArrayList<>();
        for (int i = 0; i < nicInventories.size(); i++) {
            // The position in the list becomes the NIC name (nic1, nic2, …) and its device name
            // (eth0, eth1, …), so they depend on backend return order.
            items.add(buildNic(accountUuid, nicInventories.get(i), vmIdGuid, i, session));
        }
        return new OvirtVmDtos.NicListResponse(items);
    }

    private OvirtVmDtos.Vm buildVm(
            String accountUuid,
            VmInstanceInventory inv,
            OvirtVmDtos.DiskAttachmentListResponse diskAttachments,
            OvirtVmDtos.NicListResponse nics,
            OvirtVmDtos.VmTags tags,
            OvirtVmDtos.VmInitialization initialization
    ) {
        String id = DiskGuidCodec.toGuid(inv.getUuid());
        // The session is looked up again by GUID here, independently of the one getVm loads for
        // initialization.
        RestoreVmSessionEntity session = restoreSessionRepository.findById(id).orElse(null);
        // A VM without a name is shown as "vm-" plus the first eight characters of its GUID.
        String name = inv.getName() != null ? inv.getName() : "vm-" + id.substring(0, 8);
        String description = inv.getDescription() != null ? inv.getDescription() : emptyValue;
        String status = VmStateMapper.toOvirtState(inv.getState());

        String memory = String.valueOf(inv.getMemorySize());
        // A non-positive CPU count is reported as one CPU.
        int cpuNum = inv.getCpuNum() > 0 ? inv.getCpuNum() : 1;
        int cpuSockets = payloadInt(session, "cpuSockets", 1);
        int cpuCores = payloadInt(session, "cpuCores", cpuNum);
        int cpuThreads = payloadInt(session, "cpuThreads", 1);
        // Session topology counts only when explicitCpuTopology is true. Otherwise the VM is shown
        // as one socket with cpuNum cores and one thread, so 4 CPUs give 1×4×1.
        if (!payloadBoolean(session, "explicitCpuTopology")) {
            cpuSockets = 1;
            cpuCores = cpuNum;
            cpuThreads = 1;
        }
        OvirtVmDtos.CpuTopology topology = new OvirtVmDtos.CpuTopology(
                String.valueOf(cpuCores),
                String.valueOf(cpuSockets),
                String.valueOf(cpuThreads)
        );
        String architecture = inv.getArchitecture() != null ? inv.getArchitecture() : "x86_64";
        OvirtVmDtos.VmCpu cpu = new OvirtVmDtos.VmCpu(architecture, topology);

        String osType = resolveOsType(inv, session);
        OvirtVmDtos.VmOs os = new OvirtVmDtos.VmOs(osType);

        // The VM reports the compatible bios type, while the OVF in buildOvfXml encodes the
        // unmapped firmware.biosType.
        FirmwareConfig firmware = resolveFirmware(accountUuid, inv.getUuid(), session);
        String biosType = toCompatibleBiosType(firmware.biosType);

        // Host reference
        OvirtVmDtos.HrefId hostRef = null;
        // The current host is preferred and the last host is the fallback. A VM with neither gets
        // no host reference.
        String hostUuid = inv.getHostUuid();
        if (!StringUtils.hasText(hostUuid)) {
            hostUuid = inv.getLastHostUuid();
        }
        if (StringUtils.hasText(hostUuid)) {
            String hostGuid = DiskGuidCodec.toGuid(hostUuid);
            hostRef = new OvirtVmDtos.HrefId(
                    "/ovirt-engine/api/hosts/" + hostGuid,
                    hostGuid
            );
        }

        // Cluster reference (always present)
        String clusterGuid = DiskGuidCodec.toGuid(inv.getClusterUuid());
        OvirtVmDtos.HrefId clusterRef = new OvirtVmDtos.HrefId(
                "/ovirt-engine/api/clusters/" + clusterGuid,
                clusterGuid
        );

        // Links
        String href = "/ovirt-engine/api/vms/" + id;
        List<OvirtVmDtos.Link> links = Arrays.asList(
                new OvirtVmDtos.Link(href + "/reporteddevices", "reporteddevices"),
                new OvirtVmDtos.Link(href + "/backups", "backups"),
                new OvirtVmDtos.Link(href + "/snapshots", "snapshots"),
                new OvirtVmDtos.Link(href + "/diskattachments", "diskattachments"),
                new OvirtVmDtos.Link(href + "/nics", "nics"),
                new OvirtVmDtos.Link(href + "/tags", "tags"),
                new OvirtVmDtos.Link(href + "/permissions", "permissions"),
                new OvirtVmDtos.Link(href + "/statistics", "statistics")
        );

        // Timestamps
        long creationTime = inv.getCreateDate() != null ? inv.getCreateDate().getTime() : System.currentTimeMillis();
        // The creation time is the VM's stored create date (request time when it has none). The
        // start time is taken at request time and set only for VMs reported as "up".
        Long startTime = "up".equals(status) ? System.currentTimeMillis() : null;

        // Guest-reported fields are only filled for running VMs: `fqdn` is the
        // first non-blank reported NIC IP, the guest OS family is derived from
        // the resolved OS type, and the guest time zone is a fixed UTC value.
        String fqdn = null;
        OvirtVmDtos.GuestOperatingSystem guestOs = null;
        OvirtVmDtos.GuestTimeZone guestTz = null;
        if ("up".equals(status)) {
            fqdn = firstReportedIp(nics);
            String arch = inv.getArchitecture() != null ? inv.getArchitecture() : "x86_64";
            // The guest OS family is derived from the resolved OS type by
            // OsTypeResolver.osFamilyOf, not read from a guest report.
            guestOs = new OvirtVmDtos.GuestOperatingSystem(arch, OsTypeResolver.osFamilyOf(osType));
            guestTz = new OvirtVmDtos.GuestTimeZone("Etc/GMT", "+00:00");
        }

        return new OvirtVmDtos.Vm(id, name, description, status, memory, cpu, os, biosType,
                hostRef, clusterRef, href, links, initialization,
                tags, diskAttachments, nics, creationTime, startTime,
                fqdn, guestOs, guestTz);
    }

    /**
     * Walks the NICs, then their reported devices, then their IPs in order, and returns the first
     * non-blank address. Null is returned if none is found.
     */
    private String firstReportedIp(OvirtVmDtos.NicListResponse nics) {
        if (nics == null || nics.getNic() == null) {
            return null;
        }
        for (OvirtVmDtos.Nic nic : nics.getNic()) {
            if (nic == null || nic.getReportedDevices() == null
                    || nic.getReportedDevices().getReportedDevice() == null) {
                continue;
            }
            for (OvirtVmDtos.ReportedDevice device : nic.getReportedDevices().getReportedDevice()) {
                if (device == null || device.getIps() == null || device.getIps().getIp() == null) {
                    continue;
                }
                for (OvirtVmDtos.Ip ip : device.getIps().getIp()) {
                    if (ip != null && StringUtils.hasText(ip.getAddress())) {
                        return ip.getAddress();
                    }
                }
            }
        }
        return null;
    }

    private OvirtVmDtos.VmTags buildTags(String accountUuid, String rawVmId, String vmIdGuid) {
        return new OvirtVmDtos.VmTags(tagService.queryResourceTags(accountUuid, rawVmId, "VmInstanceVO", vmIdGuid));
    }

    /**
     * Session payload values take precedence over inventory values. Unlike buildVmInitialization,
     * there is no "Other" or platform fallback before OsTypeResolver picks the type.
     */
    private String resolveOsType(VmInstanceInventory inv, RestoreVmSessionEntity session) {
        String platform = firstNonBlank(
                payloadText(session, "platform"),
                inv.getPlatform());
        String guestOsType = firstNonBlank(
                payloadText(session, "guestOsType"),
                inv.getGuestOsType());
        return OsTypeResolver.pickGuestOsType(platform, guestOsType);
    }

    /**
     * payloadText returns null without a session, so the tag-based branch runs exactly when there
     * is no session. It reads bootMode::, vmMachineType::q35 and secure-boot tags from the VM's
     * system tags. For example, UEFI with q35 and no secure boot gives q35_ovmf and boot mode
     * "UEFI".
     */
    private FirmwareConfig resolveFirmware(String accountUuid, String vmUuid, RestoreVmSessionEntity session) {
        String saved = payloadText(session, "biosType");
        if (!StringUtils.hasText(saved) && session == null) {
            List<String> vmSystemTagValues = tagValues(listSystemTags(accountUuid, vmUuid, "VmInstanceVO"));
            String bootModeTag = normalizeBootMode(extractBootModeTag(vmSystemTagValues));
            boolean q35 = containsTag(vmSystemTagValues, "vmMachineType::q35");
            boolean secureBootEnabled = hasSecureBootTag(vmSystemTagValues);
            String biosType = biosTypeFromFlags(bootModeTag, q35, secureBootEnabled);
            return new FirmwareConfig(
                    firstNonBlank(bootModeTag, biosTypeToTag(biosType)),
                    q35,
                    secureBootEnabled,
                    biosType
            );
        }

        // With a session, only payload flags are read, even if none are set, and the VM's system
        // tags are ignored.
        String bootModeTag = payloadText(session, "bootModeTag");
        boolean q35 = payloadBoolean(session, "vmMachineTypeQ35");
        boolean secureBootEnabled = payloadBoolean(session, "secureBootEnabled");
        // A saved biosType in the payload wins over the flags.
        String biosType = StringUtils.hasText(saved) ? saved : biosTypeFromFlags(bootModeTag, q35, secureBootEnabled);
        return new FirmwareConfig(
                normalizeBootMode(firstNonBlank(bootModeTag, biosTypeToTag(biosType))),
                q35,
                secureBootEnabled,
                biosType
        );
    }

    /**
     * Secure boot counts only together with q35. Then q35 splits on a UEFI boot mode, and without
     * q35 a UEFI boot mode gives i440fx_ovmf; everything else gives i440fx_sea_bios.
     */
    private String biosTypeFromFlags(String bootModeTag, boolean q35, boolean secureBootEnabled) {
        if (secureBootEnabled && q35) {
            return "q35_secure_boot";
        }
        if (q35 && "UEFI".equalsIgnoreCase(bootModeTag)) {
            return "q35_ovmf";
        }
        if (q35) {
            return "q35_sea_bios";
        }
        if ("UEFI".equalsIgnoreCase(bootModeTag)) {
            return "i440fx_ovmf";
        }
        return "i440fx_sea_bios";
    }

    /**
     * Matching uses the trimmed, lower-cased value. q35_secure_boot becomes q35_ovmf and
     * i440fx_ovmf becomes i440fx_sea_bios, while other values are returned with their original
     * spelling.
     */
    private String toCompatibleBiosType(String biosType) {
        if (!StringUtils.hasText(biosType)) {
            return biosType;
        }
        String normalized = biosType.trim().toLowerCase(Locale.ROOT);
        if ("q35_secure_boot".equals(normalized)) {
            return "q35_ovmf";
        }
        if ("i440fx_ovmf".equals(normalized)) {
            return "i440fx_sea_bios";
        }
        return biosType;
    }

    /**
     * Substrings are tested in order, so i440fx_ovmf gives "UEFI" because "ovmf" matches before
     * "i440fx". Unrecognized types give null.
     */
    private String biosTypeToTag(String biosType) {
        if (!StringUtils.hasText(biosType)) {
            return null;
        }
        String normalized = biosType.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("secure") || normalized.contains("ovmf") || normalized.contains("uefi")) {
            return "UEFI";
        }
        if (normalized.contains("sea_bios")
                || normalized.contains("legacy")
                || normalized.contains("i440fx")) {
            return "Legacy";
        }
        return null;
    }

    /**
     * Returns the text after the first "bootMode::" prefix, matched case-insensitively on trimmed
     * tags. normalizeBootMode then settles the casing of UEFI and Legacy.
     */
    private String extractBootModeTag(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        String prefix = "bootMode::";
        for (String tag : tags) {
            if (!StringUtils.hasText(tag)) {
                continue;
            }
            String trimmed = tag.trim();
            if (trimmed.regionMatches(true, 0, prefix, 0, prefix.length())) {
                return trimmed.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * Only "uefi" and "legacy" are recased, ignoring case; any other mode is kept trimmed as
     * given.
     */
    private String normalizeBootMode(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String normalized = value.trim();
        if ("uefi".equalsIgnoreCase(normalized)) {
            return "UEFI";
        }
        if ("legacy".equalsIgnoreCase(normalized)) {
            return "Legacy";
        }
        return normalized;
    }

    /**
     * The whole trimmed tag must equal the expected text, ignoring case; a prefix or substring
     * does not count.
     */
    private boolean containsTag(List<String> tags, String expected) {
        if (tags == null || tags.isEmpty() || !StringUtils.hasText(expected)) {
            return false;
        }
        for (String tag : tags) {
            if (expected.equalsIgnoreCase(tag != null ? tag.trim() : null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike containsTag, this is a substring test on the lower-cased tag, so either secure-boot
     * marker anywhere in a tag counts.
     */
    private boolean hasSecureBootTag(List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (String tag : tags) {
            if (!StringUtils.hasText(tag)) {
                continue;
            }
            String normalized = tag.trim().toLowerCase(Locale.ROOT);
            if (normalized.contains("enable.uefi.secure.boot::true")
                    || normalized.contains("secureboot::true")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Firmware values resolved once per VM. buildOvfXml reads biosType for the BiosType code, and
     * buildMetadata copies all four into the OVF properties.
     */
    private static final class FirmwareConfig {
        private final String bootModeTag;
        private final boolean vmMachineTypeQ35;
        private final boolean secureBootEnabled;
        private final String biosType;

        private FirmwareConfig(String bootModeTag, boolean vmMachineTypeQ35, boolean secureBootEnabled, String biosType) {
            this.bootModeTag = bootModeTag;
            this.vmMachineTypeQ35 = vmMachineTypeQ35;
            this.secureBootEnabled = secureBootEnabled;
            this.biosType = biosType;
        }
    }

    private OvirtVmDtos.VmInitialization buildVmInitialization(
            String accountUuid,
            VmInstanceInventory inv,
            String vmIdGuid,
            OvirtVmDtos.DiskAttachmentListResponse diskAttachments,
            OvirtVmDtos.NicListResponse nics,
            RestoreVmSessionEntity session
    ) {
        // Fallbacks chain from session payload to inventory to a default. guestOsType falls back
        // to the platform, which falls back to "Other".
        String platform = firstNonBlank(payloadText(session, "platform"), inv.getPlatform(), otherPlatform);
        String guestOsType = firstNonBlank(payloadText(session, "guestOsType"), inv.getGuestOsType(), platform);
        String ovirtOsType = OsTypeResolver.pickGuestOsType(platform, guestOsType);
        String architecture = firstNonBlank(payloadText(session, "architecture"), inv.getArchitecture(), "x86_64");
        String ovfData = buildOvfXml(accountUuid, inv, vmIdGuid, diskAttachments, nics, session, platform, ovirtOsType, architecture);
        OvirtVmDtos.VmConfiguration configuration = new OvirtVmDtos.VmConfiguration("ovf", ovfData);
        return new OvirtVmDtos.VmInitialization(configuration);
    }

    /**
     * Returns the first value with text, trimmed. Null is returned when none has text or no values
     * are given.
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
     * Reparses the payload on every call. A missing session or payload, an absent or null field,
     * blank text or any parse failure gives null. Non-text nodes use Jackson's asText.
     */
    private String payloadText(RestoreVmSessionEntity session, String field) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return null;
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            JsonNode node = root.get(field);
            if (node == null || node.isNull()) {
                return null;
            }
            String text = node.asText();
            return StringUtils.hasText(text) ? text.trim() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses Jackson's asBoolean(false), so absent, null, unparsable or non-boolean-like values read
     * as false.
     */
    private boolean payloadBoolean(RestoreVmSessionEntity session, String field) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return false;
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            JsonNode node = root.get(field);
            return node != null && !node.isNull() && node.asBoolean(false);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Non-positive results fall back to the default, as does any parse failure. For example, a
     * cpuCores of 0, or text asInt cannot read, gives the caller's default.
     */
    private int payloadInt(RestoreVmSessionEntity session, String field, int defaultValue) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return defaultValue;
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            JsonNode node = root.get(field);
            if (node == null || node.isNull()) {
                return defaultValue;
            }
            int value = node.asInt();
            return value > 0 ? value : defaultValue;
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Unions the normalized placeholderDiskIds array with the single placeholderRootVolumeUuid.
     * Malformed JSON gives an empty set, which hides no volumes.
     */
    private Set<String> placeholderDiskIds(RestoreVmSessionEntity session) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return Collections.emptySet();
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            Set<String> diskIds = new HashSet<>(readUuidSet(root, "placeholderDiskIds"));
            JsonNode single = root.get("placeholderRootVolumeUuid");
            if (single != null && !single.isNull()) {
                String normalized = normalizeUuidKey(single.asText(null));
                if (normalized != null) {
                    diskIds.add(normalized);
                }
            }
            return diskIds;
        } catch (Exception ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * Normalized NIC ids from the session payload. buildNics treats an empty result as no NICs
     * attached.
     */
    private Set<String> attachedNicIds(RestoreVmSessionEntity session) {
        if (session == null || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return Collections.emptySet();
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            return readUuidSet(root, "attachedNicIds");
        } catch (Exception ignored) {
            return Collections.emptySet();
        }
    }

    /**
     * A missing or non-array field gives an empty set. Entries are normalized with
     * normalizeUuidKey, and null or blank ones are skipped.
     */
    private Set<String> readUuidSet(JsonNode root, String field) {
        if (root == null) {
            return Collections.emptySet();
        }
        JsonNode node = root.get(field);
        if (node == null || !node.isArray()) {
            return Collections.emptySet();
        }
        Set<String> values = new HashSet<>();
        for (JsonNode child : node) {
            if (child == null || child.isNull()) {
                continue;
            }
            String normalized = normalizeUuidKey(child.asText(null));
            if (normalized != null) {
                values.add(normalized);
            }
        }
        return values;
    }

    /**
     * Trims, lower-cases and removes every dash. For example, " AB-cd " becomes "abcd", so ids
     * differing only in case or dashes compare equal. Blank input gives null.
     */
    private String normalizeUuidKey(String value) {
        if (!StringUtils.hasText(value)) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace("-", "");
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Builds the OVF envelope in a fixed order: References, NetworkSection and DiskSection, then
     * Content with VM settings, the guest OS section and virtual hardware. CPU topology follows
     * the same explicitCpuTopology rule as buildVm. Memory below one byte defaults to 1073741824
     * bytes, and the metadata is serialized into UserDefinedProperties.
     */
    private String buildOvfXml(
            String accountUuid,
            VmInstanceInventory inv,
            String vmIdGuid,
            OvirtVmDtos.DiskAttachmentListResponse diskAttachments,
            OvirtVmDtos.NicListResponse nics,
            RestoreVmSessionEntity session,
            String platform,
            String guestOsType,
            String architecture
    ) {
        String vmName = inv.getName() != null ? inv.getName() : "vm-" + vmIdGuid.substring(0, 8);
        int cpus = inv.getCpuNum() > 0 ? inv.getCpuNum() : 1;
        boolean explicitCpuTopology = payloadBoolean(session, "explicitCpuTopology");
        int cpuSockets = explicitCpuTopology ? payloadInt(session, "cpuSockets", 1) : 1;
        int cpuCores = explicitCpuTopology ? payloadInt(session, "cpuCores", cpus) : cpus;
        int cpuThreads = explicitCpuTopology ? payloadInt(session, "cpuThreads", 1) : 1;
        long memory = inv.getMemorySize() > 0L ? inv.getMemorySize() : 1073741824L;
        String templateId = "00000000-0000-0000-0000-000000000000";
        String description = inv.getDescription() != null ? inv.getDescription() : emptyValue;

        // bytesToMib floors the value but keeps at least 1 for positive sizes, so MinAllocatedMem
        // and the hardware items share one figure.
        long memoryMb = bytesToMib(memory);
        List<OvirtVmDtos.DiskAttachment> attachments = (diskAttachments != null && diskAttachments.getDiskAttachment() != null)
                ? diskAttachments.getDiskAttachment() : Collections.emptyList();
        List<OvirtVmDtos.Nic> nicItems = (nics != null && nics.getNic() != null) ? nics.getNic() : Collections.emptyList();
        // Firmware is resolved again here, separately from buildVm, and both its raw biosType and
        // its flags go into the OVF.
        FirmwareConfig firmware = resolveFirmware(accountUuid, inv.getUuid(), session);
        OvfMetadata metadata = buildMetadata(accountUuid, inv, vmIdGuid, attachments, nicItems, session, platform, guestOsType,
                architecture, cpus, cpuSockets, cpuCores, cpuThreads, explicitCpuTopology, memory, firmware);
        String userDefinedProperties = OvfUserProperties.serialize(metadata);

        StringBuilder ovf = new StringBuilder();
        ovf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        ovf.append("<ovf:Envelope xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1/\"\n");
        ovf.append("    xmlns:rasd=\"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData\"\n");
        ovf.append("    xmlns:vssd=\"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_VirtualSystemSettingData\"\n");
        ovf.append("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ovf:version=\"4.4.0.0\">\n");

        appendReferences(ovf, attachments);
        appendNetworkSection(ovf, nicItems);
        appendDiskSection(ovf, attachments);

        ovf.append("  <Content ovf:id=\"out\" xsi:type=\"ovf:VirtualSystem_Type\">\n");
        ovf.append("    <Name>").append(escapeXml(vmName)).append("</Name>\n");
        ovf.append("    <Description>").append(escapeXml(description)).append("</Description>\n");
        ovf.append("    <Comment></Comment>\n");
        // Creation and export dates are the time of the request, not the VM's stored create date.
        ovf.append("    <CreationDate>").append(System.currentTimeMillis()).append("</CreationDate>\n");
        ovf.append("    <ExportDate>").append(System.currentTimeMillis()).append("</ExportDate>\n");
        ovf.append("    <DeleteProtected>false</DeleteProtected>\n");
        ovf.append("    <SsoMethod>guest_agent</SsoMethod>\n");
        ovf.append("    <IsSmartcardEnabled>false</IsSmartcardEnabled>\n");
        ovf.append("    <NumOfIoThreads>1</NumOfIoThreads>\n");
        ovf.append("    <TimeZone>Etc/GMT</TimeZone>\n");
        ovf.append("    <default_boot_sequence>0</default_boot_sequence>\n");
        ovf.append("    <VmType>1</VmType>\n");
        ovf.append("    <ResumeBehavior>AUTO_RESUME</ResumeBehavior>\n");
        ovf.append("    <MinAllocatedMem>").append(memoryMb).append("</MinAllocatedMem>\n");
        ovf.append("    <IsStateless>false</IsStateless>\n");
        ovf.append("    <IsRunAndPause>false</IsRunAndPause>\n");
        ovf.append("    <AutoStartup>false</AutoStartup>\n");
        ovf.append("    <Priority>1</Priority>\n");
        ovf.append("    <MigrationSupport>0</MigrationSupport>\n");
        ovf.append("    <IsBootMenuEnabled>false</IsBootMenuEnabled>\n");
        ovf.append("    <CustomEmulatedMachine></CustomEmulatedMachine>\n");
        // BiosType encodes the unmapped firmware type, so secure boot keeps its own code here even
        // though buildVm reports q35_ovmf.
        ovf.append("    <BiosType>").append(biosTypeToOvfCode(firmware.biosType)).append("</BiosType>\n");
        ovf.append("    <CustomCpuName></CustomCpuName>\n");
        ovf.append("    <PredefinedProperties></PredefinedProperties>\n");
        ovf.append("    <UserDefinedProperties>").append(escapeXml(userDefinedProperties)).append("</UserDefinedProperties>\n");
        // Max memory is four times the allocated memory, so 2048 MiB gives 8192. Math.max guards
        // against a product smaller than the base.
        ovf.append("    <MaxMemorySizeMb>").append(Math.max(memoryMb, memoryMb * 4)).append("</MaxMemorySizeMb>\n");
        ovf.append("    <MultiQueuesEnabled>true</MultiQueuesEnabled>\n");
        ovf.append("    <VirtioScsiMultiQueuesEnabled>false</VirtioScsiMultiQueuesEnabled>\n");
        ovf.append("    <UseHostCpu>false</UseHostCpu>\n");
        ovf.append("    <BalloonEnabled>true</BalloonEnabled>\n");
        ovf.append("    <TemplateId>").append(templateId).append("</TemplateId>\n");
        ovf.append("    <TemplateName>Blank</TemplateName>\n");
        ovf.append("    <IsInitilized>true</IsInitilized>\n");
        ovf.append("    <Origin>3</Origin>\n");
        ovf.append("    <DefaultDisplayType>1</DefaultDisplayType>\n");
        ovf.append("    <TrustedService>false</TrustedService>\n");
        ovf.append("    <OriginalTemplateId>").append(templateId).append("</OriginalTemplateId>\n");
        ovf.append("    <OriginalTemplateName>Blank</OriginalTemplateName>\n");
        ovf.append("    <UseLatestVersion>false</UseLatestVersion>\n");
        appendGuestOsSection(ovf, guestOsType);
        appendVirtualHardware(ovf, attachments, nicItems, cpus, cpuSockets, cpuCores, cpuThreads, memoryMb);
        ovf.append("  </Content>\n");
        ovf.append("</ovf:Envelope>\n");
        return ovf.toString();
    }

    /**
     * Writes one File per attachment that has a disk. The id falls back to the attachment id, the
     * href is storage-domain/disk id, and the size is actual, else provisioned, else "0", as
     * given.
     */
    private void appendReferences(StringBuilder ovf, List<OvirtVmDtos.DiskAttachment> attachments) {
        ovf.append("  <References>\n");
        for (OvirtVmDtos.DiskAttachment attachment : attachments) {
            OvirtVmDtos.Disk disk = attachment.getDisk();
            if (disk == null) {
                continue;
            }
            String diskId = firstNonBlank(disk.getId(), attachment.getId());
            String fileRef = diskFileRef(disk, diskId);
            String size = firstNonBlank(disk.getActualSize(), disk.getProvisionedSize(), "0");
            ovf.append("    <File ovf:href=\"").append(escapeXml(fileRef))
                    .append("\" ovf:id=\"").append(escapeXml(diskId))
                    .append("\" ovf:size=\"").append(escapeXml(size))
                    .append("\" ovf:description=\"")
                    .append(escapeXml(firstNonBlank(disk.getDescription(), "Active VM")))
                    .append("\" ovf:disk_storage_type=\"IMAGE\" ovf:cinder_volume_type=\"\"></File>\n");
        }
        ovf.append("  </References>\n");
    }

    /**
     * Writes each network name once. nicNetworkName returns the vnic profile id before the NIC
     * name, so entries carry ids when a profile exists.
     */
    private void appendNetworkSection(StringBuilder ovf, List<OvirtVmDtos.Nic> nicItems) {
        ovf.append("  <NetworkSection>\n");
        ovf.append("    <Info>List of networks</Info>\n");
        Set<String> names = new HashSet<>();
        for (OvirtVmDtos.Nic nic : nicItems) {
            String networkName = nicNetworkName(nic);
            if (StringUtils.hasText(networkName) && names.add(networkName)) {
                ovf.append("    <Network ovf:name=\"").append(escapeXml(networkName)).append("\"></Network>\n");
            }
        }
        ovf.append("  </NetworkSection>\n");
    }

    /**
     * Both size and actual_size use diskSizeGib of the provisioned size, rounded up, so 1.5 GiB
     * appears as 2. The fileRef matches the References entry for the same disk.
     */
    private void appendDiskSection(StringBuilder ovf, List<OvirtVmDtos.DiskAttachment> attachments) {
        ovf.append("  <Section xsi:type=\"ovf:DiskSection_Type\">\n");
        ovf.append("    <Info>List of Virtual Disks</Info>\n");
        for (OvirtVmDtos.DiskAttachment attachment : attachments) {
            OvirtVmDtos.Disk disk = attachment.getDisk();
            if (disk == null) {
                continue;
            }
            String diskId = firstNonBlank(disk.getId(), attachment.getId());
            String diskName = firstNonBlank(disk.getAlias(), disk.getName(), diskId);
            String fileRef = diskFileRef(disk, diskId);
            ovf.append("    <Disk ovf:diskId=\"").append(escapeXml(diskId))
                    .append("\" ovf:size=\"").append(diskSizeGib(disk))
                    .append("\" ovf:actual_size=\"").append(diskSizeGib(disk))
                    .append("\" ovf:parentRef=\"\" ovf:fileRef=\"").append(escapeXml(fileRef))
                    .append("\" ovf:format=\"").append(escapeXml(formatUri(disk)))
                    .append("\" ovf:volume-format=\"").append(escapeXml(volumeFormat(disk)))
                    .append("\" ovf:volume-type=\"").append(escapeXml(volumeType(disk)))
                    .append("\" ovf:disk-interface=\"").append(escapeXml(DiskBusResolver.displayName(attachment.getIface()))).append("\"")
                    .append(" ovf:read-only=\"false\" ovf:shareable=\"false\" ovf:boot=\"")
                    .append("true".equalsIgnoreCase(attachment.getBootable()) ? "true" : "false")
                    .append("\" ovf:pass-discard=\"false\" ovf:disk-alias=\"").append(escapeXml(diskName))
                    .append("\" ovf:disk-description=\"").append(escapeXml(firstNonBlank(disk.getDescription(), emptyValue)))
                    .append("\" ovf:wipe-after-delete=\"false\"></Disk>\n");
        }
        ovf.append("  </Section>\n");
    }

    /**
     * Writes the chosen guest OS type as the section description, escaped for XML.
     */
    private void appendGuestOsSection(StringBuilder ovf, String guestOsType) {
        ovf.append("    <Section ovf:required=\"false\" xsi:type=\"ovf:OperatingSystemSection_Type\">\n");
        ovf.append("      <Info>Guest Operating System</Info>\n");
        ovf.append("      <Description>").append(escapeXml(guestOsType)).append("</Description>\n");
        ovf.append("    </Section>\n");
    }

    /**
     * Emits a CPU item and a memory item, then disk items, then NIC items. The Info line repeats
     * the CPU count and the MiB memory value.
     */
    private void appendVirtualHardware(
            StringBuilder ovf,
            List<OvirtVmDtos.DiskAttachment> attachments,
            List<OvirtVmDtos.Nic> nicItems,
            int cpus,
            int cpuSockets,
            int cpuCores,
            int cpuThreads,
            long memoryMb
    ) {
        ovf.append("    <Section xsi:type=\"ovf:VirtualHardwareSection_Type\">\n");
        ovf.append("      <Info>").append(cpus).append(" CPU, ").append(memoryMb).append(" Memory</Info>\n");
        ovf.append("      <System><vssd:VirtualSystemType>ENGINE 4.4.0.0</vssd:VirtualSystemType></System>\n");
        ovf.append("      <Item><rasd:Caption>").append(cpus).append(" virtual cpu</rasd:Caption>")
                .append("<rasd:Description>Number of virtual CPU</rasd:Description><rasd:InstanceId>1</rasd:InstanceId>")
                .append("<rasd:ResourceType>3</rasd:ResourceType><rasd:num_of_sockets>").append(cpuSockets)
                .append("</rasd:num_of_sockets><rasd:cpu_per_socket>").append(cpuCores)
                .append("</rasd:cpu_per_socket><rasd:threads_per_cpu>").append(cpuThreads)
                .append("</rasd:threads_per_cpu><rasd:VirtualQuantity>").append(cpus)
                .append("</rasd:VirtualQuantity></Item>\n");
        ovf.append("      <Item><rasd:Caption>").append(memoryMb).append(" MB of memory</rasd:Caption>")
                .append("<rasd:Description>Memory Size</rasd:Description><rasd:InstanceId>2</rasd:InstanceId>")
                .append("<rasd:ResourceType>4</rasd:ResourceType><rasd:AllocationUnits>MegaBytes</rasd:AllocationUnits>")
                .append("<rasd:VirtualQuantity>").append(memoryMb).append("</rasd:VirtualQuantity></Item>\n");
        appendDiskItems(ovf, attachments);
        appendNicItems(ovf, nicItems);
        ovf.append("    </Section>\n");
    }

    /**
     * BootOrder is 1 for bootable attachments and 0 otherwise. HostResource reuses the same
     * storage-domain/disk reference as References, so items and files line up by id.
     */
    private void appendDiskItems(StringBuilder ovf, List<OvirtVmDtos.DiskAttachment> attachments) {
        for (OvirtVmDtos.DiskAttachment attachment : attachments) {
            OvirtVmDtos.Disk disk = attachment.getDisk();
            if (disk == null) {
                continue;
            }
            String diskId = firstNonBlank(disk.getId(), attachment.getId());
            String diskName = firstNonBlank(disk.getAlias(), disk.getName(), diskId);
            ovf.append("      <Item><rasd:Caption>").append(escapeXml(diskName)).append("</rasd:Caption>")
                    .append("<rasd:InstanceId>").append(escapeXml(diskId)).append("</rasd:InstanceId>")
                    .append("<rasd:ResourceType>17</rasd:ResourceType><rasd:HostResource>")
                    .append(escapeXml(diskFileRef(disk, diskId))).append("</rasd:HostResource>")
                    .append("<Type>disk</Type><Device>disk</Device><BootOrder>")
                    .append("true".equalsIgnoreCase(attachment.getBootable()) ? "1" : "0")
                    .append("</BootOrder><IsPlugged>true</IsPlugged><IsReadOnly>false</IsReadOnly><Alias>")
                    .append(escapeXml(diskName)).append("</Alias></Item>\n");
        }
    }

    /**
     * The NIC id falls back to its name and the name to its id. A missing MAC is written as all
     * zeros, and the network name from nicNetworkName fills caption, type and connection.
     */
    private void appendNicItems(StringBuilder ovf, List<OvirtVmDtos.Nic> nicItems) {
        for (OvirtVmDtos.Nic nic : nicItems) {
            String nicId = firstNonBlank(nic.getId(), nic.getName());
            String nicName = firstNonBlank(nic.getName(), nicId);
            String networkName = nicNetworkName(nic);
            String mac = nic.getMac() != null && StringUtils.hasText(nic.getMac().getAddress())
                    ? nic.getMac().getAddress() : "00:00:00:00:00:00";
            ovf.append("      <Item><rasd:Caption>Ethernet adapter on ").append(escapeXml(networkName))
                    .append("</rasd:Caption><rasd:InstanceId>").append(escapeXml(nicId))
                    .append("</rasd:InstanceId><rasd:ResourceType>10</rasd:ResourceType>")
                    .append("<rasd:OtherResourceType>").append(escapeXml(networkName)).append("</rasd:OtherResourceType>")
                    .append("<rasd:ResourceSubType>3</rasd:ResourceSubType><rasd:Connection>")
                    .append(escapeXml(networkName)).append("</rasd:Connection><rasd:Linked>true</rasd:Linked>")
                    .append("<rasd:Name>").append(escapeXml(nicName)).append("</rasd:Name>")
                    .append("<rasd:ElementName>").append(escapeXml(nicName)).append("</rasd:ElementName>")
                    .append("<rasd:MACAddress>").append(escapeXml(mac)).append("</rasd:MACAddress>")
                    .append("<Type>interface</Type><Device>bridge</Device><BootOrder>0</BootOrder>")
                    .append("<IsPlugged>true</IsPlugged><IsReadOnly>false</IsReadOnly><Alias>")
                    .append(escapeXml(nicName)).append("</Alias></Item>\n");
        }
    }

    /**
     * Fills VM fields, properties and runtime fields, then one item per disk and per NIC, then the
     * system tags of the VM, each disk and each NIC. The backend raw uuids are recorded next to
     * the oVirt ids.
     */
    private OvfMetadata buildMetadata(
            String accountUuid,
            VmInstanceInventory inv,
            String vmIdGuid,
            List<OvirtVmDtos.DiskAttachment> attachments,
            List<OvirtVmDtos.Nic> nicItems,
            RestoreVmSessionEntity session,
            String platform,
            String guestOsType,
            String architecture,
            int cpus,
            int cpuSockets,
            int cpuCores,
            int cpuThreads,
            boolean explicitCpuTopology,
            long memory,
            FirmwareConfig firmware
    ) {
        OvfMetadata metadata = new OvfMetadata();

        metadata.putVmField("vmUuid", inv.getUuid());
        metadata.putVmField("ovirtVmId", vmIdGuid);
        metadata.putVmField("name", inv.getName());
        metadata.putVmField("description", inv.getDescription());
        metadata.putVmField("clusterUuid", inv.getClusterUuid());
        metadata.putVmField("zoneUuid", inv.getZoneUuid());
        metadata.putVmField("imageUuid", inv.getImageUuid());
        metadata.putVmField("instanceOfferingUuid", inv.getInstanceOfferingUuid());
        metadata.putVmField("defaultL3NetworkUuid", inv.getDefaultL3NetworkUuid());

        metadata.putProperty("platform", platform);
        metadata.putProperty("guestOsType", guestOsType);
        metadata.putProperty("architecture", architecture);
        metadata.putProperty("cpuNum", String.valueOf(cpus));
        metadata.putProperty("cpuSockets", String.valueOf(cpuSockets));
        metadata.putProperty("cpuCores", String.valueOf(cpuCores));
        metadata.putProperty("cpuThreads", String.valueOf(cpuThreads));
        metadata.putProperty("explicitCpuTopology", String.valueOf(explicitCpuTopology));
        metadata.putProperty("memorySize", String.valueOf(memory));
        metadata.putProperty("bootModeTag", firmware != null ? firmware.bootModeTag : null);
        metadata.putProperty("biosType", firmware != null ? firmware.biosType : null);
        metadata.putProperty("vmMachineTypeQ35", String.valueOf(firmware != null && firmware.vmMachineTypeQ35));
        metadata.putProperty("secureBootEnabled", String.valueOf(firmware != null && firmware.secureBootEnabled));
        metadata.putProperty("cpuMode", resolveCpuMode(accountUuid, inv.getUuid(), session));
        metadata.putProperty("videoType", resolveVideoType(accountUuid, inv.getUuid(), session));

        metadata.putRuntimeField("state", VmStateMapper.toOvirtState(inv.getState()));
        metadata.putRuntimeField("hostUuid", inv.getHostUuid());
        metadata.putRuntimeField("lastHostUuid", inv.getLastHostUuid());

        // The VM's system tags are fetched once and merged with each NIC's tags for the static IP
        // lookups below.
        List<String> vmSystemTagValues = tagValues(listSystemTags(accountUuid, inv.getUuid(), "VmInstanceVO"));

        for (OvirtVmDtos.DiskAttachment attachment : attachments) {
            OvirtVmDtos.Disk disk = attachment.getDisk();
            if (disk == null) {
                continue;
            }
            String diskId = firstNonBlank(disk.getId(), attachment.getId());
            String storageDomainId = firstStorageDomainId(disk);
            String bootable = firstNonBlank(attachment.getBootable(), "false");
            OvfMetadata.OvfMetadataItem item = metadata.addDiskItem();
            // Disk ids that fromGuid rejects, such as virtual disk record ids, are stored
            // unchanged.
            item.setField("sourceVolumeUuid", toRawUuidOrSelf(diskId));
            item.setField("ovirtDiskId", diskId);
            item.setField("name", firstNonBlank(disk.getAlias(), disk.getName()));
            item.setField("description", disk.getDescription());
            // An attachment that is bootable ("true", ignoring case) is recorded as Root; every
            // other one as Data.
            item.setField("role", "true".equalsIgnoreCase(bootable) ? "Root" : "Data");
            item.setField("bootable", bootable);
            item.setField("interface", attachment.getIface());
            item.setField("format", disk.getFormat());
            item.setField("actualSize", disk.getActualSize());
            item.setField("provisionedSize", disk.getProvisionedSize());
            item.setField("storageDomainId", storageDomainId);
            item.setField("primaryStorageUuid", toRawUuidOrSelf(storageDomainId));
            item.setField("imageId", disk.getImageId());
            item.setField("href", disk.getHref());
        }

        for (OvirtVmDtos.Nic nic : nicItems) {
            String nicId = nic.getId();
            OvirtVmDtos.HrefId profile = nic.getVnicProfile();
            String vnicProfileId = profile != null ? profile.getId() : null;
            String nicUuid = toRawUuidOrSelf(nicId);
            // buildNic sets the vnic profile id to the GUID of the L3 network uuid, so converting
            // it back yields the network uuid.
            String l3NetworkUuid = toRawUuidOrSelf(vnicProfileId);
            String observedIp = nicObservedIp(nic);
            List<String> nicSystemTagValues = tagValues(listSystemTags(accountUuid, nicUuid, "VmNicVO"));
            List<String> networkSystemTagValues = mergeLists(vmSystemTagValues, nicSystemTagValues);
            // The tag must name this NIC's network; with no network uuid, a matching tag for any
            // network counts.
            String staticIp = findTagValue(networkSystemTagValues, "staticIp", l3NetworkUuid);

            OvfMetadata.OvfNicItem item = metadata.addNicItem();
            item.setField("sourceNicUuid", nicUuid);
            item.setField("ovirtNicId", nicId);
            item.setField("name", nic.getName());
            item.setField("mac", nic.getMac() != null ? nic.getMac().getAddress() : null);
            item.setField("l3NetworkUuid", l3NetworkUuid);
            item.setField("vnicProfileId", vnicProfileId);
            item.setField("observedIp", observedIp);
            // A static IP tag marks the NIC static and adds netmask and gateway. Without one, an
            // observed IP marks it dhcp, and with neither no allocation is recorded.
            if (StringUtils.hasText(staticIp)) {
                item.setField("ipAllocation", "static");
                item.setField("staticIp", staticIp);
                item.setField("staticNetmask", findTagValue(networkSystemTagValues, "ipv4Netmask", l3NetworkUuid));
                item.setField("staticGateway", findTagValue(networkSystemTagValues, "ipv4Gateway", l3NetworkUuid));
            } else if (StringUtils.hasText(observedIp)) {
                item.setField("ipAllocation", "dhcp");
            }
            item.setField("href", nic.getHref());
        }

        addSystemTags(metadata, accountUuid, inv.getUuid(), "VmInstanceVO");
        for (OvirtVmDtos.DiskAttachment attachment : attachments) {
            // Tags are gathered per disk using the disk id when present, else the attachment id.
            String diskId = attachment.getDisk() != null ? attachment.getDisk().getId() : attachment.getId();
            addSystemTags(metadata, accountUuid, toRawUuidOrSelf(diskId), "VolumeVO");
        }
        for (OvirtVmDtos.Nic nic : nicItems) {
            addSystemTags(metadata, accountUuid, toRawUuidOrSelf(nic.getId()), "VmNicVO");
        }

        return metadata;
    }

    /**
     * Resource config wins over the VM system tag, which wins over the restore payload.
     */
    private String resolveCpuMode(String accountUuid, String vmUuid, RestoreVmSessionEntity session) {
        return firstNonBlank(
                cpuModeFromResourceConfig(accountUuid, vmUuid),
                cpuModeFromSystemTag(accountUuid, vmUuid),
                payloadText(session, "cpuMode"));
    }

    /**
     * A system tag wins over the payload. VideoTypes.defaultedVideoType supplies the value when
     * both are blank.
     */
    private String resolveVideoType(String accountUuid, String vmUuid, RestoreVmSessionEntity session) {
        return VideoTypes.defaultedVideoType(firstNonBlank(videoTypeFromSystemTag(accountUuid, vmUuid),
                payloadText(session, "videoType")));
    }

    /**
     * Any failure in the resource config lookup counts as no value, so the next source in
     * resolveCpuMode is tried.
     */
    private String cpuModeFromResourceConfig(String accountUuid, String vmUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(vmUuid)) {
            return null;
        }
        try {
            String value = queryService.queryResourceConfigValue(accountUuid, "kvm", "vm.cpuMode", vmUuid);
            return StringUtils.hasText(value) ? value.trim() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns the mode from the first VM system tag with the cpu-mode prefix. An empty list or a
     * failed query gives null.
     */
    private String cpuModeFromSystemTag(String accountUuid, String vmUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(vmUuid)) {
            return null;
        }
        try {
            List<SystemTagInventory> tags = queryService.querySystemTags(accountUuid, Arrays.asList(
                    "resourceUuid=" + vmUuid,
                    "resourceType=VmInstanceVO"));
            if (tags == null || tags.isEmpty()) {
                return null;
            }
            for (SystemTagInventory tag : tags) {
                String cpuMode = parseCpuModeTag(tag != null ? tag.getTag() : null);
                if (StringUtils.hasText(cpuMode)) {
                    return cpuMode;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The first tag that VideoTypes.videoTypeFromTag recognizes wins. A failed query gives null.
     */
    private String videoTypeFromSystemTag(String accountUuid, String vmUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(vmUuid)) {
            return null;
        }
        try {
            List<SystemTagInventory> tags = queryService.querySystemTags(accountUuid, Arrays.asList(
                    "resourceUuid=" + vmUuid,
                    "resourceType=VmInstanceVO"));
            if (tags == null || tags.isEmpty()) {
                return null;
            }
            for (SystemTagInventory tag : tags) {
                String videoType = VideoTypes.videoTypeFromTag(tag != null ? tag.getTag() : null);
                if (StringUtils.hasText(videoType)) {
                    return videoType;
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The prefix match is case-sensitive on the trimmed tag. The rest is trimmed, so a tag ending
     * in "::X " gives "X", and an empty rest gives null.
     */
    private String parseCpuModeTag(String tag) {
        if (!StringUtils.hasText(tag)) {
            return null;
        }
        String normalized = tag.trim();
        if (!normalized.startsWith(cpuModeTagPrefix)) {
            return null;
        }
        String cpuMode = normalized.substring(cpuModeTagPrefix.length()).trim();
        return StringUtils.hasText(cpuMode) ? cpuMode : null;
    }

    /**
     * A resource entry is created lazily on the first non-blank tag, so resources without tags add
     * nothing. Query failures are swallowed and leave the metadata as it was.
     */
    private void addSystemTags(OvfMetadata metadata, String accountUuid, String resourceUuid, String resourceType) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(resourceUuid) || !StringUtils.hasText(resourceType)) {
            return;
        }
        try {
            List<SystemTagInventory> tags = queryService.querySystemTags(accountUuid, Arrays.asList(
                    "resourceUuid=" + resourceUuid,
                    "resourceType=" + resourceType));
            OvfMetadata.OvfResource resource = null;
            for (SystemTagInventory tag : tags) {
                if (tag == null || !StringUtils.hasText(tag.getTag())) {
                    continue;
                }
                if (resource == null) {
                    resource = metadata.addResource(resourceUuid, resourceType);
                }
                if (resource == null) {
                    return;
                }
                OvfMetadata.OvfTag item = resource.addTag();
                item.setField("uuid", tag.getUuid());
                item.setField("type", tag.getType());
                item.setField("tag", tag.getTag());
            }
        } catch (Exception ignored) {
            // System tags are optional metadata.
        }
    }

    /**
     * Returns a new list with first's entries followed by second's; when both are null or empty,
     * returns an empty list.
     */
    private List<String> mergeLists(List<String> first, List<String> second) {
        if ((first == null || first.isEmpty()) && (second == null || second.isEmpty())) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        if (first != null) {
            values.addAll(first);
        }
        if (second != null) {
            values.addAll(second);
        }
        return values;
    }

    private String findTagValue(List<String> tags, String tagName, String l3NetworkUuid) {
        if (tags == null || tags.isEmpty() || !StringUtils.hasText(tagName)) {
            return null;
        }
        for (String tag : tags) {
            if (!StringUtils.hasText(tag)) {
                continue;
            }
            String[] parts = tag.trim().split("::");
            if (parts.length < 3 || !tagName.equals(parts[0])) {
                continue;
            }
            if (StringUtils.hasText(l3NetworkUuid) && !l3NetworkUuid.equals(parts[1])) {
                continue;
            }
            if (isIpv4(parts[2])) {
                return parts[2].trim();
            }
        }
        return null;
    }

    private boolean isIpv4(String value) {
        if (!StringUtils.hasText(value)) {
            return false;
        }
        String[] parts = value.trim().split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return false;
                }
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return true;
    }

    /**
     * Floors to MiB but never below 1 for positive input, so 1,500,000 bytes gives 1. Zero or
     * negative gives 0.
     */
    private long bytesToMib(long bytes) {
        return bytes > 0 ? Math.max(1, bytes / 1024L / 1024L) : 0;
    }

    /**
     * Rounds up to whole GiB, so 1 byte gives 1 and 1073741825 bytes give 2. Zero or negative
     * gives 0.
     */
    private long bytesToGib(long bytes) {
        if (bytes <= 0) {
            return 0;
        }
        long gib = 1073741824L;
        return Math.max(1, (bytes + gib - 1) / gib);
    }

    /**
     * The provisioned size is preferred over the actual size. Non-numeric text counts as 0 bytes
     * and so yields 0 GiB.
     */
    private long diskSizeGib(OvirtVmDtos.Disk disk) {
        return bytesToGib(parseLongOrZero(firstNonBlank(disk.getProvisionedSize(), disk.getActualSize(), "0")));
    }

    /**
     * Prefixes the disk id with the first storage domain id when there is one; otherwise the disk
     * id alone is used.
     */
    private String diskFileRef(OvirtVmDtos.Disk disk, String diskId) {
        String storageDomainId = firstStorageDomainId(disk);
        return StringUtils.hasText(storageDomainId) ? storageDomainId + "/" + diskId : diskId;
    }

    /**
     * Prefers the vnic profile id, then the NIC name, then the literal "ovirtmgmt".
     */
    private String nicNetworkName(OvirtVmDtos.Nic nic) {
        OvirtVmDtos.HrefId profile = nic != null ? nic.getVnicProfile() : null;
        return firstNonBlank(profile != null ? profile.getId() : null, nic != null ? nic.getName() : null, "ovirtmgmt");
    }

    /**
     * Any format containing "raw", ignoring case, selects the raw URI. Everything else, including
     * a missing format, selects the qcow URI.
     */
    private String formatUri(OvirtVmDtos.Disk disk) {
        String format = disk != null && disk.getFormat() != null ? disk.getFormat() : "";
        String normalized = format.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("raw")) {
            return "http://www.gnome.org/~markmc/raw-image-format.html";
        }
        return "http://www.gnome.org/~markmc/qcow-image-format.html";
    }

    /**
     * Uses the same "raw" substring test as formatUri, so the two attributes always agree.
     */
    private String volumeFormat(OvirtVmDtos.Disk disk) {
        String format = disk != null && disk.getFormat() != null ? disk.getFormat() : "";
        String normalized = format.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("raw")) {
            return "RAW";
        }
        return "COW";
    }

    /**
     * Only an explicit "false" for sparse, ignoring case, means Preallocated. A missing value
     * counts as Sparse.
     */
    private String volumeType(OvirtVmDtos.Disk disk) {
        return disk != null && "false".equalsIgnoreCase(disk.getSparse()) ? "Preallocated" : "Sparse";
    }

    /**
     * Tests run in order: any "secure" gives 4, q35 with ovmf or uefi gives 3, other q35 gives 2,
     * and everything else, including blank and all i440fx types, gives 1.
     */
    private int biosTypeToOvfCode(String biosType) {
        if (!StringUtils.hasText(biosType)) {
            return 1;
        }
        String normalized = biosType.trim().toLowerCase(Locale.ROOT);
        if (normalized.contains("secure")) {
            return 4;
        }
        if (normalized.contains("q35")
                && (normalized.contains("ovmf") || normalized.contains("uefi"))) {
            return 3;
        }
        if (normalized.contains("q35")) {
            return 2;
        }
        return 1;
    }

    /**
     * Trims before parsing. Blank or non-numeric text gives 0 rather than an exception.
     */
    private long parseLongOrZero(String value) {
        if (!StringUtils.hasText(value)) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Only the first listed storage domain is considered. Any missing level gives null.
     */
    private String firstStorageDomainId(OvirtVmDtos.Disk disk) {
        if (disk == null || disk.getStorageDomains() == null || disk.getStorageDomains().getStorageDomain() == null
                || disk.getStorageDomains().getStorageDomain().isEmpty()) {
            return null;
        }
        OvirtVmDtos.StorageDomainRef ref = disk.getStorageDomains().getStorageDomain().get(0);
        return ref != null ? ref.getId() : null;
    }

    /**
     * Same walk as firstReportedIp but over one NIC: the first non-blank IP of its reported
     * devices.
     */
    private String nicObservedIp(OvirtVmDtos.Nic nic) {
        if (nic == null || nic.getReportedDevices() == null || nic.getReportedDevices().getReportedDevice() == null) {
            return null;
        }
        for (OvirtVmDtos.ReportedDevice reportedDevice : nic.getReportedDevices().getReportedDevice()) {
            if (reportedDevice == null || reportedDevice.getIps() == null || reportedDevice.getIps().getIp() == null) {
                continue;
            }
            for (OvirtVmDtos.Ip ip : reportedDevice.getIps().getIp()) {
                if (ip != null && StringUtils.hasText(ip.getAddress())) {
                    return ip.getAddress();
                }
            }
        }
        return null;
    }

    /**
     * Trims, then converts from GUID. Input that fromGuid rejects is returned trimmed, and blank
     * input gives null.
     */
    private String toRawUuidOrSelf(String id) {
        if (!StringUtils.hasText(id)) {
            return null;
        }
        try {
            return DiskGuidCodec.fromGuid(id.trim());
        } catch (IllegalArgumentException ignored) {
            return id.trim();
        }
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice. Null
     * becomes an empty string.
     */
    private String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private OvirtVmDtos.DiskAttachment buildDiskAttachment(String accountUuid, VolumeInventory vol, String vmIdGuid, VmInstanceInventory vmInventory, List<String> vmSystemTagValues, RestoreVmSessionEntity session) {
        VirtualDiskEntity directDisk = findDirectDisk(vol);
        // A volume backed by a prepared direct disk takes that record's id and, when set, its name
        // and storage domain; otherwise ids derive from the volume uuid.
        String diskId = directDisk != null ? directDisk.getId() : DiskGuidCodec.toGuid(vol.getUuid());
        // Only volumes of type Root are bootable. Every attachment is reported active.
        String bootable = "Root".equals(vol.getType()) ? "true" : "false";
        String active = "true";

        String diskName = directDisk != null && StringUtils.hasText(directDisk.getName())
                ? directDisk.getName()
                : vol.getName() != null ? vol.getName() : "disk-" + diskId.substring(0, 8);
        String description = vol.getDescription() != null ? vol.getDescription() : emptyValue;
        String format = DiskFormatMapper.toOvirtFormat(vol.getFormat());

        String actualSize = String.valueOf(vol.getActualSize());
        String provisionedSize = String.valueOf(vol.getSize());

        String storageDomainId = directDisk != null && StringUtils.hasText(directDisk.getStorageDomainId())
                ? directDisk.getStorageDomainId()
                : resolveStorageDomainId(accountUuid, vol, vmInventory);

        String storageDomainName = resolveStorageDomainName(accountUuid, storageDomainId, vol);

        // The image id is the disk id itself, so both point to the same value.
        String imageId = diskId;

        OvirtVmDtos.Disk disk = new OvirtVmDtos.Disk(diskId, diskName, description, format,
                actualSize, provisionedSize, storageDomainId, storageDomainName, imageId);

        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/diskattachments/" + diskId;

        String iface = resolveInterface(accountUuid, vol, vmInventory, vmSystemTagValues, session);
        // The device path is derived from the resolved bus and the volume's device id by
        // DiskBusResolver.
        String logicalName = DiskBusResolver.devicePath(iface, vol.getDeviceId());

        return new OvirtVmDtos.DiskAttachment(diskId, bootable, active, iface, logicalName, disk, href, vmIdGuid);
    }

    /**
     * A local-storage binding's display name wins. Otherwise the primary storage is taken from the
     * volume, or parsed from the domain id, and its name is used, falling back to the domain id if
     * unnamed. Lookup failures give null.
     */
    private String resolveStorageDomainName(String accountUuid, String storageDomainId, VolumeInventory volume) {
        if (!StringUtils.hasText(storageDomainId)) {
            return null;
        }
        try {
            Optional<LocalStorageDomainService.StorageDomainBinding> localDomain =
                    localStorageDomainService.resolve(accountUuid, storageDomainId);
            if (localDomain != null && localDomain.isPresent()) {
                return bindingDisplayName(localDomain.get());
            }
        } catch (RuntimeException ignored) {
            // Fall back to the primary storage lookup below.
        }
        String primaryStorageUuid = volume != null && StringUtils.hasText(volume.getPrimaryStorageUuid())
                ? volume.getPrimaryStorageUuid()
                : parseUuid(storageDomainId);
        if (!StringUtils.hasText(primaryStorageUuid)) {
            return null;
        }
        try {
            List<PrimaryStorageInventory> primaryStorages = queryService.queryPrimaryStorages(
                    accountUuid,
                    Collections.singletonList("uuid=" + primaryStorageUuid));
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
     * Joins the primary storage name, or the binding id when unnamed, with the host name. For
     * example, storage "ps1" on host "h1" gives "ps1-h1".
     */
    private String bindingDisplayName(LocalStorageDomainService.StorageDomainBinding domain) {
        PrimaryStorageInventory primaryStorage = domain.getPrimaryStorage();
        String name = primaryStorage != null && StringUtils.hasText(primaryStorage.getName())
                ? primaryStorage.getName()
                : domain.getId();
        if (domain.getHost() != null && StringUtils.hasText(domain.getHost().getName())) {
            name = name + "-" + domain.getHost().getName();
        }
        return name;
    }

    /**
     * Returns the direct-disk id when one backs the volume, otherwise the volume's GUID. Detach
     * filtering compares this key as well as the raw uuid.
     */
    private String externalDiskKey(VolumeInventory volume) {
        VirtualDiskEntity directDisk = findDirectDisk(volume);
        return directDisk != null ? directDisk.getId()
                : volume != null && StringUtils.hasText(volume.getUuid()) ? DiskGuidCodec.toGuid(volume.getUuid()) : null;
    }

    /**
     * Scans every virtual disk record and returns the first whose prepared workspace volume uuid
     * equals this volume's uuid, ignoring case. The scan repeats for each call.
     */
    private VirtualDiskEntity findDirectDisk(VolumeInventory volume) {
        if (volume == null || directVolumeNbdService == null || virtualDiskRepository == null
                || !StringUtils.hasText(volume.getUuid())) {
            return null;
        }
        List<VirtualDiskEntity> disks = virtualDiskRepository.findAll();
        if (disks == null || disks.isEmpty()) {
            return null;
        }
        for (VirtualDiskEntity disk : disks) {
            if (!directVolumeNbdService.hasPreparedWorkspace(disk)) {
                continue;
            }
            String volumeUuid = directVolumeNbdService.getWorkspaceVolumeUuid(disk);
            if (volume.getUuid().equalsIgnoreCase(volumeUuid)) {
                return disk;
            }
        }
        return null;
    }

    /**
     * The restore payload's interface wins and is normalized. Otherwise DiskBusResolver picks the
     * bus from volume and VM tags, platform, architecture and root status. A missing volume,
     * account or uuid, or any failure, gives "ide".
     */
    private String resolveInterface(String accountUuid, VolumeInventory volume, VmInstanceInventory vmInventory, List<String> vmSystemTagValues, RestoreVmSessionEntity session) {
        if (volume == null) {
            return "ide";
        }
        String sessionInterface = interfaceFromPayload(session, volume);
        if (StringUtils.hasText(sessionInterface)) {
            return DiskBusResolver.normalize(sessionInterface);
        }
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(volume.getUuid())) {
            return "ide";
        }
        try {
            List<String> volumeSystemTagValues = tagValues(listSystemTags(accountUuid, volume.getUuid(), "VolumeVO"));
            String platform = vmInventory != null ? vmInventory.getPlatform() : null;
            String architecture = vmInventory != null ? vmInventory.getArchitecture() : null;
            return DiskBusResolver.resolveInterface(
                    volumeSystemTagValues,
                    vmSystemTagValues,
                    platform,
                    architecture,
                    "Root".equals(volume.getType())
            );
        } catch (Exception ignored) {
            return "ide";
        }
    }

    /**
     * attachedDiskIds and diskInterfaces are read as parallel lists matched by index, up to the
     * shorter length. For example, ids [a,b] with interfaces [virtio] give virtio for a and
     * nothing for b.
     */
    private String interfaceFromPayload(RestoreVmSessionEntity session, VolumeInventory volume) {
        if (session == null || volume == null || !StringUtils.hasText(volume.getUuid())
                || !StringUtils.hasText(session.getParsedCreatePayload())) {
            return null;
        }
        try {
            JsonNode root = jsonMapper.readTree(session.getParsedCreatePayload());
            List<String> attachedDiskIds = readStringList(root, "attachedDiskIds");
            List<String> diskInterfaces = readStringList(root, "diskInterfaces");
            String volumeKey = normalizeUuidKey(volume.getUuid());
            for (int i = 0; i < attachedDiskIds.size() && i < diskInterfaces.size(); i++) {
                if (volumeKey != null && volumeKey.equals(normalizeUuidKey(attachedDiskIds.get(i)))) {
                    return diskInterfaces.get(i);
                }
            }
            return null;
        } catch (Exception e) {
            log.debug("Could not resolve disk interface from restore session {} for volume {}: {}",
                    session.getVmGuid(), volume.getUuid(), e.getMessage());
            return null;
        }
    }

    /**
     * Keeps the trimmed text of non-null, non-blank array entries. A missing or non-array field
     * gives an empty list.
     */
    private List<String> readStringList(JsonNode root, String field) {
        if (root == null) {
            return Collections.emptyList();
        }
        JsonNode node = root.get(field);
        if (node == null || !node.isArray()) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (JsonNode child : node) {
            if (child != null && !child.isNull() && StringUtils.hasText(child.asText(null))) {
                values.add(child.asText().trim());
            }
        }
        return values;
    }

    /**
     * A local-storage binding id is preferred. Otherwise the domain id is the GUID of the volume's
     * primary storage, and without a primary storage there is none.
     */
    private String resolveStorageDomainId(String accountUuid, VolumeInventory volume, VmInstanceInventory vmInventory) {
        if (volume == null || !StringUtils.hasText(volume.getPrimaryStorageUuid())) {
            return null;
        }
        String localStorageDomainId = resolveLocalStorageDomainId(accountUuid, volume, vmInventory);
        return StringUtils.hasText(localStorageDomainId) ? localStorageDomainId : DiskGuidCodec.toGuid(volume.getPrimaryStorageUuid());
    }

    /**
     * The host comes from the volume's localStorage tag, else the VM's current or last host.
     * ensureBinding is then asked for a binding of primary storage plus host, and an empty result
     * gives null.
     */
    private String resolveLocalStorageDomainId(String accountUuid, VolumeInventory volume, VmInstanceInventory vmInventory) {
        if (volume == null || !StringUtils.hasText(accountUuid) || !StringUtils.hasText(volume.getPrimaryStorageUuid())) {
            return null;
        }
        String hostUuid = hostUuidFromTags(listSystemTags(accountUuid, volume.getUuid(), "VolumeVO"));
        if (!StringUtils.hasText(hostUuid) && vmInventory != null) {
            hostUuid = firstNonBlank(vmInventory.getHostUuid(), vmInventory.getLastHostUuid());
        }
        if (!StringUtils.hasText(hostUuid)) {
            return null;
        }
        return localStorageDomainService.ensureBinding(accountUuid, volume.getPrimaryStorageUuid(), hostUuid)
                .map(LocalStorageDomainService.StorageDomainBinding::getId)
                .orElse(null);
    }

    /**
     * Returns the trimmed suffix of the first tag that starts with the local-storage host prefix
     * and has a non-blank suffix.
     */
    private String hostUuidFromTags(List<SystemTagInventory> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        for (SystemTagInventory tag : tags) {
            String value = tag != null ? tag.getTag() : null;
            if (!StringUtils.hasText(value)) {
                continue;
            }
            String normalized = value.trim();
            if (normalized.startsWith(localStorageHostPrefix)) {
                String hostUuid = normalized.substring(localStorageHostPrefix.length()).trim();
                if (StringUtils.hasText(hostUuid)) {
                    return hostUuid;
                }
            }
        }
        return null;
    }

    /**
     * Unlike the listing queries, this lookup adds no not-destroyed condition. Blank input or a
     * failed query gives null.
     */
    private VmInstanceInventory findVm(String accountUuid, String vmUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(vmUuid)) {
            return null;
        }
        try {
            List<VmInstanceInventory> inventories = queryService.queryVmInstances(
                    accountUuid,
                    Collections.singletonList("uuid=" + vmUuid));
            return inventories == null || inventories.isEmpty() ? null : inventories.get(0);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any query failure gives an empty list, so callers treat the resource as having no system
     * tags.
     */
    private List<SystemTagInventory> listSystemTags(String accountUuid, String resourceUuid, String resourceType) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(resourceUuid) || !StringUtils.hasText(resourceType)) {
            return Collections.emptyList();
        }
        try {
            return queryService.querySystemTags(accountUuid, Arrays.asList(
                    "resourceUuid=" + resourceUuid,
                    "resourceType=" + resourceType));
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps only non-blank tag strings, in query order.
     */
    private List<String> tagValues(List<SystemTagInventory> tags) {
        if (tags == null || tags.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (SystemTagInventory tag : tags) {
            if (tag != null && StringUtils.hasText(tag.getTag())) {
                values.add(tag.getTag());
            }
        }
        return values;
    }

    private OvirtVmDtos.Nic buildNic(String accountUuid, VmNicInventory nicInv, String vmIdGuid, int index, RestoreVmSessionEntity session) {
        // The NIC name uses the one-based index, while the reported device below uses "eth" plus
        // the zero-based index. For example, index 0 gives nic1 and eth0.
        String nicId = DiskGuidCodec.toGuid(nicInv.getUuid());
        String name = "nic" + (index + 1);
        String mac = nicInv.getMac();

        // VNIC profile reference
        OvirtVmDtos.HrefId vnicProfile = null;
        if (nicInv.getL3NetworkUuid() != null) {
            // The vnic profile id is the GUID of the L3 network uuid, and its name is the
            // network's name; buildMetadata relies on this when it converts the id back.
            String profileId = DiskGuidCodec.toGuid(nicInv.getL3NetworkUuid());
            vnicProfile = new OvirtVmDtos.HrefId(
                    "/ovirt-engine/api/vnicprofiles/" + profileId,
                    profileId,
                    vnicProfileName(accountUuid, nicInv.getL3NetworkUuid())
            );
        }

        // Reported devices
        List<OvirtVmDtos.ReportedDevice> reportedDevices = new ArrayList<>();
        String nicIp = nicIp(nicInv);
        List<OvirtVmDtos.Ip> ips = StringUtils.hasText(nicIp)
                ? Collections.singletonList(new OvirtVmDtos.Ip(nicIp, "v4"))
                : Collections.emptyList();

        // The reported device reuses the NIC id, so each NIC maps to exactly one device under the
        // VM.
        String reportedDeviceId = nicId;
        String reportedDeviceHref = "/ovirt-engine/api/vms/" + vmIdGuid + "/reporteddevices/" + reportedDeviceId;
        reportedDevices.add(new OvirtVmDtos.ReportedDevice(
                "eth" + index, ips, mac, vmIdGuid, reportedDeviceHref, reportedDeviceId
        ));

        String href = "/ovirt-engine/api/vms/" + vmIdGuid + "/nics/" + nicId;
        return new OvirtVmDtos.Nic(nicId, name, mac, vnicProfile, reportedDevices, href, vmIdGuid);
    }

    /**
     * Looks the L3 network up by uuid and returns its name. Blank input, no result, a blank name
     * or a runtime failure gives null.
     */
    private String vnicProfileName(String accountUuid, String l3NetworkUuid) {
        if (!StringUtils.hasText(accountUuid) || !StringUtils.hasText(l3NetworkUuid)) {
            return null;
        }
        try {
            List<L3NetworkInventory> networks = queryService.queryL3Networks(
                    accountUuid,
                    Collections.singletonList("uuid=" + l3NetworkUuid));
            if (networks == null || networks.isEmpty() || !StringUtils.hasText(networks.get(0).getName())) {
                return null;
            }
            return networks.get(0).getName();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The NIC's primary IP wins. Otherwise the first used IP whose version is 4 or unset is taken,
     * and then any used IP; non-UsedIpInventory entries are skipped.
     */
    private String nicIp(VmNicInventory nicInv) {
        if (StringUtils.hasText(nicInv.getIp())) {
            return nicInv.getIp();
        }
        if (nicInv.getUsedIps() == null || nicInv.getUsedIps().isEmpty()) {
            return null;
        }
        for (Object candidate : nicInv.getUsedIps()) {
            if (!(candidate instanceof UsedIpInventory)) {
                continue;
            }
            UsedIpInventory usedIp = (UsedIpInventory) candidate;
            if (usedIp.getIpVersion() == null || usedIp.getIpVersion() == 4) {
                if (StringUtils.hasText(usedIp.getIp())) {
                    return usedIp.getIp();
                }
            }
        }
        for (Object candidate : nicInv.getUsedIps()) {
            if (!(candidate instanceof UsedIpInventory)) {
                continue;
            }
            UsedIpInventory usedIp = (UsedIpInventory) candidate;
            if (StringUtils.hasText(usedIp.getIp())) {
                return usedIp.getIp();
            }
        }
        return null;
    }
}
