/*
 * Serves read-only VM lists that are scoped to one parent object: a datacenter, a cluster, a host,
 * a storage domain (on its own or under a datacenter) or a tag. Each handler reads the current
 * account identifier from RequestContext. It merges the search and q parameters into one filter
 * through effectiveSearch. It then passes the parent id, that filter, max and follow unchanged to
 * the matching OvirtVmService method. Every route declares both JSON and XML, so Spring picks the
 * response format from the request's Accept header.
 */
package org.fenlario.adapter.api.vm;

import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.vm.OvirtVmService;
import org.fenlario.adapter.service.vm.dto.OvirtVmDtos;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * The only state is the injected service held in a final field, so one instance can serve requests
 * at the same time.
 */
@RestController
public class OvirtVmCollectionsController {

    /**
     * Set once through the constructor, which lets Spring inject it; every handler here delegates
     * its work to it.
     */
    private final OvirtVmService vmService;

    public OvirtVmCollectionsController(OvirtVmService vmService) {
        this.vmService = vmService;
    }

    /**
     * max is an Integer, so when the parameter is absent it arrives as null rather than zero. It
     * is passed on unchanged along with follow, which leaves limits and defaults to the service.
     */
    @GetMapping(value =  "/ovirt-engine/api/datacenters/{dcId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listDatacenterVms(
            @PathVariable("dcId") String dcId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        // The account identifier from the request context is the first argument of every service
        // call in this controller.
        String accountUuid = RequestContext.currentAccountUuid();
        // search takes precedence over q; effectiveSearch decides when a blank search falls
        // through to q.
        return vmService.listVmsByDatacenter(accountUuid, dcId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Same shape as the datacenter route: the cluster id comes from the path, and the filter
     * options pass straight through.
     */
    @GetMapping(value = "/ovirt-engine/api/clusters/{clusterId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listClusterVms(
            @PathVariable("clusterId") String clusterId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listVmsByCluster(accountUuid, clusterId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Lists the VMs for one host; parameter handling is identical to the other scoped lists.
     */
    @GetMapping(value = "/ovirt-engine/api/hosts/{hostId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listHostVms(
            @PathVariable("hostId") String hostId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listVmsByHost(accountUuid, hostId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Flat storage-domain route; the nested datacenter route below calls the same service method.
     */
    @GetMapping(value = "/ovirt-engine/api/storagedomains/{storageDomainId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listStorageDomainVms(
            @PathVariable("storageDomainId") String storageDomainId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listVmsByStorageDomain(accountUuid, storageDomainId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Nested route for a storage domain inside a datacenter. dcId is bound from the path, but only
     * storageDomainId is passed on, so the service receives the same arguments as
     * listStorageDomainVms for that storage domain.
     */
    @GetMapping(value = "/ovirt-engine/api/datacenters/{dcId}/storagedomains/{storageDomainId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listDatacenterStorageDomainVms(
            @PathVariable("dcId") String dcId,
            @PathVariable("storageDomainId") String storageDomainId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        String accountUuid = RequestContext.currentAccountUuid();
        // Same call as listStorageDomainVms: account, storage domain id, merged filter, max and
        // follow.
        return vmService.listVmsByStorageDomain(accountUuid, storageDomainId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Lists the VMs carrying one tag, with the same search, q, max and follow handling as the
     * other routes.
     */
    @GetMapping(value = "/ovirt-engine/api/tags/{tagId}/vms",
            produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
    public OvirtVmDtos.VmListResponse listTagVms(
            @PathVariable("tagId") String tagId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "q", required = false) String query,
            @RequestParam(name = "max", required = false) Integer max,
            @RequestParam(name = "follow", required = false) String follow,
            @RequestParam(name = "case_sensitive", required = false) String caseSensitive) {
        String accountUuid = RequestContext.currentAccountUuid();
        return vmService.listVmsByTag(accountUuid, tagId,
                effectiveSearch(search, query), max, follow);
    }

    /**
     * Chooses the filter string. search wins when it contains at least one non-whitespace
     * character; otherwise q is returned as it is, and q may itself be null or blank. For example,
     * search=" " with q="name=web*" gives "name=web*", and when both are absent the result is
     * null.
     */
    private static String effectiveSearch(String search, String query) {
        return StringUtils.hasText(search) ? search : query;
    }
}
