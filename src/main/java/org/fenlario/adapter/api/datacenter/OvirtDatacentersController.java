/*
 * Serves data center reads: a filtered list, one data center by id, and the storage domains,
 * networks, clusters and quotas under a data center. Every route goes to OvirtDatacenterService,
 * including the cluster list, which is returned in the OvirtClusterDtos shape used by the clusters
 * controller. All handlers but the quota one fetch the request context and pass it on with the
 * path and query values.
 */
package org.fenlario.adapter.api.datacenter;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.cluster.dto.OvirtClusterDtos;
import org.fenlario.adapter.service.datacenter.OvirtDatacenterService;
import org.fenlario.adapter.service.datacenter.dto.OvirtDatacenterDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * oVirt Data Centers API 控制器
 * <p>
 * 处理 /ovirt-engine/api/datacenters/* 相关请求
 */
@RestController
public class OvirtDatacentersController {

    private final OvirtDatacenterService datacenterService;

    public OvirtDatacentersController(OvirtDatacenterService datacenterService) {
        this.datacenterService = datacenterService;
    }

    /**
     * 列出所有数据中心
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtDatacenterDtos.DataCenterListResponse listDatacenters(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        // search and max are optional and arrive as null when omitted; the service decides what a
        // null filter or limit means.
        var ctx = RequestContext.requireContext();
        return datacenterService.listDatacenters(ctx, search, max);
    }

    /**
     * 获取数据中心详情
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters/{dcId}",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtDatacenterDtos.DataCenter getDatacenter(@PathVariable("dcId") String dcId) {

        var ctx = RequestContext.requireContext();
        // dcId comes straight from the path and is not checked here; reporting a missing data
        // center is left to the service.
        return datacenterService.getDatacenter(ctx, dcId);
    }

    /**
     * 数据中心下的存储域列表
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters/{dcId}/storagedomains",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtDatacenterDtos.StorageDomainListResponse listStorageDomains(
            @PathVariable("dcId") String dcId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        var ctx = RequestContext.requireContext();
        // Storage domains are scoped by dcId and filtered by the same optional search and max as
        // the top-level list.
        return datacenterService.listStorageDomains(ctx, dcId, search, max);
    }

    /**
     * 数据中心下的网络列表
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters/{dcId}/networks",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtDatacenterDtos.NetworkListResponse listNetworks(
            @PathVariable("dcId") String dcId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        var ctx = RequestContext.requireContext();
        // The network list comes from the data center service in its own DTO, not from
        // OvirtNetworkService as the cluster networks route does.
        return datacenterService.listNetworks(ctx, dcId, search, max);
    }

    /**
     * 数据中心下的集群列表
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters/{dcId}/clusters",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtClusterDtos.ClusterListResponse listClusters(
            @PathVariable("dcId") String dcId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {

        var ctx = RequestContext.requireContext();
        // Clusters of one data center are built by the data center service but share the cluster
        // list response type, so both cluster routes return the same shape.
        return datacenterService.listClusters(ctx, dcId, search, max);
    }

    /**
     * 数据中心的 quotas
     */
    @GetMapping(
            value = "/ovirt-engine/api/datacenters/{dcId}/quotas",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE}
    )
    public OvirtDatacenterDtos.QuotaListResponse listQuotas(@PathVariable("dcId") String dcId) {
        // listQuotas takes no arguments, so the same call is made whatever dcId names.
        return datacenterService.listQuotas();
    }

}
