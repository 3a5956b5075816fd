// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

import java.util.List;

public class PrimaryStorageInventory {
    private String uuid;
    private String name;
    private String description;
    private String state;
    private String type;
    private String url;
    private String zoneUuid;
    private Long totalCapacity;
    private Long availableCapacity;
    private List<String> attachedClusterUuids;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getState() { return state; }
    public String getType() { return type; }
    public String getUrl() { return url; }
    public String getZoneUuid() { return zoneUuid; }
    public Long getTotalCapacity() { return totalCapacity; }
    public Long getAvailableCapacity() { return availableCapacity; }
    public List<String> getAttachedClusterUuids() { return attachedClusterUuids; }
}
