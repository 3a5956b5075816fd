package org.fenlario.adapter.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The two executors asked for by name: adapterMvcAsyncExecutor runs async MVC requests (streamed
 * image downloads), adapterAsyncExecutor runs the adapter's background jobs.
 */
@Configuration
public class AdapterAsyncConfiguration {

    @Bean
    public ThreadPoolTaskExecutor adapterMvcAsyncExecutor() {
        return executor("adapter-mvc-", 8, 64);
    }

    @Bean
    public ThreadPoolTaskExecutor adapterAsyncExecutor() {
        return executor("adapter-job-", 4, 32);
    }

    private ThreadPoolTaskExecutor executor(String threadNamePrefix, int coreSize, int maxSize) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        executor.setQueueCapacity(1000);
        return executor;
    }
}
