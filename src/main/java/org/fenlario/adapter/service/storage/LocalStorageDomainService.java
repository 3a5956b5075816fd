/*
 * Keeps a persisted storage-domain record for each pairing of a LocalStorage-type primary storage
 * with a host, using an id derived from the pair. listBindings enumerates a primary storage's
 * hosts from per-host capacities and falls back to resource refs when the capacity query throws.
 * resolve revalidates a stored id against the live primary storage, host and capacity.
 * ensureBinding reuses the record for a given pair or creates one. All three paths go through
 * saveBinding, which upserts the entity keyed by the pair, and they return StorageDomainBinding
 * values that combine the saved entity with live inventory and an optional capacity.
 */
package org.fenlario.adapter.service.storage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.persistence.LocalStorageDomainRepository;
import org.fenlario.adapter.persistence.entity.LocalStorageDomainEntity;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.HostDiskCapacity;
import org.fenlario.sdk.cloud.HostInventory;
import org.fenlario.sdk.cloud.LocalStorageResourceRefInventory;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;

@Service
public class LocalStorageDomainService {

    private static final Logger log = LoggerFactory.getLogger(LocalStorageDomainService.class);

    /**
     * Hashed together with the primary storage and host uuids in generateDomainId, so it forms
     * part of every new domain id.
     */
    private static final String domainIdPrefix = "local-storage-domain:";

    private final LocalStorageDomainRepository repository;
    private final ZStackQueryService queryService;

    public LocalStorageDomainService(LocalStorageDomainRepository repository,
                                     ZStackQueryService zstackQueryService) {
        this.repository = repository;
        this.queryService = zstackQueryService;
    }

