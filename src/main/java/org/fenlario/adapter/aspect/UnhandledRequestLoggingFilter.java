/*
 * Lets the chain run and then, in a finally block, logs a warning for any response whose status is
 * 400 or above, including when a downstream filter or handler threw. Each request header is passed
 * through the sanitizer, and the query string and cached body prefix are sanitized as text before
 * logging.
 */
package org.fenlario.adapter.aspect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;
import org.fenlario.adapter.utils.logging.LogSanitizer;

/**
 * Logs each request answered with a status other than 2xx or 3xx (unmatched paths, client and
 * server errors), with sanitized headers and the cached body.
 */
public class UnhandledRequestLoggingFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(UnhandledRequestLoggingFilter.class);

    private final LogSanitizer logSanitizer;

    public UnhandledRequestLoggingFilter(LogSanitizer logSanitizer) {
        this.logSanitizer = logSanitizer;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            chain.doFilter(request, response);
        } finally {
            // When an exception propagates, the status checked is whatever had been set before it
            // was thrown.
            if (response.getStatus() >= 400) {
                Map<String, String> headers = new LinkedHashMap<>();
                for (String name : Collections.list(request.getHeaderNames())) {
                    headers.put(name, logSanitizer.sanitizeHeader(name, request.getHeader(name)));
                }
                // Finds the caching wrapper anywhere in the wrapper chain. Form posts and image
                // uploads are not wrapped, so their body logs as empty.
                CachedBodyRequestWrapper cached = WebUtils.getNativeRequest(request, CachedBodyRequestWrapper.class);
                // The cached bytes are decoded as UTF-8 whatever the request declares, and a body
                // cut at the byte limit may end in the middle of a character.
                String body = cached == null ? "" : new String(cached.getCachedBody(), StandardCharsets.UTF_8);
                String query = request.getQueryString() == null ? "" : "?" + request.getQueryString();
                log.warn("Non-OK response {} for {} {}{} headers={} body={}", response.getStatus(), request.getMethod(),
                        request.getRequestURI(), logSanitizer.sanitizeText(query), headers, logSanitizer.sanitizeText(body));
            }
        }
    }
}
