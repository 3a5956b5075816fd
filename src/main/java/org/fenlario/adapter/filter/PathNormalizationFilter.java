/*
 * Normalizes the request path and, when that changes it, passes on a wrapper whose request URI,
 * URL and servlet path report the normalized form. Requests whose URI is already normalized pass
 * through unwrapped. Normalization collapses runs of slashes and removes one trailing slash,
 * keeping a bare "/".
 */
package org.fenlario.adapter.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Collapses repeated slashes and drops a trailing slash in the request path, so that
 * "//ovirt-engine//api/" reaches the same handler as "/ovirt-engine/api".
 */
public class PathNormalizationFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String uri = request.getRequestURI();
        String normalized = normalize(uri);
        if (normalized.equals(uri)) {
            chain.doFilter(request, response);
            return;
        }
        // The servlet path is normalized on its own, since it can differ from the URI by the
        // context path.
        String servletPath = normalize(request.getServletPath());
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getRequestURI() {
                return normalized;
            }

            @Override
            public StringBuffer getRequestURL() {
                StringBuffer url = super.getRequestURL();
                // Keeps the scheme and host prefix by cutting exactly uri.length() characters off
                // the end of the URL, then appends the normalized path.
                return new StringBuffer(url.substring(0, url.length() - uri.length())).append(normalized);
            }

            @Override
            public String getServletPath() {
                return servletPath;
            }
        }, response);
    }

    private static String normalize(String path) {
        String collapsed = path.replaceAll("/{2,}", "/");
        // The trailing slash is removed after collapsing, and only once. So "//" becomes "/",
        // which is kept because its length is 1.
        return collapsed.length() > 1 && collapsed.endsWith("/")
                ? collapsed.substring(0, collapsed.length() - 1) : collapsed;
    }
}
