/*
 * Wires the API logging parts from ApiLoggingProperties, with each bean gated by the enabled and
 * log-non-ok-responses switches. The sanitizer and the body-caching filter exist when either
 * switch is on. The aspect needs enabled, and the unhandled-request filter needs
 * log-non-ok-responses, which counts as true when missing. With the defaults, enabled is false and
 * log-non-ok-responses is true, so the sanitizer and both filters are created but the aspect is
 * not.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.fenlario.adapter.aspect.ApiLoggingAspect;
import org.fenlario.adapter.aspect.CachingRequestBodyFilter;
import org.fenlario.adapter.aspect.UnhandledRequestLoggingFilter;
import org.fenlario.adapter.utils.logging.LogSanitizer;

@Configuration
@EnableConfigurationProperties(ApiLoggingProperties.class)
public class ApiLoggingConfiguration {

    @Bean
    @ConditionalOnExpression("${adapter.api-logging.enabled:false} || ${adapter.api-logging.log-non-ok-responses:true}")
    public LogSanitizer logSanitizer(ApiLoggingProperties properties) {
        return new LogSanitizer(properties.getAuthorizationPreviewChars());
    }

    @Bean
    @ConditionalOnProperty(prefix = "adapter.api-logging",
                           name = "enabled",
                           havingValue = "true",
                           matchIfMissing = false)
    public ApiLoggingAspect apiLoggingAspect(ApiLoggingProperties properties,
                                             LogSanitizer logSanitizer) {
        return new ApiLoggingAspect(properties, logSanitizer);
    }

    @Bean
    @ConditionalOnExpression("${adapter.api-logging.enabled:false} || ${adapter.api-logging.log-non-ok-responses:true}")
    public FilterRegistrationBean<CachingRequestBodyFilter> cachingRequestBodyFilterRegistration(
            ApiLoggingProperties properties) {
        FilterRegistrationBean<CachingRequestBodyFilter> registration = new FilterRegistrationBean<>();
        // The filter receives the configured byte limit, and it runs at the configured order on
        // the configured URL patterns.
        registration.setFilter(new CachingRequestBodyFilter(properties.getMaxCachedBodyBytes()));
        registration.setName("apiLoggingCachingRequestBodyFilter");
        registration.addUrlPatterns(properties.getFilterUrlPatterns());
        registration.setOrder(properties.getFilterOrder());
        return registration;
    }

    @Bean
    @ConditionalOnProperty(prefix = "adapter.api-logging",
                           name = "log-non-ok-responses",
                           havingValue = "true",
                           matchIfMissing = true)
    public FilterRegistrationBean<UnhandledRequestLoggingFilter> unhandledRequestLoggingFilterRegistration(
            ApiLoggingProperties properties,
            LogSanitizer logSanitizer) {
        FilterRegistrationBean<UnhandledRequestLoggingFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new UnhandledRequestLoggingFilter(logSanitizer));
        registration.setName("apiLoggingUnhandledRequestFilter");
        registration.addUrlPatterns(properties.getFilterUrlPatterns());
        // Lowest precedence places this filter last in the chain, closest to the servlet, whatever
        // filterOrder is set to.
        registration.setOrder(Ordered.LOWEST_PRECEDENCE);
        return registration;
    }
}
