/*
 * Exposes ZStack primary storages as oVirt-style storage domains, both as a filtered, paged list
 * and as a single lookup by id. The list path queries every primary storage and host for the
 * account and expands each storage into domains. Local storage gets one domain per binding from
 * LocalStorageDomainService; other types get exactly one domain each. The search filter runs next
 * and paging runs last. Both the list and the lookup build their DTOs through the same helpers for
 * name, status, capacity, storage info and data-center reference.
 */
package org.fenlario.adapter.service.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.storage.dto.OvirtStorageDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.HostInventory;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;

/**
 * Maps ZStack primary storages to oVirt storage domains.
 */
@Service
public class OvirtStorageService {
    /**
     * The pattern splits a single search term into the field (group 1), the operator (group 2) and
     * an optional value (group 3, which may be null).
     */
    private static final Pattern searchPattern = SearchExpressions.SEARCH_PATTERN;

    private final ZStackQueryService zstackQueryService;
    private final LocalStorageDomainService localStorageDomainService;

    public OvirtStorageService(ZStackQueryService zstackQueryService,
                               LocalStorageDomainService localStorageDomainService) {
        this.zstackQueryService = zstackQueryService;
        this.localStorageDomainService = localStorageDomainService;
    }

    /**
     * Both queries pass null conditions, so they fetch every primary storage and host visible to
     * the account. The host list is fetched once and shared by all local storages. Filtering
     * happens before paging, so start and limit count only the domains that match the search.
     */
    public OvirtStorageDtos.StorageDomainListResponse listStorageDomains(String accountUuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        List<PrimaryStorageInventory> psList = zstackQueryService.queryPrimaryStorages(accountUuid, null);
        List<HostInventory> hosts = zstackQueryService.queryHosts(accountUuid, null);
        List<OvirtStorageDtos.StorageDomain> items = new ArrayList<>();
        for (PrimaryStorageInventory ps : psList) {
            items.addAll(collectDomains(accountUuid, ps, hosts));
        }

        items = filterBySearch(items, paging.getSearch());
        return new OvirtStorageDtos.StorageDomainListResponse(paginate(items, paging));
    }

    public OvirtStorageDtos.StorageDomain getStorageDomain(String accountUuid, String storageDomainId) {
        // Local-storage bindings are tried first. Only when no binding matches is the id converted
        // with DiskGuidCodec.fromGuid and looked up as a primary storage uuid.
        LocalStorageDomainService.StorageDomainBinding localDomain =
                localStorageDomainService.resolve(accountUuid, storageDomainId).orElse(null);
        if (localDomain != null) {
            return toLocalStorageDomain(localDomain);
        }

        String rawId = DiskGuidCodec.fromGuid(storageDomainId);
        List<PrimaryStorageInventory> primaryStorages = zstackQueryService.queryPrimaryStorages(
                accountUuid, Collections.singletonList("uuid=" + rawId));
        if (primaryStorages == null || primaryStorages.isEmpty()) {
            throw new ResourceNotFoundException("Storage domain not found: " + storageDomainId);
        }
        // Only the first matching storage is used. The host is passed as null, so the domain id is
        // derived from the primary storage uuid.
        return toStorageDomain(primaryStorages.get(0), null);
    }

    /**
     * A non-local storage always yields exactly one domain. A local storage yields one domain per
     * binding returned by listBindings, which may be none.
     */
    private List<OvirtStorageDtos.StorageDomain> collectDomains(String accountUuid, PrimaryStorageInventory ps, List<HostInventory> hosts) {
        if (!isLocalStorage(ps)) {
            return Collections.singletonList(toStorageDomain(ps, null));
        }

        List<OvirtStorageDtos.StorageDomain> items = new ArrayList<>();
        for (LocalStorageDomainService.StorageDomainBinding domain : localStorageDomainService.listBindings(accountUuid, ps, hosts)) {
            items.add(toLocalStorageDomain(domain));
        }
        return items;
    }

