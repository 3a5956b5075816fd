package org.fenlario.adapter.aspect;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Wraps requests in a {@link CachedBodyRequestWrapper} so their body can be logged. Form posts are
 * left alone (their parameters are parsed from the original stream) and so are image data
 * uploads, whose bodies are streamed.
 */
public class CachingRequestBodyFilter extends OncePerRequestFilter {

    private static final String IMAGES_PATH = "/ovirt-engine/api/images/";

    private final int maxCachedBodyBytes;

    public CachingRequestBodyFilter(int maxCachedBodyBytes) {
        this.maxCachedBodyBytes = maxCachedBodyBytes;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String contentType = request.getContentType();
        boolean form = contentType != null
                && contentType.toLowerCase().startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE);
        if (form || request.getRequestURI().startsWith(IMAGES_PATH)) {
            chain.doFilter(request, response);
            return;
        }
        chain.doFilter(new CachedBodyRequestWrapper(request, maxCachedBodyBytes), response);
    }
}
