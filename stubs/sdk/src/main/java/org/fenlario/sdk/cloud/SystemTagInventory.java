// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class SystemTagInventory {
    private String uuid;
    private String tag;
    private String type;

    public String getUuid() { return uuid; }
    public String getTag() { return tag; }
    public String getType() { return type; }
}
