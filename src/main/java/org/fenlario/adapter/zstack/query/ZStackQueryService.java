/*
 * Runs read-only platform queries with the caller's session and returns SDK inventory lists. Each
 * typed query builds its SDK action and passes it to list. list copies the conditions, paging and
 * sort onto the action and hands it to call. call sets the session, runs the action through the
 * retry executor against the runtime primary config, and throws on any error result. inventories
 * then turns a missing result into an empty list. The ZQL path works differently: it derives the
 * inventory class from the query text and converts the raw results with its own lenient
 * ObjectMapper.
 */
package org.fenlario.adapter.zstack.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;
import org.fenlario.adapter.zstack.ApiErrorFormatter;
import org.fenlario.adapter.zstack.ZStackApiRetryExecutor;
import org.fenlario.adapter.zstack.runtime.ZStackRuntimeZsConfig;
import org.fenlario.sdk.cloud.AbstractAction;
import org.fenlario.sdk.cloud.ApiResult;
import org.fenlario.sdk.cloud.BackupStorageInventory;
import org.fenlario.sdk.cloud.ClusterInventory;
import org.fenlario.sdk.cloud.GetLocalStorageHostDiskCapacityAction;
import org.fenlario.sdk.cloud.GetLocalStorageHostDiskCapacityResult;
import org.fenlario.sdk.cloud.GetResourceConfigAction;
import org.fenlario.sdk.cloud.GetResourceConfigResult;
import org.fenlario.sdk.cloud.HostDiskCapacity;
import org.fenlario.sdk.cloud.HostInventory;
import org.fenlario.sdk.cloud.L3NetworkInventory;
import org.fenlario.sdk.cloud.LocalStorageResourceRefInventory;
import org.fenlario.sdk.cloud.PrimaryStorageInventory;
import org.fenlario.sdk.cloud.QueryAction;
import org.fenlario.sdk.cloud.QueryBackupStorageAction;
import org.fenlario.sdk.cloud.QueryBackupStorageResult;
import org.fenlario.sdk.cloud.QueryClusterAction;
import org.fenlario.sdk.cloud.QueryClusterResult;
import org.fenlario.sdk.cloud.QueryHostAction;
import org.fenlario.sdk.cloud.QueryHostResult;
import org.fenlario.sdk.cloud.QueryL3NetworkAction;
import org.fenlario.sdk.cloud.QueryL3NetworkResult;
import org.fenlario.sdk.cloud.QueryLocalStorageResourceRefAction;
import org.fenlario.sdk.cloud.QueryLocalStorageResourceRefResult;
import org.fenlario.sdk.cloud.QueryPrimaryStorageAction;
import org.fenlario.sdk.cloud.QueryPrimaryStorageResult;
import org.fenlario.sdk.cloud.QueryResult;
import org.fenlario.sdk.cloud.QuerySystemTagAction;
import org.fenlario.sdk.cloud.QuerySystemTagResult;
import org.fenlario.sdk.cloud.QueryTagPatternAction;
import org.fenlario.sdk.cloud.QueryTagPatternResult;
import org.fenlario.sdk.cloud.QueryUserTagAction;
import org.fenlario.sdk.cloud.QueryUserTagResult;
import org.fenlario.sdk.cloud.QueryVmInstanceAction;
import org.fenlario.sdk.cloud.QueryVmInstanceResult;
import org.fenlario.sdk.cloud.QueryVmNicAction;
import org.fenlario.sdk.cloud.QueryVmNicResult;
import org.fenlario.sdk.cloud.QueryVolumeAction;
import org.fenlario.sdk.cloud.QueryVolumeResult;
import org.fenlario.sdk.cloud.QueryVolumeSnapshotAction;
import org.fenlario.sdk.cloud.QueryVolumeSnapshotResult;
import org.fenlario.sdk.cloud.QueryZoneAction;
import org.fenlario.sdk.cloud.QueryZoneResult;
import org.fenlario.sdk.cloud.SystemTagInventory;
import org.fenlario.sdk.cloud.TagPatternInventory;
import org.fenlario.sdk.cloud.UserTagInventory;
import org.fenlario.sdk.cloud.VmInstanceInventory;
import org.fenlario.sdk.cloud.VmNicInventory;
import org.fenlario.sdk.cloud.VolumeInventory;
import org.fenlario.sdk.cloud.VolumeSnapshotInventory;
import org.fenlario.sdk.cloud.ZQLQueryAction;
import org.fenlario.sdk.cloud.ZQLQueryResult;
import org.fenlario.sdk.cloud.ZoneInventory;

/**
 * Read-only queries against the platform with the caller's session. Conditions are the platform's
 * condition strings ("field=value", "field!=value", "field?=a,b", ...), ANDed; null or empty means
 * all. start and limit may be null (unpaged). Lists are never null; a platform error throws.
 */
@Service
public class ZStackQueryService {

    /**
     * Ignores unknown properties, so ZQL results that carry fields the SDK class lacks still
     * convert instead of failing.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Supplies the primary connection config used by every call.
     */
    private final ZStackRuntimeZsConfig runtimeConfig;
    private final ZStackApiRetryExecutor apiRetryExecutor;

