/*
 * Entry point that starts the Spring Boot application with scheduled tasks enabled. It also binds
 * the backup and data-agent property classes as configuration properties, so other beans can have
 * them injected.
 */
package org.fenlario.adapter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.fenlario.adapter.config.AdapterBackupProperties;
import org.fenlario.adapter.config.AdapterDataAgentProperties;

@SpringBootApplication
@EnableScheduling
@EnableConfigurationProperties({AdapterBackupProperties.class, AdapterDataAgentProperties.class})
public class OvirtAdapterApplication {

    public static void main(String[] args) {
        SpringApplication.run(OvirtAdapterApplication.class, args);
    }
}
