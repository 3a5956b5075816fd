/*
 * Exposes the token endpoint at one path through two handlers: a POST that reads a form-urlencoded
 * body and a GET that reads query parameters. Both build an OvirtOAuthPasswordGrantRequest,
 * through fromForm or fromQueryParams, and hand it to OvirtOAuthTokenService.issueToken. The
 * result is written back as JSON, and the injected service is the only state.
 */
package org.fenlario.adapter.api.auth;

import org.springframework.http.MediaType;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.fenlario.adapter.service.auth.OvirtOAuthTokenService;
import org.fenlario.adapter.service.auth.dto.OvirtOAuthPasswordGrantRequest;
import org.fenlario.adapter.service.auth.dto.OvirtOAuthTokenResponse;

/**
 * oVirt OAuth token endpoint
 * POST /ovirt-engine/sso/oauth/token (form-urlencoded)
 */
@RestController
public class OvirtOAuthTokenController {

    private final OvirtOAuthTokenService ovirtOAuthTokenService;

    public OvirtOAuthTokenController(OvirtOAuthTokenService ovirtOAuthTokenService) {
        this.ovirtOAuthTokenService = ovirtOAuthTokenService;
    }

    /**
     * Only form-urlencoded bodies match this mapping; Spring rejects other content types before
     * the method runs.
     */
    @PostMapping(
            value = "/ovirt-engine/sso/oauth/token",
            consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public OvirtOAuthTokenResponse getTokenPost(@RequestBody MultiValueMap<String, String> form) {
        // The raw multi-value form is handed over whole; picking out and checking its fields is
        // left to fromForm.
        OvirtOAuthPasswordGrantRequest request = OvirtOAuthPasswordGrantRequest.fromForm(form);
        return ovirtOAuthTokenService.issueToken(request);
    }

    @GetMapping(
            value = "/ovirt-engine/sso/oauth/token",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public OvirtOAuthTokenResponse getTokenGet(
            @RequestParam("grant_type") String grantType,
            @RequestParam("username") String username,
            @RequestParam("password") String password,
            @RequestParam(value = "scope", required = false) String scope) {
        // Spring has already rejected a GET without grant_type, username or password; scope is
        // optional and reaches fromQueryParams as null when absent.
        OvirtOAuthPasswordGrantRequest request = OvirtOAuthPasswordGrantRequest.fromQueryParams(grantType, username, password, scope);
        return ovirtOAuthTokenService.issueToken(request);
    }

}