    public ZStackQueryService(ZStackRuntimeZsConfig runtimeZsConfig, ZStackApiRetryExecutor apiRetryExecutor) {
        this.runtimeConfig = runtimeZsConfig;
        this.apiRetryExecutor = apiRetryExecutor;
    }

    /**
     * Runs a ZQL query ("query L3Network where ...") and converts the first result's inventories to
     * the SDK inventory class of the queried type.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> query(String sessionId, String zql) {
        // The target is the second whitespace-separated word, so "query L3Network where uuid=x"
        // gives L3Network. ZQL text with fewer than two words throws
        // ArrayIndexOutOfBoundsException here.
        String target = zql.trim().split("\\s+")[1];
        Class<T> inventoryType;
        try {
            // The class is looked up in the SDK package that holds ZoneInventory, with Inventory
            // appended to the target: L3Network becomes L3NetworkInventory. This cast is
            // unchecked, which is why the method suppresses warnings.
            inventoryType = (Class<T>) Class.forName(ZoneInventory.class.getPackageName() + "." + target + "Inventory");
        } catch (ClassNotFoundException e) {
            // An unknown target fails here, before any platform call is made.
            throw new IllegalArgumentException("Unsupported ZQL query target: " + target, e);
        }
        ZQLQueryAction action = new ZQLQueryAction();
        action.zql = zql;
        ZQLQueryResult result = call(sessionId, action, ZQLQueryResult.class);
        List<T> inventories = new ArrayList<>();
        // Only the first result set is converted. A null result, no result sets, or null
        // inventories all give an empty list.
        if (result != null && result.getResults() != null && !result.getResults().isEmpty()
                && result.getResults().get(0).getInventories() != null) {
            for (Object inventory : result.getResults().get(0).getInventories()) {
                // convertValue rebuilds each raw inventory object as an instance of the derived
                // class.
                inventories.add(objectMapper.convertValue(inventory, inventoryType));
            }
        }
        return inventories;
    }

    public List<BackupStorageInventory> queryBackupStorages(String sessionId, List<String> conditions) {
        // Unpaged and unsorted: start, limit, sortBy and sortDirection are all passed as null.
        return list(sessionId, new QueryBackupStorageAction(), QueryBackupStorageResult.class, conditions, null, null, null, null);
    }

    public List<ClusterInventory> queryClusters(String sessionId, List<String> conditions) {
        // Delegates to the paged overload with null start and limit, so no paging is set on the
        // action.
        return queryClusters(sessionId, conditions, null, null);
    }

    public List<ClusterInventory> queryClusters(String sessionId, List<String> conditions, Integer start, Integer limit) {
        return list(sessionId, new QueryClusterAction(), QueryClusterResult.class, conditions, start, limit, null, null);
    }

    public List<HostInventory> queryHosts(String sessionId, List<String> conditions) {
        return queryHosts(sessionId, conditions, null, null);
    }

    public List<HostInventory> queryHosts(String sessionId, List<String> conditions, Integer start, Integer limit) {
        return list(sessionId, new QueryHostAction(), QueryHostResult.class, conditions, start, limit, null, null);
    }

    public List<L3NetworkInventory> queryL3Networks(String sessionId, List<String> conditions) {
        return queryL3Networks(sessionId, conditions, null, null);
    }

    public List<L3NetworkInventory> queryL3Networks(String sessionId, List<String> conditions, Integer start, Integer limit) {
        return list(sessionId, new QueryL3NetworkAction(), QueryL3NetworkResult.class, conditions, start, limit, null, null);
    }

    /**
     * Per-host capacity of one LocalStorage primary storage.
     */
    public List<HostDiskCapacity> queryLocalStorageHostCapacities(String sessionId, String primaryStorageUuid) {
        // This is not a QueryAction, so it skips list and goes to call directly; no conditions
        // apply.
        GetLocalStorageHostDiskCapacityAction action = new GetLocalStorageHostDiskCapacityAction();
        action.primaryStorageUuid = primaryStorageUuid;
        // The capacity result is handled as a QueryResult, so a null result or a null list still
        // gives an empty list.
        return inventories(call(sessionId, action, GetLocalStorageHostDiskCapacityResult.class));
    }

    public List<LocalStorageResourceRefInventory> queryLocalStorageResourceRefs(String sessionId, List<String> conditions) {
        return list(sessionId, new QueryLocalStorageResourceRefAction(), QueryLocalStorageResourceRefResult.class, conditions, null, null, null, null);
    }

    public List<PrimaryStorageInventory> queryPrimaryStorages(String sessionId, List<String> conditions) {
        return list(sessionId, new QueryPrimaryStorageAction(), QueryPrimaryStorageResult.class, conditions, null, null, null, null);
    }

    /**
     * @return the effective value of a resource config for one resource, or null when it has none
     */
    public String queryResourceConfigValue(String sessionId, String category, String name, String resourceUuid) {
        GetResourceConfigAction action = new GetResourceConfigAction();
        action.category = category;
        action.name = name;
        action.resourceUuid = resourceUuid;
        // Also bypasses list. A platform error throws inside call, while a missing result object
        // gives null.
        GetResourceConfigResult result = call(sessionId, action, GetResourceConfigResult.class);
        return result != null ? result.getValue() : null;
    }

