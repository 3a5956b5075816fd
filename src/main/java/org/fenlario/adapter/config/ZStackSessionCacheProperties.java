package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "zstack.session-cache.*": how long a bearer token the platform confirmed is trusted
 * without asking again, and how far a refresh extends the platform session.
 */
@ConfigurationProperties(prefix = "zstack.session-cache")
public class ZStackSessionCacheProperties {
    private long ttlSeconds = 60;
    private long renewDurationSeconds = 7200;

    public long getTtlSeconds() {
        return ttlSeconds;
    }

    public void setTtlSeconds(long ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }

    public long getRenewDurationSeconds() {
        return renewDurationSeconds;
    }

    public void setRenewDurationSeconds(long renewDurationSeconds) {
        this.renewDurationSeconds = renewDurationSeconds;
    }
}
