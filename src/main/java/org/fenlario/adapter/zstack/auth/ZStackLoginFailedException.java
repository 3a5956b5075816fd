package org.fenlario.adapter.zstack.auth;

/**
 * The platform refused a sign-in (answered as 401 invalid_grant).
 */
public class ZStackLoginFailedException extends RuntimeException {

    public ZStackLoginFailedException(String message) {
        super(message);
    }
}
