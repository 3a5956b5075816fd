package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "adapter.api-logging.*". Full API logging is off by default; requests answered with a
 * status other than 2xx are logged by default.
 */
@ConfigurationProperties(prefix = "adapter.api-logging")
public class ApiLoggingProperties {
    private boolean enabled = false;
    private boolean logNonOkResponses = true;
    private int authorizationPreviewChars = 20;
    private int maxCachedBodyBytes = 20000;
    private String[] filterUrlPatterns = {"/ovirt-engine/*"};
    /**
     * After the path normalization filter (order 0), so the cached-body wrapper is the outermost.
     */
    private int filterOrder = 1;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isLogNonOkResponses() { return logNonOkResponses; }

    public void setLogNonOkResponses(boolean logNonOkResponses) { this.logNonOkResponses = logNonOkResponses; }

    public int getAuthorizationPreviewChars() { return authorizationPreviewChars; }

    public void setAuthorizationPreviewChars(int authorizationPreviewChars) { this.authorizationPreviewChars = authorizationPreviewChars; }

    public int getMaxCachedBodyBytes() { return maxCachedBodyBytes; }

    public void setMaxCachedBodyBytes(int maxCachedBodyBytes) { this.maxCachedBodyBytes = maxCachedBodyBytes; }

    public String[] getFilterUrlPatterns() { return filterUrlPatterns; }

    public void setFilterUrlPatterns(String[] filterUrlPatterns) { this.filterUrlPatterns = filterUrlPatterns; }

    public int getFilterOrder() { return filterOrder; }

    public void setFilterOrder(int filterOrder) { this.filterOrder = filterOrder; }
}