    /**
     * Returns an empty list when the primary storage is not LocalStorage or has no uuid. Otherwise
     * it saves or refreshes one entity per distinct host, all within a single transaction.
     */
    @Transactional
    public List<StorageDomainBinding> listBindings(String accountUuid,
                                                   PrimaryStorageInventory primaryStorage,
                                                   List<HostInventory> knownHosts) {
        if (!isLocalStorage(primaryStorage) || !StringUtils.hasText(primaryStorage.getUuid())) {
            return Collections.emptyList();
        }

        List<HostDiskCapacity> capacities;
        try {
            capacities = queryService.queryLocalStorageHostCapacities(accountUuid, primaryStorage.getUuid());
        } catch (RuntimeException ex) {
            log.warn("Ignore LocalStorage host capacity query failure for primaryStorage={}: {}",
                    primaryStorage.getUuid(), ex.getMessage());
            // fall back to the resource refs when capacities cannot be queried
            return listBindingsFromRefs(accountUuid, primaryStorage, knownHosts);
        }
        // Only a thrown exception triggers the resource-ref fallback; a null or empty capacity
        // result returns no bindings.
        if (capacities == null || capacities.isEmpty()) {
            return Collections.emptyList();
        }

        List<StorageDomainBinding> domains = new ArrayList<>();
        // A host is skipped when its uuid is blank or when add returns false for a repeat. For
        // capacities listed for h1, h2 and h1 again, the result is two bindings, and the first h1
        // capacity wins.
        Set<String> seenHostUuids = new LinkedHashSet<>();
        for (HostDiskCapacity capacity : capacities) {
            String hostUuid = capacity != null ? capacity.getHostUuid() : null;
            if (!StringUtils.hasText(hostUuid) || !seenHostUuids.add(hostUuid)) {
                continue;
            }
            // Unlike the fallback path, this path calls findHost directly, so a failing host query
            // propagates and a missing host is saved with null host details.
            HostInventory host = findHost(accountUuid, hostUuid, knownHosts);
            LocalStorageDomainEntity entity = saveBinding(primaryStorage, hostUuid, host);
            domains.add(new StorageDomainBinding(entity, primaryStorage, host, capacity));
        }
        // The guard keeps describeBindings from building its string unless debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("Listed {} LocalStorage binding domain(s) for primaryStorage={} candidates={}",
                    domains.size(), primaryStorage.getUuid(), describeBindings(domains));
        }
        return domains;
    }

    /**
     * Lists refs filtered by primary storage uuid and applies the same per-host dedup. Because
     * capacity is always null here, these bindings report the primary storage's totals.
     */
    private List<StorageDomainBinding> listBindingsFromRefs(String accountUuid,
                                                            PrimaryStorageInventory primaryStorage,
                                                            List<HostInventory> knownHosts) {
        List<LocalStorageResourceRefInventory> refs = queryService.queryLocalStorageResourceRefs(
                accountUuid,
                Collections.singletonList("primaryStorageUuid=" + primaryStorage.getUuid()));
        if (refs == null || refs.isEmpty()) {
            return Collections.emptyList();
        }

        List<StorageDomainBinding> domains = new ArrayList<>();
        Set<String> seenHostUuids = new LinkedHashSet<>();
        for (LocalStorageResourceRefInventory ref : refs) {
            String hostUuid = ref != null ? ref.getHostUuid() : null;
            if (!StringUtils.hasText(hostUuid) || !seenHostUuids.add(hostUuid)) {
                continue;
            }
            HostInventory host = loadHost(accountUuid, hostUuid, knownHosts);
            LocalStorageDomainEntity entity = saveBinding(primaryStorage, hostUuid, host);
            domains.add(new StorageDomainBinding(entity, primaryStorage, host, null));
        }
        return domains;
    }

    /**
     * Never returns null. If the lookup fails or finds no host with a uuid, it returns a
     * HostInventory carrying only the uuid. saveBinding then writes a null host name and cluster,
     * and takes the zone from the primary storage.
     */
    private HostInventory loadHost(String accountUuid, String hostUuid, List<HostInventory> knownHosts) {
        try {
            HostInventory host = findHost(accountUuid, hostUuid, knownHosts);
            if (host != null && StringUtils.hasText(host.getUuid())) {
                return host;
            }
        } catch (RuntimeException ex) {
            log.warn("Failed to load host details for LocalStorage binding host={}: {}", hostUuid, ex.getMessage());
        }
        HostInventory host = new HostInventory();
        host.setUuid(hostUuid);
        return host;
    }

    /**
     * Stored ids that can no longer be validated lead to two different outcomes. A missing primary
     * storage or host throws, while a host that is no longer bound returns empty. A successful
     * call re-saves the entity, refreshing its names, cluster, zone and updatedAt.
     */
    @Transactional
    public Optional<StorageDomainBinding> resolve(String accountUuid, String storageDomainId) {
        if (!StringUtils.hasText(storageDomainId)) {
            return Optional.empty();
        }
        log.info("Resolving LocalStorage storageDomainId {}", storageDomainId);

        // Only ids already in the repository can resolve; an unknown id returns empty rather than
        // throwing.
        Optional<LocalStorageDomainEntity> stored = repository.findById(storageDomainId);
        if (!stored.isPresent()) {
            log.info("LocalStorage storageDomainId {} not found in repository cache", storageDomainId);
            return Optional.empty();
        }

        LocalStorageDomainEntity entity = stored.get();
        log.info("LocalStorage storageDomainId {} matched repository cache: primaryStorage={} host={}",
                storageDomainId, entity.getPrimaryStorageUuid(), entity.getHostUuid());

        List<PrimaryStorageInventory> primaryStorages = queryService.queryPrimaryStorages(
                accountUuid,
                Collections.singletonList("uuid=" + entity.getPrimaryStorageUuid()));
        // The existence and type check happen together, so storage that was deleted or changed
        // away from LocalStorage produces the same exception.
        if (primaryStorages == null || primaryStorages.isEmpty()
                || !isLocalStorage(primaryStorages.get(0))) {
            throw new RuntimeException("LocalStorage storage domain " + storageDomainId
                    + " no longer points to an existing LocalStorage primary storage");
        }

        PrimaryStorageInventory primaryStorage = primaryStorages.get(0);
        // Passing null for knownHosts forces a query for the host.
        HostInventory host = findHost(accountUuid, entity.getHostUuid(), null);
        if (host == null || !StringUtils.hasText(host.getUuid())) {
            throw new RuntimeException("LocalStorage storage domain " + storageDomainId
                    + " points to host " + entity.getHostUuid() + ", but the host no longer exists");
        }

        // A null capacity, whether from a failed query or from the host missing in the list, is
        // not treated as stale by itself; stale means resource refs also show no binding.
        HostDiskCapacity capacity = findHostCapacity(accountUuid, primaryStorage.getUuid(), host.getUuid());
        if (capacity == null) {
            if (!isHostBound(accountUuid, primaryStorage.getUuid(), host.getUuid())) {
                log.warn("LocalStorage storageDomainId {} is stale: primaryStorage={} host={} no longer bound",
                        storageDomainId, primaryStorage.getUuid(), host.getUuid());
                // The stored entity is left in place; only this resolution reports empty.
                return Optional.empty();
            }
            log.warn("LocalStorage storageDomainId {} capacity is unavailable; keep binding primaryStorage={} host={}",
                    storageDomainId, primaryStorage.getUuid(), host.getUuid());
        }

        LocalStorageDomainEntity refreshed = saveBinding(primaryStorage, host.getUuid(), host);
        log.info("Validated LocalStorage storageDomainId {} -> primaryStorage={} host={} cluster={}",
                storageDomainId, refreshed.getPrimaryStorageUuid(), refreshed.getHostUuid(), refreshed.getClusterUuid());
        return Optional.of(new StorageDomainBinding(refreshed, primaryStorage, host, capacity));
    }

    /**
     * Works like resolve, except that it can create a record. When there is no existing record, a
     * missing or non-LocalStorage primary storage returns empty instead of throwing.
     */
    @Transactional
    public Optional<StorageDomainBinding> ensureBinding(String accountUuid,
                                                        String primaryStorageUuid,
                                                        String hostUuid) {
        if (!StringUtils.hasText(primaryStorageUuid) || !StringUtils.hasText(hostUuid)) {
            return Optional.empty();
        }

        Optional<LocalStorageDomainEntity> existing = repository.findByPrimaryStorageUuidAndHostUuid(primaryStorageUuid, hostUuid);
        // An existing record is routed through resolve, so the reuse path can throw where the
        // creation path below would return empty.
        if (existing.isPresent() && StringUtils.hasText(existing.get().getId())) {
            log.info("Reusing existing LocalStorage binding for primaryStorage={} host={} storageDomainId={}",
                    primaryStorageUuid, hostUuid, existing.get().getId());
            return resolve(accountUuid, existing.get().getId());
        }

        List<PrimaryStorageInventory> primaryStorages = queryService.queryPrimaryStorages(
                accountUuid,
                Collections.singletonList("uuid=" + primaryStorageUuid));
        if (primaryStorages == null || primaryStorages.isEmpty()
                || !isLocalStorage(primaryStorages.get(0))) {
            return Optional.empty();
        }

        PrimaryStorageInventory primaryStorage = primaryStorages.get(0);
        HostInventory host = findHost(accountUuid, hostUuid, null);
        if (host == null || !StringUtils.hasText(host.getUuid())) {
            log.warn("Cannot ensure LocalStorage binding for primaryStorage={} host={}: host not found",
                    primaryStorageUuid, hostUuid);
            return Optional.empty();
        }
        // Capacity is only required to be present or backed by a resource ref; creation goes ahead
        // without capacity when the host is still bound.
        HostDiskCapacity capacity = findHostCapacity(accountUuid, primaryStorageUuid, hostUuid);
        if (capacity == null) {
            if (!isHostBound(accountUuid, primaryStorageUuid, hostUuid)) {
                log.warn("Cannot ensure LocalStorage binding for primaryStorage={} host={}: host is not currently bound",
                        primaryStorageUuid, hostUuid);
                return Optional.empty();
            }
            log.warn("LocalStorage binding capacity is unavailable for primaryStorage={} host={}; keeping binding",
                    primaryStorageUuid, hostUuid);
        }

        LocalStorageDomainEntity entity = saveBinding(primaryStorage, hostUuid, host);
        log.info("Created LocalStorage binding for primaryStorage={} host={} storageDomainId={}",
                primaryStorageUuid, hostUuid, entity.getId());
        return Optional.of(new StorageDomainBinding(entity, primaryStorage, host, capacity));
    }

    /**
     * Builds a log string such as "[d1->p1/h1, d2->p1/h2]" and skips null entries.
     */
    private String describeBindings(List<StorageDomainBinding> domains) {
        if (domains == null || domains.isEmpty()) {
            return "[]";
        }
        List<String> items = new ArrayList<>();
        for (StorageDomainBinding domain : domains) {
            if (domain == null) {
                continue;
            }
            items.add(domain.getId() + "->" + domain.getPrimaryStorageUuid() + "/" + domain.getHostUuid());
        }
        return items.toString();
    }

    /**
     * Upserts by the (primary storage, host) pair. A new entity gets its id from generateDomainId,
     * and an existing entity keeps its stored id.
     */
    private LocalStorageDomainEntity saveBinding(PrimaryStorageInventory primaryStorage,
                                                 String hostUuid,
                                                 HostInventory host) {
        LocalStorageDomainEntity entity = repository.findByPrimaryStorageUuidAndHostUuid(primaryStorage.getUuid(), hostUuid)
                .orElseGet(() -> new LocalStorageDomainEntity(
                        generateDomainId(primaryStorage.getUuid(), hostUuid),
                        hostUuid,
                        primaryStorage.getUuid()));
        entity.setPrimaryStorageName(primaryStorage.getName());
        entity.setHostName(host != null ? host.getName() : null);
        entity.setClusterUuid(host != null ? host.getClusterUuid() : null);
        // The host's zone takes precedence; the primary storage's zone is used when the host is
        // null or has a blank zone.
        entity.setZoneUuid(host != null && StringUtils.hasText(host.getZoneUuid())
                ? host.getZoneUuid()
                : primaryStorage.getZoneUuid());
        // createdAt is stamped only when it is still zero or negative, so later saves keep the
        // first timestamp while updatedAt moves forward on every save.
        if (entity.getCreatedAt() <= 0L) {
            entity.setCreatedAt(System.currentTimeMillis());
        }
        entity.setUpdatedAt(System.currentTimeMillis());
        return repository.save(entity);
    }

    /**
     * Searches the supplied hosts first and queries by uuid only when none match. hostUuid must be
     * non-null because equals is called on it. Returns the first query result, or null when the
     * query returns nothing.
     */
    private HostInventory findHost(String accountUuid, String hostUuid, List<HostInventory> knownHosts) {
        if (knownHosts != null) {
            for (HostInventory host : knownHosts) {
                if (host != null && hostUuid.equals(host.getUuid())) {
                    return host;
                }
            }
        }
        List<HostInventory> hosts = queryService.queryHosts(accountUuid,
                Collections.singletonList("uuid=" + hostUuid), 0, 1);
        return hosts != null && !hosts.isEmpty() ? hosts.get(0) : null;
    }

    /**
     * Query failures are swallowed and become null, so callers cannot tell a failed query from a
     * host that is absent from the capacity list, and they fall back to isHostBound.
     */
    private HostDiskCapacity findHostCapacity(String accountUuid, String primaryStorageUuid, String hostUuid) {
        List<HostDiskCapacity> capacities;
        try {
            capacities = queryService.queryLocalStorageHostCapacities(accountUuid, primaryStorageUuid);
        } catch (RuntimeException ex) {
            log.warn("Ignore LocalStorage host capacity query failure for primaryStorage={} host={}: {}",
                    primaryStorageUuid, hostUuid, ex.getMessage());
            return null;
        }
        if (capacities == null) {
            return null;
        }
        for (HostDiskCapacity capacity : capacities) {
            if (capacity != null && hostUuid.equals(capacity.getHostUuid())) {
                return capacity;
            }
        }
        return null;
    }

    /**
     * A host counts as bound when at least one resource ref matches both uuids; blank input is
     * never bound and skips the query.
     */
    private boolean isHostBound(String accountUuid, String primaryStorageUuid, String hostUuid) {
        if (!StringUtils.hasText(primaryStorageUuid) || !StringUtils.hasText(hostUuid)) {
            return false;
        }
        List<LocalStorageResourceRefInventory> refs = queryService.queryLocalStorageResourceRefs(
                accountUuid,
                Arrays.asList(
                        "primaryStorageUuid=" + primaryStorageUuid,
                        "hostUuid=" + hostUuid));
        return refs != null && !refs.isEmpty();
    }

    private boolean isLocalStorage(PrimaryStorageInventory primaryStorage) {
        // The type comparison ignores case, so "localstorage" and "LocalStorage" both qualify.
        return primaryStorage != null && "LocalStorage".equalsIgnoreCase(primaryStorage.getType());
    }

    // deterministic id derived from the primary storage and host pair
    public static String generateDomainId(String primaryStorageUuid, String hostUuid) {
        // Derives a name-based UUID from the UTF-8 bytes of the prefix, the primary storage uuid,
        // a colon and the host uuid. For example, "p1" and "h1" give the input
        // "local-storage-domain:p1:h1", and the same pair always maps to the same id.
        return UUID.nameUUIDFromBytes(
                (domainIdPrefix + primaryStorageUuid + ":" + hostUuid).getBytes(StandardCharsets.UTF_8))
                .toString();
    }

    /**
     * Ids, cluster and zone are read from the saved entity, while the primary storage, host and
     * capacity are the live objects passed in; capacity may be null.
     */
    public static final class StorageDomainBinding {
        private final LocalStorageDomainEntity entity;
        private final PrimaryStorageInventory primaryStorage;
        private final HostInventory host;
        private final HostDiskCapacity capacity;

        public StorageDomainBinding(LocalStorageDomainEntity entity,
                                    PrimaryStorageInventory primaryStorage,
                                    HostInventory host,
                                    HostDiskCapacity capacity) {
            this.entity = entity;
            this.primaryStorage = primaryStorage;
            this.host = host;
            this.capacity = capacity;
        }

        public String getId() {
            return entity.getId();
        }

        public String getPrimaryStorageUuid() {
            return entity.getPrimaryStorageUuid();
        }

        public String getHostUuid() {
            return entity.getHostUuid();
        }

        public String getClusterUuid() {
            return entity.getClusterUuid();
        }

        public String getZoneUuid() {
            return entity.getZoneUuid();
        }

        public PrimaryStorageInventory getPrimaryStorage() {
            return primaryStorage;
        }

        public HostInventory getHost() {
            return host;
        }

        public boolean hasCapacity() {
            return capacity != null;
        }

        /**
         * Uses the per-host total when it is positive, then the primary storage total, then 0. For
         * a capacity with total 0 and a primary storage total of 1000, the result is 1000.
         */
        public long getTotalCapacity() {
            if (capacity != null && capacity.getTotalCapacity() > 0) {
                return capacity.getTotalCapacity();
            }
            return primaryStorage != null && primaryStorage.getTotalCapacity() != null
                    ? primaryStorage.getTotalCapacity() : 0L;
        }

        /**
         * Uses the per-host figure when the host reports a positive total, so a full host shows 0
         * available; else the primary storage figure, else 0.
         */
        public long getAvailableCapacity() {
            // Only the total is checked before this branch, so the host's available figure is
            // returned as is. For a host total of 500 with 0 available, the result is 0, and the
            // primary storage figure is not consulted.
            if (capacity != null && capacity.getTotalCapacity() > 0) {
                return capacity.getAvailableCapacity();
            }
            return primaryStorage != null && primaryStorage.getAvailableCapacity() != null
                    ? primaryStorage.getAvailableCapacity() : 0L;
        }
    }
}
