/*
 * Refreshes an existing session: the caller's AuthContext is taken from RequestContext and passed
 * to OvirtOAuthTokenService.refreshToken, and the resulting token response is returned as JSON.
 */
package org.fenlario.adapter.api.auth;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.auth.OvirtOAuthTokenService;
import org.fenlario.adapter.service.auth.AuthContext;
import org.fenlario.adapter.service.auth.BearerTokenRequiredException;
import org.fenlario.adapter.service.auth.dto.OvirtOAuthTokenResponse;
import org.fenlario.adapter.utils.context.RequestContext;

@RestController
public class OvirtSessionController {

    private final OvirtOAuthTokenService ovirtOAuthTokenService;

    public OvirtSessionController(OvirtOAuthTokenService ovirtOAuthTokenService) {
        this.ovirtOAuthTokenService = ovirtOAuthTokenService;
    }

    /**
     * No request body or parameters are read; who is refreshing is known only from the auth
     * context already bound to the request.
     */
    @PostMapping(value = "/ovirt-engine/api/sessions/refresh", produces = MediaType.APPLICATION_JSON_VALUE)
    public OvirtOAuthTokenResponse refreshSession() {
        // Refresh works only for a request that already carries an auth context; with none,
        // BearerTokenRequiredException is thrown.
        AuthContext access = RequestContext.currentAuthContext()
                .orElseThrow(() -> new BearerTokenRequiredException("Bearer token required"));

        // The same service that issues tokens for the OAuth endpoint builds the refreshed response
        // from this context.
        return ovirtOAuthTokenService.refreshToken(access);
    }

}
