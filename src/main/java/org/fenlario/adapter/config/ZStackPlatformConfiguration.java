/*
 * Enables binding of the three property classes and publishes the platform kind as a bean. The
 * kind is detected once during context startup by a detector built from the deployment config path
 * and given the platform properties.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.fenlario.adapter.zstack.platform.ZStackPlatformKind;
import org.fenlario.adapter.zstack.platform.ZStackPlatformKindDetector;

@Configuration
@EnableConfigurationProperties({ZStackProperties.class, ZStackSessionCacheProperties.class, AdapterDeploymentProperties.class})
public class ZStackPlatformConfiguration {

    @Bean
    public ZStackPlatformKind zstackPlatformKind(ZStackProperties zstackProperties, AdapterDeploymentProperties deploymentProperties) {
        return new ZStackPlatformKindDetector(deploymentProperties.getZstackConfigPath())
                .detect(zstackProperties);
    }
}
