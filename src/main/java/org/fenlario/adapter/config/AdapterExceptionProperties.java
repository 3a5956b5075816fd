/*
 * Holds one boolean under adapter.exception, logStackTraceOnServerError, which is true unless a
 * property sets it to false. This class only stores the value.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "adapter.exception")
public class AdapterExceptionProperties {
    private boolean logStackTraceOnServerError = true;

    public boolean isLogStackTraceOnServerError() {
        return logStackTraceOnServerError;
    }

    public void setLogStackTraceOnServerError(boolean logStackTraceOnServerError) {
        this.logStackTraceOnServerError = logStackTraceOnServerError;
    }
}
