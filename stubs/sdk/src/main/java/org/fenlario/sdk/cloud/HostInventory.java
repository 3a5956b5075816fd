// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class HostInventory {
    private String uuid;
    private String name;
    private String clusterUuid;
    private String zoneUuid;
    private String managementIp;
    private String state;
    private String status;
    private Integer cpuNum;
    private Integer cpuSockets;
    private Long totalMemoryCapacity;
    private Long availableMemoryCapacity;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public String getClusterUuid() { return clusterUuid; }
    public String getZoneUuid() { return zoneUuid; }
    public String getManagementIp() { return managementIp; }
    public String getState() { return state; }
    public String getStatus() { return status; }
    public Integer getCpuNum() { return cpuNum; }
    public Integer getCpuSockets() { return cpuSockets; }
    public Long getTotalMemoryCapacity() { return totalMemoryCapacity; }
    public Long getAvailableMemoryCapacity() { return availableMemoryCapacity; }
}
