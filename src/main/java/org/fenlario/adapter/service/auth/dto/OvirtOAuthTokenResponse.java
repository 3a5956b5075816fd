package org.fenlario.adapter.service.auth.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The oVirt SSO token: the access token is the platform session uuid, exp its expiry in epoch
 * seconds (left out when the platform gives none).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class OvirtOAuthTokenResponse {
    private final String accessToken;
    private final Long exp;
    private final String scope;

    public OvirtOAuthTokenResponse(String accessToken, Long exp, String scope) {
        this.accessToken = accessToken;
        this.exp = exp;
        this.scope = scope;
    }

    @JsonProperty("access_token")
    public String getAccessToken() {
        return accessToken;
    }

    @JsonProperty("token_type")
    public String getTokenType() {
        return "Bearer";
    }

    @JsonProperty("exp")
    public Long getExp() {
        return exp;
    }

    @JsonProperty("scope")
    public String getScope() {
        return scope;
    }
}
