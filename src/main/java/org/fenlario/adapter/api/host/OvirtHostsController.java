/*
 * Serves read-only oVirt host endpoints. Each one resolves the caller's account from
 * RequestContext and delegates listing and lookup to OvirtHostService, whose DTOs Spring renders
 * as JSON or XML.
 */
package org.fenlario.adapter.api.host;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.host.OvirtHostService;
import org.fenlario.adapter.service.host.dto.OvirtHostDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtHostsController {

    private final OvirtHostService hostService;

    public OvirtHostsController(OvirtHostService hostService) {
        this.hostService = hostService;
    }

    /**
     * List hosts (GET /ovirt-engine/api/hosts).
     */
    @GetMapping(value = "/ovirt-engine/api/hosts", produces = {"application/json", "application/xml"})
    public OvirtHostDtos.HostListResponse listHosts(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        // Both filters are optional and reach the service as null when omitted. This service takes
        // search before max, the reverse of the disk service's argument order.
        String accountUuid = RequestContext.currentAccountUuid();
        return hostService.listHosts(accountUuid, search, max);
    }

    /**
     * Get host by ID (GET /ovirt-engine/api/hosts/{hostId}).
     */
    @GetMapping(value = "/ovirt-engine/api/hosts/{hostId}", produces = {"application/json", "application/xml"})
    public OvirtHostDtos.Host getHost(@PathVariable("hostId") String hostId) {
        String accountUuid = RequestContext.currentAccountUuid();
        // The host id from the path is forwarded as given, together with the caller's account.
        return hostService.getHost(accountUuid, hostId);
    }
}
