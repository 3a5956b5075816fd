/*
 * Turns on binding of OvirtEngineProperties as a configuration-properties bean; declares no beans
 * of its own.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OvirtEngineProperties.class)
public class OvirtEngineConfiguration {
}
