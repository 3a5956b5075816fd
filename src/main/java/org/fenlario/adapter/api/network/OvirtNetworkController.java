/*
 * Read-only endpoints for networks and vNIC profiles. Each one resolves the current account from
 * the request context and hands it, together with its query arguments, to the network service.
 * List calls forward search and max unchanged, passing null when the client omits them. Single
 * lookups forward the path id as given.
 */
package org.fenlario.adapter.api.network;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.network.OvirtNetworkService;
import org.fenlario.adapter.service.network.dto.OvirtNetworkDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtNetworkController {

    private final OvirtNetworkService networkService;

    public OvirtNetworkController(OvirtNetworkService networkService) {
        this.networkService = networkService;
    }

    @GetMapping(value = "/ovirt-engine/api/vnicprofiles", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtNetworkDtos.VnicProfileListResponse listVnicProfiles(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        // The account goes first in every service call of this controller, followed by search and
        // then max.
        return networkService.listVnicProfiles(RequestContext.currentAccountUuid(), search, max);
    }

    @GetMapping(value = "/ovirt-engine/api/vnicprofiles/{profileId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtNetworkDtos.VnicProfile getVnicProfile(
            @PathVariable("profileId") String profileId) {
        // Uses findVnicProfile; what happens for an unknown id is decided by the service, not
        // here.
        return networkService.findVnicProfile(RequestContext.currentAccountUuid(), profileId);
    }

    @GetMapping(value = "/ovirt-engine/api/networks", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtNetworkDtos.NetworkListResponse listNetworks(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        return networkService.listNetworks(RequestContext.currentAccountUuid(), search, max);
    }

    @GetMapping(value = "/ovirt-engine/api/networks/{networkId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtNetworkDtos.Network getNetwork(
            @PathVariable("networkId") String networkId) {
        // The network id from the path is forwarded unchanged, after the account.
        return networkService.findNetwork(RequestContext.currentAccountUuid(), networkId);
    }

    @GetMapping(value = "/ovirt-engine/api/networks/{networkId}/vnicprofiles", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtNetworkDtos.VnicProfileListResponse listVnicProfilesByNetwork(
            @PathVariable("networkId") String networkId,
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        // Passes the network id from the path between the account and the query arguments, so the
        // listing is tied to that one network.
        return networkService.listVnicProfilesOfNetwork(
                RequestContext.currentAccountUuid(), networkId, search, max);
    }
}
