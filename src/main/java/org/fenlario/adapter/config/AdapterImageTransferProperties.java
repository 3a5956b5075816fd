package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "adapter.image-transfer.*". The address is the host put into image transfer URLs.
 */
@ConfigurationProperties(prefix = "adapter.image-transfer")
public class AdapterImageTransferProperties {
    private String address = "";

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }
}