    /**
     * The id is taken from the binding as it is, not recomputed from a uuid. Capacity also comes
     * from the binding, not from the primary storage. When the binding has no capacity, available
     * and used stay null.
     */
    private OvirtStorageDtos.StorageDomain toLocalStorageDomain(LocalStorageDomainService.StorageDomainBinding domain) {
        PrimaryStorageInventory ps = domain.getPrimaryStorage();
        HostInventory host = domain.getHost();

        String id = domain.getId();
        // When the host has a name, the storage name gets a suffix, e.g. storage "ps1" on host
        // "h1" gives "ps1-h1". If the storage has no name, the id is used as the base.
        String name = ps.getName() != null ? ps.getName() : id;
        if (host != null && StringUtils.hasText(host.getName())) {
            name = name + "-" + host.getName();
        }
        String desc = ps.getDescription() != null ? ps.getDescription() : "";
        String status = toOvirtStatus(ps.getState());
        String available = null;
        String used = null;
        if (domain.hasCapacity()) {
            long availCap = domain.getAvailableCapacity();
            // Used space is clamped at zero, e.g. total 100 and available 120 give used 0 rather
            // than -20. The used value fills two constructor slots.
            long usedCap = Math.max(0L, domain.getTotalCapacity() - availCap);
            available = String.valueOf(availCap);
            used = String.valueOf(usedCap);
        }

        OvirtStorageDtos.StorageInfo storage = buildStorageInfo(ps, host);
        OvirtStorageDtos.HrefId dataCenter = buildDataCenterRef(ps.getZoneUuid());
        return new OvirtStorageDtos.StorageDomain(id, name, desc, status, available, used, used, storage,
                "/ovirt-engine/api/storagedomains/" + id, dataCenter);
    }

    /**
     * The id uses the host uuid when the host has one, and otherwise the primary storage uuid;
     * both callers here pass a null host. Null capacities count as 0, and used is total minus
     * available, e.g. 100 and 40 give 60.
     */
    private OvirtStorageDtos.StorageDomain toStorageDomain(PrimaryStorageInventory ps, HostInventory host) {
        String id = host != null && StringUtils.hasText(host.getUuid())
                ? DiskGuidCodec.toGuid(host.getUuid())
                : DiskGuidCodec.toGuid(ps.getUuid());
        String name = ps.getName() != null ? ps.getName() : id;
        if (host != null && StringUtils.hasText(host.getName())) {
            name = name + "-" + host.getName();
        }
        String desc = ps.getDescription() != null ? ps.getDescription() : "";
        String status = toOvirtStatus(ps.getState());

        long totalCap = ps.getTotalCapacity() != null ? ps.getTotalCapacity() : 0L;
        long availCap = ps.getAvailableCapacity() != null ? ps.getAvailableCapacity() : 0L;
        long usedCap = totalCap - availCap;

        OvirtStorageDtos.StorageInfo storage = buildStorageInfo(ps, host);
        OvirtStorageDtos.HrefId dataCenter = buildDataCenterRef(ps.getZoneUuid());

        return new OvirtStorageDtos.StorageDomain(id, name, desc, status,
                String.valueOf(availCap), String.valueOf(usedCap), String.valueOf(usedCap),
                storage, "/ovirt-engine/api/storagedomains/" + id, dataCenter);
    }

    /**
     * A blank zone uuid gives no data-center reference at all. If GUID conversion throws a
     * RuntimeException, the raw zone uuid is used as both the href id and the id.
     */
    private OvirtStorageDtos.HrefId buildDataCenterRef(String zoneUuid) {
        if (!StringUtils.hasText(zoneUuid)) {
            return null;
        }
        String dataCenterId;
        try {
            dataCenterId = DiskGuidCodec.toGuid(zoneUuid);
        } catch (RuntimeException ignored) {
            dataCenterId = zoneUuid;
        }
        return new OvirtStorageDtos.HrefId("/ovirt-engine/api/datacenters/" + dataCenterId, dataCenterId);
    }