    public List<SystemTagInventory> querySystemTags(String sessionId, List<String> conditions) {
        return list(sessionId, new QuerySystemTagAction(), QuerySystemTagResult.class, conditions, null, null, null, null);
    }

    public List<TagPatternInventory> queryTagPatterns(String sessionId, List<String> conditions) {
        return list(sessionId, new QueryTagPatternAction(), QueryTagPatternResult.class, conditions, null, null, null, null);
    }

    public List<UserTagInventory> queryUserTags(String sessionId, List<String> conditions) {
        return list(sessionId, new QueryUserTagAction(), QueryUserTagResult.class, conditions, null, null, null, null);
    }

    public List<VmInstanceInventory> queryVmInstances(String sessionId, List<String> conditions) {
        // VM listing always goes through queryVmsPage, here with no paging or sort.
        return queryVmsPage(sessionId, conditions, null, null, null, null);
    }

    public List<VmNicInventory> queryVmNics(String sessionId, List<String> conditions) {
        return list(sessionId, new QueryVmNicAction(), QueryVmNicResult.class, conditions, null, null, null, null);
    }

    /**
     * @return the VM's state, empty when the platform has no such VM
     */
    public Optional<String> queryVmState(String sessionId, String vmUuid) {
        // Matches by uuid only and takes the first VM found. The Optional is also empty when that
        // VM's state is null, because map turns null into empty.
        return queryVmInstances(sessionId, List.of("uuid=" + vmUuid)).stream().findFirst().map(VmInstanceInventory::getState);
    }

    /**
     * @param sortBy a VM field or null; sortDirection "asc", "desc" or null
     */
    public List<VmInstanceInventory> queryVmsPage(String sessionId, List<String> conditions, Integer start, Integer limit,
                                                  String sortBy, String sortDirection) {
        // The only query in this class that forwards a sort field and direction to the action.
        return list(sessionId, new QueryVmInstanceAction(), QueryVmInstanceResult.class, conditions, start, limit, sortBy, sortDirection);
    }

    public List<VolumeSnapshotInventory> queryVolumeSnapshots(String sessionId, List<String> conditions, Integer start, Integer limit) {
        // Snapshots have only the paged form; pass null start and limit to get them all.
        return list(sessionId, new QueryVolumeSnapshotAction(), QueryVolumeSnapshotResult.class, conditions, start, limit, null, null);
    }

    public List<VolumeInventory> queryVolumes(String sessionId, List<String> conditions) {
        return queryVolumes(sessionId, conditions, null, null);
    }

    public List<VolumeInventory> queryVolumes(String sessionId, List<String> conditions, Integer start, Integer limit) {
        return list(sessionId, new QueryVolumeAction(), QueryVolumeResult.class, conditions, start, limit, null, null);
    }

    public List<ZoneInventory> queryZones(String sessionId, List<String> conditions) {
        return queryZones(sessionId, conditions, null, null);
    }

    public List<ZoneInventory> queryZones(String sessionId, List<String> conditions, Integer start, Integer limit) {
        // Zones with paging; the unpaged overload above passes null start and limit.
        return list(sessionId, new QueryZoneAction(), QueryZoneResult.class, conditions, start, limit, null, null);
    }

    private <T> List<T> list(String sessionId, QueryAction action, Class<? extends QueryResult<T>> resultType,
                             List<String> conditions, Integer start, Integer limit, String sortBy, String sortDirection) {
        // The caller's conditions list is assigned to the action as is, so null means no
        // conditions.
        action.conditions = conditions;
        action.start = start;
        action.limit = limit;
        action.sortBy = sortBy;
        action.sortDirection = sortDirection;
        // Every list query ends here, so paging, sort and error handling behave the same for all
        // of them.
        return inventories(call(sessionId, action, resultType));
    }

    private static <T> List<T> inventories(QueryResult<T> result) {
        // Returns a new mutable empty list when there is no result or no inventories; otherwise it
        // returns the result's own list unchanged.
        return result != null && result.getInventories() != null ? result.getInventories() : new ArrayList<>();
    }

    private <R> R call(String sessionId, AbstractAction action, Class<R> resultType) {
        // Every path, through list or direct, gets the caller's session set here just before
        // execution.
        action.sessionId = sessionId;
        // Transport failures come back as an error result, not an exception, so they reach the
        // check below like platform errors.
        ApiResult res = apiRetryExecutor.execute(action, runtimeConfig.getPrimaryConfig());
        if (res.error != null) {
            // Any error, including UNREACHABLE after the retries, becomes a RuntimeException
            // naming the action class, for example "backend QueryHostAction failed: CODE:
            // description".
            throw new RuntimeException("backend " + action.getClass().getSimpleName() + " failed: " + ApiErrorFormatter.format(res.error));
        }
        // Callers treat a null here as no data: inventories returns an empty list and
        // queryResourceConfigValue returns null.
        return res.getResult(resultType);
    }
}
