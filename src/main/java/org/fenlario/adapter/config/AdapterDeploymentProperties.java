/*
 * Holds deployment address settings bound under adapter.deployment. Every field except the
 * keepalived path defaults to null, and readers treat null as unset through text checks. The
 * environment post-processor may supply external-address and ha-vip before binding, so a bound
 * value can come from detection rather than from a file.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "adapter.deployment")
public class AdapterDeploymentProperties {
    private String externalAddress;
    private String imageTransferAddress;
    private String haVip;
    /**
     * The only field with a default path. A configured blank value replaces that default.
     */
    private String keepalivedConfigPath = "/etc/keepalived/keepalived.conf";
    private String zstackConfigPath;

    public String getExternalAddress() {
        return externalAddress;
    }

    public void setExternalAddress(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    public String getImageTransferAddress() {
        return imageTransferAddress;
    }

    public void setImageTransferAddress(String imageTransferAddress) {
        this.imageTransferAddress = imageTransferAddress;
    }

    public String getHaVip() {
        return haVip;
    }

    public void setHaVip(String haVip) {
        this.haVip = haVip;
    }

    public String getKeepalivedConfigPath() {
        return keepalivedConfigPath;
    }

    public void setKeepalivedConfigPath(String keepalivedConfigPath) {
        this.keepalivedConfigPath = keepalivedConfigPath;
    }

    public String getZstackConfigPath() {
        return zstackConfigPath;
    }

    public void setZstackConfigPath(String zstackConfigPath) {
        this.zstackConfigPath = zstackConfigPath;
    }
}
