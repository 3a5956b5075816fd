/*
 * Builds data center views from platform zones and answers the data center's sub-collections. Each
 * sub-collection call first resolves the zone through findZone, so an unknown id fails before any
 * listing starts. Storage domains and networks come unpaged from their own services, are kept only
 * when their data center reference carries this zone's GUID, and are paged here. Clusters are
 * delegated to the cluster service with a zone condition, and quotas are a fixed single entry.
 */
package org.fenlario.adapter.service.datacenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.cluster.OvirtClusterService;
import org.fenlario.adapter.service.cluster.dto.OvirtClusterDtos;
import org.fenlario.adapter.service.datacenter.dto.OvirtDatacenterDtos;
import org.fenlario.adapter.service.network.OvirtNetworkService;
import org.fenlario.adapter.service.network.dto.OvirtNetworkDtos;
import org.fenlario.adapter.service.storage.OvirtStorageService;
import org.fenlario.adapter.service.storage.dto.OvirtStorageDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.ZoneInventory;

/**
 * Maps platform zones to oVirt data centers (id = GUID of the zone uuid). A data center's
 * storage domains and networks are those the storage and network services list whose data center
 * is this one; its clusters are the zone's clusters.
 */
@Service
public class OvirtDatacenterService {

    /** The quota every VM and disk references. */
    private static final String DEFAULT_QUOTA_ID = "00000000-0000-0000-0000-000000000000";

    private final ZStackQueryService zstackQueryService;
    private final OvirtClusterService clusterService;
    private final OvirtStorageService storageService;
    private final OvirtNetworkService networkService;

    public OvirtDatacenterService(ZStackQueryService zstackQueryService, OvirtClusterService clusterService,
                                  OvirtStorageService storageService, OvirtNetworkService networkService) {
        this.zstackQueryService = zstackQueryService;
        this.clusterService = clusterService;
        this.storageService = storageService;
        this.networkService = networkService;
    }

    /**
     * Searchable fields: name, id (uuid) and status. Filtering runs before paging.
     */
    public OvirtDatacenterDtos.DataCenterListResponse listDatacenters(String accountUuid, String search, Integer max) {
        // PagingParams carries both the page size and the search; the search is read back through
        // getSearch for filtering.
        PagingParams paging = PagingParams.of(max, search);
        List<OvirtDatacenterDtos.DataCenter> items = new ArrayList<>();
        // A null condition list asks the platform for every zone visible to the account.
        for (ZoneInventory zone : zstackQueryService.queryZones(accountUuid, null)) {
            OvirtDatacenterDtos.DataCenter item = toDataCenter(zone);
            if (SearchExpressions.matchesSearch(paging.getSearch(), field -> fieldValue(item, field))) {
                items.add(item);
            }
        }
        return new OvirtDatacenterDtos.DataCenterListResponse(paging.page(items));
    }

    public OvirtDatacenterDtos.DataCenter getDatacenter(String accountUuid, String dcId) {
        return toDataCenter(findZone(accountUuid, dcId));
    }

    public OvirtDatacenterDtos.StorageDomainListResponse listStorageDomains(String accountUuid, String dcId,
                                                                             String search, Integer max) {
        // The zone's platform uuid is converted to GUID form so it can be compared with the data
        // center ids on the listed domains.
        String dataCenterId = DiskGuidCodec.toGuid(findZone(accountUuid, dcId).getUuid());
        List<OvirtStorageDtos.StorageDomain> items = new ArrayList<>();
        // Unpaged here, so the page counts only this data center's domains.
        for (OvirtStorageDtos.StorageDomain domain : storageService.listStorageDomains(accountUuid, search, null).getStorageDomain()) {
            // The match is exact string equality, so a domain with no data center reference is
            // never kept.
            if (domain.getDataCenter() != null && dataCenterId.equals(domain.getDataCenter().getId())) {
                items.add(domain);
            }
        }
        return new OvirtDatacenterDtos.StorageDomainListResponse(PagingParams.of(max, search).page(items));
    }

    public OvirtDatacenterDtos.NetworkListResponse listNetworks(String accountUuid, String dcId, String search, Integer max) {
        // Resolved before listing, so an unknown data center id throws not found instead of
        // returning an empty list.
        String dataCenterId = DiskGuidCodec.toGuid(findZone(accountUuid, dcId).getUuid());
        List<OvirtNetworkDtos.Network> items = new ArrayList<>();
        // Fetched with a null max, so the page below is cut only from this data center's networks.
        for (OvirtNetworkDtos.Network network : networkService.listNetworks(accountUuid, search, null).getNetwork()) {
            if (network.getDataCenter() != null && dataCenterId.equals(network.getDataCenter().getId())) {
                items.add(network);
            }
        }
        // The page is applied after the data center filter.
        return new OvirtDatacenterDtos.NetworkListResponse(PagingParams.of(max, search).page(items));
    }

    public OvirtClusterDtos.ClusterListResponse listClusters(String accountUuid, String dcId, String search, Integer max) {
        // The condition uses the platform uuid, not the GUID, because conditions go to the
        // platform query.
        String zoneUuid = findZone(accountUuid, dcId).getUuid();
        return clusterService.listClusters(accountUuid, Collections.singletonList("zoneUuid=" + zoneUuid), search, max);
    }

    /**
     * The platform has no quotas: every data center has the one quota that VMs and disks
     * reference.
     */
    public OvirtDatacenterDtos.QuotaListResponse listQuotas() {
        // The quota list is the same for every data center and is built without any platform
        // query.
        return new OvirtDatacenterDtos.QuotaListResponse(
                Collections.singletonList(new OvirtDatacenterDtos.Quota(DEFAULT_QUOTA_ID, "Default", "")));
    }

    /** A data center id that is not a GUID is a bad request; an unknown one is not found. */
    private ZoneInventory findZone(String accountUuid, String dcId) {
        // The id is converted back to the platform uuid for a uuid= condition, and only the first
        // returned zone is used.
        List<ZoneInventory> zones = zstackQueryService.queryZones(accountUuid,
                Collections.singletonList("uuid=" + DiskGuidCodec.fromGuid(dcId)), 0, 1);
        if (zones.isEmpty()) {
            throw new ResourceNotFoundException("Data center not found: " + dcId);
        }
        return zones.get(0);
    }

    private OvirtDatacenterDtos.DataCenter toDataCenter(ZoneInventory zone) {
        // Only the id, name and description come from the zone.
        return new OvirtDatacenterDtos.DataCenter(DiskGuidCodec.toGuid(zone.getUuid()), zone.getName(), zone.getDescription());
    }

    private String fieldValue(OvirtDatacenterDtos.DataCenter item, String field) {
        // "uuid" is an alias for "id". Any field name not listed gives null.
        switch (field) {
            case "name":
                return item.getName();
            case "id":
            case "uuid":
                return item.getId();
            case "status":
                return item.getStatus();
            default:
                return null;
        }
    }
}
