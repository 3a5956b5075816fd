/*
 * Runs an SDK action in up to three attempts and retries only on UncheckedIOException, waiting 500
 * ms and then 1000 ms between attempts. After the last failure it returns an ApiResult whose error
 * has code UNREACHABLE, the host and port, and the exception message, so callers handle a
 * transport failure like any platform error. Other exceptions pass straight through. The zsv
 * overload casts its config to the cloud ZSConfig and wraps the cloud result.
 */
package org.fenlario.adapter.zstack;

import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.fenlario.sdk.cloud.AbstractAction;
import org.fenlario.sdk.cloud.ApiResult;
import org.fenlario.sdk.cloud.ErrorCode;
import org.fenlario.sdk.cloud.ZSConfig;

/**
 * Runs an SDK action, retrying when the platform cannot be reached. It never throws for a platform
 * failure: the result's error carries it, the last transport failure included.
 */
@Component
public class ZStackApiRetryExecutor {
    private static final Logger log = LoggerFactory.getLogger(ZStackApiRetryExecutor.class);
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MILLIS = 500L;

    public ApiResult execute(AbstractAction action, ZSConfig config) {
        String name = action.getClass().getSimpleName();
        // Unbounded loop that exits only by returning or throwing.
        for (int attempt = 1; ; attempt++) {
            try {
                return action.call(config);
            } catch (UncheckedIOException e) {
                // On the third failure there is no sleep; an error result is returned instead of
                // the exception.
                if (attempt >= MAX_ATTEMPTS) {
                    ApiResult result = new ApiResult();
                    result.error = new ErrorCode();
                    result.error.code = "UNREACHABLE";
                    result.error.description = "platform not reachable at " + config.getHost() + ":" + config.getPort();
                    result.error.details = e.getMessage();
                    return result;
                }
                log.warn("{} attempt {}/{} failed: {}", name, attempt, MAX_ATTEMPTS, e.getMessage());
                try {
                    // Linear backoff: 500 ms after attempt 1, 1000 ms after attempt 2.
                    Thread.sleep(RETRY_DELAY_MILLIS * attempt);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before giving up, so code further up the stack
                    // still sees the interruption.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while retrying " + name, interrupted);
                }
            }
        }
    }

    public org.fenlario.sdk.zsv.ApiResult execute(AbstractAction action, org.fenlario.sdk.zsv.ZSConfig config) {
        return new org.fenlario.sdk.zsv.ApiResult(execute(action, (ZSConfig) config));
    }
}
