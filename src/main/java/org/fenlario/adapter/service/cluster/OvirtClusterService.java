/*
 * Lists and fetches clusters through ZStackQueryService for an account, turning each
 * ClusterInventory into a Cluster with toCluster. Listing filters the converted clusters with the
 * search expression, resolving field names through fieldValue, and only then applies the page. A
 * single lookup turns the oVirt id back into a platform uuid condition. The condition-taking list
 * method is also used for a zone's clusters.
 */
package org.fenlario.adapter.service.cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.cluster.dto.OvirtClusterDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.ClusterInventory;

/**
 * Maps platform clusters to oVirt clusters. The cluster id is the GUID of the platform uuid and
 * its data center is the GUID of the cluster's zone.
 */
@Service
public class OvirtClusterService {

    private final ZStackQueryService zstackQueryService;

    public OvirtClusterService(ZStackQueryService zstackQueryService) {
        this.zstackQueryService = zstackQueryService;
    }

    /**
     * Null conditions ask the platform for all clusters visible to the account.
     */
    public OvirtClusterDtos.ClusterListResponse listClusters(String accountUuid, String search, Integer max) {
        return listClusters(accountUuid, null, search, max);
    }

    /**
     * Clusters matching the platform conditions (null for all), then the search (fields name and
     * id), then the page. The data center service lists a zone's clusters through this.
     */
    public OvirtClusterDtos.ClusterListResponse listClusters(String accountUuid, List<String> conditions,
                                                             String search, Integer max) {
        // Paging is cut from the filtered list, so max counts matching clusters, not queried ones.
        PagingParams paging = PagingParams.of(max, search);
        List<OvirtClusterDtos.Cluster> items = new ArrayList<>();
        for (ClusterInventory cluster : zstackQueryService.queryClusters(accountUuid, conditions)) {
            OvirtClusterDtos.Cluster item = toCluster(cluster);
            // The search is checked against the converted Cluster, so it sees GUID ids, not
            // platform uuids.
            if (SearchExpressions.matchesSearch(paging.getSearch(), field -> fieldValue(item, field))) {
                items.add(item);
            }
        }
        return new OvirtClusterDtos.ClusterListResponse(paging.page(items));
    }

    public OvirtClusterDtos.Cluster getCluster(String accountUuid, String clusterId) {
        // The oVirt id is converted back to the platform uuid for a uuid= condition. Only the
        // first returned cluster is used, and an empty result becomes ResourceNotFoundException.
        List<ClusterInventory> clusters = zstackQueryService.queryClusters(accountUuid,
                Collections.singletonList("uuid=" + DiskGuidCodec.fromGuid(clusterId)), 0, 1);
        if (clusters.isEmpty()) {
            throw new ResourceNotFoundException("Cluster not found: " + clusterId);
        }
        return toCluster(clusters.get(0));
    }

    private OvirtClusterDtos.Cluster toCluster(ClusterInventory cluster) {
        // A null or blank zone uuid yields a null data center id, so the Cluster omits
        // data_center.
        return new OvirtClusterDtos.Cluster(DiskGuidCodec.toGuid(cluster.getUuid()), cluster.getName(),
                cluster.getDescription(),
                StringUtils.hasText(cluster.getZoneUuid()) ? DiskGuidCodec.toGuid(cluster.getZoneUuid()) : null);
    }

    /**
     * "uuid" is an alias for "id", and both return the GUID form. Any other field name gives null.
     */
    private String fieldValue(OvirtClusterDtos.Cluster item, String field) {
        if ("name".equals(field)) {
            return item.getName();
        }
        return "id".equals(field) || "uuid".equals(field) ? item.getId() : null;
    }
}
