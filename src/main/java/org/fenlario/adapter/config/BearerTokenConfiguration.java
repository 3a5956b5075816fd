package org.fenlario.adapter.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.fenlario.adapter.service.auth.BearerTokenInterceptor;

/**
 * Reads bearer tokens on the API, except on the token endpoint, the CA download and the image data
 * plane (authorised by the transfer id).
 */
@Configuration
public class BearerTokenConfiguration implements WebMvcConfigurer {

    private final BearerTokenInterceptor bearerTokenInterceptor;

    public BearerTokenConfiguration(BearerTokenInterceptor bearerTokenInterceptor) {
        this.bearerTokenInterceptor = bearerTokenInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(bearerTokenInterceptor)
                .excludePathPatterns("/ovirt-engine/sso/oauth/token", "/ovirt-engine/services/pki-resource",
                        "/ovirt-engine/api/images/**");
    }
}
