/*
 * Chooses ZSV when the deploy_mode resolved from the zstack config path equals "zsv", ignoring
 * case. Any other deploy mode gives CLOUD. The platform kind from the adapter properties applies
 * only when no deploy mode is found.
 */
package org.fenlario.adapter.zstack.platform;

import org.fenlario.adapter.config.ZStackProperties;
import org.fenlario.adapter.config.ZStackPropertiesLocator;

/**
 * Decides the platform kind from deploy_mode in zstack.properties; without it the configured
 * zstack.platform-kind applies.
 */
public class ZStackPlatformKindDetector {

    private static final String ZSV_DEPLOY_MODE = "zsv";

    private final String zstackConfigPath;

    public ZStackPlatformKindDetector(String zstackConfigPath) {
        this.zstackConfigPath = zstackConfigPath;
    }

    public ZStackPlatformKind detect(ZStackProperties properties) {
        // Any deploy mode that is present, even one that is not recognised, overrides the
        // configured kind with CLOUD.
        PlatformKind kind = ZStackPropertiesLocator.resolveDeployMode(zstackConfigPath)
                .map(mode -> ZSV_DEPLOY_MODE.equalsIgnoreCase(mode) ? PlatformKind.ZSV : PlatformKind.CLOUD)
                .orElse(properties.getPlatformKind());
        return new ZStackPlatformKind(kind);
    }
}
