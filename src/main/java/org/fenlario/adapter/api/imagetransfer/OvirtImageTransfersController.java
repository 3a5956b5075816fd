/*
 * Exposes the image-transfer endpoints under /ovirt-engine/api/imagetransfers and hands all work
 * to the transfer service. Creating a transfer gathers three things: the current account, a host
 * address from the deployment resolver, and the server port of the incoming request. It also maps
 * two service exceptions to HTTP statuses. Lookup and finalize pass straight through with less
 * handling.
 */
package org.fenlario.adapter.api.imagetransfer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.fenlario.adapter.config.AdapterDeploymentResolver;
import org.fenlario.adapter.exception.ResourceNotFoundException;
import org.fenlario.adapter.service.imagetransfer.OvirtImageTransferService;
import org.fenlario.adapter.service.imagetransfer.dto.OvirtImageTransferDtos;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtImageTransfersController {
    private final OvirtImageTransferService transferService;
    /**
     * Used only by createTransfer, to work out the host address placed into a new transfer.
     */
    private final AdapterDeploymentResolver deploymentResolver;

    public OvirtImageTransfersController(OvirtImageTransferService transferService,
                                      AdapterDeploymentResolver deploymentResolver) {
        this.transferService = transferService;
        this.deploymentResolver = deploymentResolver;
    }

    @PostMapping(value = "/ovirt-engine/api/imagetransfers", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public ResponseEntity<OvirtImageTransferDtos.TransferResponse> createTransfer(
            @RequestBody OvirtImageTransferDtos.CreateTransferRequest request,
            HttpServletRequest httpRequest) {
        try {
            String accountUuid = RequestContext.currentAccountUuid();
            // The host comes from the resolver, but the port on the next line is the one this
            // request arrived on, so the two values come from different sources.
            String host = deploymentResolver.resolveImageTransferAddress(httpRequest);
            int port = httpRequest.getServerPort();
            OvirtImageTransferDtos.TransferResponse resp =
                    transferService.createTransfer(accountUuid, request, host, port);
            // A successful create answers 201 Created, with the service's response as the body.
            return ResponseEntity.status(HttpStatus.CREATED).body(resp);
        } catch (IllegalArgumentException e) {
            // When the service rejects input with IllegalArgumentException, the client gets 400
            // Bad Request carrying the exception message.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
        } catch (ResourceNotFoundException e) {
            // A ResourceNotFoundException from the service becomes 404 Not Found with its message;
            // any other exception is not caught here.
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, e.getMessage(), e);
        }
    }

    @GetMapping(value = "/ovirt-engine/api/imagetransfers/{transferId}",
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public OvirtImageTransferDtos.TransferResponse getTransfer(
            @PathVariable("transferId") String transferId) {
        // The account value is fetched but not used; the service looks the transfer up by its id
        // alone.
        RequestContext.currentAccountUuid();
        return transferService.getTransfer(transferId);
    }

    @PostMapping(value = "/ovirt-engine/api/imagetransfers/{transferId}/finalize",
            produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
    public OvirtImageTransferDtos.FinalizeResponse finalizeTransfer(
            @PathVariable("transferId") String transferId) {
        // Unlike createTransfer, this method does not translate service exceptions to statuses.
        return transferService.finalizeTransfer(RequestContext.currentAccountUuid(), transferId);
    }
}
