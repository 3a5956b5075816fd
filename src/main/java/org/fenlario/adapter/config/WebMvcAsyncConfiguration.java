/*
 * Sends Spring MVC asynchronous request processing to the adapterMvcAsyncExecutor pool and gives
 * async requests a default timeout of 600 seconds.
 */
package org.fenlario.adapter.config;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.lang.NonNull;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebMvcAsyncConfiguration implements WebMvcConfigurer {

    /**
     * Default MVC async request timeout (600s).
     */
    private static final long IMAGEIO_ASYNC_TIMEOUT_MS = 600_000L;

    /**
     * Held through the AsyncTaskExecutor type that the configurer accepts, although a
     * ThreadPoolTaskExecutor is injected.
     */
    private final AsyncTaskExecutor adapterMvcAsyncExecutor;

    public WebMvcAsyncConfiguration(@Qualifier("adapterMvcAsyncExecutor") ThreadPoolTaskExecutor adapterMvcAsyncExecutor) {
        this.adapterMvcAsyncExecutor = adapterMvcAsyncExecutor;
    }

    @Override
    public void configureAsyncSupport(@NonNull AsyncSupportConfigurer configurer) {
        configurer.setTaskExecutor(Objects.requireNonNull(adapterMvcAsyncExecutor));
        // The default applies to any async request that does not set its own timeout; after 600000
        // ms Spring's timeout handling takes over.
        configurer.setDefaultTimeout(IMAGEIO_ASYNC_TIMEOUT_MS);
    }
}
