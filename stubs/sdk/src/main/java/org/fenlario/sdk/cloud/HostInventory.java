// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class HostInventory {
    private String uuid;
    private String name;
    private String clusterUuid;
    private String zoneUuid;
    private String managementIp;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public String getClusterUuid() { return clusterUuid; }
    public String getZoneUuid() { return zoneUuid; }
    public String getManagementIp() { return managementIp; }
}
