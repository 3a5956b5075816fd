/*
 * Spring Boot configuration properties holding the product name, the vendor and a four-part
 * version reported at the API root. With nothing configured they report oVirt Engine at version
 * 4.5, with build and revision both 0.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "adapter.ovirt-engine.*": the product information shown at the API root.
 */
@ConfigurationProperties(prefix = "adapter.ovirt-engine")
public class OvirtEngineProperties {
    private String productName = "oVirt Engine";
    private String vendor = "ovirt.org";
    /**
     * Major, minor, build and revision are independent integers, and nothing here checks their
     * range or sign.
     */
    private int majorVersion = 4;
    private int minorVersion = 5;
    private int buildVersion = 0;
    private int revision = 0;

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public String getVendor() { return vendor; }

    public void setVendor(String vendor) { this.vendor = vendor; }

    public int getMajorVersion() { return majorVersion; }

    public void setMajorVersion(int majorVersion) { this.majorVersion = majorVersion; }

    public int getMinorVersion() { return minorVersion; }

    public void setMinorVersion(int minorVersion) { this.minorVersion = minorVersion; }

    public int getBuildVersion() { return buildVersion; }

    public void setBuildVersion(int buildVersion) { this.buildVersion = buildVersion; }

    public int getRevision() { return revision; }

    public void setRevision(int revision) { this.revision = revision; }
}
