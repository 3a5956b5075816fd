package org.fenlario.adapter.zstack.runtime;

import org.springframework.stereotype.Component;
import org.fenlario.adapter.config.ZStackProperties;
import org.fenlario.adapter.zstack.platform.PlatformKind;
import org.fenlario.adapter.zstack.platform.ZStackPlatformKind;
import org.fenlario.sdk.cloud.ZSConfig;

/**
 * SDK configs built from ZStackProperties: the primary one for the cloud SDK, the secondary one
 * for the zsv SDK, and the platform kind that chooses between them.
 */
@Component
public class ZStackRuntimeZsConfig {

    private final ZStackPlatformKind platformKind;
    private final ZSConfig primaryConfig;
    private final org.fenlario.sdk.zsv.ZSConfig secondaryConfig;

    public ZStackRuntimeZsConfig(ZStackProperties properties, ZStackPlatformKind platformKind) {
        this.platformKind = platformKind;
        this.primaryConfig = new ZSConfig(properties.getHost(), properties.getPort());
        this.secondaryConfig = new org.fenlario.sdk.zsv.ZSConfig(properties.getHost(), properties.getPort());
    }

    public PlatformKind getPlatformKind() {
        return platformKind.getKind();
    }

    public ZSConfig getPrimaryConfig() {
        return primaryConfig;
    }

    public org.fenlario.sdk.zsv.ZSConfig getSecondaryConfig() {
        return secondaryConfig;
    }
}
