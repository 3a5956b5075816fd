/*
 * Registers a PathNormalizationFilter on every request path through Spring Boot's filter
 * registration.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.fenlario.adapter.filter.PathNormalizationFilter;

@Configuration
public class OvirtPathNormalizationConfiguration {

    @Bean
    public FilterRegistrationBean<PathNormalizationFilter> ovirtPathNormalizationFilterRegistration() {
        FilterRegistrationBean<PathNormalizationFilter> registration = new FilterRegistrationBean<>();
        // Built with new, so Spring injects nothing into the filter itself.
        registration.setFilter(new PathNormalizationFilter());
        registration.setName("ovirtPathNormalizationFilter");
        registration.addUrlPatterns("/*");
        // Lower order values run earlier, so 0 puts this filter ahead of registered filters with
        // higher values.
        registration.setOrder(0);
        return registration;
    }
}
