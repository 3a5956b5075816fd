/*
 * Enables binding for the deployment and image-transfer property classes, and exposes one
 * AdapterDeploymentResolver bean built from both, so that other beans can ask it for the external
 * and image-transfer addresses.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({AdapterDeploymentProperties.class, AdapterImageTransferProperties.class})
public class AdapterDeploymentConfiguration {
    @Bean
    public AdapterDeploymentResolver adapterDeploymentResolver(AdapterDeploymentProperties deploymentProperties,
                                                               AdapterImageTransferProperties imageTransferProperties) {
        return new AdapterDeploymentResolver(deploymentProperties, imageTransferProperties);
    }
}
