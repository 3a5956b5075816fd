// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class VolumeInventory {
    private String uuid;
    private String name;
    private String description;
    private String type;
    private String format;
    private String primaryStorageUuid;
    private String vmInstanceUuid;
    private Long size;
    private Long actualSize;
    private Integer deviceId;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getType() { return type; }
    public String getFormat() { return format; }
    public String getPrimaryStorageUuid() { return primaryStorageUuid; }
    public String getVmInstanceUuid() { return vmInstanceUuid; }
    public Long getSize() { return size; }
    public Long getActualSize() { return actualSize; }
    public Integer getDeviceId() { return deviceId; }
}
