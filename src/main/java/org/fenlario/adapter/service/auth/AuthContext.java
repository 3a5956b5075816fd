package org.fenlario.adapter.service.auth;

/**
 * Identity of one API request. The user id is the platform session uuid that the bearer token
 * carries; every service passes it on as the SDK session id. A blank id is the anonymous context.
 */
public class AuthContext {

    private final String userId;

    public AuthContext(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAnonymous() {
        return userId == null || userId.isBlank();
    }
}
