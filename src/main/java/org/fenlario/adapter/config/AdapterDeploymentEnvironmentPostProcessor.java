/*
 * Runs before the application context is built and fills in datasource and address properties from
 * settings found outside the Spring configuration, while keeping values an operator set
 * deliberately. postProcessEnvironment first asks ZStackPropertiesLocator for datasource settings
 * for the chosen database name, then picks a detected address through
 * resolveDetectedZStackAddress. Every override goes into one map. That map is added as the first
 * property source, so its keys win over application files and the other sources; nothing is added
 * when no override applies. The guard methods decide which existing values count as placeholders
 * that may be replaced.
 */
package org.fenlario.adapter.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.util.StringUtils;

public class AdapterDeploymentEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {
    /**
     * Name of the property source this processor adds, as it shows in the environment's source
     * list.
     */
    private static final String SOURCE_NAME = "adapterDeploymentAutoDefaults";
    private static final String EXTERNAL_ADDRESS_PROPERTY = "adapter.deployment.external-address";
    private static final String HA_VIP_PROPERTY = "adapter.deployment.ha-vip";
    private static final String ZSHA2_COMMAND_PROPERTY = "adapter.deployment.zsha2-command";
    private static final String ZSTACK_CONFIG_PATH_PROPERTY = "adapter.deployment.zstack-config-path";
    private static final String DATASOURCE_URL_PROPERTY = "spring.datasource.url";
    private static final String DATASOURCE_USERNAME_PROPERTY = "spring.datasource.username";
    private static final String DATASOURCE_PASSWORD_PROPERTY = "spring.datasource.password";
    /**
     * URL prefixes treated as the default local database. A configured URL that starts with either
     * one counts as unset and may be replaced.
     */
    private static final String DEFAULT_DATASOURCE_URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String LOCALHOST_DATASOURCE_URL = "jdbc:mysql://localhost:3306/";
    /**
     * Database name passed to the locator when ADAPTER_DB_NAME is not set.
     */
    private static final String DEFAULT_ADAPTER_DATABASE_NAME = "zstack";
    private static final String ZSTACK_HOST_PROPERTY = "zstack.host";

    @Override
    public int getOrder() {
        // The order is a fixed offset from the highest precedence, so this processor runs ahead of
        // processors that have larger order values.
        return Ordered.HIGHEST_PRECEDENCE + 11;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        // Read through the environment, so an OS variable or any property source can supply
        // ADAPTER_DB_NAME.
        String adapterDatabaseName = environment.getProperty("ADAPTER_DB_NAME", DEFAULT_ADAPTER_DATABASE_NAME);
        Optional<ZStackPropertiesLocator.ZStackDatasourceSettings> zstackSettings =
                ZStackPropertiesLocator.resolve(
                        environment.getProperty(ZSTACK_CONFIG_PATH_PROPERTY),
                        adapterDatabaseName);

        if (zstackSettings.isPresent()) {
            ZStackPropertiesLocator.ZStackDatasourceSettings settings = zstackSettings.get();
            String configuredDatasourceUrl = environment.getProperty(DATASOURCE_URL_PROPERTY);
            String configuredDatasourceUsername = environment.getProperty(DATASOURCE_USERNAME_PROPERTY);
            String configuredDatasourcePassword = environment.getProperty(DATASOURCE_PASSWORD_PROPERTY);

            // Each datasource key is overridden only when its current value counts as a default
            // and the located value has text. A blank located value therefore never clears a
            // configured one.
            if (shouldOverrideDatasourceUrl(configuredDatasourceUrl) && StringUtils.hasText(settings.getJdbcUrl())) {
                properties.put(DATASOURCE_URL_PROPERTY, settings.getJdbcUrl());
            }
            if (shouldOverrideDatasourceUsername(configuredDatasourceUsername) && StringUtils.hasText(settings.getUsername())) {
                properties.put(DATASOURCE_USERNAME_PROPERTY, settings.getUsername());
            }
            // The password is handled differently from the URL and user name: any non-blank
            // configured password is kept, even if it looks like a default.
            if (!StringUtils.hasText(configuredDatasourcePassword) && StringUtils.hasText(settings.getPassword())) {
                properties.put(DATASOURCE_PASSWORD_PROPERTY, settings.getPassword());
            }
        }

        // Address detection runs whether or not datasource settings were found, because the HA
        // command and the ha-vip property can each supply an address on their own.
        Optional<DetectedZStackAddress> detectedZStackAddress = resolveDetectedZStackAddress(environment, zstackSettings);
        if (detectedZStackAddress.isPresent()) {
            DetectedZStackAddress detected = detectedZStackAddress.get();
            // The HA VIP property is filled only for a VIP result and only when it is blank. The
            // external address takes any detected address, VIP or management IP, whenever it is
            // blank.
            if (detected.isVip() && !StringUtils.hasText(environment.getProperty(HA_VIP_PROPERTY))) {
                properties.put(HA_VIP_PROPERTY, detected.getAddress());
            }
            if (!StringUtils.hasText(environment.getProperty(EXTERNAL_ADDRESS_PROPERTY))) {
                properties.put(EXTERNAL_ADDRESS_PROPERTY, detected.getAddress());
            }
            // The default passed here makes an absent host count as loopback. For example, no host
            // property at all, or localhost in any letter case, is replaced by the detected
            // address, while a real host name stays.
            String configuredHost = environment.getProperty(ZSTACK_HOST_PROPERTY, "127.0.0.1");
            if (!StringUtils.hasText(configuredHost)
                    || "127.0.0.1".equals(configuredHost)
                    || "localhost".equalsIgnoreCase(configuredHost)) {
                properties.put(ZSTACK_HOST_PROPERTY, detected.getAddress());
            }
        }

        if (!properties.isEmpty()) {
            // addFirst places these values above every existing source, including command-line
            // arguments already registered.
            environment.getPropertySources().addFirst(new MapPropertySource(SOURCE_NAME, properties));
        }
    }

