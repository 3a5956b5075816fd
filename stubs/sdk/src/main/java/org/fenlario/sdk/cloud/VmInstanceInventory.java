// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.sql.Timestamp;
import java.util.List;

public class VmInstanceInventory {
    private String uuid;
    private String name;
    private String description;
    private String state;
    private String type;
    private String hypervisorType;
    private String clusterUuid;
    private String zoneUuid;
    private String hostUuid;
    private String lastHostUuid;
    private String imageUuid;
    private String instanceOfferingUuid;
    private String rootVolumeUuid;
    private String defaultL3NetworkUuid;
    private Integer cpuNum;
    private Long memorySize;
    private String platform;
    private String guestOsType;
    private String architecture;
    private Timestamp createDate;
    private List<VmNicInventory> vmNics;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getHypervisorType() { return hypervisorType; }
    public void setHypervisorType(String hypervisorType) { this.hypervisorType = hypervisorType; }
    public String getClusterUuid() { return clusterUuid; }
    public void setClusterUuid(String clusterUuid) { this.clusterUuid = clusterUuid; }
    public String getZoneUuid() { return zoneUuid; }
    public void setZoneUuid(String zoneUuid) { this.zoneUuid = zoneUuid; }
    public String getHostUuid() { return hostUuid; }
    public void setHostUuid(String hostUuid) { this.hostUuid = hostUuid; }
    public String getLastHostUuid() { return lastHostUuid; }
    public String getImageUuid() { return imageUuid; }
    public void setImageUuid(String imageUuid) { this.imageUuid = imageUuid; }
    public String getInstanceOfferingUuid() { return instanceOfferingUuid; }
    public void setInstanceOfferingUuid(String instanceOfferingUuid) { this.instanceOfferingUuid = instanceOfferingUuid; }
    public String getRootVolumeUuid() { return rootVolumeUuid; }
    public String getDefaultL3NetworkUuid() { return defaultL3NetworkUuid; }
    public void setDefaultL3NetworkUuid(String defaultL3NetworkUuid) { this.defaultL3NetworkUuid = defaultL3NetworkUuid; }
    public Integer getCpuNum() { return cpuNum; }
    public void setCpuNum(Integer cpuNum) { this.cpuNum = cpuNum; }
    public Long getMemorySize() { return memorySize; }
    public void setMemorySize(Long memorySize) { this.memorySize = memorySize; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getGuestOsType() { return guestOsType; }
    public String getArchitecture() { return architecture; }
    public void setArchitecture(String architecture) { this.architecture = architecture; }
    public Timestamp getCreateDate() { return createDate; }
    public List<? extends VmNicInventory> getVmNics() { return vmNics; }
}
