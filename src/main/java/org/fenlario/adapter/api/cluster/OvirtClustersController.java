/*
 * Serves cluster reads: a filtered list, one cluster by id, and the networks attached to a
 * cluster. The first two go to OvirtClusterService and the network list to OvirtNetworkService, so
 * this controller ties two services to one URL tree. Every handler gets the request context from
 * RequestContext.requireContext and passes it to its service along with the path and query values.
 */
package org.fenlario.adapter.api.cluster;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.cluster.OvirtClusterService;
import org.fenlario.adapter.service.cluster.dto.OvirtClusterDtos;
import org.fenlario.adapter.service.network.OvirtNetworkService;
import org.fenlario.adapter.service.network.dto.OvirtNetworkDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * oVirt Clusters API 控制器
 * <p>
 * 处理 /ovirt-engine/api/clusters/* 相关请求
 */
@RestController
public class OvirtClustersController {

    private final OvirtClusterService clusterService;
    /**
     * Needed only for the cluster networks route; network data is not fetched through the cluster
     * service.
     */
    private final OvirtNetworkService networkService;

    public OvirtClustersController(OvirtClusterService clusterService,
                                   OvirtNetworkService networkService) {
        this.clusterService = clusterService;
        this.networkService = networkService;
    }

    /**
     * 列出所有集群
     */
    @GetMapping(
            value = "/ovirt-engine/api/clusters",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtClusterDtos.ClusterListResponse listClusters(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        var ctx = RequestContext.requireContext();
        // search and max are optional, so either may reach the service as null; how a null is
        // treated is left to listClusters.
        return clusterService.listClusters(ctx, search, max);
    }

    /**
     * 获取集群详情
     */
    @GetMapping(
            value = "/ovirt-engine/api/clusters/{clusterId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtClusterDtos.Cluster getCluster(
            @PathVariable("clusterId") String clusterId) {

        var ctx = RequestContext.requireContext();
        return clusterService.getCluster(ctx, clusterId);
    }

    /**
     * 列出集群下的网络
     */
    @GetMapping(
            value = "/ovirt-engine/api/clusters/{clusterId}/networks",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtNetworkDtos.NetworkListResponse listNetworks(
            @PathVariable("clusterId") String clusterId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        var ctx = RequestContext.requireContext();
        // The cluster id scopes the network list; search and max pass through the same way as for
        // the cluster list.
        return networkService.listNetworksOfCluster(ctx, clusterId, search, max);
    }

}