    /**
     * Example: an empty URL, or one starting with either local default prefix, returns true and
     * may be replaced; a URL naming another host returns false and is kept.
     */
    private boolean shouldOverrideDatasourceUrl(String configuredDatasourceUrl) {
        return !StringUtils.hasText(configuredDatasourceUrl)
                || configuredDatasourceUrl.startsWith(DEFAULT_DATASOURCE_URL)
                || configuredDatasourceUrl.startsWith(LOCALHOST_DATASOURCE_URL);
    }

    private boolean shouldOverrideDatasourceUsername(String configuredDatasourceUsername) {
        // Only a blank user name or the literal default user name in this check may be replaced.
        return !StringUtils.hasText(configuredDatasourceUsername) || "zstack".equals(configuredDatasourceUsername);
    }

    /**
     * Tries the sources in a fixed order, and the first one with text wins: the HA command's DB
     * VIP, then the located management VIP, then the configured ha-vip property, then the located
     * management IP. Only the last source yields a non-VIP result. Every value except the HA
     * command result is trimmed here.
     */
    private Optional<DetectedZStackAddress> resolveDetectedZStackAddress(ConfigurableEnvironment environment,
                                                                        Optional<ZStackPropertiesLocator.ZStackDatasourceSettings> zstackSettings) {
        Optional<String> zsha2DbVip = ZSha2VipLocator.resolveDbVip(environment.getProperty(ZSHA2_COMMAND_PROPERTY));
        if (zsha2DbVip.isPresent()) {
            return Optional.of(new DetectedZStackAddress(zsha2DbVip.get(), true));
        }
        if (zstackSettings.isPresent() && StringUtils.hasText(zstackSettings.get().getManagementVip())) {
            return Optional.of(new DetectedZStackAddress(zstackSettings.get().getManagementVip().trim(), true));
        }
        if (StringUtils.hasText(environment.getProperty(HA_VIP_PROPERTY))) {
            return Optional.of(new DetectedZStackAddress(environment.getProperty(HA_VIP_PROPERTY).trim(), true));
        }
        if (zstackSettings.isPresent() && StringUtils.hasText(zstackSettings.get().getManagementIp())) {
            return Optional.of(new DetectedZStackAddress(zstackSettings.get().getManagementIp().trim(), false));
        }
        return Optional.empty();
    }

    /**
     * Immutable pair of an address and a flag telling whether it is a virtual IP. The flag decides
     * whether the HA VIP property may be filled.
     */
    private static final class DetectedZStackAddress {
        private final String address;
        private final boolean vip;

        private DetectedZStackAddress(String address, boolean vip) {
            this.address = address;
            this.vip = vip;
        }

        String getAddress() {
            return address;
        }

        boolean isVip() {
            return vip;
        }
    }
}
