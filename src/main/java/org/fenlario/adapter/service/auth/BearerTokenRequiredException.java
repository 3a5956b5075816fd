package org.fenlario.adapter.service.auth;

/**
 * Thrown when a request needs a signed-in context and carries no usable bearer token (401).
 */
public class BearerTokenRequiredException extends RuntimeException {

    public BearerTokenRequiredException(String message) {
        super(message);
    }
}