    /**
     * An unpaginated request or an empty list returns the input list itself. A null start means 0,
     * and a null limit means all remaining items. Negative values are raised to 0. Example: with
     * 10 items, start 8 and limit 5, end is min(10, 13) = 10, which returns items 8 and 9. The
     * sublist is copied, so the result does not stay a view of the input list.
     */
    private List<OvirtStorageDtos.StorageDomain> paginate(List<OvirtStorageDtos.StorageDomain> items, PagingParams paging) {
        if (items == null || items.isEmpty() || paging == null || !paging.isPaginated()) {
            return items;
        }
        int start = Math.max(0, paging.getStart() != null ? paging.getStart() : 0);
        int limit = Math.max(0, paging.getLimit() != null ? paging.getLimit() : items.size());
        if (start >= items.size()) {
            return Collections.emptyList();
        }
        int end = Math.min(items.size(), start + limit);
        return new ArrayList<>(items.subList(start, end));
    }

    /**
     * A blank search returns the input list unchanged; otherwise a new list holding only the
     * matching items is built.
     */
    private List<OvirtStorageDtos.StorageDomain> filterBySearch(List<OvirtStorageDtos.StorageDomain> items, String search) {
        if (!StringUtils.hasText(search) || items == null || items.isEmpty()) {
            return items;
        }

        List<OvirtStorageDtos.StorageDomain> filtered = new ArrayList<>();
        for (OvirtStorageDtos.StorageDomain item : items) {
            if (matchesSearch(item, search)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * The search is OR groups of AND terms. An item matches when every term in at least one group
     * matches it. An empty split matches everything. The search string is split again for each
     * item.
     */
    private boolean matchesSearch(OvirtStorageDtos.StorageDomain item, String search) {
        List<String> groups = SearchExpressions.splitOrGroups(search);
        if (groups.isEmpty()) {
            return true;
        }

        for (String group : groups) {
            boolean matchedGroup = true;
            for (String expression : SearchExpressions.splitAndTerms(group)) {
                if (!matchesExpression(item, expression)) {
                    matchedGroup = false;
                    break;
                }
            }
            if (matchedGroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * A term the pattern does not match, or one naming an unsupported field, fails. That fails its
     * whole AND group, so an unknown field never matches anything.
     */
    private boolean matchesExpression(OvirtStorageDtos.StorageDomain item, String expression) {
        Matcher matcher = searchPattern.matcher(expression);
        if (!matcher.matches()) {
            return false;
        }

        // The field is lowercased with Locale.ROOT so the comparison does not depend on the
        // default locale.
        String field = matcher.group(1).trim().toLowerCase(Locale.ROOT);
        if (!("name".equals(field)
                || "datastore".equals(field)
                || "data_store".equals(field)
                || "storage".equals(field)
                || "storage_domain".equals(field)
                || "storagedomain".equals(field)
                || "id".equals(field)
                || "uuid".equals(field)
                || "status".equals(field))) {
            return false;
        }

        String rawOp = matcher.group(2);
        String op = SearchExpressions.normalizeOperator(rawOp);
        // The value is trimmed first and then unquoted. It is normalized together with the raw
        // operator, because normalizeOperator alone drops the original operator text.
        String value = SearchExpressions.normalizeValue(rawOp, unquote(matcher.group(3) != null ? matcher.group(3).trim() : ""));
        return matchesOperator(fieldValue(item, field), op, value);
    }

    /**
     * All name aliases (datastore, storage, storage_domain and the rest) compare against the
     * domain name; id and uuid compare against the id.
     */
    private String fieldValue(OvirtStorageDtos.StorageDomain item, String field) {
        if ("id".equals(field) || "uuid".equals(field)) {
            return item.getId();
        }
        if ("status".equals(field)) {
            return item.getStatus();
        }
        return item.getName();
    }

    private boolean matchesOperator(String actual, String op, String expected) {
        return SearchExpressions.matches(actual, op, expected);
    }

    private boolean matchesValue(String actual, String expected) {
        return SearchExpressions.valueMatches(actual, expected);
    }

    /**
     * Strips one surrounding pair of matching quotes, only when the length exceeds 1. For example,
     * 'a' becomes a, while a lone quote character is left as it is.
     */
    private String unquote(String value) {
        String unquoted = value != null ? value : "";
        if (unquoted.length() > 1 && ((unquoted.startsWith("\"") && unquoted.endsWith("\""))
                || (unquoted.startsWith("'") && unquoted.endsWith("'")))) {
            unquoted = unquoted.substring(1, unquoted.length() - 1);
        }
        return unquoted;
    }

    private boolean isLocalStorage(PrimaryStorageInventory ps) {
        // The type is compared case-insensitively, unlike the case-sensitive switch in
        // buildStorageInfo.
        return ps != null && "LocalStorage".equalsIgnoreCase(ps.getType());
    }

    /**
     * The match is case-sensitive. Null and any unlisted state, including different casing, map to
     * "unknown".
     */
    private String toOvirtStatus(String zstackState) {
        if (zstackState == null) {
            return "unknown";
        }
        switch (zstackState) {
            case "Enabled":
                return "active";
            case "Disabled":
                return "inactive";
            case "Maintenance":
                return "maintenance";
            case "Deleting":
                return "locked";
            default:
                return "unknown";
        }
    }

    /**
     * A null type falls back to nfs with the raw url. SharedBlock and Ceph report an empty address
     * and path. Any unlisted type is reported as nfs with the url as the path.
     */
    private OvirtStorageDtos.StorageInfo buildStorageInfo(PrimaryStorageInventory ps, HostInventory host) {
        String zstackType = ps.getType();
        String url = ps.getUrl() != null ? ps.getUrl() : "";

        if (zstackType == null) {
            return new OvirtStorageDtos.StorageInfo("nfs", "", url);
        }
        switch (zstackType) {
            case "NFS":
                return parseNfsUrl(url);
            case "LocalStorage":
                // For local storage, the address is the host from hostAddress, or "localhost" when
                // the host is null.
                return new OvirtStorageDtos.StorageInfo("localfs", hostAddress(host), url);
            case "SharedMountPoint":
                return new OvirtStorageDtos.StorageInfo("posixfs", "localhost", url);
            case "SharedBlock":
                return new OvirtStorageDtos.StorageInfo("iscsi", "", "");
            case "Ceph":
                return new OvirtStorageDtos.StorageInfo("nfs", "", "");
            default:
                return new OvirtStorageDtos.StorageInfo("nfs", "", url);
        }
    }

    /**
     * Prefers the host name, then the management IP. It falls back to "localhost" when the host is
     * null or both are blank.
     */
    private String hostAddress(HostInventory host) {
        if (host == null) {
            return "localhost";
        }
        if (StringUtils.hasText(host.getName())) {
            return host.getName();
        }
        if (StringUtils.hasText(host.getManagementIp())) {
            return host.getManagementIp();
        }
        return "localhost";
    }

    /**
     * Splits at the first colon, e.g. "server:/exports/ps" gives address "server" and path
     * "/exports/ps". A colon at index 0, or no colon, puts the whole url in the path.
     */
    private OvirtStorageDtos.StorageInfo parseNfsUrl(String url) {
        if (url == null || url.isEmpty()) {
            return new OvirtStorageDtos.StorageInfo("nfs", "", "");
        }
        int colonIdx = url.indexOf(":");
        if (colonIdx > 0) {
            return new OvirtStorageDtos.StorageInfo("nfs", url.substring(0, colonIdx), url.substring(colonIdx + 1));
        }
        return new OvirtStorageDtos.StorageInfo("nfs", "", url);
    }
}
