// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class HostDiskCapacity {
    private String hostUuid;
    private long totalCapacity;
    private long availableCapacity;

    public String getHostUuid() { return hostUuid; }
    public long getTotalCapacity() { return totalCapacity; }
    public long getAvailableCapacity() { return availableCapacity; }
}
