// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ClusterInventory {
    private String uuid;
    private String name;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
}
