// Stand-in for the platform SDK: only what the adapter calls.
package org.fenlario.sdk.cloud;

public class LocalStorageResourceRefInventory {
    private String hostUuid;

    public String getHostUuid() { return hostUuid; }
}
