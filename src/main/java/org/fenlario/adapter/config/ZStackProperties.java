package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.fenlario.adapter.zstack.platform.PlatformKind;

/**
 * Bound from "zstack.*": where the platform's API listens, and the platform kind to use when
 * zstack.properties names no deploy_mode.
 */
@ConfigurationProperties(prefix = "zstack")
public class ZStackProperties {
    private String host = "127.0.0.1";
    private int port = 8080;
    private PlatformKind platformKind = PlatformKind.CLOUD;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public PlatformKind getPlatformKind() {
        return platformKind;
    }

    public void setPlatformKind(PlatformKind platformKind) {
        this.platformKind = platformKind;
    }
}
