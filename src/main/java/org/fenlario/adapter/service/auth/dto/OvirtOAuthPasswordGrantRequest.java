/*
 * Immutable holder for the four password-grant fields, built either from a form or from separate
 * query parameters; checking the values is left to the token service.
 */
package org.fenlario.adapter.service.auth.dto;

import org.springframework.util.MultiValueMap;

/**
 * The oVirt SSO password grant as sent in a form or a query string. Any value may be null; the
 * token service checks them.
 */
public final class OvirtOAuthPasswordGrantRequest {
    private final String grantType;
    private final String username;
    private final String password;
    private final String scope;

    /**
     * Private, so instances come only from the two factories.
     */
    private OvirtOAuthPasswordGrantRequest(String grantType, String username, String password, String scope) {
        this.grantType = grantType;
        this.username = username;
        this.password = password;
        this.scope = scope;
    }

    public static OvirtOAuthPasswordGrantRequest fromForm(MultiValueMap<String, String> form) {
        // getFirst takes the first value when a field is repeated and returns null when the field
        // is absent.
        return new OvirtOAuthPasswordGrantRequest(form.getFirst("grant_type"), form.getFirst("username"),
                form.getFirst("password"), form.getFirst("scope"));
    }

    public static OvirtOAuthPasswordGrantRequest fromQueryParams(String grantType, String username, String password, String scope) {
        return new OvirtOAuthPasswordGrantRequest(grantType, username, password, scope);
    }

    public String getGrantType() {
        return grantType;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getScope() {
        return scope;
    }
}
