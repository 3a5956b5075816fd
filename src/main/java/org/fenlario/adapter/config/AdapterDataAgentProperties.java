/*
 * Holds the settings bound from properties under the adapter.data-agent prefix, and every field
 * has a default, so a missing key keeps the value declared here. Spring Boot fills the object
 * through the setters after it is built, mapping kebab-case keys such as admin-token or
 * tls-ca-cert-path to the matching field, and readers get the values back through the getters. The
 * class checks no values and reads no files or networks. Paths, network ranges and the token are
 * stored as plain strings, exactly as bound.
 */
package org.fenlario.adapter.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "adapter.data-agent")
public class AdapterDataAgentProperties {
    /**
     * Defaults to true, so the feature stays on unless a property sets it to false.
     */
    private boolean enabled = true;
    private String scheme = "http";
    private int port = 16445;
    /**
     * Empty rather than null by default, so a reader gets a non-null string when no token is
     * configured.
     */
    private String adminToken = "";
    /**
     * Off by default, so it must be set to true explicitly.
     */
    private boolean fallbackToMn = false;
    private boolean autoInstall = true;
    private String packageDir = "/opt/api-proxy/data-agent";
    private String installRemoteDir = "/tmp/api-proxy-data-agent";
    /**
     * Empty by default, and a blank value is kept as is rather than replaced with a path.
     */
    private String ansibleKeyDir = "";
    /**
     * Backup and storage networks are each held as one raw string, not a list, and both start
     * empty. This class does no splitting or validation of the ranges.
     */
    private String backupNetworkCidrs = "";
    private String storageNetworkCidrs = "";
    /**
     * Certificate and key default to files in the same directory. Both are only paths, and this
     * class never checks that the files exist.
     */
    private String tlsCaCertPath = "/etc/api-proxy/tls/root-ca.crt";
    private String tlsCaKeyPath = "/etc/api-proxy/tls/root-ca.key";
    /**
     * Held in days, with a default of 3650.
     */
    private int tlsCertValidityDays = 3650;
    /**
     * The health-check values are plain ints with no lower bound enforced, so zero or negative
     * values bind unchanged.
     */
    private int healthCheckTimeoutSeconds = 15;
    private int healthCheckRetries = 12;
    private int healthCheckIntervalSeconds = 2;
    /**
     * Connect and read timeouts are separate settings, defaulting to 30 and 120.
     */
    private int operationConnectTimeoutSeconds = 30;
    private int operationReadTimeoutSeconds = 120;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAdminToken() {
        return adminToken;
    }

    public void setAdminToken(String adminToken) {
        this.adminToken = adminToken;
    }

    public boolean isFallbackToMn() {
        return fallbackToMn;
    }

    public void setFallbackToMn(boolean fallbackToMn) {
        this.fallbackToMn = fallbackToMn;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }

    public String getPackageDir() {
        return packageDir;
    }

    public void setPackageDir(String packageDir) {
        this.packageDir = packageDir;
    }

    public String getInstallRemoteDir() {
        return installRemoteDir;
    }

    public void setInstallRemoteDir(String installRemoteDir) {
        this.installRemoteDir = installRemoteDir;
    }

    public String getAnsibleKeyDir() {
        return ansibleKeyDir;
    }

    public void setAnsibleKeyDir(String ansibleKeyDir) {
        this.ansibleKeyDir = ansibleKeyDir;
    }

    public String getBackupNetworkCidrs() {
        return backupNetworkCidrs;
    }

    public void setBackupNetworkCidrs(String backupNetworkCidrs) {
        this.backupNetworkCidrs = backupNetworkCidrs;
    }

    public String getStorageNetworkCidrs() {
        return storageNetworkCidrs;
    }

    public void setStorageNetworkCidrs(String storageNetworkCidrs) {
        this.storageNetworkCidrs = storageNetworkCidrs;
    }

    public String getTlsCaCertPath() {
        return tlsCaCertPath;
    }

    public void setTlsCaCertPath(String tlsCaCertPath) {
        this.tlsCaCertPath = tlsCaCertPath;
    }

    public String getTlsCaKeyPath() {
        return tlsCaKeyPath;
    }

    public void setTlsCaKeyPath(String tlsCaKeyPath) {
        this.tlsCaKeyPath = tlsCaKeyPath;
    }

    public int getTlsCertValidityDays() {
        return tlsCertValidityDays;
    }

    public void setTlsCertValidityDays(int tlsCertValidityDays) {
        this.tlsCertValidityDays = tlsCertValidityDays;
    }

    public int getHealthCheckTimeoutSeconds() {
        return healthCheckTimeoutSeconds;
    }

    public void setHealthCheckTimeoutSeconds(int healthCheckTimeoutSeconds) {
        this.healthCheckTimeoutSeconds = healthCheckTimeoutSeconds;
    }

    public int getHealthCheckRetries() {
        return healthCheckRetries;
    }

    public void setHealthCheckRetries(int healthCheckRetries) {
        this.healthCheckRetries = healthCheckRetries;
    }

    public int getHealthCheckIntervalSeconds() {
        return healthCheckIntervalSeconds;
    }

    public void setHealthCheckIntervalSeconds(int healthCheckIntervalSeconds) {
        this.healthCheckIntervalSeconds = healthCheckIntervalSeconds;
    }

    public int getOperationConnectTimeoutSeconds() {
        return operationConnectTimeoutSeconds;
    }

    public void setOperationConnectTimeoutSeconds(int operationConnectTimeoutSeconds) {
        this.operationConnectTimeoutSeconds = operationConnectTimeoutSeconds;
    }

    public int getOperationReadTimeoutSeconds() {
        return operationReadTimeoutSeconds;
    }

    public void setOperationReadTimeoutSeconds(int operationReadTimeoutSeconds) {
        this.operationReadTimeoutSeconds = operationReadTimeoutSeconds;
    }
}
