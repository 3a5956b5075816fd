/*
 * Serves the host list and single-host lookup. It queries platform hosts through
 * ZStackQueryService and converts each one into an oVirt host DTO in toHost. listHosts converts
 * every host of the account first, keeps those whose oVirt-side values pass the search through
 * fieldValue, and only then pages the result. getHost turns the oVirt id back into a platform uuid
 * with DiskGuidCodec.fromGuid and queries by that uuid.
 */
package org.fenlario.adapter.service.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.host.dto.OvirtHostDtos;
import org.fenlario.adapter.utils.ovirt.DiskGuidCodec;
import org.fenlario.adapter.utils.ovirt.PagingParams;
import org.fenlario.adapter.utils.ovirt.SearchExpressions;
import org.fenlario.adapter.zstack.query.ZStackQueryService;
import org.fenlario.sdk.cloud.HostInventory;

/**
 * Maps platform hosts to oVirt hosts. The host id is the GUID of the platform uuid, the same id
 * VMs link to.
 */
@Service
public class OvirtHostService {

    private final ZStackQueryService zstackQueryService;

    public OvirtHostService(ZStackQueryService zstackQueryService) {
        this.zstackQueryService = zstackQueryService;
    }

    /**
     * Searchable fields: name, id (uuid), address and status. Filtering runs before paging.
     */
    public OvirtHostDtos.HostListResponse listHosts(String accountUuid, String search, Integer max) {
        PagingParams paging = PagingParams.of(max, search);
        List<OvirtHostDtos.Host> items = new ArrayList<>();
        // Filtering runs on converted items, so a status search compares against oVirt values such
        // as "up", not the platform's "Connected", and an id search uses the GUID.
        for (HostInventory host : zstackQueryService.queryHosts(accountUuid, null)) {
            OvirtHostDtos.Host item = toHost(host);
            if (SearchExpressions.matchesSearch(paging.getSearch(), field -> fieldValue(item, field))) {
                items.add(item);
            }
        }
        // Paging after filtering means max counts matching hosts, not fetched ones.
        return new OvirtHostDtos.HostListResponse(paging.page(items));
    }

    public OvirtHostDtos.Host getHost(String accountUuid, String hostId) {
        // The "uuid=" condition narrows the query to the one host that the GUID maps back to.
        List<HostInventory> hosts = zstackQueryService.queryHosts(accountUuid,
                Collections.singletonList("uuid=" + DiskGuidCodec.fromGuid(hostId)), 0, 1);
        // When nothing matches, this raises ResourceNotFoundException rather than returning null.
        if (hosts.isEmpty()) {
            throw new ResourceNotFoundException("Host not found: " + hostId);
        }
        return toHost(hosts.get(0));
    }

    private OvirtHostDtos.Host toHost(HostInventory host) {
        String id = DiskGuidCodec.toGuid(host.getUuid());
        // hasText is false for null, empty and whitespace-only IPs, so those hosts report their
        // name as the address.
        String address = StringUtils.hasText(host.getManagementIp()) ? host.getManagementIp() : host.getName();
        OvirtHostDtos.CpuTopology topology = null;
        if (host.getCpuNum() != null && host.getCpuNum() > 0) {
            // Threads per core are not reported, so every logical CPU counts as one core.
            int sockets = host.getCpuSockets() != null && host.getCpuSockets() > 0 ? host.getCpuSockets() : 1;
            // Cores per socket is cpuNum divided by sockets, truncated and at least 1. For
            // example, 16 CPUs on 2 sockets give "8", "2", "1", and 3 CPUs on 4 sockets give 0,
            // which is raised to "1". Missing sockets count as 1, so cores then equals cpuNum.
            topology = new OvirtHostDtos.CpuTopology(String.valueOf(Math.max(1, host.getCpuNum() / sockets)),
                    String.valueOf(sockets), "1");
        }
        // The cluster link is built only when the host has a cluster uuid; otherwise it stays
        // null.
        OvirtHostDtos.HrefId cluster = null;
        if (StringUtils.hasText(host.getClusterUuid())) {
            String clusterId = DiskGuidCodec.toGuid(host.getClusterUuid());
            cluster = new OvirtHostDtos.HrefId("/ovirt-engine/api/clusters/" + clusterId, clusterId);
        }
        // Memory capacities are turned into strings when present and passed as null otherwise.
        return new OvirtHostDtos.Host(id, host.getName(), address, toOvirtStatus(host),
                new OvirtHostDtos.HostCpu(null, 0, topology, null),
                host.getTotalMemoryCapacity() != null ? String.valueOf(host.getTotalMemoryCapacity()) : null,
                host.getAvailableMemoryCapacity() != null ? String.valueOf(host.getAvailableMemoryCapacity()) : null,
                null, null, null, cluster, "/ovirt-engine/api/hosts/" + id);
    }

    /**
     * A host in (pre)maintenance is "maintenance" whatever its connection; otherwise Connected is
     * "up", Connecting "connecting" and anything else "non_responsive".
     */
    private String toOvirtStatus(HostInventory host) {
        if ("Maintenance".equals(host.getState()) || "PreMaintenance".equals(host.getState())) {
            return "maintenance";
        }
        if ("Connected".equals(host.getStatus())) {
            return "up";
        }
        // A null status fails both literal equals checks and becomes "non_responsive".
        return "Connecting".equals(host.getStatus()) ? "connecting" : "non_responsive";
    }

    private String fieldValue(OvirtHostDtos.Host item, String field) {
        switch (field) {
            case "name":
                return item.getName();
            // Both "id" and "uuid" match against the GUID id, not the platform uuid.
            case "id":
            case "uuid":
                return item.getId();
            case "address":
                return item.getAddress();
            case "status":
                return item.getStatus();
            default:
                return null;
        }
    }
}
