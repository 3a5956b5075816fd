// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class UsedIpInventory {
    private String ip;
    private Integer ipVersion;

    public String getIp() { return ip; }
    public Integer getIpVersion() { return ipVersion; }
}
