// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class ZoneInventory {
    private String uuid;
    private String name;
    private String description;

    public String getUuid() { return uuid; }
    public String getName() { return name; }
    public String getDescription() { return description; }
}
