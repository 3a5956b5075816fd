/*
 * Serves the API entry points. The site root redirects to /ovirt-engine/, and /ovirt-engine/api
 * returns a root document whose content depends on whether the request carries an authenticated
 * context.
 */
package org.fenlario.adapter.api.info;

import java.net.URI;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.info.OvirtEngineApiRootService;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtEngineRootController {

    private final OvirtEngineApiRootService rootService;

    public OvirtEngineRootController(OvirtEngineApiRootService rootService) {
        this.rootService = rootService;
    }

    @GetMapping("/")
    public ResponseEntity<Void> welcome(HttpServletRequest request) {
        String host = request.getHeader("Host");
        String location = request.getScheme() + "://"
                + (host != null ? host : request.getServerName()) + "/ovirt-engine/";
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(location)).build();
    }

    @GetMapping(value = "/ovirt-engine/api", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public Map<String, Object> root(HttpServletRequest request) {
        // An absent context and an anonymous one both yield the anonymous response; only a
        // non-anonymous context reaches buildRootResponse.
        return RequestContext.findAuthContext(request)
                .filter(ctx -> !ctx.isAnonymous())
                .map(rootService::buildRootResponse)
                .orElseGet(rootService::anonymousRootResponse);
    }
}
