package org.fenlario.adapter.utils.context;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.fenlario.adapter.service.auth.AuthContext;
import org.fenlario.adapter.service.auth.BearerTokenRequiredException;

/**
 * Static access to the {@link AuthContext} of the current request. Whatever reads the bearer token
 * stores the context as the request attribute {@link #AUTH_CONTEXT_ATTRIBUTE}.
 */
public final class RequestContext {

    public static final String AUTH_CONTEXT_ATTRIBUTE = AuthContext.class.getName();

    private RequestContext() {
    }

    public static Optional<AuthContext> findAuthContext(HttpServletRequest request) {
        Object value = request.getAttribute(AUTH_CONTEXT_ATTRIBUTE);
        return value instanceof AuthContext ? Optional.of((AuthContext) value) : Optional.empty();
    }

    public static Optional<AuthContext> current() {
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            return findAuthContext(attributes.getRequest());
        }
        return Optional.empty();
    }

    public static Optional<AuthContext> currentAuthContext() {
        return current();
    }

    /**
     * @return the platform session uuid of the signed-in caller
     * @throws BearerTokenRequiredException when the request carries no signed-in context
     */
    public static String requireContext() {
        return current()
                .filter(ctx -> !ctx.isAnonymous())
                .map(AuthContext::getUserId)
                .orElseThrow(() -> new BearerTokenRequiredException("Bearer token required"));
    }

    public static String currentAccountUuid() {
        return requireContext();
    }
}
