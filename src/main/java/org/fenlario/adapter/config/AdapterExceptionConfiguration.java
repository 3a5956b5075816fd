/*
 * Enables binding of the exception settings under adapter.exception, and declares no beans of its
 * own.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(AdapterExceptionProperties.class)
public class AdapterExceptionConfiguration {
}
