package org.fenlario.adapter.service.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.fenlario.adapter.utils.context.RequestContext;

/**
 * Turns "Authorization: Bearer <token>" into the request's AuthContext. A request without a bearer
 * token passes as anonymous; the controllers that need a session ask RequestContext for it. A token
 * the platform does not know gives 401.
 */
@Component
public class BearerTokenInterceptor implements HandlerInterceptor {

    private static final String BEARER_PREFIX = "Bearer ";

    private final OvirtOAuthTokenService tokenService;

    public BearerTokenInterceptor(OvirtOAuthTokenService tokenService) {
        this.tokenService = tokenService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (header == null || !header.regionMatches(true, 0, BEARER_PREFIX, 0, BEARER_PREFIX.length())) {
            return true;
        }
        String token = header.substring(BEARER_PREFIX.length()).trim();
        if (token.isEmpty() || !tokenService.isValidSession(token)) {
            throw new BearerTokenRequiredException(null);
        }
        request.setAttribute(RequestContext.AUTH_CONTEXT_ATTRIBUTE, new AuthContext(token));
        return true;
    }
}
