/*
 * Read-only endpoints for storage domains: a filtered list and a lookup by id. Each takes the
 * current account from the request context and passes it to the storage service.
 */
package org.fenlario.adapter.api.storage;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.storage.OvirtStorageService;
import org.fenlario.adapter.service.storage.dto.OvirtStorageDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtStorageController {

    private final OvirtStorageService storageService;

    public OvirtStorageController(OvirtStorageService storageService) {
        this.storageService = storageService;
    }

    @GetMapping(value = "/ovirt-engine/api/storagedomains", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtStorageDtos.StorageDomainListResponse listStorageDomains(
            @RequestParam(name = "search", required = false) String search,
            @RequestParam(name = "max", required = false) Integer max) {
        // search and max pass through unchanged and are null when omitted, so any default limit or
        // filter parsing happens in the service.
        return storageService.listStorageDomains(RequestContext.currentAccountUuid(), search, max);
    }

    @GetMapping(value = "/ovirt-engine/api/storagedomains/{storageDomainId}", produces = {
            MediaType.APPLICATION_JSON_VALUE,
            MediaType.APPLICATION_XML_VALUE
    })
    public OvirtStorageDtos.StorageDomain getStorageDomain(
            @PathVariable("storageDomainId") String storageDomainId) {
        // The path id is passed as given, after the account; the service decides the outcome for
        // an unknown id.
        return storageService.getStorageDomain(RequestContext.currentAccountUuid(), storageDomainId);
    }
}
